/*
 * Exposes the account helper binder to bound clients and forwards each call to the shared
 * TokenUtils instance obtained in onCreate. Each method that takes an IAsusAccountCallback first
 * registers the callback with TokenUtils and then starts the login, fetch or refresh. When the
 * service is destroyed, TokenUtils is told to clean up the registered callbacks. getAvailableCloud
 * is answered here directly, by reading cloud ids from a content provider.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class TokenHelperService extends Service{
	TokenUtils mTokenUtils;
	private String TAG = getClass().getSimpleName();
	@Override
	public void onCreate() {
		super.onCreate();
		// The stub's methods all reach TokenUtils through this field, which depends on Android
		// running onCreate before any client binds.
		mTokenUtils = TokenUtils.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		mTokenUtils.cleanCallbacks();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Every client receives the same stub object.
		return stub;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * The stub is built with the service object, before onCreate, but its methods read mTokenUtils
	 * only when a client calls them.
	 */
	IAsusAccountHelper.Stub stub = new IAsusAccountHelper.Stub(){

		@Override
		public boolean isLogin(String accountType) throws RemoteException {
			return mTokenUtils.hasAccount(accountType);
		}

		@Override
		public void login(String accountType, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
			mTokenUtils.registerCallBack(callback);
			mTokenUtils.login(accountType, authTokenType, callback);
		}

		@Override
		public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
			mTokenUtils.registerCallBack(callback);
			mTokenUtils.getAuthToken(accountType, authTokenType, callback);
		}

		@Override
		public void getAuthTokenByName(String accountType, String account, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
			mTokenUtils.registerCallBack(callback);
			mTokenUtils.getAuthTokenByName(accountType, account, authTokenType, callback);
		}

		@Override
		public void invalidateAuthToken(String accountType, String authToken) throws RemoteException {
			mTokenUtils.invalidateAuthToken(accountType, authToken);			
		}
		
		@Override
		public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
			mTokenUtils.registerCallBack(callback);
			mTokenUtils.refreshAuthToken(accountType, authTokenType, callback);
		}

		@Override
		public void refreshAuthTokenByName(String accountType, String account, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
			mTokenUtils.registerCallBack(callback);
			mTokenUtils.refreshAuthTokenByName(accountType, account, authTokenType, callback);
		}
		
		public void removeCallback(IAsusAccountCallback callback) throws RemoteException {
		}
		
		@Override
		public List<String> getAvailableCloud() throws RemoteException {
			Uri mUri = Uri.parse("content://com.teltario.service.account.clouds/available");
			List<String> availableCloud = new ArrayList<String>();
			Cursor cursor = getContentResolver().query(mUri, null, null, null, null);
			
			if (cursor == null) {
				//Fall back to the in-process provider
				cursor = CloudsProvider.getInstance(getApplicationContext()).query(mUri, null, null, null, null);
			}
			
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Each row contributes the string in its first column, in cursor order. When
					// neither query yields a cursor, the list comes back empty.
					String id = cursor.getString(0);
					availableCloud.add(id);
				}
				cursor.close();
			}
			
			return availableCloud;
		}
	};
	
}
