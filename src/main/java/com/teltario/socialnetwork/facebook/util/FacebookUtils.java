/*
 * Static helpers for the Facebook integration. They pick an app ID from the device serial, check
 * the declined permissions of the active SDK session, and probe the installed Facebook app by
 * package name, signing certificate and version. They also open its store page and mirror login
 * state into a gallery content provider. The two package checks use the same package name and
 * certificate string and differ only in whether a version floor also applies. syncGalleryDB
 * queries first and then inserts or deletes only when the query result disagrees with the given
 * login state.
 */
package com.teltario.socialnetwork.facebook.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.facebook.Session;

import java.util.List;
import java.util.Locale;

public class FacebookUtils {
	private static final String TAG = FacebookUtils.class.getSimpleName();

	/**
	 * Thirty-six one-character entries, digits then lowercase letters, so an entry's index equals
	 * its value as a base-36 digit.
	 */
	static final String[] mapIndex = new String[] { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "g", "h",
			"i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u",
			"v", "w", "x", "y", "z" };

	/**
	 * Maps the last character of Build.SERIAL to 0–35 by scanning mapIndex for the entry that the
	 * lower-cased serial ends with; a serial ending in "F" gives 15. A serial ending in any other
	 * character, or an empty one, falls back to 0, the same as a serial ending in "0".
	 */
	public static int getHwGroup() {
		String bpSerial = Build.SERIAL;

		for (int idx = 0; idx < mapIndex.length; ++idx) {
			if (bpSerial.toLowerCase(Locale.ROOT).endsWith(mapIndex[idx])) return idx;
		}
		return 0;
	}

	public static String getAppID() {
		int hwGroup = getHwGroup();
		// Wraps the group into the APP_IDs range: with, say, four IDs, group 15 gives index 15 % 4
		// = 3. Devices whose serials end in the same character always get the same ID.
		int appMappingIdx = hwGroup % FacebookEngineInfo.APP_IDs.length;

		return FacebookEngineInfo.APP_IDs[appMappingIdx];
	}

	public static boolean AreAllPermissionsAgreed() {
		// True only when no permission was declined
		Session currentSession = Session.getActiveSession();
		// A null declined list also yields false, so true needs a non-null, empty list.
		List<String> permList = currentSession.getDeclinedPermissions();
		if (permList != null && permList.size() == 0) { return true; }
		return false;
	}

    public static boolean isFBOfficialAvailable(Context context) {
        // Check available or not
        final String fbAppPN = "com.facebook.katana";

        PackageManager packageManager = context.getPackageManager();
        boolean ret = false;
        try {
            // GET_SIGNATURES fills packageInfo.signatures so the loop can compare each
            // certificate's hex form with the expected one; a null array makes the loop throw, and
            // the NullPointerException catch turns that into false.
            PackageInfo packageInfo = packageManager.getPackageInfo(fbAppPN, PackageManager.GET_SIGNATURES);
            for (Signature s : packageInfo.signatures) {
                String signature = s.toCharsString();
                if (signature.equals("30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2")) {
                    // Check version code against the minimum supported one
                    if (packageInfo.versionCode >= 5467762) {
                        ret = true;
                    } else {
                        LogUtils.d(TAG, "Unavailable version Code = " + packageInfo.versionCode);
                    }
                    // The loop stops at the first matching certificate whatever its version, so a
                    // lower version code is only logged and ret stays false.
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.d(TAG, "FB packag not found...");
        }catch(NullPointerException e){
            LogUtils.d(TAG, "FB packag not found...");
        }
        return ret;
    }

    /**
     * Runs the same certificate test as isFBOfficialAvailable but without the version floor, so an
     * older install with the right certificate returns true here and false there.
     */
    public static boolean isFBOfficialInstalled(Context context) {
        // Check installed or not
        final String fbAppPN = "com.facebook.katana";

        PackageManager packageManager = context.getPackageManager();
        boolean ret = false;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(fbAppPN, PackageManager.GET_SIGNATURES);
            for (Signature s : packageInfo.signatures) {
                String signature = s.toCharsString();
                if (signature.equals("30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2")) {
                    ret = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.d(TAG, "FB packag not found...");
        }catch(NullPointerException e){
            LogUtils.d(TAG, "FB packag not found...");
        }
        return ret;
    }

    public static boolean isFBOfficialEnable(Context context) {
        final String fbAppPN = "com.facebook.katana";
        boolean isEnable = false;

        PackageManager packageManager = context.getPackageManager();
        try {
            // Flag 0 requests no extra data; only the enabled field is read. A missing package
            // leaves isEnable false after printing the stack trace.
            ApplicationInfo pi = packageManager.getApplicationInfo(fbAppPN, 0);
            isEnable = pi.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LogUtils.d(TAG, "isFBOfficialEnable=" + isEnable);
        return isEnable;
    }

    public static boolean isExistGoogleAccount(Context context) {
        boolean ret = false;
        // Returns true only when AccountUtils.getAccount gives a non-null account for the
        // "com.google" type.
        Account googleAccount = AccountUtils.getAccount(context, "com.google");
        if (googleAccount != null) { ret = true; }
        return ret;
    }

    public static void triggerGooglePlay(Context context) {
        final String fbAppPN = "com.facebook.katana";

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + fbAppPN));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void syncGalleryDB(Context context, boolean loginOK, Account account) {
        Uri gallery_table = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
        String galleryCloudType = "com.facebook.auth.login";
        Cursor mCursor = null;

        boolean galleryOK = false;

        ContentResolver cr = context.getContentResolver();

        try {
            // Only whether at least one matching row exists matters. The finally block closes the
            // cursor, and a query exception propagates because only the later writes are guarded.
            mCursor = cr.query(gallery_table, null, "cloud_type = ?", new String[] { galleryCloudType }, null);
            if ((mCursor != null) && (mCursor.getCount() > 0)) {
                galleryOK = true;
            } else {
                galleryOK = false;
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        LogUtils.d(TAG, "is Login ? " + loginOK + " | is Gallery Exist ? " + galleryOK);
        // Writes only on a mismatch. Logged in without a row inserts one, logged out with a row
        // deletes every row of that cloud type, and matching states leave the table untouched.
        if (loginOK != galleryOK) {
            try {
                if (galleryOK) {
                    cr.delete(gallery_table, "cloud_type = ?", new String[] { galleryCloudType });
                } else {
                    // Insert current login info to GalleryDB
                    if (account != null) {
                        ContentValues mContentValues = new ContentValues();
                        // cloud_type is taken from account.type rather than galleryCloudType, so
                        // the next query finds this row only when the two strings are equal.
                        mContentValues.put("cloud_type", account.type);
                        mContentValues.put("account_name", account.name);
                        cr.insert(gallery_table, mContentValues);
                    } else {
                        LogUtils.d(TAG, "FB account is null but SNS is login state...");
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
