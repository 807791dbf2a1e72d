package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps uploads as task groups in two queues: mTaskInfoGroupsList for groups of any net type and
 * mOnlyWifiGroupsList for net type 1 groups. mCurTask is the one task started from them.
 */
public class AuCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    private AuCloudIOTask mCurTask;
    private DBProvider mDBProvider;
    private final int PAGE_SIZE;
    private volatile ArrayList<String> canceList;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private ExecutorService mAddTaskExecutor;
    private ExecutorService mIOTaskExecutor;

    public AuCloud() {
        super(false, false);
        PAGE_SIZE = 100;
        canceList = new ArrayList<>();
        mTaskInfoGroupsList = new ArrayList<>();
        mOnlyWifiGroupsList = new ArrayList<>();
        // Both executors are single-threaded, so work submitted to each runs one job at a time, in
        // submission order.
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("AuCloud.java", "addCancelList msgId:" + msgId);
        // Only records the msgId; nothing in this method stops a running task.
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        // Searches the general list first, then the Wi-Fi-only list. Only each group's current
        // task is compared, and the first match wins. Returns null when nothing matches. msgId
        // must not be null, since equals is called on it.
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                    + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo ti = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("AuCloud.java", "getTaskId fileName:" + ti.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("AuCloud.java", "msgId:" + ti.msgId + " taskId:" + ti.taskId);
                if (msgId.equals(ti.msgId)) return ti;
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()
                    + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AuCloudTaskInfo ti = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("AuCloud.java", "getTaskId fileName:" + ti.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("AuCloud.java", "msgId:" + ti.msgId + " taskId:" + ti.taskId);
                if (msgId.equals(ti.msgId)) return ti;
            }
        }
        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo ti = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + ti.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                // One report per group, for its current task only.
                sendOnResponseUnFinishTask(ti, ti.progress);
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AuCloudTaskInfo ti = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + ti.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(ti, ti.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("AuCloud.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        // One entry per group, not per file: only each group's current task is reported. When both
        // lists are empty, the reply still goes out, but without an unfinished-task array.
        int groupNum = mTaskInfoGroupsList.size();
        int taskNum = 0;
        taskNum += groupNum;
        int otherGroupNum = mOnlyWifiGroupsList.size();
        taskNum += otherGroupNum;
        if (taskNum > 0) {
            if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask len:" + taskNum);
            MsgObj.UnFinishTaskObj[] objs = new MsgObj.UnFinishTaskObj[taskNum];
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AuCloudTaskInfo ti = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + ti.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                MsgObj.UnFinishTaskObj objTask = new MsgObj.UnFinishTaskObj();
                objTask.setStorageType(ti.storageType);
                objTask.setNetType(ti.getGroup().getNetType());
                objTask.setTaskId(ti.taskId);
                objTask.setFileName(ti.fileName);
                objTask.setSrcPath(ti.srcPath);
                objTask.setDestPath(ti.dstPath);
                objTask.setProgress(ti.progress);
                objTask.setSize(ti.size);
                objTask.setStatus(ti.status);
                objTask.setErrCode(ti.errorCode);
                objTask.setErrMsg(ti.errorMsg);
                objTask.setTaskType(ti.taskType);
                objTask.setMsgId(ti.msgId);
                objTask.setAppName(ti.getGroup().getAppName());
                objs[i] = objTask;
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                AuCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AuCloudTaskInfo ti = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + ti.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                MsgObj.UnFinishTaskObj objTask = new MsgObj.UnFinishTaskObj();
                objTask.setStorageType(ti.storageType);
                objTask.setNetType(ti.getGroup().getNetType());
                objTask.setTaskId(ti.taskId);
                objTask.setFileName(ti.fileName);
                objTask.setSrcPath(ti.srcPath);
                objTask.setDestPath(ti.dstPath);
                objTask.setProgress(ti.progress);
                objTask.setSize(ti.size);
                objTask.setStatus(ti.status);
                objTask.setErrCode(ti.errorCode);
                objTask.setErrMsg(ti.errorMsg);
                objTask.setTaskType(ti.taskType);
                objTask.setMsgId(ti.msgId);
                objTask.setAppName(ti.getGroup().getAppName());
                // Wi-Fi-only entries go after the general ones in the same array. For example, 2
                // general groups and 3 Wi-Fi-only groups give an array of 5, with Wi-Fi-only
                // entries at indexes 2 to 4.
                objs[i + groupNum] = objTask;
            }
            msgObj.setUnFinishTasks(objs);
        }
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        // Nothing is sent when no task is current.
        if (mCurTask != null) {
            if (DBG) Log.d("AuCloud.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler h) {
        // The database is loaded only once; a non-null mDBProvider marks that. Later calls only
        // reapply status 3 to the current task.
        if (mDBProvider != null) {
            if (mCurTask != null) {
                if (mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }
        mDBProvider = new DBProvider(context);
        // The database read runs in doInBackground. The list changes and task start run in
        // onPostExecute, on the main thread.
        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {
            @Override
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... v) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> loadedGroups) {
                if (loadedGroups != null && loadedGroups.size() > 0) {
                    Log.d("AuCloud.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Both flags must be taken before addToGroupList. Taken afterwards, they would
                    // always be false whenever groups were loaded, and no task would be started.
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    if (mTaskInfoGroupsList.size() == 0) bShouldRun = true;
                    if (mOnlyWifiGroupsList.size() == 0) bShouldRun_onlyWifi = true;
                    addToGroupList(loadedGroups);
                    // Runs only after the loaded groups are already in both lists, so it sees
                    // them.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + " bShouldRun:" + bShouldRun);
                    Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()
                            + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // Only one task is started: the general list wins over the Wi-Fi-only list.
                    // The size check guards get(0) when all loaded groups went to the other list.
                    if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) {
                        AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                                + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            Log.d("AuCloud.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi == true && mOnlyWifiGroupsList.size() > 0) {
                        AuCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                                + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            Log.d("AuCloud.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && (mCurTask.taskInfo.isError() == true)) {
                        Log.d("AuCloud.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && (mCurTask.taskInfo.status == 3)) {
                        Log.d("AuCloud.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Splits groups by net type and keeps their input order within each list.
     */
    private void addToGroupList(ArrayList<AuCloudTaskInfoGroup> groups) {
        for (int i = 0; i < groups.size(); i++) {
            AuCloudTaskInfoGroup g = groups.get(i);
            // net type 1: wifi only
            if (g.getNetType() == 1) {
                mOnlyWifiGroupsList.add(g);
            } else {
                mTaskInfoGroupsList.add(g);
            }
        }
    }

    @Override
    void upload(final Context context, Message msgData) {
        Log.d("AuCloud.java", "upload");
        Bundle bundle = msgData.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msgData.replyTo;
        if (msgObj == null) {
            Log.e("AuCloud.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // The token check runs before any background work, so a group is never built without a
        // token.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e("AuCloud.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }
        // A null or empty file array is rejected here, before the background work that reads it.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("AuCloud.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("AuCloud.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null ||
                msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || " +
                    "msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... v) {
                AuCloudTaskInfoGroup group = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                group.setAppName(msgObj.getAppName());
                int appType = CloudFactory.getAppType(context, msgObj.getAppName());
                group.setAppType(appType);
                group.setNetType(msgObj.getNetType());
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("AuCloud.java", "upload appName:" + msgObj.getAppName() + ", appType:" + group.getAppType()
                        + ", isShowNotification:" + msgObj.isShowNotificationBar()
                        + ", msgObj.getNetType():" + msgObj.getNetType());

                MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
                MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
                String copyTo = fileObjPath.getFileId();
                String msgId = msgObj.getMsgId();

                FileUtility.ExpandFilesInfo info = FileUtility.expandFiles(fileObjs, msgObj.getIsAlreadyExpanded());
                // The parent of the first expanded file is taken as the top level of the
                // selection.
                String topFileParentPath = info.expandfiles.get(0).getParent();
                Log.d("AuCloud.java", "upload topFileParentPath:" + topFileParentPath);
                for (File file : info.expandfiles) {
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(1, group);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(fileObjPath);
                    taskInfo.setCopyfile(fileObjs);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    if (DBG) Log.d("AuCloud.java", "upload taskInfo.getPath():" + file.getPath()
                            + " getAbsolutePath:" + file.getAbsolutePath());
                    if (DBG) Log.d("AuCloud.java", "upload taskInfo.getParentPath():"
                            + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // Only entries directly under that top level get copyTo as destination; deeper
                    // entries keep no dstPath here. For example, if /sdcard/A is expanded first
                    // and contains /sdcard/A/b.txt, the top level is /sdcard. A gets copyTo, while
                    // b.txt (parent /sdcard/A) does not.
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(copyTo);
                    }
                    // Size is set only for files; directories keep the default.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    if (DBG) Log.d("AuCloud.java", "upload file.getName():" + file.getName()
                            + " isdir:" + file.isDirectory()
                            + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    // temporary path is the cache directory
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    group.addTask(taskInfo);
                }
                if (group.getCount() > 0) {
                    // Only the first task's source path is checked. If it fails, the whole group
                    // is dropped, and onPostExecute reports "empty group".
                    if (isExternalSdcardRemoved(context, group.getChildAt(0).srcPath)) {
                        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    group.moveToFrist();
                    group.setTotalFileSize((long) info.totalSize);
                    // Tasks and group are written to the database on the background thread, before
                    // the group is handed to onPostExecute.
                    writeTaskToDB(group);//insert all files from directory
                    writeGroupToDB(group);
                    return group;// used for execute task
                }
                return null;
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                if (result == null) {
                    Log.e("AuCloud.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {

                    // The group rows were already written in doInBackground. They are removed
                    // again on mAddTaskExecutor, and the group is never added to either list.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                        return;
                    }

                    // Taken before the new group is added, to tell whether its list was empty.
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    if (mTaskInfoGroupsList.size() == 0) bShouldRun = true;
                    if (mOnlyWifiGroupsList.size() == 0) bShouldRun_onlyWifi = true;

                    Log.d("AuCloud.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    // The size check stops a new Wi-Fi-only group from entering this branch. When
                    // only the general list was empty and the new group has net type 1, the
                    // general list is still empty and control moves on.
                    if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) {// get task from created group
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi == true && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // A Wi-Fi-only task starts only while Wi-Fi is connected. Otherwise a
                            // toast is shown and the task stays unstarted, though mCurTask already
                            // points to it.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {//if new task created
                        Log.d("AuCloud.java", "upload add new task");
                        // Reports state 7 for the new group's current task.
                        sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
                        // Passes true here, while initDb passes false for the same case.
                        if (mCurTask != null && (mCurTask.taskInfo.isError() == true)) {
                            /**
                             * case: re-start task
                             */
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && (mCurTask.taskInfo.status == 3)) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Inner class, so it can take getCloudType() from the enclosing AuCloud. Each group carries
     * the token it was created with.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, AuCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }

    }

}
