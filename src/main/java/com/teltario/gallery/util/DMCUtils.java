package com.teltario.gallery.util;

import android.os.Messenger;

public class DMCUtils {
	/**
	 * Process-wide holders, null until set, shared by every caller.
	 */
	private static Messenger mDMCService = null;
	private static String mAccessDMSUUID;

	// shares the DMC service messenger with other classes
	public static void setDMCService(Messenger dmcService)
	{
		mDMCService = dmcService;
	}
	
	public static Messenger getDMCService()
	{
		return mDMCService;
	}
	
	// shares the UUID of the accessed DMS with other classes
	public static void setAccessDMSUUID(String accessDMSUUID)
	{
		mAccessDMSUUID = accessDMSUUID;
	}
	
	public static String getAccessDMSUUID()
	{
		return mAccessDMSUUID;
	}
}
