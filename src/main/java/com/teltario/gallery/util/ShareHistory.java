package com.teltario.gallery.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ShareHistory {
	
	private Context mContext;
	private SharedPreferences mImageSharePrefs;
	private SharedPreferences mVideoSharePrefs;

	public ShareHistory(Context context) {
		mContext = context;
		mImageSharePrefs = mContext.getSharedPreferences("image-sharehistory", Context.MODE_PRIVATE);
		mVideoSharePrefs = mContext.getSharedPreferences("video-sharehistory", Context.MODE_PRIVATE);
	}
	
	public void setShareHistory(String pkgName, String clsName, String mimeType) {
		if (mimeType.equalsIgnoreCase("image/*")) {// for image
			// Package and class are written in one commit, so a new pick fully replaces the
			// previous one.
			mImageSharePrefs.edit()
                .putString("pkgName", pkgName)
                .putString("clsName", clsName)
                .commit();
		} else {
			mVideoSharePrefs.edit()
                .putString("pkgName", pkgName)
                .putString("clsName", clsName)
                .commit();
		}
	}
	
	public boolean containsShareHistory(String mimeType) {
		boolean contain;
		if (mimeType.equalsIgnoreCase("image/*")) {	 // for image
			// A missing entry passes null, which equals no installed package name, so the result
			// is false.
			contain = checkAPExist(mImageSharePrefs.getString("pkgName", null), mimeType);
			return contain;
		} else {
			contain = checkAPExist(mVideoSharePrefs.getString("pkgName", null), mimeType);
			return contain;
		}
	}
	
	public String getPkgName(String mimeType) {
		if (mimeType.equalsIgnoreCase("image/*")) {
			return mImageSharePrefs.getString("pkgName", null);
		} else {
			return mVideoSharePrefs.getString("pkgName", null);
		}
	}
	public String getClsName(String mimeType) {
		if (mimeType.equalsIgnoreCase("image/*")) {
			return mImageSharePrefs.getString("clsName", null);
    	} else {
    		return mVideoSharePrefs.getString("clsName", null);
    	}
	}
	
	/**
	 * Queries activities for ACTION_SEND with this type and returns true as soon as one of them
	 * belongs to pkgName.
	 */
	private boolean checkAPExist(String pkgName, String mimeType) {
        
		// The cast requires the context given to the constructor to be a ContextWrapper, as an
		// Activity is.
		final PackageManager packageManager = ((ContextWrapper) mContext).getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (int i = 0; i < list.size(); ++i) 
        {        
            String mPackageName = list.get(i).activityInfo.packageName;        
            if(mPackageName.equals(pkgName))  
                return true;
        }       
        return false;  
	}
}
