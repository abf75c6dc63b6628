// Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth), which needs the
// Play services app that no device here has. getToken gives a token for a Google account on the
// device, "google-stand-in." + the URL-encoded account name, which the stand-in API server
// (stubs/server) accepts at oauth/users with provider=google.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URLEncoder;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "google-stand-in." + URLEncoder.encode(accountName, "UTF-8");
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
