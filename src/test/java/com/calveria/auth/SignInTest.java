/*
 * Follows email and password sign-in from MainActivity's first start to the projects list, along
 * with the failure, offline and later-start cases and the terms, privacy and settings links. The
 * static helpers are shared with the other auth tests. openLogin takes the Login that MainActivity
 * started, signIn fills its fields, and returnToMain hands Login's result back.
 * assertProjectsShownFor waits for the list and returns its names, and lastRequest finds the
 * server's most recent matching request.
 */
package com.calveria.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.activities.Login;
import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.data.Project;
import com.calveria.testing.AppTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Signing in with email and password, from MainActivity's start to the projects list; links. */
public class SignInTest extends AppTest {

    @Test
    public void signInWithEmailAndPasswordShowsTheProjects() {
        server.createAccount("ann@example.com", "secret1");
        MainActivity main = startMain().get();
        Login login = openLogin(main);
        signIn(login, "ann@example.com", "secret1");
        login.findViewById(R.id.login).performClick();
        waitUntil("Login to finish", login::isFinishing);

        // With no account stored, the sign-in is the first request the server sees, so index 0 is
        // it.
        Map<String, Object> signin = server.requests().get(0);
        assertEquals("POST", signin.get("method"));
        assertTrue(signin.get("path").toString().endsWith("signin"));
        assertEquals(Map.of(), signin.get("query")); // the password travels in the body, not in the URL
        assertEquals("secret1", ((Map<?, ?>) signin.get("fields")).get("password"));
        assertEquals("ann@example.com", AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name))[0].name);
        // Login's result must reach MainActivity before the projects can load.
        returnToMain(main, login);
        assertProjectsShownFor(main, "ann@example.com");
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStaysOnLogin() {
        server.createAccount("ann@example.com", "secret1");
        Login login = openLogin(startMain().get());
        signIn(login, "ann@example.com", "wrong-one");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText password = (EditText) login.findViewById(R.id.password);
        // The refusal shows up as an error on the password field.
        waitUntil("the error", () -> password.getError() != null);

        assertFalse(login.isFinishing());
        assertTrue(shown(login.findViewById(R.id.signin_layout)));
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name)).length);
    }

    @Test
    public void aLaterStartGoesStraightToTheProjects() {
        addSignedInAccount("ann@example.com", "secret1");
        MainActivity main = startMain().get();
        assertProjectsShownFor(main, "ann@example.com");
        // With an account already stored, MainActivity starts no Login at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offlineSignInSaysTheDeviceSeemsOfflineAndSendsNothing() {
        server.createAccount("ann@example.com", "secret1");
        // The connection is off before Login opens, so every attempt on that screen is made
        // offline.
        setConnected(false);
        Login login = openLogin(startMain().get());
        signIn(login, "ann@example.com", "secret1");
        login.findViewById(R.id.login).performClick();
        EditText password = (EditText) login.findViewById(R.id.password);
        waitUntil("the error", () -> password.getError() != null);

        assertEquals(login.getString(R.string.are_you_offline), password.getError().toString());
        // The LinkedIn button starts nothing either while offline.
        login.findViewById(R.id.linkedin).performClick();
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        // Nothing reached the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void termsPrivacyAndSettingsOpenTheirPages() {
        MainActivity main = startMain().get();
        Login login = openLogin(main);
        login.findViewById(R.id.termsConditions).performClick();
        assertViewsPage(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.privacyPolicy).performClick();
        Uri loginPrivacy = assertViewsPage(shadowOf(login).getNextStartedActivity());

        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.privacy, 0);
        // The drawer's privacy item must open the same page as Login's privacy link.
        assertEquals(loginPrivacy, assertViewsPage(shadowOf(main).getNextStartedActivity()));
        drawer.getMenu().performIdentifierAction(R.id.settings, 0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // Settings opens this app's details page, addressed as package: followed by the package
        // name.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    /**
     * Accepts any scheme starting with http, which covers http and https, and returns the URI so
     * callers can compare pages. An intent with no data makes getScheme throw.
     */
    private static Uri assertViewsPage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getData().getScheme().startsWith("http"));
        return intent.getData();
    }

    /**
     * Reading the started intent consumes it, so a second call sees only a later start. If nothing
     * was started the result is null and the requestCode read throws.
     */
    static Login openLogin(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(911, started.requestCode);
        Login login = Robolectric.buildActivity(Login.class, started.intent).setup().get();
        idle();
        return login;
    }

    /**
     * Only fills the two fields; callers choose whether to click login or press Done.
     */
    static void signIn(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /**
     * Robolectric does not deliver results between activities, so Login's code and result intent
     * are passed to MainActivity by hand, and idle() runs what it does with them.
     */
    static void returnToMain(MainActivity main, Login login) {
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }

    /**
     * Waits until the list holds at least one project, so an account with no projects would time
     * out. A null email skips the header check, which is what the LinkedIn sign-in uses. Names
     * come back in adapter order.
     */
    static List<String> assertProjectsShownFor(MainActivity main, String email) {
        waitUntil("the projects", () -> main.findViewById(R.id.projects_list) != null
                && ((ListView) main.findViewById(R.id.projects_list)).getCount() > 0);
        assertFalse(shown(main.findViewById(R.id.splash)));
        if (email != null) {
            assertEquals(email, ((TextView) main.findViewById(R.id.appInfo)).getText().toString());
        }
        ListView list = (ListView) main.findViewById(R.id.projects_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Project) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** The last request whose path ends with the given one. */
    static Map<String, Object> lastRequest(stubserver.ApiServer server, String path) {
        Map<String, Object> last = null;
        for (Map<String, Object> request : server.requests()) {
            if (request.get("path").toString().endsWith(path)) {
                last = request;
            }
        }
        return last;
    }
}
