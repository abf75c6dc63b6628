package com.calveria.util;

import com.norlalor.mobilelibrary.core.FetchStringBackgroundTask;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the sign-in form (URL-encoded email and password) to the sign-in URL and yields the token
 * of the answer {"access_token":"T"}. An answer without a token reports "Invalid login" and yields
 * null.
 */
public class FetchTokenTask extends FetchStringBackgroundTask<String> {

    private final String form;

    public FetchTokenTask(BackgroundTaskListener<String> listener, boolean online, String cacheDir, String form) {
        super(listener, online, cacheDir);
        this.form = form;
    }

    /**
     * The credentials go in the body of a POST, never in the URL; they are written here, on the
     * opened connection, before its status is read.
     */
    @Override
    protected void checkHttpStatus(URLConnection uc) {
        if (uc instanceof HttpURLConnection) {
            try {
                ((HttpURLConnection) uc).setRequestMethod("POST");
                uc.setDoOutput(true);
                uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = uc.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            } catch (IOException e) {
                // The status read below reports the failed connection.
            }
        }
        super.checkHttpStatus(uc);
    }

    /**
     * The fetch cache keeps every answer by URL and, with no invalidation time given, serves it
     * again; the copy is deleted here so that a later sign-in never reads a stale token.
     */
    @Override
    public String parseResult(String string) {
        invalidateCache();
        String token = null;
        try {
            token = new JSONObject(string).getString("access_token");
        } catch (JSONException e) {
            error(83332, e, "Invalid login");
        }
        return token;
    }
}
