package com.norlalor.mobilelibrary.activities;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Handles returning a result bundle to the AccountAuthenticatorResponse if one has been registered
 */
public class AuthActivity extends AppCompatActivity {

	/**
	 * Null when the activity was not started with an authenticator response extra; finish() then
	 * reports nothing.
	 */
	private AccountAuthenticatorResponse response = null;
	private Bundle resultBundle = null;

	/**
	 * Set the result that will be sent as a response to the request. This must be
	 * called before the activity is finished. If no result is set, the request is
	 * assumed to be canceled.
	 * If the Intent this activity was started with did not contain a
	 * {@link android.accounts.AccountManager#KEY_ACCOUNT_AUTHENTICATOR_RESPONSE} extra, this is a no-op.
	 * @param result The result that will be sent as a response to the request
	 */
	public final void setAccountAuthenticatorResult(Bundle result) {
		resultBundle = result;
	}

	/**
	 * Retrieves the {@link AccountAuthenticatorResponse} from the intent and calls
	 * {@link AccountAuthenticatorResponse#onRequestContinued()}.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		// A non-null response is told the request is still in progress, so it waits for finish()
		// to reply.
		response = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) {
			response.onRequestContinued();
		}
	}

	/**
	 * A response must always be sent to the {@link AccountAuthenticatorResponse}. If one hasn't yet
	 * been sent, the result set by {@link #setAccountAuthenticatorResult} is sent if set, otherwise, a
	 * failure response is sent.
	 */
	@Override
	public void finish() {
		if (response != null) {
			// send the result bundle back if set, otherwise send an error.
			if (resultBundle != null) {
				response.onResult(resultBundle);
			} else {
				// No result bundle set means the request counts as canceled.
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Cleared so a second finish() call cannot reply to the same request twice.
			response = null;
		}
		super.finish();
	}
}
