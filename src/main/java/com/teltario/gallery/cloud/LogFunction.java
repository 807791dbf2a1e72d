/*
 * Routes login checks, login requests and sync settings for the gallery's cloud and social
 * services. It compares a web name against the CloudUtils name constants and calls the matching
 * per-service helper or WebServiceStub. For STR_PICASA, STR_FACEBOOK, STR_GOOGLEDRIVE and
 * STR_FLICKR, the "system" methods look at AccountManager accounts of a type supplied by
 * EPhotoAppImpl; every other name falls back to the helpers' own login state and account names.
 * Sync reads and writes go through WebServiceStub, keyed by the integer from
 * CloudUtils.getSourceByTitle, with the account name cleared for clouds that CloudDataFactory
 * reports as single-account. The class keeps no state of its own.
 */
package com.teltario.gallery.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.asus.AsusLogFunction;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudLogFunction;
import com.teltario.gallery.cloud.CFS.baidu.BaiduLogFunction;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxLogFunction;
import com.teltario.gallery.cloud.CFS.googledrive.GoogleDriveLogFunction;
import com.teltario.gallery.cloud.CFS.homebox.HomeBoxLogFunction;
import com.teltario.gallery.cloud.CFS.skydrive.SkyDriveLogFunction;
import com.teltario.gallery.cloud.SNS.facebook.FacebookLogFunction;
import com.teltario.gallery.cloud.SNS.flickr.FlickrLogFunction;
import com.teltario.gallery.cloud.SNS.picasa.PicasaLogFunction;

public abstract class LogFunction {

    /**
     * Only the STR_PICASA branch uses accName; the other helpers are asked with the context alone.
     * A name that matches no branch returns false, and isSystemLogined calls this with a null
     * accName.
     */
    public static boolean isLogined(String webName, String accName, Context context) {
        if (webName.equals(CloudUtils.STR_PICASA)) {
            return PicasaLogFunction.isLogined(accName, context);
        } else if (webName.equals(CloudUtils.STR_FLICKR)) {
            return FlickrLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_FACEBOOK)) {
            return FacebookLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_ASUS_WEB)) {
            return AsusLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_DROPBOX)) {
            return DropBoxLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_SKYDRIVE)) {
            return SkyDriveLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_HOMEBOX)) {
            return HomeBoxLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_GOOGLEDRIVE)) {
            return GoogleDriveLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_BAIDU)) {
            return BaiduLogFunction.isLogined(context);
        } else if (webName.equals(CloudUtils.STR_AUCLOUD)) {
            return AuCloudLogFunction.isLogined(context);
        } else {
            return false;
        }
    }

    /**
     * Most branches wrap one account name in a one-element array; the STR_FACEBOOK, STR_FLICKR and
     * STR_PICASA branches return the helper's own array unchanged.
     */
    public static String[] getUserName(String webName, Context context) {

        // Stays null when webName matches no branch, so an unknown name yields null here and in
        // getSystemAccountName's fallback.
        String[] userName = null;
        if (webName.equals(CloudUtils.STR_ASUS_WEB)) {
            userName = new String[1];
            userName[0] = AsusLogFunction.getAccountName(context);
        } else if (webName.equals(CloudUtils.STR_DROPBOX)) {
            userName = new String[1];
            userName[0] = DropBoxLogFunction.getAccountName(context);
        } else if (webName.equals(CloudUtils.STR_FACEBOOK)) {
            userName = FacebookLogFunction.getUserName(context);
        } else if (webName.equals(CloudUtils.STR_SKYDRIVE)) {
            userName = new String[1];
            userName[0] = SkyDriveLogFunction.getAccountName(context);
        } else if (webName.equals(CloudUtils.STR_FLICKR)) {
            userName = FlickrLogFunction.getUserName(context);
        } else if (webName.equals(CloudUtils.STR_PICASA)) {
            userName = PicasaLogFunction.getUserName(context);
        } else if (webName.equals(CloudUtils.STR_HOMEBOX)) {
            userName = new String[1];
            userName[0] = HomeBoxLogFunction.getAccountName(context);
        } else if (webName.equals(CloudUtils.STR_GOOGLEDRIVE)) {
            userName = new String[1];
            userName[0] = GoogleDriveLogFunction.getAccountName(context);
        }
        else if (webName.equals(CloudUtils.STR_BAIDU)) {
            userName = new String[1];
            userName[0] = BaiduLogFunction.getAccountName(context);
        } else if (webName.equals(CloudUtils.STR_AUCLOUD)) {
            userName = new String[1];
            userName[0] = AuCloudLogFunction.getAccountName(context);
        }

        return userName;
    }

    /**
     * STR_PICASA and STR_GOOGLEDRIVE both ask for the Google account type, so a single system
     * account makes both report logged in.
     */
    public static boolean isSystemLogined(String webName, Context context) {
        if (webName.equals(CloudUtils.STR_PICASA)) {
            return isLoginedACM(
                    EPhotoAppImpl.getGoogleAccountType(context), context);
        } else if (webName.equals(CloudUtils.STR_FACEBOOK)) {
            return isLoginedACM(
                    EPhotoAppImpl.getFacebookAccountType(context), context);
        } else if (webName.equals(CloudUtils.STR_GOOGLEDRIVE)) {
            return isLoginedACM(
                    EPhotoAppImpl.getGoogleAccountType(context), context);
        }
        else if (webName.equals(CloudUtils.STR_FLICKR)) {
            return isLoginedACM(
                    EPhotoAppImpl.getFlickrAccountType(context), context);
        }

        // Names without an AccountManager type, and unknown names, are answered by isLogined,
        // which returns false for the unknown ones.
        return isLogined(webName, null, context);
    }

    private static boolean isLoginedACM(String accountType, Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(
                accountType);
        // Any account of the type counts and no name is examined, so one account is enough for
        // true.
        if (accounts.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /*return all AccountName in AccountManager, or the cloud's own user names for other clouds*/
    public static String[] getSystemAccountName(String webName, Context context) {
        // For these four names every account of the type is returned, as an empty array rather
        // than null when none exist.
        if (webName.equals(CloudUtils.STR_PICASA)) {
            return getAccountNameACM(EPhotoAppImpl.getGoogleAccountType(context), context);
        } else if (webName.equals(CloudUtils.STR_FACEBOOK)) {
            return getAccountNameACM(EPhotoAppImpl.getFacebookAccountType(context), context);
        } else if (webName.equals(CloudUtils.STR_GOOGLEDRIVE)) {
            return getAccountNameACM(EPhotoAppImpl.getGoogleAccountType(context), context);
        }
        else if (webName.equals(CloudUtils.STR_FLICKR)) {
            return getAccountNameACM(EPhotoAppImpl.getFlickrAccountType(context), context);
        }

        return getUserName(webName,context);
    }

    /**
     * Copies names in AccountManager order into an array of the same size, e.g. two accounts give
     * a two-element array and none gives length 0.
     */
    private static String[] getAccountNameACM(String accountType, Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
        String[] accName = new String[accounts.length];
        for(int i = 0; i < accName.length; i++) {
            accName[i] = accounts[i].name;
        }
        return accName;
    }

    /**
     * Each name maps to a fixed integer passed to WebServiceStub.login. A name that matches no
     * branch makes no call, so loginListener is not handed on.
     */
    public static void login(String webName, Activity activity,
            String accountName, LoginListener loginListener) {
        if (webName.equals(CloudUtils.STR_PICASA)) {
            WebServiceStub.login(2, accountName, activity,
                    loginListener);
        } else if (webName.equals(CloudUtils.STR_FACEBOOK)) {
            // The STR_FACEBOOK and STR_FLICKR branches pass null instead of accountName.
            WebServiceStub.login(1, null, activity,
                    loginListener);
        } else if (webName.equals(CloudUtils.STR_FLICKR)) {
            WebServiceStub.login(5, null, activity, loginListener);
        } else if (webName.equals(CloudUtils.STR_ASUS_WEB)) {
            WebServiceStub.login(0, accountName, activity,
                    loginListener);
        } else if (webName.equals(CloudUtils.STR_DROPBOX)) {
            WebServiceStub.login(3, accountName, activity,
                    loginListener);
        } else if (webName.equals(CloudUtils.STR_SKYDRIVE)) {
            WebServiceStub.login(4, accountName, activity,
                    loginListener);
        }else if (webName.equals(CloudUtils.STR_HOMEBOX)) {
            WebServiceStub.login(6, accountName, activity,
                    loginListener);
        }else if (webName.equals(CloudUtils.STR_GOOGLEDRIVE)) {
            WebServiceStub.login(7, accountName, activity,
                    loginListener);
        }else if (webName.equals(CloudUtils.STR_BAIDU)) {
            WebServiceStub.login(8, accountName, activity,
                    loginListener);
        }else if (webName.equals(CloudUtils.STR_AUCLOUD)) {
            WebServiceStub.login(9, accountName, activity,
                    loginListener);
        }
    }

    /**
     * Generic logic for judge if current cloud could sync or not
     * */
    public static boolean isSyncable(String webName, Context context, String accountName) {
        boolean result = false;
		// STR_HOMEBOX is decided by login state: isSystemLogined falls through to isLogined and
		// HomeBoxLogFunction, accountName is ignored, and WebServiceStub is not asked.
		if(webName.equals(CloudUtils.STR_HOMEBOX)){
			if (isSystemLogined(webName, context)) {
				Log.e("LogFunction", "homebox isSyncable Logfunction = true");
				result = true;
			}else{
				Log.e("LogFunction", "homebox isSyncable Logfunction = false");
				result = false;
			}
        } else {
            int webSource = CloudUtils.getSourceByTitle(webName);
            // For single-account clouds the name is cleared so WebServiceStub keys the setting by
            // source alone, the same way setSyncable does.
            if (!CloudDataFactory.isCloudSupportMultiAccount(webSource)) {
                accountName = null;
            }
            result = WebServiceStub.isSyncable(webSource, accountName, context);
        }

        return result;
    }

    /**
     * Generic logic for set current cloud syncable or not
     * */
    public static void setSyncable(String webName, Context context,
            String accountName, boolean flag) {
        // Clears the account name under the same rule as isSyncable so reads and writes use one
        // key. STR_HOMEBOX gets no special case here, so this flag goes to WebServiceStub while
        // isSyncable answers STR_HOMEBOX from login state.
        int webSource = CloudUtils.getSourceByTitle(webName);
        if (!CloudDataFactory.isCloudSupportMultiAccount(webSource)) {
            accountName = null;
        }
        WebServiceStub.setSyncable(webSource, accountName, flag, context);
    }

}
