/*
 * Connects to a token service, bound by explicit component in the host package, then forwards
 * login and token requests to it and hands each asynchronous result back as a Bundle.
 * onActivityCreated must run first: the connection callback stores the interface in the shared
 * static mService and opens mServiceCDownLatch, and every request method checks mService before
 * calling it. Request methods return 1 when the call was made, 2 when no service is connected and
 * 3 on RemoteException. Results arrive later through HandleTokenRequest, which subclasses
 * override, and onDestroy releases the binding.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class AsusAccountHelper {

	public static IAsusAccountHelper mService=null;
    /**
     * Starts at one and drops to zero on the first connection; being static and never reset in
     * this class, it stays open for all later instances, so awaiting it only proves a connection
     * happened at some point.
     */
    public static CountDownLatch mServiceCDownLatch = new CountDownLatch(1);
    
	/**
	 * A new instance goes with each request; it copies the result map into a Bundle, turning every
	 * key and value into a String via toString, and passes that Bundle to HandleTokenRequest.
	 */
	private class AsusAccountCallback extends IAsusAccountCallback.Stub{
		@Override
		public void onTokenResult(Map map) throws RemoteException {
			Bundle bundle=new Bundle();
			for (Object key : map.keySet()) {
				bundle.putString(key.toString(), map.get(key).toString());
			}
			HandleTokenRequest(bundle);
		}
	}
	protected Context mContext;
    private String TAG = "AsusAccountHelper";
    public AsusAccountHelper(Context context) {
		mContext = context;
	}

	/** Binds the token broker for a screen that makes its requests itself (auto upload). */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface returns the local object when the service runs in this process,
			// otherwise a proxy.
			mService = IAsusAccountHelper.Stub.asInterface(service);
			mServiceCDownLatch.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the service reconnects, every request method sees null and returns 2.
			mService = null;
		}
	};
	private boolean mBound;

	public void onActivityCreated() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mContext.getPackageName(),
				"com.teltario.service.AccountAuthenticator.helper.TokenHelperService"));
		// Binding completes asynchronously, so requests made right after this can still see a null
		// mService and return 2; mBound records whether bindService succeeded so that onDestroy
		// unbinds only a live binding.
		mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Log.d(TAG, "token broker cannot be bound");
		}
	}

	public void onDestroy() {
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
	}
    
	/**
	 * Empty by default; receives the string-only Bundle built from each callback result.
	 */
	protected void HandleTokenRequest(Bundle bundle){
		
	}
    
	public int login(String userName, String password){
    	try{
	    	if(mService!=null)
			mService.login(userName,password, new AsusAccountCallback());
	    	else
	    	{
	    		Log.d(TAG, "login:mService is null...");
	    		return 2;
	    	}
    	} catch (RemoteException e) {
            e.printStackTrace();
            return 3;
        }
    	return 1;
    }
    
    
    
    public int isLogin(String accountName){
    	try{
	    	if(mService!=null)
	    	{
	    		// Unlike the other request methods this answer is synchronous: 1 for logged in, 0
	    		// for not, with 2 and 3 meaning the same as elsewhere.
	    		boolean isLogin = mService.isLogin(accountName);
	    		if(isLogin)
	    		{
	    			return 1;
	    		}else
	    		{
	    			return 0;
	    		}
	    	}
	    	else
	    	{
	    		Log.d(TAG, "isLogin:mService is null...");
	    		return 2;
	    	}
    	}catch (RemoteException e) {
    		e.printStackTrace();
    		Log.e(TAG, "RemoteException:"+e.getMessage());
			return 3;
		}
    }

	public int getAuthToken(String accountType, String userCredentials) {
		try {
			if(mService!=null)
			mService.getAuthToken(accountType,userCredentials, new AsusAccountCallback());
			else 
			{
				Log.d(TAG, "getAuthToken:mService is null...");
				return 2;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "RemoteException:"+e.getMessage());
			return 3;
		}		
		return 1;
	}
	
	public int getAuthTokenByName(String accountName, String accountType, String additionalInfo) {
		try {
			if(mService!=null)
				mService.getAuthTokenByName(accountName, accountType, additionalInfo, new AsusAccountCallback());
			else 
			{
				Log.d(TAG, "getAuthTokenByName:mService is null...");
				return 2;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "RemoteException:"+e.getMessage());
			return 3;
		}		
		return 1;
	}

    public int refreshAuthToken(String accountType, String tokenType){
        try {
            if(mService!=null)
                mService.refreshAuthToken(accountType,tokenType, new AsusAccountCallback());
            else
            {
                Log.d(TAG, "refreshAuthToken:mService is null...");
                return 2;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "RemoteException:"+e.getMessage());
            return 3;
        }

        return 1;
    }
}
