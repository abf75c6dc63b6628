/*
 * Answers the Android account manager for the app's account type. addAccount always returns an
 * intent for Login carrying the manager's response, and getAuthToken returns the same intent
 * whenever the manager holds no token for the account and type. The manager then starts that
 * screen and waits for it to deliver the result; otherwise getAuthToken returns the stored token
 * at once. The remaining operations are refused by throwing.
 */
package com.calveria.util;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calveria.activities.Login;

/**
 * The app's accounts (type @string/app_name): adding one, or a token the account manager does not
 * hold, goes through Login, which answers the response when it finishes.
 */
public class NorlalorAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public NorlalorAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return loginIntent(response, accountType, authTokenType);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken only reads what the manager has stored and does not call back into this
        // authenticator, so the lookup cannot recurse.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (token == null) {
            // The intent is built exactly as for addAccount, so Login cannot tell the two cases
            // apart by its extras.
            return loginIntent(response, account.type, authTokenType);
        }
        // A bundle holding name, type and token is the manager's form for a token answered
        // directly.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return "Full access";
    }

    private Bundle loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType) {
        Intent intent = new Intent(context, Login.class);
        // The response travels as a Parcelable extra so that Login can reply through it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("accountType", accountType);
        intent.putExtra("authTokenLabelKey", authTokenType);
        // This is set to true on every call, including a token request from getAuthToken.
        intent.putExtra("adding_account", true);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * The account manager answers the caller with ERROR_CODE_UNSUPPORTED_OPERATION for these.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
