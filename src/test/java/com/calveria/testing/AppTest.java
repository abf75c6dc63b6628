package com.calveria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ApiServer;

/**
 * Base of the job tests: a fresh stand-in API server for each test, with the app pointed at it,
 * and the host's part of a device (the sticky connectivity broadcast, accounts the system holds).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer server;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        System.setProperty("calveria.api.base", server.base());
        System.setProperty("calveria.linkedin.base", server.root() + "linkedin/");
        setConnected(true);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("calveria.api.base");
        System.clearProperty("calveria.linkedin.base");
    }

    /** What a device does when its network comes or goes: the sticky CONNECTIVITY_CHANGE broadcast. */
    protected void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** An account the server and the device both hold, signed in earlier; returns its token. */
    protected String addSignedInAccount(String email, String password) {
        String token = server.createAccount(email, password);
        AccountManager am = AccountManager.get(app);
        Account account = new Account(email, app.getString(R.string.app_name));
        am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account, "Full access", token);
        return token;
    }

    protected ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger dragged across the view in ten moves, step ms apart. */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY, long step) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            MotionEvent e = MotionEvent.obtain(t, t + step * i, action, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** An online caller of item fetches that adds each item fetched, or each failure's message, to results. */
    protected ItemFetcher<Fetchable> fetcherInto(List<Object> results) {
        return new ItemFetcher<Fetchable>() {
            public void itemSucceeded(Object tag, Fetchable item) { results.add(item); }
            public void itemFailed(Object tag, String errorMessage) { results.add(errorMessage); }
            public boolean getOnline() { return true; }
            public String getFetchCache() { return app.getCacheDir().getPath(); }
        };
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
