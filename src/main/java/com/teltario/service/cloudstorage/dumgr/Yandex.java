/*
 * Queues and runs Yandex Disk uploads and downloads for the service, one transfer at a time. Each
 * request is expanded on mAddTaskExecutor into a YandexTaskInfoGroup of per-file YandexTaskInfo
 * records. The group is written to SQLite and queued in mTaskInfoGroupsList, or in
 * mOnlyWifiGroupsList for net type 1. mCurTask is the single task being worked on; its transfer
 * runs as an AsyncTask on the single-threaded mIOTaskExecutor, and each completion hands control
 * to startNewTask or removeGroupAndStartNewOne to pick the next file or group. Cancel, pause,
 * resume, account removal and SD card removal change task status, and setStatus writes it back to
 * the database so initDb can rebuild the queue.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FileNotModifiedException;
import com.yandex.disk.client.exceptions.FileTooBigServerException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RangeNotSatisfiableException;
import com.yandex.disk.client.exceptions.RemoteFileNotFoundException;
import com.yandex.disk.client.exceptions.RequestInterruptedException;
import com.yandex.disk.client.exceptions.ServerException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.SharingException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavIOException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavSharingForbiddenException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.obmevia.utility.HttpsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two group lists and mCurTask are read and changed from AsyncTask onPostExecute callbacks and
 * from the service entry points without locks, while background work is kept in order by the two
 * single-thread executors. Group building, reloading and every database write go through
 * mAddTaskExecutor. Transfers, digest checks, moves and cache copies go through mIOTaskExecutor.
 * Status numbers recur throughout: 1 is set when a transfer begins, 2 by cancel, 3 by pause, 4 by
 * resume, 5 after success, 6 after an error, and 7 is sent for a group that has to wait in the
 * queue.
 */
public class Yandex extends CloudBase {

    /**
     * Copied from MgrLog.DBG when the class loads. When it is false, every multi-line debug dump
     * in the class is skipped, while the unguarded Log calls still run.
     */
    private final static boolean DBG = MgrLog.DBG;

    /**
     * Holds message ids of download requests that were cancelled before their group was queued.
     * cancelTaskByMsgId adds an id here. The background step of download checks the list before
     * and after the remote listing, and onPostExecute removes the id once it has acted on it. The
     * list is synchronized because it is read on an executor thread and written from other
     * threads.
     */
    private volatile List<String> canceList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the last context passed to initDb, upload or download. The background transfers build
     * their TransportClient from it, not from the task's own context.
     */
    private Context mContext = null;

    /**
     * Queued groups that may run on any network, in arrival order. Index 0 is the group made
     * current when a group ends and this list is preferred.
     */
    private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
    /**
     * Queued groups with net type 1. executeTask starts their tasks only while
     * DownloadAndUploadManager reports Wi-Fi as connected; otherwise they wait.
     */
    private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
    /**
     * The task currently being worked on, whether it is running, paused or left in error. pause,
     * resume, onNetworkConnection and the isError restart checks all act on this task. It becomes
     * null when a removal leaves both lists empty.
     */
    private YandexIOTask mCurTask;
    /**
     * Created once by initDb. Every database helper checks it for null and does nothing until
     * initDb has run.
     */
    private DBProvider mDBProvider;

    /**
     * Runs group construction, the database reload and every insert, update and delete on one
     * thread. Because of this, a delete queued after a group's inserts is carried out after them.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the background step of every transfer, digest check, move and cache copy one after
     * another. A newly started step waits until the previous one has returned.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    public Yandex() {
        super(false, false);
    }

    @Override
    void cancelTaskByMsgId(String msgId){
        Log.d("Yandex.java", "addCancelList msgId:"+msgId);
        canceList.add(msgId);
    }

    /**
     * Per-file task record with Yandex-specific extras: the local parent directory used to connect
     * children to their uploaded folder, a flag set when the file is served from the local cache,
     * and an upload URL that is stored together with the progress.
     */
    final class YandexTaskInfo extends TaskInfo implements Cloneable {
        /**
         * The local parent directory of an upload source. updateDirectory compares it with a
         * folder task's srcPath to find that folder's direct children.
         */
        private String parentPath = null;
        /**
         * Set when executeDownLoadTask copies the file from DownloadAndUploadCache instead of
         * downloading it. The replacement record made by pause has it cleared.
         */
        private boolean cached = false;
        /**
         * Written to and read from the task_upload_url column. updateTaskStatus stores it only
         * when the status is 3 or 6.
         */
        private String uploadUrl = null;

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * The cloud type comes from the enclosing Yandex instance, so every record built here
         * carries the value returned by getCloudType.
         */
        public YandexTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, Yandex.this.getCloudType(), group);
        }

        @Override
        protected Object clone() {
            YandexTaskInfo task = new YandexTaskInfo(getTaskType(), getGroup());
            task.taskId = this.taskId;
            task.fileName = this.fileName;
            task.srcPath = this.srcPath;
            task.tmpPath = this.tmpPath;
            task.dstPath = this.dstPath;
            task.progress = this.progress;
            task.size = this.size;
            task.isDirectory = this.isDirectory;
            task.lastModifidTime = this.lastModifidTime;
            task.status = this.status;
            task.errorMsg = this.errorMsg;
            task.parentPath = this.parentPath;
            task.fileId = this.fileId;
            task.cached = this.cached;
            task.msgObj = this.msgObj;
            task.replyto = this.replyto;
            task.copyDir = this.copyDir;
            task.copyfile = this.copyfile;
            task.msgId = this.msgId;
            task.uploadUrl = this.uploadUrl;
            return task;
        }
    }

    /**
     * One request's tasks. It also carries the token that every transfer of the group combines
     * with the group's account name to build Credentials.
     */
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        /**
         * Set once in the constructor. writeGroupToDB stores it, and readTaskGroupFromDB rejects
         * rows where it is empty.
         */
        private String token = null;

        public YandexTaskInfoGroup(Context context, String uuid, String token) {
            super(context, Yandex.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Wraps one YandexTaskInfo together with handles to the AsyncTasks that may be working on it,
     * so cancel and pause can stop whichever step is running. downloadOperation belongs to
     * executeDownloadFile, copyOperation to executeCopyTask, executeDownloadOperation to
     * executeDownLoad and uploadOperation to executeUploadTask. Each step clears its own handle in
     * onPostExecute.
     */
    class YandexIOTask {
        Context context;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        YandexTaskInfo taskInfo;

        YandexIOTask(Context context, YandexTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        /**
         * The cast holds because every group created or reloaded in this class is a
         * YandexTaskInfoGroup.
         */
        public YandexTaskInfoGroup getGroup() {
            return (YandexTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        /**
         * Changes the status, stores it through mAddTaskExecutor and, if bNotify is set, notifies
         * listeners. Setting the same status again is ignored, except for 3: that re-sends the
         * paused notification, which initDb, upload and download use to re-announce a paused
         * current task.
         */
        void setStatus(final int newState, boolean bNotify) {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] setStatus start ------");
                Log.d("Yandex.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  last status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  new  status = " + newState);
                Log.d("Yandex.java", "----- [YandexIOTask] setStatus end ------");
            }

            // Once a task is cancelled, its status stays 2. A repeated cancel is ignored, and late
            // callbacks from interrupted AsyncTasks cannot bring the task back.
            if (isCancel()) {
                return;
            }

            if (taskInfo.getStatus() != newState) {
                // The in-memory status is changed before the write is queued. updateTaskStatus
                // reads taskInfo.status when it runs, so it stores the status current at that
                // moment, which is not necessarily newState.
                taskInfo.setStatus(newState);
                // The database write is queued behind any pending inserts for the group, so the
                // row it updates already exists by the time it runs.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(YandexIOTask.this, newState);
                    }
                });
                if (bNotify) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else if (taskInfo.getStatus() == 3) {
                if (bNotify) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            }
        }

        boolean isCancel() {
            // Status 2 is the value cancel() sets and the value that setStatus treats as final.
            return taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            // Status 3 is the value pause() sets. The transfer listeners and the onPostExecute
            // handlers test it to stop or to ignore their result.
            return taskInfo.getStatus() == 3;
        }

        boolean isRunning() {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        /**
         * Stops the AsyncTask that matches the task type and then marks the task 2 with
         * notification. cancel(true) interrupts the worker and makes the framework call
         * onCancelled instead of onPostExecute, so no success or error handling runs afterwards.
         * The upload and download listeners also see the new status through hasCancelled.
         */
        void cancel() {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] cancel start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " +
                        isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " +
                        isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] cancel end ------");
            }

            // Only a running task has live operations. An idle, paused or failed task is just
            // marked as cancelled.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (null != downloadOperation) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (null != copyOperation) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (null != executeDownloadOperation) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (null != uploadOperation) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        /**
         * Stops the in-flight step in the same way as cancel, but sets status 3, which can later
         * be resumed. Unlike cancel, it also acts on a task in status 0, so a task that has not
         * started can be paused. A task in any other idle status is left unchanged.
         */
        void pause() {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] pause start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  progress = " + taskInfo.getProgress());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " +
                        isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " +
                        isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] pause end ------");
            }

            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (null != downloadOperation) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (null != copyOperation) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (null != executeDownloadOperation) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (null != uploadOperation) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                // The progress reached so far stays in taskInfo.progress, and updateTaskStatus
                // writes it together with status 3, so it is kept after the service restarts.
                setStatus(3, true);
            }
        }

        /**
         * Only marks the task with status 4 and notifies. The caller has to start the transfer
         * itself, as Yandex.resume does with executeTask. A cancelled task stays cancelled.
         */
        void resume() {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] resume start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " +
                        isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " +
                        isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] resume end ------");
            }

            if (isCancel()) {
                return;
            }

            setStatus(4, true);
        }
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("Yandex.java", "getTaskId mTaskInfoGroupsList.size():"
                        + mTaskInfoGroupsList.size()+" msgId:"+msgId);
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++){
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                TaskInfo curTaskInfo = curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "getTaskId fileName:"+curTaskInfo.fileName+
                            " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                }
                YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)curTaskInfo;
                if (DBG) {
                    Log.d("Yandex.java", "msgId:" + mCurTaskInfo.msgId
                            + " taskId:" + mCurTaskInfo.taskId);
                }
                if (msgId.equals(mCurTaskInfo.msgId)){
                    return mCurTaskInfo;
                }
            }
        }

        if (mOnlyWifiGroupsList != null){
            if (DBG) {
                Log.d("Yandex.java", "getTaskId mOnlyWifiGroupsList.size():"
                        + mOnlyWifiGroupsList.size()+" msgId:"+msgId);
            }
            for (int j = 0; j < mOnlyWifiGroupsList.size(); j++){
                TaskInfoGroup curTaskInfoGroup2 = mOnlyWifiGroupsList.get(j);
                TaskInfo curTaskInfo2 = curTaskInfoGroup2.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "getTaskId fileName:"+curTaskInfo2.fileName+
                            " curTaskInfoGroup.getUuid():"+curTaskInfoGroup2.getUuid());
                }
                YandexTaskInfo mCurTaskInfo2 = (YandexTaskInfo)curTaskInfo2;

                if (DBG) {
                    Log.d("Yandex.java", "msgId:" + mCurTaskInfo2.msgId
                            + " taskId:" + mCurTaskInfo2.taskId);
                }
                if (msgId.equals(mCurTaskInfo2.msgId)){
                    return mCurTaskInfo2;
                }
            }
        }

        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("Yandex.java", "onGetUnfinishTask mTaskInfoGroupsList.size():"
                        + mTaskInfoGroupsList.size());
            }

            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                TaskInfo curTaskInfo = curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "onGetUnfinishTask mCurTaskInfo.fileName:"+curTaskInfo.fileName+
                            " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                }

                sendOnResponseUnFinishTask(curTaskInfo, curTaskInfo.progress);
            }
        }

        if (mOnlyWifiGroupsList != null){
            if (DBG) {
                Log.d("Yandex.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():"
                        + mOnlyWifiGroupsList.size());
            }
            for (int j = 0; j < mOnlyWifiGroupsList.size(); j++){
                TaskInfoGroup curTaskInfoGroup2 = mOnlyWifiGroupsList.get(j);
                YandexTaskInfo mCurTaskInfo2 = (YandexTaskInfo)curTaskInfoGroup2.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo2.fileName+
                            " curTaskInfoGroup.getUuid():"+curTaskInfoGroup2.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo2, mCurTaskInfo2.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if(msgObj == null) {
            Log.e("Yandex.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        int index = 0;
        // Normal groups take indices 0 to n-1 and Wi-Fi-only groups follow at n + j. With two
        // normal groups and one Wi-Fi-only group, the array has three slots and the Wi-Fi group
        // ends up at index 2.
        int len = mTaskInfoGroupsList.size() + mOnlyWifiGroupsList.size();
        if (len > 0){
            if (DBG) {
                Log.d("Yandex.java", "onQueryUnfinishTask len:"+len);
            }
            MsgObj.UnFinishTaskObj[] task = new MsgObj.UnFinishTaskObj[len];
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName+
                            " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                }
                task[i] = new MsgObj.UnFinishTaskObj();
                task[i].setStorageType(mCurTaskInfo.storageType);
                task[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                task[i].setTaskId(mCurTaskInfo.taskId);
                task[i].setFileName(mCurTaskInfo.fileName);
                task[i].setSrcPath(mCurTaskInfo.srcPath);
                task[i].setDestPath(mCurTaskInfo.dstPath);
                task[i].setProgress(mCurTaskInfo.progress);
                task[i].setSize(mCurTaskInfo.size);
                task[i].setStatus(mCurTaskInfo.status);
                task[i].setErrCode(mCurTaskInfo.errorCode);
                task[i].setErrMsg(mCurTaskInfo.errorMsg);
                task[i].setTaskType(mCurTaskInfo.taskType);
                task[i].setMsgId(mCurTaskInfo.msgId);
                task[i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

            for (int j = 0; j < mOnlyWifiGroupsList.size(); j++){
                TaskInfoGroup curTaskInfoGroup2 = mOnlyWifiGroupsList.get(j);
                YandexTaskInfo mCurTaskInfo2 = (YandexTaskInfo)curTaskInfoGroup2.currentTask();

                if (DBG) {
                    Log.d("Yandex.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo2.fileName+
                            " curTaskInfoGroup.getUuid():"+curTaskInfoGroup2.getUuid());
                }
                index = mTaskInfoGroupsList.size() + j;
                task[index] = new MsgObj.UnFinishTaskObj();
                task[index].setStorageType(mCurTaskInfo2.storageType);
                task[index].setNetType(mCurTaskInfo2.getGroup().getNetType());
                task[index].setTaskId(mCurTaskInfo2.taskId);
                task[index].setFileName(mCurTaskInfo2.fileName);
                task[index].setSrcPath(mCurTaskInfo2.srcPath);
                task[index].setDestPath(mCurTaskInfo2.dstPath);
                task[index].setProgress(mCurTaskInfo2.progress);
                task[index].setSize(mCurTaskInfo2.size);
                task[index].setStatus(mCurTaskInfo2.status);
                task[index].setErrCode(mCurTaskInfo2.errorCode);
                task[index].setErrMsg(mCurTaskInfo2.errorMsg);
                task[index].setTaskType(mCurTaskInfo2.taskType);
                task[index].setMsgId(mCurTaskInfo2.msgId);
                task[index].setAppName(mCurTaskInfo2.getGroup().getAppName());
            }
            msgObj.setUnFinishTasks(task);
        }
        // The reply is sent even when no groups exist. In that case the MsgObj goes back without
        // an unfinished-task array set here.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) {
                Log.d("Yandex.java", "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler handler){
        mContext = context;
        // mDBProvider also serves as the marker that initialisation has already happened.
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }

        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup> >() {
            @Override
            protected ArrayList<YandexTaskInfoGroup> doInBackground(Void... voids) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<YandexTaskInfoGroup> lists) {
                // Runs on the main thread after the reload. When the database held no valid group,
                // nothing is merged or started.
                if (lists != null && lists.size() > 0) {
                    Log.d("Yandex.java", "initDb before mTaskInfoGroupsList.size():"
                            +mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    // A list that was empty before the merge has no group of its own in progress,
                    // so its first reloaded group may be started. A list that already had entries
                    // keeps its order.
                    if (mTaskInfoGroupsList.size() == 0) {
                        bShouldRun = true;
                    }
                    if (mOnlyWifiGroupsList.size() == 0) {
                        bShouldRun_onlyWifi = true;
                    }
                    addToGroupList(lists);

                    // Removes reloaded and queued groups whose Yandex account is gone before any
                    // of them is made current.
                    cancelAllTaskByLoginAccount(context);

                    Log.d("Yandex.java", "initDb after mTaskInfoGroupsList.size():"
                            +mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
                    Log.d("Yandex.java", "initDb after mOnlyWifiGroupsList.size():"
                            +mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);

                    // Normal groups take precedence. For example, if both lists were empty and the
                    // reload brings one group for each, the normal group becomes mCurTask and the
                    // Wi-Fi-only group waits behind it.
                    if (bShouldRun && (mTaskInfoGroupsList.size() > 0)) {
                        YandexTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new YandexIOTask(context, (YandexTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d("Yandex.java", "fileName:"+mCurTask.taskInfo.fileName+
                                " mCurTask.taskInfo.status:"+mCurTask.taskInfo.status+
                                " mCurTask.isPause():"+mCurTask.isPause());
                        // A task stored as paused (status 3) is only announced again, not
                        // restarted. It starts when resume is called for it.
                        if (!mCurTask.isPause() ){
                            executeTask(mCurTask,false);
                        } else {
                            Log.d("Yandex.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if ( bShouldRun_onlyWifi &&(mOnlyWifiGroupsList.size() > 0)) {
                        YandexTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new YandexIOTask(context, (YandexTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d("Yandex.java", "fileName:"+mCurTask.taskInfo.fileName+
                                " mCurTask.taskInfo.status:"+mCurTask.taskInfo.status+
                                " mCurTask.isPause():"+mCurTask.isPause());
                        if (!mCurTask.isPause() ){
                            executeTask(mCurTask,false);
                        } else {
                            Log.d("Yandex.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d("Yandex.java", "initDb 22222");
                        executeTask(mCurTask,false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("Yandex.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    private void addToGroupList(ArrayList<YandexTaskInfoGroup> lists) {
        // Sorts groups into the two queues by net type and keeps the order in which they were read
        // from the database.
        for(int i = 0; i < lists.size(); i++) {
            YandexTaskInfoGroup curGroup = lists.get(i);
            if(curGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curGroup);
            } else {
                mTaskInfoGroupsList.add(curGroup);
            }
        }
    }

    /**
     * Returns true when the group has no account name or when TokenUtils lists no accounts of the
     * Yandex account type. Otherwise returns false.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        TokenUtils tu = TokenUtils.getInstance(context);
        String[] yandexAccountList = tu.getAccountNamesByType("com.teltario.account.ydcloud");
        if (yandexAccountList == null || yandexAccountList.length == 0) {
            if (DBG) {
                Log.d("Yandex.java", "isLoginAccountRemoved yandexAccountList.length == 0 remove Yandex data!");
            }
            return true;
        }
        if (DBG) {
            Log.d("Yandex.java", "isLoginAccountRemoved YandexAccountList");
        }
        return false;
    }

    @Override
    void upload(final Context context, Message msg) {
        mContext = context;
        Log.d("Yandex.java", "upload");
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("Yandex.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

        // The storage account must be a JSON string with a token field; anything else gives null
        // here. See createYandexTokens.
        final String token = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e("Yandex.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // A null or empty selection fails before any background work, with the same code as a
        // missing MsgObj.
        if (msgObj.getFileObjFiles() == null || (msgObj.getFileObjFiles().length == 0) ) {
            Log.e("Yandex.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (null== msgObj.getStorageObj().getStorageName() ||
            msgObj.getStorageObj().getStorageName().length() ==0) {
            Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || " +
                    "msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        new AsyncTask<Void, Void, YandexTaskInfoGroup >(){
            @Override
            protected YandexTaskInfoGroup doInBackground(Void... params) {
                // Each request gets a new group id, so two uploads of the same files become two
                // independent groups.
                YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                newGroup.setAppName(msgObj.getAppName());
                int appType = CloudFactory.getAppType(context, msgObj.getAppName());
                newGroup.setAppType(appType);
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

                if (DBG) {
                    Log.d("Yandex.java", "upload appName:"+msgObj.getAppName()+", appType:"+appType+
                            ", isShowNotification:"+msgObj.isShowNotificationBar()+
                            ", msgObj.getNetType():"+msgObj.getNetType());
                }
                MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                String parentpath = copyDir.getFileId();
                String msgId = msgObj.getMsgId();
                // The expansion runs in the background because walking a large local folder tree
                // can take a while.
                FileUtility.ExpandFilesInfo expandInfo = FileUtility.expandFiles(copyfile,msgObj.getIsAlreadyExpanded());
                ArrayList<File> expandFiles = expandInfo.expandfiles;
                // Items that share the first expanded file's parent directory are the top-level
                // selections and get the chosen remote folder as their destination. Deeper items
                // get theirs from updateDirectory once their folder has been created. For example,
                // when /sdcard/Pics is selected, it gets the chosen folder id, while
                // /sdcard/Pics/a.jpg waits until /Pics has been made.
                String topFileParentPath = expandFiles.get(0).getParent();
                Log.d("Yandex.java", "upload topFileParentPath:"+topFileParentPath);
                for(File file : expandFiles){
                    YandexTaskInfo taskInfo = new YandexTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(copyDir);
                    taskInfo.setCopyfile(copyfile);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);

                    if (DBG) {
                        Log.d("Yandex.java", "upload taskInfo.getPath():"+file.getPath() +
                                " getAbsolutePath:"+file.getAbsolutePath());
                    }
                    if (DBG) {
                        Log.d("Yandex.java", "upload taskInfo.getParentPath():"+taskInfo.getParentPath() +
                                " topFileParentPath:"+topFileParentPath);
                    }

                    if(taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(parentpath);
                    }

                    // Only files get a size. The group total is taken from expandInfo.totalSize
                    // instead of adding up the task sizes.
                    if(!file.isDirectory()){
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) {
                        Log.d("Yandex.java", "upload file.getName():"+file.getName()+
                                " isdir:"+file.isDirectory()+" taskInfo.getDstPath():"+taskInfo.getDstPath());
                    }

                    // Uploads read directly from srcPath. tmpPath is just set to the app cache
                    // directory.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }

                // An empty expansion returns null, which onPostExecute reports as an empty group.
                if (newGroup.getCount() > 0) {
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("Yandex.java", "upload, external sdcard is Removed!");
                        return null;
                    }

                    // The group is moved to its first task before anything is written. Task rows
                    // are inserted before the group row.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize((long) expandInfo.totalSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final YandexTaskInfoGroup result) {
                if (result == null) {
                    Log.e("Yandex.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {
                    // The account check runs after the rows were written, so a rejected group has
                    // its rows deleted again through mAddTaskExecutor.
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
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    // A list counts as free only if it is empty and the current task, whichever
                    // list it belongs to, is not running. Both flags are taken before the new
                    // group is added.
                    if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                        bShouldRun = true;
                    }
                    if (mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                        bShouldRun_onlyWifi = true;
                    }
                    Log.d("Yandex.java", "upload bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    // For example, both lists are empty, nothing is running, and a Wi-Fi-only
                    // group arrives. bShouldRun is true, but the normal list is still empty, so
                    // the second branch handles the group: it is uploaded if Wi-Fi is connected;
                    // otherwise only a toast is shown and it waits as mCurTask.
                    if ( bShouldRun  && (mTaskInfoGroupsList.size() > 0)  ) {
                        mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
                        Log.d("Yandex.java", "upload !mCurTask.isPause():"+!mCurTask.isPause()+
                                " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if ( bShouldRun_onlyWifi && (mOnlyWifiGroupsList.size() > 0)  ) {
                        mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
                        Log.d("Yandex.java", "upload !mCurTask.isPause():"+!mCurTask.isPause()+
                                " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        // The new group waits in its list and gets a status 7 notification. A
                        // current task in error is retried, and a paused one is announced again.
                        Log.d("Yandex.java", "upload add new task");
                        sendOnTaskStateChanged((YandexTaskInfo) result.currentTask(), 7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Uploads one file, or creates one remote folder, for the given task. A missing source, or one
     * shorter than the stored progress, fails with error 104 and drops the whole group. A removed
     * SD card reports status 2 and drops the group as well.
     */
    private void executeUploadTask(final YandexIOTask task) {
        String desPath = task.taskInfo.getDstPath();
        Log.d("Yandex.java", "executeUploadTask desPath:" + desPath + " getSrcPath:" +
                task.taskInfo.getSrcPath()+",fileName:"+task.taskInfo.getFileName());
        final File file = new File(task.taskInfo.getSrcPath());
        if (!file.exists() || file.length() < task.taskInfo.progress) {
            Log.e("Yandex.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.e("Yandex.java", "  desPath= " + desPath);
            Log.e("Yandex.java", "  file.exists() = " + file.exists());
            Log.e("Yandex.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("Yandex.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Status 1 is set and notified before the AsyncTask is queued, so listeners see the task
        // as started even while it waits on mIOTaskExecutor.
        task.setStatus(1, true);

        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            // Byte count at the last progress message, used by the throttle in updateProgress. It
            // starts at 0 for each upload.
            private long lastProcess = 0;
            private volatile int errorCode;
            private volatile String errorString;
            // Remote path of the created folder or uploaded file. It becomes the task's fileId on
            // success, and updateDirectory uses it as the children's destination.
            private volatile String folderId;
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean bRet = false;
                TransportClient connectClient = null;

                try {
                    Log.d("Yandex.java", "task.getGroup().getAccountName():"+task.getGroup().getAccountName());
                    // The account name and the group token together form the credentials. Both
                    // come from the group, so every task of a group uses the same account.
                    Credentials credentials = new Credentials(task.getGroup().getAccountName(), task.getGroupToken());
                    connectClient = TransportClient.getUploadInstance(mContext, credentials);
                    if(task.taskInfo.isDirectory) {
                        // Joins dstPath and the name without doubling the slash. dstPath "/" with
                        // name "Pics" gives "/Pics"; dstPath "/Docs" gives "/Docs/Pics".
                        if(task.taskInfo.getDstPath().equals("/")) {
                            folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
                            Log.d("Yandex.java", "is root folderId:" + folderId);
                        } else {
                            folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
                            Log.d("Yandex.java", "is other folderId:" + folderId);
                        }
                        connectClient.makeFolder(folderId);
                        // A folder needs no transfer. Returning here still runs the finally block,
                        // which shuts the client down.
                        return true;
                    }

                    SSLContext sc = null;
                    try {
                        sc = SSLContext.getInstance("SSL");
                        TrustManager[] trustManagers =  HttpsUtil.getTrustAllCertsTrustManager();
                        sc.init(null,
                                trustManagers,
                                new SecureRandom());
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                    // The same join is used for files. The result is not passed to uploadFile,
                    // which gets dstPath, but it becomes the task's fileId on success.
                    if(task.taskInfo.getDstPath().equals("/")) {
                        folderId =  task.taskInfo.getDstPath() + task.taskInfo.getFileName();
                        Log.d("Yandex.java", "is root fileId:" + folderId);
                    } else {
                        folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
                        Log.d("Yandex.java", "is other fileId:" + folderId);
                    }
                    ProgressListener listener = new ProgressListener() {
                        @Override
                        public boolean hasCancelled() {
                            // Polled by the transport client during the transfer. Pausing or
                            // cancelling the task makes it return true.
                            if (task.isCancel() || task.isPause()) {
                                Log.d("Yandex.java", "executeUploadTask hasCancelled");
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void updateProgress(long progress, long total) {
                            // Progress is stored on every callback, so a pause writes the latest
                            // byte count to the database.
                            task.taskInfo.progress = progress;
                            // Sends progress only after it has grown by more than 1% of the total
                            // or by more than 512 KiB since the last message. For a 10 MB file, 1%
                            // is about 105 KB, so the 1% rule fires first; for a 200 MB file, 1%
                            // is about 2 MB, so the 512 KiB rule fires every 524,288 bytes.
                            if (((double)progress - (double)lastProcess > total * 0.01)
                                    || (progress - lastProcess > 1024 * 512)) {
                                sendOnTaskProcess(task.taskInfo, (double)total, progress);
                                lastProcess = progress;
                            }
                        }
                    };
                    connectClient.uploadFile(task.taskInfo.getSrcPath(),
                            task.taskInfo.getDstPath(), listener);
                    bRet = true;

                } catch (CancelledUploadingException ex) {
                    bRet = false;
                    Log.d("Yandex.java", "CancelledUploadingException:" + ex.toString());
                    errorCode = transformErrorCode(ex);
                } catch (IOException ex) {
                    bRet = false;
                    Log.d("Yandex.java", "IOException:" + ex.toString());
                    errorCode = 206;
                } catch (WebdavException ex) {
                    bRet = false;
                    Log.d("Yandex.java", "WebdavException:" + ex.toString());
                    // An existing remote folder counts as success, so running a folder task again
                    // after a restart does not fail the group.
                    if(ex instanceof DuplicateFolderException) {
                        return true ;
                    }
                    errorCode = transformErrorCode(ex);
                } catch (Exception ex) {
                    bRet = false;
                    Log.d("Yandex.java", "Exception:" + ex.toString());
                    errorCode = 999;
                } finally {
                    // The client is shut down on every path, including the early return for
                    // folders.
                    TransportClient.shutdown(connectClient);
                }
                return bRet;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("Yandex.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("Yandex.java", "  result:"+result);
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("Yandex.java", "  errorCode   = " + errorCode);
                    Log.d("Yandex.java", "  errorString = " + errorString);
                    Log.d("Yandex.java", "----- [uploadOperation] onPostExecute end ------");
                }
                // The handle is cleared first, so a later cancel or pause does not try to stop an
                // upload that has already finished.
                task.uploadOperation = null;
                // A task that was cancelled or paused has already been handled by cancel or pause,
                // so the result is ignored.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    task.taskInfo.setFileId(folderId);
                    // Reports the full size as done, so the progress bar ends at 100% even if the
                    // last throttled message was lower.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    if(task.taskInfo.isDirectory()) {
                        // After a folder is created, its children further on in the group are
                        // pointed at it before the next task starts.
                        updateDirectory(task, folderId);
                    }
                    startNewTask(task);
                } else {
                    // isRemovedByErrorCode decides what happens. Results 0 and 2 drop the group
                    // and start the next one. Any other code leaves the task as current in status
                    // 6, where the isError checks in upload, download and initDb can start it
                    // again.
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
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Moves on within the group when another task remains; otherwise the group is finished. The
     * next task is started with autoResume true, so a Wi-Fi-only group without Wi-Fi shows a toast
     * and waits.
     */
    private void startNewTask(YandexIOTask curTask) {
        if(curTask.getGroup().hasNext()) {
            TaskInfo taskInfo = curTask.taskInfo.getGroup().nextTask();
            mCurTask = new YandexIOTask(curTask.context, (YandexTaskInfo)taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(curTask.getGroup());
        }
    }

    /**
     * Removes a group from its list and deletes its rows without touching mCurTask. Callers that
     * may remove the current group must choose a new current task themselves, as cancel,
     * cancelAllTaskByLoginAccount and onSdcardRemoved do.
     */
    private void removeGroup(final YandexTaskInfoGroup group) {
        if (DBG) {
            Log.d("Yandex.java", "----- [removeGroup] start ------");
            Log.d("Yandex.java", "before mTaskInfoGroupsList.size() = "+
                    mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("Yandex.java", "  group.getId() = " + group.getUuid()+", group.getNetType():" + group.getNetType());
        }

        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        // The database rows are deleted in the background, after any writes still queued for the
        // group.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG) {
            Log.d("Yandex.java", "after mTaskInfoGroupsList.size() = "+
                    mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("Yandex.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Ends a group that finished, failed or was cancelled, and makes the head of a queue current.
     * After a Wi-Fi-only group is removed, the next Wi-Fi-only group is preferred; otherwise the
     * next normal group is. With both lists empty, mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final YandexTaskInfoGroup group) {
        if (DBG) {
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("Yandex.java", "  group.getId() = " + group.getUuid());
            Log.d("Yandex.java", "  group.getNetType() = " + group.getNetType());
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG) {
            Log.d("Yandex.java", "group.currentTask().isError():"+group.currentTask().isError());
        }
        // If the current task belongs to the removed group and that group's current task is in
        // error, it is cancelled so that status 2 is stored. A task that is already cancelled is
        // not affected, because setStatus ignores it.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) &&
                group.currentTask().isError()){
            if (DBG) {
                Log.d("Yandex.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }
        if (DBG) {
            Log.d("Yandex.java", "mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+
                    ", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        }
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                YandexTaskInfoGroup theGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask(theGroup.getContext(), (YandexTaskInfo)theGroup.currentTask());
                if (DBG) {
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                // A paused head becomes current but is not started; resume starts it. executeTask
                // is called with autoResume true, so a Wi-Fi-only head without Wi-Fi shows a
                // toast.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                YandexTaskInfoGroup theGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(theGroup.getContext(), (YandexTaskInfo)theGroup.currentTask());
                if (DBG) {
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                YandexTaskInfoGroup theGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(theGroup.getContext(), (YandexTaskInfo)theGroup.currentTask());
                if (DBG) {
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                YandexTaskInfoGroup theGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask(theGroup.getContext(), (YandexTaskInfo)theGroup.currentTask());
                if (DBG) {
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG) {
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * Points the direct children of a remote folder that was just created at that folder. Only
     * tasks after the group's progress index are scanned, and only those whose local parent equals
     * the folder's local path match. For example, /sdcard/Pics uploaded to "/" gets fileId
     * "/Pics", so /sdcard/Pics/a.jpg gets dstPath "/Pics", and its own folderId later becomes
     * "/Pics/a.jpg".
     */
    private void updateDirectory(YandexIOTask task, String fileId) {

        if (DBG) {
            Log.d("Yandex.java", "updateDirectory fileId:" + fileId +
                    " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        int progressIndex = task.taskInfo.getGroup().getProgressIndex();
        for (int i = progressIndex + 1; i < task.getGroup().getCount(); i++) {
            final YandexTaskInfo item = (YandexTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("Yandex.java", "item.taskInfo.getParentPath():" + item.getParentPath() +
                        " getFileName:" + item.getFileName());
            }
            // Matching on the exact local parent path limits the change to one level;
            // grandchildren are updated when their own folder task completes.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {

                if (DBG) {
                    Log.d("Yandex.java", "updateDirectory " + " task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The new destination is also stored, so the link between child and folder
                // survives a reload after a restart.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });

            }
        }
    }

    /**
     * Rewrites one row's destination, found by task id. A row count of zero, for example before
     * the group's rows have been inserted, is only logged.
     */
    private void updateTaskDstPath(YandexTaskInfo task, String dstPath) {
        if( mDBProvider != null ) {
            String[] args = new String[] { task.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int row = mDBProvider.update("yandex_resume_table",values,"(task_id = ?)",args);
            if (row == 0) {
                Log.e("Yandex.java", "updateTaskDstPath failed, filename = "+task.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Dispatches by task type: 1 goes to executeUploadTask and 0 to executeDownLoadTask, and any
     * other type is ignored. Tasks of Wi-Fi-only groups start only while Wi-Fi is connected.
     * Otherwise the task is left as it is and, if autoResume is true, a toast tells the user.
     */
    private void executeTask(YandexIOTask task, boolean autoResume) {
        if (DBG) {
            Log.d("Yandex.java", "----- [executeTask] start ------");
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("Yandex.java", "  netType = " + task.getGroup().getNetType());
            Log.d("Yandex.java", "----- [executeTask] end ------");
        }
        if (1 == task.taskInfo.getTaskType() ) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else {
                    if (autoResume) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
            } else {
                executeUploadTask(task);
            }
        } else if (0 == task.taskInfo.getTaskType()){
            if(task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    // Null is passed as the MsgObj; only the first task of a new download gets the
                    // request object.
                    executeDownLoadTask(task, null);
                } else {
                    if (autoResume) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
            } else {
                executeDownLoadTask(task, null);
            }
        }
    }

    /**
     * Builds download tasks for a remote selection. Each selected id is looked up with
     * getFileInfo, then folders are walked recursively. Returns null as soon as any selected item
     * cannot be looked up, and download then queues nothing for the request.
     */
    public ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, MsgObj.FileObj[] copyfile, String parentPath, YandexTaskInfoGroup group)throws Exception {
        if(DBG) {
            Log.d("Yandex.java", "expandFiles");
        }
        ArrayList<YandexTaskInfo> expandFiles = new ArrayList<YandexTaskInfo>();

        ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj fileInfo;
        for(MsgObj.FileObj itemInfo : copyfile){
            fileInfo = getFileInfo(itemInfo.getFileId(), credentials);
            if(fileInfo == null) {
                return null;
            }
            files.add(fileInfo);
        }
        expandFiles(credentials, files, expandFiles, parentPath, group);
        return expandFiles;
    }

    /**
     * Depth-first walk that adds a task for each item before its children, so a folder task always
     * comes before its contents and executeDownLoadTask creates the folder first. dstPath is
     * relative: starting from "", a folder Pics gives "/Pics" and its file a.jpg gives
     * "/Pics/a.jpg", and download later adds the local target folder in front.
     */
    private ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, ArrayList<MsgObj.FileObj> files, ArrayList<YandexTaskInfo> expandFiles, String parentPath, YandexTaskInfoGroup group) throws Exception {
        ArrayList<MsgObj.FileObj> childs = null;
        if(DBG) {
            Log.d("Yandex.java", "ArrayList<YandexTaskInfo> expandFiles");
        }
        if(files != null && files.size() > 0) {
            if(DBG) {
                Log.d("Yandex.java", "files.size():"+files.size());
            }
            String destPath = null;
            for (MsgObj.FileObj fileInfo : files) {
                destPath = parentPath + "/" + fileInfo.getFileName();
                if(DBG) {
                    Log.d("Yandex.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("Yandex.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("Yandex.java", "fileInfo.getFileId()=" + fileInfo.getFileId());
                    Log.d("Yandex.java", "destPath=" + destPath);
                    Log.d("Yandex.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("Yandex.java", "fileInfo.getFileSize()=" + fileInfo.getFileSize());
                }
                // Every task built here is type 0, which executeTask sends to executeDownLoadTask.
                YandexTaskInfo taskInfo = new YandexTaskInfo(0, group);
                taskInfo.setLastModifidTime("" + fileInfo.getLastModified());
                taskInfo.setFileName(fileInfo.getFileName());
                taskInfo.setFileId(fileInfo.getFileId());
                taskInfo.setDstPath(destPath);
                taskInfo.setDirectory(fileInfo.getIsDirectory());
                // For downloads, the source path is the remote full path that was returned as the
                // file id.
                taskInfo.setSrcPath(fileInfo.getFileId());
                taskInfo.setSize((long) fileInfo.getFileSize());
                expandFiles.add(taskInfo);

                if (fileInfo.getIsDirectory()) {
                    // childList throws on failure, which ends the whole expansion instead of
                    // queuing a folder with missing contents.
                    childs = childList(fileInfo.getFileId(), credentials);
                    expandFiles(credentials, childs, expandFiles, destPath, group);
                }
            }
        } else {
            Log.e("Yandex.java", "files == null || && files.size() = 0");
        }
        return expandFiles;
    }

    /**
     * Fetches one remote item's metadata and converts it into a FileObj. Any failure is logged and
     * returns null, which the public expandFiles passes on as a failed selection.
     */
    private MsgObj.FileObj getFileInfo(String itemInfo, Credentials credentials) {
        if(DBG) {
            Log.d("Yandex.java", "getFileInfo");
        }
        List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj itemInfoToReturn = null;
        TransportClient connectClient = null;

        try {
            connectClient = TransportClient.getInstance(mContext, credentials);

            connectClient.getFileInfo(itemInfo, new ListParsingHandler() {
                @Override
                public boolean handleItem(ListItem item) {
                    // Keeps the last item handled. onPageFinished converts that item into a
                    // FileObj.
                    listitme = item;
                    return true;
                }

                @Override
                public void onPageFinished(int itemsOnPage) {
                    if (DBG) {
                        Log.d("Yandex.java", "item: " + listitme.toString());
                    }
                    String client_target = listitme.getDisplayName();
                    String full = listitme.getFullPath();
                    boolean isDir = listitme.isCollection();
                    String lastModifyTime = listitme.getContentType();
                    String folder = null;

                    // The parent folder is the full path up to its last segment, so
                    // "/disk/a/b.txt" gives "/disk/a/". A path ending in "/" has an empty last
                    // segment, and lastIndexOf("") returns the length, so the whole path is kept.
                    if (full != null) {
                        String[] fileNames = full.split("/", -1);
                        if (fileNames != null && fileNames.length != 0) {
                            String filename = fileNames[fileNames.length - 1];
                            int index = full.lastIndexOf(filename);
                            folder = full.substring(0, index);
                        }
                    }
                    // getEtime is multiplied by 1000 before being stored as the create time, while
                    // getLastUpdated is used unchanged as the last-modified value.
                    long createTime = listitme.getEtime() * 1000L;
                    long lastTime = listitme.getLastUpdated();
                    double totalsize = listitme.getContentLength();
                    MsgObj.FileObj itemInfo = new MsgObj.FileObj(client_target, folder, isDir, totalsize, lastTime, isDir ? "DWR" : "-WR", false);
                    itemInfo.setFileId(full);
                    itemInfo.setCreateTime(createTime);
                    itemInfo.setMimeType(lastModifyTime);
                    fileObjList.add(itemInfo);
                }

                private ListItem listitme;
            });

        } catch (WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            TransportClient.shutdown(connectClient);
        }
        // Only the first converted item is returned; an empty list means the lookup failed and
        // gives null.
        if (fileObjList.size() > 0) {
            if (DBG) {
                Log.d("Yandex.java", "fileObjList.size():" + fileObjList.size());
            }
            itemInfoToReturn = fileObjList.get(0);
        }
        return itemInfoToReturn;
    }

    /**
     * Lists a remote folder in pages of 200 and converts each entry into a FileObj. Unlike
     * getFileInfo, it rethrows every failure, so the caller's expansion stops.
     */
    private ArrayList<MsgObj.FileObj> childList(String itemInfo, Credentials credentials) throws IOException, WebdavException {
        if (DBG) {
            Log.d("Yandex.java", "GetFolderList");
        }

        TransportClient connectClient = null;
        final List<ListItem> fileitems = new ArrayList<ListItem>();
        ArrayList<MsgObj.FileObj> itemInfos = new ArrayList<MsgObj.FileObj>();

        try {
            connectClient = TransportClient.getInstance(mContext, credentials);
            int numPerPage = 200;
            connectClient.getList(itemInfo, numPerPage, new ListParsingHandler() {
                boolean ignoreFirstItem = true; // First item has directory
                // information,
                // ignore it.
                int offset = 0;

                @Override
                public boolean handleItem(ListItem item) {
                    // The flag is set again at the end of each page, so the first item of every
                    // page is skipped, not only that of the first page.
                    if (ignoreFirstItem) {
                        ignoreFirstItem = false;
                        return false;
                    }

                    fileitems.add(item);
                    return true;
                }

                @Override
                public void onPageFinished(int itemsOnPage) {
                    ignoreFirstItem = true;

                    // Entries are read from fileitems starting at offset, which moves on by 200
                    // only after a full page. With 450 entries, the pages start at 0, 200 and 400.
                    for (int i = 0; i < itemsOnPage; i++) {
                        ListItem remoteItem = fileitems.get(offset + i);
                        String client_target = remoteItem.getDisplayName();
                        String full = remoteItem.getFullPath();
                        boolean isDir = remoteItem.isCollection();
                        String lastModifyTime = remoteItem.getContentType();
                        String folder = null;

                        if (full != null) {
                            String[] fileNames = full.split("/", -1);
                            if (fileNames != null && fileNames.length != 0) {
                                String filename = fileNames[fileNames.length - 1];
                                int index = full.lastIndexOf(filename);
                                folder = full.substring(0, index);
                            }
                        }
                        long createTime = 1000L * remoteItem.getEtime();
                        long lastTime = remoteItem.getLastUpdated();
                        double totalsize = remoteItem.getContentLength();

                        MsgObj.FileObj itemInfo = new MsgObj.FileObj(client_target, folder, isDir,
                                totalsize, lastTime, isDir ? "DWR" : "-WR", false);
                        itemInfo.setFileId(full);
                        itemInfo.setCreateTime(createTime);
                        itemInfo.setMimeType(lastModifyTime);
                        itemInfos.add(itemInfo);

                    }

                    if (itemsOnPage == numPerPage) {
                        offset += numPerPage;
                    }

                }
            });

        } catch (WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
            // a folder listed in part would download as done with its files missing
            throw e;
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
            throw e;
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
            throw e;
        } finally {
            TransportClient.shutdown(connectClient);
        }
        return itemInfos;
    }

    /**
     * Checks a local download folder by creating a writetest directory inside it; mkdirs also
     * creates the folder itself if it is missing. The probe is deleted only when it was created
     * here and is writable; a probe that already existed is only checked. Any exception counts as
     * not writable.
     */
    private boolean isFolderWritable(String fullPath) {
        try {
            if(DBG) {
                Log.d("Yandex.java", "download fullPath:"+fullPath);
            }

            String path = fullPath + File.separator + "writetest";
            if(DBG) {
                Log.d("Yandex.java", "download path:"+path);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("Yandex.java", "download file.canWrite():"+file.canWrite());
                    return false;
                } else {
                    if(DBG) {
                        Log.d("Yandex.java", "download file.canWrite()");
                    }
                    file.delete();
                }
            } else if (!file.canWrite()) {
                Log.e("Yandex.java", "111 download file.canWrite():"+file.canWrite());
                return false;
            }
        } catch (Exception e) {
            Log.e("Yandex.java", "download exception");
            return false;
        }
        return true;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The trailing separator keeps "/sdcard/Down" from matching "/sdcard/Download/x", and
     * "/sdcard/Download/../x" resolves to "/sdcard/x" and is rejected.
     */
    private boolean isPathInsideFolder(String folderPath, String path) throws IOException {
        String folder = new File(folderPath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (!folder.endsWith(File.separator)) {
            folder = folder + File.separator;
        }
        return target.startsWith(folder);
    }

    /**
     * Sorts a failure code for the transfer callbacks. Codes 5, 201 and 209 give 0 and code 2
     * gives 2, and both of these end the group. Every other code gives 1, which the upload path
     * leaves as an error and the download path retries.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("Yandex.java", "isRemovedByErrorCode errorCode:"+errorCode);
        switch(errorCode) {
            case 5:
            case 201:
            case 209:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Extracts the token from an account given as a JSON string with a token field. Non-string
     * accounts, a missing token and malformed JSON all give null, which upload and download report
     * as an invalid token.
     */
    private String createYandexTokens(Object account) {
        if (account == null) return null;

        if (account instanceof String) {
            String yandexAccount = (String) account;
            try {
                JSONObject jsonAccountData = new JSONObject(yandexAccount);
                String token = null;

                if (jsonAccountData.has("token")) {
                    token = (String) jsonAccountData.get("token");
                }
                if (token == null) return null;

                return token;
            } catch (JSONException e) {
                Log.d("Yandex.java", e.toString());
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    void download(final Context context, Message msg) {

        Log.d("Yandex.java", "download");

        mContext = context;
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("Yandex.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        final String token = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e("Yandex.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("Yandex.java", "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (null== msgObj.getStorageObj().getStorageName() ||
                msgObj.getStorageObj().getStorageName().length() ==0) {
            Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || " +
                    "msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        new AsyncTask<Void, Void, YandexTaskInfoGroup>() {
            // These keep their defaults, null and 0, unless a listing failure or path check sets
            // them. So the cancel, unwritable-folder and empty-group returns report error code 0.
            private volatile String errorString;
            private volatile int errorCode;
            private volatile String msgId;
            @Override
            protected YandexTaskInfoGroup doInBackground(Void... voids) {
                msgId = msgObj.getMsgId();
                // A cancel for this message id that arrived while the request waited in the
                // executor stops it before any network call.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("Yandex.java", "cancel task!!");
                    return null;
                }

                if (DBG) {
                    Log.d("Yandex.java", "download(), start at = " + System.currentTimeMillis());
                }

                YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                newGroup.setAppName(msgObj.getAppName());
                int appType = CloudFactory.getAppType(context,msgObj.getAppName());
                newGroup.setAppType(appType);
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG) {
                    Log.d("Yandex.java", "download appName:"+msgObj.getAppName()+
                            ", appType:"+appType+", isShowNotification:"+msgObj.isShowNotificationBar()+
                            ", msgObj.getThumbnailType():"+msgObj.getThumbnailType()+", msgObj.getNetType():"+msgObj.getNetType());
                }

                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();
                String copyToDstPath = copyDir.getFullPath();
                long totalFileSize = 0;

                // The probe runs before any remote call, so an unwritable target fails without
                // contacting the server.
                if(!isFolderWritable(copyDir.getFullPath())) {
                    Log.e("Yandex.java", "download !isFolderWritable(copyDir.getFullPath())");
                    return null;
                }

                try {
                    Credentials credentials = new Credentials(msgObj.getStorageObj().getStorageName(), token);
                    // Starting from "" makes every dstPath relative, beginning with "/".
                    ArrayList<YandexTaskInfo> mExpandedFiles = expandFiles(credentials, copyfile, "", newGroup);
                    if (mExpandedFiles != null) {
                        for (int i = 0; i < mExpandedFiles.size(); i++) {
                            YandexTaskInfo task = mExpandedFiles.get(i);
                            // Relative paths from the listing are added to the target folder. A
                            // remote name containing ".." could otherwise place the file outside
                            // it, so such a request is rejected as a whole.
                            String taskDstPath = copyToDstPath + task.getDstPath();
                            if (!isPathInsideFolder(copyToDstPath, taskDstPath)) {
                                Log.e("Yandex.java", "download, destination is outside of target folder");
                                errorCode = 999;
                                errorString = "Invalid file name";
                                return null;
                            }
                            task.setDstPath(taskDstPath);
                            // The temporary name is the destination plus the time of day. At
                            // 14:03:09, a.jpg downloads into a.jpg_140309.tmp next to its final
                            // location.
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
                            String date = sDateFormat.format(new Date());
                            date = date.replaceAll(":","");
                            task.setTmpPath(task.dstPath + "_"+date+".tmp");
                            task.setReplyto(replyto);
                            task.setCopyDir(copyDir);
                            task.setCopyfile(copyfile);
                            task.setMsgId(msgId);
                            task.setMsgObj(msgObj);
                            newGroup.addTask(task);
                            // Folder tasks add their listed size too; the sum is stored as the
                            // group total.
                            totalFileSize += task.getSize();
                        }
                    }
                } catch (IOException ex) {
                    Log.e("Yandex.java", ex.toString());
                    errorCode = 206;
                    errorString = ex.getMessage();
                    return null;
                } catch (Exception e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return null;
                }

                Log.d("Yandex.java", "download(), newGroup.getCount() = " + newGroup.getCount());
                // Checked again because the listing can take a long time, and a cancel may arrive
                // in the meantime.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("Yandex.java", "11 cancel task!!");
                    return null;
                }

                if (newGroup.getCount() > 0) {
                    // Only the first task's destination is tested; all tasks share the same target
                    // folder prefix.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("Yandex.java", "download, external sdcard is Removed!");
                        return null;
                    }

                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final YandexTaskInfoGroup result) {
                if (result == null) {
                    Log.e("Yandex.java", "download, result is null");
                    // Once the cancellation has been carried out, its msgId is removed from
                    // canceList, so the entry is not kept.
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("Yandex.java", "onPostExecute cancel msgId:" + msgId);
                        }
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0,
                            errorCode, errorString);
                    return;
                } else {
                    // As in upload, a group whose account has disappeared has its stored rows
                    // deleted and is reported as failed.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {

                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0,
                                999, "account is removed");
                        return;
                    }
                }

                // A cancel that arrived after doInBackground finished is still carried out here:
                // the written rows are deleted and the request is reported as failed.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    if (DBG) {
                        Log.d("Yandex.java", "onPostExecute cancel task!!");
                    }
                    canceList.remove(msgId);
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    return;
                }
                boolean bShouldRun = false;
                boolean bShouldRun_onlyWifi = false;
                // As in upload, a list counts as free only when it is empty and no current task is
                // running, judged before the new group is added.
                if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                    bShouldRun = true;
                }
                if (mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                    bShouldRun_onlyWifi = true;
                }
                Log.d("Yandex.java", "download bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
                if (result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }
                if ( bShouldRun && (mTaskInfoGroupsList.size() > 0) ) {
                    mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
                    Log.d("Yandex.java", "download !mCurTask.isPause():"+!mCurTask.isPause()+
                            " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        // The MsgObj is passed on only here; later tasks of the group are started
                        // by executeTask with null.
                        executeDownLoadTask(mCurTask, msgObj);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else if ( bShouldRun_onlyWifi && (mOnlyWifiGroupsList.size() > 0) ) {
                    mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
                    Log.d("Yandex.java", "download !mCurTask.isPause():"+!mCurTask.isPause()+
                            " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeDownLoadTask(mCurTask, msgObj);
                        } else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d("Yandex.java", "download add new task");
                    sendOnTaskStateChanged((YandexTaskInfo) result.currentTask(),
                            7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Handles one download task. Folders are created locally and finish at once. Files come from
     * the local cache when possible and are downloaded otherwise. An empty destination fails with
     * 104 and a removed SD card reports status 2; both drop the group.
     */
    private void executeDownLoadTask(final YandexIOTask task, final MsgObj obj) {
        String srcPath = task.taskInfo.getSrcPath();
        final String destPath = task.taskInfo.getDstPath();

        if (DBG) {
            Log.d("Yandex.java", "executeDownLoadTask DstPath : " + destPath);
        }

        if (DBG) {
            Log.d("Yandex.java", "executeDownLoadTask srcpath : " + srcPath);
        }

        if(destPath == null || destPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (isExternalSdcardRemoved(task.context, destPath)) {
            Log.e("Yandex.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        final File file = new File(destPath);
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        // Makes sure the parent directory exists before the folder or the temporary file is
        // created.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("Yandex.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                Log.d("Yandex.java", "  file.exists() = " + file.exists());
                Log.d("Yandex.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            // An existing folder is reused. Status 5 is set and the next task starts without going
            // through mIOTaskExecutor.
            if (!file.exists()) {
                file.mkdir();
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("Yandex.java",
                        "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("Yandex.java", "  srcPath = " + task.taskInfo.getSrcPath());
                Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                Log.d("Yandex.java",
                        "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // Set before the cache lookup, so listeners see the task as started even when it is
            // served from cache.
            task.setStatus(1, true);

            if (task.isCancel() || task.isPause()) {
                return;
            }

            // Cache entries are found by remote path, last-modified text and storage type, so a
            // remote file with a different modified time misses the cache.
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                    task.taskInfo.getSrcPath(),
                    task.taskInfo.getLastModifidTime(),
                    task.taskInfo.getStorageType());

            if (cacheData == null) {
                Log.d("Yandex.java", "cacheData == null, begin to download");
                executeDownloadFile(task,obj);
            } else {

                if (DBG) {
                    Log.d("Yandex.java",
                            "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("Yandex.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("Yandex.java",
                            "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }

                //if file size is over 20M, check the cached file's digest first
                if( task.taskInfo.size > 1024 * 1024 * 20) {
                    // 20 MiB is 20,971,520 bytes. A larger cached file is hashed on
                    // mIOTaskExecutor before it is reused; a smaller one is reused as long as its
                    // file still exists.
                    executeDownLoad(task, obj, cacheData);
                } else {
                    if( null== cacheData.cachePath || cacheData.cachePath.length() <= 0 ||
                            (!new File(cacheData.cachePath).exists()) ) {
                        executeDownloadFile(task, obj);
                    } else {
                        // Marks the task as served from cache; the replacement record made by
                        // pause has this cleared.
                        task.taskInfo.cached = true;
                        executeCopyTask(task, cacheData.cachePath);
                    }
                }
            }
        }

    }

    /**
     * Checks a large cached file before reusing it. Its SHA-512 digest, turned into hex by
     * byteArrayToHex, must equal the digest stored with the cache entry; otherwise the file is
     * downloaded again. The handle is kept in executeDownloadOperation so cancel and pause can
     * stop the hashing.
     */
    private void executeDownLoad(final YandexIOTask task, final MsgObj obj, final CacheData cacheData) {
        AsyncTask<Void, Long, Boolean> calFileMd5 = new AsyncTask<Void, Long, Boolean>() {

            protected Boolean doInBackground(Void... params) {
                String md5 = null;
                // A cache entry whose file has gone returns false, which leads to a normal
                // download.
                if( null== cacheData.cachePath || cacheData.cachePath.length() <= 0 ||
                        (!new File(cacheData.cachePath).exists()) ) {
                            return false;
                }else{

                    Log.d("Yandex.java", "executeDownLoad cacheData.cachePath:"+cacheData.cachePath);

                    DigestInputStream dis = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buffer = new byte[1024 * 256];
                        // Reads in 256 KiB chunks and stops early if the AsyncTask is cancelled.
                        // In that case onPostExecute is not called, so a partial digest is never
                        // used.
                        while (dis.read(buffer) > 0 && !isCancelled()) {
                        }

                        byte[] digest = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(digest);
                        if (DBG) {
                            Log.d("Yandex.java", "md5:"+md5);
                        }
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("Yandex.java", e.toString());
                    } catch (IOException e) {
                        Log.e("Yandex.java", e.toString());
                    } catch (Exception e) {
                        Log.e("Yandex.java", e.toString());
                    } finally {
                        try {
                            if(dis != null) {
                                dis.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    // An empty stored digest never matches, so such entries are always downloaded
                    // again.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("Yandex.java", "executeDownLoad result:"+result);
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task,obj);
                }
            }
        };
        // The handle is stored after the task has been queued, so a cancel or pause made while it
        // waits can still reach it.
        task.executeDownloadOperation = calFileMd5.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads a remote file into the task's temporary file and, on success, moves it into place
     * through executeMoveTask. The temporary path was fixed when the group was built and is stored
     * in the database with the task.
     */
    private void executeDownloadFile(final YandexIOTask task, final MsgObj obj){

        final File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("Yandex.java", "  size = " + task.taskInfo.getSize());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java",
                    "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("Yandex.java", "  task.taskInfo.getProgress() = " +
                    task.taskInfo.getProgress());
            Log.d("Yandex.java",
                    "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("Yandex.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean bRet = false;
                TransportClient connectClient = null;
                try {
                    Credentials credentials = new Credentials(task.getGroup().getAccountName(), task.getGroupToken());
                    connectClient = TransportClient.getInstance(mContext, credentials);

                    connectClient.downloadFile(task.taskInfo.getSrcPath(), constTmpFile, new ProgressListener () {
                        @Override
                        public boolean hasCancelled() {
                            // Polled by the transport client; pausing or cancelling the task makes
                            // it return true, which ends the download.
                            if (task.isCancel() || task.isPause()) {
                                Log.d("Yandex.java", "executeDownloadFile hasCancelled");
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void updateProgress(long progress, long total) {
                            // Progress is kept on every callback, so a pause stores the current
                            // byte count.
                            task.taskInfo.progress = progress;
                            // update progress bar

                            if (((double) progress - (double) lastProcess > total * 0.01)
                                    || ((progress - lastProcess) > 1024 * 512)) {
                                sendOnTaskProcess(task.taskInfo, (double) total, progress);
                                lastProcess = progress;
                            }
                        }
                    });
                    bRet = true;
                } catch (IOException e) {
                    bRet = false;
                    Log.e("Yandex.java", "IOException e.toString():" + e.toString());
                    errorCode = 206;
                } catch (WebdavException e) {
                    bRet = false;
                    Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
                    errorCode = transformErrorCode(e);
                } catch (Exception e) {
                    bRet = false;
                    Log.e("Yandex.java", "Exception e.toString():" + e.toString());
                    errorCode = 999;
                } finally {
                    if (connectClient != null) {
                        connectClient.shutdown();
                    }
                }
                return bRet;
            }
            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = values[0];
                mCurTask.taskInfo.progress = values[0];
                if ((curProcess - lastProcess > values[1] * 0.01) ||
                        ((curProcess - lastProcess) > 1024 * 512)) {
                    sendOnTaskProcess(task.taskInfo, values[1], values[0]);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("Yandex.java", "downloadOperation onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("Yandex.java", "downloadOperation onPostExecute result:"+result);
                if (DBG) {
                    Log.d("Yandex.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("Yandex.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // A success clears the retry count, so failures on the next file of the group
                    // start counting from zero.
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo,task.taskInfo.size,task.taskInfo.size);
                    // The parent folders are made again if needed before the temporary file is
                    // moved.
                    File destFile = new File(task.taskInfo.getDstPath());
                    String parentPath = destFile.getParent();
                    File parentFile = new File(parentPath);
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, destFile);
                } else {
                    // Codes sorted as 0 also delete the temporary file, since the group will not
                    // return to it; code 2 keeps it. For any other code, the download is retried
                    // while the network is connected and tryCounter is 100 or less, which means up
                    // to 100 retries after the first failure; after that the error is shown.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                        if(DBG) {
                            Log.d("Yandex.java", "isSuccess:"+isSuccess);
                        }
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG) {
                            Log.d("Yandex.java", "downloadOperation tryCounter:"+task.taskInfo.tryCounter+
                                    " mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
                        }
                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100){
                            // Status 6 is stored without a notification, so listeners see no error
                            // for a retry. resume then restarts the current task through
                            // executeTask.
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Moves the finished temporary file to its final name, picking a free name if the target
     * exists. It then records the file in the download cache and moves on to the next task. The
     * destination is passed as params[0] into a field that hides the parameter, so onPostExecute
     * sees the name actually used.
     */
    private void executeMoveTask(final YandexIOTask task, File oriFile, File destFile) {
        new AsyncTask<File, Void, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                boolean ret = false;
                destFile = params[0];

                if (destFile.exists()) {

                    // getNextAvailableFileName is applied until a free name is found, so an
                    // existing file is never overwritten.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));

                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("Yandex.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    if (copyfile != null) {
                        // The selection entry with the same file id is renamed, so the request
                        // object shared by the group's tasks carries the name actually used.
                        for (MsgObj.FileObj file : copyfile) {
                            if (file.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) {
                                    Log.d("Yandex.java", "executeMoveTask equals");
                                }
                                file.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }

                // The final path is stored before the move, so an error report also points at it.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // renameTo can fail, for example across file systems; copyFile is used as the
                // fallback.
                boolean renameSuccess= oriFile.renameTo(destFile);
                if (DBG) {
                    Log.d("Yandex.java", "executeMoveTask renameSuccess:"+renameSuccess);
                }
                if (!renameSuccess) {
                    ret = copyFile(oriFile,destFile);
                    if (!ret) {
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                } else {
                    ret = true;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d("Yandex.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null)
                        Log.d("Yandex.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("Yandex.java", "  errorCode   = " + errorCode);
                    Log.d("Yandex.java", "  errorString = " + errorString);
                    Log.d("Yandex.java", "  task.isCancel():"+task.isCancel()+" task.isPause():"+task.isPause());
                    Log.d("Yandex.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (DBG) {
                    Log.d("Yandex.java", "executeMoveTask result:"+result);
                }

                if (result) {
                    // Cached under the final path, with the remote path and modified time that
                    // getCacheFilePath later matches on, so a later download of the same unchanged
                    // file can be copied locally.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(),
                            task.taskInfo.getTaskId(),
                            task.taskInfo.getSrcPath(),
                            task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(),
                            task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName());
                    // The task takes the final file name, which differs from the remote name when
                    // a free name had to be chosen.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, destFile);
    }

    /**
     * Copies a cached file to the task's destination instead of downloading it. Free space is
     * checked first, an existing destination gets the next free name, and progress messages are
     * limited in the same way as for transfers.
     */
    private void executeCopyTask(final YandexIOTask task, final String cachePath) {

        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;
            private volatile int errorCode;
            private volatile String errorString;
            @Override
            protected Boolean doInBackground(Void... params) {
                File sourceFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                long sourceKB = sourceFile.length() >> 10; // file size KB
                // The shifted size, for example 4,882 for 5,000,000 bytes, is compared with
                // getAvailSpace for the destination. If it is larger, the copy fails with error 3
                // before anything is written.
                if (sourceKB > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                    Log.e("Yandex.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }

                // Chooses a free name exactly as executeMoveTask does and renames the matching
                // selection entry in the same way.
                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("Yandex.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    if (copyfile != null) {
                        for (MsgObj.FileObj file : copyfile) {
                            if (file.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) {
                                    Log.d("Yandex.java", "executeMoveTask equals");
                                }
                                file.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }

                // The chosen path and name are stored before copying, so a failed copy still
                // reports the renamed destination.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(sourceFile));
                    out = new BufferedOutputStream(new FileOutputStream(dstFile));

                    byte[] buf = new byte[4096];
                    int len;
                    long totalLen = 0;
                    long progress = 0;

                    progress = sourceFile.length();

                    // The loop also stops on cancellation. The method would then return true, but
                    // the framework calls onCancelled instead of onPostExecute, so no success is
                    // reported.
                    while ((len = in.read(buf)) != -1 && (!isCancelled())) {
                        out.write(buf, 0, len);
                        totalLen += len;
                        // Publishes the byte count and the total after each 4 KiB block;
                        // onProgressUpdate drops most of these.
                        publishProgress(totalLen, progress);
                    }
                    out.flush();
                    return true;
                } catch (FileNotFoundException e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                    return false;
                } catch (IOException e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                    return false;
                } catch (Exception e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return false;
                } finally {
                    try {
                        if (null != in) {
                            in.close();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (null != out) {
                            out.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                curProcess = values[0];
                task.taskInfo.progress = values[0];
                // Same 1% or 512 KiB rule as the transfers. For a 50 MB cached file, 1% is about
                // 524 KB, so both limits give a message roughly every half megabyte.
                if ((curProcess - lastProcess > values[1] * 0.01) ||
                        (curProcess - lastProcess > 1024 * 512)) {
                    sendOnTaskProcess(task.taskInfo, values[1], values[0]);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("Yandex.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  cachePath = " + cachePath);
                    Log.d("Yandex.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("Yandex.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    @Override
    void onNetworkConnection() {
        // The work is handed to runInMainThread, so it runs alongside the onPostExecute handlers
        // that also change mCurTask.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null && !mCurTask.isCancel()
                        && !mCurTask.isPause() && !mCurTask.isRunning()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            TokenUtils tu = TokenUtils.getInstance(context);
            String[] yandexAccountList = tu.getAccountNamesByType("com.teltario.account.ydcloud");
            // iterate over copies, removeGroup() shrinks the lists
            ArrayList<YandexTaskInfoGroup> taskGroups = new ArrayList<YandexTaskInfoGroup>(mTaskInfoGroupsList);
            ArrayList<YandexTaskInfoGroup> wifiTaskGroups = new ArrayList<YandexTaskInfoGroup>(mOnlyWifiGroupsList);
            int len_TaskGroupList = taskGroups.size();
            int len_WifiTaskGroupList = wifiTaskGroups.size();

            if (null == yandexAccountList || yandexAccountList.length == 0) {
                if (len_TaskGroupList > 0 || len_WifiTaskGroupList > 0) {
                    if(mCurTask != null) {
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0) {
                            // Downloads leave a temporary file, which is deleted once the task is
                            // cancelled; uploads have none.
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if(DBG) {
                                Log.d("Yandex.java", "isSuccess:"+isSuccess);
                            }
                        }
                    }
                    if (len_TaskGroupList > 0) {
                        for (int i = 0; i < len_TaskGroupList; i++) {
                            YandexTaskInfoGroup curGroup = taskGroups.get(i);
                            // Each removed group is reported as cancelled, with status 2, through
                            // its current task before it is removed.
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }

                    if (len_WifiTaskGroupList > 0) {
                        for (int j = 0; j < len_WifiTaskGroupList; j++) {
                            YandexTaskInfoGroup curGroup = wifiTaskGroups.get(j);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
                return;
            }

            // Remembered so that only a cancellation made by this sweep triggers the handover
            // below.
            boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
            if (len_TaskGroupList > 0) {
                for (int i = 0; i < len_TaskGroupList; i++) {
                    YandexTaskInfoGroup group = taskGroups.get(i);
                    String accountName = group.getAccountName();
                    // Account names are compared exactly with the registered names; a group
                    // without a name throws here and ends the sweep through the outer handler.
                    if (isContainsAccountName(yandexAccountList, accountName)) {
                        if (DBG) {
                            Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
                        }
                    } else {
                        if (DBG) {
                            Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                        }
                        if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                            if (DBG) {
                                Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                            }
                            mCurTask.cancel();
                            if(mCurTask.taskInfo.getTaskType() == 0) {
                                boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                if(DBG) {
                                    Log.d("Yandex.java", "isSuccess:"+isSuccess);
                                }
                            }
                        }
                        sendOnTaskStateChanged(group.currentTask(), 2);
                        removeGroup(group);
                    }
                }
            }

            if (len_WifiTaskGroupList > 0) {
                for (int j = 0; j < len_WifiTaskGroupList; j++) {
                    YandexTaskInfoGroup group = wifiTaskGroups.get(j);
                    String accountName = group.getAccountName();
                    if (isContainsAccountName(yandexAccountList, accountName)) {
                        if (DBG) {
                            Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
                        }
                    } else {
                        if (DBG) {
                            Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                        }
                        if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                            if (DBG) {
                                Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                            }
                            mCurTask.cancel();
                            if(mCurTask.taskInfo.getTaskType() == 0) {
                                boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                if(DBG) {
                                    Log.d("Yandex.java", "isSuccess:"+isSuccess);
                                }
                            }
                        }
                        sendOnTaskStateChanged(group.currentTask(), 2);
                        removeGroup(group);
                    }
                }
            }
            // A current task cancelled here hands over to the next queued group.
            if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
                // Normal groups come before Wi-Fi-only ones. The chosen head is started unless it
                // is paused, with autoResume false so no toast appears.
                YandexTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
                        : (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
                if (next == null) {
                    mCurTask = null;
                } else {
                    mCurTask = new YandexIOTask(next.getContext(), (YandexTaskInfo) next.currentTask());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Yandex.java","cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }

    /**
     * Linear exact match of a group's account name against the registered names. displayName must
     * not be null.
     */
    private boolean isContainsAccountName(String[] yandexAccountList, String displayName) {
        for(int i = 0; i < yandexAccountList.length; i++) {
            if(displayName.equals(yandexAccountList[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> RemovedSdcardList) {
        if (DBG) {
            Log.d("Yandex.java", "----- [onSdcardRemoved] start ------");
            Log.d("Yandex.java", "mRemovedSdcardList.size:"+RemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("Yandex.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }

        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            // iterate over a copy, removeGroup() shrinks the list
            ArrayList<YandexTaskInfoGroup> taskGroups = new ArrayList<YandexTaskInfoGroup>(mTaskInfoGroupsList);
            for (int i = 0; i < taskGroups.size(); i++) {
                YandexTaskInfoGroup curGroup = taskGroups.get(i);
                // Downloads are judged by where they write and uploads by where they read.
                String destPath = curGroup.currentTask().getTaskType() ==
                        0?curGroup.currentTask().dstPath:curGroup.currentTask().srcPath;
                if (isRemoveGroup(RemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                        if (DBG) {
                            Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0) {
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if(DBG) {
                                Log.d("Yandex.java", "isSuccess:"+isSuccess);
                            }
                        }
                        // Recorded so that a new task is started only when the removed groups
                        // included the current one.
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }

        }

        if (mOnlyWifiGroupsList.size() > 0) {
            // iterate over a copy, removeGroup() shrinks the list
            ArrayList<YandexTaskInfoGroup> wifiTaskGroups = new ArrayList<YandexTaskInfoGroup>(mOnlyWifiGroupsList);
            for (int i = 0; i < wifiTaskGroups.size(); i++) {
                YandexTaskInfoGroup curGroup2 = wifiTaskGroups.get(i);
                String destPath = curGroup2.currentTask().getTaskType() ==
                        0?curGroup2.currentTask().dstPath:curGroup2.currentTask().srcPath;
                if (isRemoveGroup(RemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup2.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup2.getUuid())){
                        if (DBG) {
                            Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0) {
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if(DBG) {
                                Log.d("Yandex.java", "isSuccess:"+isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup2.currentTask(), 2);
                    removeGroup(curGroup2);
                } else {
                    if (DBG) {
                        Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }

        }

        if (DBG) {
            Log.d("Yandex.java", "  mTaskInfoGroupsList.size() = "+
                    mTaskInfoGroupsList.size()+
                    "  mOnlyWifiGroupsList.size() = "+
                    mOnlyWifiGroupsList.size()+" isStartNewTask:"+isStartNewTask);
        }
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
                if (DBG) {
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                // A paused head becomes current without being started; resume starts it later.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d("Yandex.java", "don't need to start new task!");
                }
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask(curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
                if (DBG) {
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) {
                    Log.d("Yandex.java", "don't need to start new task!");
                }
            }
        } else {
            // Both lists empty means nothing is current.
            mCurTask = null;
        }
        if (DBG) {
            Log.d("Yandex.java", "----- [onSdcardRemoved] end ------");
        }
    }

    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("Yandex.java", "----- [cancel] start ------");
            Log.d("Yandex.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        boolean bFound = false;
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            // The outer loop also checks bFound, and the inner break leaves only the child loop;
            // the break after handling the group ends the search.
            for (int i = 0; i < mTaskInfoGroupsList.size() && !bFound; i++) {
                YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) {
                        Log.d("Yandex.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        if (DBG) {
                            Log.d("Yandex.java", "cancel notify cancel action");
                        }
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        break;
                    }
                }

                if (bFound){
                    if (DBG) {
                        Log.d("Yandex.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                        if (DBG) {
                            Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                        }
                        if( mCurTask != null ) {
                            mCurTask.cancel();
                            if(mCurTask.taskInfo.getTaskType() == 0) {
                                boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                if(DBG) {
                                    Log.d("Yandex.java", "isSuccess:"+isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNewOne(curGroup);
                    } else {
                        if (DBG) {
                            Log.d("Yandex.java", "cancel removeGroup");
                        }
                        removeGroup(curGroup);
                    }
                    break;
                } else {
                    if (DBG) {
                        Log.d("Yandex.java", "  bFound == false");
                    }
                }
            }
        }

        if (!bFound){
            if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size() && !bFound; i++) {
                    YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("Yandex.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;

                            if (DBG) {
                                Log.d("Yandex.java", "cancel notify cancel action");
                            }
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            break;
                        }
                    }

                    if (bFound){
                        if (DBG) {
                            Log.d("Yandex.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                            if (DBG) {
                                Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                            }
                            if( mCurTask != null ) {
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0) {
                                    boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                    if(DBG) {
                                        Log.d("Yandex.java", "isSuccess:"+isSuccess);
                                    }
                                }
                            }
                            removeGroupAndStartNewOne(curGroup);
                        } else {
                            if (DBG) {
                                Log.d("Yandex.java", "cancel removeGroup");
                            }
                            removeGroup(curGroup);
                        }
                        break;
                    } else {
                        if (DBG) {
                            Log.d("Yandex.java", "  bFound == false");
                        }
                    }
                }
            }
        }

        if (DBG) {
            Log.d("Yandex.java", "----- [cancel] end ------");
        }
    }

    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d("Yandex.java", "----- [pause] start ------");
            Log.d("Yandex.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("Yandex.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&
                !mCurTask.isPause()) {
            if (DBG) {
                Log.d("Yandex.java", " @@ found @@ ");
            }
            mCurTask.pause();
            // A paused download gets a cloned record with cached cleared, placed back at the
            // group's progress index, and a fresh YandexIOTask. Progress writes still coming from
            // the interrupted transfer then go to the old record.
            if(mCurTask.isDownLoadTask()) {
                YandexTaskInfo taskInfo = (YandexTaskInfo)mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new YandexIOTask(mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size() && !bFound; i++) {
                    YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("Yandex.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if (DBG) {
                            Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }

                        // A throwaway YandexIOTask is made only to reuse setStatus, which also
                        // writes to the database. It changes the group's current task, which is
                        // the task that will run first when the group becomes current.
                        YandexIOTask task = new YandexIOTask(curGroup.getContext(), (YandexTaskInfo)curGroup.currentTask());
                        task.setStatus(3, false);
                        break;
                    } else {
                        if (DBG) {
                            Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }

            if (!bFound){
                if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size() && !bFound; i++) {
                        YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("Yandex.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound){
                            if (DBG) {
                                Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            YandexIOTask task = new YandexIOTask(curGroup.getContext(), (YandexTaskInfo)curGroup.currentTask());
                            task.setStatus(3, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
        }

        if (DBG) {
            Log.d("Yandex.java", "----- [pause] end ------");
        }
    }

    @Override
    void resume(String taskId) {

        if (DBG) {
            Log.d("Yandex.java", "----- [resume] start ------");
            Log.d("Yandex.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("Yandex.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&
                !mCurTask.isCancel() &&
                !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask, true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size() && !bFound; i++) {
                    YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("Yandex.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if (DBG) {
                            Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }

                        YandexIOTask task = new YandexIOTask(curGroup.getContext(), (YandexTaskInfo)curGroup.currentTask());
                        task.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) {
                            Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }

            if (!bFound){
                if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size() && !bFound; i++) {
                        YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("Yandex.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound){
                            if (DBG) {
                                Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            YandexIOTask task = new YandexIOTask(curGroup.getContext(), (YandexTaskInfo)curGroup.currentTask());
                            task.setStatus(4, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
        }

        if (DBG) {
            Log.d("Yandex.java", "----- [resume] end ------");
        }
    }

    /**
     * Stores the task's current status by task id. For 6 and 3 it also stores progress and upload
     * URL, so an interrupted task keeps them across a reload. The status parameter appears only in
     * the failure log.
     */
    private void updateTaskStatus(YandexIOTask task, int status) {
        if( mDBProvider != null ) {
            String[] args = new String[] { task.taskInfo.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            if ( DBG ) {
                Log.d("Yandex.java", "updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
            }
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if ( DBG ) {
                    Log.d("Yandex.java", "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
                }
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }
            // A row count of zero is only logged; the in-memory status is not rolled back.
            int row = mDBProvider.update("yandex_resume_table",values,"(task_id = ?)", args);
            if (row == 0) {
                Log.e("Yandex.java", "updateTaskStatus failed, filename = "
                        + task.taskInfo.fileName + " newstatus = " + status);
            }
        }
    }

    /**
     * Inserts or updates the group row by uuid: a query decides which. The stored columns are the
     * ones readTaskGroupFromDB reads back, in the same COLS_YANDEX_TASK_GROUP layout.
     */
    private void writeGroupToDB(YandexTaskInfoGroup group) {
        if (DBG) {
            Log.d("Yandex.java", "---- writeGroupToDB() start ----");
        }
        if( mDBProvider != null ) {
            String[] args = new String[] { group.getUuid() };
            Cursor cursor = mDBProvider.query("yandex_task_group_table",
                    ConstantValue.COLS_YANDEX_TASK_GROUP, "(group_uuid = ?)", args, null,
                    null, null);
            boolean bFound = false;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    bFound = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());

            if (DBG) {
                Log.d("Yandex.java", "  group.getId()    =" + group.getUuid());
            }
            if (DBG) {
                Log.d("Yandex.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            }
            if (DBG) {
                Log.d("Yandex.java", "  group.getAppName() =" + group.getAppName());
            }
            if (DBG) {
                Log.d("Yandex.java", "  group.getAppType() =" + group.getAppType());
            }
            if (DBG) {
                Log.d("Yandex.java", "  group.getNetType() =" + group.getNetType());
            }

            int row = 0;

            // Insert and update failures are logged and end the method; the in-memory group is
            // still queued by its caller.
            if (!bFound) {
                long rowID = mDBProvider.insert("yandex_task_group_table", values);

                if (rowID < 0) {
                    Log.e("Yandex.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                row = mDBProvider.update("yandex_task_group_table", values,
                        "(group_uuid = ?)", args);
                if (row == 0) {
                    Log.e("Yandex.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d("Yandex.java", "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Inserts one resume row per task, all through the same writable database. The first failed
     * insert stops the loop and leaves the earlier rows in place. Each row carries the group uuid,
     * which removeTaskByGroupUUId and readTaskFromDB use as the key.
     */
    private void writeTaskToDB(YandexTaskInfoGroup group) {
        if( mDBProvider != null ) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }

            long rowID = -1;
            for (int i = 0; i < group.getCount(); i++) {
                YandexTaskInfo task = (YandexTaskInfo)group.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", task.taskId);
                values.put("task_state", task.status);
                values.put("task_type", task.taskType);
                values.put("directory", task.isDirectory?1:0);
                values.put("file_scr_path", task.srcPath);
                values.put("file_tmp_path", task.tmpPath);
                values.put("file_parent_path", task.parentPath);
                values.put("file_size", task.size);
                values.put("file_name", task.fileName);
                values.put("file_id", task.fileId);
                values.put("task_group_uuid", task.getGroup().getUuid());
                values.put("task_msg_id", task.msgId);
                values.put("task_progress",task.progress);
                values.put("task_upload_url",task.uploadUrl);
                values.put("file_dst_path",task.dstPath);

                rowID = mDBProvider.insert(db, "yandex_resume_table", values);

                if (rowID < 0) {
                    Log.e("Yandex.java", "insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes a group row by its _id. It is used for invalid rows, whose uuid may be empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d("Yandex.java", "removeGroupFomeDbByID for " + id);
        }
        String[] groupId = new String[1];
        groupId[0] = "" + id;
        if( mDBProvider != null ) {
            int lines = mDBProvider.delete("yandex_task_group_table", "(_id = ?)",
                    groupId);
            if (DBG) {
                Log.d("Yandex.java", "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }

    /**
     * Deletes the group row with this uuid. Its task rows are removed separately by
     * removeTaskByGroupUUId, and the callers always call the two together.
     */
    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) {
            Log.d("Yandex.java", "removeGroupFomeDbByUUID for " + uuid);
        }
        if( mDBProvider != null ) {
            String[] groupId = new String[1];
            groupId[0] = uuid;
            int lines = mDBProvider.delete("yandex_task_group_table",
                    "(group_uuid = ?)", groupId);
            if (DBG) {
                Log.d("Yandex.java", "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    /**
     * Deletes every resume row of a group, including finished ones, so nothing of the group is
     * restored after a restart.
     */
    private void removeTaskByGroupUUId(String uuid) {
        if (DBG) {
            Log.d("Yandex.java", "removeTaskByGroupId for " + uuid);
        }
        if( mDBProvider != null ) {
            String[] groupId = new String[1];
            groupId[0] = uuid;
            int lines = mDBProvider.delete("yandex_resume_table", "(task_group_uuid = ?)",
                    groupId);
            if (DBG) {
                Log.d("Yandex.java", "removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Rebuilds groups from the database. Rows without uuid or token, and groups left with no
     * tasks, are deleted instead of loaded. Column indexes follow
     * ConstantValue.COLS_YANDEX_TASK_GROUP, with _id at 0.
     */
    private ArrayList<YandexTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<YandexTaskInfoGroup> groups = new ArrayList<YandexTaskInfoGroup>();
        ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
        ArrayList<String> invalidGroupsUuid = new ArrayList<String>();
        if( mDBProvider != null ) {
            Cursor cursor = mDBProvider.query("yandex_task_group_table",
                    ConstantValue.COLS_YANDEX_TASK_GROUP, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int groupId = cursor.getInt(0);
                    String uuid = cursor.getString(1);
                    String token = cursor.getString(2);
                    long fileSize = cursor.getLong(3);
                    String appName = cursor.getString(4);
                    int appType = cursor.getInt(5);
                    int netType = cursor.getInt(6);
                    String accountname = cursor.getString(7);
                    if (uuid == null || uuid.length() == 0 ||
                        token == null || token.length() == 0) {
                        Log.e("Yandex.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(groupId);
                        invalidGroupsUuid.add(uuid);
                        continue;
                    }

                    YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(fileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountname);
                    readTaskFromDB(newGroup);

                    // An empty group also covers a group whose tasks included a cancelled one,
                    // which readTaskFromDB clears.
                    if (newGroup.getCount() > 0) {
                        groups.add(newGroup);
                    } else {
                        invalidGroups.add(groupId);
                        invalidGroupsUuid.add(uuid);
                        Log.e("Yandex.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            if (DBG) {
                Log.d("Yandex.java", "readTaskGroupFromDB(), invalidGroups.size() = " +
                        invalidGroups.size());
            }
            // Deletions run after the cursor is closed. Task rows are removed only when there is a
            // uuid to match them.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUuid.get(i);
                    if (DBG) {
                        Log.d("Yandex.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    }
                    removeGroupFomeDbByID(id);
                    if (uuid!=null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Loads a group's task rows in cursor order. Any row with status 2 empties the group and stops
     * reading, so the caller throws away a group that was cancelled.
     */
    private void readTaskFromDB(YandexTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null &&
            group.getUuid().length() > 0) {
            String[] args = new String[] { group.getUuid() };
            Cursor cursor = mDBProvider.query("yandex_resume_table",
                    ConstantValue.COLS_YANDEX, "(task_group_uuid = ?)", args, null, null, null);
            if (cursor != null) {
                long progressIndex = 0;
                long progressSize = 0;
                while (cursor.moveToNext()) {
                    // Column 12 is not read. The indexes must stay in step with
                    // ConstantValue.COLS_YANDEX.
                    YandexTaskInfo task = new YandexTaskInfo(cursor.getInt(3), group);
                    task.taskId = cursor.getString(1);
                    task.status = cursor.getInt(2);
                    task.isDirectory = cursor.getInt(4) == 0 ? false : true;
                    task.srcPath = cursor.getString(5);
                    task.tmpPath = cursor.getString(6);
                    task.parentPath = cursor.getString(7);
                    task.dstPath = cursor.getString(8);
                    task.size = cursor.getLong(9);
                    task.fileName = cursor.getString(10);
                    task.fileId = cursor.getString(11);
                    task.msgId = cursor.getString(13);
                    task.progress = cursor.getLong(14);
                    task.uploadUrl = cursor.getString(15);

                    if (DBG) {
                        Log.d("Yandex.java", "----- [readTaskFromDB]  start ------");
                        Log.d("Yandex.java", "  fileName = " + task.getFileName());
                        Log.d("Yandex.java", "  status = " + task.getStatus());
                        Log.d("Yandex.java", "----- [readTaskFromDB]  end ------");
                    }
                    if(task.status == 2) {
                        if (DBG) {
                            Log.w("Yandex.java", "group is canceled");
                        }
                        group.removeAll();
                        break;
                    }

                    // Finished rows (status 5) make up the progress index and byte count. For
                    // example, three finished rows, one a folder and two files of 10 and 20 bytes,
                    // give index 3 and size 30.
                    if (task.status == 5) {
                        progressIndex++;
                        if (!task.isDirectory()) {
                            progressSize += task.getSize();
                        }
                    }

                    group.addTask(task);
                }

                // An emptied group keeps its defaults, since the caller discards it.
                if (group.getCount() > 0) {
                    group.setProgressIndex((int) progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d("Yandex.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() +
                            " ProgressSize=" + group.getProgressSize());
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Maps a transport exception to the service's numeric error code; the first matching
     * instanceof branch decides, so the order matters where classes are related. Branches that
     * only log, any exception not listed, and null all give 999.
     */
    private int transformErrorCode(Exception e) {
        if (e != null) {
            if(e instanceof CancelledDownloadException){
                Log.e("Yandex.java", "transformErrorCode CancelledDownloadException");
            } else if (e instanceof CancelledPropfindException) {
                Log.e("Yandex.java", "transformErrorCode CancelledPropfindException");
            } else if (e instanceof CancelledUploadingException) {
                Log.e("Yandex.java", "transformErrorCode CancelledUploadingException");
            } else if (e instanceof DownloadNoSpaceAvailableException) {
                Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
                return 3;
            } else if (e instanceof DownloadNoSpaceAvailableException) {
                Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
                return 3;
            } else if (e instanceof DuplicateFolderException) {
                Log.e("Yandex.java", "transformErrorCode DuplicateFolderException");
            } else if (e instanceof FileNotModifiedException) {
                Log.e("Yandex.java", "transformErrorCode FileNotModifiedException");
            } else if (e instanceof FilesLimitExceededServerException) {
                Log.e("Yandex.java", "transformErrorCode FilesLimitExceededServerException");
                return 301;
            } else if (e instanceof FileTooBigServerException) {
                Log.e("Yandex.java", "transformErrorCode FileTooBigServerException");
                return 301;
            } else if (e instanceof InsufficientStorageException) {
                Log.e("Yandex.java", "transformErrorCode InsufficientStorageException");
                return 3;
            } else if (e instanceof IntermediateFolderNotExistException) {
                Log.e("Yandex.java", "transformErrorCode IntermediateFolderNotExistException");
                return 103;
            } else if (e instanceof PreconditionFailedException) {
                Log.e("Yandex.java", "transformErrorCode PreconditionFailedException");
                return 5;
            } else if (e instanceof RangeNotSatisfiableException) {
                Log.e("Yandex.java", "transformErrorCode RangeNotSatisfiableException");
                return 5;
            } else if (e instanceof RemoteFileNotFoundException) {
                Log.e("Yandex.java", "transformErrorCode RemoteFileNotFoundException");
                return 104;
            } else if (e instanceof RequestInterruptedException) {
                Log.e("Yandex.java", "transformErrorCode RequestInterruptedException");
            } else if (e instanceof ServerException) {
                Log.e("Yandex.java", "transformErrorCode ServerException");
                return 205;
            } else if (e instanceof ServerWebdavException) {
                Log.e("Yandex.java", "transformErrorCode ServerWebdavException");
                return 205;
            } else if (e instanceof ServiceUnavailableWebdavException) {
                Log.e("Yandex.java", "transformErrorCode ServiceUnavailableWebdavException");
                return 205;
            } else if (e instanceof SharingException) {
                Log.e("Yandex.java", "transformErrorCode SharingException");
            } else if (e instanceof UnknownServerWebdavException) {
                Log.e("Yandex.java", "transformErrorCode UnknownServerWebdavException");
                return 205;
            } else if (e instanceof UnsupportedMediaTypeException) {
                Log.e("Yandex.java", "transformErrorCode UnsupportedMediaTypeException");
                return 204;
            } else if (e instanceof WebdavClientInitException) {
                Log.e("Yandex.java", "transformErrorCode WebdavClientInitException");
                return 203;
            } else if (e instanceof WebdavFileNotFoundException) {
                Log.e("Yandex.java", "transformErrorCode WebdavFileNotFoundException");
                return 104;
            } else if (e instanceof WebdavForbiddenException) {
                Log.e("Yandex.java", "transformErrorCode WebdavForbiddenException");
                return 203;
            } else if (e instanceof WebdavInvalidUserException) {
                Log.e("Yandex.java", "transformErrorCode WebdavInvalidUserException");
                return 2;
            } else if (e instanceof WebdavIOException) {
                Log.e("Yandex.java", "transformErrorCode WebdavIOException");
                return 206;
            } else if (e instanceof WebdavNotAuthorizedException) {
                Log.e("Yandex.java", "transformErrorCode WebdavNotAuthorizedException");
                return 2;
            } else if (e instanceof WebdavSharingForbiddenException) {
                Log.e("Yandex.java", "transformErrorCode WebdavSharingForbiddenException");
            } else if (e instanceof WebdavUserNotInitialized) {
                Log.e("Yandex.java", "transformErrorCode WebdavUserNotInitialized");
                return 203;
            }
        }
        return 999;
    }

    /**
     * The cloud type given to every TaskInfo and TaskInfoGroup created here. It comes back from
     * the stored records as their storage type.
     */
    public int getCloudType() {
        return 9;
    }
}
