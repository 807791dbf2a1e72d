package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.ParameterWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.ResponsePostId;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailSylelinComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SocialNetworkManagerService extends Service {
    /**
     * Threads are named "SocialNetworkManagerService #1", "#2" and so on. The atomic counter keeps
     * names unique even when threads are created concurrently.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "SocialNetworkManagerService #" + mCount.getAndIncrement());
        }
    };

    private ExecutorService mThreadPoolExecutor;
    private Context mContext = this;
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
    private ObjectDownloader sObjectDownloader = null;
    private HighPriorityDownloader sHighPiorityDownloader = null;
    private FacebookDispatcher mFacebookDispatcher;
    /**
     * Holds client callbacks registered across processes; all broadcast methods below iterate this
     * list.
     */
    private RemoteCallbackList<ISocialNetworkManagerCallback> mRemoteCallback = new RemoteCallbackList<ISocialNetworkManagerCallback>();

    
    /**
     * Returns 1 only when fetch, convert, account wrap and store all succeed. Returns 57346 when
     * no interface is connected. 60931 is kept when there are no engines, no engine for this
     * source, or the fetch threw or returned null. Conversion, storage and account-wrap failures
     * map to 60929, 60930 and 60932.
     */
    private int triggerPhotoUpdate(int socialNetworkSource, String account, String photoId) {
        int ret = 60931;

        if (checkNetworkState()) {
            if (mSocialNetworkEngines != null) {
                // Engines are keyed by the decimal text of the source; source 1 is looked up as
                // "1".
                SocialNetworkOperation engine = mSocialNetworkEngines.get(String.valueOf(socialNetworkSource));
                if (engine != null) {
                    PhotoParameters params = new PhotoParameters();
                    SNSMedia mediaObject = null;
                    SocialNetworkMedia media = null;

                    params.setId(photoId);
                    // Id type 6 is the same value used for photo parents in
                    // triggerCommentParentUpdate, so both paths build the same kind of photo
                    // parameters.
                    params.setIdType(6);
                    params.setAccountId(account);              
                    ParameterWrapper.wrap(mContext, socialNetworkSource, params);

                    try {
                        mediaObject = engine.getPhoto(params);
                    } catch (SNSException e) {
                        getErrorStateCode(e.getCode());
                        e.printStackTrace();
                    }

                    if ((mediaObject != null)) {
                        // convert api object to data object
                        try {
                            // The order matters: the account is attached to the converted media
                            // before it is stored. ret becomes 1 only after the store call
                            // returns.
                            media = Converter.convertMedia(mediaObject);
                            AccountWrapper.wrap(mContext, socialNetworkSource, media, account);
                            TransitDataManager.transitMedia(mContext, media);
                            ret = 1;
                        } catch (ConvertDataException e) {
                            ret = 60929;
                            e.printStackTrace();
                        } catch (TransitDataException e) {
                            ret = 60930;
                            e.printStackTrace();
                        } catch (AccountWrapException e) {
                            ret = 60932;
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // network unavailable
            ret = 57346;
        }

        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerPhotoUpdate");

        return ret;
    }

    /**
     * Videos are always fetched through mFacebookDispatcher, whatever the source, and not through
     * mSocialNetworkEngines. The account is not set on the parameters; it is attached only after
     * the fetch. Return codes match triggerPhotoUpdate.
     */
    private int triggerFacebookVideoUpdate(int socialNetworkSource, String account, String videoId) {
        int ret = 60931;

        if (checkNetworkState()) {
            if (mFacebookDispatcher != null) {
                VideoParameters params = new VideoParameters();
                SNSMedia mediaObject = null;
                SocialNetworkMedia media = null;

                params.setId(videoId);
                ParameterWrapper.wrap(mContext, socialNetworkSource, params);
                try {
                    mediaObject = mFacebookDispatcher.getVideo(params);
                } catch (SNSException e) {
                    getErrorStateCode(e.getCode());
                    e.printStackTrace();
                }

                if ((mediaObject != null)) {
                    // convert api object to data object
                    try {
                        media = Converter.convertMedia(mediaObject);
                        AccountWrapper.wrap(mContext, socialNetworkSource, media, account);
                        TransitDataManager.transitMedia(mContext, media);
                        ret = 1;
                    } catch (ConvertDataException e) {
                        ret = 60929;
                        e.printStackTrace();
                    } catch (TransitDataException e) {
                        ret = 60930;
                        e.printStackTrace();
                    } catch (AccountWrapException e) {
                        ret = 60932;
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // network unavailable
            ret = 57346;
        }

        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerFacebookVideoUpdate");

        return ret;
    }

    /**
     * Only sources 1, 256, 4 and 8 resolve a parent; any other source leaves both parents null and
     * nothing is requested. Each cast relies on the stored comment being the detail type for that
     * source.
     */
    private void triggerCommentParentUpdate(int socialNetworkSource, String commentId) {
        SocialNetworkComment comment;
        SocialNetworkStreamItem parent = null;
        SocialNetworkMedia parent2 = null;

        comment = TransitDataManager.getComment(mContext, socialNetworkSource, commentId);
        switch (socialNetworkSource) {
        case 1:
            DetailFacebookComment detailComment = (DetailFacebookComment)comment;
            // For sources 1 and 8, the parent is either a stream item or a photo, chosen by the
            // comment's parent type. Other parent types resolve nothing.
            if (SocialNetworkComment.CommentParentType.STREAMITEM == detailComment.getParentType()) {
                parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, detailComment.getParentId());
            } else if (SocialNetworkComment.CommentParentType.PHOTO == detailComment.getParentType()) {
                PhotoParameters params = new PhotoParameters(detailComment.getParentId(), 6, -1, -1);
                parent2 = TransitDataManager.getMedia(mContext, socialNetworkSource, params);
            }

            break;
        case 256:
            parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, ((DetailLinkedinComment)comment).getStreamItemId());
            break;
        case 4:
            parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, ((DetailSylelinComment)comment).getStreamItemId());
            break;
        case 8:
            DetailRenrenComment detailComment2 = (DetailRenrenComment)comment;
            if (SocialNetworkComment.CommentParentType.STREAMITEM == detailComment2.getParentType()) {
                parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, detailComment2.getParentId());
            } else if (SocialNetworkComment.CommentParentType.PHOTO == detailComment2.getParentType()) {
                PhotoParameters params = new PhotoParameters(detailComment2.getParentId(), 6, -1, -1);
                parent2 = TransitDataManager.getMedia(mContext, socialNetworkSource, params);
            }

            break;
        }

        try {
            // A stream-item parent takes precedence over a media parent. Both requests pass a
            // CommentTimeLimitation of (-1, -1).
            if (parent != null) {
                iBinder.social00000030(socialNetworkSource, parent.getId(), new CommentTimeLimitation(-1, -1));
            } else if (parent2 != null) {
                if (parent2 != null) {
                    iBinder.social00000031(socialNetworkSource, "ACCOUNT_SINGLE", parent2.getId(), new CommentTimeLimitation(-1, -1));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private synchronized void broadcastLoginCallback(int socialNetworkSource, String account, int error) {
        // RemoteCallbackList allows only one broadcast at a time, so these broadcast methods are
        // synchronized. Every beginBroadcast must be matched by finishBroadcast, or the next
        // broadcast fails. Exceptions are caught per client so one dead or faulty callback does
        // not stop delivery to the rest.
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000001(socialNetworkSource, account, error);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastUpdateCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    private synchronized void broadcastLogoutCallback(int socialNetworkSource, String account, int error) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000002(socialNetworkSource, account, error);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastLogoutCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * socialNetworkSource is treated as a bit mask here. An entry of SOURCE_ARRAY matches only
     * when all of its bits are set. Each match adds one status entry and triggers one broadcast
     * with the mask as given and a response whose list is still empty. The list is attached only
     * before the last broadcast, which uses the fixed code 407. For example, a mask matching two
     * entries produces two per-match broadcasts, then one broadcast whose list has two elements.
     */
    private synchronized void broadcastUpdateCallbackWithError(int socialNetworkSource, int type, int error) {

        ArrayList<ResponseBoolean> successStatusList = new ArrayList<ResponseBoolean>();
        UpdateResponse response  = new UpdateResponse();

        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            if ((socialNetworkSource & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                successStatusList.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], error));
                broadcastUpdateCallback(socialNetworkSource, type, error, response);
            }
        }

        // This must stay after the loop so the final 407 broadcast carries every matched entry.
        // The per-match broadcasts above share this same response object.
        response.setAllToList(successStatusList);
        broadcastUpdateCallback(407, type, error, response);
    }

    private synchronized void broadcastUpdateCallback(int socialNetworkSource, int type, int error, UpdateResponse response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000003(socialNetworkSource, type, error, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastUpdateCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * This follows the same mask scheme as broadcastUpdateCallbackWithError. No post id exists on
     * failure, so "NONE" goes both in each list entry and as the id argument.
     */
    private synchronized void broadcastPostCallbackWithError(int socialNetworkSource, int flag, int error) {
        ArrayList<ResponsePostId> successStatusList = new ArrayList<ResponsePostId>();
        PostResponse response  = new PostResponse();

        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            if ((socialNetworkSource & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                successStatusList.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], "NONE", error));
                broadcastPostCallback(socialNetworkSource, flag, "NONE", error, response);
            }
        }

        response.setAllToList(successStatusList);
        broadcastPostCallback(407, flag, "NONE", error, response);
    }

    private synchronized void broadcastPostCallback(int socialNetworkSource, int flag, String id, int error, PostResponse response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000004(socialNetworkSource, flag, id, error, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastPostCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Broadcasts a result that carries one boolean besides the error code.
     * 
     * @param socialNetworkSource
     * @param error
     * @param response
     */
    private synchronized void broadcastBooleanCallback(int socialNetworkSource, int compensation, String from, int permission, int error, boolean response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000005(socialNetworkSource, compensation, from, permission, error, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastLikeCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    private synchronized void broadcastNearPlaceCallback(int socialNetworkSource, int error, double latitude, double longitude, List<SocialNetworkLocation> response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000006(socialNetworkSource, error, latitude, longitude, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastNearPlaceCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    private synchronized void broadcastCheckinCallback(int socialNetworkSource, int error, String postId) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000008(socialNetworkSource, error, postId);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastCheckinCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    private synchronized void broadcastCommentAddCallback(int socialNetworkSource, int error, int errorExtra) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000009(socialNetworkSource, error, errorExtra);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastCommentAddCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    private synchronized void broadcastImageDownloadedCallback(boolean status, int socialNetworkSource, String path) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000011(status, socialNetworkSource, path);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastImageDownloadedCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

	
	
    /**
     * If any required permission is missing, the service starts without downloaders, engines or
     * executor. mSocialNetworkEngines is then an empty map, so engine lookups return null and
     * triggerPhotoUpdate returns 60931. The executor is still created lazily by getExecutor on
     * first use.
     */
    @Override
    public void onCreate() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onCreate");

        mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();
        List<String> permissionList = new ArrayList<String>();
        for(String permission : Constants.AZS_PERMISSIONS){
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "check need permission:" + permission);
            if(ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED){
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Need permission:" + permission);
                permissionList.add(permission);
            }
        }

        if(!permissionList.isEmpty()){
            // The permission screen is launched at most once. The flag is recorded right after
            // launching, so a denial does not bring the screen back on later creations.
            if(!SharedPrefUtils.PERMISSION_CHECK.isChecked(mContext)){
                Intent request_permissions_intent = new Intent(mContext, PermissionActivity.class);
                // This flag is required to start an activity from a Service context, which has no
                // task of its own.
                request_permissions_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                request_permissions_intent.putExtra("azs_request_permissions_key", (ArrayList<String>)permissionList);
                mContext.startActivity(request_permissions_intent);
                SharedPrefUtils.PERMISSION_CHECK.recordChecked(mContext, true);
            }
            // super.onCreate() must run on both paths before returning.
            super.onCreate();
            return;
        }

        checkObjectDownloader();
        checkHighPiorityDownloader();
        initEngines();
        getExecutor();
        super.onCreate();
        checkAllSourceProfile();
        setStrictMode();
    }
    

    /**
     * The pool is created on first use with a fixed 3 threads; further tasks queue until a thread
     * is free.
     */
    private ExecutorService getExecutor() {
        if (mThreadPoolExecutor == null) {
            //Creates a thread pool that reuses 3 worker threads
            mThreadPoolExecutor = Executors.newFixedThreadPool(3, sThreadFactory);
        }

        return mThreadPoolExecutor;
    }

    private boolean executeRunnable(Runnable r) {
        ExecutorService executor = getExecutor();

        if (executor == null) {
            return false;
        }

        // A shut-down executor would reject the task, so this reports false instead of letting
        // execute throw.
        if (executor.isShutdown()) {
            return false;
        }

        executor.execute(r);

        return true;
    }
    

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The device counts as online if any interface reports connected; null entries in the array
     * are skipped.
     */
    private boolean checkNetworkState() {
        boolean isNetworkAvailable = false;

        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo[] networkInfoArray = cm.getAllNetworkInfo();

        if (networkInfoArray != null) {
            for (NetworkInfo networkInfo : networkInfoArray) {
                if ((networkInfo != null) && networkInfo.isConnected()) {
                    isNetworkAvailable = true;

                    break;
                }
            }
        }

        if (!isNetworkAvailable) {
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "Network is unavailable");
        }

        return isNetworkAvailable;
    }

    /**
     * The download handler is registered only when this instance first obtains the downloader, so
     * repeated calls do not register it twice.
     */
    private void checkObjectDownloader() {
        if (sObjectDownloader == null) {
            sObjectDownloader = ObjectDownloader.getInstance(mContext);
            sObjectDownloader.registerDownloadHandler(mObjectDownloadHandler);
        }
    }

    /**
     * Unlike checkObjectDownloader, no download handler is registered here.
     */
    private void checkHighPiorityDownloader() {
        if (sHighPiorityDownloader == null) {
            sHighPiorityDownloader = HighPriorityDownloader.getInstance(mContext);
        }
    }
}
