package com.teltario.service.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageService;
import com.teltario.service.cloudstorage.auCloud.AuCloudService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.HomeCloudService;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.teltario.service.cloudstorage.yandex.YandexDiskService;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud storage hub that apps bind by component name. A request carries a MsgObj under
 * "bundle_key_msgobj"; its code is turned into the remote code of CommandUtils and handed with the
 * MsgObj to the CloudHandler of the storage type. The handlers post their answers (what = 1xx,
 * obj = MsgObj, replyTo = the requester) back to this service's handler, which sends them on to
 * the requester in a bundle under the same key. The data provider requests (10001 and up, a
 * RequestModel under "requestdmodel") go to DataProviderManager, whose handlers ask this service in
 * turn, fill the data provider's tables and answer (request + 10000) through this service.
 * Copies to and from a cloud (12, 13) and their cancel (15) go to DownloadAndUploadManager, whose
 * engines answer 108/109 the same way; its notification opens ProgressInfoActivity.
 * Started with the action AUTO_SYNC (AUAutoSyncReceiver, the daily alarm DataProviderHandler.setTimer
 * sets while the au Cloud auto sync is on), it syncs the au Cloud accounts into the data provider.
 */
public class CloudStorageService extends Service {
    private static final String TAG = "CloudStorageService";

    public static final String GALLERY_PACKAGE_NAME = "com.teltario.server.azs";

    public static final String BUNDLE_KEY_MSGOBJ = "bundle_key_msgobj";

    private static final String AU_ACCOUNT_TYPE = "com.teltario.account.aucloud";

    /**
     * Runs the data provider requests (10001 and up) and keeps the token broker bound for them.
     */
    public static DataProviderManager mDataProviderManager;

    /**
     * The cloud handlers are singletons of the process, so the thread they run on lives as long as
     * the process does.
     */
    private static HandlerThread sCloudThread;
    private ServiceHandler mServiceHandler;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d(TAG, "onCreate", true);
        synchronized (CloudStorageService.class) {
            if (sCloudThread == null) {
                sCloudThread = new HandlerThread("CloudStorageService.cloud");
                sCloudThread.start();
            }
        }
        mServiceHandler = new ServiceHandler(getMainLooper());
        mMessenger = new Messenger(mServiceHandler);
        mDataProviderManager = new DataProviderManager(this, mMessenger);
        mDataProviderManager.onBindService();
        DownloadAndUploadManager.getInstance().init(this, mServiceHandler);
        HomeCloudManager.getInstance().initAppContext(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.d(TAG, "onBind " + intent, true);
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "onStartCommand " + intent, true);
        if (intent != null && "android.intent.action.AUTO_SYNC".equals(intent.getAction())) {
            autoSyncAuCloud(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The gallery's sync requests for each au Cloud account (the device's, else the one the
     * sign-in kept): its albums and videos (10002), then, once that has answered, its images
     * (10001), one at a time as the gallery's own auto sync does; once every account's image sync
     * has answered, the service stops itself.
     */
    private void autoSyncAuCloud(final int startId) {
        List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(this).getAccountsByType(AU_ACCOUNT_TYPE)) {
            names.add(account.name);
        }
        String kept = CloudsProvider.getInstance(this).getPrivateToken(null, AU_ACCOUNT_TYPE, null).account_name;
        if (names.isEmpty() && kept != null) {
            names.add(kept);
        }
        if (names.isEmpty()) {
            stopSelf(startId);
        }
        final int[] syncing = {names.size()};
        for (final String name : names) {
            autoSyncRequest(10002, name, new Messenger(new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message answer) {
                    autoSyncRequest(10001, name, new Messenger(new Handler(getMainLooper()) {
                        @Override
                        public void handleMessage(Message done) {
                            if (--syncing[0] == 0) {
                                stopSelf(startId);
                            }
                        }
                    }));
                }
            }));
        }
    }

    private void autoSyncRequest(int what, String accountName, Messenger replyTo) {
        RequestModel request = new RequestModel();
        request.accountType = AU_ACCOUNT_TYPE;
        request.authTokenType = "com.teltario.service.authentication.auc";
        request.accountName = accountName;
        Message msg = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("requestdmodel", request);
        msg.setData(bundle);
        msg.replyTo = replyTo;
        mDataProviderManager.handleAppRequest(msg);
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy", true);
        mDataProviderManager.onUnbindService();
        DownloadAndUploadManager.getInstance().destroy();
        super.onDestroy();
    }

    /**
     * The handler of a storage type, or null for a type this service has no handler for.
     */
    private CloudHandler getCloudHandler(int storageType) {
        Looper looper = sCloudThread.getLooper();
        switch (storageType) {
            case 2:
                return GoogleDriveService.getInstance(this, mServiceHandler, looper);
            case 4:
                return SkyDriveService.getInstance(this, mServiceHandler, looper);
            case 5:
                return AsusWebStorageService.getInstance(mServiceHandler, looper);
            case 6:
                return HomeCloudService.getInstance(mServiceHandler, looper);
            case 8:
                return AuCloudService.getInstance(mServiceHandler, looper);
            case 9:
                return YandexDiskService.getInstance(this, mServiceHandler, looper);
            default:
                return null;
        }
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String name = CommandUtils.sSparseArrayCommandType.get(msg.what);
            MyLog.d(TAG, "handleMessage " + msg.what + (name != null ? " " + name : ""), true);
            if ((msg.what >= 100 && msg.what < 200) || msg.what > 20000) {
                replyToApp(msg);
                return;
            }
            if (msg.what > 10000) {
                mDataProviderManager.handleAppRequest(msg);
                return;
            }
            switch (msg.what) {
                case 12:
                    DownloadAndUploadManager.getInstance().upload(msg);
                    return;
                case 13:
                    DownloadAndUploadManager.getInstance().download(msg);
                    return;
                case 15:
                    DownloadAndUploadManager.getInstance().cancel(msg);
                    return;
                default:
                    break;
            }
            Integer remote = CommandUtils.sSparseArrayRemoteRequest.get(msg.what);
            if (remote == null) {
                Log.w(TAG, "no route for request " + msg.what);
                return;
            }
            MsgObj msgObj = readMsgObj(msg);
            if (msgObj == null || msgObj.getStorageObj() == null) {
                Log.w(TAG, "request " + msg.what + " without a storage object");
                return;
            }
            CloudHandler handler = getCloudHandler(msgObj.getStorageObj().getStorageType());
            if (handler == null) {
                Log.w(TAG, "no cloud handler for storage type " + msgObj.getStorageObj().getStorageType());
                answerUnserved(msg.what, msgObj, msg.replyTo);
                return;
            }
            Message remoteMsg = Message.obtain(handler, remote, msgObj);
            remoteMsg.replyTo = msg.replyTo;
            handler.sendMessage(remoteMsg);
        }

        /**
         * Sends a handler's answer (1xx, with the MsgObj in the bundle) or a data provider's answer
         * (200xx, its bundle as it is) to the app that asked.
         */
        private void replyToApp(Message msg) {
            if (msg.replyTo == null) {
                Log.w(TAG, "answer " + msg.what + " has nobody to go to");
                return;
            }
            Message reply = Message.obtain(null, msg.what);
            Bundle bundle = new Bundle();
            if (msg.obj instanceof MsgObj) {
                bundle.putParcelable(BUNDLE_KEY_MSGOBJ, (MsgObj) msg.obj);
            } else if (msg.getData() != null) {
                bundle.putAll(msg.getData());
            }
            reply.setData(bundle);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.w(TAG, "answer " + msg.what + " not delivered: " + e);
            }
        }
    }

    /**
     * Answers a request that no handler serves (a storage type without a handler here, or a request
     * its handler has no case for, CloudHandler) with error 1, as the handlers answer a request they
     * have no call for, so that the caller ends.
     */
    static void answerUnserved(int request, MsgObj msgObj, Messenger replyTo) {
        Integer response = CommandUtils.sSparseArrayResponse.get(request);
        if (replyTo == null || response == null) {
            return;
        }
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message reply = Message.obtain(null, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY_MSGOBJ, msgObj);
        reply.setData(bundle);
        try {
            replyTo.send(reply);
        } catch (RemoteException e) {
            Log.w(TAG, "answer " + response + " not delivered: " + e);
        }
    }

    private static MsgObj readMsgObj(Message msg) {
        if (msg.obj instanceof MsgObj) {
            return (MsgObj) msg.obj;
        }
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return null;
        }
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        return bundle.getParcelable(BUNDLE_KEY_MSGOBJ);
    }
}
