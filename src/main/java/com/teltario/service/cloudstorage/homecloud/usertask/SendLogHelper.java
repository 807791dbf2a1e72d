package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.util.Log;

/**
 * Records the steps of a home cloud sign-in and connection (which call, to which device, its
 * status, when and how long it took, the NAT and tunnel types) in the log.
 */
public class SendLogHelper {
	private static final String TAG = "SendLogHelper";
	private static final SendLogHelper sInstance = new SendLogHelper();

	private Context mContext;

	public static SendLogHelper getSendLogHelperInstance() {
		return sInstance;
	}

	public void init(Context context) {
		mContext = context;
	}

	public void sendLog(String action, String deviceId, int statusCode, String message, String happenTime,
			long elapsedTime, String natType, String tunnelType) {
		Log.d(TAG, action + " device=" + deviceId + " status=" + statusCode + " " + message + " at " + happenTime
				+ " (" + elapsedTime + " ms) nat=" + natType + " tunnel=" + tunnelType);
	}
}
