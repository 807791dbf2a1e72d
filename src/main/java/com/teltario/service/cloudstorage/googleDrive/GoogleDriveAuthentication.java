/*
 * A short-lived activity that runs an account authorization screen for the Google Drive service
 * and reports the outcome back through Messengers. On creation it sends the service its own
 * Messenger with message 1001, then launches the authorization intent it was started with; the
 * service may also push another intent with 1005. The result goes back as 1002 with a result code
 * and account name, after which the activity finishes, and onDestroy sends 1003.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.MyLog;

public class GoogleDriveAuthentication extends Activity {
	
	/**
	 * Handed to the service in the 1001 message, so the service can send 1005 back to this
	 * activity.
	 */
	private Messenger myMessenger = new Messenger(new MyHandler());
	private Messenger mGoogleDriveServicemessenger = null;
	
	public class MyHandler extends Handler {
		private String TAG = "Clienthandle";
		@Override
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			
			// 1005: service asks to start authentication
			if(msg.what == 1005){	
				Intent authIntent = (Intent) bundle.getParcelable("auth_intent");
				MyLog.d(TAG, "start activity, receive Auth intent: " + authIntent, true);
				if (isExternalActivityIntent(authIntent)) {
					startActivityForResult(authIntent, 2);
				}
			}
		}
	}
	
	/**
	 * Clears the read and write URI grant flags on the intent itself, then accepts it only if it
	 * resolves to an activity in a different package. A null intent, or one with no matching
	 * activity, returns false.
	 */
	private boolean isExternalActivityIntent(Intent intent) {
		if (intent == null) {
			return false;
		}
		intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		ComponentName component = intent.resolveActivity(getPackageManager());
		return component != null && !getPackageName().equals(component.getPackageName());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyLog.d("GoogleDriveAuthentication", "onCreate", true);

		mGoogleDriveServicemessenger = GoogleDriveService.getMessenger();
		// 1001: connect to the service
		Message msg = Message.obtain(null, 1001);
		Bundle data = new Bundle();
		data.putParcelable("messenger", myMessenger);
		msg.setData(data);
		try {
			mGoogleDriveServicemessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// A fresh launch starts the auth intent. A launch from recent tasks, or an intent that
		// fails the package check, finishes at once.
		if (savedInstanceState != null) {
			// Recreated while authentication is already running; its result still arrives here.
		} else if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
			Intent authIntent = (Intent) getIntent().getParcelableExtra("auth_intent");
			
			MyLog.d("GoogleDriveAuthentication", "start activity in onCreate, auth Intent: " + authIntent, true);
			if (isExternalActivityIntent(authIntent)) {
				startActivityForResult(authIntent, 2);
			} else {
				finish();
			}
		}else{
			finish();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d("GoogleDriveAuthentication", "get Result: " + requestCode, true);
		if(requestCode == 2){
			String accountName = null;
			if(data != null){
				Bundle categories = data.getExtras();
				if(categories != null){
					// authAccount is the AccountManager key for the chosen account name; the name
					// stays null when no extras come back.
					String user = categories.getString("authAccount");
					accountName = user;
					MyLog.d("GoogleDriveAuthentication","account Name: " + user, true);
				}
			}
			
			int resultInt;
			// Any result other than RESULT_OK, including a cancel, is reported as 2.
			if(resultCode == Activity.RESULT_OK)
				resultInt = 1;
			else 
				resultInt = 2;

			// 1002: authentication result
			Message msg = Message.obtain(null, 1002);
			Bundle bundle = new Bundle();
			bundle.putSerializable("auth_result", resultInt);
			bundle.putSerializable("account_name", accountName);
			msg.setData(bundle);
			try {
				mGoogleDriveServicemessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			this.finish();
			MyLog.d("GoogleDriveAuthentication", "AFTER finish", true);
		}
			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 1003: disconnect from the service
		Message msg = Message.obtain(null, 1003);
		try {
			mGoogleDriveServicemessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		MyLog.d("GoogleDriveAuthentication", "ON DESTROY", true);
	}
}
