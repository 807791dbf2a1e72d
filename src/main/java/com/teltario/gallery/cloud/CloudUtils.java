/*
 * Static helpers for the cloud code, built around source numbers 0 to 9. Each number indexes
 * CloudWebName and maps to a display name, an account type and a path prefix. The reverse lookups
 * from a title or a path return that same number, or -1 when nothing matches. Other helpers read
 * device system properties, check Wi-Fi and feature availability, build sync keys, empty a
 * download folder and Base64-encode or decode strings.
 */
package com.teltario.gallery.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.util.AsusSystemProperties;
import com.teltario.gallery.util.EPhotoUtils;

import java.io.File;

public class CloudUtils {
    /**
     * The array index is the source number. getSourceByTitle and the STR_ constants depend on this
     * order, so reordering the array changes every mapping.
     */
    public static String CloudWebName[] = {
            "ASUS WebStorage",      // 0
            "Facebook",             // 1
            "Google+",              // 2 Picasa
            "Dropbox",              // 3
            "OneDrive",               // 4 sky drive
            "Flickr",                // 5
            "ASUS HomeCloud",        // 6 HOMEBOX
            "Drive",                  // 7 google drive
            "Baidu",                   // 8
            "au Cloud"                 // 9
    };

    /**
     * Each STR_ constant copies its array entry once, when the class initializes. Later writes to
     * the public CloudWebName array do not update these constants.
     */
    public static String STR_ASUS_WEB = CloudWebName[0];
    public static String STR_FACEBOOK = CloudWebName[1];
    public static String STR_PICASA = CloudWebName[2];
    public static String STR_DROPBOX = CloudWebName[3];
    public static String STR_SKYDRIVE = CloudWebName[4];
    public static String STR_FLICKR = CloudWebName[5];
    public static String STR_HOMEBOX = CloudWebName[6];
    public static String STR_GOOGLEDRIVE = CloudWebName[7];
    public static String STR_BAIDU = CloudWebName[8];
    public static String STR_AUCLOUD = CloudWebName[9];

    /**
     * Returns true when the region property starts with cn. Otherwise it returns true when the SKU
     * or the product name starts with cn or cucc. All three values are lowercased first, so CN and
     * cn match alike.
     */
    public static boolean isCNSku() {
        boolean isCNsku = false;
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        String productName = AsusSystemProperties.get("ro.product.name").toLowerCase();
        String amaxSku = AsusSystemProperties.get("ro.build.asus.oem.region").toLowerCase();

        if (amaxSku != null && amaxSku.startsWith("cn")) {
            isCNsku = true;
        } else if (sku != null && productName != null) {
            if (sku.startsWith("cn") || sku.startsWith("cucc") || productName.startsWith("cn") || productName.startsWith("cucc")) {
                isCNsku = true;
            }
        }
        return isCNsku;
    }

    public static boolean isCTA() {
        String cta = AsusSystemProperties.get("ro.asus.cta");
        String ctaKK = AsusSystemProperties.get("persist.sys.cta.security");
        // True when either property equals the string 1; TextUtils.equals treats a null on either
        // side as unequal.
        return TextUtils.equals(cta, "1") || TextUtils.equals(ctaKK, "1");
    }

    /**
     * Checks only the Wi-Fi network, so a device online through mobile data alone still gets
     * false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Available only when cloud features are not hidden and the matching package name is non-null.
     */
    public static boolean isSNSAvailable(Context context) {
        return !EPhotoUtils.isHideCloudFeature() && EPhotoAppImpl.SNS_PACKAGE_NAME != null;
    }

    public static boolean isCFSAvailable(Context context) {
        return !EPhotoUtils.isHideCloudFeature() && EPhotoAppImpl.CFS_PACKAGE_NAME != null;
    }

    /**
     * Maps a source number to its display name; any number outside 0 to 9 returns null.
     */
    public static String getSrcStringBySrcInt(int SrcInt) {
        String SrcstringType = null;
        switch (SrcInt) {
            case 0:
                SrcstringType = STR_ASUS_WEB;
                break;
            case 1:
                SrcstringType = STR_FACEBOOK;
                break;
            case 2:
                SrcstringType = STR_PICASA;
                break;
            case 3:
                SrcstringType = STR_DROPBOX;
                break;
            case 4:
                SrcstringType = STR_SKYDRIVE;
                break;
            case 5:
                SrcstringType = STR_FLICKR;
                break;
            case 6:
                SrcstringType = STR_HOMEBOX;
                break;
            case 7:
                SrcstringType = STR_GOOGLEDRIVE;
                break;
            case 8:
                SrcstringType = STR_BAIDU;
                break;
            case 9:
                SrcstringType = STR_AUCLOUD;
                break;
            default:
                break;
        }
        return SrcstringType;
    }

    /**
     * Sources 0 and 6 share one account type. Sources 1, 2 and 5 are resolved through
     * EPhotoAppImpl with the context, and numbers outside 0 to 9 return null.
     */
    public static String getSrcAccTypeBySrcInt(Context context, int SrcInt) {
        String SrcstringType = null;
        switch (SrcInt) {
            case 0:
                SrcstringType= "com.teltario.account.asusservice";
                break;
            case 1:
                SrcstringType = EPhotoAppImpl.getFacebookAccountType(context);
                break;
            case 2:
                SrcstringType = EPhotoAppImpl.getGoogleAccountType(context);
                break;
            case 3:
                SrcstringType = "com.dropbox.android.account";
                break;
            case 4:
                SrcstringType = "com.teltario.account.skydriver";
                break;
            case 5:
                SrcstringType = EPhotoAppImpl.getFlickrAccountType(context);
                break;
            case 6:
                SrcstringType = "com.teltario.account.asusservice";
                break;
            case 7:
                SrcstringType = "com.google";
                break;
            case 8:
                SrcstringType = "com.teltario.account.baidupcs";
                break;
            case 9:
                SrcstringType = "com.teltario.account.aucloud";
                break;
            default:
                break;
        }
        return SrcstringType;
    }

    /**
     * Exact, case-sensitive linear search that returns the first matching index or -1; for
     * example, the title at index 3 yields 3.
     */
    public static int getSourceByTitle(String title) {
        for (int i = 0; i < CloudUtils.CloudWebName.length; i++) {
            if (CloudUtils.CloudWebName[i].equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests the prefixes in a fixed order and returns the first hit. These are plain startsWith
     * checks, so /asusfoo still returns 0, and a path matching none of them returns -1.
     */
    public static int getSourceFromPath(String path) {
        if (path.startsWith("/dropbox"))
            return 3;

        if (path.startsWith("/skydrive"))
            return 4;

        if (path.startsWith("/baidu"))
            return 8;

        if (path.startsWith("/homebox"))
            return 6;

        if (path.startsWith("/googledrive"))
            return 7;

        if (path.startsWith("/asus"))
            return 0;

        if (path.startsWith("/facebook"))
            return 1;

        if (path.startsWith("/flickr"))
            return 5;

        if (path.startsWith("/picasa"))
            return 2;

        if (path.startsWith("/aucloud"))
            return 9;

        return -1;
    }

    public static String createSyncableKey(int src, String id) {
        // Joins the source number and the id with a colon; for example, source 3 and id abc give
        // 3:abc.
        return Integer.toString(src) + ":" + id;
    }

    /**
     * Deletes only the direct children of the folder, and File.delete fails on a non-empty
     * subdirectory, so nested content stays. A missing path or a non-directory is ignored.
     */
    public static void deleteDownloadFiles(String folderPath) {
        File sdCardFile = new File(folderPath);
        if (!sdCardFile.exists() || !sdCardFile.isDirectory())
            return;

        File[] downloadFiles = sdCardFile.listFiles();
        if (downloadFiles == null)
            return;

        for (int j = 0; j < downloadFiles.length; j++) {
            downloadFiles[j].delete();
        }
    }
    
    public static boolean isTaggedByAlbumId(String albumId){
        return albumId.startsWith("myTag_");
    }
    
    /**
     * Base64 with DEFAULT flags, which wraps long output with line breaks. The bytes use the
     * platform default charset, and Decryptor reverses the encoding the same way.
     */
    public static String Encrytor(String str){
    	String cipherResult = Base64.encodeToString(str.getBytes(), Base64.DEFAULT); 
    	return cipherResult;
    }
    
    public static String Decryptor(String str){
    	String decodeString = null; 
    	decodeString = new String(Base64.decode(str, Base64.DEFAULT));
    	return decodeString;
    }
    
}
