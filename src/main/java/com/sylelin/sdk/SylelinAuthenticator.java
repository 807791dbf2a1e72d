package com.sylelin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.Serializable;

/**
 * Starts the Sylelin Android app so it can authorize a third-party app key and secret.
 */
public class SylelinAuthenticator implements Serializable 
{
	/**
	 * Returns false, launching nothing, when a credential is null or the Sylelin app is absent; true
	 * only means the launch was requested.
	 */
	public static boolean authorize(Context context, String appkey, String appsecret)
	{
		if (appkey == null || appsecret == null)
			return false;
		
		if (isPackageInstalled(context, "com.sylelin.android") == false)
			return false;
		
		boolean result = true;
		Intent intent = new Intent();
		intent.putExtra("SYLELIN_APP_KEY", appkey);
		intent.putExtra("SYLELIN_APP_SECRET", appsecret);
	    // The context must be an Activity or the cast throws; the reply arrives in
	    // onActivityResult with request code 0.
	    intent.setClassName("com.sylelin.android", "com.sylelin.android.start.ThirdMain");
	    ((Activity)context).startActivityForResult(intent,0);		
		
		return result;
	}
	
	private static boolean isPackageInstalled(Context context, String pkg) 
	{
		boolean found = false;
		
		PackageManager packageManager = context.getPackageManager();
        try 
        {
        	packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        	found = true;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
        	found = false;
        }
          
        return found;
    }	
}
