/*
 * Shows the first account of type "com.facebook.auth.login" after login, with a checkbox for
 * calendar sync. Each onPause stores the choice in shared preferences and turns automatic calendar
 * sync on or off for that account. When the screen finishes, onDestroy reports success to the
 * static listener unless the account was missing, then calls FacebookUtils.syncGalleryDB with the
 * outcome. Back is swallowed, so the Done menu item is the user's way out.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.ui.AsusColorfulActivity;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

/**
 * Sync setup screen shown after login. It stores the calendar sync choice and reports login
 * success to the listener when it finishes.
 */
public class FBSyncSetActivity extends AsusColorfulActivity {
	
	private static final String TAG = FBSyncSetActivity.class.getSimpleName();
	private boolean mSyncCalendar 	= false;
	private boolean mIsDone 		= false;
	private static LoginListener mLoginListener;
	private boolean mAutoFinish = false;
	/**
	 * Becomes false only in loginError; onDestroy reads it to decide whether to report success.
	 */
	private boolean mSuccessLogin = true;
	private Account mAccount = null;
	private String mUserId = "";
	
	public static void setLoginListener(LoginListener listener){
		mLoginListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_set_sync_activity);
		
		// With no account there is nothing to set up: loginError reports code 57603, and the
		// return skips initView.
		if(!isAccountExist("com.facebook.auth.login")){
			loginError();
			finish();
			return;
		}
		
		initView();
		
		getActionBar().setTitle(R.string.title_set_sync);
		getActionBar().setDisplayShowHomeEnabled(false);		
	}
	
	private void loginError(){
		mAutoFinish = false;
		mSuccessLogin = false;
		if(mLoginListener != null){
			mLoginListener.onLoginFail(0, 57603, "parameter error");
		}
		finish();
	}
	
	private boolean isAccountExist(String type){
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(type);
			
		if(accounts != null && accounts.length > 0){		
			// When several accounts of the type exist, the first one is used.
			mAccount = accounts[0];
			return true;
		} else {
			LogUtils.d(TAG, "account is null, we can't set syncAdapter");
			return false;
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setsync_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_done){
			// Done goes through finish, and the choice is saved by the onPause that follows.
			mIsDone = true;
			mAutoFinish = false;
			finish();
		}
		return true;
	}

	private void initView() {
		TextView tvAccountName = (TextView) findViewById(R.id.tv_account);
		TextView tvSNSTitle = (TextView) findViewById(R.id.tv_sns_title);
		String accountName = mAccount != null ? mAccount.name : "Can't not find account.";
		tvAccountName.setText(accountName);	
		tvSNSTitle.setText(getResources().getString(R.string.facebook));

		ImageView iconView = (ImageView)findViewById(R.id.iv_sns_icon);
		iconView.setImageResource(R.drawable.sync_auth_icon_fb);

		initCalendarSyncView();
		
	}
	
	private void initCalendarSyncView(){

		TextView textView = (TextView) findViewById(R.id.tv_sync_calendar_info);
		String snsTitle = getResources().getString(R.string.facebook);
		textView.setText(String.format(getString(R.string.sync_calendar_event_info), snsTitle));

		CheckBox cbSyncCalendar = (CheckBox)findViewById(R.id.cb_sync_calendar);
		cbSyncCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only kept in the field; setSyncParameter persists it on the next pause.
				mSyncCalendar = isChecked;
			}
		});
	
	}
	
	@SuppressLint("InlinedApi")
	private void setSyncParameter(){
		LogUtils.d(TAG, "setSyncParameter");

		// Written under the same key that FBSSONormalActivity checks before showing this screen
		// again.
		SharedPrefUtils.SYNC_SET.storeSyncSettings(this, "com.facebook.auth.login", false, mSyncCalendar, -1L);
		
		if(mAccount != null){
			LogUtils.d(TAG, "CalendarContract setSyncAutomatically : %b", mSyncCalendar);
			// Turns automatic sync of the calendar provider on or off for this account, following
			// the checkbox.
			ContentResolver.setSyncAutomatically(mAccount, CalendarContract.AUTHORITY, mSyncCalendar);
		}
	}
	
	public boolean getDestoryLoginResult(){
		return mSuccessLogin;
	}
	
    @Override
    protected void onPause(){
    	LogUtils.d(TAG, "onPause()");
    	// Runs on every pause, including the one before finishing, so the last checkbox state is
    	// saved.
    	setSyncParameter();
		if(mAutoFinish){
			finish();
		}
        super.onPause();    
    }

	@Override
	protected void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");
		// A configuration change destroys the screen only to create it again: the login is reported
		// once, when the screen finishes.
		if(!isFinishing()){
			super.onDestroy();
			return;
		}
		
		if((mSuccessLogin == true) && (mLoginListener != null)) {
			mLoginListener.onLoginSuccess(0, mUserId);
		} else {
			LogUtils.d(TAG, "Login fail or LoginListener is empty.");
		}
		// Runs after either outcome; mAccount is null when no account was found.
		FacebookUtils.syncGalleryDB(this, getDestoryLoginResult(), mAccount);
		super.onDestroy();
	}
	
	/**
	 * Empty on purpose: back does nothing, so the user leaves through Done.
	 */
	@Override
	public void onBackPressed() {}
}
