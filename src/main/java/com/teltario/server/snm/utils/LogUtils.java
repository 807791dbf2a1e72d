/*
 * Wraps android.util.Log and puts the service name in front of each tag; debug messages print only
 * on userdebug builds, while warnings and errors always print.
 */
package com.teltario.server.snm.utils;

import android.os.Build;
import android.util.Log;

public class LogUtils {

	private static final boolean DEBUG = Build.TYPE.equals("userdebug");

	public static void d(String TAG, String msg) {
		if (DEBUG) {
			Log.d("SocialNetworkService - " + TAG, msg);
		}
	}
	public static void w(String TAG, String msg){
		Log.w("SocialNetworkService - " + TAG, msg);
	}
	public static void e(String TAG, String msg){
		Log.e("SocialNetworkService - " + TAG, msg);
	}
	public static void s(String TAG, String msg){

	}
}
