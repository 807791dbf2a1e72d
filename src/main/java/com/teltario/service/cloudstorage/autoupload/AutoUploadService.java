/*
 * Runs as an Android service, both started and bound, that queues local files for upload to two
 * cloud types, "homecloud" and "aucloud", and hands each upload to a separate service reached
 * through a Messenger. Start commands switch the per-cloud enable flags, add tasks from content
 * URIs or shared paths, or clear an account. addTask appends to mHcTasksList or mAuTasksList, asks
 * for an auth token and calls startTask, which keeps at most one upload in flight per cloud type.
 * Tokens arrive later in run(AccountManagerFuture), which calls startTask again, and upload
 * replies reach HomeCloudHandler, which drops the finished task and starts the next one.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.AppToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements AccountManagerCallback so that the service itself receives the results of the
 * getAuthToken and updateCredentials requests it issues. All of those results land in
 * run(AccountManagerFuture) below.
 */
public class AutoUploadService extends Service implements AccountManagerCallback<Bundle> {
    public static final boolean DBG = ConstantValues.DBG;
    /**
     * The same message id is set on every upload message built in startTask and every remove
     * message built in cancelTask.
     */
    private static String taskMsgId = "893ac714-3549-4887-89e7-290d5577e605";
    /**
     * Static so the static nested HomeCloudHandler can show Toasts and call checkAccountUseful
     * without holding the service. It is assigned in onCreate and again in each onStartCommand.
     */
    private static AutoUploadService context = null;
    /**
     * Converts the megabyte limit to bytes so it can be compared with File.length() in addTask.
     * For example, a limit of 50 gives 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static long AUTO_UPLOAD_LIMITED = ConstantValues.AUTOUPLOAD_LIMITED * 1024 * 1024;
    private LocalBinder mBinder = new LocalBinder();
    private HomeCloudHandler mHomeCloudHandler;
    private AccountManager mAccountManager;
    private SharedPreferences mSharedPreferences;
    /**
     * Pending homecloud uploads. Index 0 is the next task to send, and a task stays in the list
     * while it is in flight. It is removed only when a reply arrives or when the file proves
     * missing or unreadable.
     */
    private ArrayList<UploadTask> mHcTasksList;
    /**
     * Pending aucloud uploads, handled like mHcTasksList. They are not written to DbManager, so
     * they are lost when the service is recreated.
     */
    private ArrayList<UploadTask> mAuTasksList;
    /**
     * Cached homecloud auth token. A null value makes startTask wait and lets a non-forced
     * refreshToken issue a new request.
     */
    private String mHcTokenString = null;
    /**
     * Set while a homecloud getAuthToken request is outstanding, so that repeated refreshToken
     * calls do not issue duplicate requests. run() clears it.
     */
    private boolean mHcIsGettingToken = false;
    private Account mHcCurAccount = null;
    /**
     * Target folder for non-share homecloud tasks. It is persisted in SharedPreferences by
     * saveSyncFolder and read back in onCreate.
     */
    private HcFolder mCurSyncFolder;
    private DbManager mDbManager;
    /**
     * Stays null until the upload service is bound. startTask returns early while it is null, and
     * the send helpers set it back to null after a RemoteException before they rebind.
     */
    private Messenger mCfsMessenger = null;
    /**
     * Set as replyTo on every outgoing message, so that upload replies are delivered to
     * HomeCloudHandler on this service's thread.
     */
    private Messenger mMainMessenger = null;
    /**
     * Homecloud task currently handed to the upload service. While it is non-null, startTask sends
     * no other homecloud task.
     */
    private UploadTask mHcCurUploadTask = null;
    /**
     * Running count of tasks added since the last reset. notifycationStatus sets it back to zero
     * once it equals currentFinishSize.
     */
    private int currentUploadSize = 0;
    private int currentFinishSize = 0;
    private String mAuTokenString = null;
    private boolean mAuIsGettingToken = false;
    private Account mAuCurAccount = null;
    private UploadTask mAuCurUploadTask = null;
    /**
     * Target folder for homecloud share tasks. Unlike the sync folder, it is held only in memory.
     */
    private HcFolder mCurShareFolder;
    /**
     * A message code for HomeCloudHandler. The start id is carried in arg1, so the delayed
     * stopSelf(int) can tell whether a newer start command has arrived since.
     */
    private int MSG_DESTROYSERVICE = 10000;
    private File tempDir;
    /**
     * Single-thread executor for file IO: URI copies from addSyncTask and the temp-directory
     * deletion run one after another, off the main thread.
     */
    private ExecutorService mIOTaskExecutor;
    /**
     * Tracks the binding to the upload service. While it is disconnected, uploads wait in their
     * queues.
     */
    private ServiceConnection mCfsConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName comp) {
            mCfsMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName pacName, IBinder service) {
            mCfsMessenger = new Messenger(service);
            // Tokens are requested before startTask runs. If startTask then finds no token it
            // returns, and the token callback in run() calls startTask again.
            excuteRefreshToken();
            if (mHcTasksList != null && mHcTasksList.size() != 0 || mAuTasksList != null && mAuTasksList.size() != 0) {
                startTask();
            }
        }
    };
    /**
     * Registered for connectivity changes in onCreate. On each change it re-checks the accounts
     * and, when a network is up, re-requests any missing tokens.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            excuteCheck();
        }
    };

    /**
     * For each cloud type in turn, aucloud then homecloud, it looks for an account in
     * AccountManager. If none is found, it falls back to the account name stored by
     * CloudsProvider. When an account exists, it issues a non-forced token refresh, which does
     * nothing if a token is already held or a request is pending.
     */
    private void excuteRefreshToken() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.teltario.account.aucloud");
        if (accounts == null || accounts.length == 0) {
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.aucloud", null);
            if (item.account_name != null) {
                accounts = new Account[]
                        {new Account(item.account_name, "com.teltario.account.aucloud")};
            }
        }
        if (accounts.length != 0) {
            refreshToken("aucloud", false);
        }
        accounts = AccountManager.get(this).getAccountsByType("com.teltario.account.asusservice");
        if (accounts == null || accounts.length == 0) {
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.asusservice", null);
            if (item.account_name != null) {
                accounts = new Account[]
                        {new Account(item.account_name, "com.teltario.account.asusservice")};
            }
        }
        if (accounts.length != 0) {
            refreshToken("homecloud", false);
        }
    }

    /**
     * Does nothing unless the cloud type has an account and either a Wi-Fi or a mobile network is
     * connected. It then asks for a non-forced token, which is skipped when a token is cached or a
     * request is pending.
     */
    private void checkAndRefreshToken(String cloudtype) {
        if (checkAccountUseful(cloudtype)) {
            ConnectivityManager conMan = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnected() || mobile != null && mobile.isConnected()) {
                refreshToken(cloudtype, false);
                if (mAuTasksList.size() != 0 || mHcTasksList.size() != 0) {
                    // Passes the queue total with zero finished. With a non-zero total,
                    // notifycationStatus leaves the counters unchanged.
                    notifycationStatus(mAuTasksList.size() + mHcTasksList.size(), 0);
                }
            }
        }
    }

    /**
     * Uses the same account lookup as excuteRefreshToken, but goes through checkAndRefreshToken,
     * so tokens are requested only when a network is connected. It runs on every connectivity
     * broadcast.
     */
    private void excuteCheck() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.teltario.account.aucloud");
        if (accounts == null || accounts.length == 0) {
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.aucloud", null);
            if (item.account_name != null) {
                accounts = new Account[]
                        {new Account(item.account_name, "com.teltario.account.aucloud")};
            }
        }
        if (accounts.length != 0) {
            checkAndRefreshToken("aucloud");
        }
        accounts = AccountManager.get(this).getAccountsByType("com.teltario.account.asusservice");
        if (accounts == null || accounts.length == 0) {
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.asusservice", null);
            if (item.account_name != null) {
                accounts = new Account[]
                        {new Account(item.account_name, "com.teltario.account.asusservice")};
            }
        }
        if (accounts.length != 0) {
            checkAndRefreshToken("homecloud");
        }
    }

    /**
     * The class loader must be set before getParcelable, or the MsgObj parcelable sent across
     * processes cannot be unmarshalled. It returns null when the bundle has no "bundle_key_msgobj"
     * entry.
     */
    private MsgObj getMsgObj(Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        return bundle.getParcelable("bundle_key_msgobj");
    }

    /**
     * Deletion is queued on mIOTaskExecutor, so it runs after any copy already queued there and
     * never at the same time as one.
     */
    private void deleteAllTempFile() {
        mIOTaskExecutor.execute(new DeleteAllTempFile());
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. For tempDir holding
     * a/x.jpg, it removes x.jpg, then a, then tempDir itself. Null or missing paths return at
     * once, and the first exception is logged and ends the walk.
     */
    private void delete(File f) {
        try {
            if (f == null || !f.exists()) {
                return;
            }
            if (f.isFile())
                f.delete();
            else if (f.isDirectory()) {
                File files[] = f.listFiles();

                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++)
                        this.delete(files[i]);
                }
                f.delete();
            }
        } catch (Exception e) {
            Log.e("AutoUploadService", "delete Exception:" + e.toString());
        }
    }

    /**
     * Sends message code 15 with the given MsgObj. It is skipped when either the messenger or the
     * MsgObj is null.
     */
    private void sendRemoveTaskMessage(MsgObj msgObj) {
        if (DBG) {
            Log.d("AutoUploadService", " ---- sendRemoveTaskMessage start ----");
            Log.d("AutoUploadService", "   mCfsMessenger=" + mCfsMessenger);
            Log.d("AutoUploadService", "   msgObj=" + msgObj);
            Log.d("AutoUploadService", " ---- sendRemoveTaskMessage end ----");
        }
        if (mCfsMessenger != null && msgObj != null) {
            Message msg = Message.obtain(null, 15);
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_msgobj", msgObj);
            msg.setData(bundle);
            msg.replyTo = mMainMessenger;
            try {
                mCfsMessenger.send(msg);
            } catch (RemoteException e) {
                // Storage type 8 marks aucloud messages here, as in startTask. The in-flight field
                // for the failed type is cleared so that startTask can dispatch again after the
                // rebind, and onServiceConnected re-runs startTask.
                if (msgObj.getStorageObj().getStorageType() == 8) {
                    mAuCurUploadTask = null;
                } else {
                    mHcCurUploadTask = null;
                }
                mCfsMessenger = null;
                unbindService(mCfsConnection);
                Intent intent = new Intent();
                intent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
                        "com.teltario.service.cloudstorage.CloudStorageService");
                bindService(intent, mCfsConnection, Context.BIND_AUTO_CREATE);
                if (DBG) Log.e("AutoUploadService", e.toString());
            }
        }
    }

    /**
     * The order of steps matters: the preferences must exist before readSyncFolder, and
     * mAuTasksList must exist before its size is read. Homecloud tasks are reloaded from DbManager
     * only when a valid sync folder was saved; aucloud tasks always start empty.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        context = this;

        mHomeCloudHandler = new HomeCloudHandler(this);
        mMainMessenger = new Messenger(mHomeCloudHandler);

        mAccountManager = AccountManager.get(this);

        mSharedPreferences = getSharedPreferences("AutoUploadPreferences", Context.MODE_PRIVATE);

        mDbManager = new DbManager(this);

        mCurSyncFolder = readSyncFolder();

        mAuTasksList = new ArrayList<UploadTask>();
        if (mCurSyncFolder != null) {
            mHcTasksList = mDbManager.readHcUploadTasks(mCurSyncFolder);
            currentUploadSize = mHcTasksList.size() + mAuTasksList.size();
            // A forced refresh drops any cached token and pending flag, so a new homecloud token
            // is requested for the reloaded tasks.
            refreshToken("homecloud", true);
        } else {
            mHcTasksList = new ArrayList<UploadTask>();
        }

        // Cache subdirectory that holds copies of content URIs which have no direct file path.
        // getFilePath refuses to write anywhere outside it.
        String tempPath = getCacheDir().getAbsolutePath() + File.separator + ConstantValues.AUTO_UPLOAD_CACHE;
        tempDir = new File(tempPath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        Intent intent = new Intent();
        intent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
                "com.teltario.service.cloudstorage.CloudStorageService");
        try {
            // Binding failures are logged, so the service still starts. Uploads then wait until a
            // later rebind succeeds.
            bindService(intent, mCfsConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            registerReceiver(mConnectionReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter newPictureFilter = new IntentFilter();
        newPictureFilter.addAction("android.hardware.action.NEW_PICTURE");
        newPictureFilter.addAction("android.hardware.action.NEW_VIDEO");
        // The executor is created last. addSyncTask and deleteAllTempFile both depend on it, so
        // neither may run before onCreate finishes.
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Requests an auth token for one cloud type, and the result comes back in run(). With bForced,
     * the cached token and pending flag for that type are cleared first so that a new request
     * always goes out. Without it, nothing happens while a request is pending or a token is held.
     * For example, with a token already cached, refreshToken("homecloud", false) returns without a
     * request.
     */
    private void refreshToken(String cloudtype, boolean bForced) {

        if (DBG) {
            Log.d("AutoUploadService", "-------  " + "refreshToken" + " start -------");
            Log.d("AutoUploadService", "   mCloudType = " + cloudtype);
            Log.d("AutoUploadService", "   bForced = " + bForced);
            Log.d("AutoUploadService", "   mHcIsGettingToken = " + mHcIsGettingToken);
            Log.d("AutoUploadService", "   mAuIsGettingToken = " + mAuIsGettingToken);
            Log.d("AutoUploadService", "-------  " + "refreshToken" + " end   -------");
        }

        if (bForced) {
            if (cloudtype.equals("aucloud")) {
                mAuIsGettingToken = false;
                mAuTokenString = null;
            } else {
                mHcIsGettingToken = false;
                mHcTokenString = null;
            }

        }
        if (cloudtype == null)
            return;
        if (cloudtype.equals("homecloud")) {
            if (!mHcIsGettingToken) {
                if (mHcTokenString == null) {
                    // The owner id selects which homecloud account to use. The sync folder takes
                    // precedence, and the share folder is used only when no sync folder is set.
                    String ownerId = null;
                    if (mCurSyncFolder != null) {
                        ownerId = mCurSyncFolder.getOwnerId();
                        Log.d("AutoUploadService", "mCurSyncFolder ownerId:" + ownerId);
                    } else if (mCurShareFolder != null) {
                        ownerId = mCurShareFolder.getOwnerId();
                        Log.d("AutoUploadService", "mCurShareFolder ownerId:" + ownerId);
                    }
                    // The flag is set before the request is made, so the per-file refreshToken
                    // calls in addTask's directory loop issue at most one request between them.
                    mHcIsGettingToken = true;
                    mHcTokenString = null;
                    mHcCurAccount = null;

                    Account accounts[] = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
                    if (accounts == null || accounts.length == 0) {
                        CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.asusservice", null);
                        if (item.account_name != null) {
                            accounts = new Account[]
                                    {new Account(item.account_name, "com.teltario.account.asusservice")};
                        }
                    }
                    if (DBG) Log.d("AutoUploadService", "refreshToken() accounts.length:" + accounts.length);
                    if (accounts != null && accounts.length != 0) {
                        for (Account acc : accounts) {
                            // With an owner id, only the account whose name matches gets a
                            // request, and the loop stops at that account. Without one, every
                            // account found is sent a request.
                            if (ownerId != null && ownerId.length() != 0) {
                                if (acc.name.equals(ownerId)) {
                                    if (DBG) Log.d("AutoUploadService", "refreshToken(), start to get token");
                                    mHcCurAccount = acc;

                                    // With a null Handler, AccountManager posts the callback to
                                    // the main thread, so run() and startTask touch the queues on
                                    // the same thread as HomeCloudHandler.
                                    mAccountManager.getAuthToken(mHcCurAccount, "com.teltario.asusservice.aae", null, false, this, null);

                                    break;
                                }
                            } else {
                                if (DBG)
                                    Log.d("AutoUploadService", "ownerId == null refreshToken(), start to get token");
                                mHcCurAccount = acc;
                                mAccountManager.getAuthToken(mHcCurAccount, "com.teltario.asusservice.aae", null, false, this, null);
                            }
                        }
                    } else {
                        if (DBG) Log.e("AutoUploadService", "refreshToken(), no account logined");
                    }
                }
            }
        } else if (cloudtype.equals("aucloud")) {

            // The aucloud branch does no owner filtering. Every account found is sent a request,
            // and mAuCurAccount ends up as the last one in the array.
            if (!mAuIsGettingToken) {
                if (mAuTokenString == null) {
                    if (DBG) Log.d("AutoUploadService", "refreshToken(), start to refreshToken for AuCloud");

                    mAuIsGettingToken = true;
                    mAuTokenString = null;
                    mAuCurAccount = null;

                    Account accounts[] = mAccountManager.getAccountsByType("com.teltario.account.aucloud");
                    if (accounts == null || accounts.length == 0) {
                        CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.aucloud", null);
                        if (item.account_name != null) {
                            accounts = new Account[]
                                    {new Account(item.account_name, "com.teltario.account.aucloud")};
                        }
                    }
                    if (accounts != null && accounts.length != 0) {
                        for (Account acc : accounts) {
                            if (DBG)
                                Log.d("AutoUploadService", "refreshToken(), find au account and start to get token");
                            mAuCurAccount = acc;
                            mAccountManager.getAuthToken(mAuCurAccount, "com.teltario.service.authentication.auc", null, false, this, null);
                        }
                    } else {
                        if (DBG) Log.e("AutoUploadService", "refreshToken(), no account logined");
                    }
                }
            }
        }
    }

    /**
     * True when there is an active network and it is connected. With no active network it returns
     * false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conn.getActiveNetworkInfo();

        if (active != null)
            return active.isConnected();
        else
            return false;
    }

    /**
     * Checks the Wi-Fi network specifically, whether or not it is the active one. It returns false
     * when the device reports no Wi-Fi network.
     */
    public boolean isWifiConnected() {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null)
            return wifi.isConnected();
        else
            return false;
    }

    /**
     * Sends message code 12 with the upload request. startTask, its only caller, returns early
     * while mCfsMessenger is null, so the messenger is set here.
     */
    private void sendUploadMessage(MsgObj msgObj) {
        Message msg = Message.obtain(null, 12);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(bundle);
        msg.replyTo = mMainMessenger;
        try {
            mCfsMessenger.send(msg);
        } catch (RemoteException e) {
            // On a failed send, the in-flight task of that storage type is cleared while the task
            // stays at the head of its queue. After the rebind, onServiceConnected calls startTask
            // and the upload is sent again.
            if (msgObj.getStorageObj().getStorageType() == 8) {
                mAuCurUploadTask = null;
            } else {
                mHcCurUploadTask = null;
            }
            mCfsMessenger = null;
            unbindService(mCfsConnection);
            Intent intent = new Intent();
            intent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
                    "com.teltario.service.cloudstorage.CloudStorageService");
            bindService(intent, mCfsConnection, Context.BIND_AUTO_CREATE);
            if (DBG) Log.e("AutoUploadService", e.toString());
        }
    }

    /**
     * Dispatches the head task of each queue when that cloud type has nothing in flight, then
     * returns. Further uploads are started by HomeCloudHandler replies, token callbacks and new
     * tasks. Network rules come first: with wifi-only set and no Wi-Fi, or with no network at all,
     * it shows a Toast and sends nothing.
     */
    private void startTask() {
        if (DBG) {
            Log.d("AutoUploadService", "-------  " + "startTask" + " start -------");
            Log.d("AutoUploadService", "   getWifiOnly()    = " + getWifiOnly());
            Log.d("AutoUploadService", "   isWifiConnected() = " + isWifiConnected());
            Log.d("AutoUploadService", "   isNetworkConnected()= " + isNetworkConnected());
            Log.d("AutoUploadService", "   mCfsMessenger    = " + mCfsMessenger);
            Log.d("AutoUploadService", "   mHcCurUploadTask     = " + mHcCurUploadTask);
            Log.d("AutoUploadService", "   mAuCurUploadTask     = " + mAuCurUploadTask);
            Log.d("AutoUploadService", "   mHcTasksList.size()     = " + mHcTasksList.size());
            Log.d("AutoUploadService", "   mAuTasksList.size()     = " + mAuTasksList.size());

            Log.d("AutoUploadService", "-------  " + "startTask" + " end   -------");

        }

        boolean bWifiOnly = getWifiOnly();
        if (bWifiOnly && !isWifiConnected()) {
            Toast.makeText(context, R.string.no_wifi_when_wifionly, Toast.LENGTH_LONG).show();
            return;
        }

        if (!bWifiOnly && !isNetworkConnected()) {
            Toast.makeText(context, R.string.network_is_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        // There is nothing to send to until the connection callback sets the messenger, and that
        // callback calls startTask itself.
        if (mCfsMessenger == null) {
            return;
        }
        if (mHcTasksList.size() == 0 && mAuTasksList.size() == 0) {
            return;
        }

        // HomeCloud tasks need a selected folder
        if (mHcTasksList.size() > 0 && mAuTasksList.size() == 0 && mCurSyncFolder == null && mCurShareFolder == null) {
            return;
        }
        boolean isValid;
        // The token check applies only when AppToken.parse returns an object. An expired homecloud
        // token forces a refresh, and when no aucloud work is waiting the method stops here until
        // run() delivers the new token.
        AppToken tokenObj = AppToken.parse(mHcTokenString);
        if (tokenObj != null) {
            isValid = tokenObj.isValid();
            if (!isValid) {
                if (DBG) Log.e("AutoUploadService", "startTask(), mHcTokenString is invalid");
                refreshToken("homecloud", true);
                if (mAuTasksList.size() == 0) {
                    return;
                }
            }
        }

        // The loop repeats only through continue, which skips files that are missing or
        // unreadable. Every dispatch path ends in a return.
        while (mAuTasksList.size() > 0 || mHcTasksList.size() > 0) {
            if (DBG) Log.d("AutoUploadService", "start to excute duty!");
            if (mHcTasksList.size() > 0 && mHcCurUploadTask == null) {
                final UploadTask taskItem = mHcTasksList.get(0);
                if (DBG) Log.d("AutoUploadService", "!taskItem.isShare():" + !taskItem.isShare());
                // Sync tasks need the homecloud enable setting, but share tasks ignore it.
                // Returning here also skips the aucloud queue for this call.
                if (!taskItem.isShare() && !getEnable("homecloud")) {
                    return;
                }
                // Without a homecloud token nothing is sent. run() calls startTask again once a
                // token arrives.
                if (mHcTokenString == null || mHcTokenString.length() == 0) {
                    Log.d("AutoUploadService", "mHcTokenString == null || mHcTokenString.length() == 0");
                    return;
                }

                String uploadFilePath = taskItem.getFilePath();
                final File taskFile = new File(uploadFilePath);

                if (DBG) {
                    Log.d("AutoUploadService", "   Do HomeCloud Upload now!");
                    Log.d("AutoUploadService", "   in start task,file path=" + uploadFilePath);
                    Log.d("AutoUploadService", "   taskFile.exists()    = " + taskFile.exists());
                    Log.d("AutoUploadService", "   taskFile.isDirectory() = " + taskFile.isDirectory());
                }
                double len = 0;
                // A path that no longer exists, or that names a directory, is dropped from the
                // queue without any upload.
                if (!taskFile.exists() || taskFile.isDirectory()) {
                    mHcTasksList.remove(0);
                }
                else {
                    if (DBG)
                        Log.d("AutoUploadService", "start upload " + taskItem.getFilePath());
                    // The task is marked in flight before the file is read, so the IOException
                    // path below can undo it.
                    mHcCurUploadTask = taskItem;

                    // Storage type 6 is used for every homecloud request in this service. It
                    // carries the folder owner's id and the current token, with the device id set
                    // from the same folder.
                    MsgObj.StorageObj storageObj =
                            new MsgObj.StorageObj(6,
                                    mHcCurUploadTask.getHcFolder().getOwnerId(),
                                    mHcTokenString);
                    storageObj.setDeviceId(mHcCurUploadTask.getHcFolder().getDeviceId());
                    if (DBG)
                        Log.d("AutoUploadService", "in startTask,userid=" + mHcCurUploadTask.getHcFolder().getOwnerId());
                    storageObj.setStorageName(mHcCurUploadTask.getHcFolder().getOwnerId());
                    try {
                        // The size is taken from FileInputStream.available() and passed as a
                        // double in the FileObj. An unreadable file is dropped, and the loop moves
                        // on unless aucloud tasks are waiting, in which case control falls through
                        // to the aucloud part.
                        FileInputStream fis = new FileInputStream(taskFile);
                        len = fis.available();
                        fis.close();
                    } catch (IOException e) {
                        if (DBG) Log.e("AutoUploadService", e.toString());
                        mHcCurUploadTask = null;
                        mHcTasksList.remove(0);
                        if (mAuTasksList.size() == 0) {
                            continue;
                        }
                    }

                    if (mHcCurUploadTask != null) {
                        MsgObj.FileObj fileObj =
                                new MsgObj.FileObj(taskFile.getName(),
                                        taskFile.getParent(),
                                        false,
                                        len,
                                        taskFile.lastModified(),
                                        "",
                                        false);
                        // A copy-to-cloud request for one file into the task's folder id. The
                        // upload service's reply arrives at HomeCloudHandler through replyTo.
                        MsgObj msgObj = AWSMsgObjHelper.createCopyToCloudMsgObj(storageObj,
                                mHcCurUploadTask.getHcFolder().getFolderId(),
                                new MsgObj.FileObj[]{fileObj});
                        if (msgObj != null) {
                            // The fixed message id and the localized app name are attached before
                            // sending.
                            msgObj.setMsgId(taskMsgId);
                            msgObj.setAppName(getString(R.string.local));
                            sendUploadMessage(msgObj);
                        }
                    }
                    // After a homecloud dispatch, the call stops here unless aucloud work is
                    // waiting.
                    if (mAuTasksList.size() == 0) {
                        return;
                    }
                }
            } else if (mAuTasksList.size() == 0) {
                return;
            }
            // Sends the head aucloud task only when no aucloud upload is in flight.
            if (mAuTasksList.size() > 0 && mAuCurUploadTask == null) {
                final UploadTask taskItem = mAuTasksList.get(0);

                // The same enable rule as for homecloud: sync tasks need the aucloud setting, and
                // share tasks bypass it.
                if (!taskItem.isShare() && !getEnable("aucloud")) {
                    return;
                }
                String auUploadFilePath = taskItem.getFilePath();
                final File auTaskFile = new File(auUploadFilePath);

                if (DBG) {
                    Log.d("AutoUploadService", "   Do AuCloud Upload now!");
                    Log.d("AutoUploadService", "   in start task,file path=" + auUploadFilePath);
                    Log.d("AutoUploadService", "   taskFile.exists()    = " + auTaskFile.exists());
                    Log.d("AutoUploadService", "   taskFile.isDirectory() = " + auTaskFile.isDirectory());
                }

                double lens = 0;
                // A missing path or a directory is dropped, and the next loop pass looks at the
                // new head of the queue.
                if (!auTaskFile.exists() || auTaskFile.isDirectory()) {
                    mAuTasksList.remove(0);

                    continue;
                }
                else {
                    if (DBG)
                        Log.d("AutoUploadService", "start upload " + taskItem.getFilePath());
                    mAuCurUploadTask = taskItem;

                    // Storage type 8 with the storage name "auCloud" and the cached aucloud token.
                    // HomeCloudHandler and the send helpers use type 8 to tell aucloud replies
                    // apart.
                    MsgObj.StorageObj storageObjs =
                            new MsgObj.StorageObj(8,
                                    "auCloud",
                                    mAuTokenString);
                    try {
                        FileInputStream fis = new FileInputStream(auTaskFile);
                        lens = fis.available();
                        fis.close();
                    } catch (IOException e) {
                        if (DBG) Log.e("AutoUploadService", e.toString());
                        mAuCurUploadTask = null;
                        mAuTasksList.remove(0);
                        continue;
                    }

                    if (mAuCurUploadTask != null) {
                        MsgObj.FileObj fileObjs =
                                new MsgObj.FileObj(auTaskFile.getName(),
                                        auTaskFile.getParent(),
                                        false,
                                        lens,
                                        auTaskFile.lastModified(),
                                        "",
                                        false);
                        // The aucloud request passes an empty target folder id, while homecloud
                        // passes the folder's id.
                        MsgObj msgObjs = AWSMsgObjHelper.createCopyToCloudMsgObj(storageObjs,
                                "",
                                new MsgObj.FileObj[]{fileObjs});

                        if (msgObjs != null) {
                            msgObjs.setMsgId(taskMsgId);
                            msgObjs.setAppName("Local");
                            sendUploadMessage(msgObjs);
                        }
                    }
                }
            }
            // One pass sends at most one task per cloud type. The next send happens only after a
            // reply clears the in-flight field and calls startTask again.
            return;
        }
    }

    /**
     * Temp-file deletion is queued before shutdown(). An ExecutorService that has been shut down
     * still runs tasks it already accepted, so the cache directory is still removed.
     */
    @Override
    public void onDestroy() {
        deleteAllTempFile();
        mIOTaskExecutor.shutdown();
        try {
            // unbindService and unregisterReceiver throw IllegalArgumentException when the binding
            // or receiver was never set up. That exception is caught so teardown can go on.
            unbindService(mCfsConnection);
        } catch (java.lang.IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mConnectionReceiver != null) {
            try {
                unregisterReceiver(mConnectionReceiver);
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Detaching the handler makes handleMessage ignore any reply or delayed stop message that
        // is still queued after the service is gone.
        mHomeCloudHandler.setService(null);

        // Close the database.
        if (mDbManager != null) {
            try {
                mDbManager.close();
            } catch (Exception e) {
                Log.e("AutoUploadService", "closeDb exception!");
            }
        }
        super.onDestroy();
    }

    /**
     * Receives every getAuthToken and updateCredentials result from this service. Both pending
     * flags are cleared first, whichever request this was, so that a later refreshToken can ask
     * again.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        if (DBG) Log.d("AutoUploadService", "AccountManagerCallback.run(), refresh token end");
        if (DBG)
            Log.d("AutoUploadService", "AccountManagerCallback.run(), in MainThread = " + (Looper.getMainLooper() == Looper.myLooper()));
        mHcIsGettingToken = false;
        mAuIsGettingToken = false;
        try {
            // getResult throws when the request was cancelled or the authenticator failed. The
            // catch clauses below handle those cases.
            Bundle bundle = future.getResult();

            if (bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME) == false) {
                if (DBG) Log.e("AutoUploadService", "AccountManagerCallback.run(), no account name");
                return;
            }
            String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
            if (DBG) Log.i("AutoUploadService", "AccountManagerCallback.run(), account name =" + accountName);
            // An account name of "auCloud" is handled as the aucloud result. Any other name is
            // checked against the current homecloud folder's owner.
            if (accountName.equals("auCloud")) {
                if (DBG) Log.d("AutoUploadService", "AccountManagerCallback.run()," + "login auCloud account.");
            } else {
                String ownerId = null;
                if (mCurSyncFolder != null) {
                    ownerId = mCurSyncFolder.getOwnerId();
                } else if (mCurShareFolder != null) {
                    ownerId = mCurShareFolder.getOwnerId();
                }
                // If the sync folder's owner is "a" and this result is for "b", the token is
                // dropped. When no folder is set, ownerId is null, equals(null) is false, and
                // every homecloud result is dropped.
                if (accountName.equals(ownerId) == false) {
                /* The account has changed. Ignore this result.
                 */
                    if (DBG) Log.w("AutoUploadService", "AccountManagerCallback.run(), account changed");
                    return;
                }
            }

            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                if (accountName.equals("") == false) {
                    if (accountName.equals("auCloud")) {
                        mAuTokenString = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        if (DBG)
                            Log.d("AutoUploadService", "AccountManagerCallback.run(), mAuTokenString received = " + (mAuTokenString != null));
                        startTask();
                    } else {
                        mHcTokenString = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        if (DBG)
                            Log.d("AutoUploadService", "AccountManagerCallback.run(), mHcTokenString received = " + (mHcTokenString != null));
                        startTask();
                    }
                }
            } else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (DBG) Log.i("AutoUploadService", "AccountManagerCallback.run(), has Intent: " + intent.toString());
                if (intent != null) {
                    // NEW_TASK is required when an Activity is started from a Service context. The
                    // launched screen is the authenticator's prompt for the user.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {

                int errorcode = bundle.getInt(AccountManager.KEY_ERROR_CODE);
                if (DBG) Log.e("AutoUploadService", "AccountManagerCallback.run() , error!!! errorcode = " + errorcode);
                // The integer error code is compared as a string with SERVER_STATUS_AUTH_FAILED.
                // On a match, the user is asked to re-enter credentials, and that result comes
                // back to this method.
                if (true == String.valueOf(errorcode).equalsIgnoreCase(ConstantValues.SERVER_STATUS_AUTH_FAILED)) {
                    if (accountName.equals("") == false) {
                        if (accountName.equals("auCloud")) {
                            mAccountManager.updateCredentials(mAuCurAccount, "com.teltario.service.authentication.auc", null, null, this, null);

                        } else {
                            mAccountManager.updateCredentials(mHcCurAccount, "com.teltario.asusservice.aae", null, null, this, null);

                        }
                    }
                }
            }

        } catch (OperationCanceledException e) {
            if (DBG) Log.e("AutoUploadService", "OperationCanceledException:" + e.toString());
        } catch (AuthenticatorException e) {
            if (DBG) Log.e("AutoUploadService", "AuthenticatorException:" + e.toString());
            Log.d("AutoUploadService", "AutoUploadService:run(getAuthToken) check db");
            CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.asusservice", "com.teltario.asusservice.aae");
            if (item.authtoken == null) {
                Log.d("AutoUploadService", "in run tokenString don't get(local).");
            } else {
                mHcTokenString = item.authtoken;
                if (DBG)
                    Log.d("AutoUploadService", "AccountManagerCallback.run(), mHcTokenString(local) received = " + (mHcTokenString != null));
                startTask();
            }
        } catch (IOException e) {
            if (DBG) Log.e("AutoUploadService", "IOException:" + e.toString());
        } catch (Exception e) {
            if (DBG) Log.e("AutoUploadService", "Exception:" + e.toString());
        }
    }

    /**
     * Share tasks skip the upload size limit and the enable setting. A homecloud share task is
     * dropped when no share folder is set, and aucloud share tasks carry a null folder.
     */
    private void addShareTask(String path, String cloudtype) {
        Log.d("AutoUploadService", "executeAddTask path:" + path + ", cloudType:" + cloudtype);
        if (cloudtype.equals("homecloud")) {
            if (path != null && mCurShareFolder != null) {
                addTask(mCurShareFolder, path, cloudtype, true);
            }
        } else {
            if (path != null) {
                addTask(null, path, cloudtype, true);
            }
        }
    }

    /**
     * Copies the content behind contentUri into a new file under tempDir. It returns the copy's
     * absolute path, or null when the name falls outside tempDir, the stream cannot be opened, or
     * copying fails. Both streams are closed in finally even after an error.
     */
    private String getFilePath(final Uri contentUri, File file) {
        InputStream is = null;
        BufferedOutputStream bos = null;
        String result = null;
        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // pick a file name that is not taken yet
            while (file.exists()) {
                file = new File(FileUtility.getNextAvailableFileName(file.getAbsolutePath()));
            }

            if (DBG) Log.d("AutoUploadService", "getFilePath tmpfile:" + file.getAbsolutePath());

            // The check runs after the name has been made unique, on the path that will actually
            // be written. A name built from URI text that contains ../ segments resolves outside
            // the cache directory and is refused here.
            if (!isInsideTempDir(file)) {
                Log.e("AutoUploadService", "getFilePath file is outside of cache dir");
                return null;
            }

            is = getContentResolver().openInputStream(contentUri);
            if (is == null) {
                Log.e("AutoUploadService", "is == null");
            } else {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                // Copies in 1 MiB chunks until read returns -1, and the buffer is flushed before
                // the path is reported as the result.
                byte[] b = new byte[1048576];
                int n;
                while ((n = is.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
                bos.flush();
                result = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            Log.e("AutoUploadService", "getFilePath FileNotFoundException:" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("AutoUploadService", "getFilePath Exception:" + e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
     * trailing separator matters: with base "/cache/up/", the path "/cache/upx/a" does not match,
     * although it would match a base of "/cache/up". An IOException counts as outside.
     */
    private boolean isInsideTempDir(File file) {
        try {
            String base = tempDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void addSyncTask(final Uri contentUri, final String cloudtype) {
        Log.d("AutoUploadService", "addSyncTask contentUri:" + contentUri);
        AsyncTask<Void, Long, String> mTaskFuture = new AsyncTask<Void, Long, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                if (contentUri == null) {
                    return result;
                }
                File file = null;
                if (contentUri.toString().startsWith("file://")) {
                    result = contentUri.getPath();
                } else if (contentUri.toString().startsWith("content://mobisocial.osm")) {
                    // For ".../blobs/xyz?localOnly=true", this yields "xyz", and the content is
                    // copied to tempDir/xyz.jpg.
                    String fileName = contentUri.toString().replace("content://mobisocial.osm/blobs/", "");
                    int pos = fileName.indexOf("?localOnly=");
                    if (pos != -1) {
                        fileName = fileName.substring(0, pos);
                    }
                    Log.d("AutoUploadService", "addSyncTask fileName:" + fileName);
                    file = new File(tempDir.getAbsolutePath() + File.separator + fileName + ".jpg");
                    result = getFilePath(contentUri, file);
                } else if (contentUri.toString().startsWith("content://com.android.providers.downloads.documents")) {
                    String fileName = null;
                    Cursor cursor = null;
                    try {
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        cursor = getContentResolver().query(contentUri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The downloads provider gives no file path, so the display name is
                            // used for the copy. If there is no row, or the name is empty, the
                            // result stays null and addTask drops it.
                            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                        Log.d("AutoUploadService", "addSyncTask file Name:" + fileName);
                        if (fileName != null && fileName.length() != 0) {
                            file = new File(tempDir.getAbsolutePath() + File.separator + fileName);
                            result = getFilePath(contentUri, file);
                        }
                    } catch (Exception e) {
                        Log.e("AutoUploadService", "addSyncTask Exception:" + e.toString());
                        result = null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    Cursor cursor = null;
                    try {
                        // getColumnIndexOrThrow throws when the provider has no DATA column. The
                        // exception is caught and the result becomes null.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(contentUri, projection, null, null, null);
                        if (cursor == null) {
                            return result;
                        }
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            result = cursor.getString(column_index);
                        }
                    } catch (Exception e) {
                        Log.e("AutoUploadService", "addSyncTask 11 Exception:" + e.toString());
                        result = null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (DBG)
                    Log.d("AutoUploadService", "addSyncTask result:" + result + ", cloudType:" + cloudtype);
                if (cloudtype.equals("homecloud")) {
                    if (contentUri != null && mCurSyncFolder != null) {
                        addTask(mCurSyncFolder, result, cloudtype, false);
                    }
                } else {
                    if (contentUri != null) {
                        addTask(null, result, cloudtype, false);
                    }
                }
            }
        };
        // The single-thread executor makes each copy run after any earlier one and after a queued
        // temp-directory deletion.
        mTaskFuture.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Commands arrive in the "data_key_command" extra, and the target cloud comes in "cloudtype".
     * With no cloud type, a stop is posted 2000 ms later with this startId. stopSelf(int) then
     * stops the service only if no newer start command has arrived by then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        if (intent != null) {
            String commandvalue = intent.getStringExtra("data_key_command");
            final String cloudtype = intent.getStringExtra("cloudtype");
            if (cloudtype == null) {
                Message msg = mHomeCloudHandler.obtainMessage(MSG_DESTROYSERVICE, startId, 0);
                mHomeCloudHandler.sendMessageDelayed(msg, 2000);
                return super.onStartCommand(intent, flags, startId);
            }
            if (DBG) Log.d("AutoUploadService", "onStartCommand command = " + commandvalue);
            if (commandvalue != null && commandvalue.length() > 0) {
                if (commandvalue.equals("command_turn_on")) {
                    if (DBG)
                        Log.d("AutoUploadService", "onStartCommand(), command turn on for " + cloudtype);
                    setEnable(true, cloudtype);
                } else if (commandvalue.equals("command_turn_off")) {
                    if (DBG)
                        Log.d("AutoUploadService", "onStartCommand(), command turn off for " + cloudtype);
                    setEnable(false, cloudtype);
                    // stopSelf() ends the service only once no client is bound through
                    // LocalBinder.
                    stopSelf();
                } else if (commandvalue.equals("command_add_task")) {
                    String appType = intent.getStringExtra("app_type");
                    Log.d("AutoUploadService", "onStartCommand appType:" + appType);
                    // A "share" app_type carries a list of file paths in "real_path". Any other
                    // app_type goes through the intent's data URI.
                    if (appType != null && appType.length() != 0 && appType.equals("share")) {
                        ArrayList<String> paths = intent.getStringArrayListExtra("real_path");
                        for (String path : paths) {
                            addShareTask(path, cloudtype);
                        }
                    } else {
                        Uri contentUri = intent.getData();
                        addSyncTask(contentUri, cloudtype);
                    }
                } else if (commandvalue.equals("command_remove_account")) {
                    if (DBG) Log.d("AutoUploadService", "onStartCommand(),remove account!");

                    // Account state is cleared at once, and the stop is delayed by 2000 ms, using
                    // the same startId rule as above.
                    cleanAccountInfo(cloudtype);
                    Message msg = mHomeCloudHandler.obtainMessage(MSG_DESTROYSERVICE, startId, 0);
                    mHomeCloudHandler.sendMessageDelayed(msg, 2000);
                }
            }
        } else {
            if (DBG) Log.d("AutoUploadService", "onStartCommand, intent is null");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Queues one file, or a whole directory in the Camera case, after silent checks: an account
     * exists, the path is non-null, the network rules pass, and the path has a parent directory.
     * Homecloud tasks are also written to DbManager, and aucloud tasks are held only in memory.
     * startTask runs at the end, and any exception is logged and discards the request.
     */
    private void addTask(HcFolder folder, String file_path, String cloudType, boolean isShare) {

        Log.d("AutoUploadService", "addTask isShare:" + isShare + ", checkAccountUseful(mCloudType):" + checkAccountUseful(cloudType) + ", file_path:" + file_path);
        try {
            if (!checkAccountUseful(cloudType)) {
                return;
            }
            if (file_path == null) {
                return;
            }
            boolean bWifiOnly = getWifiOnly();
            if (bWifiOnly && !isWifiConnected()) {
                return;
            }
            if (!bWifiOnly && !isNetworkConnected()) {
                return;
            }

            File file = new File(file_path);
            if (file.getParentFile() == null) {
                return;
            }

            if (DBG)
                Log.d("AutoUploadService", "folder name =" + file.getParentFile().getName() + ",folder path=" + file.getPath());
            if (cloudType.equals("homecloud")) {
                if (DBG)
                    Log.d("AutoUploadService", "in addTask,add homecloud task. isShare:" + isShare);
                // A path containing "Camera" whose parent directory is not named "Camera" queues
                // every entry of that parent. For "/x/Camera/b1/a.jpg", all files in "b1" are
                // added, paths already queued are skipped, and the size limit is not applied in
                // this branch.
                if (file.getPath().contains("Camera") && !file.getParentFile().getName().equals("Camera")) {
                    File[] dirs = file.getParentFile().listFiles();
                    //noinspection ConstantConditions
                    if (dirs != null && dirs.length > 0) {
                        nextHcFile:
                        for (int i = 0; i < dirs.length; i++) {
                            if (DBG) Log.d("AutoUploadService", "file =" + dirs[i].getPath());
                            for (Iterator<UploadTask> it = mHcTasksList.iterator(); it.hasNext(); ) {
                                UploadTask task = it.next();
                                if (task.getFilePath().equals(dirs[i].getPath())) {
                                    if (task.getCloudType().equals("homecloud")) {
                                        if (DBG)
                                            Log.w("AutoUploadService", "task is exist for HomeCloud!!!");
                                        continue nextHcFile;
                                    }
                                }
                            }
                            UploadTask homecloudTask = new UploadTask(folder, dirs[i].getPath(), "homecloud");
                            homecloudTask.setShare(isShare);
                            mHcTasksList.add(homecloudTask);
                            mDbManager.addTask(folder, dirs[i].getPath());
                            // This runs once per file, but only the first call can issue a
                            // request, because refreshToken sets its pending flag.
                            refreshToken("homecloud", false);
                            currentUploadSize++;
                        }
                        notifycationStatus(currentUploadSize, currentFinishSize);
                    }
                } else {
                    Log.d("AutoUploadService", "in single upload,mHcTasksList size=" + mHcTasksList.size());

                    long len = new File(file_path).length();
                    boolean uploadLimitedStatus = false;
                    uploadLimitedStatus = getUploadLimitedStatus();
                    Log.d("AutoUploadService", "len=" + len + ", uploadLimitedStatus:" + uploadLimitedStatus);
                    // The limit applies only to non-share homecloud files, and only when the limit
                    // preference is on. With a 50 MB limit, a 62,914,560-byte file is larger than
                    // 52,428,800 and is skipped.
                    if (!isShare && uploadLimitedStatus && (len > AUTO_UPLOAD_LIMITED)) {
                        if (DBG)
                            Log.d("AutoUploadService", "in addTask(),filesize is larger than limited,Limit:" + ConstantValues.AUTOUPLOAD_LIMITED + "MB.");
                        return;
                    }
                    // Duplicates are found by path alone. A path already queued for homecloud is
                    // not added a second time.
                    for (Iterator<UploadTask> it = mHcTasksList.iterator(); it.hasNext(); ) {
                        UploadTask task = it.next();
                        if (task.getFilePath().equals(file_path)) {
                            if (DBG) Log.w("AutoUploadService", "task is exist for HomeCloud!!!");
                            return;
                        }
                    }
                    UploadTask homecloudTask = new UploadTask(folder, file_path, "homecloud");
                    homecloudTask.setShare(isShare);
                    mHcTasksList.add(homecloudTask);
                    mDbManager.addTask(folder, file_path);
                    refreshToken("homecloud", false);
                    currentUploadSize++;
                    notifycationStatus(currentUploadSize, currentFinishSize);
                }
            } else {
                if (DBG)
                    Log.d("AutoUploadService", "in addTask,add aucloud task.");
                if (file.getPath().contains("Camera") && !file.getParentFile().getName().equals("Camera")) {

                    File[] dirs = file.getParentFile().listFiles();
                    //noinspection ConstantConditions
                    if (dirs != null && dirs.length > 0) {
                        nextAuFile:
                        for (int i = 0; i < dirs.length; i++) {
                            if (DBG) Log.d("AutoUploadService", "file =" + dirs[i].getPath());
                            for (Iterator<UploadTask> it = mAuTasksList.iterator(); it.hasNext(); ) {
                                UploadTask task = it.next();
                                if (task.getFilePath().equals(dirs[i].getPath())) {
                                    if (task.getCloudType().equals("aucloud")) {
                                        if (DBG)
                                            Log.w("AutoUploadService", "task is exist for AuCloud!!!");
                                        continue nextAuFile;
                                    }
                                }
                            }
                            UploadTask auTask = new UploadTask(folder, dirs[i].getPath(), "aucloud");
                            auTask.setShare(isShare);

                            mAuTasksList.add(auTask);

                            refreshToken("aucloud", false);
                            currentUploadSize++;
                        }
                        notifycationStatus(currentUploadSize, currentFinishSize);
                    }
                } else {
                    // In the aucloud single-file branch, a task counts as a duplicate only when
                    // both its path and its cloud type match.
                    for (Iterator<UploadTask> it = mAuTasksList.iterator(); it.hasNext(); ) {
                        UploadTask task = it.next();
                        if (task.getFilePath().equals(file_path)
                                && task.getCloudType().equals("aucloud")) {
                            if (DBG)
                                Log.w("AutoUploadService", "task is exist for AuCloud!!!");
                            return;
                        }
                    }

                    UploadTask auTask = new UploadTask(folder, file_path, "aucloud");
                    auTask.setShare(isShare);

                    mAuTasksList.add(auTask);
                    refreshToken("aucloud", false);
                    currentUploadSize++;
                    notifycationStatus(currentUploadSize, currentFinishSize);
                }
            }
            // Runs the dispatcher for the new task. It does nothing if the cloud type already has
            // an upload in flight or has no token yet.
            startTask();
        } catch (Exception e) {
            Log.e("AutoUploadService", "addTask Exception:" + e.toString());
        }
    }

    /**
     * True when an upload of that cloud type has been handed to the upload service and no reply
     * has cleared it. Any type other than "homecloud" is treated as aucloud.
     */
    private boolean isCurrentTaskRunning(String cloudtype) {
        if (cloudtype.equals("homecloud")) {
            return (mHcCurUploadTask != null);
        } else {
            return (mAuCurUploadTask != null);
        }
    }

    /**
     * If an upload is in flight, it sends a remove request built with that cloud type's storage
     * identity and the fixed message id. The whole in-memory queue for the type is then cleared,
     * even when nothing was in flight.
     */
    private void cancelTask(String cloudtype) {

        if (cloudtype.equals("homecloud")) {
            if (mHcCurUploadTask != null) {

                MsgObj.StorageObj storageObj =
                        new MsgObj.StorageObj(6,
                                mHcCurUploadTask.getHcFolder().getOwnerId(),
                                mHcTokenString);
                storageObj.setDeviceId(mHcCurUploadTask.getHcFolder().getDeviceId());
                MsgObj msgObj = new MsgObj(storageObj);
                msgObj.setMsgId(taskMsgId);
                sendRemoveTaskMessage(msgObj);
            } else {
                if (DBG)
                    Log.d("AutoUploadService", "in cancleTask,cancle task fail mHcCurUploadTask is null.");
            }
            mHcTasksList.clear();
        } else {
            if (mAuCurUploadTask != null) {

                MsgObj.StorageObj storageObj =
                        new MsgObj.StorageObj(8,
                                "",
                                mAuTokenString);
                MsgObj msgObj = new MsgObj(storageObj);
                msgObj.setMsgId(taskMsgId);
                sendRemoveTaskMessage(msgObj);
            } else {
                if (DBG)
                    Log.d("AutoUploadService", "in cancleTask,cancle task fail mAuCurUploadTask is null.");
            }
            mAuTasksList.clear();
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reads the per-cloud switch from Settings.System, where only the value "1" means enabled. A
     * missing or other value means disabled, a null type is treated as homecloud, and an unknown
     * type returns false.
     */
    public boolean getEnable(String cloudtype) {
        if (cloudtype == null) cloudtype = "homecloud";
        String isenableString = null;
        if (cloudtype.equals("aucloud")) {
            isenableString = Settings.System.getString(getContentResolver(), "setting_autoupload_aucloud");
        } else if (cloudtype.equals("homecloud")) {
            isenableString = Settings.System.getString(getContentResolver(), "setting_autoupload_homebox");
        }
        return (isenableString != null && isenableString.equals("1")) ? true : false;
    }

    /**
     * Writes only when the value actually changes, and returns whether it did. Turning a cloud on
     * also requests its token and runs startTask. Turning it off leaves queued tasks where they
     * are.
     */
    public boolean setEnable(boolean isEnable, String cloudtype) {
        boolean lastSettings = getEnable(cloudtype);
        if (DBG)
            Log.d("AutoUploadService", "setEnable , isEnable=" + isEnable + " lastSettings=" + lastSettings + " for " + cloudtype);
        if (isEnable != lastSettings) {
            String isenableString = isEnable ? "1" : "0";
            if (DBG) Log.d("AutoUploadService", "isenableString=" + isenableString);
            if (cloudtype.equals("aucloud")) {
                Settings.System.putString(getContentResolver(), "setting_autoupload_aucloud", isenableString);
            } else if (cloudtype.equals("homecloud")) {
                Settings.System.putString(getContentResolver(), "setting_autoupload_homebox", isenableString);
            }
            if (isEnable) {
                refreshToken(cloudtype, false);
                startTask();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to true, so uploads need Wi-Fi until the user changes the setting.
     */
    public boolean getWifiOnly() {
        return mSharedPreferences.getBoolean("wifionly", true);
    }

    /**
     * Returns false when the value is unchanged. When wifi-only is switched on while a homecloud
     * upload is in flight without Wi-Fi, the homecloud queue is cancelled. Otherwise it requests a
     * token and runs startTask under the new rule.
     */
    public boolean setWifiOnly(boolean isWifi) {
        if (DBG) Log.d("AutoUploadService", "try to set WiFi Only to " + isWifi);

        if (isWifi != getWifiOnly()) {
            if (DBG) Log.d("AutoUploadService", "really set WiFi Only to " + isWifi);

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("wifionly", isWifi);
            editor.commit();
            if (isCurrentTaskRunning("homecloud") && isWifi && !isWifiConnected()) {
                cancelTask(mHcCurUploadTask.getCloudType());
            } else {
                refreshToken("homecloud", false);
                startTask();
            }
            return true;
        }
        return false;
    }

    public HcFolder getSyncFolder() {
        return mCurSyncFolder;
    }

    public HcFolder getShareFolder() {
        return mCurShareFolder;
    }

    /**
     * Rejects a null folder, an invalid one, or one equal to the current folder. When it replaces
     * an existing folder, stored and queued homecloud tasks are discarded. A token is forced
     * unless the owner stays the same: switching between two folders of owner "a" keeps the cached
     * token.
     */
    public boolean setSyncFolder(HcFolder syncFolder) {
        HcFolder lastSettings = getSyncFolder();
        if (DBG) {
            Log.d("AutoUploadService", " ----------- setSyncFoldor start -----------");
            Log.d("AutoUploadService", "    syncFolder = " + syncFolder);
            Log.d("AutoUploadService", "    syncFolder.isValid() = " + syncFolder.isValid());
            Log.d("AutoUploadService", "    lastSettings = " + lastSettings);
            if (lastSettings != null) {
                Log.d("AutoUploadService", "    !lastSettings.equals(syncFolder) = " + !lastSettings.equals(syncFolder));
            }
            Log.d("AutoUploadService", " ----------- setSyncFoldor end -----------");
        }

        if (syncFolder == null || !syncFolder.isValid() || lastSettings != null && lastSettings.equals(syncFolder)) {
            return false;
        }
        saveSyncFolder(syncFolder);
        mCurSyncFolder = syncFolder;

        if (lastSettings != null) {
            if (DBG)
                Log.d("AutoUploadService", "clean all task, because the folder has been changed");

            mDbManager.cleanAll();
            mHcTasksList.clear();
        }

        if (lastSettings != null && syncFolder.getOwnerId().equals(lastSettings.getOwnerId())) {
            refreshToken("homecloud", false);
        } else {
            refreshToken("homecloud", true);
        }
        startTask();
        return true;
    }

    /**
     * Works like setSyncFolder but is not persisted. Replacing an existing share folder also
     * discards stored and queued homecloud tasks.
     */
    public boolean setShareFolder(HcFolder shareFolder) {
        HcFolder lastSettings = getShareFolder();
        if (DBG) {
            Log.d("AutoUploadService", " ----------- setShareFoldor start -----------");
            Log.d("AutoUploadService", "    shareFolder = " + shareFolder);
            Log.d("AutoUploadService", "    hcFolder.isValid() = " + shareFolder.isValid());
            Log.d("AutoUploadService", "    lastSettings = " + lastSettings);
            if (lastSettings != null) {
                Log.d("AutoUploadService", "    !lastSettings.equals(shareFolder) = " + !lastSettings.equals(shareFolder));
            }
            Log.d("AutoUploadService", " ----------- setShareFoldor end -----------");
        }

        if (shareFolder == null || !shareFolder.isValid() || lastSettings != null && lastSettings.equals(shareFolder)) {
            return false;
        }
        mCurShareFolder = shareFolder;

        if (lastSettings != null) {
            if (DBG)
                Log.d("AutoUploadService", "clean all task, because the folder has been changed");
            mDbManager.cleanAll();
            mHcTasksList.clear();
        }

        if (lastSettings != null && shareFolder.getOwnerId().equals(lastSettings.getOwnerId())) {
            refreshToken("homecloud", false);
        } else {
            refreshToken("homecloud", true);
        }
        startTask();
        return true;
    }

    /**
     * The "hc_sync_folder" flag gates the read, and missing fields default to empty strings.
     * HcFolder.isValid() decides whether a folder is returned at all.
     */
    public HcFolder readSyncFolder() {
        boolean bExist = mSharedPreferences.getBoolean("hc_sync_folder", false);
        if (bExist) {
            String ownerId = mSharedPreferences.getString("hc_sync_ownerId", "");
            String deviceId = mSharedPreferences.getString("hc_sync_device_id", "");
            String deviceName = mSharedPreferences.getString("hc_sync_device_name", "");
            String folderId = mSharedPreferences.getString("hc_sync_folder_id", "");
            String folderName = mSharedPreferences.getString("hc_sync_folder_name", "");

            HcFolder hcFolder = new HcFolder(ownerId, deviceId, deviceName, folderId, folderName);
            if (hcFolder.isValid()) {
                return hcFolder;
            }
        }
        return null;
    }

    /**
     * All fields and the presence flag are written in a single commit, which applies the edits
     * together and synchronously.
     */
    private void saveSyncFolder(HcFolder folder) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("hc_sync_ownerId", folder.getOwnerId());
        editor.putString("hc_sync_device_id", folder.getDeviceId());
        editor.putString("hc_sync_device_name", folder.getDeviceName());
        editor.putString("hc_sync_folder_id", folder.getFolderId());
        editor.putString("hc_sync_folder_name", folder.getFolderName());
        editor.putBoolean("hc_sync_folder", true);

        editor.commit();
    }

    /**
     * A status of -1 marks a failed upload: the finished count resets to zero and the total
     * becomes the number of tasks still queued. Otherwise both counters reset once the total
     * equals the finished count. For example, after 3 adds and 3 successes, both become 0.
     */
    @SuppressLint("NewApi") private void notifycationStatus(int status, int finishSize) {
        if (status != -1) {
            if (status == finishSize) {
                currentFinishSize = 0;
                currentUploadSize = 0;
            }
        } else {
            currentFinishSize = 0;
            currentUploadSize = mHcTasksList.size() + mAuTasksList.size();
        }
    }

    /**
     * Runnable queued on mIOTaskExecutor that removes tempDir and everything inside it.
     */
    private class DeleteAllTempFile implements Runnable {

        public DeleteAllTempFile() {

        }

        @Override
        public void run() {
            AutoUploadService.this.delete(AutoUploadService.this.tempDir);
        }
    }

    /**
     * In-process clients call getService() and then the public setters directly. Those calls run
     * on the caller's thread.
     */
    public class LocalBinder extends Binder {
        public AutoUploadService getService() {
            return AutoUploadService.this;
        }
    }

    /**
     * A static class with a weak reference, so queued messages do not keep a destroyed service
     * alive. It is created in onCreate, so it runs on the main looper.
     */
    static class HomeCloudHandler extends Handler {
        WeakReference<AutoUploadService> mService;

        HomeCloudHandler(AutoUploadService service) {
            setService(service);
        }

        public void setService(AutoUploadService service) {
            if (service == null) {
                mService = null;
            } else {
                mService = new WeakReference<AutoUploadService>(service);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (mService == null) return;
            AutoUploadService service = mService.get();
            if (service == null) return;

            // Code 108 is handled as the reply to an upload request. Result 1 means success;
            // result -1 drops the task without a retry and, when the error is 2, invalidates the
            // token and forces a refresh. Any other result code leaves the task in flight.
            if (msg.what == 108) {
                if (DBG)
                    Log.d("AutoUploadService", "in HomeCloudHandler,get MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD!");
                MsgObj msgObj = service.getMsgObj(msg);
                if (msgObj == null) {
                    if (DBG) Log.d("AutoUploadService", "....MsgObj is null do nothing....");
                    return;
                }
                // Storage type 8 replies are matched to the aucloud in-flight task, and the reply
                // is ignored when no such task exists or the account is gone.
                if (msgObj.getStorageObj().getStorageType() == 8) {
                    if (service.mAuCurUploadTask == null) {
                        return;
                    }
                    if (!context.checkAccountUseful("aucloud")) {
                        return;
                    }
                    int resultCode = msgObj.getResultCode();
                    if (DBG) {
                        Log.d("AutoUploadService", "-----  " + "handleMessage" + " start-----");
                        Log.d("AutoUploadService", "resultCode is success : " + (resultCode == 1));
                        Log.d("AutoUploadService", "ErrMsg = " + msgObj.getErrMsg());
                        Log.d("AutoUploadService", "-----  " + "handleMessage" + " end  -----");
                    }
                    if (resultCode == 1) {
                        if (service.mAuCurUploadTask.isShare()) {
                            Toast.makeText(context, R.string.share_sucess, Toast.LENGTH_LONG).show();
                        }

                        // The finished task is removed by identity and counted, and startTask then
                        // sends the next aucloud head.
                        service.mAuTasksList.remove(service.mAuCurUploadTask);
                        service.mAuCurUploadTask = null;
                        service.currentFinishSize++;
                        if (DBG)
                            Log.d("AutoUploadService", "currentFinishSize=" + service.currentFinishSize + ",currentUploadSize=" + service.currentUploadSize);
                        service.notifycationStatus(service.currentUploadSize, service.currentFinishSize);

                        service.startTask();
                    } else if (resultCode == -1) {
                        if (msgObj.getErrMsg() == 2) {
                            if (service.mAuTokenString != null) {
                                if (DBG) Log.d("AutoUploadService", "handleMessage, ....invalidateAuthToken....");
                                service.mAccountManager.invalidateAuthToken("com.teltario.account.aucloud", service.mAuTokenString);
                                service.mAuTokenString = null;
                                service.refreshToken("aucloud", true);
                            }
                        }

                        if (service.mAuCurUploadTask != null) {
                            service.mAuTasksList.remove(service.mAuCurUploadTask);
                            service.mAuCurUploadTask = null;
                        }
                        // Passing -1 resets the finished count and recounts the remaining queue
                        // after the failed task is removed.
                        service.notifycationStatus(-1, 0);
                    }
                } else {
                    // Homecloud replies are checked against the folder the task was queued for,
                    // either the share folder or the sync folder, because that folder may have
                    // changed since the upload was sent.
                    UploadTask uploadTask = service.mHcCurUploadTask;
                    if (uploadTask == null) {
                        Log.d("AutoUploadService", "uploadTask == null");
                        return;
                    }
                    boolean isShare = uploadTask.isShare();
                    HcFolder syncFolder = null;
                    if (isShare) {
                        syncFolder = service.mCurShareFolder;
                    } else {
                        syncFolder = service.mCurSyncFolder;
                    }
                    // With the account gone and the folder unchanged, the reply is ignored and the
                    // task stays in flight.
                    if (service.mHcCurUploadTask == null || !context.checkAccountUseful("homecloud")
                            && service.mHcCurUploadTask.getHcFolder().equals(syncFolder)) {
                        // account gone but folder unchanged: nothing to do
                    } else if (!service.mHcCurUploadTask.getHcFolder().equals(syncFolder)) {
                        if (DBG)
                            Log.d("AutoUploadService", "....Sync Folder has been changed!Remove task!!!....");
                        // After a folder change, the in-flight marker is cleared and dispatch
                        // restarts before the remove message goes out. The old task stays in
                        // mHcTasksList.
                        service.mHcCurUploadTask = null;
                        service.startTask();
                        service.sendRemoveTaskMessage(msgObj);

                    } else {
                        int resultCode = msgObj.getResultCode();
                        if (DBG) {
                            Log.d("AutoUploadService", "-----  " + "handleMessage" + " start-----");
                            Log.d("AutoUploadService", "resultCode is success : " + (resultCode == 1));
                            Log.d("AutoUploadService", "ErrMsg = " + msgObj.getErrMsg());
                            Log.d("AutoUploadService", "-----  " + "handleMessage" + " end  -----");
                        }
                        if (resultCode == 1) {
                            Log.d("AutoUploadService", "uploadTask.isShare():" + uploadTask.isShare());
                            if (isShare) {
                                Toast.makeText(context, R.string.share_sucess, Toast.LENGTH_LONG).show();
                            }

                            // On success, the task is removed by identity so that it cannot be
                            // sent again, and the counters advance before the next dispatch.
                            service.mHcTasksList.remove(service.mHcCurUploadTask);
                            service.mHcCurUploadTask = null;
                            service.currentFinishSize++;
                            if (DBG)
                                Log.d("AutoUploadService", "currentFinishSize=" + service.currentFinishSize + ",currentUploadSize=" + service.currentUploadSize);
                            service.notifycationStatus(service.currentUploadSize, service.currentFinishSize);
                            service.startTask();
                        } else if (resultCode == -1) {
                            if (msgObj.getErrMsg() == 2) {
                                if (service.mHcTokenString != null) {
                                    if (DBG)
                                        Log.d("AutoUploadService", "handleMessage, ....invalidateAuthToken....");
                                    // Error 2 invalidates the cached homecloud token in
                                    // AccountManager. The forced refresh that follows then fetches
                                    // a new one instead of the same stale token.
                                    service.mAccountManager.invalidateAuthToken("com.teltario.account.asusservice", service.mHcTokenString);
                                    service.mHcTokenString = null;
                                    service.refreshToken("homecloud", true);
                                }
                            }

                            if (service.mHcCurUploadTask != null) {
                                service.mHcTasksList.remove(service.mHcCurUploadTask);
                                service.mHcCurUploadTask = null;
                            }
                            service.notifycationStatus(-1, 0);
                        }
                    }
                }
            } else if (msg.what == service.MSG_DESTROYSERVICE) {
                // arg1 holds the start id of the command that posted this message, so the service
                // stops only if no later start command has arrived.
                service.stopSelf(msg.arg1);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Turns the size limit applied in addTask on or off. It is stored in the same preferences file
     * that cleanAccountInfo clears for homecloud.
     */
    public void saveUploadLimitedStatus(boolean status) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("hc_upload_limited", status);
        editor.commit();
    }

    /**
     * Defaults to false, so no size limit applies until it is set.
     */
    public boolean getUploadLimitedStatus() {
        return mSharedPreferences.getBoolean("hc_upload_limited", false);
    }

    /**
     * Does nothing when no account of that type was selected by refreshToken in this process. The
     * aucloud branch cancels its queue and also clears both homecloud folders and the counters.
     * The homecloud branch additionally wipes the whole preferences file, disables the setting and
     * clears DbManager.
     */
    public void cleanAccountInfo(String cloudType) {

        if (cloudType.equals("aucloud")) {
            if (mAuCurAccount == null) {
                return;
            }
            if (mAuCurUploadTask != null) {
                cancelTask(mAuCurUploadTask.getCloudType());
            }
            mAuCurAccount = null;
            mCurSyncFolder = null;
            mCurShareFolder = null;
            currentFinishSize = 0;
            currentUploadSize = 0;
            if (AutoUpdateSetting.instance != null) {
                AutoUpdateSetting.instance.finish();
            }
        } else if (cloudType.equals("homecloud")) {
            if (mHcCurAccount == null) {
                return;
            }
            // clear() removes every key in the file, including wifi-only, the saved sync folder
            // and the upload limit, so afterwards they return to their defaults.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.clear();
            editor.commit();

            setEnable(false, "homecloud");

            if (mHcCurUploadTask != null) {
                cancelTask(mHcCurUploadTask.getCloudType());
            }
            mHcCurAccount = null;
            mCurSyncFolder = null;
            mCurShareFolder = null;
            currentFinishSize = 0;
            currentUploadSize = 0;
            mDbManager.cleanAll();
            if (AutoUpdateSetting.instance != null) {
                AutoUpdateSetting.instance.finish();
            }
        }
    }

    /**
     * Returns true when AccountManager has an account of the type, or when CloudsProvider holds an
     * account name for it. A null type returns false, and any unrecognized non-null type returns
     * true.
     */
    public boolean checkAccountUseful(String cloudtype) {
        if (cloudtype == null) return false;
        if (cloudtype.equals("aucloud")) {
            if (DBG)
                Log.d("AutoUploadService", "ConstantValues.CLOUD_TYPE_AU");
            Account accounts[] = AccountManager.get(this).getAccountsByType("com.teltario.account.aucloud");
            if (accounts == null || accounts.length == 0) {
                CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.aucloud", null);
                if (item.account_name != null) {
                    accounts = new Account[]
                            {new Account(item.account_name, "com.teltario.account.aucloud")};
                }
            }
            if (accounts.length == 0) {
                return false;
            }
        } else if (cloudtype.equals("homecloud")) {
            if (DBG)
                Log.d("AutoUploadService", "ConstantValues.CLOUD_TYPE_HC");

            Account accounts[] = AccountManager.get(this).getAccountsByType("com.teltario.account.asusservice");
            if (accounts == null || accounts.length == 0) {
                CloudsProvider.AuthTokenItem item = CloudsProvider.getInstance(this).getPrivateToken(null, "com.teltario.account.asusservice", null);
                if (item.account_name != null) {
                    accounts = new Account[]
                            {new Account(item.account_name, "com.teltario.account.asusservice")};
                }
            }
            if (accounts.length == 0) {
                return false;
            }
        }
        return true;
    }
}
