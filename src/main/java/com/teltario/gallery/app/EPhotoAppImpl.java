/*
 * Acts as the process-wide application object: it lazily creates shared services (data manager,
 * caches, the stamp manager and a set of named thread pools) and holds values handed between
 * screens, such as multi-select paths, type bits, a launch bitmap, a saved bundle and an intent.
 * It binds two remote services, SNS through SocialNetworkManager with a bound listener and CFS
 * through a ServiceConnection. Callers waiting on either service push WaitDataCallback objects
 * onto two stacks, which are drained when a service connects or its login status is parsed. It
 * also pages media lists from a DMS: queryDMSContent sends a request with mMessenger as the reply
 * target, and IncomingHandler stores each page in the stamp manager and requests the next one
 * until the reported total is reached. onCreate initializes the utility singletons, reads the
 * face-detection preference, checks the AZS package state and schedules the background jobs.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.DLNA.DMC.DataStructure.DataItem;
import com.teltario.azs.version.checker.VersionChecker;
import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudDataFactory;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LoginStatusManager;
import com.teltario.gallery.cloud.SNS.CommentObserver;
import com.teltario.gallery.cloud.WaitDataCallback;
import com.teltario.gallery.common.ApiHelper;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.DownloadCache;
import com.teltario.gallery.data.ImageCacheService;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.provider.EPhotoStampManager;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.ui.DisableAppDialog;
import com.teltario.gallery.util.DMCUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.FPSManager;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.PlayToUtils;
import com.teltario.gallery.util.RemoteMediaUtils;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.gallery.util.UsageStatistics;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.constants.SocialNetworkAccount;
import com.teltario.socialnetwork.model.SocialNetworkListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class EPhotoAppImpl extends Application implements EPhotoApp {
    /**
     * Filled by initAZS from VersionChecker during onCreate, so these package names are null until
     * the application has been created.
     */
    public static String CFS_PACKAGE_NAME = null;
    public static String SNS_PACKAGE_NAME = null;
    /**
     * These account type strings start null and are resolved and cached by the matching static
     * getters near the end of the class on their first call.
     */
    public static String GOOGLE_ACCOUNT_TYPE = null;
    public static String FACEBOOK_ACCOUNT_TYPE = null;
    public static String FLICKR_ACCOUNT_TYPE = null;
    private static int sActiveActivities = 0;

    /**
     * Set by bindSNSService and cleared by unbindSNSService. Because the field is static, every
     * reader in the process sees the same manager.
     */
    private static SocialNetworkManager mSocialNetworkManager = null;
    private static LoginStatusManager mLoginStatusManager;

    /**
     * Written in onCreate and in bindCloudService, and read through the static isAZSAvailable;
     * volatile makes the latest write visible to readers on other threads.
     */
    private static volatile boolean mIsAZSAvailable = false;

    /**
     * Guards only the creation of mImageCacheService; the other lazy getters lock on the
     * application instance itself.
     */
    private Object mLock = new Object();
    private ThreadPool mEventConnectThreadPool;
    private ThreadPool mLocationThreadPool;
    private ThreadPool mFeatureThreadPool;
    private ThreadPool mLargeSizeThreadPool;
    private ThreadPool mFaceDetectThreadPool;
    private ThreadPool mThreadPool;
    private DataManager mDataManager;
    private ImageCacheService mImageCacheService;
    private CommentObserver mCommentObserver;
    private PlayFromDataListener mPlayFromDataListener;
    private PlayFromActivity mPlayFromActivity;
    private Messenger mDMCService;
    /**
     * The last query parameters, stored by queryDMSContent so the handler can request the next
     * page and refreshDMSContent can restart the same query from index 0.
     */
    private int mMime;
    private String mDms;
    private int mSort;
    /**
     * While true, the handler still stores an incomplete page but neither requests the next page
     * nor notifies the listener.
     */
    private boolean isSearching;
    private Intent mIntent;
    private final String DATE_TIME_PREF = "date_time_pref";
    private final String SHOW_DATE_TIME = "show_date_time";
    /**
     * The application context, set in onCreate and returned by getAppContext. checkAZSAppState and
     * the cloud data factory read it, so it is null for any caller that runs before onCreate.
     */
    private static Context context;
    private EPhotoStampManager mEPhotoStampManager;
    private boolean mFaceDetection;
    private Bundle mSavedInstance;

    /**
     * Callbacks waiting on SNS. The setSNS callback methods push onto this stack, and
     * refreshSNSData and bindSNSService pop from it, so the newest callback runs first and each
     * one runs at most once per drain.
     */
    private Stack<WaitDataCallback> mSNSCbs = new Stack<WaitDataCallback>();

    /**
     * After a failed bind it rebinds, up to 10 times in a row. A successful bind resets the count
     * and refreshes the SNS data, which releases every waiting SNS callback.
     */
    private SocialNetworkListener.OnServiceBoundListener mSNSBoundListener = new SocialNetworkListener.OnServiceBoundListener() {
        // Counts consecutive failures. After ten failures the eleventh one only logs; a success
        // sets the count back to 0, so a later run of failures gets ten more attempts.
        private int retry = 0;

        @Override
        public void onServiceBoundFailed() {
            Log.d("EphotoAppImpl", "SNS onServiceBoundFailed");
            if (retry < 10) {
                retry++;
                bindSNSService();
            }
        }

        @Override
        public void onServiceBoundSuccess() {
            retry = 0;
            Log.d("EphotoAppImpl", "SNS onServiceBoundSuccess");
            refreshSNSData();
        }
    };

    /**
     * Messenger to the CFS service. It is non-null only while connected, which is what
     * setCFSServiceCallback and isCFSServiceAvailable test.
     */
    public Messenger mCloudService = null;

    private Stack<WaitDataCallback> mCFSCbs = new Stack<WaitDataCallback>();
    /**
     * Tells bindCFSService whether to bind again or just re-parse the CFS status; set on connect
     * and cleared on disconnect and unbind.
     */
    private volatile boolean mIsCFSBound = false;

    private DownloadCache mDownloadCache;
    private ServiceConnection mCFSRemoteConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service becomes usable before refreshCFSData runs, so callbacks released by that
            // refresh can already send through mCloudService.
            mCloudService = new Messenger(service);
            mIsCFSBound = true;

            Log.d("EphotoAppImpl", "CFS onServiceConnected");
            refreshCFSData();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("EphotoAppImpl", "CFS onServiceDisconnected");
            mCloudService = null;
            mIsCFSBound = false;
            // Rebinds straight away, so a dropped connection is requested again without any caller
            // acting. An explicit unbindService does not reach this method, so unbindCFSService
            // does not trigger a rebind.
            BindCFSService();
        }
    };

    /**
     * Parses the SNS login status from the current manager and rebuilds the cloud data. It adds
     * cloud sources only if the data manager already exists, then runs and discards every waiting
     * SNS callback. It is called on a successful bind, and also when AZS is unavailable so that
     * waiters are still released.
     */
    public void refreshSNSData() {
        getLoginStatusManager().parseSNSStatus(mSocialNetworkManager, this);
        getCloudDataFactory().refreshCloudData(this);
        // Reads the field instead of calling getDataManager, so a refresh never creates the data
        // manager as a side effect.
        if (mDataManager != null) mDataManager.addCloudSources();

        int SNSCbsSize = mSNSCbs.size();
        Log.d("EphotoAppImpl", "setSNSServiceCallback mSNSCbs.size = " + SNSCbsSize);
        while (!mSNSCbs.empty()) {
            mSNSCbs.pop().onDataGot();
        }
    }

    /**
     * Same steps as refreshSNSData for the CFS side, except that it has no data-manager step. It
     * runs on service connect and when AZS is unavailable.
     */
    public void refreshCFSData() {
        getLoginStatusManager().parseCFSStatus();
        getCloudDataFactory().refreshCloudData(this);

        int CFSCbsSize = mCFSCbs.size();
        Log.d("EphotoAppImpl", "setCFSServiceCallback mCFSCbs.size = " + CFSCbsSize);
        while (!mCFSCbs.empty()) {
            mCFSCbs.pop().onDataGot();
        }
    }

    private boolean isContentFlag = false;
    /**
     * Defaults to 3 until setTypeBits is called; this class only stores the value and returns it
     * from isTypeBits.
     */
    private int mTypeBits = 3;
    private ArrayList<Path> mMultiSelectUris = null;
    private int mMultiSelectCount = 0;
    private Bitmap mPhotoPageBitmap = null;
    private int mActionSelectedIndex = 7;
    /**
     * Set by enterPhotoWall and cleared by refreshDMSContent or by the handler once it opens the
     * photo wall. While set, results open the photo wall instead of calling queryDataBack.
     */
    private boolean mEnterPhotoWall = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the AsyncTask class is loaded on this thread before any other initializer
        // can touch it.
        initializeAsyncTask();
        EPhotoUtils.initialize(this);
        PlayToUtils.initialize(this);
        RemoteMediaUtils.initialize(this);
        UsageStatistics.initialize(this);
        MediaSetUtils.initialize(this);
        com.teltario.gallery.util.StorageEntry.updateStorageVolumes(this);
        // Must come before initAZS, because checkAZSAppState looks up the package through this
        // static field rather than through its argument.
        context = getApplicationContext();
        // Caches the persisted face-detection switch, defaulting to false. setOpenFaceDetection
        // later updates both the preference and this field.
        mFaceDetection = getSharedPreferences("face_det_thumbnail_pref", Context.MODE_PRIVATE)
                .getBoolean("open_face_det", false);
        initAZS(context);
        // Thumbnail sizes are derived from the metrics of the default display.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        Resources r = getResources();
        EPhotoUtils.initializeThumbnailSizes(dm, r);
        // The background jobs whose first schedule nothing else makes; each keeps its own checks.
        com.teltario.gallery.util.BackgroundInferenceJob.register(this);
        com.teltario.gallery.util.NewPictureInferenceJob.register(this);
        com.teltario.gallery.searchengine.SearchEngineJob.scheduleSearchJob(this);
        com.teltario.gallery.util.InstalledAppInferenceJob.scheduleJob(this);
        // The panorama table that the panorama album and the image survey read.
        if (com.teltario.gallery.util.PanoramaUtils.isPanorama360Supported()
                && EPhotoUtils.hasStoragePermission(this)) {
            getThreadPool().submit(new com.teltario.gallery.util.PanoramaScanner(this));
        }
    }

    /**
     * Resolves the SNS and CFS package names, then records whether the AZS package is enabled,
     * without showing any dialog.
     */
    private void initAZS(Context context) {
        SNS_PACKAGE_NAME = VersionChecker.getSNSPackage(context);
        CFS_PACKAGE_NAME = VersionChecker.getCFSPackage(context);
        Log.d("EphotoAppImpl", "SNS_PACKAGE_NAME=" + SNS_PACKAGE_NAME + ", CFS_PACKAGE_NAME="
                + CFS_PACKAGE_NAME);
        AZSVersionCheckForInit(context);
    }

    /**
     * Maps the result of VersionChecker.checkVersion. Codes 1 and 2 pass on to the enabled check,
     * which may show DisableAppDialog. Codes 0 and 4 prepare the AZS update intent, and code 3
     * prepares an update intent for the calling app's own package. Every code other than 1 and 2
     * shows the version popup and returns false. For example, code 3 builds the market URI from
     * activity.getPackageName().
     */
    public static boolean AZSVersionCheck(final Activity activity) {

        boolean isOk = false;
        int versionCode = VersionChecker.checkVersion(activity);

        String marketPackageName = null;
        Intent marketIntent = null;

        if (versionCode == 0) {
            marketPackageName = "com.teltario.server.azs";
            marketIntent = VersionChecker.getAZSUpdateIntent();

        } else if (versionCode == 3) {
            marketPackageName = activity.getPackageName();
            marketIntent = VersionChecker.getClientUpdateIntent(activity.getPackageName());

        } else if (versionCode == 4) {
            marketPackageName = "com.teltario.server.azs";
            marketIntent = VersionChecker.getAZSUpdateIntent();

        } else if (versionCode == 2) {
            isOk = true;

        } else if (versionCode == 1) {
            isOk = true;
        }

        if (!isOk) {
            // The market URI is only logged. marketIntent is reassigned above, so a final copy is
            // needed before the anonymous listener can capture it.
            final Uri marketUri = Uri.parse("market://details?id=" + marketPackageName);
            final Intent temp = marketIntent;

            VersionChecker.popupVersionResult(activity, versionCode,
                    new VersionChecker.OnDialogEventListener() {
                        @Override
                        public void onNagativeClick(int arg0) {
                            Log.d("EphotoAppImpl", "Version checker dialog is cancel");
                        }

                        @Override
                        public void onPositiveClick(int arg0) {
                            Log.d("EphotoAppImpl",
                                    "Version checker dialog is ok: " + marketUri);
                            activity.startActivity(temp);
                        }
                    });

        } else {
            // Passes true, so a disabled AZS package also shows DisableAppDialog on the given
            // activity before false is returned.
            isOk = checkAZSAppState(true, activity);
        }

        return isOk;
    }

    public static boolean isAZSAvailable() {
        return mIsAZSAvailable;
    }

    // call once in onCreate
    public void AZSVersionCheckForInit(Context context) {
        // Passes checkState false to checkAZSAppState, so no dialog is shown at startup; the flag
        // records only whether the AZS package is enabled.
        VersionChecker.checkVersion(context);
        mIsAZSAvailable = checkAZSAppState(false, context);
    }

    /**
     * Returns false when the AZS package is disabled and true otherwise. The lookups use the
     * static application context, while the argument is used only as the owner of the dialog, so
     * onCreate must already have set context.
     */
    private static boolean checkAZSAppState(boolean checkState, Context activity) {
        boolean isOk = true;
        String packageName = "com.teltario.server.azs";
        if (EPhotoUtils.isAppDisabled(context, packageName)) {
            String appName = EPhotoUtils.getAppName(context, packageName);
            if (checkState) {
                new DisableAppDialog(activity, appName).show();
            }
            isOk = false;
        }

        return isOk;
    }

    // dmc
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("EphotoAppImpl", "IncomingHandler, msg.what= " + msg.what);
            Bundle bundle = msg.getData();

            if (bundle != null) {
                switch (msg.what) {
                    // For code 720, error details are logged if present and the loading dialog of
                    // the play-from activity is closed.
                    case 720:
                        Log.e("EphotoAppImpl", "DMC_FEEDBACK_ERROR");
                        int ERRcode = bundle.getInt("key_error_code", -1);
                        Log.e("EphotoAppImpl", "ERRcode=" + ERRcode);

                        String ERRmsg = bundle.getString("key_error_message", null);
                        if (ERRmsg != null) {
                            Log.e("EphotoAppImpl", "ERRmsg=" + ERRmsg);
                        }

                        String uuid = bundle.getString("key_device_uuid", null);
                        if (uuid != null) {
                            Log.e("EphotoAppImpl", "uuid=" + uuid);
                        }

                        String mimetype = bundle.getString(
                                "key_renderer_playingitem_mimetype", null);
                        if (mimetype != null) {
                            Log.e("EphotoAppImpl", "mimetype=" + mimetype);
                        }

                        mPlayFromActivity.hideLoadingDialog();
                        break;
                    // For code 204, a page of search results arrives. On L preview and later the
                    // items are read as Bundles; otherwise they are read as DataItem parcelables.
                    case 204:
                        if (ApiHelper.AT_LEAST_L_PREVIEW)
                            getFeedBackSearchResultForL(bundle);
                        else
                            getFeedBackSearchResultOriginal(bundle);
                        break;
                    case 201:
                        Log.w("EphotoAppImpl", "update DMS list");
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }

        private void getFeedBackSearchResultOriginal(Bundle bundle) {
            // The DataItem parcelables come from another process, so the bundle needs this class
            // loader to unmarshal them.
            bundle.setClassLoader(DataItem.class.getClassLoader());
            Log.i("EphotoAppImpl", "getFeedBackSearchResultOriginal, get content list from DLNA server");
            int startIndex = bundle.getInt("key_content_start_index", -1);
            int resultCount = bundle.getInt("key_content_result_count", -1);
            int totalMatch = bundle.getInt("key_content_total_matches", -1);
            Log.i("EphotoAppImpl", "DMS_FEEDBACK_SEARCH_RESULT, startIndex = " + startIndex
                    + ", resultCount = " + resultCount + ", totalMatch = " + totalMatch);
            ArrayList<DataItem> mListItem = new ArrayList<DataItem>();
            mListItem = (ArrayList<DataItem>)bundle.getParcelableArrayList("key_content_itemlist").clone();

            ArrayList<DataItem> tempList = mListItem;
            getEPhotoStampManager().addPlayFromDataList(tempList);
            // Paging uses pages of 10 from queryDMSContent. With total 25, the page at 0 with 10
            // results requests 10, and the page at 10 requests 20. The page at 20 with 5 results
            // gives 20 + 5 = 25, which is not greater than 25, so it takes the completed branch.
            if (totalMatch > startIndex + resultCount) {
                String accessDMSUUID = DMCUtils.getAccessDMSUUID();
                if (!isSearching) {
                    // Follow-up pages pass sort 0, and queryDMSContent also stores that 0 in
                    // mSort.
                    queryDMSContent(mMime, 0, accessDMSUUID, startIndex + resultCount);
                    // If the photo wall is pending, the first page opens it at once while the
                    // remaining pages keep arriving; every other page notifies the listener.
                    if (startIndex == 0 && mEnterPhotoWall) {
                        mPlayFromActivity.enterPhotoWall();
                        mEnterPhotoWall = false;
                    } else {
                        mPlayFromDataListener.queryDataBack();
                    }
                }
            } else {
                Log.e("EphotoAppImpl", "already query all data back");
                Log.w("EphotoAppImpl", "DMCDataItem list size = " + tempList.size());
                for (int i = 0; i < tempList.size(); i++) {
                    Log.i("EphotoAppImpl", "getUri=" + tempList.get(i).getUri());
                }

                if (mEnterPhotoWall) {
                    // An empty result shows a toast and closes the loading dialog, and
                    // mEnterPhotoWall stays set.
                    if (totalMatch == 0) {
                        Toast.makeText(mPlayFromActivity, R.string.no_content_to_display,
                                Toast.LENGTH_SHORT).show();
                        mPlayFromActivity.hideLoadingDialog();
                    } else {
                        mPlayFromActivity.enterPhotoWall();
                        mEnterPhotoWall = false;
                    }
                } else {
                    mPlayFromDataListener.queryDataBack();
                }
            }
        }

        /**
         * Same paging as the DataItem variant, but each item is a plain Bundle whose URI sits
         * under key_dataitem_uri, so no class loader needs to be set.
         */
        private void getFeedBackSearchResultForL(Bundle bundle) {
            Log.i("EphotoAppImpl", "getFeedBackSearchResultForL, get content list from DLNA server");
            int startIndex = bundle.getInt("key_content_start_index", -1);
            int resultCount = bundle.getInt("key_content_result_count", -1);
            int totalMatch = bundle.getInt("key_content_total_matches", -1);
            Log.i("EphotoAppImpl", "DMS_FEEDBACK_SEARCH_RESULT, startIndex = " + startIndex
                    + ", resultCount = " + resultCount + ", totalMatch = " + totalMatch);
            ArrayList<Bundle> mListItem = new ArrayList<Bundle>();
            mListItem = (ArrayList<Bundle>)bundle.getParcelableArrayList("key_content_itemlist").clone();

            ArrayList<Bundle> tempList = mListItem;
            getEPhotoStampManager().addPlayFromDataListForL(tempList);

            if (totalMatch > startIndex + resultCount) {
                String accessDMSUUID = DMCUtils.getAccessDMSUUID();
                if (!isSearching) {
                    queryDMSContent(mMime, 0, accessDMSUUID, startIndex + resultCount);
                    if (startIndex == 0 && mEnterPhotoWall) {
                        mPlayFromActivity.enterPhotoWall();
                        mEnterPhotoWall = false;
                    } else {
                        mPlayFromDataListener.queryDataBack();
                    }
                }
            } else {
                Log.e("EphotoAppImpl", "already query all data back");
                Log.w("EphotoAppImpl", "DMCDataItem list size = " + tempList.size());
                for (int i = 0; i < tempList.size(); i++) {
                    String uri = tempList.get(i).getString("key_dataitem_uri");
                    Log.i("EphotoAppImpl", "getUri = " + uri);
                }

                if (mEnterPhotoWall) {
                    if (totalMatch == 0) {
                        Toast.makeText(mPlayFromActivity, R.string.no_content_to_display,
                                Toast.LENGTH_SHORT).show();
                        mPlayFromActivity.hideLoadingDialog();
                    } else {
                        mPlayFromActivity.enterPhotoWall();
                        mEnterPhotoWall = false;
                    }
                } else {
                    mPlayFromDataListener.queryDataBack();
                }
            }
        }
    }

    /**
     * Sent as replyTo with every DMS query, so results come back to IncomingHandler.
     */
    Messenger mMessenger = new Messenger(new IncomingHandler());

    static public Context getAppContext() {
        return context;
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            // The source map is initialized before the manager is published. The method is
            // synchronized so concurrent first calls cannot create two managers.
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    public synchronized CommentObserver getCommentObserver() {
        if (mCommentObserver == null) {
            mCommentObserver = new CommentObserver(this);
        }
        return mCommentObserver;
    }

    @Override
    public ImageCacheService getImageCacheService() {
        // Locks on mLock rather than on the instance, so this getter does not wait on the other
        // synchronized lazy getters.
        synchronized (mLock) {
            if (mImageCacheService == null) {
                mImageCacheService = new ImageCacheService(getAndroidContext());
            }
            return mImageCacheService;
        }
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            // The general pool uses ThreadPool's no-argument constructor; the dedicated pools
            // below pass sizes and a thread name.
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public synchronized ThreadPool getLocationThreadPool() {
        if (mLocationThreadPool == null) {
            mLocationThreadPool = new ThreadPool(1, 1, "Event-Location-pool");
        }
        return mLocationThreadPool;
    }

    @Override
    public synchronized ThreadPool getEventConnectThreadPool() {
        if (mEventConnectThreadPool == null) {
            mEventConnectThreadPool = new ThreadPool(1, 1, "Event-Connect-pool");
        }
        return mEventConnectThreadPool;
    }

    @Override
    public synchronized ThreadPool getFeatureThreadPool() {
        if (mFeatureThreadPool == null) {
            mFeatureThreadPool = new ThreadPool(1, 1, "Feature-thread-pool");
        }
        return mFeatureThreadPool;
    }

    @Override
    public synchronized ThreadPool getLargeSizeThreadPool() {
        if (mLargeSizeThreadPool == null) {
            mLargeSizeThreadPool = new ThreadPool(1, 1, "Large-Size-thread-pool");
        }
        return mLargeSizeThreadPool;
    }

    @Override
    public synchronized ThreadPool getFaceDetectThreadPool() {
        if (mFaceDetectThreadPool == null) {
            mFaceDetectThreadPool = new ThreadPool(1, 1,
                    "Face-Detect-thread-pool");
        }
        return mFaceDetectThreadPool;
    }

    /**
     * Drops the callbacks whose isSolid returns false from both waiting stacks. bindCloudService
     * calls it when AZS is unavailable, so only solid callbacks are released by the refreshes that
     * follow.
     */
    public void clearStatck() {
        clearFluidCallback(mCFSCbs);
        clearFluidCallback(mSNSCbs);
    }

    /**
     * Keeps the solid callbacks in their original order by popping through a temporary stack and
     * back. With A solid, B not and C solid from bottom to top, C and then A go into temp, B is
     * dropped, and popping temp pushes A and then C back.
     */
    private void clearFluidCallback(Stack<WaitDataCallback> src) {
        Stack<WaitDataCallback> temp = new Stack<WaitDataCallback>();
        WaitDataCallback cb;

        if (src != null) {
            while (!src.isEmpty()) {
                cb = src.pop();
                if (cb.isSolid()) {
                    temp.push(cb);
                }
            }

            while (!temp.isEmpty()) {
                src.push(temp.pop());
            }
        }
    }

    /**
     * 64 × 1024 × 1024 bytes, which is 64 MiB.
     */
    private static final long DOWNLOAD_CACHE_SIZE = 64 * 1024 * 1024; // 64M

    @Override
    public synchronized DownloadCache getDownloadCache() {
        if (mDownloadCache == null) {
            File cacheDir = new File(getExternalCacheDir(), "download");
            if (!cacheDir.isDirectory()) {
                cacheDir.mkdirs();
            }
            if (!cacheDir.isDirectory()) {
                throw new RuntimeException("fail to create: " + cacheDir.getAbsolutePath());
            }
            mDownloadCache = new DownloadCache(this, cacheDir, DOWNLOAD_CACHE_SIZE);
        }
        return mDownloadCache;
    }


    // The activity last started; the pages and the album sets reach it through getCurrentActivity.
    private static Activity sCurrentActivity;

    public static void activityStarted(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void activityStopped(Activity activity) {
        // Clears only when the stopping activity is the current one. If A starts, B starts and
        // then A stops, the current activity stays B.
        if (sCurrentActivity == activity) {
            sCurrentActivity = null;
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    private ThreadPool mDecoderThreadPool;
    private ThreadPool mVideoThreadPool;
    private ThreadPool mIOThreadPool;
    private ThreadPool mSmartThreadPool;
    private ThreadPool mSceneThreadPool;
    private ThreadPool mSplendidThreadPool;
    private ThreadPool mLaunchAppThreadPool;
    private ThreadPool mSingleThreadPool;
    private FPSManager mFPSManager;

    @Override
    public synchronized ThreadPool getDecoderThreadPool() {
        if (mDecoderThreadPool == null) {
            // The decoder and video pools are built with 2, 2; the other named pools in this class
            // use 1, 1.
            mDecoderThreadPool = new ThreadPool(2, 2, "Decoder-thread-pool");
        }
        return mDecoderThreadPool;
    }

    @Override
    public synchronized ThreadPool getVideoThreadPool() {
        if (mVideoThreadPool == null) {
            mVideoThreadPool = new ThreadPool(2, 2, "Video-thread-pool");
        }
        return mVideoThreadPool;
    }

    @Override
    public synchronized ThreadPool getIOThreadPool() {
        if (mIOThreadPool == null) {
            mIOThreadPool = new ThreadPool(1, 1, "IO-thread-pool");
        }
        return mIOThreadPool;
    }

    @Override
    public synchronized ThreadPool getSmartThreadPool() {
        if (mSmartThreadPool == null) {
            mSmartThreadPool = new ThreadPool(1, 1, "Smart-thread-pool");
        }
        return mSmartThreadPool;
    }

    @Override
    public synchronized ThreadPool getSceneThreadPool() {
        if (mSceneThreadPool == null) {
            mSceneThreadPool = new ThreadPool(1, 1, "Scene-thread-pool");
        }
        return mSceneThreadPool;
    }

    @Override
    public synchronized ThreadPool getSplendidThreadPool() {
        if (mSplendidThreadPool == null) {
            mSplendidThreadPool = new ThreadPool(1, 1, "Splendid-thread-pool");
        }
        return mSplendidThreadPool;
    }

    @Override
    public synchronized ThreadPool getLaunchAppThreadPool() {
        if (mLaunchAppThreadPool == null) {
            mLaunchAppThreadPool = new ThreadPool(1, 1, "Launch-App-thread-pool");
        }
        return mLaunchAppThreadPool;
    }

    @Override
    public synchronized ThreadPool getSingleThreadPool() {
        if (mSingleThreadPool == null) {
            mSingleThreadPool = new ThreadPool(1, 1, "Single-thread-pool");
        }
        return mSingleThreadPool;
    }

    @Override
    public synchronized FPSManager getFPSManager() {
        if (mFPSManager == null) {
            mFPSManager = new FPSManager();
        }
        return mFPSManager;
    }

    private MediaStoreHelper.MediaScannerManager mMediaScannerManager;

    @Override
    public synchronized MediaStoreHelper.MediaScannerManager getMediaScannerManager() {
        if (mMediaScannerManager == null) {
            mMediaScannerManager = new MediaStoreHelper.MediaScannerManager();
        }
        return mMediaScannerManager;
    }

    /**
     * Forces AsyncTask's static initialization on the thread running onCreate. On older platform
     * versions, AsyncTask's internal handler is created during that initialization with the looper
     * of the loading thread.
     */
    private void initializeAsyncTask() {
        try {
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            // ignore
        }
    }

    @Override
    public synchronized EPhotoStampManager getEPhotoStampManager() {
        if (mEPhotoStampManager == null) {
            // Takes the shared instance from EPhotoStampManager.getInstance once and caches it;
            // the DMS result pages are added to it.
            mEPhotoStampManager = EPhotoStampManager.getInstance(this);
        }
        return mEPhotoStampManager;
    }

    public boolean isSNSReady() {
        return getLoginStatusManager().isSNSStatusAvailable();
    }

    /**
     * Runs the callback on the caller's thread at once if the SNS login status is already
     * available; otherwise it waits on mSNSCbs for the next drain.
     */
    public void setSNSStatusCallback(WaitDataCallback cb) {
        if (getLoginStatusManager() != null && getLoginStatusManager().isSNSStatusAvailable()) {
            cb.onDataGot();
        } else {
            mSNSCbs.push(cb);
        }
    }

    /**
     * Shares mSNSCbs with setSNSStatusCallback but tests whether the service is bound, so a queued
     * callback may be released by either a status parse or a bind.
     */
    public void setSNSServiceCallback(WaitDataCallback cb) {
        if (mSocialNetworkManager != null && mSocialNetworkManager.isServiceBound()) {
            cb.onDataGot();
        } else {
            mSNSCbs.push(cb);
        }
    }

    /**
     * Runs the callback at once when the CFS login status is available; otherwise it waits on
     * mCFSCbs.
     */
    public void setCFSStatusCallback(WaitDataCallback cb) {
        if (getLoginStatusManager() != null && getLoginStatusManager().isCFSStatusAvailable()) {
            cb.onDataGot();
        } else {
            mCFSCbs.push(cb);
        }
    }

    public void setCFSServiceCallback(WaitDataCallback cb) {
        // A non-null mCloudService means the connection exists, so the callback runs immediately.
        if (mCloudService != null) {
            cb.onDataGot();
        } else {
            mCFSCbs.push(cb);
        }
    }

    private static CloudDataFactory mCloudDataFactory;

    /**
     * The factory is created with the static application context, so the first call must come
     * after onCreate has set that context.
     */
    public synchronized CloudDataFactory getCloudDataFactory() {
        if (mCloudDataFactory == null) {
            mCloudDataFactory = new CloudDataFactory(getAppContext());
        }
        return mCloudDataFactory;
    }

    // service bind
    private void BindCFSService() {
        // Binds by explicit package and class name. BIND_AUTO_CREATE starts the service if it is
        // not running, and onServiceConnected then delivers the Messenger.
        Intent bindIntent = new Intent();
        bindIntent.setClassName("com.teltario.server.azs",
                "com.teltario.service.cloudstorage.CloudStorageService");
        bindService(bindIntent, mCFSRemoteConn, Context.BIND_AUTO_CREATE);
    }

    public boolean isCFSReady() {
        return getLoginStatusManager().isCFSStatusAvailable();
    }

    @Override
    public void setTypeBits(int type) {
        mTypeBits = type;
    }

    @Override
    public int isTypeBits() {
        return mTypeBits;
    }

    @Override
    public void setMultiSelectUris(ArrayList<Path> path) {
        this.mMultiSelectUris = path;
    }

    @Override
    public ArrayList<Path> getMultiSelectUris() {
        return mMultiSelectUris;
    }
    @Override
    public void setMultiSelectCount(int count) {
        this.mMultiSelectCount = count;
    }

    @Override
    public int getMultiSelectCount() {
        return mMultiSelectCount;
    }

    @Override
    public void setOpenFaceDetection(boolean isChecked) {
        SharedPreferences settings = getSharedPreferences("face_det_thumbnail_pref",
                Context.MODE_PRIVATE);
        // commit writes the preference synchronously, so the static isOpenFaceDetection(Context)
        // sees the new value as soon as this returns.
        settings.edit().putBoolean("open_face_det", isChecked).commit();
        mFaceDetection = isChecked;
        // Clears the image cache so images cached under the old setting are not reused.
        getImageCacheService().clearImageCache(this);
    }

    @Override
    public boolean isOpenFaceDetection() {
        return mFaceDetection;
    }

    @Override
    public void setLaunchPhotoPageBitmap(Bitmap bitmap) {
        mPhotoPageBitmap = bitmap;
    }

    @Override
    public Bitmap getLaunchPhotoPageBitmap() {
        return mPhotoPageBitmap;
    }

    public void setSavedInstance(Bundle instance) {
        mSavedInstance = instance;
    }

    public Bundle getSavedInstance() {
        return mSavedInstance;
    }

    /**
     * Reads the stored preference directly, so it works without the application instance; it
     * reflects only committed values.
     */
    public static boolean isOpenFaceDetection(Context context) {
        return context.getSharedPreferences("face_det_thumbnail_pref", Context.MODE_PRIVATE)
                .getBoolean("open_face_det", false);
    }

    public boolean isCFSServiceAvailable() {
        if (mCloudService == null)
            return false;
        return true;
    }

    public boolean isSNSServiceAvailable() {
        if (mSocialNetworkManager == null || !mSocialNetworkManager.isServiceBound())
            return false;
        return true;
    }

    public synchronized LoginStatusManager getLoginStatusManager() {
        if (mLoginStatusManager == null) {
            mLoginStatusManager = new LoginStatusManager(this);
        }
        return mLoginStatusManager;
    }

    /**
     * May start an SNS bind. It still returns null when CloudUtils reports SNS unavailable,
     * because then nothing assigns the manager.
     */
    public synchronized SocialNetworkManager getSocialNetworkManager() {
        if (mSocialNetworkManager == null) {
            bindSNSService();
        }
        return mSocialNetworkManager;
    }

    public void invalidLoginStatus() {
        getLoginStatusManager().invalidData();
    }

    /**
     * Invalidates the cached login status first, then runs the AZS version check, which may show
     * dialogs on the activity. When AZS is unavailable it keeps only the solid callbacks and
     * refreshes both sides to release them; otherwise it binds both services.
     */
    public synchronized void bindCloudService(boolean checkOOBE, Activity activity) {
        Log.d("EphotoAppImpl", "bindCloudService");
        invalidLoginStatus();
        mIsAZSAvailable = AZSVersionCheck(activity);

        if (!mIsAZSAvailable) {
            Log.d("EphotoAppImpl", "AZCS version checker is false");
            clearStatck();
            refreshSNSData();
            refreshCFSData();
        } else {
            bindSNSService();
            bindCFSService();
        }
    }

    /**
     * Only acts when CloudUtils reports SNS available. An unbound manager is obtained with
     * mSNSBoundListener, whose success path refreshes everything. An already bound manager is
     * re-parsed and the waiters are released directly, without rebuilding the cloud data.
     */
    private void bindSNSService() {
        if (CloudUtils.isSNSAvailable(this)) {
            if (mSocialNetworkManager == null || !mSocialNetworkManager.isServiceBound()) {
                Log.d("EphotoAppImpl", "bindSNSService SocialNetworkManager.getInstance");
                mSocialNetworkManager = SocialNetworkManager.getInstance(this, mSNSBoundListener,
                        false);
            } else {
                getLoginStatusManager().parseSNSStatus(mSocialNetworkManager, this);
                while (!mSNSCbs.empty()) {
                    mSNSCbs.pop().onDataGot();
                }
            }
        }
    }

    /**
     * Only acts when CloudUtils reports CFS available. It binds if the service is not bound;
     * otherwise it re-parses the CFS status and releases the waiting CFS callbacks.
     */
    private void bindCFSService() {
        if (CloudUtils.isCFSAvailable(this)) {
            if (!mIsCFSBound) {
                Log.d("EphotoAppImpl", "bindCFSService BindCFSService");
                BindCFSService();
            } else {
                getLoginStatusManager().parseCFSStatus();
                while (!mCFSCbs.empty()) {
                    mCFSCbs.pop().onDataGot();
                }
            }
        }
    }

    private void unbindCFSService() {
        // Clears both fields itself, because an explicit unbind does not call
        // onServiceDisconnected; the next bindCFSService then binds again.
        if (mCloudService != null && mIsCFSBound) {
            Log.d("EphotoAppImpl", "unbindCFSService");
            unbindService(mCFSRemoteConn);
            mCloudService = null;
            mIsCFSBound = false;
        }
    }

    private void unbindSNSService() {
        if (mSocialNetworkManager != null) {
            Log.d("EphotoAppImpl", "unbindSNSService");
            // Releasing and clearing the shared manager makes the next bindSNSService request a
            // new instance through getInstance.
            mSocialNetworkManager.release();
            mSocialNetworkManager = null;
        }
    }

    public synchronized void unbindCloudService() {
        Log.d("EphotoAppImpl", "unbindCloudService");
        unbindSNSService();
        unbindCFSService();
    }

    public void bindCloudServiceForAuCloud(Activity activity) {
        bindCloudService(true, activity);
    }

    /**
     * Same steps as unbindCloudService, but without locking on the instance.
     */
    public void unbindCloudServiceForAuCloud() {
        unbindSNSService();
        unbindCFSService();
    }

    public static String getGoogleAccountType(Context context) {
        if (GOOGLE_ACCOUNT_TYPE == null) {
            // The numeric code is passed to SocialNetworkAccount as it stands, and the returned
            // string is cached in the static field for the rest of the process.
            GOOGLE_ACCOUNT_TYPE = SocialNetworkAccount.getAZSSupportAccountType(128);
        }
        return GOOGLE_ACCOUNT_TYPE;
    }

    public static String getFacebookAccountType(Context context) {
        if (FACEBOOK_ACCOUNT_TYPE == null) {
            FACEBOOK_ACCOUNT_TYPE = SocialNetworkAccount.getAZSSupportAccountType(1);
        }
        return FACEBOOK_ACCOUNT_TYPE;
    }

    public static String getFlickrAccountType(Context context) {
        if (FLICKR_ACCOUNT_TYPE == null) {
            FLICKR_ACCOUNT_TYPE = SocialNetworkAccount.getAZSSupportAccountType(2);
        }
        return FLICKR_ACCOUNT_TYPE;
    }

    /**
     * Notified by IncomingHandler when a page of DMS results has been stored and the photo wall is
     * not being opened instead.
     */
    public interface PlayFromDataListener {
        public void queryDataBack();
    }

    public void setPlayFromDataListener(PlayFromDataListener playFromDataListener) {
        this.mPlayFromDataListener = playFromDataListener;
    }

    public void setPlayFromActivity(PlayFromActivity playFromActivity) {
        this.mPlayFromActivity = playFromActivity;
    }

    public void enterPhotoWall() {
        // Must be called before the query whose results should open the photo wall; the flag is
        // checked as each page of results arrives.
        mEnterPhotoWall = true;
    }

    /**
     * Returns without sending and without storing anything when dms is null. Otherwise it stores
     * the parameters and asks the DMC service for up to 10 items starting at startIndex, with
     * replies going to mMessenger. Nothing is sent when DMCUtils has no service.
     */
    public void queryDMSContent(int mime, int sort, String dms, int startIndex) {
        Log.d("EphotoAppImpl", "queryDMSContent");

        if (dms == null) {
            Log.e("EphotoAppImpl", "dms == null !!!");
            return;
        }

        this.mMime = mime;
        this.mSort = sort;
        this.mDms = dms;

        String mediatype = getMediaType(mime);
        String sortby = getSortBy(sort);

        int cmd = 101;
        try {
            Message msg = Message.obtain();
            msg.what = cmd;
            msg.replyTo = mMessenger;
            Bundle b = new Bundle();
            b.putString("key_device_uuid", dms);
            b.putString("key_dms_media_content_tag", mediatype);
            b.putString("key_content_sort_by", sortby);
            b.putInt("key_query_para_start_index", startIndex);
            b.putInt("key_query_para_max_result", 10);

            msg.setData(b);

            mDMCService = DMCUtils.getDMCService();

            if (mDMCService != null) {
                mDMCService.send(msg);
            }
        } catch (RemoteException e) {
            Log.e("EphotoAppImpl", "cmd failed!, cmd =" + cmd);
            e.printStackTrace();
        }
    }

    /**
     * Clears the photo-wall flag and repeats the stored query from index 0. Before any query has
     * been made, mDms is null and this returns early.
     */
    public void refreshDMSContent() {
        mEnterPhotoWall = false;
        queryDMSContent(mMime, mSort, mDms, 0);
    }

    /**
     * Maps 0 to the photo tag and 1 to the video tag; 2 and every other value map to the music
     * tag.
     */
    private String getMediaType(int mime) {
        String mediatype = "";
        switch (mime) {
            case 0:
                mediatype = "dlna.photo.content.shortcut";
                break;
            case 1:
                mediatype = "dlna.video.content.shortcut";
                break;
            case 2:
                mediatype = "dlna.music.content.shortcut";
                break;
            default:
                mediatype = "dlna.music.content.shortcut";
                break;
        }
        return mediatype;
    }

    /**
     * Maps 1 to ascending dc:date and 2 to descending dc:date, using the + and - prefixes of a
     * UPnP sort criterion; every other value sends an empty sort.
     */
    private String getSortBy(int sort) {
        String sortby = "";
        switch (sort) {
            case 0:
                sortby = "";
                break;
            case 1:
                sortby = "+dc:date";
                break;
            case 2:
                sortby = "-dc:date";
                break;
            default:
                sortby = "";
        }
        return sortby;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

}
