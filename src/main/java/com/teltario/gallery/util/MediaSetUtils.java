/*
 * Computes media-store bucket ids for fixed folders under the external storage root, and tells
 * whether a bucket or a media path belongs to the camera, WeiXin, web or other sources. Every
 * folder id goes through getBucketId on a path built from sRootPath, so ids made before and after
 * initialize differ if the storage root changed. The path tests look only at a Path's prefix, or
 * at the cloud source that CloudUtils reads from its string form.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.os.Environment;

import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;
import com.teltario.gallery.data.Path;

import java.io.File;

/**
 * The bucket ids of the folders that the gallery names itself (camera, screenshots, downloads,
 * the messengers' folders), and the path-prefix tests of the media sources. A bucket id is the
 * hash of the folder's lower-case path, as the media store makes it.
 */
public class MediaSetUtils {
    private static final String TAG = "MediaSetUtils";

    /**
     * initialize must refresh this root and CAMERA_BUCKET_ID together, since the camera id is
     * cached while the other ids are computed on each call.
     */
    private static String sRootPath = Environment.getExternalStorageDirectory().toString();
    public static int CAMERA_BUCKET_ID = getBucketId(sRootPath + "/DCIM/Camera");

    public static void initialize(Context context) {
        sRootPath = Environment.getExternalStorageDirectory().toString();
        CAMERA_BUCKET_ID = getBucketId(sRootPath + "/DCIM/Camera");
    }

    public static int getBucketId(String path) {
        // Lowercasing before hashing makes "/DCIM/Camera" and "/dcim/camera" under one root give
        // the same id. A trailing slash or any other change in spelling yields a different id.
        return path.toLowerCase().hashCode();
    }

    public static String getSDRootPath() {
        return sRootPath;
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static int getRootBucketId() {
        return getBucketId(sRootPath);
    }

    public static int getSDRootBucketId() {
        return getBucketId(sRootPath);
    }

    public static int getCameraBucketId() {
        return CAMERA_BUCKET_ID;
    }

    /**
     * Camera photos can sit in DCIM/Camera or DCIM/100ANDRO, and isCameraSource accepts an id of
     * either.
     */
    public static int[] getAllCameraBucketId() {
        return new int[] {CAMERA_BUCKET_ID, getBucketId(sRootPath + "/DCIM/100ANDRO")};
    }

    public static boolean isCameraSource(int bucketId) {
        for (int id : getAllCameraBucketId()) {
            if (id == bucketId) return true;
        }
        return false;
    }

    /** A folder path: whether it is a camera folder. */
    public static boolean isCameraSource(String folderPath) {
        // File.getPath normalizes the string first, dropping duplicate and trailing separators, so
        // ".../DCIM/Camera/" still matches; a null path is never a camera folder.
        return folderPath != null && isCameraSource(getBucketId(new File(folderPath).getPath()));
    }

    public static int getScreenshotBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_DCIM + "/Screenshots");
    }

    public static int getPicturesScreenshotBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_PICTURES + "/Screenshots");
    }

    public static int getScreenRecorderBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_MOVIES + "/ScreenRecorder");
    }

    public static int getMarkedRecordingBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_MOVIES + "/MarkedRecording");
    }

    public static int getDownloadBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_DOWNLOADS);
    }

    public static int getWhatsappBucketId() {
        return getBucketId(sRootPath + "/WhatsApp/Media/WhatsApp Images");
    }

    public static int getLineBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_PICTURES + "/LINE");
    }

    public static int getQqImagesBucketId() {
        return getBucketId(sRootPath + "/Tencent/QQ_Images");
    }

    public static int getFacebookMessengerBucketId() {
        return getBucketId(sRootPath + "/" + Environment.DIRECTORY_PICTURES + "/Messenger");
    }

    public static String[] getAllWeixinPath() {
        return new String[] {sRootPath + "/tencent/MicroMsg/WeiXin",
                sRootPath + "/" + Environment.DIRECTORY_PICTURES + "/WeiXin"};
    }

    /**
     * Ids come in the same order as getAllWeixinPath, so index 0 is the tencent/MicroMsg folder.
     */
    public static int[] getAllWeixinBucketId() {
        String[] paths = getAllWeixinPath();
        int[] ids = new int[paths.length];
        for (int i = 0; i < paths.length; i++) {
            ids[i] = getBucketId(paths[i]);
        }
        return ids;
    }

    /** The bucket id of the merged WeiXin album: the id of its first folder. */
    public static int getMergedWeixinBucketId() {
        return getAllWeixinBucketId()[0];
    }

    private static boolean hasPrefix(Path path, String prefix) {
        // An exact, case-sensitive match of the path's prefix; a null path fails every test.
        return path != null && prefix.equals(path.getPrefix());
    }

    public static boolean isPlayFrom(Path path) {
        return hasPrefix(path, "playfrom");
    }

    public static boolean isOmlet(Path path) {
        return hasPrefix(path, "omlet");
    }

    public static boolean isCFS(Path path) {
        return path != null && CFSFunctionProxy.isCFSSource(CloudUtils.getSourceFromPath(path.toString()));
    }

    public static boolean isSNS(Path path) {
        return path != null && SNSFunctionProxy.isSNSSource(CloudUtils.getSourceFromPath(path.toString()));
    }

    /**
     * True for a path whose source either cloud proxy claims; null gives false through both
     * checks.
     */
    public static boolean isWebSource(Path path) {
        return isCFS(path) || isSNS(path);
    }
}
