/*
 * Runs cloud storage downloads and uploads for a service. Requests arrive as Messages carrying a
 * parcelled MsgObj and are routed through CloudFactory to the CloudBase for the requested storage
 * type; results come back through this object's EventCallback methods. Each task event fans out to
 * a status-bar notification built on the internal handler, an in-package broadcast to
 * ProgressInfoActivity, and a reply Message posted to the service handler with the caller's
 * replyTo. init must run before any other call, because it sets the context, the handler and the
 * notification builder and registers the listeners and receivers; destroy undoes the registrations
 * and clears the notifications. The receivers feed cancel, pause and resume commands, network
 * reconnection and storage removal back into every CloudBase.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.storage.StorageManager;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;

import java.io.File;
import java.util.ArrayList;

/**
 * A process-wide singleton reached through getInstance. It implements CloudBase.EventCallback so
 * that registerEventCallback can add the same instance as listener to every cloud in
 * CloudFactory.getCloudList().
 */
public class DownloadAndUploadManager implements CloudBase.EventCallback {
    /**
     * Mirrors MgrLog.DBG and gates most of the debug logging, though several Log.d calls below run
     * regardless of it.
     */
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "DownloadAndUploadManager";

    /**
     * Created lazily by getInstance and kept for the life of the process, including across destroy
     * and a later init.
     */
    private static DownloadAndUploadManager mDownloadAndUploadManager = null;
    /**
     * Set to true by the begin command and to false by the stop command in mCommandReceiver. While
     * it is false, broadcastToProgressInfoActivity sends only the complete action, so the activity
     * still learns when a task ends.
     */
    private Boolean isBroadcastToProgressInfoActivity = false;

    /**
     * Update notification flag
     * use to stop update notification if lose service connection
     */
    private Boolean isUpdateNotification = true;

    /**
     * Display speed flag for homecloud
     */
    private Boolean isDisplaySpeedForHomecloud = false;

    /**
     * Set by init. Every path that builds intents, notifications or receivers dereferences it, so
     * none of them can run before init.
     */
    private Context mContext = null;
    /**
     * The owning service's handler, passed in at init. Every reply Message is posted here; while
     * it is null, replies are dropped with a log line.
     */
    private Handler mCloudStorageServiceHandler = null;
    /**
     * Rebuilt on every notification message the handler processes and attached to the shared
     * builder as the tap action.
     */
    private PendingIntent pIntent = null;
    private NotificationManager notificationManager = null;
    /**
     * A single builder is shared by all notifications, so each handled message overwrites its
     * title, text, info, icon and intent before building. Because of that, fields set by an
     * earlier message (progress, when) carry over unless the next message sets them again.
     */
    private Notification.Builder builder = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton.
     * Messages come only from sendToNotification and destroy, and the single handler thread
     * processes them one at a time, which serialises every use of the shared builder.
     */
    private Handler handler = new Handler() {
        public void handleMessage (Message msg) {
            Bundle bundle = msg.getData();
            // A missing key reads as 0 for ints and longs and as null for strings. For example,
            // destroy puts neither speed nor netType in its bundles, so both read as 0 there.
            int type = bundle.getInt("type");
            int progress = bundle.getInt("progress");
            String fileName = bundle.getString("fileName");
            int taskType = bundle.getInt("tasktype");
            String description = bundle.getString("description");
            String appName = bundle.getString("app_name");
            long speed = bundle.getLong("speed");
            int netType = bundle.getInt("netType");
            // CloudFactory derives the id from the storage type and the network type. Later
            // messages for the same pair reuse the id, so notify replaces the earlier entry in
            // place and cancel removes it.
            int notificationId = CloudFactory.getNotificationId(type, netType);
            // storage type 6 is the home cloud
            if (isDisplaySpeedForHomecloud && type == 6) {
                // For example, a description of "45%" with a speed of 120 becomes "45% (120KB/s)".
                description += " (" + speed + "KB/s)";
            }
            Intent intent = new Intent(mContext, ProgressInfoActivity.class);
            // The current time as action makes each Intent differ under Intent.filterEquals.
            // Without it, PendingIntent.getActivity with request code 0 would return the
            // PendingIntent created earlier.
            intent.setAction(String.valueOf(System.currentTimeMillis()));
            // NEW_TASK is required because the activity is started from a non-Activity context
            // through the notification, and EXCLUDE_FROM_RECENTS keeps the progress screen out of
            // the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Android 12 and later reject a PendingIntent that sets neither FLAG_IMMUTABLE nor
            // FLAG_MUTABLE, and this tap action needs no mutation.
            pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // task type 1 is an upload
            if (taskType == 1) {
                // The content text reads as the upload label, the storage name from CloudFactory,
                // and the app name in parentheses. The branch below uses the download label for
                // every other task type.
                builder.setContentTitle(fileName)
                    .setContentText(mContext.getResources().getString(R.string.dumuploadto) + " " + CloudFactory.getCloudStorageName(mContext, type) + " (" + appName + ")")
                    .setContentInfo(description)
                    .setSmallIcon(CloudFactory.getSmallIcon(type))
                    .setContentIntent(pIntent);
            } else {
                builder.setContentTitle(fileName)
                    .setContentText(mContext.getResources().getString(R.string.dumdownloadfrom) + " " + CloudFactory.getCloudStorageName(mContext, type) + " (" + appName + ")")
                    .setContentInfo(description)
                    .setSmallIcon(CloudFactory.getSmallIcon(type))
                    .setContentIntent(pIntent);
            }
            // msg.what is the type argument of sendToNotification: 0 for a task start, 1 for
            // progress, 2 to remove the entry and 3 to show a failure text.
            switch (msg.what) {
                // The start case also stamps when with the current time, so the entry shows the
                // start time. Case 1 does not stamp it and leaves whatever when the builder last
                // held.
                case 0:
                    if (isUpdateNotification) {
                        // The maximum is fixed at 100, so progress is a percentage computed by the
                        // callers.
                        builder.setProgress(100, progress, false).setWhen(System.currentTimeMillis());
                        Notification notification = builder.build();
                        // Assigning the flags field replaces every flag the builder set with
                        // FLAG_NO_CLEAR, so the user cannot swipe away a running transfer.
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        notificationManager.notify(notificationId, notification);
                    }
                    break;
                case 1:
                    if (isUpdateNotification) {
                        // A value above 100 first cancels the existing entry; the same id is then
                        // posted again below, so the entry is re-created rather than updated in
                        // place.
                        if (progress > 100) {
                            notificationManager.cancel(notificationId);
                        }
                        builder.setProgress(100, progress, false);
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        notificationManager.notify(notificationId, notification);
                    }
                    break;
                // Used on completion, on cancellation and by destroy. It ignores
                // isUpdateNotification, so the removal messages destroy posts after clearing that
                // flag still take effect.
                case 2:
                    notificationManager.cancel(notificationId);
                    break;
                // The failure case reposts with the failure description as content info and leaves
                // the builder's last progress value unchanged.
                case 3:
                    if (isUpdateNotification) {
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        notificationManager.notify(notificationId, notification);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The last overall connectivity seen by mNetworkConnectionChangeReceiver. It is CONNECTED once
     * Wi-Fi or mobile reports connected and returns to UNKNOWN when neither does, so each new
     * connection triggers onNetworkConnection once.
     */
    private NetworkInfo.State oldState = NetworkInfo.State.UNKNOWN;

    /**
     * The Wi-Fi and mobile states from the previous connectivity broadcast. The receiver compares
     * them with the current ones to spot a hand-over from one connected network to the other.
     */
    private NetworkInfo.State hisWifiState = NetworkInfo.State.UNKNOWN;

    private NetworkInfo.State hisMobileState = NetworkInfo.State.UNKNOWN;

    /**
     * Private so that instances come only from getInstance.
     */
    private DownloadAndUploadManager() {
    }

    /**
     * The lazy creation has no locking, so the first call is expected on one thread.
     */
    public static DownloadAndUploadManager getInstance() {

        if (mDownloadAndUploadManager == null) {
            mDownloadAndUploadManager = new DownloadAndUploadManager();
        }
        return mDownloadAndUploadManager;
    }

    /**
     * The order of steps matters. The cache needs the context, the channel must exist before the
     * builder uses its id, and registerEventCallback hands mCloudStorageServiceHandler to each
     * cloud's initDb, so the handler must already be stored. isUpdateNotification is reset so that
     * a re-init after destroy posts notifications again.
     */
    public void init (Context context, Handler handler) {
        this.mContext = context;
        this.mCloudStorageServiceHandler = handler;
        this.isUpdateNotification = true;
        DownloadAndUploadCache.getCacheInstance().initCache(mContext);
        //O channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "notification_id_general" must match the one used in
            // createNotificationBuilder, or posted notifications would name a channel that does
            // not exist.
            createNotificationChannel(context, "notification_id_general", context.getResources().getString(R.string.general));
        }
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = createNotificationBuilder(mContext);
        registerEventCallback();
        registereBroadCastReceiver();
    }

    @TargetApi (26)
    public static void createNotificationChannel(Context context, String id, String name) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Before Android O, the builder is created with the constructor that takes no channel, and the
     * channel created in init is not used.
     */
    @TargetApi (26)
    private Notification.Builder createNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, "notification_id_general");
        }
        return new Notification.Builder(context);
    }

    /**
     * Checks only the TYPE_WIFI network, not the active one. A missing ConnectivityManager, a
     * missing NetworkInfo or any exception all yield false.
     */
    public boolean isWifiConnected() {
        boolean isWifiConnected = false;
        try {
            ConnectivityManager networkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (networkInfo != null) {
                android.net.NetworkInfo activeLan = networkInfo
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (activeLan != null) {
                    isWifiConnected = activeLan.isConnected();
                }
            }
        } catch (Exception e) {
            isWifiConnected = false;
            Log.e(TAG, "isWifiConnected Exception:" + e.toString());
        }
        return isWifiConnected;
    }

    /**
     * Shows the message for a transfer blocked because Wi-Fi is off while the task is limited to
     * Wi-Fi. Toast must be called from a thread with a Looper.
     */
    public void showToast () {
        Toast.makeText(mContext, mContext.getString(R.string.no_wifi_when_wifionly), Toast.LENGTH_LONG).show();
    }

    /**
     * Both unregister steps share one try block, so an exception from the receiver step, such as
     * unregistering a receiver that was never registered, skips unregisterEventCallback and only
     * logs.
     */
    public void destroy () {
        try {
            unregistereBroadCastReceiver();
            unregisterEventCallback();
        } catch (Exception e) {
            Log.e(TAG, "destroy unregister exception");
        }
        // Cleared before the removal messages are posted, so progress, start or failure messages
        // still queued behind them cannot repost an entry that was just removed.
        this.isUpdateNotification = false;
        // Posts one removal message for each storage type CloudFactory knows. netType is absent
        // from the bundle, so each id is computed with netType 0.
        ArrayList<Integer> mStornage = CloudFactory.getStorageTypeList();

        for (int i = 0; i < mStornage.size(); i++) {
            Integer type = mStornage.get(i);
            // The bundle fills every key the handler reads before its switch with empty values,
            // because the handler builds title and text for every message, removals included.
            Message message = handler.obtainMessage();
            message.what = 2;
            Bundle tmpBundle = new Bundle();
            tmpBundle.putString("taskId", "");
            tmpBundle.putInt("type", type);
            tmpBundle.putInt("progress", 0);
            tmpBundle.putString("fileName", "");
            tmpBundle.putInt("tasktype", 0);
            tmpBundle.putInt("status",
                -1);
            tmpBundle.putString("description", "");
            tmpBundle.putString("groupId", "");
            tmpBundle.putInt("file_counter", 0);
            tmpBundle.putInt("current_file", 0);
            tmpBundle.putString("app_name", "");
            message.setData(tmpBundle);
            message.sendToTarget();
        }
        // The database is closed right after posting. The queued removal messages touch only the
        // notification manager, so they do not depend on it.
        DownloadAndUploadCache.getCacheInstance().closeDb();
    }

    /**
     * Asks every cloud to refresh its notification-bar entries so that text built from resource
     * strings can be produced again for the new configuration.
     */
    public void onConfigurationChanged () {
        Log.d(TAG, "ganxin onConfigurationChanged");
        updateUnfinishTask();
    }

    private void updateUnfinishTask() {
        Log.d(TAG, "getUnfinishTask");
        ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
        for (int i = 0; i < mCloudList.size(); i++) {
            mCloudList.get(i).onUpdateNotificationBar(mContext);
        }
    }
    
    /**
     * Besides adding this listener, each cloud's database is initialised with the application
     * context and the service handler, which is why init stores the handler first.
     */
    private void registerEventCallback() {
        ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
        for (int i = 0; i < mCloudList.size(); i++) {
            CloudBase cloudbase = mCloudList.get(i);
            cloudbase.addEventListener(this);
            cloudbase.initDb(mContext.getApplicationContext(), mCloudStorageServiceHandler);
        }
    }

    /**
     * Removes this instance as listener from every cloud, reversing only the listener half of
     * registerEventCallback.
     */
    private void unregisterEventCallback() {
        ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
        for (int i = 0; i < mCloudList.size(); i++) {
            mCloudList.get(i).removeEventListener(this);
        }
    }

    /**
     * Decodes the request, checks it, prepares the home cloud if needed and hands the raw Message
     * to the matching CloudBase; progress and results then arrive through the EventCallback
     * methods. Error replies use task type 0, which responseToCloudStorageService maps to what
     * 109. An unknown storage type is only logged, and no reply is sent.
     */
    public void download (Message msg) {
        Log.d(TAG, "download");
        MsgObj msgObj = getMsgObj(msg);
        if (msgObj == null) {
            Log.e(TAG, "download msgObj == null");
            return;
        }
        // Without replyTo there is nowhere to send an answer, so the request is dropped before any
        // reply is attempted.
        if (msg.replyTo == null) {
            Log.e(TAG, "download msg.replyTo == null");
            return;
        }
        // A request that names no storage is answered with result -1 and error 5.
        if (msgObj.getStorageObj() == null) {
            Log.e(TAG, "download storageObj == null");
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(5);
            responseToCloudStorageService(msgObj, 0, msg.replyTo);
            return;
        }
        CloudBase cloud = CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
        if (cloud != null) {
            try {
                if (DBG) {
                    Log.d(TAG, "download StorageType:" + msgObj.getStorageObj().getStorageType());
                }
                // The home cloud needs HomeCloudManager initialised with the device name and
                // account before any transfer. A missing field or a failed init gets the same
                // result -1 and error 5 as a missing storage object.
                if (cloud instanceof HomeCloud) {
                    if (msgObj.getStorageObj() == null || (msgObj.getStorageObj().getAccount()) == null || (msgObj.getStorageObj().getStorageName()) == null) {
                        msgObj.setResultCode(-1);
                        msgObj.setErrMsg(5);
                        responseToCloudStorageService(msgObj, 0, msg.replyTo);
                        return;
                    }
                    String HomecloudDeviceName = msgObj.getStorageObj().getStorageName();
                    String HomecloudAccount = msgObj.getStorageObj().getAccount().toString();
                    if (!HomeCloudManager.getInstance().init(HomecloudDeviceName, HomecloudAccount, mCloudStorageServiceHandler)) {
                        msgObj.setResultCode(-1);
                        msgObj.setErrMsg(5);
                        responseToCloudStorageService(msgObj, 0, msg.replyTo);
                        return;
                    }
                }
                // The CloudBase receives the whole Message, so it reads the bundle and replyTo
                // itself.
                cloud.download(mContext, msg);
            } catch (Exception e) {
                // Any exception, including one from HomeCloudManager.init, is answered with result
                // -1. The error message keeps whatever value the request carried.
                Log.e(TAG, "download exception");
                msgObj.setResultCode(-1);
                responseToCloudStorageService(msgObj, 0, msg.replyTo);
            }
        } else {
            Log.e(TAG, "CloudHandler" + " Type = " + msgObj.getStorageObj().getStorageType() + " , is null");
        }
    }

    /**
     * Mirrors download but does not check replyTo, so a null replyTo is copied into the reply
     * Messages. Replies use task type 1, which maps to what 109's counterpart 108.
     */
    public void upload (Message msg) {
        Log.d(TAG, "upload");
        MsgObj msgObj = getMsgObj(msg);
        if (msgObj == null) {
            Log.e(TAG, "upload msgObj == null");
            return;
        }
        if (msgObj.getStorageObj() == null) {
            Log.e(TAG, "upload storageObj == null");
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(5);
            responseToCloudStorageService(msgObj, 1, msg.replyTo);
            return;
        }
        CloudBase cloud = CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
        if (cloud != null) {
            try {
                if (DBG) {
                    Log.d(TAG, "upload StorageType:" + msgObj.getStorageObj().getStorageType());
                }
                if (cloud instanceof HomeCloud) {
                    if (msgObj.getStorageObj() == null || (msgObj.getStorageObj().getAccount()) == null || (msgObj.getStorageObj().getStorageName()) == null) {
                        msgObj.setResultCode(-1);
                        msgObj.setErrMsg(5);
                        responseToCloudStorageService(msgObj, 1, msg.replyTo);
                        return;
                    }
                    String HomecloudDeviceName = msgObj.getStorageObj().getStorageName();
                    String HomecloudAccount = msgObj.getStorageObj().getAccount().toString();
                    if (!HomeCloudManager.getInstance().init(HomecloudDeviceName, HomecloudAccount, mCloudStorageServiceHandler)) {
                        msgObj.setResultCode(-1);
                        msgObj.setErrMsg(5);
                        responseToCloudStorageService(msgObj, 1, msg.replyTo);
                        return;
                    }
                }
                cloud.upload(mContext, msg);
            } catch (Exception e) {
                Log.e(TAG, "upload exception");
                msgObj.setResultCode(-1);
                responseToCloudStorageService(msgObj, 1, msg.replyTo);
            }
        } else {
            Log.e(TAG, "CloudHandler" + " Type = " + msgObj.getStorageObj().getStorageType() + " , is null");
        }
    }

    /**
     * Returns null when the message, its bundle or the "bundle_key_msgobj" entry is missing.
     */
    private MsgObj getMsgObj (Message msg) {
        MsgObj msgObj = null;
        if (msg == null) {
            return msgObj;
        }
        Bundle data = msg.getData();
        if (data == null) {
            return msgObj;
        }
        // The Bundle may arrive from another process, and without this app's class loader
        // getParcelable cannot rebuild the MsgObj class.
        data.setClassLoader(MsgObj.class.getClassLoader());
        msgObj = data.getParcelable("bundle_key_msgobj");
        return msgObj;
    }

    /**
     * Maps task states to notification, activity broadcast and service reply. State 1 is a start,
     * 3 progress, 5 completion, 6 failure, 2 cancellation and 7 an unfinished-task report. Other
     * states do nothing.
     */
    @Override public void onTaskStateChanged (CloudBase CloudBase, TaskInfo task, int state) {
        // Every branch reads group fields, so a task without a group is ignored entirely.
        if (task.getGroup() == null) {
            return;
        }
        if (DBG) {
            Log.d(TAG, "groupId:" + task.getGroup().getUuid() + "size:" + task.size + " progress:" + task.getProgress());
        }
        // The 100L widens the product before dividing. For example, progress 2,500,000 of size
        // 10,000,000 gives 250,000,000 / 10,000,000 = 25. A size of 0 leaves the percentage at 0.
        int progress = 0;
        if (task.size != 0) {
            progress = (int) ((task.getProgress() * 100L) / task.size);
        }
        //Task Start
        if (state == 1) {
            // A start uses handler case 0, which also stamps the notification time.
            sendToNotification(0, task, progress, progress + "%");
            broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, progress + "%");
        } else if (state == 7) {
            broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, progress + "%");
        } else if (state == 5) {
            //Task Completed, reported once the last file of the group is done
            if (task.getGroup().getCount() == task.getGroup().getProgressIndex() + 1) {
                sendToNotification(2, task, progress, progress + "%");
                broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete", task, progress, progress + "%");
                if (DBG)
                    Log.d(TAG, "notify app to download/upload completely");
                // Without the original request there is no storage object to reply with, so the
                // reply is skipped after the notification and broadcast have already gone out.
                MsgObj msgObj = task.getMsgObj();
                if (msgObj == null) {
                    Log.e(TAG, "onTaskStateChanged msgObj == null");
                    return;
                }
                // A fresh MsgObj carries only the storage object forward, and each field the
                // caller needs is set explicitly.
                MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
                // Copy progress combines the bytes of files already finished in the group with
                // this task's progress, measured against the group total. For example, 4,000 +
                // 1,000 of 10,000 is reported when the total is not zero, and the pair is left
                // unset when the total is zero.
                if (task.getGroup().getTotalFileSize(false) != 0) {
                    sendMsgObj.setCopyProgress(task.getGroup().getProgressSize() + task.getProgress(), task.getGroup().getTotalFileSize(false));
                }
                sendMsgObj.setFileObjFiles(task.getCopyfile());
                sendMsgObj.setFileObjPath(task.getCopyDir());
                sendMsgObj.setMsgId(task.msgId);
                sendMsgObj.setTaskId(task.getTaskId());
                sendMsgObj.setFileCounter(task.getGroup().getCount());
                sendMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
                sendMsgObj.setCurrentFileSize(task.size);
                sendMsgObj.setCurrentFileProgress(task.getProgress());
                sendMsgObj.setGroupId(task.getGroup().getUuid());
                sendMsgObj.setAppName(task.getGroup().getAppName());
                // Only the completion reply carries the id the cloud assigned to an uploaded file.
                sendMsgObj.setFileIdWhenUploadedSuccessfully(task.getFileId());
                sendMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
                // Result codes in this class are 1 for completion, 2 for progress and -1 for
                // failure, cancellation or rejected requests.
                sendMsgObj.setResultCode(1);
                responseToCloudStorageService(sendMsgObj, task.getTaskType(), task.getReplyto());
                // When the group's thumbnail type is 1, the destination is passed to the media
                // scanner so that downloaded media become visible to other apps.
                if (task.getGroup().getThumbnailType() == 1) {
                    folderScan(task.getDstPath(), mContext);
                }
            }
        } else if (state == 6) {
            //Task Failed
            if (task.getTaskType() == 0) {
                String description = mContext.getString(R.string.download_fail);
                sendToNotification(3, task, progress, description);
                broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, description);
            } else {
                String description = mContext.getString(R.string.upload_fail);
                sendToNotification(3, task, progress, description);
                broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, description);
            }
            if (DBG)
                Log.d(TAG, "notify app to download/upload error");
            MsgObj msgObj = task.getMsgObj();
            if (msgObj == null) {
                Log.e(TAG, "onTaskStateChanged msgObj == null");
                return;
            }
            MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
            if (task.getGroup().getTotalFileSize(false) != 0) {
                sendMsgObj.setCopyProgress(task.getGroup().getProgressSize() + task.getProgress(), task.getGroup().getTotalFileSize(false));
            }
            sendMsgObj.setFileObjFiles(task.getCopyfile());
            sendMsgObj.setFileObjPath(task.getCopyDir());
            sendMsgObj.setMsgId(task.msgId);
            sendMsgObj.setTaskId(task.getTaskId());
            sendMsgObj.setFileCounter(task.getGroup().getCount());
            sendMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
            sendMsgObj.setCurrentFileSize(task.size);
            sendMsgObj.setCurrentFileProgress(task.getProgress());
            sendMsgObj.setGroupId(task.getGroup().getUuid());
            sendMsgObj.setAppName(task.getGroup().getAppName());
            sendMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
            // The cloud's error code travels back with result -1 so the caller can tell failures
            // apart.
            sendMsgObj.setErrMsg(task.errorCode);
            sendMsgObj.setResultCode(-1);
            responseToCloudStorageService(sendMsgObj, task.getTaskType(), task.getReplyto());
        } else if (state == 3) {
            //Task Progressing
            sendToNotification(1, task, progress, progress + "%");
            broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, progress + "%");
        } else if (state == 2) {
            //Task Canceled
            sendToNotification(2, task, progress, progress + "%");
            broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete", task, progress, progress + "%");
            if (DBG)
                Log.d(TAG, "notify app to download/upload cancel");
            MsgObj msgObj = task.getMsgObj();
            if (msgObj == null) {
                Log.e(TAG, "onTaskStateChanged msgObj == null");
                return;
            }
            MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
            Log.d(TAG, "ganxin total:" + task.getGroup().getTotalFileSize(false) + " progress:" + task.getGroup().getProgressSize() + task.getProgress());
            if (task.getGroup().getTotalFileSize(false) != 0) {
                sendMsgObj.setCopyProgress(task.getGroup().getProgressSize() + task.getProgress(), task.getGroup().getTotalFileSize(false));
            }
            sendMsgObj.setFileObjFiles(task.getCopyfile());
            sendMsgObj.setFileObjPath(task.getCopyDir());
            sendMsgObj.setMsgId(task.msgId);
            sendMsgObj.setTaskId(task.getTaskId());
            sendMsgObj.setFileCounter(task.getGroup().getCount());
            sendMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
            sendMsgObj.setCurrentFileSize(task.size);
            sendMsgObj.setCurrentFileProgress(task.getProgress());
            sendMsgObj.setGroupId(task.getGroup().getUuid());
            sendMsgObj.setAppName(task.getGroup().getAppName());
            sendMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
            sendMsgObj.setErrMsg(task.errorCode);
            sendMsgObj.setResultCode(-1);
            responseToCloudStorageService(sendMsgObj, task.getTaskType(), task.getReplyto());
        }
    }

    /**
     * Walks the path recursively and sends a scan broadcast for each regular file. A path that is
     * not a directory, whether a file or missing, gets one broadcast for itself. listFiles returns
     * null when a directory cannot be read; the resulting exception is caught and logged, which
     * also stops the rest of that walk.
     */
    private void folderScan(String strFolderPath, Context cotext){
        try{
            Log.d(TAG,"folderPath:"+strFolderPath);
            File mFile = new File(strFolderPath);
            if (mFile.isDirectory()) {
                File[] mFiles = mFile.listFiles();
                for (int i = 0; i < mFiles.length; i++) {
                    File mSubFile = mFiles[i];
                    if (mSubFile.isFile()) {
                        Uri mUri_data = Uri.fromFile(mSubFile);
                        Log.d(TAG, "data.getPath():" + mUri_data.getPath());
                        cotext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri_data));
                    } else {
                        folderScan(mSubFile.getAbsolutePath(), cotext);
                    }
                }

            } else {
                Log.d(TAG, "file.isFile()");
                Uri mUri_data = Uri.fromFile(mFile);
                Log.d(TAG, "data.getPath():" + mUri_data.getPath());
                cotext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri_data));
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"folderScan Exception:"+e.toString());
        }
    }

    @Override
    public void onResponseUnFinishTask(CloudBase CloudBase, TaskInfo task, double process) {
        if (DBG) {
            Log.d(TAG, "onResponseUnFinishTask process:" + process + " task.getTaskType():" + task.getGroup().getUuid());
        }
        if (DBG) {
            Log.d(TAG, "TaskId:" + task.getTaskId() + " StorageType:" + task.getStorageType() + " FileName:" + task.getFileName());
        }
        if (DBG) {
            Log.d(TAG, "speed:" + task.getSpeed());
        }
        int progress = 0;
        // process is the bytes done. For example, 512.0 of size 2048 gives 51200 / 2048 = 25 after
        // truncation.
        if (task.size != 0) {
            progress = (int) ((process * 100.0) / task.size);
        }
        // Status 6 is a failure, shown with the failure text for the task type instead of a
        // percentage.
        if (task.getStatus() == 6) {
            if (task.getTaskType() == 0) {
                broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, mContext.getString(R.string.download_fail));
            } else {
                broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, mContext.getString(R.string.upload_fail));
            }
        } else {
            broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, progress + "%");
        }
    }

    @Override
    public void onResponseQueryUnFinishTask(CloudBase CloudBase, MsgObj msgObj, Messenger replyTo) {
        if (DBG) {
            Log.d(TAG, "onResponseQueryUnFinishTask");
        }
        Message sendMsg = Message.obtain(null, 130, msgObj);
        sendMsg.replyTo = replyTo;
        if (mCloudStorageServiceHandler != null) {
            mCloudStorageServiceHandler.sendMessage(sendMsg);
        } else {
            if (DBG) {
                Log.d(TAG, "responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
            }
        }
    }

    @Override
    public void onResponseUpdateNotificationBar(CloudBase CloudBase, TaskInfo task, double process) {
        if (DBG) {
            Log.d(TAG, "onResponseUpdateNotificationBar process:" + process + " task.getTaskType():" + task.getGroup().getUuid());
        }
        if (DBG) {
            Log.d(TAG, "TaskId:" + task.getTaskId() + " StorageType:" + task.getStorageType() + " FileName:" + task.getFileName());
        }
        if (DBG) {
            Log.d(TAG, "speed:" + task.getSpeed());
        }
        int progress = 0;
        if (task.size != 0) {
            progress = (int) ((process * 100.0) / task.size);
        }
        if (task.getStatus() == 6) {
            if (task.getTaskType() == 0) {
                sendToNotification(3, task, progress, mContext.getString(R.string.download_fail));
            } else {
                sendToNotification(3, task, progress, mContext.getString(R.string.upload_fail));
            }
        } else {
            sendToNotification(1, task, progress, progress + "%");
        }
    }

    /**
     * Progress comes from progressSize; the process argument is not used here. A percentage of 100
     * or more returns early, leaving the final state to onTaskStateChanged. For example, 9,950 of
     * 10,000 gives 99 and is still sent, while 10,000 gives 100 and is dropped.
     */
    @Override public void onTaskProcess (CloudBase CloudBase, TaskInfo task, double process, double progressSize) {
        if (task.getGroup() == null) {
            return;
        }
        int progress = 0;
        if (task.size != 0) {
            progress = (int) ((progressSize * 100.0) / task.size);
        }
        if (progress >= 100) {
            return;
        }
        sendToNotification(1, task, progress, progress + "%");
        broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, progress + "%");
        MsgObj msgObj = task.getMsgObj();
        if (msgObj == null) {
            Log.e(TAG, "onTaskProcess msgObj == null");
            return;
        }
        // The progress reply carries result code 2, and the group copy progress adds this task's
        // progressSize to the bytes of files already finished.
        MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
        if (task.getGroup().getTotalFileSize(false) != 0) {
            sendMsgObj.setCopyProgress(task.getGroup().getProgressSize() + progressSize, task.getGroup().getTotalFileSize(false));
        }
        sendMsgObj.setFileObjFiles(task.getCopyfile());
        sendMsgObj.setFileObjPath(task.getCopyDir());
        sendMsgObj.setMsgId(task.msgId);
        sendMsgObj.setTaskId(task.getTaskId());
        sendMsgObj.setFileCounter(task.getGroup().getCount());
        sendMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
        sendMsgObj.setCurrentFileSize(task.size);
        sendMsgObj.setCurrentFileProgress(progressSize);
        sendMsgObj.setGroupId(task.getGroup().getUuid());
        sendMsgObj.setAppName(task.getGroup().getAppName());
        sendMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
        sendMsgObj.setResultCode(2);
        responseToCloudStorageService(sendMsgObj, task.getTaskType(), task.getReplyto());
    }

    /**
     * Reports a request the cloud refused to queue. With both a request and a replyTo, the caller
     * gets result -1 and the error code under the given task type; otherwise only the missing
     * values are logged.
     */
    @Override public void onAddTaskError(CloudBase CloudBase, MsgObj msgObj, Messenger replyTo, int taskType, int errorCode, String errorString) {
        if (DBG) {
            Log.d(TAG, "onAddTaskError taskType:" + taskType + " errorCode:" + errorCode + " errorString:" + errorString);
        }
        if ((msgObj == null) || (replyTo == null)) {
            Log.e(TAG, "onAddTaskError msgObj is" + msgObj);
            Log.e(TAG, "onAddTaskError replyTo is" + replyTo);
        } else {
            msgObj.setErrMsg(errorCode);
            msgObj.setResultCode(-1);
            responseToCloudStorageService(msgObj, taskType, replyTo);
        }
    }

    /**
     * Task type 1 replies as what 108 and every other type as what 109. The MsgObj travels as
     * Message.obj rather than in the bundle, and replyTo tells the service whom to answer.
     */
    private void responseToCloudStorageService(MsgObj msgObj, int taskType, Messenger replyTo) {
        // task type 1 (upload) answers with 108, everything else with 109
        int what = taskType == 1 ? 108 : 109;
        if (DBG) {
            Log.d(TAG, "responseToCloudStorageService what:" + what);
        }
        Message sendMsg = Message.obtain(null, what, msgObj);
        sendMsg.replyTo = replyTo;
        if (mCloudStorageServiceHandler != null) {
            mCloudStorageServiceHandler.sendMessage(sendMsg);
        } else {
            if (DBG) {
                Log.d(TAG, "responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
            }
        }
    }

    /**
     * Returns when the group's isShowNotificationBar() is true; sendToNotification does the same,
     * so both the activity updates and the notifications appear only for groups where it is false.
     * setPackage keeps the broadcast inside this app.
     */
    public void broadcastToProgressInfoActivity (String action, TaskInfo task, int progress, String description) {
        if (task.getGroup().isShowNotificationBar())
            return;
        if (isBroadcastToProgressInfoActivity||"com.teltario.service.cloudstorage.dumgr.notificationactivity.complete".equals(action)) {
            // Appends the home cloud speed when that display is on, in the same form as the
            // notification handler.
            if (isDisplaySpeedForHomecloud && task.getStorageType() == 6) {
                description += " (" + task.getSpeed() + "KB/s)";
            }
            if (DBG)
                Log.d(TAG, "broadcastToProgressInfoActivity display description:" + description);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("taskId", task.getTaskId());
            intent.putExtra("type", task.getStorageType());
            intent.putExtra("progress", progress);
            intent.putExtra("fileName", task.getFileName());
            intent.putExtra("status", task.getStatus());
            intent.putExtra("description", description);
            intent.putExtra("groupId", task.getGroup().getUuid());
            // A name that CloudFactory resolves from the app type takes precedence, and the name
            // stored with the group is the fallback when it resolves to null.
            String appName = CloudFactory.getAppName(mContext, task.getGroup().getAppType());
            if (appName == null) {
                intent.putExtra("app_name", task.getGroup().getAppName());
            } else {
                intent.putExtra("app_name", appName);
            }
            intent.putExtra("tasktype", task.getTaskType());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * type becomes the handler's what: 0 start, 1 progress, 2 remove, 3 failure. Posting to the
     * handler rather than building here keeps all use of the shared builder on one thread.
     */
    public void sendToNotification (int type, TaskInfo task, int progress, String description) {
        if (task.getGroup().isShowNotificationBar())
            return;
        Message message = handler.obtainMessage();
        message.what = type;
        Bundle tmpBundle = new Bundle();
        tmpBundle.putString("taskId", task.getTaskId());
        tmpBundle.putInt("type", task.getStorageType());
        tmpBundle.putInt("progress", progress);
        tmpBundle.putString("fileName", task.getFileName());
        tmpBundle.putInt("tasktype", task.getTaskType());
        tmpBundle.putInt("status",
            task.getStatus());
        tmpBundle.putString("description", description);
        tmpBundle.putString("groupId", task.getGroup().getUuid());
        tmpBundle.putInt("file_counter", task.getGroup().getCount());
        // The current file is reported one-based, so a progress index of 0 is shown as file 1.
        tmpBundle.putInt("current_file", task.getGroup().getProgressIndex() + 1);
        tmpBundle.putInt("netType", task.getGroup().getNetType());
        String appName = CloudFactory.getAppName(mContext, task.getGroup().getAppType());
        if (appName == null) {
            tmpBundle.putString("app_name", task.getGroup().getAppName());
        } else {
            tmpBundle.putString("app_name", appName);
        }
        tmpBundle.putLong("speed", task.getSpeed());
        message.setData(tmpBundle);
        message.sendToTarget();
    }

    /**
     * Tells every cloud that a network became usable so that each can carry on with its pending
     * work.
     */
    private void onNetworkConnection () {
        ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
        for (int i = 0; i < mCloudList.size(); i++) {
            CloudBase cloudbase = mCloudList.get(i);
            cloudbase.onNetworkConnection();
        }
    }

    private BroadcastReceiver mNetworkConnectionChangeReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive (Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                android.net.NetworkInfo networkinfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A missing NetworkInfo for a transport leaves its state UNKNOWN, which counts as
                // not connected.
                NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
                if (networkinfo != null)
                    wifiState = networkinfo.getState();
                NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;

                networkinfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkinfo != null)
                    mobileState = networkinfo.getState();
                Log.d(TAG, "onReceive wifiState:" + wifiState + ", mobileState:" + mobileState + ", oldState:" + String.valueOf(oldState));
                if (NetworkInfo.State.CONNECTED == wifiState || NetworkInfo.State.CONNECTED == mobileState) {
                    if (NetworkInfo.State.CONNECTED != oldState) {
                        oldState = NetworkInfo.State.CONNECTED;
                        onNetworkConnection();
                    }
                    // switched from one connected network to the other
                    if (hisWifiState == NetworkInfo.State.CONNECTED && wifiState == NetworkInfo.State.DISCONNECTED || hisMobileState == NetworkInfo.State.CONNECTED && mobileState == NetworkInfo.State.DISCONNECTED) {
                        oldState = NetworkInfo.State.CONNECTED;
                        onNetworkConnection();
                    }
                } else {
                    oldState = NetworkInfo.State.UNKNOWN;
                }
                // The history is updated after every broadcast that reaches this point, whichever
                // branch ran.
                hisWifiState = wifiState;
                hisMobileState = mobileState;
            }
        }
    };

    /**
     * Collects the paths of removed or unmounted volumes and passes them to every cloud through
     * onSdcardRemoved. The mount action is only logged.
     */
    public BroadcastReceiver mSdcardChangeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (DBG) {
                Log.d(TAG, "mSdcardReceiver intent.getAction():" + intent.getAction());
            }
            // On eject, only the volume named in the intent is reported. If reading its path
            // throws, the list stays empty, yet every cloud is still called.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                ArrayList<String> storages = new ArrayList<String>();
                String path;
                try {
                    path = StorageVolumeHelper.getPath(intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME));
                    if (DBG) {
                        Log.d(TAG, "get ACTION_MEDIA_EJECT path:" + path);
                    }
                    storages.add(path);
                } catch (Exception e) {
                    Log.e(TAG, "ACTION_MEDIA_EJECT isRemoveGroup exception:" + e.toString());
                }
                ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
                for (int i = 0; i < mCloudList.size(); i++) {
                    CloudBase cloudbase = mCloudList.get(i);
                    cloudbase.onSdcardRemoved(mContext, storages);
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                String path;
                ArrayList<String> storages = new ArrayList<String>();
                try {
                    if (DBG) {
                        // This path is read only for the debug log; the loop below overwrites it.
                        path = StorageVolumeHelper.getPath(intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME));
                        Log.d(TAG, "get ACTION_MEDIA_UNMOUNTED path:" + path);
                    }
                    StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                    if (storageManager != null) {
                        Object[] storageVolume = StorageManagerHelper.getVolumeList(storageManager);
                        if (storageVolume != null && storageVolume.length > 0) {
                            for (int i = 0; i < storageVolume.length; i++) {
                                if (DBG) {
                                    Log.d(TAG, "storageVolume[i]:" + storageVolume[i]);
                                }
                                path = StorageVolumeHelper.getPath(storageVolume[i]);
                                if (path != null) {
                                    if (StorageManagerHelper.getVolumeState(storageManager, path).equals(Environment.MEDIA_MOUNTED)) {
                                        if (DBG) {
                                            Log.d(TAG, path + " is mounted");
                                        }
                                    } else {
                                        if (DBG) {
                                            Log.d(TAG, path + " is unmounted");
                                        }
                                        storages.add(path);
                                    }
                                } else {
                                    Log.e(TAG, "StorageVolumeHelper.getPath not found");
                                }
                            }
                        } else {
                            path = StorageVolumeHelper.getPath(intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME));
                            Log.d(TAG, "storageVolume == null || storageVolume.length == 0, unmounted path:" + path);
                            storages.add(path);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ACTION_MEDIA_UNMOUNTED isRemoveGroup exception:" + e.toString());
                }
                ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
                for (int i = 0; i < mCloudList.size(); i++) {
                    CloudBase cloudbase = mCloudList.get(i);
                    cloudbase.onSdcardRemoved(mContext, storages);
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                if (DBG) {
                    Log.d(TAG, "get ACTION_MEDIA_MOUNTED");
                }
            }
        }
    };

    /**
     * Takes commands from ProgressInfoActivity. cancel, pause and resume name a task and a storage
     * type, with -1 as the type when the extra is missing; begin and stop toggle activity
     * broadcasts; getUnFinishTask asks every cloud to report its unfinished tasks.
     */
    private BroadcastReceiver mCommandReceiver = new BroadcastReceiver () {
        @Override public void onReceive (Context context, Intent intent) {
            String act = intent.getAction();
            Log.d(TAG, "mCommandReceiver act:" + act);
            if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel") == 0) {
                String taskId = intent.getStringExtra("taskId");
                int type = intent.getIntExtra("type", -1);
                String groupId = intent.getStringExtra("groupId");
                onCancel(taskId, groupId, type);
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause") == 0) {
                String taskId = intent.getStringExtra("taskId");
                int type = intent.getIntExtra("type", -1);
                onPause(taskId, type);
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume") == 0) {
                String taskId = intent.getStringExtra("taskId");
                int type = intent.getIntExtra("type", -1);
                onResume(taskId, type);
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin") == 0) {
                isBroadcastToProgressInfoActivity = true;
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop") == 0) {
                isBroadcastToProgressInfoActivity = false;
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask") == 0) {
                getUnfinishTask();
            }
        }
    };

    /**
     * The command receiver is registered as not exported on Android 13 and later. On older
     * versions it requires a permission named after the package, so only senders holding it can
     * deliver commands. The other two receivers listen for system broadcasts.
     */
    private void registereBroadCastReceiver(){
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel");
        commandFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause");
        commandFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume");
        commandFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin");
        commandFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop");
        commandFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mCommandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // only senders that hold the app's own signature permission reach it, the app's screens among them
            mContext.registerReceiver(mCommandReceiver, commandFilter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        IntentFilter mNetworkConnectionFilter = new IntentFilter();
        // Registered through the context because receivers declared in the manifest no longer get
        // this broadcast on Android 7 and later.
        mNetworkConnectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mNetworkConnectionChangeReceiver, mNetworkConnectionFilter);

        IntentFilter mSdcardFilter = new IntentFilter();
        mSdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mSdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mSdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI as data, and an IntentFilter that lists no scheme
        // does not match intents with data, so without this scheme none of the three actions would
        // arrive.
        mSdcardFilter.addDataScheme("file");
        mContext.registerReceiver(mSdcardChangeReceiver, mSdcardFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which destroy's try block absorbs; a throw here skips the receivers after it.
     */
    private void unregistereBroadCastReceiver(){
        mContext.unregisterReceiver(mCommandReceiver);
        mContext.unregisterReceiver(mNetworkConnectionChangeReceiver);
        mContext.unregisterReceiver(mSdcardChangeReceiver);
    }

    /**
     * Asks every cloud to report its unfinished tasks; it runs in answer to the getUnFinishTask
     * command.
     */
    private void getUnfinishTask() {
        Log.d(TAG, "getUnfinishTask");
        ArrayList<CloudBase> mCloudList = CloudFactory.getCloudList();
        for (int i = 0; i < mCloudList.size(); i++) {
            mCloudList.get(i).onGetUnfinishTask(mContext);
        }
    }

    /**
     * Routes the query to the cloud of the requested storage type. A missing request, storage
     * object or cloud is only logged, and no reply is sent.
     */
    public void queryUnfinishTask(Message msg) {
        Log.d(TAG, "queryUnfinishTask");
        MsgObj msgObj = getMsgObj(msg);
        if (msgObj == null) {
            Log.e(TAG, "queryUnfinishTask msgObj == null");
            return;
        }
        MsgObj.StorageObj storageObj = msgObj.getStorageObj();
        if (storageObj == null) {
            Log.e(TAG, "queryUnfinishTask storageObj == null");
            return;
        }
        int storageType = storageObj.getStorageType();
        Log.d(TAG, "queryUnfinishTask storageType:" + storageType);
        CloudBase cloudBase = CloudFactory.getCloud(storageType);
        if (cloudBase != null) {
            cloudBase.onQueryUnfinishTask(mContext, msg);
        } else {
            Log.e(TAG, "queryUnfinishTask cloudBase == null");
        }
    }

    /**
     * Cancels by task id when the request has one; otherwise it looks the task up by message id.
     * The request must carry a storage object, since its type is read without a null check.
     */
    public void cancel (Message msg) {
        Log.d(TAG, "cancel");
        MsgObj msgObj = getMsgObj(msg);
        if (msgObj == null) {
            Log.e(TAG, "cancel msgObj == null");
            return;
        }
        int storageType = msgObj.getStorageObj().getStorageType();
        String taskId = msgObj.getTaskId();
        String groupId = msgObj.getGroupId();
        if (taskId != null) {
            if (DBG) {
                Log.d(TAG, "cancel taskId:" + taskId + " storageType:" + storageType);
            }
            onCancel(taskId, groupId, storageType);
        } else {
            String msgId = msgObj.getMsgId();
            if (DBG) {
                Log.d(TAG, "cancel msgId:" + msgId + " storageType:" + storageType);
            }
            if (msgId != null) {
                CloudBase cloud = CloudFactory.getCloud(storageType);
                if (cloud != null) {
                    // A task found by message id is cancelled through its own id. When the cloud
                    // has no task for that message id, the cloud is asked to cancel by message id
                    // directly, for example a request not yet turned into a task.
                    TaskInfo task = cloud.getTaskId(mContext, msgId);
                    if (task != null) {
                        if (DBG) {
                            Log.d(TAG, "cancel taskId:" + taskId + " taskInfo.getGroup().getUuid():"+ task.getGroup().getUuid());
                        }
                        onCancel(task.taskId, task.getGroup().getUuid(), storageType);
                    } else {
                        if (DBG) {
                            Log.d(TAG, "cancel taskInfo == null");
                        }
                        cloud.cancelTaskByMsgId(msgId);
                    }
                } else {
                    if (DBG) {
                        Log.d(TAG, "CloudHandler" + " Type = " + storageType + " , is null");
                    }
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "cancel msgId == null");
                }
            }
        }
    }

    /**
     * An unknown storage type makes this a no-op; only the task id reaches the cloud.
     */
    private void onCancel(String taskId, String groupId, int storageType) {
        CloudBase cloud = CloudFactory.getCloud(storageType);
        if (cloud != null) {
            cloud.cancel(taskId);
        }
    }

    /**
     * Like onCancel, an unknown type does nothing.
     */
    private void onPause(String taskId, int type) {
        CloudBase cloud = CloudFactory.getCloud(type);
        if (cloud != null) {
            cloud.pause(taskId);
        }
    }

    /**
     * Resumes through the same lookup as onPause, and an unknown type does nothing.
     */
    private void onResume(String taskId, int type) {
        CloudBase cloud = CloudFactory.getCloud(type);
        if (cloud != null) {
            cloud.resume(taskId);
        }
    }
}
