/*
 * Drives Login's sign-up form. The fields are filled after switching to the form, and the button
 * sends the new user to the server's users endpoint. A good form signs the new account in and
 * shows its projects. Local checks reject a blank field or a short password without sending
 * anything, and a refusal from the server sends the user back to the sign-in form.
 */
package com.calveria.auth;

import static com.calveria.auth.SignInTest.assertProjectsShownFor;
import static com.calveria.auth.SignInTest.lastRequest;
import static com.calveria.auth.SignInTest.openLogin;
import static com.calveria.auth.SignInTest.returnToMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.widget.EditText;

import com.calveria.activities.Login;
import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.testing.AppTest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Creating an account from Login's sign-up form. */
public class SignUpTest extends AppTest {

    @Test
    public void aGoodFormCreatesTheAccountAndSignsIn() {
        MainActivity main = startMain().get();
        Login login = openLogin(main);
        // The helper switches Login to the sign-up form before filling it.
        fillSignUp(login, "new@example.com", "Nia", "Ng", "secret1");
        login.findViewById(R.id.signupButton).performClick();
        waitUntil("Login to finish", login::isFinishing);

        // The form fields are recorded with keys in the [user]name form, and the cast is
        // unchecked.
        Map<String, String> fields = (Map<String, String>) lastRequest(server, "users").get("fields");
        assertEquals("new@example.com", fields.get("[user]email"));
        assertEquals("Nia", fields.get("[user]first_name"));
        assertEquals("Ng", fields.get("[user]last_name"));
        assertEquals("secret1", fields.get("[user]password"));
        assertEquals("new@example.com", AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name))[0].name);
        returnToMain(main, login);
        assertProjectsShownFor(main, "new@example.com");
    }

    @Test
    public void aBlankFieldOrAShortPasswordSendsNothing() {
        Login login = openLogin(startMain().get());
        // A blank last name is named in the toast, with the field name joined directly to the
        // message text.
        fillSignUp(login, "new@example.com", "Nia", "", "secret1");
        login.findViewById(R.id.signupButton).performClick();
        assertEquals("last_name" + login.getString(R.string.cant_be_blank), ShadowToast.getTextOfLatestToast());

        // The same Login is reused, this time with a three-letter password.
        fillSignUp(login, "new@example.com", "Nia", "Ng", "abc");
        login.findViewById(R.id.signupButton).performClick();
        assertEquals(login.getString(R.string.pass_to_short), ShadowToast.getTextOfLatestToast());
        // Idling first lets any request that had been queued reach the server before the check.
        idle();
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aRefusedSignUpReturnsToTheSignInForm() {
        // The email is already taken, so the server refuses the sign-up.
        server.createAccount("taken@example.com", "secret1");
        Login login = openLogin(startMain().get());
        fillSignUp(login, "taken@example.com", "Tia", "Tan", "secret2");
        login.findViewById(R.id.signupButton).performClick();
        waitUntil("the sign-in form", () -> shown(login.findViewById(R.id.signin_layout)));

        assertEquals(login.getString(R.string.err_signup), ShadowToast.getTextOfLatestToast());
        // After the refusal the loading view is hidden and Login stays open.
        assertFalse(shown(login.findViewById(R.id.loading)));
        assertFalse(login.isFinishing());
        assertEquals("taken@example.com", ((Map<String, String>) lastRequest(server, "users").get("fields")).get("[user]email"));
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name)).length);
    }

    /**
     * The createAccount click must come first, since it brings up the sign-up fields that are
     * filled next.
     */
    private static void fillSignUp(Login login, String email, String first, String last, String password) {
        login.findViewById(R.id.createAccount).performClick();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.firstName)).setText(first);
        ((EditText) login.findViewById(R.id.lastName)).setText(last);
        ((EditText) login.findViewById(R.id.passwordSignUp)).setText(password);
    }
}
