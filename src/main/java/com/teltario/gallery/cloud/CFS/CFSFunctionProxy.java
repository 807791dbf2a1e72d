/*
 * Connects the gallery's integer cloud sources to a separate cloud storage service over Android
 * Messenger IPC. Each public request maps the source number to an account type and token type,
 * packs them with the account name and optional ids or paths into a RequestModel, and sends it to
 * the service messenger held by the application. Replies come back to ClientHandler, or to one of
 * two per-media handlers, which dispatch by reply code to listeners. Listeners are kept in static
 * one-shot slots, FIFO queues matched to replies in arrival order, or a login list. All state is
 * static and shared by every caller, so a second request of the same kind before its reply
 * replaces the first listener.
 */
package com.teltario.gallery.cloud.CFS;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.LoginListener;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.DebugLog;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CFSFunctionProxy {
    /**
     * Set by a successful 20018 reply or by the background thread in getAuthTokenFromACM, and
     * reset to null at the start of each token request. getToken therefore returns null while a
     * request is pending.
     */
    private static String mAuthToken = null;
    /**
     * Used by getAccount as the account name for source 7, instead of the first AccountManager
     * account. getAuthTokenFromACM also uses it to pick which account to ask for a token. It
     * changes only through setGoogleAccountName.
     */
    private static String mGoogleAccount = "";
    /**
     * Created lazily by getClientMessenger. It wraps the single static ClientHandler and is the
     * replyTo of every request except downloadTempRawFiles.
     */
    private static Messenger mClientMessenger = null;
    /**
     * The replyTo used by downloadTempRawFiles for images. Its 20015 replies are consumed with no
     * callback.
     */
    private static Messenger mAuCloudImageClientMessenger = null;
    /**
     * The replyTo used by downloadTempRawFiles for videos. Each 20015 reply polls one
     * DownloadAuCloudFileListener.
     */
    private static Messenger mAuCloudVideoClientMessenger = null;
    /**
     * Built in the static initializer with Handler's no-argument constructor, so it binds to the
     * Looper of whichever thread first loads this class. That thread must have a Looper, or
     * construction throws.
     */
    private static ClientHandler mClientHandler = new ClientHandler();
    /**
     * The three lists are filled together from a successful 20007 reply, and index i in each
     * describes the same device. They are null before the first reply and again after the account
     * name changes.
     */
    private static List<String> mHomeBoxDeviceIds = null;
    private static List<String> mHomeBoxDeviceNames = null;
    private static List<Integer> mHomeBoxDeviceStates = null;
    /**
     * The first account name for source 6 seen by getHomeBoxAccountName. A change in it drops the
     * cached device lists.
     */
    private static String mHomeBoxAccountName = "";
    /**
     * Filled once by isSourceSupport and never refreshed, so clouds added later in the process are
     * not seen.
     */
    private static List<CFSCloudType> mSupportList = null;
    /**
     * Sent as deviceID for every request whose account type is the one shared by sources 0 and 6.
     * It stays empty until setHomeBoxDevice finds a matching name.
     */
    private static String mHBDeviceId = "";
    /**
     * Context used by the handler for broadcasts and for the source 7 login follow-up. Many
     * request methods overwrite it, and the 20006 reply is ignored while it is null.
     */
    private static Context sContext = null;
    /**
     * One listener is polled per 20014 reply, so listeners pair with updateCFSUrl requests
     * strictly in the order they were queued.
     */
    private static Queue<GetDownloadLinkListener> mDownloadListenerQ = new LinkedList<GetDownloadLinkListener>();
    /**
     * Only ever appended to. Every login outcome notifies each listener whose getType matches the
     * source.
     */
    private static List<LoginListener> mLoginListeners = new ArrayList<LoginListener>();
    /**
     * One listener is polled per 20016 reply, in the order the listeners were added.
     */
    private static Queue<GetAuCloudFileSizeListener> mAuCloudFileSizeListenerQ = new LinkedList<GetAuCloudFileSizeListener>();
    /**
     * One listener is polled per 20015 reply that reaches the video handler.
     */
    private static Queue<DownloadAuCloudFileListener> mDownloadAuCloudFileListenerQ = new LinkedList<DownloadAuCloudFileListener>();

    // Define listener
    private static SharedPreferences mSyncablePref;
    /**
     * One-shot slot set by startSyncImage and cleared after any 20001 reply.
     */
    private static WebServiceStub.SyncServiceListener mSyncImageListener;
    /**
     * One-shot slot set by downloadSingleImage and cleared after any 20008 reply.
     */
    private static WebServiceStub.SyncServiceListener mSyncCoverListener;
    /**
     * One-shot slot set by startSyncVideo and cleared after any 20002 reply.
     */
    private static WebServiceStub.SyncServiceListener mSyncVideoListener;
    /**
     * One-shot slot set by startSyncAlbumImage and cleared after any 20011 reply.
     */
    private static WebServiceStub.SyncServiceListener mSyncAlbumImageListener;
    /**
     * One-shot slot set by startSyncAlbumVideo and cleared after any 20012 reply.
     */
    private static WebServiceStub.SyncServiceListener mSyncAlbumVideoListener;
    /**
     * Set by updateHomeBoxDevices and cleared after a 20007 reply, whether it succeeded or failed.
     */
    private static WebServiceStub.HomeBoxDevicesListener mHomeBoxDevicesListener;
    /**
     * Set by getAuthTokenFromCFS. Unlike the sync slots it is not cleared after a reply, so it
     * also receives any later 20018 reply.
     */
    private static GetTokenListener mGetTokenListener;

    // Interface Flag Definition
    public static boolean isCFSSource(int webSrc) {
        boolean isCFS;
        // The accepted values are exactly the seven sources that convertSource and getTokenType
        // map. Any other value returns false.
        switch (webSrc) {
            case 0:
            case 3:
            case 4:
            case 7:
            case 6:
            case 8:
            case 9:
                isCFS = true;
                break;
            default:
                isCFS = false;
        }
        return isCFS;
    }

    // Interface Flag Convert
    private static String convertSource(int webSrc) {
        // Must stay the inverse of revertSource, together with getTokenType. For example, 6 gives
        // "com.teltario.account.asusservice" here and "com.teltario.asusservice.aae" from getTokenType,
        // and revertSource maps that pair back to 6. Unknown sources give null.
        String source = null;
        switch (webSrc) {
            // Sources 0 and 6 share one account type. Only the token type tells them apart, and
            // requests for either carry mHBDeviceId.
            case 0:
                source = "com.teltario.account.asusservice";
                break;
            case 6:
                source = "com.teltario.account.asusservice";
                break;
            case 3:
                source = "com.dropbox.android.account";
                break;
            case 4:
                source = "com.teltario.account.skydriver";
                break;
            case 7:
                source = "com.google";
                break;
            case 8:
                source = "com.teltario.account.baidupcs";
                break;
            case 9:
                source = "com.teltario.account.aucloud";
                break;
            default:
                return null;
        }
        return source;
    }

    // Interface Flag Convert
    private static int revertSource(String strSrc, String strToken) {
        // Stays -1 for an unknown account type, and for the shared type of sources 0 and 6 when
        // the token type matches neither of them.
        int source = -1;
        // equals is called on strSrc, and on strToken for the shared type, so both must be
        // non-null.
        if (strSrc.equals("com.teltario.account.asusservice")) {
            if (strToken.equals("com.teltario.asusservice.aws")) {
                source = 0;
            } else if (strToken.equals("com.teltario.asusservice.aae")) {
                source = 6;
            }
        } else if (strSrc.equals("com.dropbox.android.account")) {
            source = 3;
        } else if (strSrc.equals("com.teltario.account.skydriver")) {
            source = 4;
        } else if (strSrc.equals("com.google")) {
            source = 7;
        } else if (strSrc.equals("com.teltario.account.baidupcs")) {
            source = 8;
        } else if (strSrc.equals("com.teltario.account.aucloud")) {
            source = 9;
        }
        return source;
    }

    // Interface Flag Convert
    private static String getTokenType(int source) {
        // The result for source 7 is an OAuth2 scope string, which getAuthTokenFromACM passes
        // straight to AccountManager.getAuthToken.
        String tokenType = null;
        switch (source) {
            case 0:
                tokenType = "com.teltario.asusservice.aws";
                break;
            case 6:
                tokenType = "com.teltario.asusservice.aae";
                break;
            case 3:
                tokenType = "com.teltario.service.authentication.dbx";
                break;
            case 4:
                tokenType = "com.teltario.service.authentication.sd";
                break;
            case 7:
                tokenType = "oauth2: https://www.googleapis.com/auth/drive";
                break;
            case 8:
                tokenType = "com.teltario.service.authentication.bd";
                break;
            case 9:
                tokenType = "com.teltario.service.authentication.auc";
                break;
            default:
                return null;
        }
        return tokenType;
    }

    // Interface
    public static void updateHomeBoxDevices(int websrc, Context cx, WebServiceStub.HomeBoxDevicesListener listener) {
        // With no account of the mapped type on the device nothing is sent and the listener is not
        // stored, so it is never called.
        if (isLogin(websrc, cx)) {
            Log.d("CFSFunctionProxy", "--- UpdateHomeBoxDevicesList ---");
            final String strSrc = convertSource(websrc);
            final String strToken = getTokenType(websrc);
            Messenger Client = getClientMessenger();
            // Stored before sending so the reply can find it. A later call before the reply
            // replaces it.
            mHomeBoxDevicesListener = listener;
            Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_HC_GETDEVICELIST");
            // The 10007 request is answered by case 20007 of ClientHandler.
            sendEmptyCommand(cx, Client, 10007, strSrc, strToken);
        }
    }

    // Interface
    public static void setGoogleAccountName(String Name, Context cx, GetTokenListener listener) {
        DebugLog.w("CFSFunctionProxy", "SetGoogleAccountName : " + Name);
        mGoogleAccount = Name;
        // When CFS lacks token support (function 10018), the token comes straight from the
        // AccountManager (cx must then be an Activity) and listener is never called.
        boolean support = DataProviderConstants.isFunctionAvailable(10018, cx);
        if (support == false) {
            // Source 7 is fixed here. The token from this path is stored only in mAuthToken, with
            // no callback.
            getAuthTokenFromACM(7, (Activity)cx);
        } else {
            getAuthTokenFromCFS(7, cx, listener);
        }
    }

    // Interface
    private static String getAccountName(Context cx, String strSrc) {
        // Returns the first account's name, or an empty string when there is no account or its
        // name is null. Any further accounts of the type are ignored.
        String strAccount = "";
        Account[] accounts = AccountManager.get(cx).getAccountsByType(strSrc);
        if (0 == accounts.length) {
            return strAccount;
        }
        if (null == accounts[0].name) {
            return strAccount;
        }
        strAccount = accounts[0].name;
        return strAccount;
    }

    // Interface
    private static String getAccount(Context cx, String strSrc) {
        String account = "";
        // strSrc must be non-null. For source 7's type the account name is mGoogleAccount rather
        // than an AccountManager lookup.
        if (strSrc.equals("com.google")) {
            account = mGoogleAccount;
        } else {
            account = getAccountName(cx, strSrc);
        }
        return account;
    }

    // Interface
    public static String[] getAccountUserId(int websrc, Context cx) {
        final String strSrc = convertSource(websrc);
        Account[] accounts = AccountManager.get(cx).getAccountsByType(strSrc);
        String[] UserId;
        int accountsLen = accounts.length;

        // Returns null rather than an empty array when there is no account, so callers must check
        // for null. Otherwise the names come in AccountManager's order.
        if (0 == accountsLen)
            return null;
        else {
            UserId = new String[accountsLen];
            for (int i = 0; i < accountsLen; i++) {
                UserId[i] = accounts[i].name;
            }
        }
        return UserId;
    }

    // Interface: Get HomeBox - User ID
    public static String getHomeBoxAccountName(Context cx) {
        // Uses source 6 and takes the first account as the current user.
        String[] ids = getAccountUserId(6, cx);
        if (!mHomeBoxAccountName.equals(ids[0])) {
            mHomeBoxAccountName = ids[0];
            // AccountName is changed, clean things up to update device list next time
            mHomeBoxDeviceIds = null;
            mHomeBoxDeviceNames = null;
            mHomeBoxDeviceStates = null;
        }
        return mHomeBoxAccountName;
    }
    
    // Interface: Get HomeBox - Devices
    public static List<String> getHomeBoxDevices(){
        // Returns the list from the last successful 20007 reply as it is. It is null before any
        // reply and after an account change.
        return mHomeBoxDeviceNames;
    }
    
    // Interface: Get HomeBox - Device state, as a drawable resource id string
    public static String getHomeBoxDeviceState(int dindex){
        String state = "";
        // dindex indexes the state list parallel to the names. State 2 and state 4 each get their
        // own id, and any other state gets a third. The id is returned as a String so that
        // isHomeBoxDeviceOn and isHomeBoxDeviceSuspend can compare it.
        switch(mHomeBoxDeviceStates.get(dindex)){
        case 2:
            state = String.valueOf(2130837695);
            break;
        case 4:
            state = String.valueOf(2130837696);
            break;
        default:
            state = String.valueOf(2130837697);
            break;           
        }
        return state;
    }
    
    public static boolean isHomeBoxDeviceOn(String state){
        // True only for the string that getHomeBoxDeviceState returns for state 2.
        String stateOn = String.valueOf(2130837695);
        if(state.equals(stateOn))
            return true;
        else
            return false; 
    }
    
    public static boolean isHomeBoxDeviceSuspend(String state){
        // True only for the string that getHomeBoxDeviceState returns for state 4.
        String stateSuspend = String.valueOf(2130837696);
        if(state.equals(stateSuspend))
            return true;
        else
            return false; 
    }

    // Interface: Set HomeBox - Device
    public static void setHomeBoxDevice(String dName) {
        DebugLog.d("CFSFunctionProxy", "SetHomeBoxDevice : deivce name = " + dName);
        // Reset before the checks, so an empty name, an unknown name or missing lists all leave no
        // device selected. Later requests then send an empty deviceID.
        mHBDeviceId = "";
        if(mHomeBoxDeviceIds == null || mHomeBoxDeviceNames == null 
           || dName.equals("")) {
            return;
        }
        
        // A linear search by name in which the first match wins. The same index is then read from
        // the parallel id list.
        for (int i = 0; i < mHomeBoxDeviceNames.size(); i ++) {
            if (dName.equals(mHomeBoxDeviceNames.get(i))) {
                mHBDeviceId = mHomeBoxDeviceIds.get(i);
                break;
            }
        }
        DebugLog.d("CFSFunctionProxy", "SetHomeBoxDevice : device Id = " + mHBDeviceId);
    }

    private static ResponseModel getResponseModel(Message msg) {
        Bundle bundle = msg.getData();
        // Parcelables from another process are unparceled with the bundle's class loader. Setting
        // it to ResponseModel's own loader lets getParcelable rebuild that class.
        bundle.setClassLoader(ResponseModel.class.getClassLoader());
        ResponseModel responseModel = (ResponseModel) bundle.getParcelable("responsemodel");
        // A reply with no model, such as the local reply sendEmptyCommand posts after a
        // RemoteException, becomes resultCode -1. Every case that checks the code treats that as
        // failure.
        if (null == responseModel) {
            Log.e("CFSFunctionProxy", "Warning!!! ResonponseModel is null !!");
            responseModel = new ResponseModel();
            responseModel.resultCode = -1; // Fail
        }
        return responseModel;
    }

    private static Messenger getClientMessenger() {
        // The first call also creates both per-media messengers, so all three handlers are built
        // on this caller's thread and Looper.
        if (null == mClientMessenger) {
            mClientMessenger = new Messenger(mClientHandler);
            getAuCloudImageClientMessenger();
            getAuCloudVideoClientMessenger();
        }
        return mClientMessenger;
    }

    private static Messenger getAuCloudImageClientMessenger() {
        if (null == mAuCloudImageClientMessenger) {
            mAuCloudImageClientMessenger = new Messenger(new AuCloudImageClientHandler());
        }
        return mAuCloudImageClientMessenger;
    }

    private static Messenger getAuCloudVideoClientMessenger() {
        if (null == mAuCloudVideoClientMessenger) {
            mAuCloudVideoClientMessenger = new Messenger(new AuCloudVideoClientHandler());
        }
        return mAuCloudVideoClientMessenger;
    }

    /**
     * Runs on the Looper of the thread that loaded the class. Each reply code is the request code
     * plus 10000, so 10001 is answered by 20001, 10006 by 20006, 10018 by 20018, and so on.
     */
    @SuppressLint("HandlerLeak")
    private static class ClientHandler extends Handler {
        private String TAG = "Clienthandle";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20001: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_IMG");
                    DebugLog.d(TAG, "RESPONE IMG complete : result = " + responseModel.toString());
                    // Sync replies count resultCode 1 as success. Success becomes onSyncDone(0)
                    // and anything else becomes onSyncDone(2).
                    if (responseModel.resultCode == 1) {
                        if (null != mSyncImageListener) {
                            mSyncImageListener.onSyncDone(0);
                        }
                    } else {
                        if (null != mSyncImageListener) {
                            mSyncImageListener.onSyncDone(2);
                        }
                    }
                    // The slot is cleared after every reply, so a duplicate or late reply finds no
                    // listener.
                    mSyncImageListener = null;
                    break;
                }
                case 20002: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_VIDEO");
                    DebugLog.d(TAG, "RESPONE VIDEO complete : result = " + responseModel.toString());
                    if (responseModel.resultCode == 1) {
                        if (null != mSyncVideoListener) {
                            mSyncVideoListener.onSyncDone(0);
                        }
                    } else {
                        if (null != mSyncVideoListener) {
                            mSyncVideoListener.onSyncDone(2);
                        }
                    }
                    mSyncVideoListener = null;
                    break;
                }
                case 20008: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID");
                    DebugLog.d(TAG, "DOWNLOAD_IMG_VIA_FILEID result : " + responseModel.toString());
                    // Download-by-id and download-by-folder replies count resultCode 5 as success,
                    // not 1.
                    if (responseModel.resultCode == 5) {
                        if (null != mSyncCoverListener) {
                            mSyncCoverListener.onSyncDone(0);
                        }
                    } else {
                        if (null != mSyncCoverListener) {
                            mSyncCoverListener.onSyncDone(2);
                        }
                    }
                    mSyncCoverListener = null;
                    break;
                }

                case 20011: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID");
                    DebugLog.d(TAG, "DOWNLOAD_IMG_VIA_FOLDERID result : " + responseModel.toString());
                    if (responseModel.resultCode == 5) {
                        if (null != mSyncAlbumImageListener) {
                            mSyncAlbumImageListener.onSyncDone(0);
                        }
                    } else {
                        if (null != mSyncAlbumImageListener) {
                            mSyncAlbumImageListener.onSyncDone(2);
                        }
                    }
                    mSyncAlbumImageListener = null;
                    break;
                }

                case 20012: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID");
                    DebugLog.d(TAG, "DOWNLOAD_VIDEO_VIA_FOLDERID result : " + responseModel.toString());
                    if (responseModel.resultCode == 5) {
                        if (null != mSyncAlbumVideoListener) {
                            mSyncAlbumVideoListener.onSyncDone(0);
                        }
                    } else {
                        if (null != mSyncAlbumVideoListener) {
                            mSyncAlbumVideoListener.onSyncDone(2);
                        }
                    }
                    mSyncAlbumVideoListener = null;
                    break;
                }

                case 20006: {
                    // The whole login reply is dropped when no context has been set yet. login
                    // sets one before sending.
                    if (sContext != null) {
                        ResponseModel responseModel = getResponseModel(msg);
                        Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_ACCOUT_LOGIN");
                        DebugLog.d(TAG, "ResponseModel : " + responseModel.toString());
                        if (responseModel.resultCode == 1) {
                            // Turns the reply's account and token types back into the gallery's
                            // source number. Unknown pairs give -1, and no listener matches -1
                            // unless its getType returns it.
                            int source = revertSource(responseModel.accountType, responseModel.authTokenType);
                            Log.d(TAG, "CFS Login " + source + " Success");

                            String accountName = responseModel.accountName;
                                // For source 7 a token must arrive first. The TokenListener sets
                                // the syncable flag and notifies login listeners only when the
                                // 20018 reply comes. If CFS lacks function 10018,
                                // getAuthTokenFromCFS sends nothing, and that follow-up never
                                // runs.
                                if (source == 7) {
                                    getAuthTokenFromCFS(source, sContext, new TokenListener(source, accountName,
                                            sContext));
                                } else {
                                   // Other sources are marked syncable right away, and every
                                   // registered listener for the source is told.
                                   LogFunction.setSyncable(CloudUtils.getSrcStringBySrcInt(source), sContext, accountName, true);
                                    if (mLoginListeners != null) {
                                        for (LoginListener loginListener : mLoginListeners) {
                                            if (loginListener.getType() == source) {
                                                loginListener.onLogin();
                                            }
                                        }
                                    }
                            }
                        }
                    }
                    break;
                }

                case 20007: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST");
                    DebugLog.d(TAG, "ResponseModel : " + responseModel.toString());

                    if (responseModel.resultCode == 1) {
                        // The three lists are replaced together from the model and may be null.
                        // The listener runs after they are set, so it reads the new data.
                        mHomeBoxDeviceIds = responseModel.deviceIDList;
                        mHomeBoxDeviceNames = responseModel.deviceNameList;
                        mHomeBoxDeviceStates = responseModel.deviceStateList;
                        if (null != mHomeBoxDevicesListener) {
                            mHomeBoxDevicesListener.onUpdateDone();
                        }
                        if(mHomeBoxDeviceStates != null && mHomeBoxDeviceStates.size() > 0) {
                            DebugLog.d(TAG, "Get HomeBox Device - state = " + String.valueOf(mHomeBoxDeviceStates.get(0)));
                        }                        
                        mHomeBoxDevicesListener = null;
                    } else {
                        if (null != mHomeBoxDevicesListener) {
                            mHomeBoxDevicesListener.onUpdateFail();
                        }
                        mHomeBoxDevicesListener = null;
                        Log.e(TAG, "Get Device List error code : " + responseModel.resultText + " "
                                + responseModel.ErrMsg);
                    }
                    break;
                }

                case 20014: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_URI");
                    DebugLog.d(TAG, "RESPONE_URI result : " + responseModel.toString());

                    // Broadcast without checking resultCode, so a failed reply still announces an
                    // update and consumes one queued listener.
                    Intent intent = new Intent("com.teltario.gallery.urlupdated");
                    sContext.sendBroadcast(intent);
                    // poll returns null on an empty queue, which skips the callback and drops
                    // nothing.
                    GetDownloadLinkListener listener = mDownloadListenerQ.poll();
                    if (null != listener) {
                        listener.onGot();
                    }

                    break;
                }

                case 20018: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_GETTOKEN");
                    DebugLog.d(TAG, "ResponseModel : " + responseModel.toString());

                    if (responseModel.resultCode == 1) {
                        // Stored before the callback, so getToken inside onGot already returns the
                        // new token.
                        mAuthToken = responseModel.token;
                        DebugLog.e(TAG, "mAuthToken received");
                        if (null != mGetTokenListener)
                            mGetTokenListener.onGot();
                    } else {
                        // Any result other than 1 is reported through onUserCancel, not only a
                        // user cancel.
                        if (null != mGetTokenListener)
                            mGetTokenListener.onUserCancel();
                    }
                    break;
                }

                case 20015: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_RAWFILE_VIA_FILEID");
                    DebugLog.d(TAG, "DOWNLOAD RAWFILE completed result : " + responseModel.toString());
                    Intent intent = new Intent("asus.intent.action.DOWNLOAD_FINISH");
                    // Both 1 and 5 count as a finished download here. The broadcast carries the
                    // outcome as a boolean extra.
                    if (responseModel.resultCode == 1 || responseModel.resultCode == 5) {
                        intent.putExtra("download.result", true);
                    } else {
                        intent.putExtra("download.result", false);
                    }
                    sContext.sendBroadcast(intent);
                    break;
                }

                case 20016: {
                    ResponseModel responseModel = getResponseModel(msg);
                    Log.d(TAG, "MSG_APP_REQUEST_AUCLOUD_FILE_SIZE");
                    DebugLog.d(TAG, "RESPONE_URI result : " + responseModel.toString());
                    // Pops one listener per reply whatever the result, so reply order must match
                    // the order listeners were added.
                    GetAuCloudFileSizeListener listener = mAuCloudFileSizeListenerQ.poll();
                    if (null != listener) {
                        listener.onUpdateComplete();
                    }
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Image temp downloads reply to this handler. Their 20015 replies are consumed with no
     * broadcast and no callback.
     */
    @SuppressLint("HandlerLeak")
    private static class AuCloudImageClientHandler extends Handler {
        private String TAG = "OtherClientHandler";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20015: {
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Video temp downloads reply to this handler. Each 20015 reply notifies one queued listener,
     * whether it succeeded or failed.
     */
    @SuppressLint("HandlerLeak")
    private static class AuCloudVideoClientHandler extends Handler {
        private String TAG = "OtherClientHandler";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20015: {
                    DownloadAuCloudFileListener listener = mDownloadAuCloudFileListenerQ.poll();
                    if (null != listener) {
                        listener.onDownloadComplete();
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private static void sendEmptyCommand(Context cx, Messenger Client, int MessageWhat, String CloudType,
            String TokenType) {
        // When the application holds no service messenger, nothing is sent and no reply ever
        // comes, so any stored listener waits forever.
        Message msg = Message.obtain(null, MessageWhat);
        // The application context must be EPhotoAppImpl, or this cast throws ClassCastException.
        Messenger cfsClientMsg = ((EPhotoAppImpl) cx.getApplicationContext()).mCloudService;
        if (cfsClientMsg != null) {
            try {
                Bundle data = new Bundle();
                RequestModel mRequestModel = new RequestModel();
                mRequestModel.accountType = CloudType;
                mRequestModel.authTokenType = TokenType;
                mRequestModel.accountName = getAccount(cx, CloudType);
                // equals is called on CloudType, so websrc must be one of the seven mapped
                // sources.
                if (CloudType.equals("com.teltario.account.asusservice"))
                    mRequestModel.deviceID = mHBDeviceId;
                else
                    mRequestModel.deviceID = "";
                // The receiver reads the model under this exact key, so renaming the key breaks
                // the request.
                data.putParcelable("requestdmodel", mRequestModel);
                // replyTo decides which handler gets the answer: the shared ClientHandler or one
                // of the per-media handlers.
                msg.replyTo = Client;
                msg.setData(data);
                cfsClientMsg.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                try {
                    // Local reply with no model, which the handler reads as a failed result.
                    Client.send(Message.obtain(null, MessageWhat + 10000));
                } catch (RemoteException localError) {
                    localError.printStackTrace();
                }
            }
        }
    }

    /**
     * Like sendEmptyCommand but also carries the file id list. A RemoteException here only prints
     * the trace, with no local failure reply, so a listener waiting on the reply gets nothing.
     */
    private static void getFileDataCommend(Context cx, Messenger Client, int MessageWhat, String CloudType,
            String TokenType, ArrayList<Integer> FileId) {
        Message msg = Message.obtain(null, MessageWhat);
        Messenger cfsClientMsg = ((EPhotoAppImpl) cx.getApplicationContext()).mCloudService;

        if (cfsClientMsg != null) {
            try {
                Bundle data = new Bundle();
                RequestModel mRequestModel = new RequestModel();
                mRequestModel.accountType = CloudType;
                mRequestModel.authTokenType = TokenType;
                mRequestModel.accountName = getAccount(cx, CloudType);
                // The caller's list object is placed in the model and written into the parcel at
                // send time.
                mRequestModel.fileIdList = FileId;
                DebugLog.d("CFSFunctionProxy", "list = " + FileId);
                if (CloudType.equals("com.teltario.account.asusservice"))
                    mRequestModel.deviceID = mHBDeviceId;
                else
                    mRequestModel.deviceID = "";
                data.putParcelable("requestdmodel", mRequestModel);
                msg.setData(data);
                msg.replyTo = Client;
                cfsClientMsg.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends one folder id instead of file ids. The album image and album video syncs use it.
     */
    private static void getFolderThumbnail(Context cx, Messenger Client, int MessageWhat, String CloudType,
            String TokenType, int FolderId) {
        Message msg = Message.obtain(null, MessageWhat);
        Messenger cfsClientMsg = ((EPhotoAppImpl) cx.getApplicationContext()).mCloudService;

        if (cfsClientMsg != null) {
            try {
                Bundle data = new Bundle();
                RequestModel mRequestModel = new RequestModel();
                mRequestModel.accountType = CloudType;
                mRequestModel.authTokenType = TokenType;
                mRequestModel.accountName = getAccount(cx, CloudType);
                mRequestModel.folderID = FolderId;
                if (CloudType.equals("com.teltario.account.asusservice"))
                    mRequestModel.deviceID = mHBDeviceId;
                else
                    mRequestModel.deviceID = "";
                data.putParcelable("requestdmodel", mRequestModel);
                msg.setData(data);
                msg.replyTo = Client;
                cfsClientMsg.send(msg);
            } catch (RemoteException e) {

                e.printStackTrace();
            }

        }
    }

    /**
     * Adds the package name, the download target path and the file ids. A RemoteException is only
     * printed, with no local reply.
     */
    private static void sendDownloadFilesCommand(Context cx, Messenger Client, int MessageWhat, String CloudType,
            String TokenType, List<Integer> FileId, String downloadPath) {
        final Message msg = Message.obtain(null, MessageWhat);
        final Messenger cfsClientMsg = ((EPhotoAppImpl) cx.getApplicationContext()).mCloudService;
        if (cfsClientMsg != null) {
            try {
                final Bundle data = new Bundle();
                RequestModel mRequestModel = new RequestModel();
                mRequestModel.accountType = CloudType;
                mRequestModel.authTokenType = TokenType;
                mRequestModel.accountName = getAccount(cx, CloudType);
                if (CloudType.equals("com.teltario.account.asusservice"))
                    mRequestModel.deviceID = mHBDeviceId;
                else
                    mRequestModel.deviceID = "";
                // The package name comes from an app string resource, so the context must be able
                // to resolve it.
                mRequestModel.packageName = cx.getString(2131296924);
                mRequestModel.downloadPath = downloadPath;
                mRequestModel.fileIdList = FileId;
                data.putParcelable("requestdmodel", mRequestModel);
                msg.setData(data);
                msg.replyTo = Client;
                cfsClientMsg.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Interface
    public static void login(int websrc, Context cx) {
        // Convert Source
        final String strSrc = convertSource(websrc);
        // Convert Source
        final String strToken = getTokenType(websrc);
        // The reply messenger must exist before sending because it becomes replyTo. sContext is
        // set so that case 20006 does not drop the reply.
        Messenger Client = getClientMessenger();
        sContext = cx;
        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_ACCOUT_LOGIN");
        sendEmptyCommand(cx, Client, 10006, strSrc, strToken);
    }

    // Interface
    public static boolean isLogin(int websrc, Context context) {
        String cloudType = convertSource(websrc);
        // Reports true when any account of the mapped type exists on the device. No token is
        // checked.
        Account[] accounts = AccountManager.get(context).getAccountsByType(cloudType);
        return (accounts.length > 0);
    }

    /**
     * Finishes a source 7 login once the token request answers, using the source, account name and
     * context captured when the login reply came.
     */
    private static class TokenListener implements GetTokenListener {
        private int mWebSrc;
        private String mAccount;
        private Context mContext;

        public TokenListener(int websrc, String account, Context cx) {
            mWebSrc = websrc;
            mAccount = account;
            mContext = cx;
        }

        @Override
        public void onGot() {
            Log.d("CFSFunctionProxy", "onGot");
            // On a token the account is marked syncable, and every login listener for the source
            // is notified.
            LogFunction.setSyncable(CloudUtils.getSrcStringBySrcInt(mWebSrc), mContext, mAccount, true);
            if (mLoginListeners != null) {
                for (LoginListener loginListener : mLoginListeners) {
                    if (loginListener.getType() == mWebSrc) {
                        loginListener.onLogin();
                    }
                }
            }
        }

        @Override
        public void onUserCancel() {
            Log.d("CFSFunctionProxy", "onUserCancel");
            // On failure the account is marked not syncable, but matching listeners still get
            // onLogin. Listeners must check the syncable state to tell the two outcomes apart.
            LogFunction.setSyncable(CloudUtils.getSrcStringBySrcInt(mWebSrc), mContext, mAccount, false);
            if (mLoginListeners != null) {
                for (LoginListener loginListener : mLoginListeners) {
                    if (loginListener.getType() == mWebSrc) {
                        loginListener.onLogin();
                    }
                }
            }
        }
    }

    // Interface
    public static boolean isSyncable(int websrc, String account, Context context) {
        mSyncablePref = context.getSharedPreferences("syncable.pref", Context.MODE_PRIVATE);
        // Missing keys read as false. The key is built from the source and account name.
        boolean syncablePref = mSyncablePref.getBoolean(CloudUtils.createSyncableKey(websrc, account), false);
        boolean isLogin =  CFSFunctionProxy.isLogin(websrc, context);
        // Logged in: returns the stored value. Not logged in with the value false: returns false.
        // Not logged in with the value true: resets the flag through LogFunction and returns
        // false.
        if (!isLogin && syncablePref) {
            LogFunction.setSyncable(CloudUtils.getSrcStringBySrcInt(websrc), context, account, false);
        } else {
            return syncablePref;
        }
        return false;
    }

    // Interface
    public static void setSyncable(int websrc, String account, boolean syncable, Context context) {
        mSyncablePref = context.getSharedPreferences("syncable.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor pre = mSyncablePref.edit();
        pre.putBoolean(CloudUtils.createSyncableKey(websrc, account), syncable);
        // commit writes synchronously and returns only after the write, unlike apply.
        pre.commit();
    }

    // Interface
    public static void startSyncImage(int websrc, Context cx, WebServiceStub.SyncServiceListener listener) {
        // Convert Source
        String strSrc = convertSource(websrc);
        // Convert Source
        String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        sContext = cx;
        // Stored before sending so that the 20001 reply finds it.
        mSyncImageListener = listener;
        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_IMG");
        // Answered by case 20001, which sends onSyncDone(0) for resultCode 1 and onSyncDone(2) for
        // anything else.
        sendEmptyCommand(cx, Client, 10001, strSrc, strToken);

        DebugLog.i("CFSFunctionProxy", "CFS startSyncImage : source = " + strSrc + ", token = " + strToken);
    }

    // Interface
    public static void startSyncVideo(int websrc, Context cx, WebServiceStub.SyncServiceListener listener) {
        // Convert Source
        final String strSrc = convertSource(websrc);
        // Convert Source
        final String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        sContext = cx;
        // Stored before sending. It is answered by case 20002 and replaced by any later call made
        // before the reply.
        mSyncVideoListener = listener;

        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_VIDEO");
        sendEmptyCommand(cx, Client, 10002, strSrc, strToken);
        DebugLog.i("CFSFunctionProxy", "CFS startSyncVideo : source = " + strSrc + ", token = " + strToken);
    }

    // Interface
    public static void startSyncAlbumImage(int websrc, Context cx, String ID, WebServiceStub.SyncServiceListener listener) {
        // Convert Source
        final String strSrc = convertSource(websrc);
        // Convert Source
        final String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        // This method does not set sContext, and the 20011 reply does not use it.
        mSyncAlbumImageListener = listener;

        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
        // Integer.valueOf throws NumberFormatException for a non-numeric ID, and the result is
        // unboxed to the int folder id.
        getFolderThumbnail(cx, Client, 10011, strSrc,
                strToken, Integer.valueOf(ID));
        DebugLog.i("CFSFunctionProxy", "CFS startSyncAlbumImage : source = " + strSrc + ", token = " + strToken);
    }

    // Interface
    public static void startSyncAlbumVideo(int websrc, Context cx, String ID, WebServiceStub.SyncServiceListener listener) {
        // Convert Source
        final String strSrc = convertSource(websrc);
        // Convert Source
        final String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        // Answered by case 20012, which counts resultCode 5 as success.
        mSyncAlbumVideoListener = listener;

        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID");
        getFolderThumbnail(cx, Client, 10012, strSrc,
                strToken, Integer.valueOf(ID));
        DebugLog.i("CFSFunctionProxy", "CFS startSyncAlbumVideo : source = " + strSrc + ", token = " + strToken);
    }

    // Interface
    public static void updateCFSUrl(int websrc, Context cx, ArrayList<Integer> id) {
        DebugLog.w("CFSFunctionProxy", "CFS updateCFSUrl : id = " + id);
        // Convert Source
        String strSrc = convertSource(websrc);
        // Convert Source
        String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        // Needed because the 20014 reply broadcasts through sContext before it polls one download
        // listener.
        sContext = cx;
        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_URI");
        getFileDataCommend(cx, Client, 10014, strSrc, strToken, id);
    }

    // Interface
    public static void downloadRawFiles(int websrc, Context cx, ArrayList<Integer> id) {
        DebugLog.w("CFSFunctionProxy", "CFS downloadRawFiles : id = " + id);
        // Convert Source
        String strSrc = convertSource(websrc);
        // Convert Source
        String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        sContext = cx;
        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_DOWNLOAD_RAWFILE_VIA_FILEID");
        // Files go to the Download folder on external storage. Case 20015 then broadcasts a finish
        // intent with the result.
        sendDownloadFilesCommand(cx, Client, 10015, strSrc,
                strToken, id, Environment.getExternalStorageDirectory() + "/Download/");
    }

    // Interface
    public static void downloadTempRawFiles(int websrc, Context cx, ArrayList<Integer> id, String cachePath,
            boolean isImage) {
        DebugLog.w("CFSFunctionProxy", "CFS downloadTempRawFiles : id = " + id);
        // Convert Source
        String strSrc = convertSource(websrc);
        // Convert Source
        String strToken = getTokenType(websrc);
        // The reply goes to a per-media handler instead of ClientHandler. Images finish silently,
        // while videos notify one DownloadAuCloudFileListener.
        Messenger Client = isImage ? getAuCloudImageClientMessenger() : getAuCloudVideoClientMessenger();
        sContext = cx;
        Log.d("CFSFunctionProxy", "downloadTempRawFiles MSG_APP_REQUEST_DOWNLOAD_RAWFILE_VIA_FILEID");
        sendDownloadFilesCommand(cx, Client, 10015, strSrc,
                strToken, id, cachePath);
    }

    // Interface
    public static void updateAuCloudFileSize(int websrc, Context cx, int id) {
        // Convert Source
        String strSrc = convertSource(websrc);
        // Convert Source
        String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        sContext = cx;
        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_AUCLOUD_FILE_SIZE");
        // The single id is wrapped in a list because the request carries a file id list. Case
        // 20016 pops one size listener.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(id);
        getFileDataCommend(cx, Client, 10016, strSrc, strToken, ids);
    }

    // Interface
    public static void downloadSingleImage(int websrc, Context cx, int id, WebServiceStub.SyncServiceListener listener) {
        // Convert Source
        String strSrc = convertSource(websrc);
        // Convert Source
        String strToken = getTokenType(websrc);
        Messenger Client = getClientMessenger();
        mSyncCoverListener = listener;

        Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID");
        // The single id goes in as a one-element list, and case 20008 answers it, counting
        // resultCode 5 as success.
        ArrayList<Integer> photos = new ArrayList<Integer>();
        photos.add(id);
        getFileDataCommend(cx, Client, 10008, strSrc, strToken,
                photos);
        DebugLog.i("CFSFunctionProxy", "CFS startSyncCovers : source = " + strSrc + ", token = " + strToken);
    }

    private static void getAuthTokenFromACM(int source, Activity acti) {
        Log.w("CFSFunctionProxy", "--- GetAuthTokenFromACM ---");

        // Repeats the availability check, so it does nothing when CFS supports function 10018.
        boolean support = DataProviderConstants.isFunctionAvailable(10018,
                acti.getApplicationContext());
        if (support == false) { // cfs don't support google drive
            // Cleared so that getToken returns null until the background thread stores a new
            // token.
            mAuthToken = null;
            sContext = acti.getApplicationContext();
            // Convert Source
            String strSrc = convertSource(source);
            Account[] accounts = AccountManager.get(sContext).getAccountsByType(strSrc);
            // Only accounts whose name equals mGoogleAccount are asked for a token. With none
            // matching, nothing happens and mAuthToken stays null.
            for (Account acc : accounts)
                if (acc.name.equals(mGoogleAccount)) {
                    // Passing an Activity lets AccountManager show its own prompt. getResult
                    // blocks until an answer comes, which is why it is read on a separate thread.
                    final AccountManagerFuture<Bundle> future = AccountManager.get(sContext).getAuthToken(acc,
                            getTokenType(source), null, acti, null, null);

                    Thread getTokenThread = new Thread() {
                        public void run() {
                            try {
                                // Any of the caught exceptions leaves mAuthToken null, and no
                                // listener is told either way.
                                mAuthToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                                Log.w("CFSFunctionProxy", "mAuthToken received");
                            } catch (OperationCanceledException e) {
                                e.printStackTrace();
                            } catch (AuthenticatorException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    getTokenThread.start();
                }
        }
    }

    public static void getAuthTokenFromCFS(int source, Context cx, GetTokenListener listener) {
        Log.w("CFSFunctionProxy", "--- GetAuthTokenFromCFS ---");

        // Without support nothing is sent and the listener is never called.
        boolean support = DataProviderConstants.isFunctionAvailable(10018, cx);
        if (support == true) { // cfs support google drive
            mAuthToken = null;
            sContext = cx;
            // The token slot is shared, so a second token request before the reply replaces the
            // first listener.
            mGetTokenListener = listener;

            // Convert Source
            String strSrc = convertSource(source);
            // Convert Source
            String strToken = getTokenType(source);
            Messenger Client = getClientMessenger();
            Log.d("CFSFunctionProxy", "MSG_APP_REQUEST_GETTOKEN");
            sendEmptyCommand(cx, Client, 10018, strSrc, strToken);
        }
    }

    public static String getToken() {
        // Returns null while a request is pending, after a failure, or before any request.
        return mAuthToken;
    }

    public static void setDownloadListener(GetDownloadLinkListener listener) {
        // Queue order must match the order of updateCFSUrl calls, because each 20014 reply pops
        // the head of the queue.
        mDownloadListenerQ.add(listener);
    }

    public static void setLoginListener(LoginListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per login.
        mLoginListeners.add(listener);
    }

    public static void setAuCloudFileSizeListener(GetAuCloudFileSizeListener listener) {
        // Paired in order with updateAuCloudFileSize replies.
        mAuCloudFileSizeListenerQ.add(listener);
    }

    public static void setDownloadAuCloudFileListener(DownloadAuCloudFileListener listener) {
        // Paired in order with video downloadTempRawFiles replies.
        mDownloadAuCloudFileListenerQ.add(listener);
    }

    /**
     * onGot runs on the handler's thread for every 20014 reply, whether it succeeded or failed.
     */
    public static interface GetDownloadLinkListener {
        public abstract void onGot();
    }

    /**
     * onGot runs after mAuthToken is stored. onUserCancel runs for any result code other than 1.
     */
    public static interface GetTokenListener {
        public abstract void onGot();

        public abstract void onUserCancel();
    }

    /**
     * Called from the video handler once per 20015 reply, with no result passed.
     */
    public static interface DownloadAuCloudFileListener {
        public abstract void onDownloadComplete();
    }

    /**
     * Called once per 20016 reply, with no result passed.
     */
    public static interface GetAuCloudFileSizeListener {
        public abstract void onUpdateComplete();
    }

    public static boolean isSourceSupport(int webSrc, Context context) {
        // Always false when isAZSAvailable is false.
        if (EPhotoAppImpl.isAZSAvailable()) {
            if (mSupportList == null) {
                mSupportList = getAvalibleCloud(context);
            }
            // Calling equals on the mapped type requires one of the seven mapped sources.
            String accountType = convertSource(webSrc);
            for (CFSCloudType cloud : mSupportList) {
                String cloudType = cloud.getAccountType();
                if (accountType.equals(cloudType)) {
                    // Sources 0 and 6 share an account type, so the cloud name picks which of the
                    // two is actually offered.
                    if (webSrc == 0) {
                        if (cloud.getName().equals("webstorage")) {
                            return true;
                        }
                    } else if (webSrc == 6) {
                        if (cloud.getName().equals("homecloud")) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static List<CFSCloudType> getAvalibleCloud(Context context) {
        Uri clouds = Uri.parse("content://com.teltario.service.account.clouds/available");
        Cursor c = null;
        try {
            // Each row gives column 0 and column 1 as the two CFSCloudType constructor arguments,
            // in that order.
            c = context.getContentResolver().query(clouds, new String[] { "gallery" },
                    null,
                    null, null);
            List<CFSCloudType> cloudList = new ArrayList<CFSCloudType>();

            // A null cursor gives an empty list.
            if (null != c) {
                while (c.moveToNext()) {
                    cloudList.add(new CFSCloudType(c.getString(0), c.getString(1)));
                }
            }

            return cloudList;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return new ArrayList<CFSCloudType>();
        } finally {
            // Runs on every return path, including the exception path, so the cursor is always
            // handed to closeSilently.
            Utils.closeSilently(c);
        }
    }
}
