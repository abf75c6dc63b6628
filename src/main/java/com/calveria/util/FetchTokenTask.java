package com.calveria.util;

import com.norlalor.mobilelibrary.core.FetchStringBackgroundTask;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the sign-in URL and yields the token of the answer {"access_token":"T"}. An answer
 * without a token reports "Invalid login" and yields null.
 */
public class FetchTokenTask extends FetchStringBackgroundTask<String> {

    public FetchTokenTask(BackgroundTaskListener<String> listener, boolean online, String cacheDir) {
        super(listener, online, cacheDir);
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
