package com.calveria.lists;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.testing.AppTest;

import java.time.Instant;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** What the list tests share: a signed-in start and the views of the list on screen. */
abstract class ListsTest extends AppTest {

    protected ActivityController<MainActivity> controller;

    /**
     * A device's clock runs with the time of day (a cached list's age is read against it); the
     * host's stands still unless moved. A moment later: the cache reads the clock in whole seconds.
     */
    @Before
    public void setTheClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli() + 1000);
    }
    protected MainActivity main;

    /** Starts signed in and waits until the projects list holds the server's projects. */
    protected String startWithProjects(int count) {
        String token = addSignedInAccount("ann@example.com", "secret1");
        start();
        waitUntil(count + " projects", () -> list() != null && list().getCount() == count);
        return token;
    }

    protected void start() {
        controller = startMain();
        main = controller.get();
    }

    /** The list (or grid) of the list fragment on screen. */
    protected AbsListView list() {
        View view = main.getListFragment() == null ? null : main.getListFragment().getView();
        return view == null ? null : (AbsListView) view.findViewById(main.getListFragment().getListViewId());
    }

    protected String emptyText() {
        return ((TextView) main.getListFragment().getView().findViewById(R.id.emptyText)).getText().toString();
    }

    protected String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    /** Taps a row as a finger would land on it. */
    protected void tap(int position) {
        AbsListView list = list();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected void openProject(String name) {
        AbsListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).equals(name)) {
                list.setSelection(i);
                idle();
                tap(i);
                waitUntil("drawings of " + name, () -> list() != null && list() != list && !main.getListFragment().isRefreshing());
                return;
            }
        }
        throw new AssertionError("no project " + name);
    }

    /** The texts a row shows, joined. */
    protected static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
