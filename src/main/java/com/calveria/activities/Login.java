/*
 * Runs the sign-in screen. E-mail and password sign-in goes through FetchTokenTask, while sign-up
 * and the Google or linkedin token exchange go through PostParamsBackgroundTask. The openLayout
 * field, applied by openLayout(), chooses whether the sign-in form, the sign-up form or a spinner
 * is shown. The activity itself is the listener for the sign-in task, and the inner
 * PostJsonListener handles every POST task. On success, addAccount replaces the app's stored
 * accounts. The flow then either hands the account back to the authenticator caller or saves the
 * token and finishes with RESULT_OK. networkConnectivity is bound in onResume, unbound in onPause,
 * and read when each task is created.
 */
package com.calveria.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calveria.util.FetchTokenTask;
import com.calveria.util.PostParamsBackgroundTask;
import com.calveria.util.URLHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.norlalor.mobilelibrary.activities.AuthActivity;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.NetworkConnectivity;
import com.norlalor.mobilelibrary.util.TrackerHelper;
import com.norlalor.mobilelibrary.util.data.Params;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AuthActivity implements BackgroundTaskListener<String>, OnConnectivityListener {

    private EditText username;
    private EditText password;
    private Button signinButton;
    private ImageView linkedinButton;
    private ImageView googleButton;
    /**
     * Collects authToken and userEmail in startMain; its contents go into the saved instance state
     * and into the result intent.
     */
    private Bundle state = new Bundle();
    private FetchTokenTask getTokenTask;
    private AccountManager mAccountManager;
    /**
     * Intent extra key. When it is true, onCreate hides the social and create-account entry
     * points, and a successful password sign-in returns the account to the caller instead of
     * calling startMain.
     */
    private final String ADDING_NEW_ACCOUNT = "adding_account";
    private final int SIGNIN_OPEN = 0;
    private final int SIGNUP_OPEN = 1;
    private final int LOADING_OPEN = 2;
    /**
     * Holds SIGNIN_OPEN, SIGNUP_OPEN or LOADING_OPEN. It is saved and restored across recreation,
     * and openLayout() reads it each time it runs.
     */
    private int openLayout = SIGNIN_OPEN;
    private boolean addingNewAccount = false;
    /**
     * The four request codes route results to separate branches of onActivityResult, so they must
     * stay distinct.
     */
    private final int REQUEST_AUTHORIZATION = 5544;
    private final int LINKEDIN_REQUEST_CODE = 2233;
    private final int FORGOT_PASS_REQUEST_CODE = 879;
    private final int ACCOUNT_PICKER = 4444;
    /**
     * Private file name; startMain writes the Base64 token and then the e-mail, and onCreate reads
     * them back in that order.
     */
    private final String PREFS = "preferences";
    /**
     * Set in begin() and cleared in error() or complete(). While it is true, a sign-in click
     * cancels the running tasks before starting a new sign-in.
     */
    private boolean loggingIn;
    private PostParamsBackgroundTask signupTask;
    private NetworkConnectivity networkConnectivity;

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        mAccountManager = AccountManager.get(getBaseContext());
        // Read once here, so the choice between returning the account and calling startMain is
        // fixed for this activity instance.
        addingNewAccount = getIntent().getBooleanExtra(ADDING_NEW_ACCOUNT, false);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        signinButton = (Button) findViewById(R.id.login);

        networkConnectivity = new NetworkConnectivity(false);
        networkConnectivity.setOnConnectivityListener(this);

        // Restores the typed text and the visible layout after recreation, using the keys written
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            username.setText(savedInstanceState.getString("username"));
            password.setText(savedInstanceState.getString("password"));
            openLayout = savedInstanceState.getInt("openLayout");

            // signupViewIDs[i] pairs with signupParamKeys[i]. Field initializers run at
            // construction, so these arrays are already filled here even though they are declared
            // further down.
            for (int i = 0; i < signupViewIDs.length; i++) {
                // A key is missing when that field was empty at save time, so the field keeps
                // whatever text it already has.
                if (savedInstanceState.containsKey(signupParamKeys[i])) {
                    String value = savedInstanceState.getString(signupParamKeys[i]);
                    if (value != null) {
                        EditText editText = (EditText) findViewById(signupViewIDs[i]);
                        if (editText != null)
                            editText.setText(value);
                    }
                }
            }
        }

        String repoAuthToken = null;
        String repoEmailAccount = null;

        BufferedReader in = null;
        // A missing file or a read error is swallowed, and any value not read stays null.
        try {

            in = new BufferedReader(new InputStreamReader(openFileInput(PREFS)));
            String line = in.readLine();
            if (line != null) {
                repoAuthToken = new String(Base64.decode(line, Base64.DEFAULT));
            }

            line = in.readLine();
            if (line != null) {
                repoEmailAccount = new String(Base64.decode(line, Base64.DEFAULT));
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // A second tap while a sign-in is in flight drops the old tasks first, so only the newest
        // FetchTokenTask reports back to this activity.
        signinButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loggingIn) {
                    signin();
                } else {
                    cancelTasks();
                    signin();
                }
            }
        });


        // Opens a fixed web page in an external viewer; if no app handles the view intent, the
        // ActivityNotFoundException is swallowed and nothing happens.
        findViewById(R.id.termsConditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://get.vendor.example/account/terms")));
                } catch (ActivityNotFoundException e) {

                }

            }
        });
        findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.vendor.example/fine-print/privacy-policy.php")));
                } catch (ActivityNotFoundException e) {

                }
            }
        });

        DisplayHelper.attachKeyboardHide(findViewById(android.R.id.content));

        final TextView signIn = (TextView) findViewById(R.id.signin);
        final Button signupButton = (Button) findViewById(R.id.signupButton);

        // Applies the current openLayout value, which is SIGNIN_OPEN on a fresh start or the
        // restored value after recreation.
        openLayout();

        signIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLayout = SIGNIN_OPEN;
                openLayout();
            }
        });

        signupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });

        linkedinButton = (ImageView) findViewById(R.id.linkedin);
        googleButton = (ImageView) findViewById(R.id.google);

        linkedinButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens WebActivity only when online. Its result comes back to the
                // LINKEDIN_REQUEST_CODE branch of onActivityResult with an access_token extra.
                startWebActivity(911, LINKEDIN_REQUEST_CODE);
            }
        });

        googleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Limits the picker to "com.google" accounts; the chosen name returns under
                // ACCOUNT_PICKER.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                try {
                    startActivityForResult(intent, ACCOUNT_PICKER);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(),getString(R.string.acct_picker_not_found),Toast.LENGTH_SHORT).show();

                }
            }
        });

        LinearLayout notYetMemberLayout = (LinearLayout) findViewById(R.id.notYetMemberLayout);
        TextView signinwith = (TextView) findViewById(R.id.signinwith);
        // When an account is being added, only the e-mail and password form stays usable.
        if (addingNewAccount) {
            googleButton.setVisibility(LinearLayout.INVISIBLE);
            linkedinButton.setVisibility(LinearLayout.INVISIBLE);
            notYetMemberLayout.setVisibility(LinearLayout.GONE);
            signinwith.setVisibility(LinearLayout.GONE);
        }

        final TextView createAcc = (TextView) findViewById(R.id.createAccount);
        final TextView forgotPass = (TextView) findViewById(R.id.forgotPassword);

        createAcc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLayout = SIGNUP_OPEN;
                openLayout();
            }
        });

        forgotPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startWebActivity(922, FORGOT_PASS_REQUEST_CODE);
            }
        });

        // The keyboard's Done action on the password field hides the keyboard and signs in, just
        // like the sign-in button.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    DisplayHelper.hideSoftKeyboard(v);
                    signin();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Gets a Google OAuth token for the named account off the main thread, then posts it with
     * provider "google" to the oauth/users endpoint. A PostJsonListener holding the account name
     * finishes the login, and a null account does nothing. If the user must grant consent, the
     * recovery intent is started under REQUEST_AUTHORIZATION, and onActivityResult calls this
     * method again with the returned name. Other failures are printed and leave token null, so
     * onPostExecute posts nothing.
     */
    private void googleSignIn(final String account) {
        if (account != null) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                private String token = null;

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        String preScope = "oauth2:https://www.googleapis.com/auth/plus.login profile https://www.googleapis.com/auth/userinfo.email";
                        token = GoogleAuthUtil.getToken(getApplicationContext(), account, preScope, null);
                    } catch (UserRecoverableAuthException userRecoverableException) {
                        startActivityForResult(userRecoverableException.getIntent(), REQUEST_AUTHORIZATION);

                    } catch (GoogleAuthException fatalException) {
                        fatalException.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return token;
                }

                @Override
                protected void onPostExecute(String token) {
                    if (token != null) {
                        // onPostExecute runs on the UI thread, so the POST task is created from
                        // there.
                        signupTask = new PostParamsBackgroundTask(new PostJsonListener(account),networkConnectivity.isConnected());
                        signupTask.run(getPostUri(), getParams(token,"google"));
                    }
                }
            };
            task.execute();

        }
    }

    /**
     * Does nothing when offline. The type value travels as the "type" extra for WebActivity to
     * read.
     */
    private void startWebActivity(int type, int requestCode) {
        if (isConnected()) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("type", type);
            startActivityForResult(intent, requestCode);
        }
    }


    /**
     * Hides both forms and the spinner first, then shows the one that matches openLayout, so at
     * most one is visible at a time. runOnUiThread runs the work at once when already on the UI
     * thread and posts it otherwise.
     */
    private void openLayout() {
        runOnUiThread(new Runnable() {
            public void run() {
                final View signUpLayout = findViewById(R.id.signup_layout);
                final View signInLayout = findViewById(R.id.signin_layout);
                signInLayout.setVisibility(View.GONE);
                signUpLayout.setVisibility(View.GONE);
                stopLoading();

                switch (openLayout) {
                    case SIGNIN_OPEN:
                        signInLayout.setVisibility(View.VISIBLE);
                        break;
                    case SIGNUP_OPEN:
                        signUpLayout.setVisibility(View.VISIBLE);
                        break;
                    case LOADING_OPEN:
                        startLoading();
                        break;
                }
            }
        });
    }

    /**
     * Cancels any task still running, unbinds connectivity and drops the view references.
     * releaseInstance only exists from API 21, hence the version check.
     */
    public void onDestroy() {
        super.onDestroy();

        username = null;
        password = null;
        signinButton = null;
        linkedinButton = null;
        googleButton = null;
        state = null;
        mAccountManager = null;
        if (getTokenTask != null)
            getTokenTask.cancel(true);
        getTokenTask = null;

        if (signupTask != null)
            signupTask.cancel(true);
        signupTask = null;

        if (networkConnectivity != null)
            networkConnectivity.unbind(this);
        networkConnectivity = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            releaseInstance();
        }
    }

    /**
     * Cancels the sign-in task and then the POST task. A null reference throws inside the try, the
     * exception is caught, and the remaining cancel call is skipped. Both references are cleared
     * afterwards.
     */
    private void cancelTasks() {
        try {
            getTokenTask.cancel(true);
            signupTask.cancel(true);
        } catch (NullPointerException npe) {

        }
        getTokenTask = null;
        signupTask = null;
    }

    /**
     * Copies state first, then adds the form fields and the layout. Sign-up fields are saved only
     * when non-empty, which matches the containsKey check in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(state);
        outState.putString("username", username.getText().toString());
        outState.putString("password", password.getText().toString());
        outState.putInt("openLayout", openLayout);
        for (int i = 0; i < signupViewIDs.length; i++) {
            EditText editText = (EditText) findViewById(signupViewIDs[i]);
            if (editText != null && editText.getText() != null) {
                String value = editText.getText().toString();
                if (value.length() > 0) {
                    outState.putString(signupParamKeys[i], value);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keeps the monitor active only while the screen is
        // in the foreground. openLayout() then reapplies any layout change made in
        // onActivityResult, which runs before onResume.
        networkConnectivity.bind(getApplicationContext());
        openLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnectivity.unbind(getApplicationContext());
    }

    /**
     * Sign-in endpoint, relative to URLHelper.base().
     */
    private String getURI() {
        return URLHelper.base() + "signin";
    }

    private String getCredentials() {
        return "email=" + URLEncoder.encode(username.getText().toString()) + "&password=" + URLEncoder.encode(password.getText().toString());
    }

    /**
     * Endpoint that exchanges a Google or linkedin access token for an app token.
     */
    private String getPostUri() {
        return URLHelper.base() + "oauth/users";
    }
    /**
     * Endpoint for creating an account from the sign-up form.
     */
    private String getSignupUri(){
        return URLHelper.base()+"users";
    }

    /**
     * Passes this activity as the listener, so begin, error and complete below receive the task's
     * callbacks. The credentials go to the constructor and run gets no params.
     */
    private void signin() {
        getTokenTask = new FetchTokenTask(this, networkConnectivity.isConnected(), getCacheDir().getAbsolutePath(), getCredentials());
        getTokenTask.run(getURI(), null);
    }

    /**
     * Parallel arrays: index i gives the sign-up field and the key it is sent and saved under.
     */
    private final int[] signupViewIDs = new int[]{R.id.email, R.id.firstName, R.id.lastName, R.id.passwordSignUp};
    private final String[] signupParamKeys = new String[]{"email", "first_name", "last_name", "password"};

    /**
     * Checks email, first name, last name and password in that order, and stops at the first
     * problem. An empty field shows its key followed by the blank-field message, for example
     * "first_name" plus cant_be_blank. A password under 6 characters is rejected. Keys are sent
     * with a "[user]" prefix, such as "[user]email", and the entered e-mail becomes the account
     * name for PostJsonListener.
     */
    private void signup() {
        Params params = new Params();
        boolean canSend = true;
        for (int i = 0; i < signupViewIDs.length; i++) {
            EditText editText = (EditText) findViewById(signupViewIDs[i]);
            String value = editText.getText().toString();
            if (value.length() > 0) {
                params.put("[user]"+signupParamKeys[i], value);
                if (signupViewIDs[i] == (R.id.passwordSignUp)) {
                    if (editText.getText().toString().length() < 6) {
                        Toast.makeText(this, getString(R.string.pass_to_short), Toast.LENGTH_SHORT).show();
                        canSend = false;
                        break;
                    }
                }
            } else {
                Toast.makeText(this, signupParamKeys[i] + getString(R.string.cant_be_blank), Toast.LENGTH_SHORT).show();
                canSend = false;
                break;
            }
        }

        if (canSend) {
            signupTask = new PostParamsBackgroundTask(new PostJsonListener(((EditText) findViewById(R.id.email)).getText().toString()), networkConnectivity.isConnected());
            signupTask.run(getSignupUri(), params);
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String accountName = null;
        switch (requestCode) {
            case REQUEST_AUTHORIZATION:
                // Only an approved consent with a non-empty account name retries the token fetch.
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        accountName = data.getStringExtra("authAccount");
                        if (accountName != null) {
                            if (accountName.length() > 0) {
                                googleSignIn(accountName);
                            }
                        }
                    }
                }
                break;
            case ACCOUNT_PICKER:
                if (data != null && data.getExtras() != null) {
                    accountName = data.getStringExtra("authAccount");
                    // googleSignIn ignores a null name, so a result without the extra does no
                    // harm.
                    googleSignIn(accountName);
                }
                break;
            case LINKEDIN_REQUEST_CODE:
                if (data != null && data.getExtras() != null) {
                    String token = data.getExtras().getString("access_token");
                    // The listener gets "" as the account name, which is not null, so a returned
                    // token still reaches startMain. addAccount skips registration because the
                    // name's length is 0.
                    signupTask = new PostParamsBackgroundTask(new PostJsonListener(""), networkConnectivity.isConnected());
                    signupTask.run(getPostUri(), getParams(token, "linkedin"));
                }
                break;
            case FORGOT_PASS_REQUEST_CODE:
                // Only sets the field; onResume's openLayout() call shows the sign-in form.
                openLayout = SIGNIN_OPEN;
                break;
        }
    }

    @Override
    public void progress(String t) {
    }

    /**
     * Shows the formatted server error on the password field, resets the button to its idle look
     * and clears loggingIn so the next tap starts a fresh sign-in.
     */
    @Override
    public void error(final int statusCode, final Throwable error, final String content) {
        password.setError(DisplayHelper.getPrettyError(password.getContext(), content));
        password.requestFocus();
        getTokenTask.cancel(true);
        signinButton.clearAnimation();
        signinButton.setSelected(false);
        signinButton.setText(getString(R.string.layout_sign_in));
        loggingIn = false;
    }

    /**
     * A non-empty token registers the account. accountType comes from the "accountType" extra, or
     * falls back to the app name. A null or empty token shows a generic error and clears the
     * password. The button is reset in both cases.
     */
    @Override
    public void complete(final String token) {
        String accountName;
        String accountPass;
        String accountType;

        if (token != null && token.length() > 0) {
            TrackerHelper.sendEvent(this, "Auth", "Opened_app_by_user", username.getText().toString(), 0L);
            accountName = username.getText().toString();
            accountPass = password.getText().toString();
            accountType = getIntent().getStringExtra("accountType");
            if (accountType == null) {
                accountType = getResources().getString(R.string.app_name);
            }

            addAccount(accountType, accountName, accountPass, token);

            if (addingNewAccount) {
                Intent result = new Intent();
                Bundle data = new Bundle();
                data.putString("authAccount", accountName);
                data.putString("accountType", accountType);
                data.putString("authtoken", token);
                result.putExtras(data);
                // In add-account mode, the name, type and token go back both through
                // setAccountAuthenticatorResult and as the RESULT_OK data, and the activity
                // finishes without calling startMain.
                setAccountAuthenticatorResult(result.getExtras());
                setResult(RESULT_OK, result);
                finish();
            } else {
                startMain(token, accountName);
            }
        } else {
            password.setError(DisplayHelper.getPrettyError(password.getContext(), null));
            password.setText("");
            password.requestFocus();
        }
        signinButton.setSelected(false);
        signinButton.setText(getString(R.string.layout_sign_in));
        loggingIn = false;
    }

    @Override
    public void begin() {
        // While a request runs, the button is shown selected with empty text; complete or error
        // puts the label back.
        loggingIn = true;
        signinButton.setSelected(true);
        signinButton.setText("");
    }

    /**
     * Records the token and e-mail in state and rewrites the PREFS file in the order onCreate
     * reads it. Write failures are swallowed and the flow continues. The intent carrying state and
     * connectionStatus is returned as this activity's result, not started, and the activity then
     * finishes.
     */
    private void startMain(String authToken, String email_account) {
        TrackerHelper.sendEvent(this, "Auth", "Logins_by_device", DisplayHelper.deviceType(this), 0L);
        state.putString("authToken", authToken);
        state.putString("userEmail", email_account);

        FileOutputStream out = null;
        try {
            File preferences = new File(getFilesDir(), PREFS);
            // Removes any earlier copy before openFileOutput recreates the file.
            preferences.delete();

            out = openFileOutput(PREFS, Context.MODE_PRIVATE);
            out.write(Base64.encode(authToken.getBytes(), Base64.DEFAULT));
            out.write(Base64.encode(email_account.getBytes(), Base64.DEFAULT));

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (NullPointerException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(state);
        intent.putExtra("connectionStatus", isConnected());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Does nothing for an empty name. Otherwise it removes every account whose type is the app
     * name, adds the new account with the given password, and stores the token under the
     * "authTokenLabelKey" extra or "Full access".
     */
    private void addAccount(String accountType,
                            String accountName, String accountPass, String authToken) {

        if (accountName.length() > 0) {
            if (mAccountManager != null) {
                Account[] accounts = mAccountManager
                        .getAccountsByType(getString(R.string.app_name));
                if (accounts != null) {
                    if (accounts.length > 0) {
                        for (Account acct : accounts) {
                            // The removeAccount overload that takes an Activity exists from API
                            // 22; older versions use the three-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                mAccountManager.removeAccount(acct, this, null, null);
                            else
                                mAccountManager.removeAccount(acct, null, null);
                        }
                    }
                }

                final Account account = new Account(accountName, accountType);
                String label = getIntent().getStringExtra("authTokenLabelKey");
                if (label == null) {
                    label = "Full access";
                }
                mAccountManager.addAccountExplicitly(account, accountPass, null);

                mAccountManager.setAuthToken(account, label, authToken);

            }
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Delegates to the monitor; tasks and startWebActivity read it at the moment they start.
     */
    @Override
    public Boolean isConnected() {
        return networkConnectivity.isConnected();
    }

    /**
     * Shows the spinner and starts the rotate animation; nothing happens if the layout has no
     * loading view.
     */
    public void startLoading() {
        ImageView loading = (ImageView) findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
            Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
            loading.startAnimation(rotateAnim);
        }
    }

    /**
     * Restores the spinner image, hides the view and stops its animation.
     */
    public void stopLoading() {
        ImageView loading = (ImageView) findViewById(R.id.loading);
        if (loading != null) {
            loading.setImageResource(R.drawable.loading);
            loading.setVisibility(View.GONE);
            loading.clearAnimation();
        }
    }

    /**
     * Body for the token exchange; for example, token "abc" with "google" gives access_token=abc
     * and provider=google.
     */
    private Params getParams(String token, String provider){
        Params params = new Params();
        params.put("access_token", token);
        params.put("provider", provider);
        return params;
    }

    /**
     * Listener shared by every POST task. accountName is the account to register when the response
     * holds an access_token.
     */
    class PostJsonListener implements BackgroundTaskListener<JSONObject> {

        private String accountName;

        public PostJsonListener(String accountName) {
            super();
            this.accountName = accountName;
        }

        @Override
        public void progress(String t) {
        }

        /**
         * Any failure returns to the sign-in form, which also hides the spinner.
         */
        @Override
        public void error(int statusCode, Throwable error, String content) {
            openLayout = SIGNIN_OPEN;
            openLayout();
        }

        @Override
        public void complete(JSONObject json) {
            // A response without "access_token" throws JSONException, leaves authToken null and
            // ends in the sign-up error toast.
            if (json != null) {
                String authToken = null;
                try {
                    authToken = json.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (authToken != null && accountName != null) {
                    TrackerHelper.sendEvent(Login.this, "Auth", "Opened_app_by_user", accountName, 0L);
                    String accountType = getResources().getString(R.string.app_name);
                    addAccount(accountType, accountName, "", authToken);
                    startMain(authToken, accountName);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_signup), Toast.LENGTH_SHORT).show();
                    openLayout = SIGNIN_OPEN;
                    openLayout();
                }
            } else {
                // A null response is retried as an empty object, which has no access_token and so
                // reaches the same toast.
                complete(new JSONObject());
            }
        }

        @Override
        public void begin() {
            // Swaps both forms for the spinner until complete or error changes openLayout again.
            openLayout = LOADING_OPEN;
            openLayout();
        }
    }
}
