/*
 * Covers two ways an account comes and goes. The system's account settings bind the authenticator
 * service, whose addAccount answers first with an intent to Login and, once the user signs in
 * there, with the new account's name and type. Logging out removes the stored account, and signing
 * in as someone else then shows that user's projects fetched with the new token. logOut is shared
 * with the social sign-in tests.
 */
package com.calveria.auth;

import static com.calveria.auth.SignInTest.assertProjectsShownFor;
import static com.calveria.auth.SignInTest.lastRequest;
import static com.calveria.auth.SignInTest.openLogin;
import static com.calveria.auth.SignInTest.returnToMain;
import static com.calveria.auth.SignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;

import com.calveria.activities.Login;
import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.testing.AppTest;
import com.calveria.util.NorlalorAuthenticationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Adding an account from the system's account settings, and logging out. */
public class AccountsTest extends AppTest {

    @Test
    public void addingAnAccountFromTheSystemSettingsAnswersWithTheAccount() throws Exception {
        // The server must know the account before Login signs in with it.
        server.createAccount("sam@example.com", "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // the system's, which calls the authenticator
        List<Bundle> answers = new ArrayList<>();
        // Each answer is kept in order; an error adds null, so it still counts toward the size
        // check and then fails the reads that follow.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle result) { answers.add(result); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { answers.add(null); }
        };
        // The account type is the app_name string, the same type every lookup through
        // AccountManager uses.
        String type = app.getString(R.string.app_name);
        // The service is bound with the authenticator action and its binder is wrapped through the
        // AIDL stub, the same path AccountManager uses to reach it.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(NorlalorAuthenticationService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // The arguments are an auth token type, no required features and empty options.
        authenticator.addAccount(response, type, "Full access", null, new Bundle());

        // The first answer holds the Login intent under KEY_INTENT; the test opens Login with it
        // in place of the system.
        Login login = Robolectric.buildActivity(Login.class,
                (Intent) answers.get(0).getParcelable(AccountManager.KEY_INTENT)).setup().get();
        signIn(login, "sam@example.com", "secret1");
        login.findViewById(R.id.login).performClick();
        waitUntil("Login to finish", login::isFinishing);

        // Two answers arrive in order: first the intent, then the finished account.
        assertEquals(2, answers.size());
        assertEquals("sam@example.com", answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(type, answers.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
        // Index 0 needs at least one stored account; with none the array access throws and fails
        // the test.
        assertEquals("sam@example.com", AccountManager.get(app).getAccountsByType(type)[0].name);
    }

    @Test
    public void logOutThenSignInAsAnotherShowsThatAccountsProjects() {
        addSignedInAccount("ann@example.com", "secret1");
        MainActivity main = startMain().get();
        assertProjectsShownFor(main, "ann@example.com");
        // Bob and the Annex project are created after Ann's list has loaded, so Annex can only
        // appear through a fresh fetch made as Bob.
        String bobToken = server.createAccount("bob@example.com", "secret2");
        server.addProject("Annex");

        logOut(main);
        // Logging out removes the stored account from AccountManager.
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name)).length);

        // After logout MainActivity starts Login for a result again, and openLogin picks up that
        // intent.
        Login login = openLogin(main);
        signIn(login, "bob@example.com", "secret2");
        login.findViewById(R.id.login).performClick();
        waitUntil("Login to finish", login::isFinishing);
        returnToMain(main, login);
        // Along with waiting for Annex, the helper checks that the header shows Bob's email.
        waitUntil("Annex", () -> assertProjectsShownFor(main, "bob@example.com").contains("Annex"));
        // The latest projects request must carry Bob's token in its authorization header.
        assertTrue(lastRequest(server, "projects").get("authorization").toString().contains(bobToken));
    }

    /** Drawer, Log out, Yes: the splash covers the screen and the list is gone. */
    static void logOut(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        // Lets the menu action show its confirmation, a dialog fragment tagged logout.
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the logout work run before the splash and the missing list fragment are checked.
        idle();
        assertTrue(shown(main.findViewById(R.id.splash)));
        assertNull(main.getListFragment());
    }
}
