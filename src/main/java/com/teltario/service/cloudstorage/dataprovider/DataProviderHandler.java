/*
 * Serves cloud-storage requests from client apps. Request messages (codes in the 10000s) are
 * parsed into member fields, an auth token is fetched through the account helper, and a matching
 * command is sent to the remote storage service, whose answers (codes in the 100s) come back to
 * handleMessage. The token result returns through the helper subclass's HandleTokenRequest into
 * doInvokeAccountManagerFinished and doGetTokenFinished, where mDiffCmd, set by the request
 * handler, chooses the command to send. Answers are written into the content provider through
 * DataProviderHelper and reported as a ResponseModel, either to one app messenger or to every
 * messenger registered under the command tag, after which the owning task is usually destroyed.
 * The fields carry one request's state between these messages and each new request overwrites
 * them; setAppMessenger has to run before any request because it creates the account helper.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.database.DBAutoTester;
import com.teltario.service.cloudstorage.dataprovider.database.DataBaseConstants;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.DebugModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResultModel;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Handler built on the looper of the provider task's HandlerThread, so its messages are handled
 * one after another on that thread; the fields below are read and written both by handleMessage
 * paths and by the account helper callback.
 */
public class DataProviderHandler extends Handler {

    private String LOG_TAG = "DataProviderHandler";
    /**
     * Every outgoing message passes through this messenger, requests to the storage service and
     * responses meant for apps alike; replyTo on each message names who the message is really for.
     * When it is null nothing is sent at all.
     */
    private Messenger mRemoteStorageServiceMessenger = null;
    /**
     * Set as replyTo on single responses and registered with the command tag for list responses.
     */
    private Messenger mAppMessenger = null;
    /**
     * Set as replyTo on every command sent to the storage service, so the service's answers go to
     * this messenger.
     */
    private Messenger mDataProviderMessenger = null;
    /**
     * Token used in every StorageObj; it comes either from the request model or from the helper's
     * token bundle, and for GETTOKEN it is returned to the app as a String.
     */
    private Object mToken = null;
    /**
     * Stays -1 until a request maps its account and token types through getNeededCloudType; types
     * 2, 6 and 8 take their own branches in many methods below.
     */
    private int mCloudType = -1;
    /**
     * Number of end pages still expected before the list response may go out. A plain search
     * leaves it at 1; the album list adds one per album; every end page in doResponseSearch takes
     * one off; sendListResponsMessage puts it back to 1.
     */
    private int endFlagCount = 1;    //the flag is used to indicate the end sencond search
    /**
     * Token refreshes are tried only while this is below 1, and it is raised after each try, so
     * one refresh per handler life unless setAppMessenger resets it to 0.
     */
    private int refreshTokenIndex;
    private String mAccountName = null;
    private String mAccountType = null;
    private String mAuthTokenType = null;
    /**
     * Refresh token from the last helper callback; a missing value is stored as an empty string,
     * never null.
     */
    private String mkeyRefreshToken = "";
    private String mIsShowDialog = "1"; //argument of the device list request: whether the device approving dialog is shown
    /**
     * -1 until an auto-sync request reads or sets it; copied into every single response, so later
     * responses carry the last value seen.
     */
    private int mAutosyncState = -1;
    /**
     * Used both as the preferences file name and as the int key inside it.
     */
    private final String AUTO_SYNC_STATE_PERF = "auto sync state perference";
    /**
     * Preferences file in which the token for cloud type 8 is kept as JSON.
     */
    private final String AUTO_SYNC_TOKEN_PERF = "auto sync token perference";
    /**
     * Counts answers to the current thumbnail or uri batch; reset to 0 when the batch is sent and
     * compared with mMediaFileIds.size() to detect the last answer.
     */
    private int fileIndex = 0;
    private List<MsgObj.FileObj> mReceivedFileList = new ArrayList<MsgObj.FileObj>(); //first or next search response returned file list
    /**
     * Models filled in by storage answers and waiting to be written to the database; cleared after
     * every write so no model is written twice.
     */
    private List<FileModel> mBatchFileModelsList = new ArrayList<FileModel>();
    private List<FileModel> mNeedGetFileModels = new ArrayList<FileModel>();
    /**
     * Also the lookup set GetFileObjFromList searches by cloud id, so an answer for an id not in
     * this list is dropped.
     */
    private List<FileModel> mMediaFileIds = new ArrayList<FileModel>(); //files requested by the app
    /**
     * Derived from the request code; it is stored in each AccountModel and used as the mime type
     * of every file except for cloud type 8.
     */
    private int mMimeType = -1;
    private RequestModel mRequestModel;
    private ResponseModel mResponseModel;
    private DataProviderTask mProviderTask;
    /**
     * The rebind counter below is never reset, so at most three rebinds happen over the handler's
     * life and later calls do nothing.
     */
    private final int REBIND_SERVICE_TIMES = 3;
    private int mRebindServiceTime = 0;
    /**
     * Request code kept so the response code can be derived from it through getRespondCmdType;
     * 10006 also keeps account fields out of sendResponseMessage.
     */
    private int mCmdType = -1;
    /**
     * Chooses what doGetTokenFinished does once a token arrives: 0 album list, 1 search, 2
     * thumbnails, 3 device list, 4 source uris, 5 raw file copy, 6 file size, 7 token reply.
     */
    private int mDiffCmd = -1;
    /**
     * Device id copied into StorageObj only for cloud type 6.
     */
    private String mHCDeviceID = "";

    /**
     * Values set here are 1 on success, -1 on error with mErrMsg, 5 when a batch finishes, and
     * 801, 802 or 803 for local failures; the field is sent as resultCode in every response.
     */
    private int mResultcode = 0;
    /**
     * Error code from the service, or 8001/8002 from ProcessReturnValue; never cleared, so it
     * carries over into later responses of the same handler.
     */
    private int mErrMsg = 0;
    /**
     * Read once per data request from the database and used to choose insert over update for every
     * page of the answer.
     */
    private boolean isFirstTime = false;
    private boolean mLogin = false;  //check next token come from login
    private ContentResolver contenResolver = null;
    private AsusAccountHelper mAsusAccountHelper;
    private Context mContext = null;
    /**
     * Files for raw copy, taken from the database by doRequestDownLoadRawFileViaFileID.
     */
    private List<FileModel> mFileIdList = new ArrayList<FileModel>(); //raw file list
    private String mDownLoadPath = "";
    private String mAppName = "";
    /**
     * Built as code*cloudType*accountName, for example "10001*8*acct"; it keys
     * DataProviderManager's messenger registry for the list response and is removed after that
     * response.
     */
    private String mCmdTag = "";
    private boolean isBusy = false;  //check if user send same commands with same login account at the same time
    /**
     * Time stamps taken around a search; only written, never read in this handler.
     */
    private long tmBegin = 0;
    private long tmEnd = 0;

    public DataProviderHandler(Messenger remoteStorageServiceMessenger,
                               ContentResolver contentResolver, Context context, DataProviderTask providerTask) {
        // Using the task thread's looper rather than the caller's thread keeps all message
        // handling off the creating thread.
        super(providerTask.getHandlerThread().getLooper());

        mRemoteStorageServiceMessenger = remoteStorageServiceMessenger;
        contenResolver = contentResolver;
        mContext = context;
        mProviderTask = providerTask;

    }

    /**
     * Must be called before any request: it creates the account helper every request uses and
     * resets the single token refresh allowance.
     */
    public void setAppMessenger(Messenger messenger, Messenger dataProviderMessenger) {
        mAppMessenger = messenger;
        mDataProviderMessenger = dataProviderMessenger;

        mAsusAccountHelper = new MyAsusAccountHelper(mContext);
        refreshTokenIndex = 0;
    }

    // uses the ASUS account service instead of the system AccountManager
    class MyAsusAccountHelper extends AsusAccountHelper {

        /**
         * Routes the helper's token callbacks back into this handler's state.
         */
        public MyAsusAccountHelper(Context context) {
            super(context);
        }

        /**
         * Every token result from login, getAuthToken, getAuthTokenByName or refreshAuthToken that
         * the helper reports arrives here, which is how a pending request continues after the
         * helper returned 1.
         */
        @Override
        protected void HandleTokenRequest(Bundle bundle) {
            doInvokeAccountManagerFinished(bundle);
        }

    }

    /**
     * Dispatches by msg.what; codes 10001 to 10018 are app requests, codes in the 100s are storage
     * service answers, and 11001 runs the database self test.
     */
    @Override
    public void handleMessage(Message msg) {
        Log.d(LOG_TAG, "handleMessage " + msg.what + " " + DebugModel.sHashMapMsg.get(msg.what));
        // Waits up to five seconds for the account helper's service latch; the message is handled
        // after that whether or not the latch reached zero, so a message may be held up for that
        // long.
        try {
            AsusAccountHelper.mServiceCDownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Log.d(LOG_TAG, "AsusAccountHelper.mServiceCDownLatch.await InterruptedException:" + ex.getMessage());
            ex.printStackTrace();
        }

        switch (msg.what) {

            // 101 is accepted and ignored.
            case 101:
                break;

            // 103 ends the task without sending any response.
            case 103:
                destroy();
                break;

            case 10005:
            case 10006:
                doRequestLogin(msg);
                break;

            case 10001:
            case 10002:
            case 10003:
            case 10007:
                doAPPRequestInfo(msg);
                break;

            case 129:
                doResponseGetAlbumList(msg);
                break;

            case 109:
                doResponseDownLoadRawFiles(msg);
                break;

            case 120:
                doResponseGetDeviceList(msg);
                break;

            case 10008:
            case 10009:
            case 10010:
            case 10014:
                doRequestDownLoadMediaViaFileID(msg);
                break;

            case 10015:
                doRequestDownLoadRawFileViaFileID(msg);
                break;

            case 126:
                doResponseGetUri(msg);
                break;

            case 10011:
            case 10012:
            case 10013:
                doRequestDownLoadMediaViaFolderID(msg);
                break;

            case 107:
                doResposeGetThumbnail(msg);
                break;

            case 104:
                doResponseSearch(msg);
                break;

            // 119 is handled like 104 but also stamps the end time of the search.
            case 119:
                tmEnd = Calendar.getInstance().getTimeInMillis();
                doResponseSearch(msg);
                break;

            case 10016:
                doRequestGetAucloudFileSize(msg);
                break;

            case 106:
                doResponseGetAucloudFileSize(msg);
                break;

            case 10017:
                doRequestAutosyncState(msg);
                break;

            case 10018:
                doRequestGetToken(msg);
                break;

            // Any exception from the tester is printed and nothing is sent back.
            case 11001: //test database
                try {
                    DBAutoTester autoTester;
                    autoTester = new DBAutoTester(mContext);
                    autoTester.test();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;

            // Unknown codes go to the base Handler.
            default:

                super.handleMessage(msg);

                break;
        }
    }

    /**
     * Ends the owning task; a null task is skipped. Most final responses call this, so no further
     * messages of that request are expected afterwards.
     */
    private void destroy() {

        if (null != mProviderTask) {
            Log.d(LOG_TAG, "Task destroy...");
            mProviderTask.destroy();
        }
    }

    /**
     * Handles every token callback. A get command with a null result means a token arrived: a
     * login request answers at once, otherwise doGetTokenFinished continues the stored request. A
     * cancel result answers 803, an is-login command answers with the flag, and any other non-null
     * result falls through without a response.
     */
    private void doInvokeAccountManagerFinished(Bundle bnd) {

        Log.d(LOG_TAG, "doInvokeAccountManagerFinished");

        final String cmd = bnd.getString("TOKEN_ACTION_COMMAND");
        final String result = bnd.getString("KEY_TOKEN_ACTION_RESULT");
        final String authtokenAccountName = bnd.getString("authAccount");
        // Stored before the command is checked, so every callback replaces the previous refresh
        // token.
        mkeyRefreshToken = bnd.getString("key_fresh_token");
        if (mkeyRefreshToken == null) {
            mkeyRefreshToken = "";
        }

        Log.d(LOG_TAG, "doInvokeAccountManagerFinished:" + authtokenAccountName + ", command= " + cmd + ", mLogin= " + mLogin);

        if ("token_action_get".equalsIgnoreCase(cmd)) {
            if (result == null) {

                // Login only needs the account name; no token is stored and the account name comes
                // from the bundle, not from the request.
                if (mLogin) {
                    Log.d(LOG_TAG, "login success...");
                    mResultcode = 1;
                    mResponseModel = new ResponseModel();
                    mResponseModel.accountType = mAccountType;
                    mResponseModel.authTokenType = mAuthTokenType;
                    mResponseModel.accountName = authtokenAccountName;
                    sendResponseMessage(true);
                    return;
                }

                tmEnd = Calendar.getInstance().getTimeInMillis();
                // For cloud type 2 the logged in account must equal the requested one, ignoring
                // case; for example "Acct" matches "acct", while any other name answers 801
                // without using the token.
                if (mCloudType == 2) {
                    //DB's account name may not be the logged in account name
                    if (authtokenAccountName != null && authtokenAccountName.equalsIgnoreCase(mAccountName)) {
                        doGetTokenFinished(bnd);
                    } else {
                        Log.d(LOG_TAG, "account name is not matching: " + authtokenAccountName + "(login)  " + mAccountName + "(needed)");
                        mResponseModel = new ResponseModel();
                        mResultcode = 801;
                        sendResponseMessage(true);
                    }
                } else {
                    doGetTokenFinished(bnd);
                }

            } else if (result.equalsIgnoreCase("token_action_result_cancel")) {
                // 803 is sent and the task destroyed; the stored request is not run.
                Log.d(LOG_TAG, "login canceled");
                mResultcode = 803;
                mResponseModel = new ResponseModel();
                sendResponseMessage(true);
            }

        } else if ("token_action_is_login".equalsIgnoreCase(cmd)) {

            // mResultcode is not set on this path and keeps whatever value it had.
            boolean bLogin = bnd.getBoolean("token_action_is_login");
            int isLogin = (bLogin) ? 1 : 0;
            mResponseModel = new ResponseModel();
            mResponseModel.isLogin = isLogin;
            sendResponseMessage(true);
        }
    }

    /**
     * Stores the token and runs the step mDiffCmd chose. For cloud type 8 the token is also
     * written to preferences as JSON through Gson, so a null token is stored as the text null. A
     * null token is not checked here except in the GETTOKEN case.
     */
    private void doGetTokenFinished(Bundle bnd) {

        mToken = bnd.getString("authtoken");

        Log.d(LOG_TAG, "doGetTokenFinished token received: " + (mToken != null));

        if (mCloudType == 8) {
            Gson gson = new Gson();
            SharedPreferences sp = mContext.getSharedPreferences(AUTO_SYNC_TOKEN_PERF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("MyAUToken", gson.toJson(mToken));
            editor.commit();
        }
        // Auth token was retrieved, send request to AU Cloud Service
        switch (mDiffCmd) {
            // The command tag is registered first; when addCmdTag reports the tag as busy this
            // task is destroyed without sending. Only cloud type 8 sends the album list request;
            // for other types nothing is sent.
            case 0: //GETALLALBUM
                isBusy = DataProviderManager.addCmdTag(mCmdTag, mAppMessenger);
                if (!isBusy) {
                    if (mCloudType == 8) {
                        Message albumMsg = Message.obtain(null, 29);
                        MsgObj.StorageObj aucloudStorageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
                        MsgObj getAllAlbumMsgObj = AuCloudMsgObjHelper.createGetAllAlbumMsgObj(aucloudStorageObj);
                        SendMsgToCFS(albumMsg, getAllAlbumMsgObj);
                    }
                }else{
                    Log.d(LOG_TAG, "hashmap has cmdtag,destroy...");
                    destroy();
                }
                break;
            // Same tag check as the album case; the media type for the search is derived from the
            // request code.
            case 1: //SEARCH
                Log.d(LOG_TAG, "excute SEARCH command...");
                isBusy = DataProviderManager.addCmdTag(mCmdTag, mAppMessenger);
                if (!isBusy) {
                    MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
                    if (mCloudType == 6) {
                        storageObj.setDeviceId(mHCDeviceID);
                    }
                    Message msg = Message.obtain(null, 24);
                    int mediaType = DataProviderCloudHelper.getMediaType(mCmdType);
                    MsgObj searchFileMsgObj = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mCloudType, storageObj, mediaType);
                    tmBegin = Calendar.getInstance().getTimeInMillis();
                    SendMsgToCFS(msg, searchFileMsgObj);
                }else{
                    Log.d(LOG_TAG, "hashmap has cmdtag,destroy...");
                    destroy();
                }

                break;
            // All files selected by the request go out in one thumbnail message.
            case 2: //DWONLOAD
                Log.d(LOG_TAG, "excute DWONLOAD command...");
                GetThumbnailMsg(mMediaFileIds);
                break;
            // The device list request carries mIsShowDialog as its argument.
            case 3: //GETDEVICELIST
                Log.d(LOG_TAG, "excute GETDEVICELIST command...");
                Message msgGetDeviceList = Message.obtain(null, 21);
                MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
                MsgObj msgobj = new MsgObj(storageObj);
                msgobj.setArgument(mIsShowDialog); //whether the device approving dialog is shown
                SendMsgToCFS(msgGetDeviceList, msgobj);
                break;
            // All files selected by the request go out in one uri message.
            case 4: //GETURI
                Log.d(LOG_TAG, "excute GETURI command...");
                GetUriMsg(mMediaFileIds);
                break;
            case 5: //DOWNLOADRAWFILE
                Log.d(LOG_TAG, "excute DOWNLOADRAWFILE command...");
                GetRawFileMsg();
                break;
            // Only the first file's size is requested.
            case 6: //GETFILESIZE
                Log.d(LOG_TAG, "excute GETFILESIZE command...");
                getFileSize();
                break;
            // Answers the app directly without contacting the storage service; a null token gives
            // result -1.
            case 7: //GETTOKEN
                Log.d(LOG_TAG, "excute GETTOKEN command...");
                mResponseModel = new ResponseModel();
                mResponseModel.token = (String) mToken;
                if (mToken == null) {
                    mResultcode = -1;
                } else {
                    mResultcode = 1;
                }

                sendResponseMessage(true);
                break;
        }

    }

    /**
     * Asks the manager to bind the helper service again and waits up to one second for its latch;
     * after three calls it does nothing, so callers then go on with the helper as it is.
     */
    private void reBindAsusAccount() {

        if (mRebindServiceTime < REBIND_SERVICE_TIMES) {
            CloudStorageService.mDataProviderManager.onBindService();
            Log.d(LOG_TAG, "AsusAccount may be killed, so we bind it another once");
            try {
                AsusAccountHelper.mServiceCDownLatch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Log.d(LOG_TAG, "AsusAccountHelper.mServiceCDownLatch.await InterruptedException:" + ex.getMessage());
                ex.printStackTrace();
            }

            mRebindServiceTime++;
        }
    }

    /**
     * Reads the account fields from the request and maps the cloud type. 10006 starts a login
     * whose result comes through the token callback; 10005 asks synchronously whether the account
     * is logged in. Any helper return value that is not a normal result is reported through
     * ProcessReturnValue.
     */
    private void doRequestLogin(Message msg) {

        mCmdType = msg.what;
        mRequestModel = getRequestModel(msg);

        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);

        // Cleared first so that only a login request makes the next token callback answer as a
        // login.
        mLogin = false;

        switch (mCmdType) {
            case 10006: //login
                if (AsusAccountHelper.mService == null) {
                    reBindAsusAccount();
                }
                mLogin = true;
                // A return of 1 means the login is pending and will be answered by the callback;
                // anything else is answered now.
                int resultLogin = mAsusAccountHelper.login(mAccountType, mAuthTokenType);

                if (1 != resultLogin) {

                    ProcessReturnValue(resultLogin);
                }

                break;


            case 10005: //is login
                if (AsusAccountHelper.mService == null) {
                    reBindAsusAccount();
                }
                // 1 and 0 are the logged in and logged out answers and are sent with result 1; any
                // other value is treated as an error code.
                int isLogin = mAsusAccountHelper.isLogin(mAccountType);
                if (1 == isLogin || 0 == isLogin) {
                    mResultcode = 1;
                    mResponseModel = new ResponseModel();
                    mResponseModel.isLogin = isLogin;
                    sendResponseMessage(true);
                } else  //error message
                {
                    ProcessReturnValue(isLogin);
                }
                break;
        }

    }


    /**
     * Handles data requests 10001, 10002, 10003 and 10007. It copies the request into the fields,
     * checks whether this account, cloud type and mime type were fetched before, picks the step
     * for doGetTokenFinished, builds the command tag and asks for a token.
     */
    private void doAPPRequestInfo(Message msg) {

        mCmdType = msg.what;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mRequestModel = getRequestModel(msg);

        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mAccountName = mRequestModel.accountName;
        mHCDeviceID = mRequestModel.deviceID;
        mLogin = false;

        // Request 10002 uses up the refresh allowance: from a fresh handler the index goes from 0
        // to 1, so an auth error later in this request will not trigger a refresh.
        if (msg.what == 10002) {
            refreshTokenIndex++;
        }

        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
        AccountModel accountModel = new AccountModel();
        accountModel.AccountName = mAccountName;
        accountModel.UserId = mAccountName;
        accountModel.CloudType = mCloudType;
        accountModel.MimeType = mMimeType;
        // Decides insert versus update for every search page of this request.
        isFirstTime = DataProviderHelper.isFirstTimeFetch(contenResolver, accountModel);

        // 10007 asks for devices; 10002 on cloud type 8 first lists albums; every other case
        // searches all media directly.
        if (msg.what == 10007) {
            mDiffCmd = 3;//GETDEVICELIST
        } else {
            if (mCloudType == 8 && msg.what == 10002) {
                mDiffCmd = 0;//GETALLALBUM
            } else {
                mDiffCmd = 1;  //SEARCH
            }
        }

        tmBegin = Calendar.getInstance().getTimeInMillis();

        // Includes request code, cloud type and account name, so the same request from two apps
        // for the same account shares one tag.
        mCmdTag = msg.what + "*" + mCloudType + "*" + mAccountName;

        // Nothing more happens here; the request continues only when the token callback arrives or
        // ProcessReturnValue answers with an error.
        InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);

    }

    /**
     * Looks up the requested files in the database and keeps the download path and package name
     * for the copy command. There is no empty check here; GetRawFileMsg returns without sending
     * when the list is empty.
     */
    private void doRequestDownLoadRawFileViaFileID(Message msg) { //DOWNLOADRAWFILE

        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mHCDeviceID = mRequestModel.deviceID;

        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
        mLogin = false;
        Log.d(LOG_TAG, "AccountName:" + mAccountName);

        mDiffCmd = 5;
        // Replaces the raw file list of any earlier request.
        mFileIdList = DataProviderHelper.getFileCloudInfoList(contenResolver, mRequestModel.fileIdList);
        mDownLoadPath = mRequestModel.downloadPath;
        mAppName = mRequestModel.packageName;
        InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);

    }

    /**
     * Request 10014 collects files whose source uri is needed; 10008 to 10010 collect files whose
     * thumbnails are needed. When the database yields no file, result 5 is sent at once and no
     * token is requested.
     */
    private void doRequestDownLoadMediaViaFileID(Message msg) { //DWONLOAD

        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mHCDeviceID = mRequestModel.deviceID;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
        mLogin = false;
        Log.d(LOG_TAG, "AccountName:" + mAccountName);
        // 10014 asks for the source uris of the original media
        if (10014 == msg.what)
            mDiffCmd = 4;
        else
            mDiffCmd = 2;
        // The same code decides both the step and which database filter picks the files.
        if (10014 == msg.what)
            mMediaFileIds = DataProviderHelper.getFilesToDownloadSourceUri(contenResolver, mRequestModel.fileIdList);
        else
            mMediaFileIds = DataProviderHelper.filterDownloadThumbnails(contenResolver, mRequestModel.fileIdList);
        Log.d(LOG_TAG, "doDownLoadMediaViaFileID files size " + mRequestModel.fileIdList.size());
        // Covers both a null and an empty list from the database helper.
        if (mMediaFileIds == null || mMediaFileIds.size() == 0) {

            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);

        } else {
            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        }

    }

    /**
     * Selects files through the source uri filter and asks for a token only when at least one file
     * is found; otherwise result 5 is sent at once.
     */
    private void doRequestGetAucloudFileSize(Message msg) {

        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mHCDeviceID = mRequestModel.deviceID;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
        mLogin = false;

        mDiffCmd = 6;//GETFILESIZE


        mMediaFileIds = DataProviderHelper.getFilesToDownloadSourceUri(contenResolver, mRequestModel.fileIdList);

        if (mMediaFileIds == null || mMediaFileIds.size() == 0) {
            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
        } else {
            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        }
    }

    /**
     * Only cloud type 8 is answered. A request value of 0 reads the stored state; any other value
     * n stores n - 1, so 2 stores 1 and starts the timer while 1 stores 0 and stops it. Result 5
     * is sent in both cases; other cloud types get no response.
     */
    private void doRequestAutosyncState(Message msg) {

        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;

        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);

        int autosyncState = mRequestModel.autosyncState;
        if (mCloudType == 8) {
            if (autosyncState == 0) {
                mAutosyncState = getAutoSyncState();
            } else {
                setAutoSyncState(autosyncState - 1);
            }
            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
        }
    }

    /**
     * The cloud type is not recomputed here, so the name check for type 2 and the preference write
     * for type 8 in the callback use the value left by an earlier request, or -1.
     */
    private void doRequestGetToken(Message msg) {

        mRequestModel = getRequestModel(msg);

        mCmdType = msg.what;
        mDiffCmd = 7;//GETTOKEN
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
    }

    /**
     * Saves the state with a blocking commit before touching the alarm, so the stored value and
     * the alarm are updated in that order; state 1 starts the daily timer and every other value
     * stops it.
     */
    private void setAutoSyncState(final int state) {
        mAutosyncState = state;

        SharedPreferences sp = mContext.getSharedPreferences(AUTO_SYNC_STATE_PERF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(AUTO_SYNC_STATE_PERF, mAutosyncState);
        editor.commit();

        if (state == 1) {
            setTimer(mContext);
        } else {
            stopTimer(mContext);
        }
    }

    /**
     * Schedules a repeating broadcast to the auto-sync receiver class, first at 01:00 today and
     * then every 86,400,000 ms, one day. Only hour and minute are set, so seconds and milliseconds
     * of the current time remain; if 01:00 has already passed, AlarmManager fires the alarm right
     * away. RTC alarms do not wake a sleeping device.
     */
    public void setTimer(final Context context) {
        //start timer Auto sync

        Log.d("Dave", "start auto sync timer");
        Intent intent = new Intent(context, AUAutoSyncReceiver.class);

        // Request code 0 and the same intent are used in stopTimer, so that cancel matches this
        // pending intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 1);
        startTime.set(Calendar.MINUTE, 0);

        // repeat once a day
        am.setRepeating(AlarmManager.RTC, startTime.getTimeInMillis(), 86400000L, pendingIntent);
    }

    /**
     * Rebuilds the same pending intent as setTimer so AlarmManager.cancel finds and removes that
     * alarm.
     */
    public void stopTimer(final Context context) {
        //stop timer
        Log.d("Dave", "stop auto sync timer");
        Intent intent = new Intent(context, AUAutoSyncReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pendingIntent);
    }

    /**
     * Returns 0 when nothing was stored yet.
     */
    private int getAutoSyncState() {
        SharedPreferences sp = mContext.getSharedPreferences(AUTO_SYNC_STATE_PERF, Context.MODE_PRIVATE);
        return sp.getInt(AUTO_SYNC_STATE_PERF, 0);
    }

    /**
     * Same flow as the file id variant, but files come from the folder id filtered by mime and
     * cloud type only; an empty result answers 5 without requesting a token.
     */
    private void doRequestDownLoadMediaViaFolderID(Message msg) {  // DOWNLOAD

        mRequestModel = getRequestModel(msg);
        mCmdType = msg.what;
        mDiffCmd = 2;
        mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
        mHCDeviceID = mRequestModel.deviceID;
        mAccountName = mRequestModel.accountName;
        mAccountType = mRequestModel.accountType;
        mAuthTokenType = mRequestModel.authTokenType;
        mToken = mRequestModel.token;
        mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
        mLogin = false;

        Log.d(LOG_TAG, "AccountName:" + mAccountName);
        AccountModel accountModel = new AccountModel();
        accountModel.MimeType = mMimeType;
        accountModel.CloudType = mCloudType;
        mMediaFileIds = DataProviderHelper.filterDownloadThumbnails(contenResolver, mRequestModel.folderID, accountModel);
        Log.d(LOG_TAG, "doDownLoadMediaViaFolderID files size : " + (mMediaFileIds == null ? 0 : mMediaFileIds.size()));
        if (mMediaFileIds == null || mMediaFileIds.size() == 0) {

            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);

        } else {

            InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
        }
    }

    /**
     * Turns the storage objects of a device list answer into three parallel lists, index i of each
     * belonging to the same device. Error 2 triggers one token refresh; other errors answer with
     * empty lists, and result codes other than 1 and -1 answer 802.
     */
    private void doResponseGetDeviceList(Message msg) {

        Bundle bnd = msg.getData();
        mResponseModel = new ResponseModel();
        // The parcel comes from another process, so the class loader must be set before MsgObj can
        // be read out of the bundle.
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgobj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        mResultcode = (short) msgobj.getResultCode();
        ArrayList<String> deviceIDList = new ArrayList<String>();
        ArrayList<String> deviceNameList = new ArrayList<String>();
        ArrayList<Integer> deviceStateList = new ArrayList<Integer>();

        if (mResultcode == 1) {

            // A null array still answers success with empty lists.
            MsgObj.StorageObj[] storageArr = msgobj.getStorageObjs();
            if (storageArr != null) {
                for (int i = 0; i < storageArr.length; i++) {
                    deviceIDList.add(storageArr[i].getDeviceId()); //getDeviceId
                    deviceNameList.add(storageArr[i].getStorageName()); //getDeviceName
                    deviceStateList.add(storageArr[i].getState());
                }
            }

            mResponseModel.deviceIDList = deviceIDList;
            mResponseModel.deviceNameList = deviceNameList;
            mResponseModel.deviceStateList = deviceStateList;
            sendResponseMessage(true);
        } else if (mResultcode == -1)
        {
            mErrMsg = msgobj.getErrMsg();
            Log.d(LOG_TAG, "get device ids response ERROR:" + mErrMsg);

            // Error 2 is the only error answered with a token refresh. When refreshAuthToken
            // returns 1 no response is sent on this path; anything further depends on the helper
            // calling HandleTokenRequest, which would run the step chosen by mDiffCmd again.
            if (mErrMsg == 2) {
                if (refreshTokenIndex < 1) {
                    Log.d(LOG_TAG, "refreshAuthToken:" + refreshTokenIndex);
                    if (AsusAccountHelper.mService == null) {
                        reBindAsusAccount();
                    }
                    int resultRefreshToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
                    if (1 != resultRefreshToken) {
                        ProcessReturnValue(resultRefreshToken);
                    }

                } else {
                    mResponseModel = new ResponseModel();
                    sendResponseMessage(true);
                }
                // Raised whether or not a refresh was tried, so a second error 2 goes straight to
                // the error response.
                refreshTokenIndex++;  //prevent user by flooding network
            } else {
                mResponseModel = new ResponseModel();
                sendResponseMessage(true);
            }

        } else {
            // Codes other than 1 and -1 are reported as 802, with the service's error code kept in
            // mErrMsg.
            mResultcode = 802;
            mErrMsg = msgobj.getErrMsg();

            Log.d(LOG_TAG, "get Uri response FAIL:ResultCode--" + msgobj.getResultCode() +
                    "ErrMsg--" + msgobj.getErrMsg());

            mResponseModel = new ResponseModel();
            sendResponseMessage(true);
        }
    }

    /**
     * The copy answer is passed on to the app unchanged; only codes 1 and -1 are answered and any
     * other code sends nothing.
     */
    private void doResponseDownLoadRawFiles(Message msg) {

        Bundle bnd = msg.getData();
        mResponseModel = new ResponseModel();
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj mgObj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        mResultcode = (short) mgObj.getResultCode();
        if (mResultcode == 1 || mResultcode == -1) {
            sendResponseMessage(true);
        }

    }

    /**
     * On success the size of the one requested file is written to the database and the batch ends
     * with result 5. Some error codes also end with 5, which codes depending on the cloud type.
     * Error 2 may trigger one refresh; other failures answer without destroying the task.
     */
    private void doResponseGetAucloudFileSize(Message msg) {

        Bundle bnd = msg.getData();
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj mgObj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        mResultcode = (short) mgObj.getResultCode();
        if (mResultcode == 1) {
            MsgObj.FileObj fileObj = AuCloudMsgObjHelper.getGetFileInfoResponse(mgObj);

            fileObj.getFileSize();
            // Null when the answered file id is not among the requested files; the batch helper
            // then skips it and nothing is written.
            FileModel model = GetFileObjFromList(fileObj);
            AddToBatchListForFileSize(model, fileObj);
            WriteFileInfoToDb(mBatchFileModelsList, msg.what);
            mBatchFileModelsList.clear();

            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
        } else if (mResultcode == -1) {
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "update file size response ERROR:" + mErrMsg);
            // Cloud type 6 ends on 6005, 5 or 206; other types end on 4 or 5. These codes finish
            // the request as result 5 rather than as an error.
            if (mCloudType == 6) {

                if (mErrMsg == 6005 ||
                        mErrMsg == 5 ||
                        mErrMsg == 206) {
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and stop updating file size...");
                    mResponseModel = new ResponseModel();
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            } else {
                if (mErrMsg == 4 ||
                        mErrMsg == 5) {
                    Log.d("cccc", "occur error:" + mErrMsg + "and stop updating file size......");
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and updating file size......");
                    mResponseModel = new ResponseModel();
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            }

            if (mErrMsg == 2) {
                // Cloud type 2 never refreshes; the error is sent and the task kept alive.
                if (mCloudType == 2) {
                    mResponseModel = new ResponseModel();
                    sendResponseMessage(false);
                } else {
                    if (refreshTokenIndex < 1) {
                        Log.d(LOG_TAG, "refreshAuthToken:" + refreshTokenIndex);
                        if (AsusAccountHelper.mService == null) {
                            reBindAsusAccount();
                        }
                        int resultRefreshToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
                        if (1 != resultRefreshToken) {
                            ProcessReturnValue(resultRefreshToken);
                        }

                    } else {
                        mResponseModel = new ResponseModel();
                        sendResponseMessage(false);
                    }
                    refreshTokenIndex++;  //prevent user by flooding network
                }
            } else {
                mResponseModel = new ResponseModel();
                sendResponseMessage(false);
            }
        } else {
            mResultcode = 802;
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "update file size response FAIL:ResultCode--" + mgObj.getResultCode() +
                    "ErrMsg--" + mgObj.getErrMsg());
            mResponseModel = new ResponseModel();
            sendResponseMessage(false);
        }

    }

    /**
     * Handles each search page. The page flag is End only when this end page is the last one
     * expected, so the database reconciles after every page of every album search is stored.
     * Folders are written before files, and the list response goes out once endFlagCount reaches 0
     * or when writing fails.
     */
    private void doResponseSearch(Message msg) {
        Log.d(LOG_TAG, "isFirstTimeFetch:" + String.valueOf(isFirstTime));
        Bundle bnd = msg.getData();
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj mgObj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        // Page number is only logged.
        int pageNum = mgObj.getPageNum();
        boolean isEnd = mgObj.getEndPage();
        Log.d(LOG_TAG, "isEnd:" + String.valueOf(isEnd));
        Log.d("CYQ", "*********************************");
        Log.d("CYQ", "PageNum:" + String.valueOf(pageNum) + "isEnd:" + String.valueOf(isEnd));
        // Each page is handled alone; files of earlier pages are not kept.
        mReceivedFileList.clear();
        DataProviderHelper.PageFlag pageFlag;
        // End only on the last end page of this request's searches: then the staged pages are reconciled
        if (isEnd == true && endFlagCount <= 1) {
            // The flag is chosen before the count is lowered. With three albums the count starts
            // at 4: the first three end pages see 4, 3 and 2 and stay Updating, the fourth sees 1
            // and is End.
            pageFlag = DataProviderHelper.PageFlag.End;
        } else {
            pageFlag = DataProviderHelper.PageFlag.Updating;
        }
        Log.d(LOG_TAG, "pageFlag:" + pageFlag);
        // -1 is an error with mErrMsg; any other value except 1 is reported as 802.
        mResultcode = mgObj.getResultCode();
        if (mResultcode == 1) {
            // Parsing depends on the cloud type; a null array writes no files but still counts the
            // end page.
            MsgObj.FileObj[] fileRetArr = DataProviderCloudHelper.getSearchFileResponse(mCloudType, mgObj);
            if (fileRetArr != null) {
                for (MsgObj.FileObj fileObj : fileRetArr) {
                    Log.d("LC", fileObj.getFileId());
                    Log.d("CYQ", "parentName:" + fileObj.getParentName());
                    Log.d("CYQ", "parentId:" + fileObj.getParentId());
                    Log.d("CYQ", "parentLastmodifytime:" + fileObj.getParentLastModified());
                    Log.d("CYQ", "parentCreatetime:" + fileObj.getParentCreateTime());
                    Log.d("CYQ", "sourceUri:" + fileObj.getSourceUri());
                    Log.d("CYQ", "thumbnail:" + fileObj.getThumbnailUri());
                }
                Log.d(LOG_TAG, "receive file num :" + String.valueOf(fileRetArr.length));
                mReceivedFileList.addAll(Arrays.asList(fileRetArr));
            }
            // Only end pages lower the count; ordinary pages leave it.
            if (isEnd == true) {
                endFlagCount--;
            }

            int fileWriteResult;
            if (isFirstTime) {
                // The parent folder list must be built before the file table: for cloud type 8 it
                // fills missing parent ids on the same objects, and FileterFileTable then stores
                // those ids as the folder ids of the files.
                WriteFolderInfoToDb(GetParentFolderList(mReceivedFileList, mCloudType), isFirstTime, pageFlag);
                fileWriteResult = FileterFileTable(mReceivedFileList, isFirstTime, pageFlag);
                mReceivedFileList.clear();
                mResponseModel = new ResponseModel();
                // Set on every first-time page, so the list response tells the app this was the
                // initial fetch.
                mResponseModel.isFirstRequest = (isFirstTime) ? 1 : 0;//had better to boolean
                if (isEnd == true) {
                    Log.d("cccc", "isFirstTime...");
                }
            } else {
                WriteFolderInfoToDb(GetParentFolderList(mReceivedFileList, mCloudType), false, pageFlag);
                fileWriteResult = FileterFileTable(mReceivedFileList, false, pageFlag);
                // For later fetches a response model exists only from the end page on; before
                // that, an earlier model, or null if none was ever made, is what a failed write
                // would replace.
                if (isEnd == true) {
                    mResponseModel = new ResponseModel();
                }
            }

            // Any write failure ends the whole request at once with 802, even with pages still
            // outstanding.
            if (fileWriteResult == -1) {
                mResultcode = 802;
                mResponseModel = new ResponseModel();
                sendListResponsMessage(true);
                return;
            }

            // Zero means every expected end page has been stored.
            if (endFlagCount <= 0) {
                sendListResponsMessage(true);
            }

        } else if (mResultcode == -1) {
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "search response ERROR:" + mErrMsg);
            // Errors 2 and 4 are handled as auth errors here. After a refresh attempt the error is
            // sent to the registered apps without destroying the task, leaving room for the
            // callback to rerun the search.
            if ((mErrMsg == 2) ||
                    (mErrMsg == 4)) {
                if (mCloudType == 2) {
                    mResponseModel = new ResponseModel();
                    sendListResponsMessage(true);
                } else {
                    if (refreshTokenIndex < 1) {
                        Log.d(LOG_TAG, "refreshAuthToken:" + refreshTokenIndex);
                        if (AsusAccountHelper.mService == null) {
                            reBindAsusAccount();
                        }
                        int resultRefreshToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);

                        if (1 != resultRefreshToken) {
                            ProcessReturnValue(resultRefreshToken);
                        }
                        // The tag is removed and the count reset by this send, even though the
                        // task is kept.
                        mResponseModel = new ResponseModel();
                        sendListResponsMessage(false);
                    } else {
                        mResponseModel = new ResponseModel();
                        sendListResponsMessage(true);
                    }
                    refreshTokenIndex++;  //prevent user by flooding network
                }
            } else {
                mResponseModel = new ResponseModel();
                sendListResponsMessage(true);
            }
        } else {
            mResultcode = 802;
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "get search response FAIL:ResultCode--" + mgObj.getResultCode() +
                    "ErrMsg--" + mgObj.getErrMsg());
            mResponseModel = new ResponseModel();
            sendListResponsMessage(true);
        }

    }

    /**
     * Handles the album list of cloud type 8. For every album it sends a media-in-album request
     * and adds one expected end page; on the last album page it sends the all-media search. Errors
     * follow the same refresh and reply rules as doResponseSearch.
     */
    private void doResponseGetAlbumList(Message msg) {
        Bundle bnd = msg.getData();
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj mgObj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        mgObj.getPageNum();
        // The page flag built from this value is only logged; album pages are not written to the
        // database.
        boolean isEnd = mgObj.getEndPage();
        DataProviderHelper.PageFlag pageFlag;
        if (isEnd == true) {
            pageFlag = DataProviderHelper.PageFlag.End;
        } else {
            pageFlag = DataProviderHelper.PageFlag.Updating;
        }
        Log.d(LOG_TAG, "pageFlag:" + pageFlag);
        mResultcode = mgObj.getResultCode();
        if (mResultcode == 1) {

            MsgObj.FileObj[] fileRetArr = AuCloudMsgObjHelper.getGetAllAlbumResponse(mgObj);
            if (fileRetArr != null) {
                // One message per album, with the album id, name and cover id, so the number of
                // answers to wait for equals the number of albums.
                for (int i = 0; i < fileRetArr.length; i++) {
                    MsgObj.FileObj fileObj = fileRetArr[i];
                    String fileId = fileObj.getFileId();
                    String fileName = fileObj.getFileName();
                    String convrid = fileObj.getCoverId();
                    MsgObj.StorageObj aucloudStorageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
                    Message msgGetMediaInAlbum = Message.obtain(null, 8);
                    MsgObj getMediaInAlbumMsgObj = AuCloudMsgObjHelper.createGetMediaInAlbumMsgObj(aucloudStorageObj, fileId, fileName, convrid);
                    SendMsgToCFS(msgGetMediaInAlbum, getMediaInAlbumMsgObj);

                }
                // one end page per album plus the search of all media files
                endFlagCount += fileRetArr.length;
            }
            // Only the end page of the album list starts the search, so it is sent once.
            if (isEnd) {
                // the search goes out once the albums are counted, so its last page can't end the request first
                MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
                Message msgSearch = Message.obtain(null, 24);
                int mediaType = DataProviderCloudHelper.getMediaType(mCmdType);
                MsgObj searchFileMsgObj = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mCloudType, storageObj, mediaType);
                tmBegin = Calendar.getInstance().getTimeInMillis();
                SendMsgToCFS(msgSearch, searchFileMsgObj);
            }

        } else if (mResultcode == -1) {
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "search response ERROR:" + mErrMsg);
            // Unlike the search answer, only error 2 is treated as an auth error here.
            if (mErrMsg == 2) {
                if (mCloudType == 2) {
                    mResponseModel = new ResponseModel();
                    sendListResponsMessage(true);
                } else {
                    if (refreshTokenIndex < 1) {
                        Log.d(LOG_TAG, "refreshAuthToken:" + refreshTokenIndex);
                        if (AsusAccountHelper.mService == null) {
                            reBindAsusAccount();
                        }
                        int resultRefreshToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
                        if (1 != resultRefreshToken) {
                            ProcessReturnValue(resultRefreshToken);
                        }

                    } else {
                        mResponseModel = new ResponseModel();
                        sendListResponsMessage(true);
                    }
                    refreshTokenIndex++;  //prevent user by flooding network
                }
            } else {
                mResponseModel = new ResponseModel();
                sendListResponsMessage(true);
            }
        } else {
            mResultcode = 802;
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "get search response FAIL:ResultCode--" + mgObj.getResultCode() +
                    "ErrMsg--" + mgObj.getErrMsg());
            mResponseModel = new ResponseModel();
            sendListResponsMessage(true);
        }
    }


    /**
     * Handles one thumbnail answer. A returned bitmap is saved as a file under the download
     * directory and its name written to the database at once. Errors may end the batch early or be
     * sent per file. Once the number of answers equals the number of requested files, result 5
     * ends the request.
     */
    private void doResposeGetThumbnail(Message msg) {

        Log.d(LOG_TAG, "DataProviderHandler: MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
        Bundle bnd = msg.getData();
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj mgObj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        mResultcode = mgObj.getResultCode();
        // Counted before the result is checked, so failed answers count toward completion too.
        fileIndex++;
        Log.d(LOG_TAG, "fileIndex:***" + fileIndex + "***");
        if (mResultcode == 1) {

            MsgObj.FileObj fileObj = mgObj.getFileObjPath();
            Bitmap bm = fileObj.getThumbnail();
            FileModel model = GetFileObjFromList(fileObj);
            File thumbnailFile = null;
            // A missing bitmap or a failed save leaves the name empty, and the database update for
            // this file is skipped.
            if (bm != null) {
                Log.d(LOG_TAG, "responsed bitmap size:" + bm.getWidth() + "x" + bm.getHeight());
                try {

                    // The folder is created on demand; mkdirs returns false on failure without
                    // throwing, which then shows up as a failed save.
                    File folder = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + "/clouds");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // The name is derived from file id, account name and cloud type, so the same
                    // file for another account gets its own thumbnail.
                    String filename = DataProviderUtils.getMD5ThumbnailFullName(fileObj.getFileId(), mAccountName, mCloudType);
                    thumbnailFile = new File(folder, filename);
                    DataProviderUtils.saveBitmaoToFile(bm, thumbnailFile);
                } catch (Exception e) {
                    Log.w(LOG_TAG, e.getMessage());
                    thumbnailFile = null;
                }
            }
            String myfilename = "";
            if (thumbnailFile != null) {
                myfilename = thumbnailFile.getName();
            }
            // Written as a batch of one, so each thumbnail is in the database before the next
            // answer arrives.
            AddToBatchListForThumbnail(model, myfilename);
            WriteFileInfoToDb(mBatchFileModelsList, msg.what);
            mBatchFileModelsList.clear();
        } else if (mResultcode == -1)
        {
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "get Thumbnail response ERROR:" + mErrMsg);

            // These codes stop the batch as finished with result 5; the return skips the
            // completion check, so this is the last response.
            if (mCloudType == 6) {

                if (mErrMsg == 6005 ||
                        mErrMsg == 5 ||
                        mErrMsg == 206) {
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and stop receive thumbnail...");
                    mResponseModel = new ResponseModel();
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            } else {
                if (mErrMsg == 4 ||
                        mErrMsg == 5) {

                    Log.d("cccc", "occur error:" + mErrMsg + "and stop receive thumbnail...");
                    Log.d(LOG_TAG, "occur error:" + mErrMsg + "and stop receive thumbnail...");
                    mResponseModel = new ResponseModel();
                    mResultcode = 5;
                    sendResponseMessage(true);
                    return;
                }
            }

            // An error answered without destroying the task; the app may thus get one error
            // response per failed file before the final result 5.
            if (mErrMsg == 2) {
                if (mCloudType == 2) {
                    mResponseModel = new ResponseModel();
                    sendResponseMessage(false);
                } else {
                    if (refreshTokenIndex < 1) {
                        Log.d(LOG_TAG, "refreshAuthToken:" + refreshTokenIndex);
                        if (AsusAccountHelper.mService == null) {
                            reBindAsusAccount();
                        }
                        int resultRefreshToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
                        if (1 != resultRefreshToken) {
                            ProcessReturnValue(resultRefreshToken);
                        }

                    } else {
                        mResponseModel = new ResponseModel();
                        sendResponseMessage(false);
                    }
                    refreshTokenIndex++;  //prevent user by flooding network
                }
            } else {
                mResponseModel = new ResponseModel();
                sendResponseMessage(false);
            }

        } else {
            mResultcode = 802;
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "get Thumbnail response FAIL:ResultCode--" + mgObj.getResultCode() +
                    "ErrMsg--" + mgObj.getErrMsg());
            mResponseModel = new ResponseModel();
            sendResponseMessage(false);
        }

        // all requested thumbnails answered
        if (fileIndex == mMediaFileIds.size()) {
            // Fires once, on the answer whose count equals the list size; a larger or smaller
            // count never matches.
            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
        }
    }

    /**
     * Handles one source uri answer. Unlike thumbnails, matched files are only collected and
     * written to the database together when the last answer arrives; an error on cloud type 6
     * writes what was collected and ends early with result 5.
     */
    private void doResponseGetUri(Message msg) {

        fileIndex++;//to check when all uris are fetched from AuCloud

        Bundle bnd = msg.getData();
        bnd.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj mgObj = (MsgObj) bnd.getParcelable("bundle_key_msgobj");
        mResultcode = mgObj.getResultCode();
        Log.d(LOG_TAG, "fileIndex:***" + fileIndex + "***");

        if (mResultcode == 1) {

            MsgObj.FileObj fileObj = mgObj.getFileObjPath();
            Log.d(LOG_TAG, "reposed uri:" + fileObj.getSourceUri());
            // The model is updated in place, so the entry in mMediaFileIds itself gets the new
            // uris.
            FileModel model = GetFileObjFromList(fileObj);
            AddToBatchListForUri(model, fileObj);

        } else if (mResultcode == -1)
        {
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "get Uri response ERROR:" + mErrMsg);

            // Any error on cloud type 6 ends the batch; the return skips the completion check.
            if (mCloudType == 6) {
                Log.d(LOG_TAG, "homecloud get uri error,stop and sendResponseMessage...");
                WriteFileInfoToDb(mBatchFileModelsList, msg.what);
                mBatchFileModelsList.clear();
                mResponseModel = new ResponseModel();
                mResultcode = 5;
                sendResponseMessage(true);
                return;
            }

            // The rebind step used by the other answer handlers is not done here before the
            // refresh.
            if (mErrMsg == 2) {
                if (mCloudType == 2) {
                    mResponseModel = new ResponseModel();
                    sendResponseMessage(false);
                } else {
                    if (refreshTokenIndex < 1) {
                        Log.d(LOG_TAG, "refreshAuthToken:" + refreshTokenIndex);
                        int resultRefreshToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
                        if (1 != resultRefreshToken) {
                            ProcessReturnValue(resultRefreshToken);
                        }

                    } else {
                        mResponseModel = new ResponseModel();
                        sendResponseMessage(false);
                    }
                    refreshTokenIndex++;  //prevent user by flooding network
                }
            } else {
                mResponseModel = new ResponseModel();
                sendResponseMessage(false);
            }

        } else {
            mResultcode = 802;
            mErrMsg = mgObj.getErrMsg();
            Log.d(LOG_TAG, "get Uri response FAIL:ResultCode--" + mgObj.getResultCode() +
                    "ErrMsg--" + mgObj.getErrMsg());
            mResponseModel = new ResponseModel();
            sendResponseMessage(false);
        }

        // The single database write for the whole batch, followed by result 5.
        if (fileIndex == mMediaFileIds.size()) {

            Log.d(LOG_TAG, "response uri done...");
            WriteFileInfoToDb(mBatchFileModelsList, msg.what);
            mBatchFileModelsList.clear();
            mResponseModel = new ResponseModel();
            mResultcode = 5;
            sendResponseMessage(true);
        }
    }

    /**
     * Every request message must carry its RequestModel under this key; the callers read its
     * fields without a null check. Setting the class loader lets the Parcelable from another
     * process be read.
     */
    private RequestModel getRequestModel(Message msg) {

        RequestModel model = null;

        Bundle bnd = msg.getData();
        bnd.setClassLoader(RequestModel.class.getClassLoader());
        model = (RequestModel) bnd.getParcelable("requestdmodel");

        return model;
    }

    // sends the list response to every messenger registered for the command tag
    private void sendListResponsMessage(boolean isDestroy) {
        // Sends one result to every messenger registered for the command tag, then removes the
        // tag, resets endFlagCount to 1 and destroys the task when asked. Without a response model
        // only that cleanup runs.
        Log.d(LOG_TAG, "sendListResponsMessage...");
        if (mResponseModel == null) {
            endFlagCount = 1;
            DataProviderManager.removeCmdTag(mCmdTag);
            if (isDestroy) {
                destroy();
            }
            return;
        }


        // Several apps that sent the same request share this list, so one answer serves them all.
        List<Messenger> messengerList = DataProviderManager.getMessengers(mCmdTag);

        if (messengerList != null && messengerList.size() != 0) {
            Log.d("cccc", "messengerlist length:" + messengerList.size());
            Bundle bnd = new Bundle();
            // Account fields are filled in here, overwriting what the model held.
            mResponseModel.accountName = mAccountName;
            mResponseModel.accountType = mAccountType;
            mResponseModel.authTokenType = mAuthTokenType;
            mResponseModel.resultCode = mResultcode;
            mResponseModel.ErrMsg = mErrMsg;
            // Error text is looked up by the error code, falling back to its number as text; on
            // other codes the text comes from the result code and is null when the map has no
            // entry.
            if (mResultcode == -1) {
                String strResult = ResultModel.sHashMapResult.get(mErrMsg);
                String resultText = (strResult != null) ? strResult : String.valueOf(mErrMsg);
                mResponseModel.resultText = resultText;
            } else {
                mResponseModel.resultText = ResultModel.sHashMapResult.get(mResultcode);
            }
            bnd.putParcelable("responsemodel", mResponseModel);
            // The response code is derived from the request code.
            int resposeCmdType = DataProviderCloudHelper.getRespondCmdType(mCmdType);

            Message msg = null;
            Messenger tmp = mRemoteStorageServiceMessenger;
            int size = messengerList.size();
            // Sending stops at the first null messenger, after the tag cleanup; messengers later
            // in the list get nothing.
            for (int i = 0; i < size; i++) {
                // A new Message is needed per recipient because a sent Message is in use and
                // cannot be sent again; all of them share one Bundle.
                msg = Message.obtain(null, resposeCmdType);

                if (tmp != null) {
                    msg.replyTo = messengerList.get(i);
                    msg.setData(bnd);
                    if (msg.replyTo == null) {
                        endFlagCount = 1;
                        DataProviderManager.removeCmdTag(mCmdTag);
                        if (isDestroy) {
                            destroy();
                        }
                        return;
                    }

                    try {

                        tmp.send(msg);   //get an android.os.DeadObjectException

                    } catch (RemoteException ex) {
                        Log.d(LOG_TAG, "sendListResponsMessage RemoteException: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }

        } else {
            Log.d(LOG_TAG, "messenger list is null...");
        }
        // Cleanup runs even when the list was empty, so a later search on this handler starts with
        // a fresh count and tag.
        endFlagCount = 1;
        DataProviderManager.removeCmdTag(mCmdTag);
        if (isDestroy) {
            destroy();
        }
    }

    /**
     * Sends the current model to mAppMessenger through the storage service messenger. Callers must
     * set mResponseModel first; every caller in this class does. The result text is looked up by
     * mErrMsg, so a stale error code from an earlier answer can show up on a success.
     */
    private void sendResponseMessage(boolean isDestroy) {
        Log.d(LOG_TAG, "sendResponseMessage...");

        Bundle bnd = new Bundle();
        // A login response keeps the account name the callback put into the model.
        if (mCmdType != 10006) {
            mResponseModel.accountName = mAccountName;
            mResponseModel.accountType = mAccountType;
            mResponseModel.authTokenType = mAuthTokenType;
        }

        mResponseModel.resultCode = mResultcode;
        mResponseModel.ErrMsg = mErrMsg;
        mResponseModel.autosyncState = mAutosyncState;
        String strResult = ResultModel.sHashMapResult.get(mErrMsg);
        String resultText = (strResult != null) ? strResult : String.valueOf(mErrMsg);
        mResponseModel.resultText = resultText;

        bnd.putParcelable("responsemodel", mResponseModel);
        Message msg = Message.obtain(null, DataProviderCloudHelper.getRespondCmdType(mCmdType));

        // When the messenger is null no response goes out, but the task is still destroyed if
        // asked.
        Messenger tmp = mRemoteStorageServiceMessenger;
        if (tmp != null) {
            msg.replyTo = mAppMessenger;
            msg.setData(bnd);

            try {

                tmp.send(msg);   //get an android.os.DeadObjectException

            } catch (RemoteException ex) {
                Log.d(LOG_TAG, "sendResponseMessage RemoteException: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (isDestroy) {
            destroy();
        }

    }

    /**
     * Chooses the database update by the answer code: 107 thumbnails, 126 source uris, 106 file
     * sizes; other codes write nothing. Exceptions are logged, so a failed write does not stop the
     * batch or reach the app.
     */
    private void WriteFileInfoToDb(List<FileModel> list, int msgType) {

        if (list == null || list.size() == 0) {
            return;
        }
        Log.d("cccc", "WriteFileInfoToDb...");
        for (FileModel fileMode : list) {
            Log.d("cccc", "update file size: " + fileMode.size + "---" + fileMode.cloud_id);
        }

        switch (msgType) {
            case 107:
                try {
                    DataProviderHelper.updateThumbnails(contenResolver, list);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, String.valueOf(ex.getMessage()));
                }
                break;

            case 126:
                try {
                    DataProviderHelper.updateSourceUris(contenResolver, list);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, String.valueOf(ex.getMessage()));
                }
                break;
            case 106:
                try {
                    DataProviderHelper.updateFileSizes(contenResolver, list);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, String.valueOf(ex.getMessage()));
                }
                break;
        }
    }

    /**
     * Builds folder rows from the parent folder list and inserts them on a first fetch or updates
     * them with the page flag otherwise. An empty list still calls the database helper, with a
     * null folder list, so an end page without files still passes its flag on.
     */
    private void WriteFolderInfoToDb(List<MsgObj.FileObj> list, boolean isFirst, DataProviderHelper.PageFlag pageFlag) {
        if (list == null || list.size() == 0) {
            List<FolderModel> folderList = null;
            AccountModel accountModel = new AccountModel();
            accountModel.CloudType = mCloudType;
            accountModel.UserId = mAccountName;
            accountModel.AccountName = mAccountName;
            accountModel.MimeType = mMimeType;
            try {
                if (isFirst) {
                    DataProviderHelper.insertFoldersFromFirstFetch(contenResolver, folderList, accountModel);
                } else {
                    DataProviderHelper.updateFolders(contenResolver, folderList, accountModel, pageFlag);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
            return;
        }

        List<FolderModel> folderList = new ArrayList<FolderModel>();
        for (MsgObj.FileObj fo : list) {
            FolderModel item = new FolderModel();
            item.cloud_id = fo.getFileId();
            item.name = fo.getFileName();
            // Every folder gets the same local path.
            item.path = DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + "/clouds";

            item.cloud_type = mCloudType;
            item.createtime = fo.getParentCreateTime();
            item.lastmodifytime = fo.getParentLastModified();
            item.cover_cloud_id = fo.getCoverId();
            folderList.add(item);
        }

        AccountModel accountModel = new AccountModel();
        accountModel.CloudType = mCloudType;
        accountModel.UserId = mAccountName;
        accountModel.AccountName = mAccountName;
        accountModel.MimeType = mMimeType;
        try {
            if (isFirst) {
                DataProviderHelper.insertFoldersFromFirstFetch(contenResolver, folderList, accountModel);
            } else {
                DataProviderHelper.updateFolders(contenResolver, folderList, accountModel, pageFlag);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Sends a file info request for the first selected file only; with an empty list the id sent
     * is empty, which the request handler's empty check keeps from happening.
     */
    private void getFileSize() {  //GETFILESIZE
        MsgObj.StorageObj aucloudStorageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
        String fileID = "";
        if (mMediaFileIds.size() > 0) {
            fileID = mMediaFileIds.get(0).cloud_id;
        }

        Message msg = Message.obtain(null, 10);
        MsgObj getFileInfoMsgObj = AuCloudMsgObjHelper.createGetFileInfoMsgObj(aucloudStorageObj, fileID);

        SendMsgToCFS(msg, getFileInfoMsgObj);
    }

    private void GetUriMsg(List<FileModel> list) { //GETURI

        if (list == null || list.size() == 0) {
            return;
        }

        // Reset before sending so the answers of this batch are counted from zero.
        fileIndex = 0;

        int index = 0;
        int len = list.size();

        // One message carries all files; the storage service answers each file separately, which
        // is what fileIndex counts.
        Message getUriMsg = Message.obtain(null, 26);
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
        if (mCloudType == 6) {
            storageObj.setDeviceId(mHCDeviceID);
        }
        MsgObj.FileObj[] fileObjsPaths = new MsgObj.FileObj[len];

        // index and i always move together, so each file object sits at the same position as its
        // model.
        for (int i = 0; i < len; index++, i++) {
            MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mCloudType, list.get(i));
            fileObjsPaths[index] = fileObj;
        }

        MsgObj msgObj = DataProviderCloudHelper.createGetFileUriMsgObj(mCloudType, storageObj, fileObjsPaths);

        SendMsgToCFS(getUriMsg, msgObj);
    }

    private void GetRawFileMsg() {   //DOWNLOADRAWFILE
        if (mFileIdList == null || mFileIdList.size() == 0) {
            return;
        }

        int index = 0;
        int size = mFileIdList.size();
        // The copy command carries the download path and requesting package so the storage service
        // can place the files for that app.
        Message msg = Message.obtain(null, 13);
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
        if (mCloudType == 6) {
            storageObj.setDeviceId(mHCDeviceID);
        }

        MsgObj.FileObj[] rawFileArray = new MsgObj.FileObj[size];

        for (int i = 0; i < size; index++, i++) {
            Log.d(LOG_TAG, "File cloud id:" + mFileIdList.get(i).cloud_id);
            MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetRawFile(mCloudType, mFileIdList.get(i));
            rawFileArray[index] = fileObj;

        }

        MsgObj msgObj = DataProviderCloudHelper.createCopyFromCloudMsgObj(mCloudType, storageObj, rawFileArray, mDownLoadPath, mAppName);
        // Thumbnail type 1 is set on every copy request.
        msgObj.setThumbnailType(1);
        SendMsgToCFS(msg, msgObj);
    }

    private void GetThumbnailMsg(List<FileModel> list) {   // for DownLoadMediaViaFileID -> DOWNLOAD

        if (list == null || list.size() == 0) {
            return;
        }

        // Reset before sending so doResposeGetThumbnail counts only answers to this batch.
        fileIndex = 0;
        int index = 0;
        int len = list.size();


        Message getThumbnailMsg = Message.obtain(null, 11);
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);

        if (mCloudType == 6) {
            storageObj.setDeviceId(mHCDeviceID);
        }

        MsgObj.FileObj[] fileObjsPaths = new MsgObj.FileObj[len];

        for (int i = 0; i < len; index++, i++) {
            MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mCloudType, list.get(i));
            fileObjsPaths[index] = fileObj;
        }

        if (len > 0) {
            for (MsgObj.FileObj test : fileObjsPaths) {
                Log.d("cccc", "request fileid: " + test.getFileId());
            }
        }

        MsgObj msgObj = DataProviderCloudHelper.createGetMutipleThumbnailMsgObj(mCloudType, storageObj, fileObjsPaths);

        SendMsgToCFS(getThumbnailMsg, msgObj);
    }

    /**
     * Copies thumbnail uri, source uri and expiry into the matched model and queues it; a null
     * model or object is skipped.
     */
    private void AddToBatchListForUri(FileModel model, MsgObj.FileObj fileObj) {
        if (model == null || fileObj == null) {
            return;
        }

        model.thumbnail_uri = fileObj.getThumbnailUri();
        model.rawfile_uri = fileObj.getSourceUri();
        model.url_expired_time = fileObj.getUrlExpiresIn();
        mBatchFileModelsList.add(model);
    }

    /**
     * Stores the path relative to the download directory, for example "/clouds/" plus the saved
     * name; an empty name or null model queues nothing.
     */
    private void AddToBatchListForThumbnail(FileModel model, String thumbnailFileName) {

        if (model == null || thumbnailFileName == "") {
            return;
        }
        Log.d("cccc", "AddToBatchListForThumbnail...");
        model.thumbnail = "/clouds/" + thumbnailFileName;
        mBatchFileModelsList.add(model);
    }

    /**
     * Copies the size from the answer into the matched model and queues it.
     */
    private void AddToBatchListForFileSize(FileModel model, MsgObj.FileObj fileObj) {
        if (model == null || fileObj == null) {
            return;
        }

        model.size = fileObj.getFileSize();
        mBatchFileModelsList.add(model);
    }

    // maps a mime type string to 1 (image), 2 (video) or 0
    private int convertMimeType(String mimetype) {
        int imageformat = 0;
        // "image" is checked first, so a string containing both words counts as image.
        if (mimetype.contains("image")) {
            imageformat = DataBaseConstants.MIMETYPE_IMAGE;
        } else if (mimetype.contains("video")) {
            imageformat = DataBaseConstants.MIMETYPE_VIDEO;
        }
        return imageformat;
    }

    /**
     * Converts one search page into FileModel rows and inserts them on a first fetch or updates
     * them with the page flag. Returns the database helper's result, or -1 when it throws a
     * RemoteException, OperationApplicationException or SQLException; other exceptions are not
     * caught here.
     */
    private int FileterFileTable(List<MsgObj.FileObj> list, boolean isFirstTimeFetch, DataProviderHelper.PageFlag pageFlag) {
        List<FileModel> fileList = new ArrayList<FileModel>();
        for (MsgObj.FileObj fo : list) {

            FileModel item = new FileModel();
            item.cloud_id = fo.getFileId();
            item.folder_cloud_id = fo.getParentId();//folder id
            item.lastmodifytime = fo.getLastModified();
            item.name = fo.getFileName();
            item.createtime = fo.getCreateTime();
            // Cloud type 8 reports mixed media, so each file's own mime string decides; other
            // types use the type implied by the request.
            if (mCloudType == 8) {
                item.mimetype = convertMimeType(fo.getMimeType());
            } else {
                item.mimetype = mMimeType;
            }
            item.mimetype_detail = fo.getMimeType();
            item.thumbnail_uri = fo.getThumbnailUri();
            item.url_expired_time = fo.getUrlExpiresIn();
            item.rawfile_uri = fo.getSourceUri();
            item.size = fo.getFileSize();

            // image metadata
            if (fo.getImage() != null) {
                // Image size, camera and location are copied only when the answer carries image
                // data.
                item.rawFile_Height = fo.getImage().getHeight();
                item.rawFile_Width = fo.getImage().getWidth();
                item.camera_make = fo.getImage().getCameraMake();
                item.camera_model = fo.getImage().getCameraModel();
                item.location_latitude = fo.getImage().getLocationLatitude();
                item.location_altitude = fo.getImage().getLocationAltitude();
                item.location_longitude = fo.getImage().getLocationLongitude();
            }

            fileList.add(item);
        }
        AccountModel accountModel = new AccountModel();
        accountModel.AccountName = mAccountName;
        accountModel.UserId = mAccountName;
        accountModel.MimeType = mMimeType;
        accountModel.CloudType = mCloudType;
        try {
            if (isFirstTimeFetch) {
                return DataProviderHelper.insertFilesFromFirstFetch(contenResolver, fileList, accountModel);
            } else {
                return DataProviderHelper.updateFiles(contenResolver, fileList, accountModel, pageFlag);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Reached only after one of the three exceptions; doResponseSearch turns -1 into 802.
        return -1;
    }

    /**
     * Builds one folder object per distinct parent id on the page, named after the first file seen
     * with that id; returns null for an empty page. For cloud type 8 it fills a missing parent id
     * with "-100" and name with "all photos" on the input objects themselves. Files with parents
     * A, A, B give two folders, A and B, in HashMap order.
     */
    private List<MsgObj.FileObj> GetParentFolderList(List<MsgObj.FileObj> list, int cloudtype) {

        if (list == null || list.size() == 0) {
            return null;
        }

        List<MsgObj.FileObj> objList = new ArrayList<MsgObj.FileObj>();
        HashMap map = new HashMap<String, String>();
        for (MsgObj.FileObj obj : list) {
            Log.d("HASHMAP", obj.getParentId() + ":" + obj.getParentName());
            if (cloudtype == 8 && obj.getParentId() == null) {
                obj.setParentId("-100");
            }
            if (cloudtype == 8 && obj.getParentName() == null) {
                obj.setParentName("all photos");
            }
            // The first name seen for a parent id wins.
            if (!map.containsKey(obj.getParentId())) {
                map.put(obj.getParentId(), obj.getParentName());
            }
        }

        Set keys = map.keySet();
        Iterator i = keys.iterator();
        long createtime = 0;
        long lastmodifytime = 0;
        while (i.hasNext()) {
            MsgObj.FileObj fileObj = new MsgObj.FileObj("", "", true, 0.0, 0L, "", true);
            String parentID = i.next().toString();
            // Times come from the first file whose parent id matches ignoring case; each key came
            // from one of these files, so a match is always found.
            for (MsgObj.FileObj obj : list) {
                if (parentID.equalsIgnoreCase(obj.getParentId())) {
                    createtime = obj.getParentCreateTime();
                    lastmodifytime = obj.getParentLastModified();
                    break;
                }
            }
            fileObj.setFileId(parentID);
            fileObj.setFileName((String) map.get(parentID));
            fileObj.setParentCreateTime(createtime);
            fileObj.setParentLastModified(lastmodifytime);
            objList.add(fileObj);
        }

        return objList;
    }

    /**
     * Finds the requested model whose cloud id matches the answered file id, ignoring case, by a
     * linear scan; returns null when the id was not requested.
     */
    private FileModel GetFileObjFromList(MsgObj.FileObj fileObj) {

        if (fileObj == null) {
            return null;
        }

        FileModel result = null;
        Log.d(LOG_TAG, "mFileId:" + fileObj.getFileId());
        String cloudID = "-1";
        int size = mMediaFileIds.size();
        for (int i = 0; i < size; i++) {
            FileModel model = mMediaFileIds.get(i);
            cloudID = model.cloud_id;
            if (cloudID.equalsIgnoreCase(fileObj.getFileId())) {
                return model;
            }
        }

        return result;
    }

    /**
     * Starts the token request the current step waits for. A null token type returns without any
     * response. A named account uses getAuthTokenByName, otherwise getAuthToken; a return of 1
     * means the token will come through the callback, and any other value is answered as an error.
     */
    private void InvokeAccountManager(String accountType, String accountName, String authTokenType) {

        Log.d(LOG_TAG, "CloudType:" + mCloudType + " InvokeAccountManager...");

        if (authTokenType == null) {
            return;
        }

        // An empty name is handled like a null one and falls back to the default account.
        if (accountName != null && !accountName.isEmpty())
        {
            if (AsusAccountHelper.mService == null) {
                reBindAsusAccount();
            }
            int resultTokenName = mAsusAccountHelper.getAuthTokenByName(accountName, accountType, authTokenType);
            if (1 != resultTokenName) {
                ProcessReturnValue(resultTokenName);
            }
        } else {
            if (AsusAccountHelper.mService == null) {
                reBindAsusAccount();
            }
            int resultToken = this.mAsusAccountHelper.getAuthToken(accountType, authTokenType);
            if (1 != resultToken) {
                ProcessReturnValue(resultToken);
            }
            Log.d(LOG_TAG, "account name null use getAuthToken...");
        }
    }

    /**
     * Wraps the command in a Bundle under bundle_key_msgobj, the same key the answer handlers
     * read, and sends it through the storage service messenger. A RemoteException is logged and
     * nothing is retried.
     */
    private void SendMsgToCFS(Message msg, MsgObj msgObj) {
        Log.d(LOG_TAG, "SendMsgToCFS...");
        Messenger tmp = mRemoteStorageServiceMessenger;
        if (tmp != null) {
            Bundle bnd = new Bundle();
            bnd.putParcelable("bundle_key_msgobj", msgObj);
            // The storage service answers to mDataProviderMessenger.
            msg.replyTo = mDataProviderMessenger;
            msg.setData(bnd);

            try {
                tmp.send(msg);
            } catch (RemoteException e) {
                Log.d(LOG_TAG, "SendMsgToCFS RemoteException: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // Without the messenger the command is dropped and the app receives no answer.
            Log.w(LOG_TAG, "DataProvider: mRemoteStorageServiceMessenger is null");
        }


    }

    /**
     * Reports a failing account helper return value as result -1 and ends the task. 2 maps to
     * error 8001 and 3 to 8002; any other value leaves mErrMsg at its previous value.
     */
    private void ProcessReturnValue(final int returnValue) {
        mResultcode = -1;
        mResponseModel = new ResponseModel();

        switch (returnValue) {
            case 2:

                mErrMsg = 8001;

                break;
            case 3:

                mErrMsg = 8002;
                break;
            default:
                break;
        }
        sendResponseMessage(true);
    }


}
