package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloadHandler;
import com.teltario.server.snm.download.ObjectDownloadRequest;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.MultiLoginResult;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.util.LogUtils;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Service that manages social network logins, profile checks, gallery syncing and
// image download callbacks.
public class SocialNetworkManagerService extends Service {

    /*
     * Member variables
     */

    private Context mContext = this;

    // Names worker threads "SocialNetworkManagerService #n".
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Starts at 1 so the first thread is named "#1". An AtomicInteger keeps the numbers unique
        // when threads are created concurrently, and because the factory is static the numbering
        // is shared by every service instance.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "SocialNetworkManagerService #" + mCount.getAndIncrement());
        }
    };

    private ObjectDownloader sObjectDownloader = null;
    private HighPriorityDownloader sHighPiorityDownloader = null;

    private ExecutorService mThreadPoolExecutor;
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;

    private FacebookDispatcher mFacebookDispatcher;
    private TwitterDispatcher mTwitterDispatcher;
    private FlickrDispatcher mFlickDispatcher;
    private SylelinDispatcher mSylelinDispatcher;
    private GooglePlusApi mGooglePlusDispatcher;

    private HashMap<String, SocialNetworkUser> mSocialNetworkCurrentProfiles; // current social network account profiles

    /**
     * Inside the anonymous listener and handler classes `this` means the inner object, so this
     * field gives them the service itself.
     */
    private SocialNetworkManagerService service = this;



    /**
     * Handles both the per-account callbacks, which carry an id, and the single-account ones,
     * which use the fixed id "ACCOUNT_SINGLE".
     */
    private LoginListener mLoginListener = new MultiLoginResult() {
        @Override
        public void onLoginSuccess(int source, String id , String userId) {
            // The account id and user id are logged only when LogUtils.DEBUG is set. Otherwise
            // only the event name is logged.
            if(LogUtils.DEBUG)
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess id:"+ id + "  | user id:" + userId );
            else
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess" );

            // A converted source of 0 skips the profile check. The gallery sync below still runs
            // with the converted value, even when it is 0.
            int temp_source = Converter.convertSource(source);
            if(temp_source != 0) {
                checkCurrentProfilesIsExist(temp_source, id, 2);
            }
            syncGalleryDB(Converter.convertSource(source), id,  "onLoginSuccess acc");
        }

        @Override
        public void onLoginFail(int source, String id , int code) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginFail id:" + id + " | code:" + code );

            // The failure code is broadcast only for a nonzero converted source, but the gallery
            // sync runs either way.
            int temp_source = Converter.convertSource(source);
            if(temp_source != 0) {
                broadcastLoginCallback(temp_source, id, code);
            }
            syncGalleryDB(Converter.convertSource(source), id,  "onLoginFail acc");
        }

        @Override
        public void onLoginSuccess(int source, String id) {
            if(LogUtils.DEBUG)
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess source:"+ source + " | id:" + id);
            else
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess source:"+ source);

            // Same order as the per-account case: check the profile first, then sync the gallery.
            int temp_source = Converter.convertSource(source);
            if (temp_source != 0) {
                checkCurrentProfilesIsExist(temp_source, "ACCOUNT_SINGLE", 2);
            }
            syncGalleryDB(Converter.convertSource(source), "ACCOUNT_SINGLE", "onLoginSuccess");
        }

        @Override
        public void onLoginFail(int source, int code, String msg) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginFail code:" + code + " | msg:" + msg);

            int temp_source = Converter.convertSource(source);
            if(temp_source != 0) {
                broadcastLoginCallback(temp_source, "ACCOUNT_SINGLE", code);
            }
            syncGalleryDB(Converter.convertSource(source), "ACCOUNT_SINGLE", "onLoginFail");
        }
    };


    /**
     * Every callback forwards the success flag, image type and URL as one broadcast. A null
     * request is dropped and nothing is broadcast.
     */
    private ObjectDownloadHandler mObjectDownloadHandler = new ObjectDownloadHandler() {


        @Override
        public void msgUserCover(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }


        @Override
        public void msgUserAvator(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }


        @Override
        public void msgStreamUserCover(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }


        @Override
        public void msgStreamUserAvator(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgStreamPhotoThumbnail(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgStreamContent(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgMediaThumbnail(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgMediaTinyThumbnail(ObjectDownloadRequest getRet) {
            if (getRet != null){
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
                // Only tiny thumbnails also log the downloaded URL, and only after the broadcast.
                com.teltario.server.snm.utils.LogUtils.d("DownloadHandler", "(media tiny thumbnail) Image downloaded = " + getRet.getUrl());
            }

        }
    };
}
