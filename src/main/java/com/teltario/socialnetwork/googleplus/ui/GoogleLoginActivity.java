/*
 * Signs a Google account in. It either uses the account name passed in the intent or shows an
 * account picker, then asks AccountManager for a Picasa OAuth token on a background thread. If
 * consent is needed, it shows the consent screen and then asks again. With a token, it connects a
 * GoogleApiClient for Google+ and fetches the current person's ID on another thread. Blocking
 * calls run on worker threads and post their results back through mHandler. mPhase, mLoginState
 * and mIsOnPause decide how lifecycle callbacks react. Whatever the outcome, the activity
 * finishes, and onDestroy reports mLoginState once to the static listener.
 */
package com.teltario.socialnetwork.googleplus.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.WindowManager;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.MultiLoginListener;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.googleplus.R;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.googleplus.util.Utility;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.StringUtils;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.ArrayList;

public class GoogleLoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleLoginActivity";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Reset to 5 by each googleApiClientConnect. onConnectionFailed uses it up on plain retries.
     */
    private int mClientConnectRetryCount = 5;
    /**
     * The most recent failed connection result. It is cleared before reconnecting after a
     * resolution comes back.
     */
    private ConnectionResult mConnectionResult;
    private GooglePlusApi mGooglePlusApi;
    private String mAccountName;
    private ProgressDialog mProgressDailog;
    // -1 none, 0 success, 1 fail, 2 cancel
    private int mLoginState = -1;
    /**
     * Static, so it is shared by every instance. It must be set before the activity starts and is
     * cleared once callbackState has reported.
     */
    private static LoginListener mLoginListener;
    /**
     * A Handler made with no Looper argument binds to the thread that creates the activity, which
     * is the main thread. Runnables posted from worker threads therefore run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the Google+ user ID once it has been fetched successfully; callbackState reads it.
     */
    private Bundle mLoginResult = new Bundle();
    /**
     * True between onPause and onResume. Asynchronous callbacks check it so they do not move the
     * flow forward while another screen is in front.
     */
    private boolean mIsOnPause = false;

    public static void setLoginListener(LoginListener l) {
        mLoginListener = l;
    }

    /**
     * mPhase tells onPause which phases are expected to open another activity. It also tells
     * onResume and RunHandleAccountManagerFuture whether a token request is a retry after the
     * consent screen.
     */
    private enum LOGIN_PHASE {
        NONE, PICK_ACCOUNT, PICASA, PICASA_PERMISSION_CHECK, PLUS, PLUS_PERMISSION_CHECK
    }

    private LOGIN_PHASE mPhase = LOGIN_PHASE.NONE;

    public GoogleLoginActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        LogUtils.d(TAG, "onCreate Phase=" + mPhase.name());
        super.onCreate(arg0);
        Intent intent = this.getIntent();
        // The launcher must put this process's pid in "PID". An activity restored into a new
        // process sees a different pid and finishes with state -1, so onDestroy reports a failure.
        if (intent == null || intent.getIntExtra("PID", -1) != Process.myPid()) {

            LogUtils.d(TAG,
                    "Process has been killed by LMK, abort action of activity this time.");
            finish();
            return;
        }

        mGooglePlusApi = GooglePlusApi.getInstance(this);
        mLoginResult = new Bundle();

        initDialog();
        loginProcess();
    }

    private void initDialog() {
        mProgressDailog = new ProgressDialog(this);
        // Not cancelable, so Back cannot dismiss it. It stays up until an error dialog replaces it
        // or onDestroy dismisses it.
        mProgressDailog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDailog.setCancelable(false);
        mProgressDailog.setMessage(getString(R.string.action_loading));
        mProgressDailog.show();
    }

    @Override
    protected void onResume() {
        LogUtils.d(TAG, "onResume()" + " Phase=" + mPhase.name());
        mIsOnPause = false;
        super.onResume();
        switch (mPhase) {
            case PICASA_PERMISSION_CHECK:
                // The activity is returning from the token consent screen, so request the token
                // again. RunHandleAccountManagerFuture treats a second miss in this phase as a
                // cancel.
                checkPermissionRequest();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause()" + " Phase=" + mPhase.name());
        mIsOnPause = true;
        super.onPause();
        // The activity only gives up while no outcome is set and it is not in a phase that opens
        // its own screen (picker, token consent, Plus resolution). Leaving during a token fetch,
        // for example, ends with state 1. Opening the Play Store from onConnectionFailed happens
        // in phase PLUS, so that pause also ends here.
        if (mLoginState == -1 && mPhase != LOGIN_PHASE.PICASA_PERMISSION_CHECK
                && mPhase != LOGIN_PHASE.PLUS_PERMISSION_CHECK
                && mPhase != LOGIN_PHASE.PICK_ACCOUNT) {
            LogUtils.d(TAG, "State is onPasue and finish activity.");
            finish();
            mLoginState = 1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult(...) requestCode:%d, resultCode:%d", requestCode,
                resultCode);
        if (resultCode == RESULT_OK) {
            // 3: account picker, 1 and 2: permission resolutions
            if (requestCode == 3) {
                mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                LogUtils.debug(TAG, "Choose account name is " + mAccountName);
                authorizeAccount(mAccountName);
            } else if (requestCode == 1
                    || requestCode == 2) {
                // Clears the stale result and reconnects only if the client is idle, so a connect
                // already in progress is not started twice.
                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    mConnectionResult = null;
                    LogUtils.d(TAG, "GoogleApiClient is connecting...");
                    mGoogleApiClient.connect();
                }
            }
        } else {
            // Any result other than OK, from any request, counts as a cancel (state 2) and
            // finishes. The branches differ only in logging.
            LogUtils.d(TAG, "RESULT_CANCEL");
            if (requestCode == 3) {
                mAccountName = "";
                mLoginState = 2;
                finish();
            } else {
                if (LogUtils.DEBUG) {
                    LogUtils.d(TAG, "Google play service get fail by name = " + mAccountName);
                } else {
                    LogUtils.d(TAG, "Google play service get fail.");
                }
                mLoginState = 2;
                finish();
            }
        }
    }

    private void loginProcess() {

        // An empty name or the "ACCOUNT_LOGIN_NEW_ONE" marker sends the user to the picker instead
        // of authorizing directly.
        mAccountName = this.getIntent().getStringExtra("key.google.account.name");
        if (!TextUtils.isEmpty(mAccountName)
                && !mAccountName.equals("ACCOUNT_LOGIN_NEW_ONE")) {
            if (LogUtils.DEBUG) {
                LogUtils.d(TAG, "Start authorize by name = %s", mAccountName);
            } else {
                LogUtils.d(TAG, "Start authorize");
            }
            authorizeAccount(mAccountName);
        } else {
            showGoogleAccountPicker();
        }
    }

    private void showGoogleAccountPicker() {
        LogUtils.d(TAG, "showGoogleAccountPicker()");
        AccountManager acManager = AccountManager.get(this);
        Account[] accounts = acManager.getAccountsByType("com.google");
        ArrayList<Account> filterAccounts = new ArrayList<Account>();
        // Leaves out accounts that mGooglePlusApi already reports as logged in, so the picker
        // offers only new ones.
        for (Account ac : accounts) {
            if (!mGooglePlusApi.isLoginByName(ac.name)) {
                filterAccounts.add(ac);
            }
        }
        mPhase = LOGIN_PHASE.PICK_ACCOUNT;
        // The arguments are the filtered accounts, the com.google type, always prompt, and the
        // Picasa scope as the auth token type for any account added from the picker.
        Intent intent = AccountPicker.newChooseAccountIntent(
                null, filterAccounts, new String[] {
                    "com.google"
                }, true, null, "oauth2:http://picasaweb.google.com/data/",
                null, null);
        startActivityForResult(intent, 3);
    }

    private void authorizeAccount(String accountName) {
        // If the named account is no longer on the device, the flow falls back to the picker
        // instead of failing.
        final Account a = AccountUtils.getAccountByName(this, "com.google",
                accountName);
        if (a != null) {
            mPhase = LOGIN_PHASE.PICASA;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getAuthToken with no Activity and no callback returns a future. If consent
                    // is needed, the bundle holds KEY_INTENT instead of a token. getResult blocks,
                    // which is why this runs on a worker thread.
                    AccountManagerFuture<Bundle> f = AccountManager.get(GoogleLoginActivity.this)
                            .getAuthToken(a, "oauth2:http://picasaweb.google.com/data/", null, null, null, null);
                    getAccountManagerFutureResult(f);
                }
            }).start();
        } else {
            showGoogleAccountPicker();
        }
    }

    /**
     * Runs on a worker thread. It blocks on the future and hands a successful bundle to the main
     * thread. Cancellation, authenticator errors and I/O errors all end in handleError with state
     * 1.
     */
    private void getAccountManagerFutureResult(AccountManagerFuture<Bundle> accountManagerFuture) {
        LogUtils.d(TAG, "getAccountManagerFutureResult(AccountManagerFuture<Bundle> result)");
        Bundle b = null;
        String errorMsg = null;
        try {
            b = accountManagerFuture.getResult();
            mHandler.post(new RunHandleAccountManagerFuture(b));
            return;
        } catch (OperationCanceledException e) {
            LogUtils.d(TAG, "OperationCanceledException");
            errorMsg = "OperationCanceledException";
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            LogUtils.d(TAG, "AuthenticatorException");
            errorMsg = "AuthenticatorException";
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.d(TAG, "IOException");
            errorMsg = this.getString(R.string.error_server_not_find);
            e.printStackTrace();
        }

        handleError(errorMsg, 1);
    }

    /**
     * Repeats the token request after the consent screen closes, using the account chosen earlier.
     * An account that has since disappeared fails with state 1.
     */
    private void checkPermissionRequest() {
        final Account a = AccountUtils.getAccountByName(this, "com.google",
                mAccountName);
        if (a != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AccountManagerFuture<Bundle> f = AccountManager.get(GoogleLoginActivity.this)
                            .getAuthToken(a, "oauth2:http://picasaweb.google.com/data/", null, null, null, null);
                    getAccountManagerFutureResult(f);
                }
            }).start();
        } else {
            LogUtils.d(TAG, "Miss account when wait permission check.");
            handleError("Miss account when wait permission check.", 1);
        }
    }

    /**
     * Runs on the main thread with the AccountManager bundle. A token moves the flow to Google+. A
     * first miss opens the consent screen. A miss while already in PICASA_PERMISSION_CHECK counts
     * as a cancel.
     */
    private class RunHandleAccountManagerFuture implements Runnable {

        Bundle b;

        public RunHandleAccountManagerFuture(Bundle b) {
            super();
            this.b = b;
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "RunHandleAccountManagerFuture(Bundle b)");

            // The result is dropped while paused. In PICASA_PERMISSION_CHECK, onResume requests
            // the token again; in other phases, onPause has already finished the activity.
            if (mIsOnPause) {
                return;
            }

            if (b.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                mPhase = LOGIN_PHASE.PLUS;
                if (LogUtils.DEBUG) {
                    LogUtils.d(
                            TAG,
                            "AccountManager.KEY_ACCOUNT_NAME:"
                                    + b.getString(AccountManager.KEY_ACCOUNT_NAME));
                } else {
                    LogUtils.d(TAG, "AccountManager.KEY_ACCOUNT_NAME");
                }

                googleApiClientConnect(b.getString(AccountManager.KEY_ACCOUNT_NAME));
            } else if (mPhase != LOGIN_PHASE.PICASA_PERMISSION_CHECK) {
                LogUtils.d(
                        TAG,
                        "Account manager doesn't contain authentication for SNS, start permission request activity.");
                // The phase is set before starting the screen. This keeps the coming pause from
                // finishing the activity, and it makes onResume call checkPermissionRequest.
                mPhase = LOGIN_PHASE.PICASA_PERMISSION_CHECK;
                Intent i = (Intent) b.getParcelable(AccountManager.KEY_INTENT);
                if (i == null) {
                    handleError(GoogleLoginActivity.this.getString(R.string.error_server_not_find),
                            1);
                    return;
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {

                LogUtils.d(TAG, "User cancel permission request, it still can't get auth token.");
                mLoginState = 2;
                finish();
            }
        }
    }

    /**
     * Builds a new client for the named account each time, with this activity handling both
     * connection callbacks, and resets the retry budget.
     */
    private void googleApiClientConnect(final String accountName) {
        LogUtils.debug(TAG, "Get plus client by name = %s", accountName);
        mClientConnectRetryCount = 5;
        mGoogleApiClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .setAccountName(accountName)
                .build();
        LogUtils.d(TAG, "GoogleApiClient is connecting...");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle arg0) {
        // A connection that arrives while another screen is in front ends the login as cancelled.
        if (mIsOnPause) {
            mLoginState = 2;
            finish();
            return;
        }
        LogUtils.d(TAG, "Plus client onConnected" + " (Bundle bundle)");
        // getCurrentPerson runs on a worker thread, away from the UI.
        new Thread(new RunGetAccountID()).start();

    }

    private class RunGetAccountID implements Runnable {

        @Override
        public void run() {

            // Runs off the main thread. A non-null person gives the ID stored in mLoginResult and
            // sets state 0. A null person ends in the error dialog with state 1.
            Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            if (person != null) {
                mLoginResult.putString("key.com.google.plus.user.id", person.getId());
                LogUtils.d(TAG, "Plus client get current person.");
                mLoginState = 0;
                finish();
            } else {
                LogUtils.d(TAG, "Plus client can't get current person, result is null.");
                handleError(GoogleLoginActivity.this.getString(R.string.error_server_not_find),
                        1);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (mIsOnPause) {
            mLoginState = 2;
            finish();
            return;
        }
        LogUtils.d(TAG, "Plus client onConnectionSuspended" + " cause: " + cause);

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (mIsOnPause) {
            mLoginState = 2;
            finish();
            return;
        }
        LogUtils.d(TAG, "Plus client onConnectionFailed");
        mConnectionResult = result;
        // Switching to PLUS_PERMISSION_CHECK keeps onPause from finishing while the resolution
        // screen is shown. Its result (code 1) comes back to onActivityResult, which reconnects.
        // If the intent cannot be sent, it reconnects straight away.
        if (mConnectionResult.hasResolution()) {
            try {
                LogUtils.d(TAG, "Start resolution for ConnectionResult!");
                mPhase = LOGIN_PHASE.PLUS_PERMISSION_CHECK;
                mConnectionResult.startResolutionForResult(this, 1);
            } catch (IntentSender.SendIntentException e) {
                LogUtils.d(TAG, "GoogleApiClient is connecting...");
                mGoogleApiClient.connect();
            }
        } else {
            LogUtils.d(TAG, "ConnectionResult doesn't have resolution.");
            // No resolution is available and Play services is missing or unusable, so the Play
            // services store page is opened. If no app can open it, the login fails with state 1.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.d(TAG, "Start google play store fail.");
                    mLoginState = 1;
                    finish();
                }
            } else {
                LogUtils.d(TAG, "Plus client connect retry count = "
                        + mClientConnectRetryCount);
                // With the budget at 5, the first connect plus five retries may fail. The sixth
                // failure reaches handleError.
                if (mClientConnectRetryCount > 0) {
                    mClientConnectRetryCount--;
                    LogUtils.d(TAG, "GoogleApiClient is connecting...");
                    mGoogleApiClient.connect();
                } else {
                    handleError("Plus client connect to server fail...", 1);
                }
            }
        }
    }

    /**
     * May be called from worker threads. The state is set at once, but the dialog is posted to the
     * main thread. The activity finishes when the dialog is dismissed, and onDestroy then reports
     * this state.
     */
    private void handleError(String errorMSG, int errorState) {
        LogUtils.d(TAG, "error Msg:%s State:%d", errorMSG, errorState);
        mLoginState = errorState;
        mHandler.post(new ShowErrorDialog(errorMSG));
    }

    private class ShowErrorDialog implements Runnable {

        String errorMSG;

        ShowErrorDialog(String msg) {
            errorMSG = msg;
        }

        @Override
        public void run() {
            // If the activity is already finishing, no dialog is shown.
            if (!GoogleLoginActivity.this.isFinishing()) {
                if (mProgressDailog != null && mProgressDailog.isShowing()) {
                    mProgressDailog.dismiss();
                }

                // The dialog text comes from fixed resources. OK and cancel both finish the
                // activity.
                AlertDialog dialog = new AlertDialog.Builder(GoogleLoginActivity.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(R.string.google)
                        .setMessage(R.string.login_again_later)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                GoogleLoginActivity.this.finish();
                            }

                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                GoogleLoginActivity.this.finish();
                            }

                        })
                        .create();

                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.show();

            } else {
                LogUtils.d(TAG, "Activity is finish()");
                GoogleLoginActivity.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy Phase=" + mPhase.name());
        super.onDestroy();
        // A successful login hands the client to AccountSet in callbackState. Any other outcome
        // disconnects it here first.
        if (mProgressDailog != null && mProgressDailog.isShowing()) {
            mProgressDailog.dismiss();
        }
        // Only a successful login hands the client on to the stored account.
        if (mLoginState != 0 && mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        callbackState();
    }

    /**
     * Reports exactly one outcome per activity. The listener is cast to MultiLoginListener, so any
     * listener set here must implement that interface or the cast throws. States -1, 1 and 2 all
     * go to onLoginFail with the same arguments.
     */
    private void callbackState() {
        switch (mLoginState) {
            case -1:
                LogUtils.d(TAG, "**STATE_LOGIN_NONE");
                if (mLoginListener != null) {
                    ((MultiLoginListener) mLoginListener).onLoginFail(7, mAccountName,
                            0);
                }
                break;
            case 0:
                LogUtils.d(TAG, "**STATE_LOGIN_SUCCESS");
                String accountID = mLoginResult.getString(
                        "key.com.google.plus.user.id");

                // The account is only stored when a name is known. The gallery sync and the
                // listener callback run either way.
                if (!TextUtils.isEmpty(mAccountName)) {
                    AccountSet.get(GoogleLoginActivity.this).addNewAccount(mAccountName,
                            accountID, mGoogleApiClient);
                }

                Utility.syncGalleryDB(GoogleLoginActivity.this, true,
                        new Account(mAccountName, "com.google"));

                if (LogUtils.DEBUG) {
                    LogUtils.d(TAG,
                            "Account %s, get user id = %s",
                            mAccountName, accountID);
                } else {
                    // Outside debug builds, the name and ID are passed through
                    // StringUtils.getMasked before logging.
                    LogUtils.d(TAG,
                            "Account %s, get user id = %s",
                            StringUtils.getMasked(mAccountName, 5),
                            StringUtils.getMasked(accountID, 5));
                }

                if (mLoginListener != null) {
                    ((MultiLoginListener) mLoginListener).onLoginSuccess(7, mAccountName, accountID);
                }
                break;
            case 1:
                LogUtils.d(TAG, "**STATE_LOGIN_FAIL");
                if (mLoginListener != null) {
                    ((MultiLoginListener) mLoginListener).onLoginFail(7, mAccountName,
                            0);
                }
                break;
            case 2:
                LogUtils.d(TAG, "**STATE_LOGIN_CANCEL");
                if (mLoginListener != null) {
                    ((MultiLoginListener) mLoginListener).onLoginFail(7, mAccountName,
                            0);
                }
                break;
            default:
                break;
        }
        // Clearing the static listener means a later instance cannot report to a listener that has
        // already been told the result.
        mLoginListener = null;
    }
}
