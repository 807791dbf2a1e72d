/*
 * Routes gallery cloud requests to one of two back-end proxies, SNSFunctionProxy or
 * CFSFunctionProxy, based on an integer source id. Most methods first ask a proxy whether the id
 * belongs to it and ask CloudUtils whether that back end is available, trying the SNS side first
 * and the CFS side second. When neither matches, the method returns a default (false, null or an
 * empty string) or only logs an error. Login is asynchronous: the app binds its cloud service, and
 * the proxy call runs only once a callback reports that data is ready. HomeBox calls and several
 * download calls work on the CFS side alone, and some of them hand a listener to the proxy before
 * starting the request.
 */
package com.teltario.gallery.cloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;

import java.util.ArrayList;
import java.util.List;

public class WebServiceStub {
    
    private static final String LOGTAG = "WebServiceStub"; 
    
    /**
     * Callback passed through to the proxies by the sync and single-image download methods; this
     * class never reads the int result itself.
     */
    public static interface SyncServiceListener{
        void onSyncDone(int result);
    }
    
    /**
     * Callback handed to CFSFunctionProxy.updateHomeBoxDevices, with one method for a finished
     * device update and one for a failed one.
     */
    public static interface HomeBoxDevicesListener{
        void onUpdateDone();
        void onUpdateFail();
    }
    
    /**
     * Returns true only when the id belongs to an available back end and that back end reports a
     * login. An unknown id and an unavailable back end both log the same error and yield false.
     * The userId is used only on the SNS side.
     */
    public static boolean isLogined (int webSrc, String userId, Context context) {
        boolean isLogin = false;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            isLogin = SNSFunctionProxy.isLogin(webSrc, userId, context);
        } else if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            isLogin = CFSFunctionProxy.isLogin(webSrc, context);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
        return isLogin;
    }
    
    /**
     * Same dispatch as isLogined, except that the SNS side asks isServiceLogin instead of isLogin.
     * The CFS side makes the identical isLogin call, so for CFS ids the two methods always agree.
     */
    public static boolean isServiceLogined (int webSrc, String userId, Context context) {
        boolean isLogin = false;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            isLogin = SNSFunctionProxy.isServiceLogin(webSrc, userId, context);
        } else if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            isLogin = CFSFunctionProxy.isLogin(webSrc, context);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
        return isLogin;
    }
    
    /**
     * Returns before any login happens: it binds the cloud service and registers a callback on the
     * application, and the proxy login runs later in onDataGot. If the id matches neither
     * available back end, nothing is bound, nothing is logged and the listener is never called.
     * The application context must be an EPhotoAppImpl, or the cast throws ClassCastException.
     */
    public static void login (final int webSrc, final String userId, final Activity activity,final LoginListener listener) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(activity.getApplicationContext())) {
            EPhotoAppImpl app = (EPhotoAppImpl) activity.getApplicationContext();
            app.bindCloudService (true, activity);
            app.setSNSServiceCallback(new WaitDataCallback (false) {
                @Override
                public void onDataGot() {
                    // The SNS login runs inside the callback rather than right after
                    // bindCloudService, so it waits until the callback reports the service data is
                    // ready.
                    SNSFunctionProxy.login(webSrc, userId, activity.getApplicationContext(), listener);
                } 
            });
        } else if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(activity.getApplicationContext())) {
            EPhotoAppImpl app = (EPhotoAppImpl) activity.getApplicationContext();
            app.bindCloudService (true, activity);
            app.setCFSServiceCallback(new WaitDataCallback (false) {
                @Override
                public void onDataGot() {
                    // The listener is registered before login starts because the CFS login call
                    // takes no listener argument.
                    CFSFunctionProxy.setLoginListener(listener);
                    CFSFunctionProxy.login(webSrc, activity.getApplicationContext());
                } 
            });
        }
    }
    
    /**
     * Only the SNS side answers. A CFS id, even with CFS available, logs an error and returns
     * null.
     */
    public static String[] getUserName (int webSrc, Context context) {
        String[] userName = null;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            userName = SNSFunctionProxy.getUserName(webSrc, context);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
        return userName;
    }
    
    /**
     * Returns null, without logging, for anything but an available SNS source.
     */
    public static String[] getAccountId (int webSrc, Context context) {
        String[] accountId = null;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            accountId = SNSFunctionProxy.getAccountId(webSrc, context);
        } 
        return accountId;
    }
    
    /**
     * Both back ends can answer; the result is null when the id matches neither.
     */
    public static String[] getAccountUserId (int webSrc, Context context) {
        String[] accountUserId = null;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            accountUserId = SNSFunctionProxy.getAccountUserId(webSrc, context);
        } else if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            accountUserId = CFSFunctionProxy.getAccountUserId(webSrc, context);
        }
        return accountUserId;
    }
    
    /**
     * Returns null unless the id is an available SNS source; CFS ids get no conversion.
     */
    public static String converUserId (int webSrc, String userId, Context context) {
        String accountUserId = null;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            accountUserId = SNSFunctionProxy.convertUserId(webSrc, userId, context);
        }
        return accountUserId;
    }
    
    public static void startSyncAll (int webSrc, Context context, SyncServiceListener listener) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.startSyncAll(webSrc, context, listener);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    /**
     * Falls back to the three-argument overload whenever the SNS branch does not apply, and that
     * overload checks SNS again. A CFS id, for example, fails here, fails again there and ends in
     * the error log with no sync started; accountName and userId are dropped.
     */
    public static void startSyncAll (int webSrc, String accountName, String userId, Context context, SyncServiceListener listener) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.startSyncAll(webSrc, accountName, userId, context, listener);
        } else {
            startSyncAll(webSrc, context, listener);
        }
    }
    
    public static void startSyncAlbum (int webSrc, Context context, String id, SyncServiceListener listener) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.startSyncAlbum(webSrc, context, id, listener);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    /**
     * Uses the SNS overload that also takes an account name. Unlike startSyncAlbum, it neither
     * acts nor logs when the check fails.
     */
    public static void startGoogleSyncAlbum (int webSrc, String accountName, Context context, String id, SyncServiceListener listener) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.startSyncAlbum(webSrc, accountName, context, id, listener);
        }
    }
    
    /**
     * This method and the comment and like calls down to likeComment are silent no-ops outside an
     * available SNS source. In that case the callback never fires.
     */
    public static void requestCommentData (int webSrc, long mediaId, Context context, SNSFunctionProxy.CommentCallback callback) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.requestCommentData(webSrc, mediaId, context, callback);
        }
    }
    
    public static void addPhotoComment (int webSrc, long mediaId, String message, Context context, SNSFunctionProxy.CommentCallback callback) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.addPhotoComment(webSrc, mediaId, message, context, callback);
        }
    }
    
    public static void likeMedia (int webSrc, boolean like, int mediaOrVideo, long id, Context context, SNSFunctionProxy.CommentCallback callback) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.likeMedia(webSrc, like, mediaOrVideo, id, context, callback);
        }
    }
    
    /**
     * Returns false both when the user has not liked the item and when the source is not an
     * available SNS one, so callers cannot tell these cases apart.
     */
    public static boolean isUserLikeMedia (int webSrc, long id, Context context){
        boolean isLikeMedia = false;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            isLikeMedia = SNSFunctionProxy.isUserLikeMedia(webSrc, id, context);
        }
        return isLikeMedia;
    }
    
    public static void likeComment (int webSrc, boolean like, String id, Context context, SNSFunctionProxy.CommentCallback callback) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.likeComment(webSrc, like, id, context, callback);
        }
    }
    
    /**
     * Returns false, without logging, when the id matches neither available back end.
     */
    public static boolean isSyncable (int webSrc, String accountName, Context context) {
        boolean syncable = false;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            syncable = SNSFunctionProxy.isSyncable(webSrc, accountName, context);
        } else if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            syncable = CFSFunctionProxy.isSyncable(webSrc, accountName, context);
        }
        return syncable;
    }
    
    /**
     * Ignored without logging for ids that match neither available back end.
     */
    public static void setSyncable (int webSrc, String accountName, boolean syncable, Context context) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            SNSFunctionProxy.setSyncable(webSrc, accountName, syncable, context);
        } else if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.setSyncable(webSrc, accountName, syncable, context);
        }
    }
    
    //HomeBox
    public static void updateHomeBoxDevices (Context context, HomeBoxDevicesListener listener) {
        // The HomeBox source id is the fixed value 6, used for both the support check and the
        // update call. The update runs only if CFS is available and isSourceSupport accepts 6.
        // Otherwise the listener gets neither onUpdateDone nor onUpdateFail.
        if (CloudUtils.isCFSAvailable(context) && isSourceSupport(6, context)) {
            CFSFunctionProxy.updateHomeBoxDevices (6, context, listener);
        }
    }
    
    /**
     * Unlike most methods here, this accessor and the three that follow make no availability check
     * and call CFSFunctionProxy directly.
     */
    public static List<String> getHomeBoxDevices () {
        return CFSFunctionProxy.getHomeBoxDevices();
    }
    
    /**
     * The index is passed through without any range check here.
     */
    public static String getHomeBoxDeviceState (int index) {
        return CFSFunctionProxy.getHomeBoxDeviceState(index);
    }
    
    public static boolean isHomeBoxDeviceOn (String deviceState) {
        return CFSFunctionProxy.isHomeBoxDeviceOn(deviceState);
    }
    
    public static boolean isHomeBoxDeviceSuspend (String deviceState) {
        return CFSFunctionProxy.isHomeBoxDeviceSuspend(deviceState);
    }
    
    /**
     * Takes no source id; the device serial is forwarded only when CFS is available.
     */
    public static void setHomeBoxDevice (Context context, String deviceSn) {
        if (CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.setHomeBoxDevice(deviceSn);
        }
    }
    
    public static String getHomeBoxAccount (Context context) {
        // An empty string, not null, is returned when CFS is unavailable, so a caller testing only
        // for null will miss this case.
        return CloudUtils.isCFSAvailable(context) ? CFSFunctionProxy.getHomeBoxAccountName(context) : "";
    }
    
    /**
     * Forwards to the CFS proxy and does nothing when CFS is unavailable, in which case the
     * listener is never called.
     */
    public static void setGoogleAccount (Context context, String accountName, CFSFunctionProxy.GetTokenListener listener) {
        if (CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.setGoogleAccountName(accountName, context, listener);
        }
    }
    
    //CFS Sync Service
    public static void startSyncAllImage (int webSrc, Context context, SyncServiceListener listener) {
        // Each of the four CFS sync starters from here to startSyncAlbumVideo logs and returns
        // without touching the listener when the id is not an available CFS source.
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.startSyncImage(webSrc, context, listener);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    public static void startSyncAllVideo (int webSrc, Context context, SyncServiceListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.startSyncVideo(webSrc, context, listener);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    public static void startSyncAlbumImage (int webSrc, Context context, String id, SyncServiceListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.startSyncAlbumImage(webSrc, context, id, listener);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    public static void startSyncAlbumVideo (int webSrc, Context context, String id, SyncServiceListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.startSyncAlbumVideo(webSrc, context, id, listener);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    /**
     * Takes no listener, so this method gives no report of the download's outcome.
     */
    public static void downloadRawFiles (int webSrc, Context context, ArrayList<Integer> fileId) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.downloadRawFiles(webSrc, context, fileId);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }

    public static void downloadTempRawFiles (int webSrc, Context context, ArrayList<Integer> fileId, String downloadType, boolean secrecy, CFSFunctionProxy.DownloadAuCloudFileListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            // A null listener skips the setter, so the proxy keeps whatever listener it was last
            // given, if any.
            if (listener != null) {
                CFSFunctionProxy.setDownloadAuCloudFileListener(listener);
            }
            CFSFunctionProxy.downloadTempRawFiles(webSrc, context, fileId, downloadType, secrecy);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }

    public static void updateAuCloudFileSize (int webSrc, Context context, int fileId, CFSFunctionProxy.GetAuCloudFileSizeListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            // Unlike downloadTempRawFiles, the listener is set even when null, and it is set
            // before the size request is issued.
            CFSFunctionProxy.setAuCloudFileSizeListener(listener);
            CFSFunctionProxy.updateAuCloudFileSize(webSrc, context, fileId);
        } else {
            Log.e(LOGTAG, "Undefined web type");
        }
    }
    
    public static void downloadSingleImage (int webSrc, Context context, int downloadIndex, SyncServiceListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            CFSFunctionProxy.downloadSingleImage(webSrc, context, downloadIndex, listener);
        } else {
            // Unlike the other error logs in this class, this one includes the rejected source id
            // to help diagnose the failure.
            Log.e(LOGTAG, "Undefined web type, webSrc=" + webSrc);
        }
    }

    public static void requestDownloadImage (int webSrc, long mediaId, String albumName, Context context) {
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            // Silent no-op unless the id is an available SNS source; no callback exists to report
            // the outcome.
            SNSFunctionProxy.requestDownloadImage(webSrc, mediaId, albumName, context);
        }
    }
    
    public static void requestDownloadLink (int webSrc, ArrayList<Integer> mediaIds, Context context, CFSFunctionProxy.GetDownloadLinkListener listener) {
        if (CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            // The listener is set before updateCFSUrl starts the request. For any other id,
            // nothing is set or logged and the listener is not called.
            CFSFunctionProxy.setDownloadListener(listener);
            CFSFunctionProxy.updateCFSUrl(webSrc, context, mediaIds);
        }
    }
    
    public static String getAccountNameByUserId(int webSrc, String accountUserId, Context context) {
        String photoId = null;
        if (SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            photoId = SNSFunctionProxy.getAccountNameByUserId(webSrc, accountUserId, context);
        } else if(CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)){
            // On the CFS side no lookup is made: the given user id is returned unchanged as the
            // account name.
            photoId = accountUserId;
        }
        return photoId;
    }

    /**
     * Uses the same SNS-then-CFS dispatch and returns false when neither back end matches, which
     * also makes updateHomeBoxDevices skip its work.
     */
    public static boolean isSourceSupport(int webSrc, Context context) {
        boolean isSupport = false;
        if(SNSFunctionProxy.isSNSSource(webSrc) && CloudUtils.isSNSAvailable(context)) {
            isSupport = SNSFunctionProxy.isSourceSupport(webSrc, context);
        } else if(CFSFunctionProxy.isCFSSource(webSrc) && CloudUtils.isCFSAvailable(context)) {
            isSupport = CFSFunctionProxy.isSourceSupport(webSrc, context);
        }
        return isSupport;
    }
}
