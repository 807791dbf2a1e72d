/*
 * Maps the integer storage-type codes 2, 3, 4, 5, 6, 8 and 9 to one shared CloudBase manager each,
 * and to that code's display name, notification icon and notification id. The seven managers are
 * static and are built when the class loads. Every caller of getCloud or getCloudList therefore
 * gets the same objects and the same listener lists. An unknown code gives null, the default name,
 * the launcher icon or id 0, depending on the method. App-type lookups convert between 0, 1 and 2
 * and their localized names in both directions.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;

public class CloudFactory {

	private static final boolean DBG = MgrLog.DBG;
	
	/**
	 * One instance per service for the whole process; listeners registered on one are seen by
	 * every caller.
	 */
	private static CloudBase mDropBox = new DropBox();
	private static CloudBase mSkyDrive = new SkyDrive();
	private static CloudBase mGoogleDrive = new GoogleDrive();
	private static CloudBase mAsusWebStorage = new AsusWebStorage();
	private static CloudBase mHomeCloud = new HomeCloud();
	private static CloudBase mAuCloud = new AuCloud();
	private static CloudBase mYandex = new Yandex();
	
	/**
	 * The order here differs from getCloudList; codes 1 and 7 are not included.
	 */
	public static ArrayList<Integer> getStorageTypeList() {
		ArrayList<Integer> mList = new ArrayList<Integer>();
		
		mList.add(5);	// AsusWebStorage
		mList.add(3);	// Dropbox
		mList.add(2);	// Google Drive
		mList.add(6);	// HomeCloud
		mList.add(4);	// OneDrive
		mList.add(8);	// AuCloud
		mList.add(9);	// Yandex
		
		return mList;
	}
	
	public static ArrayList<CloudBase> getCloudList() {
		ArrayList<CloudBase> mList = new ArrayList<CloudBase>();
		
		mList.add(mDropBox);
		mList.add(mSkyDrive);
		mList.add(mGoogleDrive);
		mList.add(mAsusWebStorage);
		mList.add(mHomeCloud);
		mList.add(mAuCloud);
		mList.add(mYandex);
		return mList;
	}
	
	/**
	 * Returns null for any code not listed, so callers must check before using the result.
	 */
	public static CloudBase getCloud(int strType) {
		CloudBase mCloudBase = null;
		switch(strType) {
		case 3:
			mCloudBase = mDropBox;
			break;
		case 2:
			mCloudBase = mGoogleDrive;
			break;
		case 4:
			mCloudBase = mSkyDrive;
			break;
		case 5:
			mCloudBase = mAsusWebStorage;
			break;
		case 6:
            mCloudBase = mHomeCloud;
            break;
		case 8:
            mCloudBase = mAuCloud;
            break;
        case 9:
            mCloudBase = mYandex;
            break;
		default:
            mCloudBase = null;
		}
		return mCloudBase;
	}

	/**
	 * Unknown codes fall back to the default string rather than null.
	 */
	public static String getCloudStorageName(Context context, int strType ) {
		String name = context.getString(R.string.Default);
		switch (strType){
			case 2:
				name = context.getString(R.string.Google_Drive);
				break;
			case 3:
				name = context.getString(R.string.Dropbox);
				break;
			case 5:
				name = context.getString(R.string.AsusWebstroage);
				break;
			case 4:
				name = context.getString(R.string.OneDrive);
				break;
			case 6:
				name = context.getString(R.string.HomeCloud);
				break;
			case 8:
				name = context.getString(R.string.AuCloud);
				break;
			case 9:
				name = context.getString(R.string.Yandex);
				break;
		}
		return name;
	}
	

	/**
	 * Only 0, 1 and 2 have names; any other value returns null.
	 */
	public static String getAppName (Context context , int appType ) {
		String name = null;
		switch (appType){
			case 0:
				name = context.getString(R.string.Default);
				break;
			case 2:
				name = context.getString(R.string.local);
				break;
			case 1:
				name = context.getString(R.string.file_manager);
				break;
		}
		return name;
	}
	
	/**
	 * Inverse of getAppName: a null, empty or default name gives 0, and an unrecognised name gives
	 * -1.
	 */
	public static int getAppType ( Context context , String appName ) {
		int appType = -1;
		if (appName == null || appName.length() <= 0 || appName.equals(context.getString(R.string.Default))) {
			appType = 0;
		}
		else if (appName.equals(context.getString(R.string.local))) {
			appType = 2;
		}
		else if (appName.equals(context.getString(R.string.file_manager))) {
			appType = 1;
		}
		
		return appType ;
	}
	
	/**
	 * Code 8 uses the launcher icon, the same as the fallback for unknown codes.
	 */
	public static int getSmallIcon(int storageType) {
		int icon = R.drawable.ic_launcher;
		switch (storageType) {
		case 2:
			icon = R.drawable.asus_notification_ic_drive;
			break;
		case 3:
			icon = R.drawable.asus_notification_ic_dropbox;
			break;
		case 5:
			icon = R.drawable.asus_notification_ic_asuswebstorage;
			break;
		case 4:
			icon = R.drawable.asus_notification_ic_skydrive;
			break;
		case 6:
			icon = R.drawable.asus_notification_ic_homebox;
			break;
		case 8:
			icon = R.drawable.ic_launcher;
			break;
        case 9:
            icon = R.drawable.asus_notification_ic_yandex;
            break;
		}
		return icon;
	}
	
	/**
	 * Calls cancelAllTaskByLoginAccount on all seven managers, in getCloudList order.
	 */
	public static void cancelAllTaskByloginAccount(Context context) {		
		ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
		for (int i=0; i<cloudList.size(); i++) {
			cloudList.get(i).cancelAllTaskByLoginAccount(context);
		}
	}
	
	/**
	 * Type 1 selects ids 1058 to 1065, and any other type selects 1050 to 1057. Example: code 3
	 * gives 1059 with type 1 and 1051 otherwise. An unknown code gives 0.
	 */
	public static int getNotificationId(int storageType, int type){
		int id = 0;
		if (type == 1) {
			switch (storageType) {
			case 2:
				id = 1058;
				break;
			case 3:
				id = 1059;
				break;
			case 5:
				id = 1061;
				break;
			case 4:
				id = 1060;
				break;
			case 6:
				id = 1062;
				break;
			case 8:
				id = 1064;
				break;
            case 9:
                id = 1065;
                break;
			}
		}
		else {
			switch (storageType) {
			case 2:
				id = 1050;
				break;
			case 3:
				id = 1051;
				break;
			case 5:
				id = 1053;
				break;
			case 4:
				id = 1052;
				break;
			case 6:
				id = 1054;
				break;
			case 8:
				id = 1056;
				break;
            case 9:
                id = 1057;
                break;
			}
		}
		return id;
	}
}
