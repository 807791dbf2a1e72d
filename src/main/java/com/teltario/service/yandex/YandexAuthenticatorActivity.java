/*
 * Account-authenticator screen that runs the Yandex OAuth login in a dialog and turns the outcome
 * into an account plus an activity result. onCreate builds the YandexAuthUtil with the authorize
 * URL and the listener, and onResume starts the login once a network is present. On success the
 * listener stores the account and closes with RESULT_OK; on error or cancel it closes with
 * RESULT_CANCELED.
 */
package com.teltario.service.yandex;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.yandex.client.YandexAuthListener;
import com.teltario.service.yandex.client.YandexAuthUtil;

public class YandexAuthenticatorActivity extends AccountAuthenticatorActivity {
	private YandexAuthUtil mYdAuthUtil;
	private Context mContext;
	/**
	 * Static, so it is shared by all instances of the activity; onResume reads it back to start
	 * the login.
	 */
	private static Uri uri;
	private YandexAuthListener mYandexAuthListener = new YandexAuthListener() {

		@Override
		public void AucAuthComplete(String mAccessTokenAuthenticator) {
			// The token passed in is the JSON text built by the login dialog, so the account
			// stores that whole string as its auth token under this account type and token type.
			final String type = "com.teltario.account.ydcloud";
			final String name = "Yandex";
		    final String authtokenType = "com.teltario.service.authentication.yd";

		    final Account account = new Account(name, type);
		    TokenUtils.getInstance(mContext).addAccountExplicitly(account, authtokenType, mAccessTokenAuthenticator);

			setResult(name, mAccessTokenAuthenticator);
		}

		@Override
		public void AucAuthError(String errorMsg) {
			setResult(null, null);
		}

		@Override
		public void AucAuthCancel() {			
			setResult(null, null);
		}

	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		mContext = this;

		TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
		
		uri = Uri.parse("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_YANDEX_CLIENT_ID");
		mYdAuthUtil = new YandexAuthUtil(this,	uri, mYandexAuthListener);
		TokenUtils.getInstance(mContext).checkAlreadyAccount(YandexAuthenticatorActivity.this, "com.teltario.account.ydcloud", getResources().getString(R.string.yandex_account_only_one_alert));
		
		getActionBar().hide();
	}

	/**
	 * Shows the no-network alert and returns true when there is no active connection. It returns
	 * false when a connection is up or coming up, which is why onResume negates the result.
	 */
	private boolean checkWiFiNetwork() {
	    ConnectivityManager cm =
	        (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean isConnected = (activeNetwork != null &&
	    		activeNetwork.isConnectedOrConnecting());
	    
	    if(isConnected)
	    	return false;
	    
	    TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
	    return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Runs on every resume, so each return to the activity shows the dialog again and reloads
        // the authorize page with fresh cache and cookies.
        if (!checkWiFiNetwork())
        	mYdAuthUtil.login(uri.toString());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (mYdAuthUtil != null) {
              mYdAuthUtil.AucAuthDialogDismiss();
              mYdAuthUtil = null;
        }
	}
	
	/**
	 * A null token marks failure or cancel and ends with RESULT_CANCELED. Otherwise the same
	 * bundle of name, type and token goes to both the result intent and
	 * setAccountAuthenticatorResult before the activity finishes.
	 */
	private void setResult(String authAccountName, String authtoken) {
		if (authtoken == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		final Intent add_account_intent = new Intent("com.teltario.accounts.addyd");

		//Prepare result and set the intent value here...
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, authAccountName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.ydcloud");
        result.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
        add_account_intent.putExtras(result);

		setResult(RESULT_OK, add_account_intent);
		setAccountAuthenticatorResult(result);

		finish();		
	}
}
