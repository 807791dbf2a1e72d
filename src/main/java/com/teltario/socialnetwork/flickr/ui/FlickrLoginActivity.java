/*
 * Supplies the shared login activity with its Flickr settings: the callback URL, the hide URL, the
 * OAuth API and network type 6. After a successful login, processUserInfo registers an Android
 * account and notifies the login listener. It then adds a row to a gallery content provider if
 * none exists yet for that account type. The JavaScript interface checks each loaded page and
 * treats one with neither a title nor a script as blank. On the first blank page it offers one
 * retry with another user agent. After that retry, a blank page only lets the user fail the login.
 * onLoginFail tolerates five failures before giving up.
 */
package com.teltario.socialnetwork.flickr.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.flickr.R;
import com.teltario.socialnetwork.flickr.api.FlickrApi;
import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.oauth.OAuthWebClient;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;

public class FlickrLoginActivity extends LoginCallbackActivity implements
		OAuthWebClient.FlickrOAuthWebClientListener {
	private static final String TAG = "FlickrLoginActivity";
	/**
	 * Static, so it is shared by every instance. onCreate and onDestroy reset it so each new login
	 * starts without the alternate user agent.
	 */
	private static boolean isSpecialUA;
	/**
	 * Counts calls to onLoginFail for this instance and is never reset.
	 */
	private int mRetryCount = 0;

	@Override
	public JavaScriptInterface getJavaScriptInterface() {
		return new FlickrJSInterface();
	}

	@Override
	public String getTokenUrl() {
		return "flickr-login-oauthflow://callback";
	}

	@Override
	public String getCancelUrl() {
		return null;
	}

	@Override
	public String getFilterUrl() {
		return "";
	}

	@Override
	public String getHideUrl() {
		return "check";
	}

	@Override
	public OAuthAPI getOAuthAPI() {
		return FlickrApi.getInstance(this);
	}

	@Override
	public int getSocialNetworkType() {
		return 6;
	}

	@Override
	public void processUserInfo(Bundle bundle) {
		// The account is named after the user name; the uid is used only for the listener
		// callback.
		String userName = bundle.getString("com.teltario.socialnetwork.data.USER_NAME");
		String uid = bundle.getString("com.teltario.socialnetwork.data.USER_ID");
		Account account = new Account(userName,
				"com.teltario.zenui.account.flickr");
		AccountUtils.addAccountExplicitly(FlickrLoginActivity.this, account,
				null, bundle);
		LoginListener mListener = getLoginListener();
		if (mListener != null) {
			mListener.onLoginSuccess(getSocialNetworkType(), uid);
		}
		// Runs after the listener has already been told the login succeeded.
		syncGalleryDB(account);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreate");
		isSpecialUA = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		LogUtils.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtils.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");
		isSpecialUA = false;
		super.onDestroy();
	}

	@Override
	public boolean onLoginFail() {
		boolean isCancel = false;
		// The post-increment compares the old count, so calls made with a count of 0 to 4 return
		// true. The sixth call shows the failure toast, finishes the activity and returns false.
		if (mRetryCount++ < 5)
			isCancel = true;
		if (!isCancel) {
			Toast.makeText(this, R.string.login_fail, Toast.LENGTH_LONG).show();
			finish();
		}
		return isCancel;
	}

	public class FlickrJSInterface extends JavaScriptInterface {
		@Override
		@JavascriptInterface
		public void showHTML(String html) {
			// catchPattern returns an empty string when a marker is missing or the html is null,
			// so such a page counts as blank.
			String cutTitle = catchPattern(html, "<title>", "</title>");
			String cutScript = catchPattern(html, "script", "/script");
			if (TextUtils.isEmpty(cutTitle) && TextUtils.isEmpty(cutScript)) {
				LogUtils.d(TAG, "Title & Script is empty in html...");
				// Once the alternate user agent has been tried, both dismissing and confirming the
				// dialog set the FAIL state and finish. Only the else branch offers a retry.
				if (isSpecialUA) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							FlickrLoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setTitle(
									AppUtils.getAccountLabel(
											FlickrLoginActivity.this,
											getSocialNetworkType()))
							.setMessage(R.string.login_again_later)
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									setLoginState(LOGIN_STATE.FAIL, "");
									finish();
								}
							})
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int id) {
											setLoginState(LOGIN_STATE.FAIL, "");
											finish();
										}

									}).create();
					alertDialog.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					alertDialog.show();
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(
							FlickrLoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setTitle(
									AppUtils.getAccountLabel(
											FlickrLoginActivity.this,
											getSocialNetworkType()))
							.setMessage(R.string.login_again)
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									setLoginState(LOGIN_STATE.FAIL, "");
									finish();
								}
							})
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int id) {
											// Retry the login with a different user agent
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (!isFinishing()) {
														// Setting the static flag before restarting sends
														// the next blank page to the fail-only branch. The
														// isFinishing check avoids restarting an activity
														// that is already closing.
														setUserAgent("iPhone5566");
														isSpecialUA = true;
														reStartLogin();
													}
												}
											});
										}

									}).create();
					alertDialog.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					alertDialog.show();
				}
			}
		}
	}
	
	private String catchPattern(String html, String prefixPattern,
			String postfixPattern) {
		String result = "";

		try {
			// indexOf with a negative fromIndex searches from index 0, so the second search still
			// runs when the prefix is absent. The start check below then rejects that case.
			int start = html.indexOf(prefixPattern);
			int end = html.indexOf(postfixPattern, start);

			if (start != -1 && end != -1) {
				// Example: for "<script>x</script>" with markers "script" and "/script", start is
				// 1 and end is 10, so the substring from 7 to 10 is ">x<". A null html throws
				// inside the try and yields an empty result.
				result = html.substring(start + prefixPattern.length(), end);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	private void syncGalleryDB(Account account) {
		ContentResolver resolver = this.getContentResolver();
		Uri galleryCloudUri = Uri
				.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
		Cursor cloud = null;
		try {
			// A row is inserted only when none exists for this account type, so repeated logins
			// keep one row per type. A null cursor is treated as having no rows.
			cloud = resolver.query(galleryCloudUri, null, "cloud_type = \""
					+ account.type + "\"", null, null);
			if (cloud == null || cloud.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("cloud_type", account.type);
				values.put("account_name", account.name);
				resolver.insert(galleryCloudUri, values);
				LogUtils.d(TAG, "Insert gallery database");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			if (cloud != null)
				cloud.close();
		}
	}
}
