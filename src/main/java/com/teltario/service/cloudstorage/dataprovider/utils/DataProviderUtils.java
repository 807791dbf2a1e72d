/*
 * Static helpers for the data provider: writing a bitmap as a full-quality JPEG, taking the file
 * name off a path, null-tolerant string comparison, mapping account type strings to integer cloud
 * type codes, and building hashed thumbnail cache file names.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataProviderUtils {

    private static String LOG_TAG = "DataProviderUtils";

    public static void saveBitmaoToFile(Bitmap b, File cacheFolder) throws IOException{
        OutputStream oStream = null;
        final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        try {
            // This opens the given File itself for writing and replaces its contents. If opening
            // fails, oStream stays null, the close in finally throws and is logged, and the
            // original IOException still propagates.
            oStream = new FileOutputStream(cacheFolder);
            b.compress(compressFormat, 100, oStream);
            if(b!=null && !b.isRecycled()){
                b = null;
            }
            oStream.flush();
        }finally{
            try {
                oStream.close();
            } catch (Exception ex) {
            	Log.d(LOG_TAG, "saveBitmaoToFile exception:"+ex.getMessage());
            	ex.printStackTrace();
            }
        }
    }

    public static String getFileNameFromPath(String path){
        if(path == null)
            return null;
        // split drops trailing empty pieces, so "a/b/" gives "b", while "/" gives an empty array
        // and returns "/"; an empty path gives [""] and returns "".
        String []pathes = path.split("/");
        if(pathes.length == 0)
            return "/";

        return pathes[pathes.length - 1];
    }

    public static boolean isStringEqual(String str1, String str2){
        // Null-safe equality: two nulls count as equal, one null does not.
        if(str1 != null)
            return str1.equals(str2) ? true : false;
        else {
            return str2 == null;
        }
    }
    
    public static AccountModel buildAccountModelFromAccount(Account account){
    	if(account == null)
    		return null;
    	AccountModel accountModel = new AccountModel();
    	// Both name fields take account.name; unrecognised account types get CloudType -1.
    	accountModel.AccountName = account.name;
    	accountModel.UserId = account.name;
    	if("com.dropbox.android.account".equals(account.type)){
    		accountModel.CloudType = 3;
    	}else if ("com.google".equals(account.type)){
    		accountModel.CloudType = 2;
    	}else if ("com.teltario.account.skydriver".equals(account.type)){
    		accountModel.CloudType = 4;
    	}else if ("com.teltario.account.asusservice".equals(account.type)){
    		accountModel.CloudType = 5;
    	}else if ("com.teltario.account.aucloud".equals(account.type)){
    		accountModel.CloudType = 8;
    	}else{
    		accountModel.CloudType = -1;
    	}
    	return accountModel;
    }
    
    /**
     * @param path Path string of the file.
     * @param thumbnailIx Index of the thumbnail.
     * @return MD5 of the thumbnail key, used as the middle part of the cache file name.
     */
    public static String getMD5ThumbnailMiddleName(String acctName, String path, int thumbnailIx){
    	// The key joins the three values with underscores, so account "a", path "/x.jpg" and index
    	// 0 hash "tmpthumbnail_a_/x.jpg_0"; changing this format changes every cache file name.
    	return UserMD5Utils.getMD5String(String.format("tmpthumbnail_%s_%s_%s",acctName, path, thumbnailIx));
    }
    
    public static String getMD5ThumbnailFullName(String acctName, String path, int thumbnailIx){
    	// Wraps the hash in a fixed prefix and a ".cloud" suffix.
    	return "AsusDP_"+getMD5ThumbnailMiddleName(acctName, path, thumbnailIx)+".cloud";
    }

    public static int getNeededCloudType(String accountName, String accountType)
    {
        // accountName is checked only for null and otherwise ignored; type strings match
        // case-insensitively, and unmatched ones give -1.
        if(accountName == null || accountType == null)
            return -1;
        else if(accountType.equalsIgnoreCase("com.teltario.asusservice.aws")){
			return 5;
		} else if(accountType.equalsIgnoreCase("com.teltario.asusservice.aae")) {
            return 6;
        } else if(accountType.equalsIgnoreCase("com.teltario.service.authentication.dbx")){
			return 3;
		} else if(accountType.equalsIgnoreCase("com.teltario.service.authentication.sd")) {
			return 4;
		} else if(accountType.equalsIgnoreCase("oauth2: https://www.googleapis.com/auth/drive")) {
			return 2;
		} else if(accountType.equalsIgnoreCase("com.teltario.service.authentication.auc")){
            return 8;
        }
		return -1;
    }
}
