/*
 * Signs a user in through LiveAuthClient, reads the "me" profile and registers one Android account
 * whose auth token is the session's tokens packed as a JSON string by SDResult. onCreate returns
 * early when checkAlreadyAccount reports true, otherwise hides the action bar and checks
 * connectivity; onResume then starts the login unless a no-network alert was just raised. A
 * connected login goes through requestMe to setResult, which always finishes the activity, with or
 * without an account result. mAuthClient is static, so logout can reuse the client created by the
 * last login.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.OneDriveAuthenticator.client.LiveAuthClient;
import com.teltario.service.OneDriveAuthenticator.client.LiveAuthException;
import com.teltario.service.OneDriveAuthenticator.client.LiveAuthListener;
import com.teltario.service.OneDriveAuthenticator.client.LiveConnectClient;
import com.teltario.service.OneDriveAuthenticator.client.LiveConnectSession;
import com.teltario.service.OneDriveAuthenticator.client.LiveOperation;
import com.teltario.service.OneDriveAuthenticator.client.LiveOperationException;
import com.teltario.service.OneDriveAuthenticator.client.LiveOperationListener;
import com.teltario.service.OneDriveAuthenticator.client.LiveStatus;

import java.util.Arrays;

import org.json.JSONObject;

public class SDAuthenticatorActivity extends AccountAuthenticatorActivity {
	private final String TAG = this.getClass().getSimpleName();
	public static final String PARAM_AUTHTOKEN_TYPE = "com.teltario.service.authentication.sd";
	public static final String PARAM_USER_PASS = "USER_PASS";
	public static final String PARAM_ACCOUNT_TYPE = "com.teltario.account.skydriver";
	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * Shared between instances and the static logout; replaced on every login attempt.
	 */
	private static LiveAuthClient mAuthClient;
	private ProgressDialog loadingDialog = null;
	/**
	 * Set when the no-network alert is shown, so the next onResume skips one login attempt instead
	 * of finishing straight away.
	 */
	private boolean hasAlertDialog = false;
	private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Runs before the existing-account check, so the rotation setting applies even when
		// onCreate returns early.
		TokenUtils.setRotatable(this,getResources().getBoolean(R.bool.ratatable));
        TokenUtils tokenUtils = TokenUtils.getInstance(mContext);
		if(tokenUtils.checkAlreadyAccount(this, PARAM_ACCOUNT_TYPE, getResources().getString(R.string.onedrive_account_only_one_alert)))
			return;

        getActionBar().hide();
		repyLogin();
	}	
	
	private void repyLogin(){
		// With no network the alert is shown and the flag makes the onResume that follows onCreate
		// return without starting login.
		if(!checkWiFiNetwork()){
			TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
	        hasAlertDialog = true;
		}
	}
	
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle)
			.setTitle(R.string.asus_account_prefc)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						repyLogin();
					}

			});
			return dialog.create();
	}
    
	private void invokeSkyDriveSDK() {
        mAuthClient = new LiveAuthClient(getApplicationContext(), CLIENT_ID);
        mAuthClient.login(this, Arrays.asList(Config.SCOPES),
                new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                // Any status other than CONNECTED ends sign-in: setResult(null, null) finishes
                // without an account.
                if (status == LiveStatus.CONNECTED) {
                	requestMe(session);
                } else {
					showToast(getString(R.string.signin_failed));
					Log.e(TAG, "Login did not connect. Status is " + status + ".");
					setResult(null,null);
                }
            }
            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
				// When the exception or its message is null nothing happens and the activity stays
				// open.
				if(exception != null && exception.getMessage() != null){
					String url = exception.getErrorUri();
					// An error URI containing "desktop.srf" keeps the activity open behind a
					// network-invalid alert; any other error finishes without an account.
					if (url != null && url.length() > 0 && url.contains("desktop.srf")) {
						TokenUtils
								.alertNetworkInvalidDialog(SDAuthenticatorActivity.this, getString(R.string.network_invalid));
					} else {
						setResult(null, null);
					}
				}
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared here, so it suppresses exactly one resume.
		if (hasAlertDialog) {
			hasAlertDialog = false;
			return;
		}
		// Each resume with a network starts a new client and login; without one the activity
		// finishes with no result.
		if (checkWiFiNetwork()) {
			invokeSkyDriveSDK();
		} else {
			setResult(null, null);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAuthClient != null) {
			// Closes any sign-in dialog the client still shows for this activity.
			mAuthClient.dismissAuthDialog();
		}
	}
	
	private boolean checkWiFiNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();
		// Any active network that is connected or connecting counts, whatever its transport.
		if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

    private void requestMe(LiveConnectSession session){
        LiveConnectClient connectClient = new LiveConnectClient(session);
        // The token string is built before the profile request, so the stored value holds the
        // session as it was at login; expiry is the decimal text of getExpiresIn().getTime().
        String token = new SDResult(session.getAccessToken(),
        		session.getRefreshToken(),""+session.getExpiresIn().getTime()).toString();
        connectClient.getAsync("me", new LiveOperationListener() {
        @Override
			public void onError(LiveOperationException exception, LiveOperation operation) {
				// The toast always shows, but the activity finishes only when the exception and
				// its message are non-null.
				showToast(getString(R.string.signin_failed));
				if (exception != null) {
					String message = exception.getMessage();
					if(message != null){
						setResult(null, null);
					}
				}
			}

        @Override
        public void onComplete(LiveOperation operation){
            JSONObject result = operation.getResult();
	    // A result carrying an "error" object ends sign-in with no account.
	    if (result.has("error")) {
		JSONObject error = result.optJSONObject("error");
		String code = error.optString("code");
		String message = error.optString("message");
		
	    	showToast(getString(R.string.signin_failed));
	        setResult(null, null);
	    } else {
		try {
			  User me = new User(result);
			  String userId = me.getId();
			  String name = me.getName();
			  // A missing or empty profile name falls back to the sd_label string, so the account
			  // name is never empty.
			  if(name == null || name.isEmpty()){
				  name = getResources().getString(R.string.sd_label);
			  }
		      final Account account = new Account(name, SDAuthenticatorActivity.PARAM_ACCOUNT_TYPE);
		      TokenUtils tokenUtils = TokenUtils.getInstance(mContext);
		      // The packed token JSON is stored as the auth token for PARAM_AUTHTOKEN_TYPE before
		      // the result is returned.
		      tokenUtils.addAccountExplicitly(account, SDAuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, token);
			  setResult(name, token);
		} catch (IllegalArgumentException e) {
		      e.printStackTrace();
		      showToast(getString(R.string.signin_failed));
		      setResult(null, null);
		}   
	    }
          }
        });    
	}

	/**
	 * Overloads Activity.setResult(int, Intent): RESULT_OK and the authenticator bundle are set
	 * only when both name and token are non-empty. For setResult(null, null) nothing is set, so
	 * the caller gets the default canceled result; finish runs in every case.
	 */
	public void setResult(String account, String token){
		if(token != null && token.length() > 0 && account != null && account.length() > 0){
	    	Intent intent = new Intent("com.teltario.accounts.addsd");
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, account);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, PARAM_ACCOUNT_TYPE);
            b.putString(AccountManager.KEY_AUTHTOKEN, token);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            setAccountAuthenticatorResult(b);
		}
		finish();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Can run without a prior login in this process: a client is created from the given context if
	 * none exists, and both listener callbacks ignore the outcome.
	 */
	public static void logout(Context context) {
		if(mAuthClient == null){
           mAuthClient = new LiveAuthClient(context, CLIENT_ID);
		}
    	mAuthClient.logout(new LiveAuthListener() {
        @Override
        public void onAuthComplete(LiveStatus status,
                LiveConnectSession session, Object userState) {
        }

        @Override
        public void onAuthError(LiveAuthException exception, Object userState) {
        }
    	});
	}
	
}
