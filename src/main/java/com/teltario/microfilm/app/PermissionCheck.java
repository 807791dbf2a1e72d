/*
 * Records at call time whether storage write and contacts read permissions are granted, in static
 * flags shared across the process; a RuntimeException from either check counts as not granted. The
 * flags change only when GetPermissionState is called again.
 */
package com.teltario.microfilm.app;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionCheck {

	private static boolean mStoragePermission = false;
	private static boolean mContactPermission = false;

	public static void GetPermissionState(Context context) {
		try {
			mStoragePermission = ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mStoragePermission = false;
		}

		try {
			mContactPermission = ContextCompat.checkSelfPermission(context, permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mContactPermission = false;
		}
	}


}
