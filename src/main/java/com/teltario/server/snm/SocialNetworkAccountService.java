/*
 * Runs account login and logout work for several social-network sources as an Android background
 * job and keeps each source's state in step with it. Intents sent to onHandleWork start engine
 * logins or queue logouts. Profile fetches and logouts run on a small fixed thread pool. That pool
 * fills an in-memory profile cache keyed by account name, stores users through TransitDataManager,
 * queues avatar and cover downloads, and adds or deletes a row per source in a gallery content
 * provider. Results go to every callback in mRemoteCallback. onCreate must build the engines,
 * downloaders and pool before it queues the first profile checks, and onDestroy tears them down in
 * reverse.
 */
package com.teltario.server.snm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloadHandler;
import com.teltario.server.snm.download.ObjectDownloadRequest;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.socialnetwork.MultiAccountManager;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.MultiLoginResult;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.tracker.SNSTracker;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work arrives on the JobIntentService worker thread, while profile updates and logouts run on
 * pool threads. For that reason the profile map and all broadcasts are guarded by this service's
 * monitor.
 */
public class SocialNetworkAccountService extends JobIntentService {

    private static final String TAG = "SocialNetworkAccountService";

    /**
     * Stands in for the account name of sources that hold a single account. It is used as the
     * profile-cache key, as the engine account name and in login callbacks.
     */
    private static final String ACCOUNT_SINGLE = "ACCOUNT_SINGLE";
    /**
     * Substituted for a null account name in downloader cleanup and in the no-network logout
     * broadcast.
     */
    private static final String ACCOUNT_NULL = "ACCOUNT_NULL";

    /**
     * Number of worker threads in the pool that runs profile updates and logouts.
     */
    private static final int POOL_SIZE = 3;

    /**
     * Each source is a single bit so that sources can be combined into a mask with | and tested
     * with &. SOURCE_NULL means no source.
     */
    private static final int SOURCE_NULL = 0;
    private static final int SOURCE_FACEBOOK = 1;
    private static final int SOURCE_FLICKR = 2;
    private static final int SOURCE_SYLELIN = 4;
    private static final int SOURCE_TWITTER = 16;
    private static final int SOURCE_GOOGLEPLUS = 128;
    private static final int SOURCE_LINKEDIN = 256;
    /**
     * The sum of the six source bits: 1 + 2 + 4 + 16 + 128 + 256 = 407. It is used as the source
     * of the summary update broadcast.
     */
    private static final int SOURCE_ALL = 407;

    // Where a profile update was triggered from
    private static final int NO_TRIGGER = 0;
    /**
     * UPDATE_PROFILE makes a profile update send update callbacks with action 257. ADD_ACCOUNT
     * makes it send a login callback per source. NO_TRIGGER sends nothing.
     */
    private static final int UPDATE_PROFILE = 1;
    private static final int ADD_ACCOUNT = 2;

    /**
     * Static, so the counter is shared by every service instance in the process. Threads are named
     * "SocialNetworkAccountService #1", "#2" and so on.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory()
    {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "SocialNetworkAccountService #" + mCount.getAndIncrement());
        }
    };

    /**
     * Created lazily by getExecutor and set to null in onDestroy after shutdownNow, so a later
     * getExecutor call builds a fresh pool.
     */
    private ExecutorService mThreadPoolExecutor;
    /**
     * Assigned when the object is constructed, before onCreate runs. It is the context handed to
     * every engine and downloader getInstance call.
     */
    private Context mContext = this;

    /**
     * An instance field despite its prefix. checkObjectDownloader creates it lazily and
     * releaseDownloader sets it back to null.
     */
    private ObjectDownloader sObjectDownloader = null;

    private HighPriorityDownloader sHighPiorityDownloader = null;

    /**
     * Keyed by String.valueOf of the source bit, for example "16" for SOURCE_TWITTER. initEngines
     * adds no entry for SOURCE_LINKEDIN, so lookups for that source return null and are logged by
     * isObjectNotNull.
     */
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
    private FacebookDispatcher mFacebookDispatcher;
    private FlickrDispatcher mFlickDispatcher;
    private SylelinDispatcher mSylelinDispatcher;
    private TwitterDispatcher mTwitterDispatcher;
    private GooglePlusApi mGooglePlusDispatcher;

    /**
     * Maps an account name to its last fetched profile. Created lazily by getSocialNetworkProfiles
     * and read or written only while holding the service monitor.
     */
    private HashMap<String, SocialNetworkUser> mSocialNetworkCurrentProfiles;

    private SocialNetworkAccountService service = this;

    /**
     * Each callback first maps the engine's source through Converter.convertSource. On success it
     * queues a profile fetch with ADD_ACCOUNT if no profile is cached, and that fetch later sends
     * the login callback. On failure it broadcasts the error code at once. Both paths then sync
     * the gallery row.
     */
    private LoginListener mLoginListener = new MultiLoginResult() {

        @Override
        public void onLoginSuccess(int source, String msg) {
            if(LogUtils.DEBUG) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "onLoginSuccess source:" + source + " | id:" + msg);
            }else {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "onLoginSuccess source:" + source);
            }

            int source_tmp = Converter.convertSource(source);
            // A conversion result of SOURCE_NULL skips the profile check, but the gallery sync
            // below still runs.
            if (source_tmp != SOURCE_NULL)
                checkCurrentProfilesIsExist(source_tmp, ACCOUNT_SINGLE, ADD_ACCOUNT);

            syncGalleryDB(Converter.convertSource(source), ACCOUNT_SINGLE, "onLoginSuccess");
        }

        @Override
        public void onLoginFail(int source, int error_code, String msg) {
            com.teltario.server.snm.utils.LogUtils.d(TAG, "onLoginFail code:" + error_code + " | msg:" + msg);

            int source_tmp = Converter.convertSource(source);
            // Failures are broadcast directly, with no profile fetch.
            if (source_tmp != SOURCE_NULL)
                broadcastLoginCallback(source_tmp, ACCOUNT_SINGLE, error_code);

            syncGalleryDB(Converter.convertSource(source), ACCOUNT_SINGLE, "onLoginFail");
        }

        @Override
        public void onLoginSuccess(int source, String acount, String id) {
            if(LogUtils.DEBUG) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "onLoginSuccess id:" + acount + "  | user id:" + id);
            }else {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "onLoginSuccess");
            }

            int source_tmp = Converter.convertSource(source);
            // The account name from the engine becomes the profile-cache key checked here.
            if (source_tmp != SOURCE_NULL)
                checkCurrentProfilesIsExist(source_tmp, acount, ADD_ACCOUNT);

            syncGalleryDB(Converter.convertSource(source), acount, "onLoginSuccess acc");
        }

        @Override
        public void onLoginFail(int source, String account, int errorCode) {
            com.teltario.server.snm.utils.LogUtils.d(TAG, "onLoginFail id:" + account + " | code:" + errorCode);

            int source_tmp = Converter.convertSource(source);
            if (source_tmp != SOURCE_NULL)
                broadcastLoginCallback(source_tmp, account, errorCode);

            syncGalleryDB(Converter.convertSource(source), account, "onLoginFail acc");
        }
    };

    /**
     * Every download category is forwarded to the same image broadcast with its success flag,
     * image type and URL. Null requests are ignored.
     */
    private ObjectDownloadHandler mObjectDownloadHandler = new ObjectDownloadHandler()
    {
        @Override
        public void msgUserCover(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgUserAvator(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgStreamUserCover(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgStreamUserAvator(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgStreamPhotoThumbnail(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgStreamContent(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgMediaThumbnail(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
            }
        }

        @Override
        public void msgMediaTinyThumbnail(ObjectDownloadRequest request)
        {
            if (request != null) {
                broadcastImageDownloadedCallback(request.getIsSuccess(), request.getGetImageType(), request.getUrl());
                com.teltario.server.snm.utils.LogUtils.d("DownloadHandler",
                        "(media tiny thumbnail) Image downloaded = " + request.getUrl());
            }
        }
    };

    /**
     * RemoteCallbackList requires each beginBroadcast to be matched by finishBroadcast with no
     * nesting. That is why each broadcast method below is synchronized on the service.
     */
    private RemoteCallbackList<ISocialNetworkManagerCallback> mRemoteCallback =
            new RemoteCallbackList<ISocialNetworkManagerCallback>();

    /**
     * A RemoteException or NullPointerException from one subscriber is logged, and the loop moves
     * on to the others. This guarantees finishBroadcast is still reached.
     */
    private synchronized void broadcastLoginCallback(int source, String account, int errCode) {
        int numSubscribers = mRemoteCallback.beginBroadcast();
        for (int j = 0; j < numSubscribers; j++) {
            try {
                mRemoteCallback.getBroadcastItem(j).onSocialCB00000001(source, account, errCode);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "RemoteException in broadcastUpdateCallback");
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        mRemoteCallback.finishBroadcast();
    }

    private synchronized void broadcastLogoutCallback(int source, String account, int errCode) {
        int numSubscribers = mRemoteCallback.beginBroadcast();
        for (int j = 0; j < numSubscribers; j++) {
            try {
                mRemoteCallback.getBroadcastItem(j).onSocialCB00000002(source, account, errCode);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "RemoteException in broadcastLogoutCallback");
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        mRemoteCallback.finishBroadcast();
    }

    /**
     * For every SocialNetworkSource.SOURCE_ARRAY entry whose bits are all set in source, records a
     * ResponseBoolean with errCode and broadcasts that source alone. It then sends one SOURCE_ALL
     * broadcast. The per-source broadcasts go out before setAllToList, so only the final one is
     * sent after the list is attached.
     */
    private synchronized void broadcastUpdateCallbackWithError(int source, int action, int errCode) {
        UpdateResponse updateReponse = new UpdateResponse();
        ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
        for (int j = 0; j < SocialNetworkSource.COUNT; j++) {
            if ((source & SocialNetworkSource.SOURCE_ARRAY[j]) == SocialNetworkSource.SOURCE_ARRAY[j]) {
                responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[j], errCode));
                broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[j], action, errCode, updateReponse);
            }
        }
        updateReponse.setAllToList(responses);
        broadcastUpdateCallback(SOURCE_ALL, action, errCode, updateReponse);
    }

    /**
     * The same response object is passed to every subscriber.
     */
    private synchronized void broadcastUpdateCallback(int source, int action, int errCode, UpdateResponse response) {
        int numSubscribers = mRemoteCallback.beginBroadcast();
        for (int j = 0; j < numSubscribers; j++) {
            try {
                mRemoteCallback.getBroadcastItem(j).onSocialCB00000003(source, action, errCode, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "RemoteException in broadcastUpdateCallback");
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        mRemoteCallback.finishBroadcast();
    }

    /**
     * Reached from the download handler, so it runs on whatever thread the downloader delivers
     * results on.
     */
    private synchronized void broadcastImageDownloadedCallback(boolean isSuccess,int imageTypeFlag, String url)
    {
        int numSubscribers = mRemoteCallback.beginBroadcast();
        for (int j = 0; j < numSubscribers; j++) {
            try {
                mRemoteCallback.getBroadcastItem(j).onSocialCB00000011(isSuccess,imageTypeFlag, url);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "RemoteException in broadcastImageDownloadedCallback");
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        mRemoteCallback.finishBroadcast();
    }

    /**
     * checkAllSourceProfile comes after the setup steps because it looks up engines and submits
     * tasks to the pool. Moving it earlier would find a null or empty engine map.
     */
    @Override
    public void onCreate() {
        com.teltario.server.snm.utils.LogUtils.d(TAG, "onCreate");
        mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();
        checkObjectDownloader();
        checkHighPiorityDownloader();
        initEngines();

        getExecutor();

        super.onCreate();

        checkAllSourceProfile();

        setStrictMode();
    }

    /**
     * Not synchronized. It is first called from onCreate, before any task is queued.
     */
    private ExecutorService getExecutor() {
        if (mThreadPoolExecutor == null) {
            mThreadPoolExecutor = Executors.newFixedThreadPool(POOL_SIZE, sThreadFactory);
        }
        return mThreadPoolExecutor;
    }

    /**
     * Returns false, without running the task, once the pool has been shut down. Otherwise the
     * task is queued and true is returned.
     */
    private boolean executeRunnable(Runnable runnable) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            return false;
        } else {
            if (executor.isShutdown()) {
                return false;
            } else {
                executor.execute(runnable);
                return true;
            }
        }
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True as soon as any network reports connected. A null array or no connected network logs an
     * error and returns false.
     */
    private boolean checkNetworkState() {
        NetworkInfo[] ns = getConnectivityManager().getAllNetworkInfo();
        if (ns != null) {
            for (NetworkInfo n : ns) {
                if (n != null && n.isConnected()) {
                    return true;
                }
            }
        }
        com.teltario.server.snm.utils.LogUtils.e(TAG, "Network is unavailable");
        return false;
    }

    /**
     * The handler is registered only when the downloader is created. Repeated calls while the
     * field is set do not register it twice, and releaseDownloader unregisters it before clearing
     * the field.
     */
    private void checkObjectDownloader() {
        if (sObjectDownloader == null) {
            sObjectDownloader = ObjectDownloader.getInstance(mContext);
            sObjectDownloader.registerDownloadHandler(mObjectDownloadHandler);
        }
    }

    private void checkHighPiorityDownloader() {
        if (sHighPiorityDownloader == null) {
            sHighPiorityDownloader = HighPriorityDownloader.getInstance(mContext);
        }
    }

    /**
     * A null name becomes the ACCOUNT_NULL key. The downloaders are recreated if they were
     * released.
     */
    private void cleanDownloadObjectBySource(int source, String accountName) {
        if (accountName == null) {
            accountName = new String(ACCOUNT_NULL);
        }

        checkObjectDownloader();
        // Both downloaders receive the same source and key, so their per-account state is removed
        // together.
        sObjectDownloader.deleteAccount(source, accountName);

        checkHighPiorityDownloader();
        sHighPiorityDownloader.deleteAccount(source, accountName);
    }

    /**
     * Fetches five engine singletons with the service context and stores each under its source bit
     * as a string. The typed fields keep direct references for the login and logout shortcuts in
     * onHandleWork.
     */
    private void initEngines() {
        mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();

        mFacebookDispatcher = FacebookDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(SOURCE_FACEBOOK), mFacebookDispatcher);

        mFlickDispatcher = FlickrDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(SOURCE_FLICKR), mFlickDispatcher);

        mSylelinDispatcher = SylelinDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(SOURCE_SYLELIN), mSylelinDispatcher);

        mTwitterDispatcher = TwitterDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(SOURCE_TWITTER), mTwitterDispatcher);

        mGooglePlusDispatcher = GooglePlusApi.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(SOURCE_GOOGLEPLUS), mGooglePlusDispatcher);
    }

    /**
     * For sources that support several accounts, queues one profile update per stored account
     * name. All other sources are ORed into one mask and checked once under ACCOUNT_SINGLE. For
     * example, single-account sources 1, 2 and 16 would give mask 19, handled by one update task.
     * NO_TRIGGER means none of these updates broadcast.
     */
    private void checkAllSourceProfile() {
        int source = SOURCE_NULL;
        ArrayList<String> multi_account_names;
        for (int i = 0; i < SocialNetworkSource.SOURCE_ARRAY.length; i++) {
            int itemSource = SocialNetworkSource.SOURCE_ARRAY[i];
            if (MultiAccountManager.isSourceSupportMultiAccount(itemSource)) {
                multi_account_names = MultiAccountManager.getMultiAccountName(mContext, itemSource);
                if (multi_account_names != null && !multi_account_names.isEmpty()) {
                    for (String accountName: multi_account_names) {
                        updateMyProfile(itemSource, accountName, NO_TRIGGER);
                    }
                }
            } else {
                source |= itemSource;
            }
        }

        // The check is keyed by ACCOUNT_SINGLE, so a cached single-account profile suppresses the
        // update for the whole mask.
        checkCurrentProfilesIsExist(source, ACCOUNT_SINGLE, NO_TRIGGER);
    }

    /**
     * The synchronized lazy creation returns the shared map. Callers still lock the service around
     * get, put and remove because HashMap is not thread-safe.
     */
    private synchronized HashMap<String, SocialNetworkUser> getSocialNetworkProfiles() {
        if (mSocialNetworkCurrentProfiles == null)
            mSocialNetworkCurrentProfiles = new HashMap<String, SocialNetworkUser>();
        return mSocialNetworkCurrentProfiles;
    }

    /**
     * The monitor is held only for the lookup. The update itself is queued outside the lock.
     */
    private void checkCurrentProfilesIsExist(int source, String accountName, int trigger_from) {
        SocialNetworkUser user;
        synchronized (this) {
            user = getSocialNetworkProfiles().get(accountName);
        }
        if (user == null) {
            updateMyProfile(source, accountName, trigger_from);
        }
    }

    /**
     * A null account becomes ACCOUNT_SINGLE. Google+ names go through getAccountIDByUnknowID, and
     * any other source keeps the name as given. The result is the account key passed to the object
     * downloader.
     */
    private String convertIdtoAccountNameIfNeeded(int source, String account) {
        String result = null;
        if (account != null) {
            switch (source) {
                case SOURCE_GOOGLEPLUS:
                    result = mGooglePlusDispatcher.getAccountIDByUnknowID(account);
                    break;
                default:
                    result = account;
            }
        } else {
            result = ACCOUNT_SINGLE;
        }
        return result;
    }

    /**
     * Maps four engine errors to fixed result codes, and any other error to 0. Every error except
     * UNKNOW_ERROR also queues a logout of that account. For example, TOKEN_EXPIRED returns 57617
     * and queues a logout, while UNKNOW_ERROR returns 57631 and leaves the account logged in.
     */
    private int convertEngineErrorCodeAndProcess(int source, ERROR_CODE error_code, String accountName) {
        int convert_error = 0;
        switch (error_code) {
            case UNAUTHORIZATION:
                convert_error = 57619;
                break;

            case PASSWORD_CHANGED:
                convert_error = 57618;
                break;
            case TOKEN_EXPIRED:
                convert_error = 57617;
                break;

            case UNKNOW_ERROR:
                convert_error = 57631;
                break;

            default:
                break;
        }

        if (error_code != ERROR_CODE.UNKNOW_ERROR) {
            logout(source, accountName);
        }
        return convert_error;
    }

    /**
     * Despite the log wording, nothing is thrown. A null object is logged and reported as false.
     */
    private boolean isObjectNotNull(int source, Object object, String method_name, String object_name) {
        if (object == null) {
            printNullPointerMsg(source, method_name, object_name);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A false result is logged with the method name, so the caller only has to pick a result code.
     */
    private boolean isEngineLogin(int source, String accountName, String method_name) {
        if (isLogin(source, accountName)) {
            return true;
        } else {
            printSourceNotLoginMsg(source, accountName, method_name);
            return false;
        }
    }

    /**
     * The label is the source's name, the raw number when no name is found, or "SourceMask" when a
     * name exists but checkInputMaskIsSingle says the value is not a single source.
     */
    private void printNullPointerMsg(int source, String method_name, String object_name) {
        String source_string = SocialNetworkSource.getSourceString(source);
        if (source_string == null) {
            source_string = String.valueOf(source);
        } else if (!SocialNetworkSource.checkInputMaskIsSingle(source)) {
            source_string = "SourceMask";
        }
        com.teltario.server.snm.utils.LogUtils.e(TAG + "-Err", method_name + " catch NullPointException in " + object_name
                + "(" + source_string + ")");
    }

    /**
     * Only the Google+ message includes the account name.
     */
    private void printSourceNotLoginMsg(int source, String account, String method_name) {
        String source_string = SocialNetworkSource.getSourceString(source);
        if (source == SOURCE_GOOGLEPLUS){
            com.teltario.server.snm.utils.LogUtils.e(TAG + "-Err", method_name + " catch Error: " + source_string
                    + "account " + account + " is not login.");
        }else {
            com.teltario.server.snm.utils.LogUtils.e(TAG + "-Err", method_name + " catch Error: " + source_string + " is not login.");
        }
    }

    /**
     * Stores the source and the varargs array given to the constructor, so the anonymous run
     * bodies can read them by index. Each subclass defines what each params slot holds.
     */
    public abstract class MyRunnable<K, Params> implements Runnable {
        protected Integer source;
        protected Params[] params;

        public MyRunnable(Integer source, Params... param) {
            super();
            this.source = source;
            this.params = param;
        }
    }

    /**
     * The whole logout runs as a pool task. This method returns as soon as the task is queued, or
     * at once without running it if the pool is shut down.
     */
    private void logout(int source, String accountName) {
        executeRunnable(new MyRunnable<Integer, String>(source, accountName) {
            @Override
            public void run() {
                // params[0] is the account name passed to logout.
                String account = params[0];
                if (checkNetworkState()) {
                    // With no network, no engine work happens and only a failure code is
                    // broadcast.
                    SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
                    if (isObjectNotNull(source, operation, "logout", "operation")) {
                        if (isObjectNotNull(source, account, "logout", "accountName")) {
                            com.teltario.server.snm.utils.LogUtils.d(TAG, "Logout : " + account);
                            // Non-Google+ names go through TransitDataManager.wrapAccountName. The
                            // resulting name is then used for the engine logout, the stored-data
                            // delete, cache removal, downloader cleanup, gallery sync and the
                            // broadcast.
                            if (source != SOURCE_GOOGLEPLUS) {
                                account = TransitDataManager.wrapAccountName(mContext, source, account);
                            }
                            operation.logout(account);

                            // A failed delete is only logged, and the cache, downloader and
                            // gallery cleanup still run.
                            try {
                                com.teltario.server.snm.utils.LogUtils.d(TAG, "Delete DB account=" + account + " | source=" + source);
                                TransitDataManager.deleteAccount(mContext, source, account);
                            } catch (TransitDataException e) {
                                e.printStackTrace();
                            }

                            // Locks the outer service, the same monitor the synchronized methods
                            // use.
                            synchronized (SocialNetworkAccountService.this) {
                                getSocialNetworkProfiles().remove(account);
                            }

                            cleanDownloadObjectBySource(source, account);

                            // Runs after operation.logout, so the engine reports logged out and
                            // syncGalleryDB deletes the matching row.
                            syncGalleryDB(source, account, "ipc logout");
                        }
                        // Sent whenever an engine was found, including when the account was null
                        // and the cleanup above was skipped. 1 is also the code updateMyProfile
                        // reports for success.
                        broadcastLogoutCallback(source, account, 1);
                    }
                } else {
                    // Replaces null so that subscribers receive a non-null account in the failure
                    // broadcast.
                    if (account == null) {
                        account = ACCOUNT_NULL;
                    }
                    broadcastLogoutCallback(source, account, 57346);
                }
            }
        });
        // Logged on the calling thread right after queuing, before the task has run.
        com.teltario.server.snm.utils.LogUtils.d(TAG, "logout");
    }

    /**
     * Returns false when the source has no engine or the account is null. Otherwise it returns the
     * engine's own answer.
     */
    private boolean isLogin(int source, String account) {
        com.teltario.server.snm.utils.LogUtils.d(TAG, "isLogin");

        boolean result = false;
        SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
        if (this.isObjectNotNull(source, operation, "isLogin", "operation")) {
            if (this.isObjectNotNull(source, account, "isLogin", "accountName")) {
                result = operation.isLogin(account);
            }
        }
        return result;
    }

    /**
     * Queues the update task. Its outcome reaches callers only through the broadcasts chosen by
     * trigger_form.
     */
    private void updateMyProfile(int source, String accountName, int trigger_form) {
        executeRunnable(getUpdateMyProfileRunnable(source, accountName, trigger_form, "updateMyProfile"));
        com.teltario.server.snm.utils.LogUtils.d(TAG, "updateMyProfile, triggerFrom = " + trigger_form);
    }

    /**
     * params holds [accountName, trigger_from, method_name] in that order, and run reads them back
     * by index. The source comes from the MyRunnable field.
     */
    private MyRunnable<Integer, Object> getUpdateMyProfileRunnable(final int source,
                                                                   final String accountName,
                                                                   final int trigger_from,
                                                                   final String method_name) {
        return new MyRunnable<Integer, Object>(source, accountName,
                trigger_from, method_name) {
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),
                        source,
                        SNSTracker.TRACKER.SERVICE_API.name(),
                        "updateMyProfile(int source, String accountName, int triggerFrom)");
                // The int was boxed to Integer when stored in the Object array and is unboxed
                // here.
                int trigger_from = (int) params[1];
                String method_name = (String) params[2];
                // With no network, only UPDATE_PROFILE gets a response: code 57346 for every
                // source in the mask. ADD_ACCOUNT and NO_TRIGGER send nothing.
                if (checkNetworkState()) {
                    // A missing or empty engine map ends the task with no broadcast for any
                    // trigger.
                    if (!isObjectNotNull(SOURCE_ALL, mSocialNetworkEngines, method_name, "mSocialNetworkEngines")
                            || mSocialNetworkEngines.isEmpty()) {
                        return;
                    }

                    ArrayList<ResponseBoolean> resultList = new ArrayList<ResponseBoolean>();
                    UpdateResponse updateResponse = new UpdateResponse();
                    // Walks every known source and skips those whose bits are not all set in
                    // source. A single-source call therefore processes one entry, while a mask
                    // processes several with the same account name.
                    for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                        int updateSource = SocialNetworkSource.SOURCE_ARRAY[i];
                        if ((source & updateSource) != updateSource) {
                            continue;
                        }
                        SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(updateSource));
                        // A source without an engine is logged and skipped entirely. It adds no
                        // result entry and sends no broadcast.
                        if (isObjectNotNull(updateSource, operation, method_name, "operation")) {
                            String accountName = (String)params[0];
                            int resultCode;
                            // Result codes follow the path taken. 1 means stored and cached. 60929
                            // means conversion failed, and 60930 means storing failed. 60931 means
                            // no profile came back, either because the engine threw or returned
                            // null. 57347 means the engine reports the account is not logged in.
                            if (isEngineLogin(updateSource, accountName, method_name)) {
                                SNSUser user = null;
                                try {
                                    // On SNSException the error may queue a logout, and user stays
                                    // null, which leads to 60931 below.
                                    user = operation.getMyProfile(accountName);
                                } catch (SNSException e) {
                                    convertEngineErrorCodeAndProcess(updateSource, e.getCode(), accountName);
                                    e.printStackTrace();
                                }
                                if (isObjectNotNull(updateSource, user, method_name, "user")) {
                                    try {
                                        // The profile is cached only after transitUser succeeds.
                                        // It is cached under the account name the converted user
                                        // carries, which is also the key
                                        // checkCurrentProfilesIsExist and logout use.
                                        SocialNetworkUser socialNetworkUser = Converter.convertUser(user);
                                        AccountWrapper.wrapMyProfile(updateSource, socialNetworkUser, accountName);
                                        TransitDataManager.transitUser(mContext, socialNetworkUser);
                                        synchronized (SocialNetworkAccountService.this) {
                                            getSocialNetworkProfiles().put(socialNetworkUser.getAccountName(), socialNetworkUser);
                                        }

                                        // The object downloader is recreated here if onDestroy
                                        // released it. The user is queued under the key from
                                        // convertIdtoAccountNameIfNeeded.
                                        checkObjectDownloader();
                                        if (socialNetworkUser != null && sObjectDownloader != null) {
                                            sObjectDownloader.add(socialNetworkUser, convertIdtoAccountNameIfNeeded(updateSource, accountName));
                                        }

                                        resultCode = 1;
                                    } catch (ConvertDataException e) {
                                        resultCode = 60929;
                                        e.printStackTrace();
                                    } catch (TransitDataException e) {
                                        resultCode = 60930;
                                        e.printStackTrace();
                                    }
                                } else {
                                    resultCode = 60931;
                                }
                            } else {
                                resultCode = 57347;
                            }

                            resultList.add(new ResponseBoolean(updateSource, resultCode));
                            // Each source's result is sent as soon as that source is done, before
                            // the remaining sources run.
                            if (trigger_from == UPDATE_PROFILE) {
                                broadcastUpdateCallback(updateSource, 257,
                                        resultCode, updateResponse);
                            } else if (trigger_from == ADD_ACCOUNT) {
                                broadcastLoginCallback(updateSource, accountName, resultCode);
                            }
                        }
                    }
                    // The summary broadcast uses SOURCE_ALL with code 2 and carries one entry per
                    // processed source. The per-source update broadcasts above were sent before
                    // this list was attached.
                    updateResponse.setAllToList(resultList);
                    if (trigger_from == UPDATE_PROFILE) {
                        broadcastUpdateCallback(SOURCE_ALL, 257,
                                2, updateResponse);
                    }
                } else if (trigger_from == UPDATE_PROFILE) {
                    broadcastUpdateCallbackWithError(source, 257,
                            57346);
                }
            }
        };
    }

    /**
     * Starts the engine's login flow with an empty account name. A failed attempt is only logged.
     */
    private void loginFB() {
        mFacebookDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "LoginListener- FB onLoginSuccess");
                // On success the profile is fetched on a new plain thread rather than the pool,
                // and its returned value is not used. If getMyProfile throws, the gallery sync is
                // skipped.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mFacebookDispatcher.getMyProfile("");

                            syncGalleryDB(SOURCE_FACEBOOK, ACCOUNT_SINGLE, "loginFB");
                        } catch (SNSException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoginFail(int source, int errorCode, String message) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "LoginListener- FB onLoginFail");
            }
        });
    }

    /**
     * A failed login logs out the empty-name account whenever the engine still reports it logged
     * in, so the failure does not leave it logged in.
     */
    private void loginTwitter() {
        mTwitterDispatcher.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "LoginListener-Twitter onLoginSuccess");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String message) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "LoginListener-Twitter onLoginFail");
                if (mTwitterDispatcher.isLogin("")) {
                    mTwitterDispatcher.logout("");
                }
            }
        });
    }

    /**
     * Same flow as loginTwitter, using the Sylelin engine.
     */
    private void loginSylelin() {
        mSylelinDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "LoginListener-Sylelin onLoginSuccess");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String message) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "LoginListener-Sylelin onLoginFail");
                if (mSylelinDispatcher.isLogin("")) {
                    mSylelinDispatcher.logout("");
                }
            }
        });
    }

    /**
     * Single-account sources are logged out under the ACCOUNT_SINGLE name.
     */
    private void logout(int source) {
        com.teltario.server.snm.utils.LogUtils.d(TAG, "logout source " + source);
        logout(source, SocialNetworkAccountService.ACCOUNT_SINGLE);
    }

    /**
     * A null or empty name is ignored. In that case no logout task is queued and nothing is
     * broadcast.
     */
    private void logoutGoogle(String accountName) {
        if(LogUtils.DEBUG) {
            com.teltario.server.snm.utils.LogUtils.d(TAG, "logout google account : " + accountName);
        }else {
            com.teltario.server.snm.utils.LogUtils.d(TAG, "logout google account.");
        }
        if (!TextUtils.isEmpty(accountName)) {
            logout(SOURCE_GOOGLEPLUS, accountName);
        }
    }

    /**
     * Aligns the gallery provider's row for one source with the engine's login state. If the
     * account is logged in and no matching row exists, a row is inserted. If it is logged out and
     * a row exists, the row is deleted. In every other case nothing changes. A source with no
     * engine counts as logged out.
     */
    private void syncGalleryDB(int source, String accountName, String from) {
        String account_manager_name = accountName;

        boolean isLogin = false;
        String accountType = getAccontType(source);

        String whereStatement = "cloud_type" + " = ?";
        // Reads the field once so the null check and the lookup use the same map.
        HashMap<String, SocialNetworkOperation> mSocialNetworkEngines = this.mSocialNetworkEngines;
        if (mSocialNetworkEngines != null) {
            SocialNetworkOperation socialNetworkOperation = mSocialNetworkEngines.get(String.valueOf(source));
            if (socialNetworkOperation != null) {
                isLogin = socialNetworkOperation.isLogin(accountName);
            }
        }

        String[] args;
        // Google+ rows are matched by type and account name. Other sources match by type only, and
        // their inserted account_name comes from AccountManager.
        if (source == SOURCE_GOOGLEPLUS) {
            whereStatement += " AND account_name = ?";
            args = new String[] { accountType, accountName };
        } else {
            account_manager_name = getAccountManagerDetail(source, accountType);
            args = new String[] { accountType };
        }

        Cursor cloudStateCs = null;
        boolean isStateExisted = false;
        try {
            cloudStateCs = getContentResolver().query(Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table"), null, whereStatement, args, null);
            // Only the presence of matching rows matters. The cursor is closed in finally even if
            // getCount throws.
            isStateExisted = cloudStateCs != null && cloudStateCs.getCount() > 0;
        } finally {
            if (cloudStateCs != null) {
                cloudStateCs.close();
            }
        }

        try {
            if (isLogin) {
                if (!isStateExisted) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("cloud_type", accountType);
                    contentValues.put("account_name", account_manager_name);
                    getContentResolver().insert(Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table"), contentValues);
                }
            } else {
                if (isStateExisted) {
                    getContentResolver().delete(Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table"), whereStatement, args);
                }
            }
        } catch (Exception e) {
            // ContentResolver throws IllegalArgumentException when no provider handles the URI.
            // That case is logged as a missing gallery database, while other failures print their
            // stack trace.
            if (e instanceof IllegalArgumentException) {
                com.teltario.server.snm.utils.LogUtils.e(TAG + "-Err", "Gallery DB not found!");
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a single source bit to its account type string. Masks, SOURCE_NULL and unknown values
     * return null.
     */
    private String getAccontType(int aPISource) {
        String type = null;
        switch (aPISource) {
            case SOURCE_FACEBOOK:
                type = new String("com.facebook.auth.login");
                break;
            case SOURCE_FLICKR:
                type = new String("com.teltario.zenui.account.flickr");
                break;
            case SOURCE_SYLELIN:
                type = new String("com.teltario.zenui.account.sylelin");
                break;
            case SOURCE_TWITTER:
                type = new String("com.teltario.zenui.account.twitter");
                break;
            case SOURCE_GOOGLEPLUS:
                type = new String("com.google");
                break;
            case SOURCE_LINKEDIN:
                type = new String("com.teltario.zenui.account.linkedin");
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Returns the account name only when exactly one account of the type exists. Zero or several
     * accounts are logged and give null. Google+ or a null type returns null without any lookup.
     */
    private String getAccountManagerDetail(int aPISource, String accountType) {
        if (aPISource != SOURCE_GOOGLEPLUS) {
            AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
            if (accountType != null) {
                Account[] accounts = accountManager.getAccountsByType(accountType);
                if (accounts.length > 1) {
                    com.teltario.server.snm.utils.LogUtils.e(TAG, "MultiAccount detected in " + SocialNetworkSource.getSourceString(aPISource));
                } else if (accounts.length == 1) {
                    return accounts[0].name;
                } else {
                    com.teltario.server.snm.utils.LogUtils.e(TAG, "No account in " + SocialNetworkSource.getSourceString(aPISource));
                }
            }
        }
        return null;
    }

    /**
     * shutdownNow interrupts running pool tasks and drops queued ones. The downloaders are then
     * released before the engines, whose release is called once for each engine found.
     */
    @Override
    public void onDestroy() {
        com.teltario.server.snm.utils.LogUtils.d(TAG, "onDestroy");
        mLoginListener = null;
        super.onDestroy();
        if (mThreadPoolExecutor != null) {
            mThreadPoolExecutor.shutdownNow();
        }
        mThreadPoolExecutor = null;
        releaseDownloader();
        releaseEngines();
    }

    /**
     * Processes nothing unless the action matches and every permission in
     * Constants.AZS_PERMISSIONS is granted. One missing permission aborts the whole batch.
     * Operations then run in list order: logins start engine flows directly, and logouts queue
     * pool tasks.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null && intent.getAction().equals("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION")) {
            for (String permission : Constants.AZS_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    com.teltario.server.snm.utils.LogUtils.d(TAG, "Need permission:" + permission);
                    return;
                }
            }
            ArrayList<AccountOperation> operationList = intent.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");
            for (AccountOperation operation : operationList) {
                com.teltario.server.snm.utils.LogUtils.d(TAG, "onHandleWork- operation=" + operation);
                switch (operation) {
                    case SYLELIN_LOGIN:
                        loginSylelin();
                        break;
                    case TWITTER_LOGIN:
                        loginTwitter();
                        break;
                    case FB_LOGIN:
                        loginFB();
                        break;

                    case GOOGLE_LOGOUT:
                        // The name comes from a separate extra, so every GOOGLE_LOGOUT in one list
                        // uses the same account.
                        String accountName = intent.getStringExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT");
                        logoutGoogle(accountName);
                        break;

                    case FB_LOGOUT:
                        logout(SOURCE_FACEBOOK);
                        break;

                    case FLICKR_LOGOUT:
                        logout(SOURCE_FLICKR);
                        break;

                    case LINKEDIN_LOGOUT:
                        logout(SOURCE_LINKEDIN);
                        break;

                    // The single-account engines for Twitter and Sylelin are logged out directly
                    // with an empty name first. The queued logout then does the cleanup and the
                    // broadcast.
                    case TWITTER_LOGOUT:
                        mTwitterDispatcher.logout("");
                        logout(SOURCE_TWITTER);
                        break;

                    case SYLELIN_LOGOUT:
                        mSylelinDispatcher.logout("");
                        logout(SOURCE_SYLELIN);
                        break;

                    default:
                        break;
                }
            }
        } else {
            com.teltario.server.snm.utils.LogUtils.d(TAG, "onHandleWork- intent is null or action is not account operation.");
        }
    }

    /**
     * The handler is unregistered before the downloader is stopped. Both fields are cleared so the
     * check methods can create new downloaders later.
     */
    private void releaseDownloader() {
        if (sObjectDownloader != null) {
            sObjectDownloader.unregisterDownloadHandler(mObjectDownloadHandler);
            sObjectDownloader.stopAndKillDownloader();
            sObjectDownloader = null;
        }

        if (sHighPiorityDownloader != null) {
            sHighPiorityDownloader.stopAndKillDownloader();
            sHighPiorityDownloader = null;
        }
    }

    /**
     * Calls release on each engine found under a SOURCE_ARRAY key. The map and the typed fields
     * keep their references.
     */
    private void releaseEngines() {
        if (mSocialNetworkEngines != null) {
            for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                SocialNetworkOperation operatiion = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                if (operatiion != null) {
                    operatiion.release();
                }
            }
        }
    }

    private void setStrictMode() {
    }

}
