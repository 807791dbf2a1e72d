package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds upload and download groups in two queues: groups restricted to Wi-Fi and groups that may
 * use any network. Both single-thread executors run their work one item at a time, in submission
 * order.
 */
public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private GoogleDriveIOTask mCurTask;
    private DBProvider mDBProvider;
    /**
     * Message ids asked to be cancelled. This class only adds to the list.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    public GoogleDrive() {
        super(false, false);
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("GoogleDrive.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context ctx, String msgId) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("GoogleDrive.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("GoogleDrive.java", "getTaskId fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("GoogleDrive.java", "msgId:" + taskInfo.msgId + " taskId:" + taskInfo.taskId);
                if (msgId.equals(taskInfo.msgId)) return taskInfo;
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("GoogleDrive.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("GoogleDrive.java", "getTaskId fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("GoogleDrive.java", "msgId:" + taskInfo.msgId + " taskId:" + taskInfo.taskId);
                if (msgId.equals(taskInfo.msgId)) return taskInfo;
            }
        }
        return null;
    }

    @Override
    void onGetUnfinishTask(Context ctx) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                sendOnResponseUnFinishTask(taskInfo, taskInfo.progress);
           }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                sendOnResponseUnFinishTask(taskInfo, taskInfo.progress);
           }
        }
    }

    @Override
    void onQueryUnfinishTask(Context ctx, Message msg) {
        Bundle data = msg.getData();
        // The class loader must be set before getParcelable. Otherwise the Bundle cannot unmarshal
        // MsgObj when the message comes from another process.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        // Without a MsgObj there is nothing to reply with, so the caller gets no response at all.
        if (msgObj == null) {
            Log.e("GoogleDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }

        // Wi-Fi-only entries are stored after the any-network entries. For example, 2 any-network
        // and 3 Wi-Fi-only groups give len 5, with the Wi-Fi-only entries at indexes 2 to 4.
        int base = mTaskInfoGroupsList.size();
        int len = base + mOnlyWifiGroupsList.size();
        // With both queues empty, no array is set. The reply below is still sent, carrying the
        // MsgObj unchanged.
        if (len > 0) {
            if (DBG) Log.d("GoogleDrive.java", "onQueryUnfinishTask len:" + len);
            MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) Log.d("GoogleDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                unFinishTasks[i].setStorageType(taskInfo.storageType);
                unFinishTasks[i].setNetType(taskInfo.getGroup().getNetType());
                unFinishTasks[i].setTaskId(taskInfo.taskId);
                unFinishTasks[i].setFileName(taskInfo.fileName);
                unFinishTasks[i].setSrcPath(taskInfo.srcPath);
                unFinishTasks[i].setDestPath(taskInfo.dstPath);
                unFinishTasks[i].setProgress(taskInfo.progress);
                unFinishTasks[i].setSize(taskInfo.size);
                unFinishTasks[i].setStatus(taskInfo.status);
                unFinishTasks[i].setErrCode(taskInfo.errorCode);
                unFinishTasks[i].setErrMsg(taskInfo.errorMsg);
                unFinishTasks[i].setTaskType(taskInfo.taskType);
                unFinishTasks[i].setMsgId(taskInfo.msgId);
                unFinishTasks[i].setAppName(taskInfo.getGroup().getAppName());
            }

            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) Log.d("GoogleDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                unFinishTasks[i+base] = new MsgObj.UnFinishTaskObj();
                unFinishTasks[i+base].setStorageType(taskInfo.storageType);
                unFinishTasks[i+base].setNetType(taskInfo.getGroup().getNetType());
                unFinishTasks[i+base].setTaskId(taskInfo.taskId);
                unFinishTasks[i+base].setFileName(taskInfo.fileName);
                unFinishTasks[i+base].setSrcPath(taskInfo.srcPath);
                unFinishTasks[i+base].setDestPath(taskInfo.dstPath);
                unFinishTasks[i+base].setProgress(taskInfo.progress);
                unFinishTasks[i+base].setSize(taskInfo.size);
                unFinishTasks[i+base].setStatus(taskInfo.status);
                unFinishTasks[i+base].setErrCode(taskInfo.errorCode);
                unFinishTasks[i+base].setErrMsg(taskInfo.errorMsg);
                unFinishTasks[i+base].setTaskType(taskInfo.taskType);
                unFinishTasks[i+base].setMsgId(taskInfo.msgId);
                unFinishTasks[i+base].setAppName(taskInfo.getGroup().getAppName());
            }

            msgObj.setUnFinishTasks(unFinishTasks);
        }

        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context ctx) {
        // Only the task currently held in mCurTask is reported. Queued groups are not.
        if (mCurTask != null) {
            if (DBG) Log.d("GoogleDrive.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context ctx, final Handler handler) {
        // The database is loaded only once. Later calls only reapply status 3 to the current task,
        // and only when it already has that status.
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }
        // The provider is set before the background load starts. A second call made while the load
        // is still running therefore takes the early return instead of loading again.
        mDBProvider = new DBProvider(ctx);
        new AsyncTask<Void, Void, ArrayList<GoogleDriveTaskInfoGroup>>() {

            @Override
            protected ArrayList<GoogleDriveTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(ctx);
            }

            @Override
            protected void onPostExecute(ArrayList<GoogleDriveTaskInfoGroup> taskGroupList) {
                // move the stored groups into the in-memory lists and start one if nothing was running
                if (taskGroupList != null && taskGroupList.size() > 0) {
                    Log.d("GoogleDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // These flags are taken before the stored groups are merged in. A queue that
                    // already held groups keeps its existing task rather than having a second one
                    // started.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                    addToGroupList(taskGroupList);
                    cancelAllTaskByLoginAccount(ctx);

                    Log.d("GoogleDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);

                    Log.d("GoogleDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // At most one task is started here, and the any-network queue has priority.
                    // The Wi-Fi-only queue is used only when the first branch does not apply.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        TaskInfoGroup taskInfoGroup = mTaskInfoGroupsList.get(0);
                        GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) taskInfoGroup.currentTask();
                        mCurTask = new GoogleDriveIOTask(ctx, taskInfo);
                        if (DBG) Log.d("GoogleDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A paused task is not executed. It keeps status 3 through setStatus
                        // instead.
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("GoogleDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        TaskInfoGroup taskInfoGroup = mOnlyWifiGroupsList.get(0);
                        GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) taskInfoGroup.currentTask();
                        mCurTask = new GoogleDriveIOTask(ctx, taskInfo);
                        if (DBG) Log.d("GoogleDrive.java", "mOnlyWifiGroupsList fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("GoogleDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        // When no queue was newly started, an existing current task is run again
                        // if it is in error. If it has status 3, it only has that status
                        // reapplied.
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            if (DBG) Log.d("GoogleDrive.java", "initDb 22222");
                            executeTask(mCurTask, false);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            if (DBG) Log.d("GoogleDrive.java", "initDb 33333");
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public GoogleDriveTaskInfoGroup(Context ctx, String account, String token) {
            super(ctx, GoogleDrive.this.getCloudType(), account);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    private void addToGroupList(ArrayList<GoogleDriveTaskInfoGroup> taskGroupList) {
        // Stored order is kept within each queue, so the first group read for a queue becomes its
        // head.
        for (int index = 0; index < taskGroupList.size(); index++) {
            GoogleDriveTaskInfoGroup taskGroup = taskGroupList.get(index);
            // net type 1: the group may run over Wi-Fi only
            if (taskGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(taskGroup);
            } else {
                mTaskInfoGroupsList.add(taskGroup);
            }
        }
    }

    private Drive createGoogleDriveDevice(Context ctx, String curAccount) {
        // Builds a Drive client for the given account with the full Drive scope. Each call creates
        // a new credential, transport and JSON factory.
        GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2
                (ctx, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        if (DBG) Log.d("GoogleDrive.java", "credential_n.getScope()=" + credential_n.getScope());

        Drive service = null;
        credential_n.setSelectedAccountName(curAccount);
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = new JacksonFactory();
        service = new Drive.Builder(transport, jsonFactory, credential_n).build();
        return service;
    }
}
