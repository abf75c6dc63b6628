/*
 * Covers Login's third-party routes. Google opens an account picker, and the picked name leads to
 * an oauth/users request with provider google. LinkedIn opens WebActivity on a page whose form the
 * test submits directly to the server. The redirect is handed to the page's WebViewClient, which
 * finishes WebActivity with a result that Login turns into a sign-in. The forgotten-password
 * button opens the reset page, and cancelling it returns Login to its sign-in form.
 */
package com.calveria.auth;

import static com.calveria.auth.AccountsTest.logOut;
import static com.calveria.auth.SignInTest.assertProjectsShownFor;
import static com.calveria.auth.SignInTest.lastRequest;
import static com.calveria.auth.SignInTest.openLogin;
import static com.calveria.auth.SignInTest.returnToMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.calveria.activities.Login;
import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.activities.WebActivity;
import com.calveria.testing.AppTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Signing in with Google and LinkedIn, and the forgotten-password page, from Login's buttons. */
public class SocialSignInTest extends AppTest {

    @Test
    public void signInWithGoogleUsesThePickedAccount() {
        // Gives the device a Google account for the picker to offer.
        shadowOf(AccountManager.get(app)).addAccount(new Account("gail@gmail.com", "com.google"));
        MainActivity main = startMain().get();
        Login login = openLogin(main);
        login.findViewById(R.id.google).performClick();
        // The Google button starts a picker for a result. The test answers it with the authAccount
        // extra, the key AccountManager uses for an account name.
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "gail@gmail.com"));
        waitUntil("Login to finish", login::isFinishing);

        Map<String, String> fields = (Map<String, String>) lastRequest(server, "oauth/users").get("fields");
        assertEquals("google", fields.get("provider"));
        assertEquals("gail@gmail.com", AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name))[0].name);
        returnToMain(main, login);
        assertProjectsShownFor(main, "gail@gmail.com");
    }

    @Test
    public void signInWithLinkedInThroughItsPageThenLogOut() throws Exception {
        MainActivity main = startMain().get();
        Login login = openLogin(main);
        login.findViewById(R.id.linkedin).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // WebActivity is built from the intent Login started, so it opens the page that intent
        // names.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
        WebView page = (WebView) web.findViewById(R.id.webView);

        // The user submits the page's form with an email; the page is redirected to the app's address.
        Uri shown = Uri.parse(shadowOf(page).getLastLoadedUrl());
        HttpURLConnection form = (HttpURLConnection) new URL(server.root() + "linkedin/authorize?email="
                + URLEncoder.encode("lin@example.com", "UTF-8") + "&" + shown.getEncodedQuery()).openConnection();
        // Without following redirects, the 302 and its Location header stay readable.
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        // Gives the redirect target to the page's client as if the WebView navigated there; true
        // means the client handled it itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location")));
        waitUntil("the page to close", web::isFinishing);

        // WebActivity's result code and intent are passed to Login by hand, since Robolectric does
        // not deliver them.
        shadowOf(login).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        waitUntil("Login to finish", login::isFinishing);
        assertEquals("linkedin", ((Map<String, String>) lastRequest(server, "oauth/users").get("fields")).get("provider"));
        returnToMain(main, login);
        // No email is checked for this sign-in.
        assertProjectsShownFor(main, null);

        // no account was kept for this sign-in, yet logging out opens Login again
        logOut(main);
        // openLogin asserts that Login was started again with the expected request code.
        openLogin(main);
    }

    @Test
    public void forgotPasswordOpensTheResetPageAndComesBackToSignIn() {
        Login login = openLogin(startMain().get());
        login.findViewById(R.id.forgotPassword).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The type extra reads 922; a missing extra would read 0.
        assertEquals(922, started.intent.getIntExtra("type", 0));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
        assertEquals(web.getString(R.string.forgot_password_url),
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // A cancelled result with no data intent must bring the sign-in layout back.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(shown(login.findViewById(R.id.signin_layout)));
    }
}
