/*
 * Fetches an auth token for the first account whose type is the app_name string, and returns it in
 * a Bundle under authToken with the account name under userEmail. getResult waits for
 * AccountManager to answer, so doExecute blocks the thread it runs on. The result is null if the
 * activity is gone, no such account exists, or the request fails or is cancelled. A Bundle without
 * authToken means the answer carried no token.
 */
package com.calveria.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.calveria.activities.R;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class FetchAuthToken extends BackgroundTask<Object, Bundle> {

    /**
     * Weak, so a pending fetch does not stop the activity from being collected.
     */
    private WeakReference<Activity> activityRef;

    public FetchAuthToken(BackgroundTaskListener<Bundle> listener, Activity activity) {
        super(listener);
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Bundle doExecute(Object... o) {
        Bundle out = null;

        Activity activity = activityRef.get();
        if (activity != null) {
            AccountManager accountManager = AccountManager.get(activity);
            String authTokenType = "Full access";
            Account[] accounts = accountManager.getAccountsByType(activity.getString(R.string.app_name));

            if (accounts.length > 0) {
                out = new Bundle();
                // If several accounts of this type exist, only the first one is used.
                Account myAccount = accounts[0];

                //attempt to grab auth token
                AccountManagerFuture<Bundle> accountManagerFuture =
                        accountManager.getAuthToken(myAccount, authTokenType, null, activity, null, null);

                try {

                    Bundle authTokenBundle = accountManagerFuture.getResult();
                    final String token = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    final String email = authTokenBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (token != null) {
                        out.putString("authToken", token);
                    }

                    if (email != null) {
                        out.putString("userEmail", email);
                    }

                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    e.printStackTrace();
                    // Any failure discards the partly filled bundle, so the caller gets null
                    // rather than an incomplete result.
                    out = null;
                }
            }
        }

        return out;
    }

}
