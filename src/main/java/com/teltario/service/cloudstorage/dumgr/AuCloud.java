/*
 * Queues and runs uploads and downloads between device storage and a cloud photo service, one file
 * at a time. upload and download check the incoming Message, then build a group of per-file task
 * infos on the single-threaded add executor, save it to two SQLite tables, and append it to the
 * general queue or the Wi-Fi-only queue. mCurTask is the one task the queues drive; its network,
 * hash and copy AsyncTasks run on a second single-threaded executor, startNewTask moves to the
 * next file of a group, and removeGroupAndStartNewOne drops a group and starts the head of a
 * queue. Every status change goes through AuCloudIOTask.setStatus, which updates memory at once,
 * writes the database later on the add executor and notifies listeners. initDb must run first,
 * because each database helper does nothing while mDBProvider is null.
 */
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
import android.webkit.MimeTypeMap;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import android.content.ContentValues;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AuCloud extends CloudBase {

    /**
     * Copy of the shared debug flag; it gates the verbose log lines and never changes behaviour.
     */
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Task the queues are driving. startNewTask, removeGroupAndStartNewOne, pause, onSdcardRemoved
     * and cancelAllTaskByLoginAccount replace it, and it becomes null when both queues are empty
     * after a removal. It can be paused or errored and still stay here.
     */
    private AuCloudIOTask mCurTask;
    /**
     * Stays null until the first initDb call; every read and write helper below checks it and
     * quietly skips its work while it is null.
     */
    private DBProvider mDBProvider;
    private final int PAGE_SIZE;
    /**
     * Message ids whose download requests should be dropped. cancelTaskByMsgId adds to it and the
     * download background thread reads it, so every access synchronizes on the list object.
     * volatile covers only the reference.
     */
    private volatile ArrayList<String> canceList;
    /**
     * Queue of groups allowed on any network. Each group sits in exactly one of the two queues,
     * chosen by its net type when added, and index 0 is the head that the start-next logic picks.
     */
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    /**
     * Queue of groups that may run only over Wi-Fi (net type 1). It is kept in the same way as the
     * general queue.
     */
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    /**
     * Single thread for building groups and for all database inserts, updates and deletes. Because
     * it is single-threaded, a group's delete queued after its insert can't run before it.
     */
    private ExecutorService mAddTaskExecutor;
    /**
     * Single thread for upload, download, hash check, move and copy work, so at most one of these
     * transfer steps runs at a time.
     */
    private ExecutorService mIOTaskExecutor;

    public AuCloud() {
        super(false, false);
        PAGE_SIZE = 100;
        canceList = new ArrayList<>();
        mTaskInfoGroupsList = new ArrayList<>();
        mOnlyWifiGroupsList = new ArrayList<>();
        // Both executors have one thread each, and the ordering guarantees described on the fields
        // depend on that.
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("AuCloud.java", "addCancelList msgId:" + msgId);
        synchronized (canceList) {
            canceList.add(msgId);
        }
    }

    /**
     * Checks under the same lock as cancelTaskByMsgId because it is called from the download
     * background thread.
     */
    private boolean isInCancelList(String msgId) {
        synchronized (canceList) {
            return canceList.contains(msgId);
        }
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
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
        // The Bundle must use the class loader that knows MsgObj before getParcelable can rebuild
        // it.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("AuCloud.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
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
                // Net type and app name come from the group, not from the task info.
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
                objs[i + groupNum] = objTask;
            }
            msgObj.setUnFinishTasks(objs);
        }
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("AuCloud.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler h) {
        if (mDBProvider != null) {
            if (mCurTask != null) {
                // Status 3 is the paused state that isPause tests. setStatus with the unchanged
                // status 3 and callback true sends the state notification again without writing
                // the database.
                if (mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }
        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {
            @Override
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... v) {
                // Runs on the add executor thread. Invalid saved rows are deleted there before the
                // groups are handed back.
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> loadedGroups) {
                if (loadedGroups != null && loadedGroups.size() > 0) {
                    Log.d("AuCloud.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    // Emptiness is sampled before the loaded groups are added, so each flag means
                    // that queue held nothing before the load.
                    if (mTaskInfoGroupsList.size() == 0) bShouldRun = true;
                    if (mOnlyWifiGroupsList.size() == 0) bShouldRun_onlyWifi = true;
                    addToGroupList(loadedGroups);
                    // Runs after the groups are added so that groups of logged-out accounts are
                    // removed from the queues and their rows deleted through removeGroup.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                            + " bShouldRun:" + bShouldRun);
                    Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()
                            + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The general queue is tried first; the Wi-Fi head starts only if the general
                    // branch was not taken. executeTask itself checks Wi-Fi for Wi-Fi-only groups.
                    if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) {
                        AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                                + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A task that was saved as paused becomes current but is not started; it
                        // is only announced as paused again.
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
     * Splits groups by net type and keeps their order within each queue.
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
        // The token is the access_token value from the account JSON string, or null when the
        // account is not a String, is not valid JSON or has no such key.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e("AuCloud.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }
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
                // A new group gets a fresh id and carries the bearer token for every request its
                // tasks make.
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

                // Turns the local selection into a flat list of files and directories, plus their
                // total size.
                FileUtility.ExpandFilesInfo info = FileUtility.expandFiles(fileObjs, msgObj.getIsAlreadyExpanded());
                // Files whose parent equals the parent of the first expanded entry are top-level:
                // with a first entry /sdcard/DCIM/a.jpg, /sdcard/DCIM/b.jpg gets the target folder
                // id as destination, while /sdcard/DCIM/sub/c.jpg waits until updateDirectory
                // hands it the id of its uploaded folder.
                String topFileParentPath = info.expandfiles.get(0).getParent();
                Log.d("AuCloud.java", "upload topFileParentPath:" + topFileParentPath);
                for (File file : info.expandfiles) {
                    // Task type 1 marks an upload; each file or directory becomes one child of the
                    // group.
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(1, group);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    // The parent path is what updateDirectory later matches against the source
                    // path of an uploaded directory.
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
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(copyTo);
                    }
                    // Only files get a size; directory tasks keep the default size.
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
                // Only the first child's source path is checked for a removed card, and a removed
                // card drops the whole request.
                if (group.getCount() > 0) {
                    if (isExternalSdcardRemoved(context, group.getChildAt(0).srcPath)) {
                        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    // Runs before the group is saved, so the saved group and the returned group
                    // start from the same task.
                    group.moveToFrist();
                    group.setTotalFileSize((long) info.totalSize);
                    // Task rows are written before the group row; both run on the add executor
                    // thread, in order.
                    writeTaskToDB(group);//insert all files from directory
                    writeGroupToDB(group);
                    return group;// used for execute task
                }
                return null;
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                // A null result also covers an empty expansion and a removed card; all of them
                // reply with the same "empty group" error.
                if (result == null) {
                    Log.e("AuCloud.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {

                    // The account may have been removed while the group was built, so its saved
                    // rows are deleted on the add executor and the caller gets an error.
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

                    // Sampled before the group is added. A new general group with one general
                    // group already queued and an empty Wi-Fi queue gives bShouldRun false and
                    // bShouldRun_onlyWifi true, but the Wi-Fi queue is still empty after the add,
                    // so the new group only waits.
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
                    // Starts at once only when the general queue was empty before, now holds
                    // groups and no task is running; the new group's first task replaces mCurTask.
                    if (bShouldRun == true && mTaskInfoGroupsList.size() > 0 && (mCurTask == null || !mCurTask.isRunning())) {// get task from created group
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi == true && mOnlyWifiGroupsList.size() > 0 && (mCurTask == null || !mCurTask.isRunning())) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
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
                        // State 7 is sent for the queued group's current task.
                        sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
                        if (mCurTask != null && (mCurTask.taskInfo.isError() == true)) {
                            /**
                             * case: re-start task
                             */
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && (mCurTask.taskInfo.status == 3)) {
                            // A paused current task is announced again so the listener sees both
                            // the new queued group and the paused task.
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Group type for this cloud. It is an inner class so it can ask the outer instance for the
     * cloud type, and it keeps the bearer token, which is saved as group_token and read back by
     * readTaskGroupFromDB.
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

	
	/**
	 * Takes the text after the last dot of the whole string, lower-cased, and asks the platform
	 * MIME map for it: "/sdcard/IMG.JPG" gives "jpg" and then "image/jpeg". No dot returns "", and
	 * an unknown extension gives null from the map.
	 */
	private String getMimeType(String fileName) {
		String extension = "";
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			extension = fileName.substring(dot + 1).toLowerCase();
		}else{
			return "";
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		if(DBG)
			Log.d("AuCloud.java", "getMimeType extension:" + extension + ", mimeType:"
				+ mimeType);
		return mimeType;
	}

	/**
	 * Allows exactly six MIME types. Null, "" and any other type return false, which
	 * executeUploadTask treats as a file that can't be uploaded.
	 */
	private boolean isShouldUpload(String mimeType) {
		if("image/jpeg".equals(mimeType))
			return true;
		else if("video/3gpp".equals(mimeType))
			return true;
		else if("video/mp4".equals(mimeType))
			return true;
		else if("video/webm".equals(mimeType))
			return true;
		else if("application/octet-stream".equals(mimeType))
			return true;
		else if("video/quicktime".equals(mimeType))
			return true;
		else
			return false;
	}
	
		/**
		 * After a task succeeds, advances to the next child of the same group and runs it with
		 * toasts allowed; when the group has no more children, the group is removed and the next
		 * queued group starts.
		 */
		private void startNewTask(AuCloudIOTask task) {
			if (task.getGroup().hasNext()) {
				TaskInfo nextTaskInfo = task.taskInfo.getGroup()
						.nextTask();
				mCurTask = new AuCloudIOTask(task.context, (AuCloudTaskInfo)nextTaskInfo);
				executeTask(mCurTask, true);
			}else{
				removeGroupAndStartNewOne(task.getGroup());
			}
		}
		
		/**
		 * Takes a group out of its queue and deletes its rows on the add executor. It neither
		 * touches mCurTask nor starts anything; callers that need a new current task do that
		 * themselves.
		 */
		private void removeGroup(final AuCloudTaskInfoGroup group) {
			if (DBG) {
				Log.d("AuCloud.java", "----- [removeGroup] start ------");
				Log.d("AuCloud.java", "before mTaskInfoGroupsList.size() = "
						+ mTaskInfoGroupsList.size()
						+ ", mOnlyWifiGroupsList.size() = "
						+ mOnlyWifiGroupsList.size());
				Log.d("AuCloud.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():"
						+ group.getNetType());
			}
			// The queue is picked by net type, matching how the group was added.
			if (group.getNetType() == 1)
				mOnlyWifiGroupsList.remove(group);
			else
				mTaskInfoGroupsList.remove(group);
			mAddTaskExecutor.execute(new Runnable() {

				public void run() {
					removeGroupFomeDbByUUID(group.getUuid());
					removeTaskByGroupUUId(group.getUuid());
				}
			});
			if (DBG) {
				Log.d("AuCloud.java", "after mTaskInfoGroupsList.size() = "
						+ mTaskInfoGroupsList.size()
						+ ", mOnlyWifiGroupsList.size() = "
						+ mOnlyWifiGroupsList.size());
				Log.d("AuCloud.java", "----- [removeGroup] end ------");
			}
		}

		/**
		 * Starts the network upload of one task. Rejected types and missing files are failed at
		 * once and their whole group is dropped; otherwise the multipart POST runs on the I/O
		 * executor.
		 */
		private void executeUploadTask(final AuCloudIOTask task) 
		{					
			// The variable holds a MIME type looked up from the source path.
			String extension = getMimeType(task.taskInfo.getSrcPath());
			boolean isShouldUpload = isShouldUpload(extension);			
			// A file type not on the allowed list fails with error 5 and status 6, and
			// removeGroupAndStartNewOne drops the entire group, not only this file.
			if (!isShouldUpload) 
			{
				Log.e("AuCloud.java", "executeUploadTask, The specified extension or file format cannot be uploaded!");
		        task.taskInfo.setErrorCode(5);
		        task.taskInfo.setErrorMsg("The specified extension or file format cannot be uploaded!");
		        task.setStatus(6, true);
		        removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			File uploadFile = new File(task.taskInfo.getSrcPath());
			String desPath = task.taskInfo.getDstPath();
			Log.d("AuCloud.java", "executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath()
									+ ",fileName:" + task.taskInfo.getFileName());
			// The file must exist and be at least as long as the saved progress; otherwise the
			// else branch fails it with error 104.
			if (uploadFile.exists()
					&& uploadFile.length() >= task.taskInfo.progress) 
			{
				// A removed card is reported with state 2 and the group is dropped.
				if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
					Log.e("AuCloud.java", "executeUploadTask, external sdcard is Removed!");
					sendOnTaskStateChanged(task.taskInfo, 2);
					removeGroupAndStartNewOne(task.getGroup());
					return;
				}
				// Status 1 is set before the AsyncTask is launched.
				task.setStatus(1, true);
				
				task.uploadOperation = new AsyncTask<Void, Long, Boolean> (){
					// Written on the worker thread and read in onPostExecute on the main thread,
					// hence volatile.
					private volatile String fileId;
					private volatile String errorString;
					private volatile int errorCode;
					
					// Progress throttling state, used only by onProgressUpdate.
					private long curProcess = 0;
					private long lastProcess = 0;
			    	
					@Override
					protected Boolean doInBackground(Void... arg) 
					{
						boolean result   = false;	
						Boolean bresult  = true;					
						InputStream auIn = null;
						HttpsURLConnection urlConn = null;
						DataOutputStream dos = null;
						FileInputStream inFile = null;
						final String newLine = "\r\n";
						// The body has four parts named method, format, media_title and
						// media_data. Each starts with "--" plus the boundary and CRLF, then its
						// header lines, an empty line, the value and CRLF; the body ends with "--"
						// boundary "--" CRLF.
						final String tdivider = "--";
						final String boundaryStr = "__boundary_au_smart_cloud_media_data__";
		             	try			             	
		             	{
		             		if(DBG)
		             			Log.d("AuCloud.java", "uploadOperation urlstr:" + "https://au-cloud-api.auone.jp/v1/service");
            		 		URL acustomizeurl = new URL(com.teltario.service.cloudstorage.asuswebstorage.HttpOperation.resolve("https://au-cloud-api.auone.jp/v1/service"));
            		 		urlConn = (HttpsURLConnection) acustomizeurl.openConnection();
            		 		
            		 		//add header auth
            		 		urlConn.setRequestProperty("Authorization", "Bearer "+task.getGroup().getToken());	
            		 		
            		 		urlConn.setDoInput(true);
            		 		urlConn.setDoOutput(true);
            		 		urlConn.setUseCaches(false);
            		 		urlConn.setRequestMethod("POST");
            		 		urlConn.setRequestProperty("Connection", "Keep-Alive");
            		 		urlConn.setRequestProperty("Charset", "UTF-8");
            		 		urlConn.setRequestProperty("Content-Type",  "multipart/form-data;boundary=" + boundaryStr);

            		 		// Chunked streaming with 1 MiB chunks lets the body be sent without
            		 		// knowing its total length or holding it all in memory.
            		 		urlConn.setChunkedStreamingMode(1024*1024);
            		 		urlConn.connect();
            		 		dos = new DataOutputStream(urlConn.getOutputStream());
            		 		//write about method
            		 		StringBuilder methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"method\"").append(newLine);
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());
            		 		// Values are written as explicit UTF-8 bytes; writeBytes is used only
            		 		// for the ASCII framing because it keeps just the low byte of each
            		 		// char.
            		 		dos.write("auone.photoapi.media.upload".getBytes("utf-8"));
            		 		dos.writeBytes(newLine);
            		 		
            		 		//write about format
            		 		methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"format\"").append(newLine);
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());
            		 		dos.write("json".getBytes("utf-8"));
            		 		dos.writeBytes(newLine);
            		 		
            		 		//write about media_title
            		 		methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"media_title\"").append(newLine);
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());
            		 		// The title is the task's file name, encoded as UTF-8 in the same way.
            		 		dos.write(task.taskInfo.fileName.getBytes("utf-8"));
            		 		dos.writeBytes(newLine);
            		 		
            		 		//write about media_data
            		 		methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"media_data\";filename=\""+task.taskInfo.fileName+"\"").append(newLine);
            		 		
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());	
            		 		
            		 		// Streams the file in 8 KiB reads; offsetByte counts the bytes sent so
            		 		// far and is published together with the task size.
            		 		byte[] buffer = new byte[8192];	            					
            		 		int len;
							inFile = new FileInputStream(task.taskInfo.srcPath);
            		 		long offsetByte = 0;
            		 		while((len=inFile.read(buffer)) != -1){
            		 			dos.write(buffer, 0, len);
            		 			offsetByte += len;
            		 			// Flushing after each write pushes every chunk out before the
            		 			// cancel check.
            		 			dos.flush();

                            if (isCancelled()) {
                                if (DBG)
                                    Log.d("AuCloud.java", "upload task is cancelled!");
										inFile.close();
										dos.close();
                                // the next read on the closed stream ends the loop with an IOException
                                continue;
                            }
            		 			// Skipped on a cancelled pass, so no progress is reported after
            		 			// cancellation.
            		 			publishProgress(offsetByte, task.taskInfo.size);
            		 		}	            		 		
            		 		// Closes the media_data part and the whole multipart body.
            		 		dos.writeBytes(newLine);
            		 		dos.writeBytes(tdivider + boundaryStr + tdivider + newLine);
            		 		
							inFile.close();
            		 		inFile = null;
            		 		dos.flush();
            		 		dos.close();
            		 		dos = null;		            		               		 		
        				
            		 		// Reading the response finishes the request; the body is the service's
            		 		// JSON answer.
            		 		auIn = urlConn.getInputStream();            		       	                		 			
            		 		StringBuffer sb = null;
            		 		String ret = "";
            		 		if(DBG)
            		 		Log.d("AuCloud.java", "begin to analyze the response stream!");
            		 		if(auIn != null)
            		 		{
                                sb = new StringBuffer();
	            		 		int ss;
	            		 		buffer = new byte[4096];
								while ((ss = auIn.read(buffer)) != -1) {
									sb.append(new String(buffer, 0, ss));
								}

                                ret = sb.toString();
                                if (DBG)
                                    Log.d("AuCloud.java", "response: " + ret);		            		 		
								// Success needs stat "ok". When the media list has several
								// entries, fileId ends up as the id of the last one; with two
								// entries it is the second id.
								JSONObject resp = new JSONObject(ret);
								AuCloudJsonUtil jsonMsg = AuCloudJsonUtil.create(resp);
								String stat = jsonMsg.getStat();
								if (stat.equals("ok")) {
									AuCloudJsonUtil.Response auResponse = jsonMsg.getResponse();
									if (DBG)
										Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
									Log.d("AuCloud.java", "media account: " + auResponse.getMediaListCount());
									AuCloudJsonUtil.MediaFile[] mediaList = auResponse.getMediaList();
									if (null != mediaList && mediaList.length > 0) {
										for (int i = 0; i < mediaList.length; i++) {
											String fileName = mediaList[i].getMediaTitle();
											fileId = mediaList[i].getMediaId();
											Log.d("AuCloud.java", "fileName:" + fileName + ", fileId:" + fileId);
										}
									}	
		            		 		
									bresult = true;
									auIn.close();
									auIn = null;
									urlConn.disconnect();
									// Success returns true, which onPostExecute turns into status
									// 5 and the next task.
									result = bresult;
									return result;
								} else {
									Log.e("AuCloud.java", "stat is not ok");
									// The service's error code is mapped by
									// transformUploadErrorCode, so onPostExecute sees only 2, 5,
									// 205 or 999.
									errorCode = jsonMsg.getErrorCode();
									String errorMessage = jsonMsg.getErrorMessage();
									Log.e("AuCloud.java", "errorCode:" + errorCode
											+ ", errorString:" + errorMessage);
		            		 		
									int value = transformUploadErrorCode(errorCode);
									errorCode = value;
									bresult = false;
									auIn.close();
									auIn = null;
									urlConn.disconnect();
									result = bresult;
									return result;
								}
            		 		}else{
            		 			Log.e("AuCloud.java", "in is null");
            		 			bresult = false;
            		 			result = bresult;
            		 			return result;
            		 		}
        				            				
						} catch (IOException e) {
				        	Log.e("AuCloud.java", "upload IOException");
							errorCode = 206;
							errorString = e.getMessage();
							e.printStackTrace();
						} catch (Exception e2) {
				        	Log.e("AuCloud.java", "upload Exception");
							errorCode = 999;
							errorString = e2.getMessage();
							e2.printStackTrace();
						}finally{
		            		// The connection and all streams are closed on every path; close
		            		// errors are ignored.
		            		if (urlConn != null) {
								try {
									urlConn.disconnect();
								} catch (Exception e) {
								}
							}

							if (dos != null) {
								try {
									dos.close();
									dos = null;
								} catch (Exception e) {
								}
							}

							if (inFile != null) {
								try {
									inFile.close();
									inFile = null;
								} catch (Exception e) {
								}
							}

							if (auIn != null) {
								try {
									auIn.close();
									auIn = null;
								} catch (Exception e) {
								}
							}
						}
						
						// Reached only after one of the catch blocks has run.
						return false;
					}

					// Reports progress only when it has moved by more than 1% of the size or more
					// than 512 KiB since the last report, so the smaller step wins. For
					// 200,000,000 bytes, 1% is 2,000,000 and 512 KiB wins: 64 reads of 8192 make
					// 524,288, which is not greater, so the report comes after the 65th read.
					@Override
					protected void onProgressUpdate(Long... values) 
					{
						if (task.isCancel() || task.isPause()) {
							return;
						}
						
						curProcess = values[0];
						// The task info always gets the latest progress, even when no report is
						// sent, so a later pause saves the real position.
						task.taskInfo.progress = curProcess;
						if (curProcess - lastProcess > values[1] * 0.01
								|| curProcess - lastProcess > 512 * 1024) {
							sendOnTaskProcess(task.taskInfo, values[1], curProcess);
							lastProcess = curProcess;
						}
					}

					// Runs on the main thread. It clears the handle first so cancel and pause skip
					// this finished operation, and it ignores results for a task that has been
					// cancelled or paused meanwhile.
					@Override
					protected void onPostExecute(Boolean result) 
					{		
						if (DBG) {
							Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
							Log.d("AuCloud.java", "  result:" + result);
							Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
							Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
							Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
							Log.d("AuCloud.java", "  errorCode   = " + errorCode);
							Log.d("AuCloud.java", "  errorString = " + errorString);
							Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
						}
						task.uploadOperation = null;
						
						if (task.isCancel() || task.isPause())
							return;
						if (result) 
						{
							// The id returned by the service becomes the file id; for a directory
							// it is also the destination given to its children.
							task.taskInfo.setFileId(fileId);
							// Sends a final size-of-size report, because the throttled updates may
							// stop short of 100%.
							sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
							task.setStatus(5, true);
							if (task.taskInfo.isDirectory())
								updateDirectory(task, fileId);
							startNewTask(task);
						}else {
							// Result 0 and result 2 both fail the task and drop the group. Any
							// other code fails the task but keeps its group queued with the same
							// current task, which upload, download and initDb retry later through
							// their isError branches.
							if (isRemovedByErrorCode(errorCode) == 0) {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
								removeGroupAndStartNewOne(task.getGroup());
							} else if (isRemovedByErrorCode(errorCode) == 2) {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
								removeGroupAndStartNewOne(task.getGroup());
							} else {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
							}
						}
						
					}			
					
				};
				// Runs on the I/O executor, so it waits behind any other transfer step.
				task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
			}
			else 
			{
				// A missing file or a file shorter than the saved progress fails with error 104
				// and drops the group.
				Log.e("AuCloud.java", "----- [executeUploadTask] checkerror start ------");
				Log.e("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
				Log.e("AuCloud.java", "  status = " + task.taskInfo.getStatus());
				Log.e("AuCloud.java", "  desPath= " + desPath);

				Log.e("AuCloud.java", "  file.exists() = " + uploadFile.exists());
				Log.e("AuCloud.java", "----- [executeUploadTask] checkerror end ------");
				task.taskInfo.setErrorCode(104);
				task.setStatus(6, true);
				removeGroupAndStartNewOne(task.getGroup());
			}
		}

    private static final String TAG = "AuCloud.java";

    /**
     * Removes a finished or failed group, deletes its rows, then picks a new current task,
     * preferring the queue the removed group came from. Removing a Wi-Fi group while the Wi-Fi
     * queue still has groups starts that queue's head; otherwise the general head; with both empty
     * mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final AuCloudTaskInfoGroup group) {
        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
        if (DBG) Log.d(TAG, "  group.getId() = " + group.getUuid());
        if (DBG) Log.d(TAG, "  group.getNetType() = " + group.getNetType());
        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");

        // net type 1: the group may only run over Wi-Fi
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }else {
            mTaskInfoGroupsList.remove(group);
        }

        // Deletion is queued on the add executor, so it runs after any pending insert or status
        // update for the same group.
        mAddTaskExecutor.execute(new Runnable() {
                public void run() {
                    removeGroupFomeDbByUUID(group.getUuid());
                    removeTaskByGroupUUId(group.getUuid());
                }
        });

        if (DBG) Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());

        // Only an errored current task of this group is cancelled; a task that has finished keeps
        // its status 5.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask"); 
            mCurTask.cancel();
        }

        if (DBG) Log.d(TAG,"mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());

        if(group.getNetType() == 1) {
            if(mOnlyWifiGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused head becomes current without running, and it stays that way until
                // resume is called for it.
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else if(mTaskInfoGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else {
                mCurTask = null;
            }
        } else {
            if(mTaskInfoGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else if(mOnlyWifiGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else {
                mCurTask = null;
            }
        }

        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * After a directory upload returns its new id, every later child of the group whose parent
     * path equals the directory's source path gets that id as destination and file id. The scan
     * starts after the progress index, so it reaches only children listed after the directory.
     * With /s/A uploaded as X, /s/A/b.jpg gets X, while /s/A/C/d.jpg waits for /s/A/C.
     */
    private void updateDirectory(AuCloudIOTask task, final String fileId) {
        if (DBG) Log.d(TAG, "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        
        for(int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final AuCloudTaskInfo item =(AuCloudTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) Log.d(TAG, "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:" + item.getFileName());
            if(item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) Log.d(TAG, "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The new destination is saved on the add executor so that a restart after a
                // restore keeps it.
                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }
    
    /**
     * Saves a new destination by task id; when no row matches, the failure is only logged.
     */
    private void updateTaskDstPath(AuCloudTaskInfo taskInfo, String dst_path) {
        if(mDBProvider != null) {
            String[] whereArgs = {taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dst_path);
            if(mDBProvider.update("aucloud_resume_table", values,
                        "(task_id = ?)", whereArgs) == 0) 
                Log.e(TAG, "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dst_path);
        }
    }

    /**
     * Runs a task by its type. A Wi-Fi-only group without Wi-Fi starts nothing and leaves the task
     * as it is, with a toast only when asked. Types other than 0 and 1 are ignored.
     */
    private void executeTask(AuCloudIOTask task, boolean isShowToast) {
        if (DBG) Log.d(TAG, "----- [executeTask] start ------");
        if (DBG) Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
        if (DBG) Log.d(TAG, "  status = " + task.taskInfo.getStatus());
        if (DBG) Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
        if (DBG) Log.d(TAG, "  netType = " + task.getGroup().getNetType());
        if (DBG) Log.d(TAG, "----- [executeTask] end ------");

        // task type 1: upload, 0: download
        if (task.taskInfo.getTaskType() == 1) {
            if (task.getGroup().getNetType() == 1) {
                if(!DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    if (isShowToast)
                        DownloadAndUploadManager.getInstance().showToast();
                } else {
                    executeUploadTask(task);
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getTaskType() == 0) {
            if (task.getGroup().getNetType() == 1) {
                if (!DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    if (isShowToast)
                        DownloadAndUploadManager.getInstance().showToast();
                } else {
                    executeDownLoadTask(task, null);
                }
            } else {
                executeDownLoadTask(task, null);
            }
        }
    }

    /**
     * For each selected remote item, pages through media info 100 entries per page, starting at
     * page 1, until a page's first entry says there is no next page or the call fails. All entries
     * are collected and then turned into tasks, using dstDir as the relative path prefix.
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String token, MsgObj.FileObj[] files, String dstDir, AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) Log.d(TAG, "expandFiles");
        ArrayList<AuCloudTaskInfo> tasks = new ArrayList<AuCloudTaskInfo>();
        ArrayList<MsgObj.FileObj> resultList = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] childList = null;
        boolean hasNextPage = false;

        for(MsgObj.FileObj file:files){
            int pageNum = 1;
            do {
                childList = getFileInfo(file.getFileId(), token, 100, pageNum);
                if(childList != null){ 
                    for(MsgObj.FileObj temp:childList) {
                        resultList.add(temp);
                    }
                    // Every entry of a page carries the same next-page flag, so the first one
                    // decides; an empty page stops the paging.
                    if(childList.length > 0){
                        hasNextPage = childList[0].getHasChild();
                    }else{
                        hasNextPage = false;
                    }
                }else{
                    hasNextPage = false;
                }
                if (DBG) Log.d(TAG, "childList hasNextPage =" + hasNextPage + " pageNum:" + pageNum);
                // With flags 1, 1 and 0 on pages 1 to 3, pages 1, 2 and 3 are fetched and the loop
                // stops.
                pageNum++;

            }while(hasNextPage);
        }
        return expandFiles(token, resultList, tasks, dstDir, group);
            
    }

    /**
     * Builds download tasks depth-first: each entry is added, then, if it is a directory, its
     * album contents are fetched and added right after it. A directory's task therefore comes
     * before the tasks of its contents.
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String token, ArrayList<MsgObj.FileObj> files, ArrayList<AuCloudTaskInfo> tasks, String fileId,  AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) Log.d(TAG, "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        if (files != null && files.size() > 0) {
            if (DBG) Log.d(TAG, "files.size():" + files.size());

            for (MsgObj.FileObj fileInfo : files) {
                // The fileId parameter is the relative destination path of the parent, so a
                // top-level entry gets "" + "/" + name, for example "/IMG.jpg", and download later
                // puts the target folder path in front of it.
                final String destPath = fileId + "/" + fileInfo.getFileName();
                if (DBG) Log.d(TAG,"fileInfo.getLastModified()="+fileInfo.getLastModified());
                if (DBG) Log.d(TAG,"fileInfo.getFileName()="+fileInfo.getFileName());
                if (DBG) Log.d(TAG,"fileInfo.getFileId()="+fileInfo.getFileId());
                if (DBG) Log.d(TAG,"destPath="+destPath);
                if (DBG) Log.d(TAG,"fileInfo.getIsDirectory()"+fileInfo.getIsDirectory());
                if (DBG) Log.d(TAG,"fileInfo.getFileSize()="+fileInfo.getFileSize());
                AuCloudTaskInfo task =new AuCloudTaskInfo(0, group);
                // The modification time is kept as a string because the cache lookup and
                // saveFileToCache use it together with the file id.
                task.setLastModifidTime(fileInfo.getLastModified() + "");
                task.setFileName(fileInfo.getFileName());
                task.setFileId(fileInfo.getFileId());
                task.setDstPath(destPath);
                task.setDirectory(fileInfo.getIsDirectory());
                // Source path and file id both hold the remote id, which the download request
                // sends as its media id.
                task.setSrcPath(fileInfo.getFileId());
                // Entries built by getFileInfo carry size 0, so the real size is set only when
                // executeDownloadFile reads it from the response.
                task.setSize((long) fileInfo.getFileSize());
                tasks.add(task);
                if(fileInfo.getIsDirectory()){
                    expandFiles(token, childList(fileInfo.getFileId(), token), tasks, destPath, group);
                }
            }
        } else {
            Log.e(TAG, "files == null || && files.size() = 0");
        }
        return tasks;
    }

    /**
     * Fetches every page of an album's media list, 100 per page, in the same way as the public
     * expandFiles. A first page that fails or is empty gives an empty list.
     */
    private ArrayList<MsgObj.FileObj> childList(String fileID, String token) throws IOException{
            if (DBG) Log.d(TAG, "childList fileID =" + fileID);
            ArrayList<MsgObj.FileObj> resultList = new ArrayList<MsgObj.FileObj>();
            MsgObj.FileObj[] childList = null;
            int pageNum = 1;
            boolean hasNextPage = false;
            do {
                childList = getMediaListInAlbum(fileID, token, 100, pageNum);
                if(childList != null){ 
                    for(MsgObj.FileObj temp:childList) {
                        resultList.add(temp);
                    }
                    if(childList.length > 0){
                        hasNextPage = childList[0].getHasChild();
                    }else{
                        hasNextPage = false;
                    }
                }else{
                    hasNextPage = false;
                }
                if (DBG) Log.d(TAG, "childList hasNextPage =" + hasNextPage + " pageNum:" + pageNum);
                pageNum++;

            }while(hasNextPage);
            
            return resultList;
    }

    /**
     * Fetches one page of media info for a remote id and turns each entry into a FileObj. Any HTTP
     * status other than 200, a stat other than ok, or any exception returns null.
     */
    public MsgObj.FileObj[] getFileInfo(String mediaId, String token, int maxResults, int pageNum) {
        if (DBG) Log.d(TAG, "getFileInfo");
        // Get Info.
        String listmedia_URL = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id=";
        String uri = listmedia_URL + mediaId + "&per_page=" + maxResults + "&page=" + pageNum;
        if (DBG) Log.d(TAG, "getFileInfo uri:" + uri);
        HashMap<String, String> headers = new HashMap<String, String>();
        // A plain GET with a bearer token; the connection is asked to close after the response.
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + token);
        HttpHelper mHttp = new HttpHelper();
        String temp = null;
        InputStream con = null;
        
        try {
            HttpResponse response = mHttp.doGet(uri, headers);

            // Only HTTP 200 goes on to read the body; other statuses are logged and return null.
            if (response.getStatusLine().getStatusCode() == 200) {
                con = response.getEntity().getContent();
                if (con == null) {
                    Log.e(TAG, "getFileInfo: " + mediaId + " ERROR!!, response is null");
                    return null;
                }
                StringBuffer output = new StringBuffer();
                byte[] buf = new byte[1024 * 4];
                int bytesRead = -1;

                // Reads the whole body in 4 KiB chunks before it is parsed as JSON.
                while ((bytesRead = con.read(buf)) != -1) {
                    output.append(new String(buf, 0, bytesRead));
                }
                temp = output.toString();
                if (DBG) Log.d(TAG, "getFileInfo temp: " + temp);
                
                AuCloudJsonUtil jsonUtil = AuCloudJsonUtil
                        .create(new JSONObject(temp));
                String stat = jsonUtil.getStat();
                if (DBG) Log.d(TAG, "getFileInfo stat:" + stat);
                if (stat.equals("ok")) {
                    AuCloudJsonUtil.Response mResponse = jsonUtil
                            .getResponse();
                    int totalSize = mResponse.getMediaListCount();
                    if (DBG) Log.d(TAG, "getFileInfo totalSize:" + totalSize);
                    AuCloudJsonUtil.MediaFile[] mediaList = mResponse
                            .getMediaList();

                    // The array is sized from the reported media count and filled from the media
                    // list by the same index, so the count must not be larger than the list;
                    // otherwise the catch-all branch returns null.
                    MsgObj.FileObj[] resultObj = new MsgObj.FileObj[totalSize];
                    if (mediaList != null) {
                        for (int i = 0; i < totalSize; i++) {
                            String name = mediaList[i].getMediaTitle();
                            String id = mediaList[i].getMediaId();
                            String temp_time = mediaList[i]
                                    .getMediaUpdateTime();
                            //updated time
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = null;
                            long md_time = 0;
                            try {
                                date = sdf.parse(temp_time);
                                md_time = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) { 
                                e.printStackTrace(); 
                            }


                            String create_temp_time = mediaList[i].getMediaCreateTime();
                            long create_time = 0;
                            try {
                                date = sdf.parse(create_temp_time);
                                create_time = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) { 
                                e.printStackTrace(); 
                            }

                            // Size 0 and the fixed flag values come from this constructor call;
                            // only the id, the create time and the next-page flag are set
                            // afterwards.
                            resultObj[i] = new MsgObj.FileObj(name, "",
                                    false, 0L, md_time, "-WR", false);
                            resultObj[i].setFileId(id);                         
                            resultObj[i].setCreateTime(create_time);
                            boolean hasNextPage = false;
                            // A next-page value of 1 becomes true and anything else false; every
                            // entry of the page gets the same flag.
                            int nextPage = mResponse.getHasNextPage();
                            if(nextPage == 1){
                                hasNextPage=true;
                            }else{
                                hasNextPage=false;
                            }
                            resultObj[i].setHasChild(hasNextPage);
                            if (DBG) Log.d(TAG,
                                    "file name: " + name + "; fileId: " + id + "; mediaId: " + mediaId + "; isDirectory: " + false +
                                    "; create time: " + resultObj[i].getCreateTime() + "; modify time: " + temp_time + 
                                    "; fileSize: " + resultObj[i].getFileSize() + "; hasNextpage:"+hasNextPage);
                        }

                        return resultObj;
                    } else {
                        return null;
                    }
                    
                } else {
                    // Error get Info for mediaId
                    int matureStatus = jsonUtil.getErrorCode();
                    String errorDescription = jsonUtil.getErrorMessage();
                    if (DBG) Log.d(TAG,
                            "getFileInfo: " + mediaId + " ERROR!!, error code: " + matureStatus + "; error message: "
                                    + errorDescription);
                    return null;
                }
            } else {
                Log.e(TAG, "getFileInfo: " + mediaId
                        + " ERROR!!, http response error code: "
                        + response.getStatusLine().getStatusCode());
                con=null;
                return null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + "getFileInfo: " + mediaId
                    + " ERROR!!, " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException " + "getFileInfo: " + mediaId
                    + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception " + "getFileInfo: " + mediaId
                    + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            // The HTTP helper is shut down and the stream closed whether the call succeeded or
            // not.
            mHttp.shutDown();
            if (con != null) {
                try {
                    con.close();
                } catch (IOException e) {
                }
            }
        }

    }
	
	private static final String HEADER_CONNECTION_VALUE_CLOSE = "close";
	private static final String HEADER_CONTENT_TYPE_VALUE_TEXT_PLAIN = "text/plain";
	private static final String HEADER_AUTHORIZATION_VALUE_BEARER = "Bearer ";
	
	/**
	 * Fetches one page of an album's media list. An empty or missing list returns null, which
	 * makes childList stop paging.
	 */
	public MsgObj.FileObj[] getMediaListInAlbum(String album_id, String token, int per_page, int page) {
	    if (DBG) {
    		Log.d(TAG, "getMediaListInAlbum temp");
    	}
	    String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.album.getMedia&format=json&album_id=" + album_id + "&per_page=" + per_page + "&page=" + page;
	    if (DBG) {
    		Log.d(TAG, "getMediaListInAlbum uri:" + uri);
    	}
	    HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Connection", HEADER_CONNECTION_VALUE_CLOSE);
        headerMap.put("Content-Type", HEADER_CONTENT_TYPE_VALUE_TEXT_PLAIN);
        headerMap.put("Authorization", HEADER_AUTHORIZATION_VALUE_BEARER+token);
        
        HttpHelper helper = null;
        InputStream inputStream = null;
		String response = null;
        helper = new HttpHelper();
        try {
            HttpResponse httpResponse = helper.doGet(uri, headerMap);
            // Only HTTP 200 reads the body; other statuses return null before any parsing.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                inputStream = httpResponse.getEntity().getContent();
                if (inputStream == null) {
                	Log.e(TAG, "getMediaListInAlbum: " + album_id + " ERROR!!, response is null");
                    return null;
                }
                // The content length is read only for the debug log.
                long size = httpResponse.getEntity().getContentLength();
                if (DBG) {
                	Log.d(TAG, "getMediaListInAlbum response.getEntity().getContentLength()=" + size);
                }
                StringBuffer responseStringBuffer = new StringBuffer();
                byte[] byteArray = new byte[4096];
                for (int count = 0; (count = inputStream.read(byteArray)) != -1;) {
            		responseStringBuffer.append(new String(byteArray, 0, count));
            	}
                response = responseStringBuffer.toString();
            } else {
            	Log.e(TAG, "getMediaListInAlbum: " + album_id + " ERROR!!, http response error code: " + httpResponse.getStatusLine().getStatusCode());
                return null;
            }
            
            if (DBG) {
            	Log.d(TAG, "getMediaListInAlbum temp: " + response);
            }
            
            AuCloudJsonUtil jsonUtil = AuCloudJsonUtil.create(new JSONObject(response));
            String stat = jsonUtil.getStat();
            if (DBG) {
            	Log.d(TAG, "getMediaListInAlbum stat:" + stat);
            }
            
            if (stat.equals("ok")) {
            	AuCloudJsonUtil.Response tResponse = jsonUtil.getResponse();
            	int totalSize = tResponse.getMediaListCount();
                if (DBG) {
                	Log.d(TAG, "getFileInfo totalSize:" + totalSize);
                }
                
	            AuCloudJsonUtil.MediaFile[] mediaFiles = tResponse.getMediaList();
	            if (mediaFiles == null || mediaFiles.length <= 0) {
	            	return null;
	            }
	            
	            // Sized from the actual list length, unlike getFileInfo.
	            MsgObj.FileObj[] fileObjList = new MsgObj.FileObj[mediaFiles.length];
	            
	            for (int i = 0; i < mediaFiles.length; i++) {
	            	String tFileName = mediaFiles[i].getMediaTitle();
	            	String tFileId = mediaFiles[i].getMediaId();
	            	String tModifyTime = mediaFiles[i].getMediaUpdateTime();
	            	long tMillisTime = 0;
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	            	try {
	            	    tMillisTime = sdf.parse(tModifyTime).getTime();
	            	} catch (ParseException e) {  
	            	    e.printStackTrace();  
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	
	            	long tCreateMillisTime = 0;
	            	String tCreateTime = mediaFiles[i].getMediaCreateTime();
	            	try {
	            		tCreateMillisTime = sdf.parse(tCreateTime).getTime();
	            	} catch (ParseException e) {  
	            	    e.printStackTrace();  
	            	}catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	fileObjList[i] = new MsgObj.FileObj(tFileName, "", false, 0, tMillisTime,
	            			"-WR", false);
	            	fileObjList[i].setFileId(tFileId);
	            	fileObjList[i].setCreateTime(tCreateMillisTime);
	            	// Each entry records the album id as its parent.
	            	fileObjList[i].setParentId(album_id);
	            	// The page's next-page value of 1 becomes true for every entry, which
	            	// childList reads from the first one.
	            	boolean hasNextPage = (tResponse.getHasNextPage() == 1) ? true : false;
	            	fileObjList[i].setHasChild(hasNextPage);
	            	if (DBG) {
	            		Log.d(TAG, "file name: " + tFileName + "; fileId: " + tFileId
		            			+ "; file parent path: " + album_id
		            			+ "; isDirectory: " + false
		            			+ "; create time: " + (fileObjList[i].getCreateTime())
		            			+ "; modify time: " + tModifyTime
		            			+ "; fileSize: " + 0
		            			+ "; hasNextpage:" + hasNextPage);
	            	}
	            }
	            return fileObjList;
            } else {
            	int errorCode = jsonUtil.getErrorCode();
				String message = jsonUtil.getErrorMessage();
				if (DBG) {
					Log.d(TAG, "getMediaListInAlbum: " + album_id + " ERROR!!, error code: " + errorCode
							+ "; error message: " + message);
				}
				
            	return null;
            }
        } catch (JSONException json) {
        	Log.e(TAG, "JSONException getMediaListInAlbum: " + album_id + " ERROR!!, " + json.getMessage());
        	return null;
        } catch (IOException e) {
        	Log.e(TAG, "IOException getMediaListInAlbum: " + album_id + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
        	Log.e(TAG, "Exception getMediaListInAlbum: " + album_id + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            helper.shutDown();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
	}
	
	/**
	 * Checks that the download target can be written by looking at a fixed-name probe folder
	 * inside it. If the probe does not exist, it is created, tested and deleted again; if it
	 * exists, it only has to be writable. A failed mkdirs leaves a missing folder that is not
	 * writable, so the result is false, and any exception also returns false.
	 */
	private boolean isFolderWritable(String fullPath) {
		try {
			File file;
			if (DBG) {
				Log.d(TAG, "download fullPath:" + fullPath);
			}
			String path = fullPath + File.separator + "ganxin";
			if (DBG) {
				Log.d(TAG, "download path:" + path);
			}
	
			file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
				if (!file.canWrite()) {
					Log.e(TAG, "download file.canWrite():"+file.canWrite());
					return false;
				}
				if (DBG) Log.d(TAG, "download file.canWrite()");
				file.delete();
			} else if (!file.canWrite()) {
				Log.e(TAG, "111 download file.canWrite():"+file.canWrite());
				return false;
			}
		} catch(Exception e) {
			Log.e(TAG, "download exception");
			return false;
		}
		return true;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
	 * added to the prefix so that /a/bc is not taken as inside /a/b. Folder /sdcard/Dl with path
	 * /sdcard/Dl/../x resolves to /sdcard/x and returns false.
	 */
	private boolean isPathInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Sorts an error code into three results. 2 returns 2; 5, 201 and 209 return 0; everything
	 * else, including 205, 206, 3 and 999, returns 1. Callers drop the group for 0 and 2 (download
	 * also deletes its temp file for 0) and keep the group for 1.
	 */
	private int isRemovedByErrorCode(int code) {
		Log.d(TAG, "isRemovedByErrorCode errorCode:" + code);
		switch (code) {
			case 2:
				return 2;
			case 5:
			case 201:
			case 209:
				return 0;
		}
		return 1;
	}
	
	/**
	 * Returns the access_token value from an account given as a JSON string. A non-String account,
	 * malformed JSON or a missing key returns null, which upload and download reject as an invalid
	 * token.
	 */
	private String createAuCloudTokens(Object obj) {
		String token = null;
		
		if (obj==null) {
			return null;
		}
		
		if (obj instanceof String) {
			JSONObject jsonObj;
			String tempToken = (String) obj;
			try {
				jsonObj = new JSONObject(tempToken);
				if (jsonObj.has("access_token")) {
					token = (String) jsonObj.get("access_token");
				}
			} catch (JSONException e) {
				Log.d(TAG, e.toString());			
				e.printStackTrace();
				return null;
			}
	
			if (token == null) {
				return null;
			}
		} else {
			return null;
		}
		
		return token;
	}
	
	@Override
	void download(final Context context, final Message msg) {
	    Log.d(TAG, "download");
		Bundle extraBundle = msg.getData();
		extraBundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = (MsgObj) extraBundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;

		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}
		
		final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		if (token == null) {
			Log.e(TAG, "token == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}
		
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}
		
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		
		if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length()==0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
			// Set on the worker thread and read in onPostExecute, hence volatile. errorCode and
			// errorString stay 0 and null when the failure is a cancel, an unwritable folder or an
			// empty group.
			private volatile String msgId;
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected AuCloudTaskInfoGroup doInBackground(Void... params) {
				msgId = msgObj.getMsgId();
				if (msgId != null && msgId.length() > 0) {
					// A cancel that came before the work started avoids all network calls.
					if (isInCancelList(msgId)) {
						Log.e(TAG, "cancel task!!");
						return null;
					}
				}
				if (DBG) Log.d(TAG, "download(), start at = " + System.currentTimeMillis());
				AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG) Log.d(TAG, "download appName:" + msgObj.getAppName() + 
				                 ", appType:" + newGroup.getAppType() +
				                 ", isShowNotification:" + msgObj.isShowNotificationBar() +
				                 ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() +
				                 ", msgObj.getNetType():" + msgObj.getNetType());
				
				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();

				long groupSize = 0;
				
				// Each task's relative destination is appended to this folder path.
				String fullPath = copyDir.getFullPath();
				
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}

				try {
					ArrayList<AuCloudTaskInfo> taskList = null;
					// An empty prefix makes each relative destination start with "/" followed by
					// the remote title.
					taskList = expandFiles(token, copyfile, "", newGroup);
					if (taskList != null) {
						for (AuCloudTaskInfo taskInfo : taskList) {
							// "/sdcard/Dl" plus "/IMG.jpg" gives "/sdcard/Dl/IMG.jpg". Remote
							// titles can hold path segments such as "..", so any result that
							// resolves outside the folder is skipped and does not become a task.
							String dstPath = fullPath + taskInfo.getDstPath();
							if (!isPathInsideFolder(fullPath, dstPath)) {
								Log.e(TAG, "download, destination is outside of target folder: " + dstPath);
								continue;
							}
							taskInfo.setDstPath(dstPath);
							// The temp file is the destination plus "_", the current time as
							// HHmmss, and ".tmp": /sdcard/Dl/IMG.jpg at 14:03:09 gives
							// /sdcard/Dl/IMG.jpg_140309.tmp.
							SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
	    					String time = sdf1.format(new Date());
				    		String subFileName1 = time.replaceAll(":", "");
							taskInfo.setTmpPath(taskInfo.dstPath + "_" + subFileName1 + ".tmp");
							taskInfo.setReplyto(replyto);
							taskInfo.setCopyDir(copyDir);
							taskInfo.setCopyfile(copyfile);
							taskInfo.setMsgId(msgId);
							taskInfo.setMsgObj(msgObj);
							newGroup.addTask(taskInfo);
							// The group size is the sum of the sizes the tasks carry at this
							// point.
							groupSize +=  taskInfo.getSize();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					errorCode = 206;
					errorString = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				}
				Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount());
				
				// Checked again because the expansion above can take many network calls, during
				// which a cancel may arrive.
				if (msgId != null && msgId.length() > 0) {
					if (isInCancelList(msgId)) {
						Log.e(TAG, "11 cancel task!!");
						return null;
					}
				}
				if (newGroup.getCount() > 0) {
					// The card check uses the first child's destination, since downloads write
					// there.
					if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
						Log.e(TAG, "download, external sdcard is Removed!");
				    	return null;
				    }
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(groupSize);

					writeTaskToDB(newGroup);
				    writeGroupToDB(newGroup);
					return newGroup;
				} 
				return null;
			}

			@Override
			protected void onPostExecute(final AuCloudTaskInfoGroup result) {
				// The message id is taken off the cancel list once it has been seen, so a later
				// request with the same id is not dropped.
				if (result == null) {
					Log.e(TAG, "download, result is null");
					if (msgId != null && msgId.length() > 0) {
						if (isInCancelList(msgId)) {
							if (DBG) Log.d(TAG, "onPostExecute cancel msgId:"+msgId);
							synchronized (canceList) { canceList.remove(msgId); }
						}
					}
					sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
				} else {
					String accountName = result.getAccountName();
					Context ctx = result.getContext();
					// An account removed while the group was built leads to deleting the saved
					// rows on the add executor and an error reply.
					if (isLoginAccountRemoved(ctx, accountName)){
						mAddTaskExecutor.execute(new Runnable() {

							@Override
							public void run() {
								String groupUUID = result.getUuid();
								removeGroupFomeDbByUUID(groupUUID);
								removeTaskByGroupUUId(groupUUID);
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
						return;
					}
					// A cancel that arrived between saving and now deletes the saved group and
					// replies with the stored error values.
					if (msgId != null && msgId.length() > 0) {
						if (isInCancelList(msgId)) {
							if (DBG) Log.d(TAG, "onPostExecute cancel task!!");
							synchronized (canceList) { canceList.remove(msgId); }
							mAddTaskExecutor.execute(new Runnable() {

								@Override
								public void run() {
									String groupUUID = result.getUuid();
									removeGroupFomeDbByUUID(groupUUID);
									removeTaskByGroupUUId(groupUUID);
								}
							});
							sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
							return;
						}
					}
					// Queue emptiness is sampled before the new group is added. A download starts
					// immediately only if its queue was empty beforehand and no task is running;
					// otherwise the group just waits in line.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
					Log.d(TAG, "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					} else {
						mTaskInfoGroupsList.add(result);
					}
					// Starts at once only when the general queue was empty before, now holds
					// groups and no task is running; a paused first task is only announced.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0 && (mCurTask == null || !mCurTask.isRunning())) {

						mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);	
						if (!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask, msgObj);
						} else {
							mCurTask.setStatus(3, true);
						}
						
					} else if (bShouldRun_onlyWifi &&  mOnlyWifiGroupsList.size() > 0 && (mCurTask == null || !mCurTask.isRunning())){
						
						mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);	
						if (!mCurTask.isPause()) {
							// A Wi-Fi-only group starts only while Wi-Fi is connected; otherwise
							// it becomes current without running and a toast is shown.
							if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
								executeDownLoadTask(mCurTask, msgObj);
							} else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						} else {
							mCurTask.setStatus(3, true);
						}
						
					} else {
						Log.d(TAG, "download add new task");
						// State 7 is sent for the queued group's current task, then an errored
						// current task is retried with a toast, or a paused one announced again.
						sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
						if(mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask, true);
						}else if(mCurTask != null && mCurTask.taskInfo.status == 3){
							mCurTask.setStatus(3, true);
						}
						
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
		return;
	}
	
	/**
	 * Determine if the account in the Cloud have been removed.
	 * @param ctx
	 * @param accountName
	 * @return true if account is removed else false
	 */
	private boolean isLoginAccountRemoved(Context ctx, String accountName) {
		// Treats an empty name, an empty account list or a name not in the list as removed; only
		// an exact match counts as present.
		if (accountName == null || accountName.length()==0){
			return true;
		}
		TokenUtils tu = TokenUtils.getInstance(ctx);	
		String[] aucloudAccountList = tu.getAccountNamesByType("com.teltario.account.aucloud");
		if (aucloudAccountList == null || aucloudAccountList.length == 0) {
			if(DBG) Log.d(TAG,"isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
			return true;
		}
		if(DBG) Log.d(TAG,"isLoginAccountRemoved aucloudAccountList");
		
		for(int i = 0; i<aucloudAccountList.length; i++) {
			if (accountName.equals(aucloudAccountList[i])){
			    return false;
			}
		}
		
		return true;
	}

    /**
     * Prepares one download task. An empty destination fails with error 104 and drops the group; a
     * removed card sends state 2 and drops the group. A directory task finishes as soon as the
     * folder exists. A file is taken from the local cache when possible, otherwise downloaded.
     */
    private void executeDownLoadTask(final AuCloudIOTask task , MsgObj response) {
        String tmpFolderPath = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + tmpFolderPath);
        }
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        }
        if (tmpFolderPath == null || tmpFolderPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (isExternalSdcardRemoved(task.context, tmpFolderPath)) {
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File tmpFolderFile = new File(tmpFolderPath);
        String folderPath = tmpFolderFile.getParent();
        File tmpPathFolder = new File(folderPath);
        if (!tmpPathFolder.exists()) {
            // Creates the parent folder of the destination, so the temp file beside it can be
            // opened.
            tmpPathFolder.mkdirs();
        }

        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "  file.exists() = " + tmpFolderFile.exists());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!tmpFolderFile.exists()) {
                tmpFolderFile.mkdir();
            }
            // Directory tasks need no transfer, so they are marked done at once and the next child
            // starts.
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            task.setStatus(1, true);

            // setStatus does nothing for a cancelled task, so the check right after it keeps a
            // cancelled task from starting a transfer.
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // Look for a cached copy of the same server file before downloading
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath( task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            // No cache entry for this file id, modification time and storage type means a fresh
            // download.
            if (cacheData == null) {
                Log.d("AuCloud.java", "cacheData == null, begin to download");
                executeDownloadFile(task, response);
            } else {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                //file cache > 20M
                if (task.taskInfo.size > 20 * 1024 * 1024) {
                    executeDownLoad(task, response, cacheData);
                } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || new File(cacheData.cachePath).exists() == false) {
                    executeDownloadFile(task, response);
                } else {
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }
    }

    /**
     * Checks a cached file before reusing it: it is read in 256 KiB pieces through a SHA-512
     * digest, turned into hex, and compared with cacheData.md5. A match copies from the cache; a
     * missing path, read failure or mismatch downloads afresh.
     */
    private void executeDownLoad(final AuCloudIOTask task, final MsgObj response, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || new File(cacheData.cachePath).exists() == false) {
                }else{
                    Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);

                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)),messageDigest);
                        byte[] buf = new byte [256 * 1024];
                        // A read that returns 0 also ends the loop, like the end of the file.
                        while (dis.read(buf) > 0 ) {
                            if (isCancelled()) {
                                break;
                            }
                        }

                        buf = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(buf);

                        if (DBG) {
                            Log.d("AuCloud.java", "md5:" + md5);
                        }

                        } catch (NoSuchAlgorithmException e) {
                            Log.e("AuCloud.java", e.toString());
                        } catch (IOException e) {
                            Log.e("AuCloud.java", e.toString());
                        } catch (Exception e) {
                            Log.e("AuCloud.java", e.toString());
                        } finally {
                            try {
                                dis.close();
                            } catch (Exception e) {
                            }
                        }
                    // An empty or missing stored value never matches, so such entries always lead
                    // to a new download.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "executeDownLoad result:" + result);
                }
                // The handle is cleared first so cancel and pause don't act on a finished
                // operation.
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, response);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }

    /**
     * Downloads one remote file into the temp path with a GET. The response starts with a part
     * header whose second Content-Length gives the file size; the data after that header is
     * written to the temp file, trailer included, and the move step later cuts the trailer off.
     */
    private void executeDownloadFile(final AuCloudIOTask task, MsgObj response) {
        File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                InputStream is = null;
                RandomAccessFile raf = null;
                String METHOD_AUONE_PHOTOAPI_MEDIA_DOWNLOAD = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=";
                String uri = METHOD_AUONE_PHOTOAPI_MEDIA_DOWNLOAD + task.taskInfo.fileId;
                if (DBG) {
                    Log.d("AuCloud.java", "downloadOperation uri:" + uri);
                }
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Connection", "close");
                headers.put("Content-Type", "text/plain");
                headers.put("Authorization", "Bearer "+task.getGroup().token);
                HttpHelper helper = new HttpHelper();
                try {
                    HttpResponse response = helper.doGet(uri,headers);
                    // HTTP statuses other than 200 are mapped by transformDownloadErrorCode: 201
                    // becomes 2, so the group is dropped, while 404 becomes 999 and is retried.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        int errorCode = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java", "download fail, error code:" + errorCode);
                        this.errorCode = transformDownloadErrorCode(errorCode);
                        this.errorString = "exception code:" + this.errorCode;
                        return false;
                    }
                    is = response.getEntity().getContent();
                    if (is == null) {
                        Log.e("AuCloud.java", "download fail, response is null");
                        return false;
                    }
                    // "rw" opens the temp file at offset 0, so a retry writes over any earlier
                    // partial data from the start.
                    raf = new RandomAccessFile(constTmpFile, "rw");
                    // The body starts with a part header; the file size is the second Content-Length in it
                    StringBuffer headerBuf = new StringBuffer();
                    int bufferSize = 4096;
                    byte[]buf = new byte [bufferSize];
                    // Only the first read, up to 4096 bytes, is searched, so the part header must
                    // fit in it.
                    int n = is.read(buf, 0, bufferSize);
                    headerBuf.append(new String(buf, 0,n));
                    String isString = headerBuf.toString();
                    Log.d("AuCloud.java", "isString: "+isString);
                    int i = isString.indexOf("Content-Length");
                    // The search starts after the first match, so i2 is the second
                    // "Content-Length" in the text.
                    int i2 = isString.indexOf("Content-Length", i+("Content-Length:").length());
                    Log.d("AuCloud.java", "i1:"+i+", i2:"+i2);
                    String tmpString = isString.substring(i2);
                    int i3 = tmpString.indexOf("\n");
                    // Expects the digits straight after the colon with CRLF at the end of the
                    // line: for "Content-Length:5000\r\n", i3 is 20, the index of the LF, and
                    // substring(15, 19) is "5000". A space after the colon would make parseLong
                    // throw, which ends in error 999.
                    String tmpString2 = tmpString.substring(("Content-Length:").length(), i3-1);
                    Log.d("AuCloud.java", "sizeString: "+tmpString2);
                    long tmpfileSize = Long.parseLong(tmpString2);
                    task.taskInfo.setSize(tmpfileSize);
                    // The size is shifted down by 10 bits, from bytes to KiB, before it is
                    // compared with the free space; a larger size fails with error 3.
                    if ((tmpfileSize>>10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("AuCloud.java", "executeDownloadFile insufficient storage");
                        this.errorCode = 3;
                        this.errorString = "insufficient storage";
                        return false;
                    }
                    // i2 + i3 is the LF ending the length line; the +3 skips that LF and the CRLF
                    // of the empty line after it. With i2 = 100 and i3 = 20, data starts at byte
                    // 123 of the first read.
                    int writeindex = i2+i3+3;
                    raf.write(buf, writeindex, n-writeindex);
                    long total = n - writeindex;
                    int length = -1;
                    byte[] tmpbuf = new byte[32*1024];
                    while( (length = is.read(tmpbuf,0,tmpbuf.length)) > 0){
                       raf.write(tmpbuf, 0,  length);
                       total += length;
                       // Bytes beyond the parsed size, such as the trailing boundary, are written
                       // but not published, so progress never goes past 100%.
                       if (total <= task.taskInfo.size) {
                          publishProgress(total, task.taskInfo.size);
                       }
                         if (isCancelled()) {
                            break;
                         }
                    }
                } catch (IOException e) {
                    // I/O errors become 206 and everything else 999. Both map to result 1 in
                    // isRemovedByErrorCode, so they are retried.
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    this.errorCode = 206;
                    this.errorString = "IOException";
                    return false;
                } catch (Exception e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    this.errorCode = 999;
                    this.errorString = "Exception";
                    return false;
                } finally {
                    helper.shutDown();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                        }
                    }
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                // The value is also stored in mCurTask's task info, which is what pause and the
                // unfinished-task reports read.
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // Same throttle as the upload: report when progress has moved by more than 1% of
                // the size or 512 KiB.
                if ((curProcess - lastProcess) > values[1] * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                // A cancelled download starts its next run with a fresh retry count.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }


            @Override
            protected void onPostExecute(final Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }

                // Cleared before the cancel and pause checks, so a later cancel does not touch a
                // finished operation.
                task.downloadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File constFile = new File(task.taskInfo.getDstPath());
                    String folderPath = constFile.getParent();
                    File tmpPathFolder = new File(folderPath);
                    if (!tmpPathFolder.exists()) {
                        tmpPathFolder.mkdirs();
                    }
                    // The temp file is only moved after the destination's parent folder exists
                    // again, since it may have been deleted meanwhile.
                    executeMoveTask(task, constTmpFile, constFile);
                } else if(isRemovedByErrorCode(errorCode) == 0) {
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    boolean isSuccess = ((new File(task.taskInfo.getTmpPath())).delete());
                    if(DBG) Log.d("AuCloud.java", "isSuccess:"+isSuccess);
                    removeGroupAndStartNewOne(task.getGroup());
                } else if(isRemovedByErrorCode(errorCode) == 2) {
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                } else {
                    // Other errors are retried while the network is up, through resume on the
                    // current task: status 6 is stored without a notification, and resume sets
                    // status 4 and runs the task again. The count grows by one per failure, so the
                    // 101st failure in a row, or a failure while offline, is reported with status
                    // 6 instead.
                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                    if (DBG) {
                        Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter+" mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                    }
                    if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                        task.setStatus(6, false);
                        resume(mCurTask.taskInfo.taskId);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }

        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);

    }

    /**
     * Moves a finished download from its temp file to the destination. If the name is taken, the
     * next free name is chosen and the matching entries in the request's file list are renamed so
     * the reply shows the final name. On success the file is saved in the cache, marked done and
     * the next child starts; on failure error 206 is set and the group stays.
     */
    private void executeMoveTask(AuCloudIOTask task, File srcFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            File destFile;
            volatile int errorCode;
            volatile String errorString;

            @Override
            protected Boolean doInBackground(File... files) {
                destFile = files[0];
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    // getNextAvailableFileName is applied again until a name is found that does
                    // not exist.
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj[] arrayOfFileObj = task.taskInfo.getCopyfile();
                    if (arrayOfFileObj != null) {
                        for (MsgObj.FileObj localFileObj : arrayOfFileObj) {
                            if (localFileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG)
                                    Log.d("AuCloud.java", "executeMoveTask equals");
                                localFileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(arrayOfFileObj);
                    }
                }
                // The task's destination is changed before the copy, so it points at the chosen
                // name even if the copy fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                if (AuCloud.this.copyAuCloudFile(srcFile, destFile))
                    return true;
                errorCode = 206;
                errorString = "copy error!";
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  oriFilePath = " + srcFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                if (task.isCancel() || task.isPause())
                    return;
                if (DBG)
                    Log.d("AuCloud.java", "executeMoveTask result:" + result);
                if (result.booleanValue()) {
                    // The cache entry is saved under the original file name before the task's file
                    // name changes to the one on disk.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    AuCloud.this.startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new File[]{dstFile});
    }

    /**
     * Copies the temp file to the destination minus its last boundaryLen bytes, then deletes the
     * temp file. The result is true when the copy succeeded, even if the delete failed.
     */
    private boolean copyAuCloudFile(File srcFile, File dstFile) {
        // length of the multipart boundary trailer that is cut off the end of the file
        int boundaryLen = "\r\n".length() * 2 + "--".length() * 2 + "__boundary_au_smart_cloud__".length();
        // boundaryLen is 2 * 2 + 2 * 2 + 27 = 35 bytes, so a 1,000,035-byte temp file gives a
        // 1,000,000-byte result.
        boolean success = false;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            long len = srcFile.length();
            if (DBG)
                Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + dstFile.length());
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            byte[] buffer = new byte[8192];
            int i = 0;
            long count = 0;
            while ((i = in.read(buffer)) != -1) {
                count += i;
                // Once the running count plus 35 passes the file length, only the part before the
                // trailer is written. With a length of 8200, the first read of 8192 writes 8165
                // bytes and the second read of 8 writes nothing, for 8200 - 35 in total.
                if (count + boundaryLen > len) {
                    int diff = (int) (count + boundaryLen - len);
                    if (DBG)
                        Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
                    if (i - diff > 0)
                        out.write(buffer, 0, i - diff);
                } else {
                    out.write(buffer, 0, i);
                }
            }
            out.flush();
            if (DBG)
                Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + dstFile.length());
            // The temp file is deleted only after the output has been flushed.
            boolean isSuccess = srcFile.delete();
            if (DBG)
                Log.d("AuCloud.java", String.format("copyFile isSuccess:%s", new Object[]{Boolean.valueOf(isSuccess)}));
            success = true;
        } catch (IOException localIOException) {
            Log.e("AuCloud.java", String.format("IOException:%s", new Object[]{localIOException.toString()}));
        } catch (Exception e) {
            Log.e("AuCloud.java", String.format("Exception:%s", new Object[]{e.toString()}));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeException) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeException) {
                }
            }
        }
        return success;
    }

    /**
     * Copies the cached file at filePath to the task's destination with a stream copy that
     * reports progress; the cached file stays. Error codes set here: 3 for insufficient
     * storage, 104 when a file cannot be opened, 206 for I/O errors, 999 for anything else.
     */
    private void executeCopyTask(AuCloudIOTask task, String filePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            volatile int errorCode;
            volatile String errorString;
            private long curProcess = 0L;
            private long lastProcess = 0L;

            protected Boolean doInBackground(Void... arg0) {
                boolean success = false;
                long srcSize = 0L;
                File sourceFile = new File(filePath);
                File targetFile = new File(task.taskInfo.getDstPath());
                // Size in KiB for the space check: 3,000,000 bytes gives 2929.
                srcSize = sourceFile.length() >> 10;
                long availSize = AuCloud.this.getAvailSpace(task.context, task.taskInfo.dstPath);
                if (srcSize > availSize) {
                    Log.e("AuCloud.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return Boolean.valueOf(success);
                }
                // Name clashes are settled in the same way as in executeMoveTask, including
                // renaming the entries in the request's file list.
                if (targetFile.exists()) {
                    targetFile = new File(FileUtility.getNextAvailableFileName(targetFile.getAbsolutePath()));
                    while (targetFile.exists())
                        targetFile = new File(FileUtility.getNextAvailableFileName(targetFile.getAbsolutePath()));
                    Log.d("AuCloud.java", String.format("executeMoveTask dstFile.getName():%s", targetFile.getName()));
                    MsgObj.FileObj[] arrayOfFileObj = task.taskInfo.getCopyfile();
                    if (arrayOfFileObj != null) {
                        for (MsgObj.FileObj localFileObj : arrayOfFileObj) {
                            if (localFileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG)
                                    Log.d("AuCloud.java", "executeMoveTask equals");
                                localFileObj.setFileName(targetFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(arrayOfFileObj);
                    }
                }

                // Destination and file name are updated before copying, so the reply and the cache
                // use the name actually written.
                task.taskInfo.setDstPath(targetFile.getAbsolutePath());
                task.taskInfo.setFileName(targetFile.getName());

                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(sourceFile));
                    out = new BufferedOutputStream(new FileOutputStream(targetFile));
                    byte[] buffer = new byte[4096];
                    int i = 0;
                    long count = 0;
                    long len = sourceFile.length();
                    // Progress is published after every 4 KiB write; a cancel stops the loop after
                    // the current write.
                    while ((i = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, i);
                        count += i;
                        publishProgress(new Long[]{Long.valueOf(count), Long.valueOf(len)});
                    }
                    out.flush();
                    success = true;
                } catch (FileNotFoundException localFileNotFoundException) {
                    Log.e("AuCloud.java", localFileNotFoundException.toString());
                    errorCode = 104;
                    errorString = localFileNotFoundException.getMessage();
                } catch (IOException localIOException) {
                    Log.e("AuCloud.java", localIOException.toString());
                    errorCode = 206;
                    errorString = localIOException.getMessage();
                } catch (Exception e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception closeException) {
                        }
                    }
                    if (out != null)
                        try {
                            out.close();
                        } catch (Exception closeException) {
                        }
                }
                return success;
            }

            protected void onProgressUpdate(Long[] values) {
                if ((task.isCancel()) || (task.isPause()))
                    return;
                this.curProcess = values[0].longValue();
                if (DBG)
                    Log.d("AuCloud.java", "executeCopyTask curProcess:" + this.curProcess + " values[1]:" + values[1]);
                // Progress is stored before the throttle, so a pause saves the real position.
                task.taskInfo.progress = this.curProcess;
                // report only after 1% of the size or 512 KB have been copied since the last report
                if (this.curProcess - this.lastProcess > values[1].longValue() * 0.01D || this.curProcess - this.lastProcess > 524288L) {
                    sendOnTaskProcess(task.taskInfo, values[1].longValue(), this.curProcess);
                    this.lastProcess = this.curProcess;
                }
            }

            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + filePath);
                    Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared first so cancel and pause skip a finished copy.
                task.copyOperation = null;
                if ((task.isCancel()) || (task.isPause()))
                    return;
                if (result.booleanValue()) {
                    // Sends a final size/size report, because the throttled updates may stop short
                    // of 100%.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    AuCloud.this.startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(this.errorCode);
                    task.taskInfo.setErrorMsg(this.errorString);
                    // A failed copy keeps its group and becomes an errored current task, which a
                    // later request retries.
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Posted to the main thread, where the queues and mCurTask are changed. An idle current task
     * that is neither cancelled nor paused is run again, and its retry count is reset so the
     * download gets a fresh 100 tries.
     */
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            public void run() {
                if (AuCloud.this.mCurTask != null && !AuCloud.this.mCurTask.isCancel() && !AuCloud.this.mCurTask.isPause() && !AuCloud.this.mCurTask.isRunning()) {
                    AuCloud.this.mCurTask.taskInfo.setTryCounter(0);
                    AuCloud.this.executeTask(AuCloud.this.mCurTask, false);
                }
            }
        });
    }

    /**
     * Removes the queued groups of accounts that are no longer logged in. With no accounts at all,
     * every group is removed and nothing new starts. Otherwise only groups whose account name is
     * not listed are removed, and if that cancelled the current task, the head of the general
     * queue, or else of the Wi-Fi queue, starts. Exceptions are logged and swallowed.
     */
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            String[] loginAccounts = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.aucloud");
            int groupSize = mTaskInfoGroupsList.size();
            int wifiGroupSize = mOnlyWifiGroupsList.size();
            if (loginAccounts == null || loginAccounts.length == 0) {
                if (groupSize > 0 || wifiGroupSize > 0) {
                    if (mCurTask != null) {
                        mCurTask.cancel();
                        // A cancelled download also loses its temp file; an upload has none to
                        // delete.
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempFile.delete();
                            if (DBG)
                                Log.d("AuCloud.java", String.format("isSuccess:%s", isSuccess));
                        }
                    }
                    if (groupSize > 0)
                        for (int i = groupSize - 1; i >= 0; i--) {
                            AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                            // Each removed group's current task is announced with state 2 before
                            // its rows are deleted.
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    if (wifiGroupSize > 0) {
                        for (int i = wifiGroupSize - 1; i >= 0; i--) {
                            AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    }
                }
            } else {
                // Sampled before any removal, so only a cancel caused here starts another task.
                boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
                if (groupSize > 0) {
                    for (int i = groupSize - 1; i >= 0; i--) {
                        AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                        String groupAccountName = group.getAccountName();
                        boolean isContains = isContainsAccountName(loginAccounts, groupAccountName);
                        if (isContains) {
                            if (DBG) {
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount contains accountName:%s", new Object[]{groupAccountName}));
                            }
                        } else {
                            if (DBG)
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount not contains, begin to remove %s", new Object[]{groupAccountName}));
                            // The current task is compared by its group's account name, so every
                            // group of that account is treated alike.
                            if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAccountName)) {
                                if (DBG)
                                    Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempFile.delete();
                                    if (DBG)
                                        Log.d("AuCloud.java", String.format("isSuccess:%s", isSuccess));
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    }
                }
                if (wifiGroupSize > 0) {
                    for (int i = wifiGroupSize - 1; i >= 0; i--) {
                        AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
                        String groupAccountName = group.getAccountName();
                        boolean isContains = isContainsAccountName(loginAccounts, groupAccountName);
                        if (isContains) {
                            if (DBG) {
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount contains accountName:%s", new Object[]{groupAccountName}));
                            }
                        } else {
                            if (DBG)
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount not contains, begin to remove %s", new Object[]{groupAccountName}));
                            if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAccountName)) {
                                if (DBG)
                                    Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempFile.delete();
                                    if (DBG)
                                        Log.d("AuCloud.java", String.format("isSuccess:%s", isSuccess));
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    }
                }
                if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
                    AuCloudTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
                            : (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
                    if (next == null) {
                        mCurTask = null;
                    } else {
                        mCurTask = new AuCloudIOTask(next.getContext(), (AuCloudTaskInfo) next.currentTask());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AuCloud.java", String.format("cancelAllTaskByLoginAccount Exception:%s", new Object[]{e.toString()}));
        }
    }

    /**
     * A plain exact-match scan; accountName must not be null, since equals is called on it.
     */
    private boolean isContainsAccountName(String[] accountNames, String accountName) {
        for (int i = 0; i < accountNames.length; i++) {
            if (accountName.equals(accountNames[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context host, ArrayList<String> mRemovedSdcardList) {
        if (DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] start ------");
        boolean isStartNewTask = false;

        if (DBG) {
            Log.d("AuCloud.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());

            } else
                Log.d("AuCloud.java", "  mCurTask = null");

        }
        if (mTaskInfoGroupsList.size() > 0) {
            int i = 0;
            // After a removal the index is not advanced, because removeGroup shifts the list: with
            // [G0, G1, G2], removing G1 at index 1 brings G2 to index 1, which is checked next.
            while (i < mTaskInfoGroupsList.size()) {
                AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) { //should remove mCurTask
                        if (DBG) {
                            Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        // A cancelled download also loses its temp file.
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if (DBG) {
                                Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                            }
                        }

                        isStartNewTask = true;
                    }

                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    continue;
                } else {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
                i++;
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            int i = 0;
            while (i < mOnlyWifiGroupsList.size()) {
                AuCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) { //should remove mCurTask
                        if (DBG) {
                            Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if (DBG) {
                                Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                            }
                        }

                        isStartNewTask = true;
                    }

                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    continue;
                } else {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
                i++;
            }
        }

        if (DBG) {
            Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // The new current task comes from the general queue when it has groups, even if the
        // removed group was Wi-Fi-only.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask == true) {
                AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo) group.currentTask());
                if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) Log.d("AuCloud.java", "don't need to start new task!");
            }
        } else {
            if (mOnlyWifiGroupsList.size() > 0) {
                if (isStartNewTask == true) {
                    AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(0);
                    mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo) group.currentTask());
                    if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                    if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                } else {
                    if (DBG) Log.d("AuCloud.java", "don't need to start new task!");
                }
            } else {
                // Both queues are empty, so no task is current.
                mCurTask = null;
            }
        }
        if (DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] end ------");
    }

    @Override
    void cancel(String taskId) {
        if (DBG) Log.d("AuCloud.java", "----- [cancel] start ------");
        if (DBG) Log.d("AuCloud.java", "  taskId = " + taskId);

        boolean bFound = false;
        if (DBG) {
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());

            } else
                Log.d("AuCloud.java", "  mCurTask = null");
        }

        if (mTaskInfoGroupsList.size() > 0) {
            if (taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {   //find out which group this taskId is
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("AuCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        // Task ids are compared with equals, so the first matching child in queue
                        // order wins.
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel notify cancel action");
                            }
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);

                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
                            }
                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                    if (DBG) {
                                        Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                            // removeGroupAndStartNewOne also chooses and starts the next current
                            // task.
                            removeGroupAndStartNewOne((AuCloudTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroup");
                            }
                            // A queued group that is not current is only removed, and the running
                            // task is left alone.
                            removeGroup((AuCloudTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == false");
                        }
                    }
                }
            }
        }
        if (bFound == false && mOnlyWifiGroupsList.size() > 0) {
            if (taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {   //find out which group this taskId is
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel notify cancel action");
                            }
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);

                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
                            }
                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                    if (DBG) {
                                        Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            removeGroupAndStartNewOne((AuCloudTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroup");
                            }
                            removeGroup((AuCloudTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == false");
                        }
                    }
                }
            }
        }
        if (DBG) Log.d("AuCloud.java", "----- [cancel] end ------");
    }

    @Override
    void pause(String taskId) {
        if (DBG) Log.d("AuCloud.java", "----- [pause] start ------");
        if (DBG) Log.d("AuCloud.java", "  taskId = " + taskId);

        if (DBG) {
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else
                Log.d("AuCloud.java", "  mCurTask = null");
        }


        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) {
                Log.d("AuCloud.java", " @@ found @@ ");
            }

            mCurTask.pause();

            // A paused download is replaced by a copy with the cached flag cleared, placed at the
            // group's current index and wrapped in a new current task, so the old task's operation
            // handles are dropped.
            if (mCurTask.isDownLoadTask()) {
                //Put an uncached copy of the task info into its group
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo) mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                //Replace mCurTask with a new task built from the copy
                mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            //find it in the group
            if (mTaskInfoGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            // The new wrapper shares the group's task info, so the status change
                            // sticks to the queued task and is written to the database.
                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(3, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }

            if (bFound == false && mOnlyWifiGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(3, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
        }


        if (DBG) Log.d("AuCloud.java", "----- [pause] end ------");
    }

    @Override
    void resume(String taskId) {
        if (DBG) Log.d("AuCloud.java", "----- [resume] start ------");
        if (DBG) Log.d("AuCloud.java", "  taskId = " + taskId);

        if (DBG) {
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else
                Log.d("AuCloud.java", "  mCurTask = null");
        }

        // A running or cancelled current task is not restarted; the search below runs instead.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask, true);

        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {   //find out which group this taskId is
                        TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(4, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
            if (bFound == false && mOnlyWifiGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {   //find out which group this taskId is
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(4, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
        }

        if (DBG) Log.d("AuCloud.java", "----- [resume] end ------");
    }

    /**
     * Saves the task's status by task id. For status 6 and 3 it also saves progress and the upload
     * URL, which is what restoring from the database reads back. The second argument only appears
     * in the failure log.
     */
    private void updateTaskStatus(AuCloudIOTask task, int oldStatus) {
        if (mDBProvider != null) {
            String[] args = {
                    task.taskInfo.getTaskId()
            };
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);

            if (DBG) {
                Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }

            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) {
                    Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                }
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }

            int nDeleted = mDBProvider.update("aucloud_resume_table", values, "(task_id = ?)", args);
            if (nDeleted == 0) {
                Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + oldStatus);
            }
        }
    }

    /**
     * Inserts the group row, or updates it when a row with this uuid already exists.
     */
    private void writeGroupToDB(AuCloudTaskInfoGroup group) {
        if (DBG) Log.d("AuCloud.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {
            // check database have this item
            boolean isItemExists = false;
            Cursor mCursor = null;

            String gUuid = group.getUuid();
            String clause = "(group_uuid = ?)";
            String[] selArgs = {gUuid};

            mCursor = mDBProvider.query("aucloud_task_group_table",
                    ConstantValue.COLS_AUCLOUD_TASK_GROUP, clause, selArgs,
                    null, null, null);

            if (mCursor != null) {
                // One row is enough to choose update over insert.
                isItemExists = mCursor.moveToNext();
                if (mCursor != null)
                    mCursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            if (DBG) Log.d("AuCloud.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("AuCloud.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("AuCloud.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("AuCloud.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("AuCloud.java", "  group.getNetType() =" + group.getNetType());


            // A failed insert or update is logged and the method returns without further action.
            if (!isItemExists) {
                long lineID = mDBProvider.insert(
                        "aucloud_task_group_table", values);
                if (lineID < 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, insert db fail");
                    return ;
                }

            } else {
                int rowID = mDBProvider
                        .update("aucloud_task_group_table",
                                values, clause, selArgs);
                if (rowID == 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, update db fail");
                    return ;
                }
            }
        }


        if (DBG) Log.d("AuCloud.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per child in group order, all on one writable database, and stops at the
     * first failed insert, keeping the rows already written.
     */
    private void writeTaskToDB(AuCloudTaskInfoGroup group) {

        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return ;
            }
            for (int i = 0; i < group.getCount(); i++) {
                AuCloudTaskInfo cTask = (AuCloudTaskInfo) group.getChildAt(i);
                ContentValues values2 = new ContentValues();
                values2.put("task_id", cTask.taskId);
                values2.put("task_state", cTask.status);
                values2.put("task_type", cTask.taskType);
                values2.put("directory", cTask.isDirectory ? 1 : 0);
                values2.put("file_scr_path", cTask.srcPath);
                values2.put("file_tmp_path", cTask.tmpPath);
                values2.put("file_parent_path", cTask.getParentPath());
                values2.put("file_size", cTask.size);
                values2.put("file_name", cTask.fileName);
                values2.put("file_id", cTask.fileId);
                values2.put("task_group_uuid", cTask.getGroup().getUuid());
                values2.put("task_msg_id", cTask.msgId);
                values2.put("task_progress", cTask.progress);
                values2.put("task_upload_url", cTask.uploadUrl);
                values2.put("file_dst_path", cTask.dstPath);
                long lineID = mDBProvider.insert(db,
                        "aucloud_resume_table", values2);
                if (lineID < 0) {
                    Log.e("AuCloud.java", "insert db fail");
                    return ;
                }
            }


        }
    }

    /**
     * Deletes by row id; used for rows whose uuid is empty and so can't be matched by uuid.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {

            String clause = "(_id = ?)";
            String[] selectArgs = {
                    "" + id
            };

            int lines = mDBProvider.delete("aucloud_task_group_table", clause, selectArgs);
            if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID for " + uuid);
        if (mDBProvider != null) {

            String clause = "(group_uuid = ?)";
            String[] selectArgs = {
                    uuid
            };

            int lines = mDBProvider.delete("aucloud_task_group_table", clause, selectArgs);
            if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every task row of a group; it has to go together with the group row deletion.
     */
    private void removeTaskByGroupUUId(String uuid) {
        if (DBG) Log.d("AuCloud.java", "removeTaskByGroupId for " + uuid);
        if (mDBProvider != null) {

            String clause = "(task_group_uuid = ?)";
            String[] selectArgs = {
                    uuid
            };

            int lines = mDBProvider.delete("aucloud_resume_table", clause, selectArgs);
            if (DBG) Log.d("AuCloud.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds the saved groups. Columns are read by position, so the order of
     * ConstantValue.COLS_AUCLOUD_TASK_GROUP must match indexes 0 to 7. Rows without uuid or token,
     * and groups with no tasks left, are collected, then deleted by row id along with their task
     * rows. Notification and thumbnail settings are not restored, so restored groups keep their
     * defaults.
     */
    private ArrayList<AuCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<AuCloudTaskInfoGroup> listGroup = new ArrayList<AuCloudTaskInfoGroup>();

        if (mDBProvider != null) {
            Cursor mTaskCursor = mDBProvider.query("aucloud_task_group_table",
                    ConstantValue.COLS_AUCLOUD_TASK_GROUP, null, null, null,
                    null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidUUID = new ArrayList<String>();
            if (mTaskCursor != null) {
                while (mTaskCursor.moveToNext()) {
                    int groupId = mTaskCursor.getInt(0);

                    String groupUuid = mTaskCursor.getString(1);
                    String token = mTaskCursor.getString(2);
                    long totalSize = mTaskCursor.getLong(3);
                    String appName = mTaskCursor.getString(4);
                    int appType = mTaskCursor.getInt(5);
                    int netType = mTaskCursor.getInt(6);
                    String accountName = mTaskCursor.getString(7);

                    if ((groupUuid == null || groupUuid.length() == 0)
                            || (token == null || token.length() == 0)) {
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(groupId);
                        invalidUUID.add(groupUuid);
                        continue;
                    }
                   
                    AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, groupUuid, token);
                    newGroup.setTotalFileSize(totalSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    readTaskFromDB(newGroup);
                    // A group emptied by a cancelled task, or with no task rows, is dropped here.
                    if (newGroup.getCount() > 0) {
                        listGroup.add(newGroup);
                    } else {
                        invalidGroups.add(groupId);
                        invalidUUID.add(groupUuid);
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (mTaskCursor != null) {
                mTaskCursor.close();
            }

            if (DBG) Log.d("AuCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i ++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidUUID.get(i);
                    if (DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return listGroup;
    }

    /**
     * Loads a group's task rows by position in ConstantValue.COLS_AUCLOUD. A cancelled row (status
     * 2) empties the whole group and stops. Completed rows (status 5) are counted: with rows of
     * status 5, 5, 1, where the first is a directory and the second a 300-byte file, progressIndex
     * is 2 and progressSize 300. The count marks the first unfinished task only when completed
     * rows come first in cursor order.
     */
    private void readTaskFromDB(AuCloudTaskInfoGroup group) {

        long progressSize = 0;
        int progressIndex = 0;
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0 ) {
            String[] selArgs = {group.getUuid()};
            String clause = "(task_group_uuid = ?)";
            Cursor mTaskCursor = mDBProvider.query("aucloud_resume_table", ConstantValue.COLS_AUCLOUD,
                    clause, selArgs, null, null, null);

            if (mTaskCursor != null) {
                while (mTaskCursor.moveToNext()) {
                    int taskType = mTaskCursor.getInt(3);
                    AuCloudTaskInfo childTask = new AuCloudTaskInfo(taskType, group);
                    childTask.taskId = (mTaskCursor.getString(1));
                    childTask.status = mTaskCursor.getInt(2);

                    childTask.isDirectory = (mTaskCursor.getInt(4) != 0);
                    childTask.srcPath = (mTaskCursor.getString(5));
                    childTask.tmpPath = mTaskCursor.getString(6);
                    childTask.parentPath = mTaskCursor.getString(7);
                    childTask.dstPath = mTaskCursor.getString(8);
                    childTask.size = mTaskCursor.getLong(9);
                    childTask.fileName = (mTaskCursor.getString(10));
                    childTask.fileId = mTaskCursor.getString(11);
                    childTask.msgId = (mTaskCursor.getString(13));
                    childTask.progress = mTaskCursor.getLong(14);
                    childTask.uploadUrl = mTaskCursor.getString(15);

                    if (DBG) Log.d("AuCloud.java", "----- [readTaskFromDB]  start ------");
                    if (DBG) Log.d("AuCloud.java", "  fileName = " + childTask.getFileName());
                    if (DBG) Log.d("AuCloud.java", "  status = " + childTask.getStatus());
                    if (DBG) Log.d("AuCloud.java", "----- [readTaskFromDB]  end ------");

                    // a canceled task drops the whole group
                    if (childTask.status == 2) {
                        if (DBG) Log.w("AuCloud.java", "group is canceled");
                        // The group is emptied and the cursor closed, so the caller sees a count
                        // of 0 and deletes the group's rows.
                        group.removeAll();
                        mTaskCursor.close();
                        return;
                    }
                    // completed tasks count toward the group progress
                    if (childTask.status == 5) {
                        progressIndex++;
                        if (!childTask.isDirectory())
                            progressSize += childTask.getSize();
                    }
                    group.addTask(childTask);
                }
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) Log.d("AuCloud.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
            }

            if (mTaskCursor != null) {
                mTaskCursor.close();
            }
            }
        }

    /**
     * Task info for this cloud. It adds the parent path that updateDirectory matches, the cached
     * flag set when a file comes from the local cache, and the upload URL that is saved with
     * status and progress.
     */
    final class AuCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private boolean cached = false;
        private String uploadUrl = null;

        public AuCloudTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, AuCloud.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        @Override
        protected Object clone() {

            AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(this
                    .getTaskType(), this.getGroup());
            newTaskInfo.taskId = this.taskId;
            newTaskInfo.fileName = this.fileName;
            newTaskInfo.srcPath = this.srcPath;
            newTaskInfo.tmpPath = this.tmpPath;
            newTaskInfo.dstPath = this.dstPath;
            newTaskInfo.progress = this.progress;
            newTaskInfo.size = this.size;
            newTaskInfo.isDirectory = this.isDirectory;
            newTaskInfo.lastModifidTime = this.lastModifidTime;
            newTaskInfo.status = this.status;
            newTaskInfo.errorMsg = this.errorMsg;

            newTaskInfo.parentPath = this.parentPath;
            newTaskInfo.fileId = this.fileId;
            newTaskInfo.cached = this.cached;
            newTaskInfo.msgObj = this.msgObj;
            newTaskInfo.replyto = this.replyto;

            newTaskInfo.copyDir = this.copyDir;
            newTaskInfo.copyfile = this.copyfile;
            newTaskInfo.msgId = this.msgId;
            newTaskInfo.uploadUrl = this.uploadUrl;
            return newTaskInfo;
        }

    }

    /**
     * Wraps one task info with the handles of the AsyncTasks working for it, so cancel and pause
     * can stop whichever is set. Several wrappers can share one task info, because pause and
     * resume build short-lived ones to change a queued task's status.
     */
    class AuCloudIOTask {
        Context context;
        AuCloudTaskInfo taskInfo;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;

        AuCloudIOTask(Context context, AuCloudTaskInfo info) {
            this.context = context;
            this.taskInfo = info;
        }


    public AuCloudTaskInfoGroup getGroup() {
        return (AuCloudTaskInfoGroup) taskInfo.getGroup();
    }

    /**
     * Cancel is final: once status 2 is set, later calls return at once. A real change updates
     * memory at once, saves it on the add executor and notifies when asked. An unchanged status 3
     * with callback only notifies again, which the start logic uses to re-announce paused tasks.
     */
    void setStatus(final int status, boolean callback) {
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus start ------");
        if (DBG) Log.d("AuCloud.java", "  fileName    = " + taskInfo.getFileName());
        if (DBG) Log.d("AuCloud.java", "  last status = " + taskInfo.getStatus());
        if (DBG) Log.d("AuCloud.java", "  new  status = " + status);
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus end ------");
        if (isCancel()) {
            return ;
        }
        if (taskInfo.getStatus() != status) {
                taskInfo.setStatus(status);
                // Because the database write is queued, it lands after any earlier inserts for the
                // same group.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(AuCloudIOTask.this, status);
                    }
                });

                if (callback)
                    sendOnTaskStateChanged(this.taskInfo, status);
            } else if (taskInfo.getStatus() == 3
                        && callback) {
                sendOnTaskStateChanged(this.taskInfo, status);
        }
    }

    boolean isCancel() {
        return taskInfo.getStatus() == 2;
    }

    boolean isPause() {
        return taskInfo.getStatus() == 3;
    }

    boolean isRunning() {
        return taskInfo.isRunning();
    }

    boolean isDownLoadTask() {
        return taskInfo.isDownLoadType() ;
    }

    boolean isUpLoadTask() {
        return taskInfo.isUpLoadingType();
    }

    /**
     * Stops the operations a running task has, interrupting their threads with cancel(true) so
     * onPostExecute does not run for them, then sets status 2. A task that is not running is only
     * marked cancelled.
     */
    void cancel() {
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel start ------");
        if (DBG) Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
        if (DBG) Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
        if (DBG) Log.d("AuCloud.java", "  isRunning() = " + isRunning());
        if (DBG) Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask()
                + " downloadOperation = " + downloadOperation);
        if (DBG) Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask()
                + " uploadOperation   = " + uploadOperation);
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel end ------");

        // A download can be in any of its four phases, so each handle that is set is cancelled; an
        // upload has one.
        if (isRunning()) {
            if (isDownLoadTask()) {
                if (getModifiedTimeOperation != null) {
                    getModifiedTimeOperation.cancel(true);
                    getModifiedTimeOperation = null;
                }
                if (downloadOperation != null) {
                    downloadOperation.cancel(true);
                    downloadOperation = null;
                }

                if (copyOperation != null) {
                    copyOperation.cancel(true);
                    copyOperation = null;
                }

                if (executeDownloadOperation != null) {
                    executeDownloadOperation.cancel(true);
                    executeDownloadOperation = null;
                }
            } else if (isUpLoadTask() && uploadOperation != null) {
                uploadOperation.cancel(true);
                uploadOperation = null;
            }
        }
        setStatus(2, true);
    }

    /**
     * Acts only on a running task or one with status 0. It stops the operations in the same way as
     * cancel, then sets status 3 with a notification, which also saves the progress.
     */
    void pause() {
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] pause start ------");
        if (DBG) Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
        if (DBG) Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
        if (DBG) Log.d("AuCloud.java", "  progress = " + taskInfo.getProgress());
        if (DBG) Log.d("AuCloud.java", "  isRunning() = " + isRunning());
        if (DBG) Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask()
                + " downloadOperation = " + downloadOperation);
        if (DBG) Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask()
                + " uploadOperation   = " + uploadOperation);
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] pause end ------");
        if (isRunning() || taskInfo.getStatus() == 0) {
            if (isDownLoadTask()) {
                if (getModifiedTimeOperation != null) {
                    getModifiedTimeOperation.cancel(true);
                    getModifiedTimeOperation = null;
                }
                if (downloadOperation != null) {
                    downloadOperation.cancel(true);
                    downloadOperation = null;
                }

                if (copyOperation != null) {
                    copyOperation.cancel(true);
                    copyOperation = null;
                }

                if (executeDownloadOperation != null) {
                    executeDownloadOperation.cancel(true);
                    executeDownloadOperation = null;
                }
            } else if (isUpLoadTask() && uploadOperation != null) {
                uploadOperation.cancel(true);
                uploadOperation = null;
            }
            setStatus(3, true);

        }
    }

    /**
     * Sets status 4 unless the task was cancelled; starting the work is left to the caller.
     */
    void resume() {
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] resume start ------");
        if (DBG) Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
        if (DBG) Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
        if (DBG) Log.d("AuCloud.java", "  isRunning() = " + isRunning());
        if (DBG) Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask()
                + " downloadOperation = " + downloadOperation);
        if (DBG) Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask()
                + " uploadOperation   = " + uploadOperation);
        if (DBG) Log.d("AuCloud.java", "----- [AuCloudIOTask] resume end ------");
        if (isCancel()) {
            return ;
        }
        setStatus(4, true);
    }
    }

    /**
     * Type number 8 is passed to every group and task info this class creates.
     */
    public int getCloudType() {
        return 8;
    }


    // Transform download error code to system defined error code.
    private int transformDownloadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:" + errorCode);

        int errorType = 999;

        switch (errorCode) {
            case 201:
            case 204:
            case 1102:
                errorType = 2;
                break;

            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1101:
                errorType = 5;
                break;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                errorType = 205;
                break;

            default:
                errorType = 999;
                break;
        }

        return errorType;
    }

    // Transform upload error code to system defined error code.
    private int transformUploadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:" + errorCode);

        int errorType = 999;

        switch (errorCode) {
            case 201:
            case 204:
            case 1102:
                errorType = 2;
                break;

            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1002:
            case 1003:
            case 1101:
                errorType = 5;
                break;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                errorType = 205;
                break;

            default:
                errorType = 999;
                break;

        }

        return errorType;
    }
}
