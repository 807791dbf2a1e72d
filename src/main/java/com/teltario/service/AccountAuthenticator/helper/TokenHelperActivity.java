/*
 * Runs a short-lived activity that shows a loading dialog while a token request for another caller
 * is carried out. onCreate reads the request from the intent extras, cancels any earlier request
 * in TokenUtils and registers a callback item there. Login actions go straight to TokenUtils. The
 * get action launches the intent passed in the extras for a result, and onActivityResult hands the
 * returned data back to TokenUtils, using the request code to find the item. The dialog's back key
 * cancels the request and closes the activity.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.teltario.service.AccountAuthenticator.R;

public class TokenHelperActivity extends Activity{
	private static String TAG = "TokenHelperActivity";
	
	private HelperProgressDialog mSpinner;
	private TokenUtils mTokenUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTokenUtils = TokenUtils.getInstance(getApplicationContext());
		
		mSpinner = new HelperProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getResources().getString(R.string.loading));
		mSpinner.setCanceledOnTouchOutside(false);			
		mSpinner.show();
		
		Bundle arg = getIntent().getExtras();
		
		// The activity closes instead of starting a request when it has no extras or is being
		// recreated from saved state.
		if (arg == null || savedInstanceState != null){
			finish();
			return;
		}
		
		String action = arg.getString("TOKEN_ACTION_COMMAND");
		String accountType = arg.getString("accountType");
		String authTokenType = arg.getString("authenticator_types");
		int callbackId = arg.getInt("key_callback_id");
		
		mTokenUtils.cancelPreviousToken();
		TokenUtils.HelperActivityCallbackItem item = new TokenUtils.HelperActivityCallbackItem(
		    this, accountType, authTokenType, callbackId, action);
		mTokenUtils.addHelperActivityRefCount(item);
		
		// Any action other than these three starts nothing here and leaves the dialog showing.
		if( action.equals("token_action_login") ){
			mTokenUtils.addNewAccountByFakeActivity(item);
						
		}else if( action.equals("token_action_login_mutil") ){
			mTokenUtils.addMutilAccountByFakeActivity(item);
		
		}else if( action.equals("token_action_get") ){			
			item.accountName = arg.getString("authAccount"); 			
			item.isRefresh = arg.getBoolean("REFRESH");

			Intent mIntent = arg.getParcelable("intent");
			Log.d(TAG, "refresh getPackage:"+mIntent.getPackage());
			if( mIntent.getPackage() != null && mIntent.getPackage().startsWith("com.google.android.gms") ){
				//Keep the original action for Google Play services intents
			}else{//Give every other intent a unique action
				mIntent.setAction(String.valueOf(System.currentTimeMillis()));
			}
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			
			// The request code is the callback id plus one. With callbackId 5, requestId becomes 6
			// before startActivityForResult, and onActivityResult looks the item up with that same
			// 6.
			item.requestId = item.callbackId;						
			boolean isIntentExisting = isIntentExisting(mIntent);
			Log.d(TAG, "isIntentExisting2:"+isIntentExisting);
			// The intent is launched only if some activity matches it and the resolved target is
			// exported or belongs to another package. Otherwise the helper closes at once.
			if(isIntentExisting && isReachableTarget(mIntent)){
				try {
					startActivityForResult(mIntent, ++item.requestId, arg);
					
				} catch (android.content.ActivityNotFoundException e) {
					e.printStackTrace();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}else{
				finish();
			}
			
		}
	}
	
	private boolean isReachableTarget(Intent intent){
		try {
			ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
			if (ri == null || ri.activityInfo == null) {
				return false;
			}
			ActivityInfo ai = ri.activityInfo;
			// An unexported activity of this same package counts as unreachable; any other
			// resolved activity counts as reachable.
			return ai.exported || !getPackageName().equals(ai.packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean isIntentExisting(Intent intent){
		boolean return_value = false;
		try {
			PackageManager packageManager = this.getPackageManager();
			// Any exception from the query leaves the result false.
			return_value = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return return_value;
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
		mSpinner.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// A request code that matches no registered item is ignored.
		TokenUtils.HelperActivityCallbackItem item = mTokenUtils.findHelperCallbackItemById(requestCode);
		
		if(item != null){
			item.data = data;
			mTokenUtils.getAuthTokenByFakeActivity(item);
		}
	}
	
	private class HelperProgressDialog extends ProgressDialog{
		public HelperProgressDialog(Context context) {
			super(context);
		}
	    @Override
	    public void onBackPressed() {
	    	super.onBackPressed();
	    	//Cancel the pending token request and close the helper activity
	    	if(mTokenUtils != null){
	    		mTokenUtils.cancelPreviousToken();
	    	}
	    	finish();	    	
		}
	}
}
