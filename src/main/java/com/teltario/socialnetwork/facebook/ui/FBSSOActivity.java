/*
 * Logs the user into Facebook in two stages. It first asks the Facebook app's token service
 * through GetTokenClient, and if no token comes back or the token lacks any of PERMISSIONS_ALL, it
 * falls back to a proxy-auth login activity that asks for PERMISSIONS_BASE. Both routes end in
 * checkFinalResult, which needs a device account of type "com.facebook.auth.login" and a created
 * session, then records the outcome in mState and finishes. Errors go through showError to a
 * dialog that finishes on dismissal. onDestroy then turns mState into either a FBSyncSetActivity
 * launch or a failure callback on the static listener.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.facebook.GetTokenClient;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PlatformServiceClient;

import java.util.Arrays;
import java.util.List;

public class FBSSOActivity extends Activity {
    private static final String TAG = FBSSOActivity.class.getSimpleName();
    /**
     * Static, so one listener is shared by every instance and stays set after the activity ends;
     * it is handed to FBSyncSetActivity on success and gets onLoginFail otherwise.
     */
    private static LoginListener mLoginListener;
    private GetTokenClient mGetTokenClient;
    private ProgressDialog mProgressDailog;
    /**
     * Outcome of the attempt, read once in onDestroy by handleState; if the activity ends while it
     * is still NONE, the listener gets the same code as for CANCEL.
     */
    private LOGIN_STATE mState = LOGIN_STATE.NONE;
    /**
     * Which login route is active; it is logged and compared in lifecycle methods and reset to
     * NONE on destroy.
     */
    private LOGIN_PHASE mPhase = LOGIN_PHASE.NONE;
    /**
     * Message what 0 carries the log text and a string resource to show; a missing resource id
     * falls back to login_again_later.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                String log = bundle.getString("error of msg", "");
                int id = bundle.getInt("reource id of msg", R.string.login_again_later);
                showErrorDialog(log, id);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * handleState reads the listener in onDestroy, so it must be set before the activity finishes
     * for the result to be delivered.
     */
    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        // The progress dialog is shown before the service call starts so it covers the wait, and
        // it cannot be cancelled by the back key.
        initDialog();
        signOnService();
    }

    private void initDialog() {
        mProgressDailog = new ProgressDialog(this);
        mProgressDailog.getWindow().clearFlags(2);
        mProgressDailog.setCancelable(false);
        mProgressDailog.setMessage(getString(R.string.action_loading));
        mProgressDailog.show();
    }

    private void signOnService() {
        LogUtils.d(TAG, "## Login sign on with service");
        mPhase = LOGIN_PHASE.SERVCIE;
        this.mGetTokenClient = new GetTokenClient(this, FacebookUtils.getAppID());
        // start returning false means the service could not be bound, so the attempt fails at once
        // with an error dialog; otherwise the listener receives the bundle later through
        // getTokenCompleted.
        if (!mGetTokenClient.start()) {
            this.mState = LOGIN_STATE.FAIL;
            showError("Fail bind service", R.string.login_again_later);
        } else {
            PlatformServiceClient.CompletedListener callback = new PlatformServiceClient.CompletedListener() {
                public void completed(Bundle result) {
                    getTokenCompleted(result);
                }
            };
            mGetTokenClient.setCompletedListener(callback);
        }
    }

    private void getTokenCompleted(Bundle result) {
        LogUtils.d(TAG, "From service get token completed.");
        // The client has done its work once it reports back, so it is dropped here.
        this.mGetTokenClient = null;
        if (result != null) {
            // A null result or a token missing any required permission moves to the dialog route
            // instead of failing; a full token builds the session from the service bundle (type
            // 0).
            if (checkPermission(result.getStringArrayList("com.facebook.platform.extra.PERMISSIONS")))
                checkFinalResult(0, result);
            else {
                LogUtils.d(TAG, "The permission of token get from FB official service is scanty!");
                mPhase = LOGIN_PHASE.DIALOG;
                signOnBasePermission();
            }
        } else {
            mPhase = LOGIN_PHASE.DIALOG;
            signOnBasePermission();
        }
    }

    private void signOnBasePermission() {
        try {
            LogUtils.d(TAG, "## Login sign on with base permission dialog");
            // Only the base permissions are requested here; the outcome returns to
            // onActivityResult under request code 64206.
            Intent loginIntent = initSingOnIntent(FacebookEngineInfo.PERMISSIONS_BASE);
            startActivityForResult(loginIntent, 64206);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            this.mState = LOGIN_STATE.FAIL;
            showError("start base intent error", R.string.login_again_later);
        }
    }

    private Intent initSingOnIntent(String[] permissions) {
        return NativeProtocol.createProxyAuthIntent(this, FacebookUtils.getAppID(), Arrays.asList(permissions), null, true, SessionDefaultAudience.FRIENDS);
    }

    public void onResume() {
        LogUtils.d(TAG, "onResume() Login Phase = " + mPhase.name());
        super.onResume();
        if (!mPhase.equals(LOGIN_PHASE.SERVCIE)) {
            if (mPhase.equals(LOGIN_PHASE.DIALOG)) ;
        }
    }

    public void onPause() {
        LogUtils.d(TAG, "onPause() Login Phase = %s | State = %s", new Object[]{mPhase.name(), this.mState.name()});
        super.onPause();
        if (!mPhase.equals(LOGIN_PHASE.SERVCIE))
            mPhase.equals(LOGIN_PHASE.DIALOG);
    }

    private static void setAccountVisibility(Context context) {
        // On Android O and later, account visibility decides what AccountManager returns to a
        // package, so the fixed Facebook account is made visible to this app before the login
        // result is checked; any exception is printed and ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Account appAccount = new Account("Facebook", "com.facebook.auth.login");
            try {
                AccountManager.get(context).setAccountVisibility(appAccount, context.getPackageName(), AccountManager.VISIBILITY_USER_MANAGED_VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "[onActivityResult] requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        setAccountVisibility(this);
        // Both accepted request codes are handled the same way: OK builds the session from the
        // returned extras (type 1) and any other result code goes to handleError. An unknown
        // request code finishes with mState unchanged.
        if (requestCode == 64206) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                checkFinalResult(1, extras);

            } else if (resultCode == RESULT_CANCELED) {
                handleError(data, resultCode);
            } else {
                LogUtils.d(TAG, "Unexpected resultCode from authorization.");
                handleError(data, resultCode);
            }
        } else if (requestCode == 45056) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                checkFinalResult(1, extras);
            } else if (resultCode == RESULT_CANCELED) {
                handleError(data, resultCode);
            } else {
                LogUtils.d(TAG, "Unexpected resultCode from authorization.");
                handleError(data, resultCode);
            }
        } else {
            finish();
        }
    }

    private void checkFinalResult(int type, Bundle result) {
        // Success needs at least one Facebook account on the device, session creation returning
        // true and FacebookUtils.AreAllPermissionsAgreed(); a failed session or missing
        // permissions finishes as FAIL without a dialog, while a missing account shows
        // login_account_miss.
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.facebook.auth.login");
        if (accounts != null && accounts.length > 0) {
            boolean isCreateSession = creatSession(type, result);
            if (isCreateSession && FacebookUtils.AreAllPermissionsAgreed()) {
                mState = LOGIN_STATE.SUCCESS;
                finish();
            } else {
                mState = LOGIN_STATE.FAIL;
                finish();
            }
        } else {
            mState = LOGIN_STATE.FAIL;
            showError("account is null, we can't set syncAdapter", R.string.login_account_miss);
        }
    }

    private boolean creatSession(int mode, Bundle values) {
        // Mode 0 reads the bundle from the token service; any other value treats it as the login
        // activity's result.
        if (mode == 0) return FacebookApiWithGraphApi.createSessionTokenFromService(this, values);
        else return FacebookApiWithGraphApi.createSessionTokenFromDialog(this, values);
    }

    /**
     * A null list counts as insufficient; containsAll ignores order and extra entries, so a token
     * with every required permission plus others passes, while one missing a single entry fails.
     */
    private boolean checkPermission(List<String> tokenPermission) {
        boolean flag = false;
        if (tokenPermission == null) {
            LogUtils.d(TAG, "Get permission is null.");
            return false;
        }
        LogUtils.d(TAG, new StringBuilder().append("Get permission size = ").append(tokenPermission.size()).toString());
        List total = Arrays.asList(FacebookEngineInfo.PERMISSIONS_ALL);
        if ((tokenPermission != null) && (total != null) && (tokenPermission.containsAll(total))) flag = true;
        return flag;
    }

    private void handleError(Intent data, int resultCode) {
        String log = "";
        if (resultCode == RESULT_CANCELED) log = "RESULT CANCELED\n";
        else log = "RESULT OTHER\n";

        // A reported error description counts as a real failure (FAIL plus error dialog) unless it
        // is one of the two user-denial texts; no data, no description or either of those texts is
        // treated as a user cancel and finishes quietly.
        if ((data != null) && (data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION") != null) && !(data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION").equals("The user denied the app")) && !(data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION").equals("User canceled login"))) {
            String errorType = data.getStringExtra("com.facebook.platform.status.ERROR_TYPE");
            String errorDescription = data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION");
            log = new StringBuilder().append(log).append("Error type:").append(errorType).append("\nError description:").append(errorDescription).toString();
            LogUtils.d(TAG, log);
            mState = LOGIN_STATE.FAIL;
            showError(log, R.string.login_again_later);
        } else {
            log = new StringBuilder().append(log).append("User canceled operation.").toString();
            mState = LOGIN_STATE.CANCEL;
            finish();
        }
        // On both branches, automatic sync is switched off for the Facebook account on the two
        // authorities, so an aborted login leaves no sync enabled.
        Account account = AccountUtils.getAccount(this, "com.facebook.auth.login");
        if (account != null) {
            ContentResolver.setSyncAutomatically(account, "com.teltario.socialnetwork", false);
            ContentResolver.setSyncAutomatically(account, "com.android.calendar", false);
        }
    }

    private void showError(String log, int resourceId) {
        Bundle bundle = new Bundle();
        bundle.putInt("reource id of msg", resourceId);
        bundle.putString("error of msg", log);
        Message msg = new Message();
        msg.what = 0;
        msg.setData(bundle);
        // handleMessage is called directly instead of posting the message, so the error dialog is
        // built right away on the calling thread.
        mHandler.handleMessage(msg);
    }

    private void showErrorDialog(String log, int ResourceId) {
        LogUtils.d(TAG, log);
        // No dialog is shown once the activity is finishing; the progress dialog is dismissed
        // first so the two do not overlap.
        if (isFinishing()) return;
        if ((this.mProgressDailog != null) && (this.mProgressDailog.isShowing())) {
            this.mProgressDailog.dismiss();
        }
        // OK and cancel both finish the activity, which makes onDestroy report the FAIL state set
        // before showError.
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.facebook).setMessage(ResourceId).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        }).create();
        dialog.getWindow().clearFlags(2);
        dialog.show();
    }

    /**
     * Teardown order: reset the phase, dismiss any progress dialog, report the outcome through
     * handleState, and only then call super.onDestroy.
     */
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy() Phase:" + mPhase.name());

        mPhase = LOGIN_PHASE.NONE;
        if ((mProgressDailog != null) && (mProgressDailog.isShowing()))
            mProgressDailog.dismiss();
        handleState();
        super.onDestroy();
    }

    private void handleState() {
        // SUCCESS passes the listener on and opens FBSyncSetActivity with a USER_INFO bundle;
        // every other state reports its own failure code, and CANCEL and NONE share one code.
        switch (mState) {
            case SUCCESS:
                LogUtils.d(TAG, "LOGIN_SUCCESS");
                FBSyncSetActivity.setLoginListener(mLoginListener);
                Intent intent = new Intent(this, FBSyncSetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("com.teltario.socialnetwork.data.USER_ID", "");
                intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", bundle);
                startActivity(intent);
                break;
            case PERMISSION_DENY:
                LogUtils.d(TAG, "MSG_PERMISSION_DENY");
                callBackFail(57601);
                break;
            case FAIL:
                LogUtils.d(TAG, "MSG_LOGIN_FAIL");
                callBackFail(57603);
                break;
            case ACCOUNT_ERROR:
                LogUtils.d(TAG, "MSG_LOGIN_ACCOUNT_ERROR");
                callBackFail(57605);
                break;
            case CANCEL:
                LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
                callBackFail(57602);
                break;
            case NONE:
                LogUtils.d(TAG, "MSG_LOGIN_NONE");
                callBackFail(57602);
                break;
        }
    }

    /**
     * The listener gets request code 0, the given error code and an empty message. Any active
     * Session is then closed and its token cleared, whether or not a listener was set.
     */
    private void callBackFail(int errorcode) {
        if (mLoginListener != null) {
            mLoginListener.onLoginFail(0, errorcode, "");
        } else {
            LogUtils.d(TAG, "Login listener is null.");
        }

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    /**
     * Route of the login attempt; SERVCIE is set when the token service starts and DIALOG when the
     * proxy-auth activity is used.
     */
    private static enum LOGIN_PHASE {
        NONE, SERVCIE, DIALOG, CHECKING;
    }

    /**
     * Outcome kept in mState; each value maps to a separate branch in handleState.
     */
    private static enum LOGIN_STATE {
        NONE, SUCCESS, FAIL, PERMISSION_DENY, ACCOUNT_ERROR, CANCEL;
    }
}
