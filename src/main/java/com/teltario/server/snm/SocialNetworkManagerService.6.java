package com.teltario.server.snm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.tracker.SNSTracker;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class SocialNetworkManagerService extends Service {
    private FacebookDispatcher mFacebookDispatcher;
    private SylelinDispatcher mSylelinDispatcher;
    private TwitterDispatcher mTwitterDispatcher;
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
    private Context mContext = this;
    private ExecutorService mThreadPoolExecutor;
    private ObjectDownloader sObjectDownloader = null;
    private HighPriorityDownloader sHighPiorityDownloader = null;

    /**
     * Queues the fetch on the executor and returns at once. Results arrive only as broadcasts: one
     * per logged-in selected engine and then a summary. With no limitation, the request uses zero
     * begin and end times, offset 0 and a quantity of 20.
     */
    private void updateFriendWall(int source, String userId, StreamTimeLimitation limitation, int triggerFrom) {
        executeRunnable(new MyRunnable<Integer,Object>(source,userId,limitation){
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),source,
                        SNSTracker.TRACKER.SERVICE_API.name(),
                        "updateFriendWall(int source, String userId, StreamTimeLimitation limitation, int triggerFrom)");
                SocialNetworkOperation operation;
                if (checkNetworkState()) {
                    if (isObjectNotNull(source, mSocialNetworkEngines, "updateFriendWall", "mSocialNetworkEngines")){
                        ArrayList<ResponseBoolean> responseData = new ArrayList<>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for(int i = 0;i < SocialNetworkSource.COUNT;i++) {
                            int SourceInArray = SocialNetworkSource.SOURCE_ARRAY[i];
                            // Each entry of SOURCE_ARRAY is tested as a bit mask against source,
                            // so one call can cover several engines. For a source of 17 (16|1), an
                            // entry of 16 passes and an entry of 4 does not.
                            if ((source & SourceInArray) == SourceInArray) {
                                operation = mSocialNetworkEngines.get(String.valueOf(SourceInArray));
                                // Engines that are absent from the map or not logged in are
                                // skipped without any per-source broadcast or ResponseBoolean
                                // entry, so the summary list may be shorter than the selected
                                // sources.
                                if (isObjectNotNull(SourceInArray, operation, "updateFriendWall", "operation") &&
                                        isEngineLogin(SourceInArray, "ACCOUNT_SINGLE", "updateFriendWall")) {
                                    int errorCode = 0;
                                    StreamParameters streamParameters = null;
                                    // params is read by position as set in MyRunnable: index 0
                                    // must be the user id and index 1 the limitation. Any other
                                    // order fails the casts at run time. These locals shadow the
                                    // method parameters of the same names.
                                    final String userId = (String) params[0];
                                    StreamTimeLimitation limitation = (StreamTimeLimitation) params[1];

                                    HashMap<String, Object> mapPost = null;
                                    if (limitation != null) {
                                        streamParameters = new StreamParameters(34,
                                                userId,
                                                8,
                                                limitation.getBegineTime(),
                                                limitation.getEndTime(),
                                                limitation.getOffset(),
                                                limitation.getQuantity());
                                    } else {
                                        streamParameters = new StreamParameters(34,
                                                userId,
                                                8,
                                                0L,
                                                0L,
                                                0,
                                                20);
                                    }

                                    try {

                                        mapPost = operation.getStream(streamParameters);

                                    } catch (final SNSException e) {
                                        errorCode = convertEngineErrorCodeAndProcess(SourceInArray, e.getCode(), "ACCOUNT_SINGLE");
                                        e.printStackTrace();
                                    }

                                    // mapPost is null after an SNSException or a plain null
                                    // result. In that case errorCode stays at the converted engine
                                    // code or at 0, and no conversion or download is attempted.
                                    if (mapPost != null) {
                                        List<SocialNetworkStreamItem> stream;
                                        // Success is assumed once a stream map arrives. Any
                                        // conversion, transit or wrap failure below replaces this
                                        // code, and the later steps are skipped.
                                        errorCode = 1;
                                        try {
                                            stream = Converter.convertStreamItems(SourceInArray,
                                                    mapPost.get("post"),
                                                    mapPost.get("user"),
                                                    mapPost.get("place"),
                                                    mapPost.get("album"),
                                                    mapPost.get("media"));

                                            // The order matters: accounts are wrapped, then
                                            // references are transited, then items are queued for
                                            // download. A failure in an earlier step keeps the
                                            // later steps from running.
                                            AccountWrapper.wrapAll(mContext, SourceInArray, stream, "ACCOUNT_SINGLE");
                                            TransitDataManager.transitStreamItemsWithReferences(mContext, stream);
                                            // Called before sObjectDownloader is dereferenced on
                                            // the next lines.
                                            checkObjectDownloader();
                                            if (stream != null && !stream.isEmpty()) {
                                                sObjectDownloader.addAll(stream, "ACCOUNT_SINGLE");
                                            }
                                        } catch (ConvertDataException e) {
                                            errorCode = 60929;
                                            e.printStackTrace();
                                        } catch (TransitDataException e) {
                                            errorCode = 60930;
                                            e.printStackTrace();
                                        } catch (AccountWrapException e) {
                                            errorCode = 60932;
                                            e.printStackTrace();
                                        }

                                    } else {
                                        printNullPointerMsg("updateFriendWall", SocialNetworkSource.getSourceString(SourceInArray) + " mapPost");
                                    }
                                    responseData.add(new ResponseBoolean(SourceInArray, errorCode));
                                    broadcastUpdateCallback(SourceInArray, 261, errorCode, updateResponse);
                                }
                            }
                        }
                        updateResponse.setAllToList(responseData);
                        // After every selected engine has reported, one summary broadcast carries
                        // all the per-source results gathered in responseData.
                        broadcastUpdateCallback(407, 261, 2, updateResponse);
                    }
                }else {
                    // Without a network, one error broadcast covers the whole source mask and no
                    // engine is contacted.
                    broadcastUpdateCallbackWithError(source, 260, 57346);
                }
            }
        });
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFriendWall, triggerFrom = " + triggerFrom);
    }

    @Override
    public void onRebind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onUnbind");
        SharedPrefUtils.PERMISSION_CHECK.recordChecked(this.mContext, false);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the account-operation action is handled. A null intent or any other action just
        // stops the service.
        if (intent != null && "com.teltario.server.snm.ACTION_ACCOUNT_OPERATION".equals(intent.getAction())) {
            List<AccountOperation> operations = null;

            ArrayList<String> requestPermissions = new ArrayList<>();

            for (String permission : Constants.AZS_PERMISSIONS) {
                int permissionCheck = ContextCompat.checkSelfPermission(this.mContext, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Need permission:" + permission);
                    requestPermissions.add(permission);
                }
            }

            // When any permission is missing, PermissionActivity is launched with the list. The
            // method returns without running the operations and without stopping the service.
            if (!requestPermissions.isEmpty()) {
                Intent checkPermissionIntent = new Intent(this.mContext, PermissionActivity.class);
                // A Service context can start an activity only in a new task.
                checkPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                checkPermissionIntent.putExtra("azs_request_permissions_key",requestPermissions);
                mContext.startActivity(checkPermissionIntent);
                return super.onStartCommand(intent, flags, startId);
            }else{
                operations = intent.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");
            }

            // Operations run in list order.
            for (AccountOperation operation : operations) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                        "onStartCommand- flags=" + flags + ", startId=" + startId + ", operation=" + operation);
                switch (operation) {
                    case FB_LOGIN:
                        loginFB();
                        break;
                    case FB_LOGOUT:
                        logout(1);
                        break;
                    case TWITTER_LOGIN:
                        loginTwitter();
                        break;
                    case TWITTER_LOGOUT:
                        // Twitter and Sylelin logouts clear the dispatcher session before the shared
                        // logout path. Facebook, LinkedIn and Flickr use the shared path only.
                        this.mTwitterDispatcher.logout("");
                        logout(16);
                        break;
                    case SYLELIN_LOGIN:
                        loginSylelin();
                        break;
                    case SYLELIN_LOGOUT:
                        this.mSylelinDispatcher.logout("");
                        logout(4);
                        break;
                    case LINKEDIN_LOGOUT:
                        logout(256);
                        break;
                    case FLICKR_LOGOUT:
                        logout(2);
                        break;
                    case GOOGLE_LOGOUT:
                        logoutGoogle(intent.getStringExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT"));
                }
            }
            // stopSelf() without a start id stops the service whatever later start requests have
            // arrived.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                "onStartCommand- intent is null or action is not account operation.");
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    private void loginFB() {
        this.mFacebookDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int type, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginSuccess");
                // The profile fetch and gallery sync run on their own thread. If getMyProfile
                // throws, the gallery sync is skipped and the exception is only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mFacebookDispatcher.getMyProfile("");
                            syncGalleryDB(1, "ACCOUNT_SINGLE", "loginFB");
                        } catch (SNSException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoginFail(int errorCode, int failurSource, String locale) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginFail");
            }
        });
    }

    private void loginTwitter() {
        this.mTwitterDispatcher.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int type, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                        "LoginListener-Twitter onLoginSuccess");
            }

            @Override
            public void onLoginFail(int errorCode, int failurSource, String locale) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Twitter onLoginFail");
                // A failed login must not leave a session that still reports as logged in.
                if (SocialNetworkManagerService.this.mTwitterDispatcher.isLogin("")) {
                    SocialNetworkManagerService.this.mTwitterDispatcher.logout("");
                }
            }
        });
    }

    private void loginSylelin() {
        this.mSylelinDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int type, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                        "LoginListener-Sylelin onLoginSuccess");
            }

            @Override
            public void onLoginFail(int errorCode, int failurSource, String locale) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Sylelin onLoginFail");
                if (SocialNetworkManagerService.this.mSylelinDispatcher.isLogin("")) {
                    SocialNetworkManagerService.this.mSylelinDispatcher.logout("");
                }
            }
        });
    }

    private void logout(int source) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout source " + source);
        logout(source, "ACCOUNT_SINGLE");
    }

    private void logoutGoogle(String accountName) {
        // The account name is written to the log only in debug builds.
        if (LogUtils.DEBUG) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account : " + accountName);
        } else {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account.");
        }
        // A null or empty name does nothing. Google logout is keyed by account name rather than
        // "ACCOUNT_SINGLE".
        if (!TextUtils.isEmpty(accountName)) {
            logout(128, accountName);
        }
    }

    /**
     * Brings the gallery provider row for this account type in line with the engine's login state.
     * Logged in with no row inserts one, logged out with a row deletes it, and any other state is
     * left alone. A missing engines map or engine counts as logged out.
     */
    private void syncGalleryDB(int source, String accountName, String method) {
        String newAccountName = accountName;
        Cursor cursor = null;
        boolean isExist = false;
        boolean isLogin = false;
        String cloudExtra = getAccontType(source);
        if (mSocialNetworkEngines != null) {
            SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
            if (operation != null) {
                isLogin = operation.isLogin(accountName);
            }
        }

        String where = "cloud_type" + " = ?";
        String[] selectionArgs;
        String galleryUri = "content://com.teltario.gallery.cloud.provider/cloud_state_table";
        // Google accounts are matched by name as well, other sources by type only
        if (source == 128) {
            where = where + " AND " + "account_name" + " = ?";
            selectionArgs = new String[] { cloudExtra, accountName };
        } else {
            // For other sources the stored name comes from AccountManager. It is null unless
            // exactly one account of the type exists.
            newAccountName = getAccountManagerDetail(source, cloudExtra);
            selectionArgs = new String[] { cloudExtra };
        }
        try {
            cursor = getContentResolver().query(Uri.parse(galleryUri), null, where, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (isLogin) {
            if (!isExist) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("cloud_type", cloudExtra);
                    values.put("account_name", newAccountName);
                    getContentResolver().insert(Uri.parse(galleryUri), values);
                } catch (Exception e) {
                    // ContentResolver throws IllegalArgumentException for an unknown provider URI,
                    // so this means the gallery provider is not installed.
                    if (e instanceof IllegalArgumentException) {
                        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "Gallery DB not found!");
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (isExist) {
                try {
                    getContentResolver().delete(Uri.parse(galleryUri), where, selectionArgs);
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "Gallery DB not found!");
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps a source bit to its AccountManager type. Any source not listed returns null.
     */
    private String getAccontType(int mSource) {
        String type = null;
        switch (mSource) {
            case 1:
                type = new String("com.facebook.auth.login");
                break;
            case 2:
                type = new String("com.teltario.zenui.account.flickr");
                break;
            case 256:
                type = new String("com.teltario.zenui.account.linkedin");
                break;
            case 16:
                type = new String("com.teltario.zenui.account.twitter");
                break;
            case 4:
                type = new String("com.teltario.zenui.account.sylelin");
                break;
            case 128:
                type = new String("com.google");
                break;
        }
        return type;
    }

    /**
     * Returns an account name only when exactly one account of mType exists. None, several, a null
     * type or source 128 all return null.
     */
    private String getAccountManagerDetail(int mSource, String mType) {
        String account = null;
        if (mSource != 128) {
            AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            if (mType != null) {
                Account[] accounts = am.getAccountsByType(mType);
                // Several accounts of one type are logged and yield null rather than picking one.
                if (accounts.length > 1) {
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "MultiAccount detected in " + SocialNetworkSource.getSourceString(mSource));
                } else if (accounts.length == 1) {
                    account = accounts[0].name;
                } else {
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "No account in " + SocialNetworkSource.getSourceString(mSource));
                }
            }
        }
        return account;
    }

    @Override
    public void onDestroy() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onDestroy");
        this.mLoginListener = null;
        super.onDestroy();
        // shutdownNow drops queued update tasks and interrupts running ones before the downloaders
        // and engines are released, so no queued task starts against a released engine.
        if (mThreadPoolExecutor != null) {
            mThreadPoolExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        mThreadPoolExecutor = null;
        releaseDownloader();
        releaseEngines();
    }

    private void releaseDownloader() {
        if (sObjectDownloader != null) {
            // The handler is unregistered before the downloader is stopped, so no callback reaches
            // this service during teardown.
            sObjectDownloader.unregisterDownloadHandler(this.mObjectDownloadHandler);
            sObjectDownloader.stopAndKillDownloader();
            sObjectDownloader = null;
        }

        if (sHighPiorityDownloader != null) {
            sHighPiorityDownloader.stopAndKillDownloader();
            sObjectDownloader = null;

        }
    }

    /**
     * Engines are keyed by String.valueOf(source), for example "16". Missing entries are skipped.
     */
    private void releaseEngines() {
        if (this.mSocialNetworkEngines != null) {
            int i = 0;
            while (i < SocialNetworkSource.COUNT) {
                SocialNetworkOperation operation = (SocialNetworkOperation) this.mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                if (operation != null) {
                    operation.release();
                }
                i++;
            }
        }
    }

    private void setStrictMode() {
    }

    /**
     * Stores the source and the varargs params for use in run(). Subclasses read params by index
     * and cast them, so callers must pass them in the order the subclass expects.
     */
    public abstract class MyRunnable<K, Params> implements Runnable{
        protected Integer source;
        protected Params[] params;

        public MyRunnable( Integer source, Params... params) {
            this.source = source;
            this.params = params;
        }
    }
}
