package com.calveria.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calveria.util.LinkedInPostTask;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Shows a web page for Login, by the int extra "type": 911 signs in with LinkedIn and returns its
 * token as the "access_token" extra with RESULT_OK; 922 shows the password-reset page and returns
 * when closed.
 */
public class WebActivity extends Activity implements BackgroundTaskListener<JSONObject> {

    private LinkedInPostTask tokenTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        if (getIntent().getIntExtra("type", 0) == 911) {
            final String state = UUID.randomUUID().toString();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!url.startsWith(getString(R.string.linkedin_redirect_uri))) {
                        return false;
                    }
                    // LinkedIn redirects to the app's address with the code, or with an error
                    // when the user declines.
                    Uri redirect = Uri.parse(url);
                    String code = redirect.getQueryParameter("code");
                    if (code != null && state.equals(redirect.getQueryParameter("state"))) {
                        exchange(code);
                    } else {
                        finish();
                    }
                    return true;
                }
            });
            webView.loadUrl(linkedInBase() + "authorization?response_type=code"
                    + "&client_id=" + URLEncoder.encode(getString(R.string.linkedin_client_id))
                    + "&redirect_uri=" + URLEncoder.encode(getString(R.string.linkedin_redirect_uri))
                    + "&state=" + state);
        } else {
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(getString(R.string.forgot_password_url));
        }
    }

    /**
     * LinkedIn's OAuth address, @string/linkedin_oauth_base unless the system property
     * calveria.linkedin.base points elsewhere (as calveria.api.base does for URLHelper).
     */
    private String linkedInBase() {
        return System.getProperty("calveria.linkedin.base", getString(R.string.linkedin_oauth_base));
    }

    private void exchange(String code) {
        // Login opens this screen only when connected.
        tokenTask = new LinkedInPostTask(this, true);
        tokenTask.run(linkedInBase() + "accessToken?grant_type=authorization_code"
                + "&code=" + URLEncoder.encode(code)
                + "&redirect_uri=" + URLEncoder.encode(getString(R.string.linkedin_redirect_uri))
                + "&client_id=" + URLEncoder.encode(getString(R.string.linkedin_client_id))
                + "&client_secret=" + URLEncoder.encode(getString(R.string.linkedin_client_secret)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tokenTask != null) {
            tokenTask.cancel(true);
        }
        tokenTask = null;
    }

    @Override
    public void begin() {
    }

    @Override
    public void progress(String text) {
    }

    @Override
    public void error(int code, Throwable error, String errorMessage) {
        finish();
    }

    /**
     * A null answer (a failed exchange) or one without a token closes with no result.
     */
    @Override
    public void complete(JSONObject json) {
        if (json != null && json.optString("access_token").length() > 0) {
            Intent data = new Intent();
            data.putExtra("access_token", json.optString("access_token"));
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
