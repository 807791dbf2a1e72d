/*
 * Queues Google Drive uploads and downloads and runs them one task at a time through the single
 * mCurTask. Upload and download requests arrive as Messages carrying a MsgObj. On mAddTaskExecutor
 * each request is expanded into a group of per-file tasks and saved to two SQLite tables. Then, on
 * the main thread, the group joins mOnlyWifiGroupsList (net type 1) or mTaskInfoGroupsList, and it
 * is started if its queue was idle. Transfers run as AsyncTasks on mIOTaskExecutor. On completion,
 * startNewTask advances within the group, or removeGroupAndStartNewOne drops the group and starts
 * the head of a queue. Every status change is written back to the database, and initDb rebuilds
 * both queues from those rows.
 */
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
import java.util.Collections;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.os.Messenger;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ParentReference;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import android.content.ContentValues;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.model.FileList;
import java.util.Map;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * The single task being run, paused or retried. Most methods that change the queues replace it
     * with a new GoogleDriveIOTask around the current task of a queue's first group, and set it to
     * null when both queues are drained. A replaced wrapper can still be referenced by its own
     * AsyncTask callbacks.
     */
    private GoogleDriveIOTask mCurTask;
    /**
     * Created by the first initDb call. Every DB helper below does nothing while this is null, so
     * a group built before initDb has run is queued in memory but never saved.
     */
    private DBProvider mDBProvider;
    /**
     * Message ids of requests cancelled through cancelTaskByMsgId. download reads the list on the
     * executor thread and on the main thread, so it is a synchronized list. An id is removed once
     * download has dropped the request it names.
     */
    private volatile List<String> canceList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Groups that may run on any network. Index 0 is the next group to start. Groups are appended
     * by upload, download and initDb, and removed by removeGroup and removeGroupAndStartNewOne.
     * Each group's currentTask is what the query and start methods look at.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    /**
     * Groups whose net type is 1, which executeTask starts only while Wi-Fi is connected. The
     * queue is handled like mTaskInfoGroupsList, but it comes second wherever both queues are
     * searched or one head must be picked.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    /**
     * A single thread that builds new groups (with the network calls download makes) and performs
     * every DB write and delete queued by setStatus, removeGroup and updateDirectory. Because
     * there is one thread, those writes run in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single thread for every transfer body: upload, download, cache check, move and copy. A
     * task queued while another is still running waits behind it rather than running in parallel.
     */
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
        // The Bundle needs the class loader of MsgObj before getParcelable can rebuild the
        // parcelled object. Without it, unparcelling a class from this package can fail.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("GoogleDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }

        // Any-network groups fill slots 0 to base-1 and Wi-Fi-only groups follow them. Example:
        // two any-network groups and one Wi-Fi-only group give base 2 and len 3, so the Wi-Fi
        // group's entry is stored at index 2.
        int base = mTaskInfoGroupsList.size();
        int len = base + mOnlyWifiGroupsList.size();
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

        // The reply is sent even when both queues are empty. In that case the MsgObj goes back
        // without an unfinished-task array.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context ctx) {
        if (mCurTask != null) {
            if (DBG) Log.d("GoogleDrive.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context ctx, final Handler handler) {
        if (mDBProvider != null) {
            // setStatus(3, true) on a task already at status 3 skips the DB write but still calls
            // sendOnTaskStateChanged, so listeners hear the pause again.
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }
        // Assigned before the background load, because readTaskGroupFromDB returns an empty list
        // while mDBProvider is null.
        mDBProvider = new DBProvider(ctx);
        // Runs on mAddTaskExecutor, so the load waits for any earlier DB work there. onPostExecute
        // then merges the result on the main thread.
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
                    // Sampled before the loaded groups are merged. A queue that was already
                    // non-empty keeps its running or waiting head, and only a queue that was empty
                    // has its new head started below.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                    addToGroupList(taskGroupList);
                    // Drops loaded groups whose Google account is no longer on the device before
                    // any of them is started, and removes their rows.
                    cancelAllTaskByLoginAccount(ctx);

                    Log.d("GoogleDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);

                    Log.d("GoogleDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // When both queues were empty, the any-network queue wins and only one task is
                    // started. A head task loaded with status 3 becomes mCurTask but is only
                    // re-announced as paused, not run.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        TaskInfoGroup taskInfoGroup = mTaskInfoGroupsList.get(0);
                        GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) taskInfoGroup.currentTask();
                        mCurTask = new GoogleDriveIOTask(ctx, taskInfo);
                        if (DBG) Log.d("GoogleDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A task saved as paused stays paused after a restart.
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
                        // Neither queue was empty beforehand, so the existing current task is
                        // kept. It is re-run if its task info reports an error, or its pause is
                        // re-announced if it has status 3.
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

    /**
     * Task group that also carries a token. The second constructor argument goes to TaskInfoGroup
     * as the account, and callers pass a group id there. The third argument is stored as the
     * token, and callers pass the storage name. getGroupToken later uses the token as the Google
     * account name when building the Drive client.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        /**
         * The storage name the request arrived with. It is saved as group_token, and
         * readTaskGroupFromDB rejects a group row whose token is empty.
         */
        private String token = null;

        public GoogleDriveTaskInfoGroup(Context ctx, String account, String token) {
            super(ctx, GoogleDrive.this.getCloudType(), account);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Splits reloaded groups between the two queues, keeping their DB order, and appends them
     * after any groups already queued.
     */
    private void addToGroupList(ArrayList<GoogleDriveTaskInfoGroup> taskGroupList) {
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

    /**
     * Builds a Drive client authorised through GoogleAccountCredential for the full drive scope of
     * the named account. Nothing is fetched here: the OAuth token is obtained when the first
     * request executes, which is why auth exceptions surface in the callers' background code. The
     * root URL can be overridden by the system property GoogleDriveService.ROOT_URL_PROPERTY.
     */
    private Drive createGoogleDriveDevice(Context ctx, String curAccount) {
        GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2
                (ctx, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        if (DBG) Log.d("GoogleDrive.java", "credential_n.getScope()=" + credential_n.getScope());

        Drive service = null;
        credential_n.setSelectedAccountName(curAccount);
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = new JacksonFactory();
        service = new Drive.Builder(transport, jsonFactory, credential_n)
                .setRootUrl(System.getProperty(GoogleDriveService.ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL)).build();
        return service;
    }
	
    @Override
    void upload(Context context, Message msg) {
        Log.d("GoogleDrive.java", "upload");
        
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        // Uses the same Bundle key as the other message handlers.
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("GoogleDrive.java", "msgObj == null");
            // msgObj is null here and is passed on as null. replyto is the only way the error
            // reaches the requester.
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid MsgObj");

            return;
        }

        final String storageName = msgObj.getStorageObj().getStorageName();
        if (storageName == null) {
            Log.e("GoogleDrive.java", "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");

            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        // Only the empty-string case can reach here, since null was rejected above. It is reported
        // with 0 and 5 instead of 1 and 999.
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("GoogleDrive.java",
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {

                // A new group id is created per request, and the storage name is stored as the
                // group token, which becomes the Drive account name at upload time.
                GoogleDriveTaskInfoGroup result = new GoogleDriveTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), storageName);
                result.setAppName(msgObj.getAppName());
                // The app type is looked up from the app name through CloudFactory and saved with
                // the group.
                int appType = CloudFactory.getAppType(context, msgObj.getAppName());
                result.setAppType(appType);
                result.setNetType(msgObj.getNetType());
                result.setAccountName(msgObj.getStorageObj().getStorageName());
                result.setShowNotificationBar(msgObj.isShowNotificationBar());

                if (DBG) {
                    Log.d("GoogleDrive.java", "upload" + " appName:"
                            + msgObj.getAppName() + ", appType:" + appType
                            + ", isShowNotification:" + msgObj.isShowNotificationBar()
                            + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                
                final MsgObj.FileObj[] files = msgObj.getFileObjFiles();
                final MsgObj.FileObj topFileObj = msgObj.getFileObjPath();
                final String topFileParentId = topFileObj.getFileId();
                final String msgId = msgObj.getMsgId();

                // FileUtility.expandFiles turns the selected FileObjs into a list of local File
                // entries plus a total size, and getIsAlreadyExpanded is passed through unchanged.
                // Each entry becomes one task below.
                final FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(files, msgObj.getIsAlreadyExpanded());

                // The parent of the first entry is treated as the top level. Any entry with the
                // same parent is uploaded straight into the Drive folder the request names.
                final String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

                if (DBG) {
                    Log.d("GoogleDrive.java", "upload" + " topFileParentPath:"
                            + topFileParentPath);
                }

                // Task type 1 marks an upload. Every task shares the same msgObj, replyto and
                // FileObj array, so later changes to those objects are visible from all of them.
                for (final File file : expandFilesInfo.expandfiles) {

                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(
                            1, result);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(topFileObj);
                    taskInfo.setCopyfile(files);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);

                    if (DBG) {
                        Log.d("GoogleDrive.java", "upload taskInfo.getPath():"
                                + file.getPath() + " getAbsolutePath:"
                                + file.getAbsolutePath());
                    }

                    if (DBG) {
                        Log.d("GoogleDrive.java",
                                "upload taskInfo.getParentPath():"
                                        + taskInfo.getParentPath()
                                        + " topFileParentPath:"
                                        + topFileParentPath);
                    }

                    // upload to top folder
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        // Only top-level entries get a Drive parent id now. Deeper entries keep no
                        // dstPath until updateDirectory hands them the id of their folder once it
                        // has been created. Example: uploading folder /a containing b.txt gives /a
                        // the target folder id, while b.txt waits for the id of the new Drive
                        // folder a.
                        taskInfo.setDstPath(topFileParentId);

                    }

                    // Only files record a byte length. That value is used by the quota check, by
                    // the zero-byte branch of executeUploadTask and by progress reports.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) {
                        Log.d("GoogleDrive.java",
                                "upload file.getName():" + file.getName()
                                        + " isdir:" + file.isDirectory()
                                        + " taskInfo.getDstPath():"
                                        + taskInfo.getDstPath());
                    }
                    // The tmp path is set to the app cache directory. The upload reads the source
                    // file directly.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    result.addTask(taskInfo);
                }

                // A group is saved only when it has tasks and the storage holding its first source
                // is still present. Otherwise null is returned and onPostExecute replies with an
                // error.
                if (result.getCount() > 0) {
                    if (isExternalSdcardRemoved(context,
                            result.getChildAt(0).srcPath)) {
                        Log.e("GoogleDrive.java",
                                "upload, external sdcard is Removed!");
                        return null;
                    }
                    result.moveToFrist();
                    result.setTotalFileSize((long) expandFilesInfo.totalSize);
                    // Task rows are written before the group row. The two inserts run on
                    // mAddTaskExecutor, so they finish before any DB delete queued later by
                    // onPostExecute.
                    writeTaskToDB(result);
                    writeGroupToDB(result);
                    return result;
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {

                // null covers an empty expansion, a removed card and an empty group. In every case
                // the group was never saved.
                if (result == null) {
                    Log.e("GoogleDrive.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto,
                            1, 999,
                            "empty group");
                    return;
                } else {
                    // Checked on the main thread after the group was saved. The DB deletes go back
                    // to mAddTaskExecutor, where they run after the inserts made in
                    // doInBackground.
                    if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto,
                                1, 999,
                                "account is removed");
                        return;
                    }
                }

                // Worked case: both queues empty and nothing running make both flags true, so a
                // group with net type 0 goes to mTaskInfoGroupsList and the first branch starts
                // it. When a task is running both flags are false, and the new group just waits
                // its turn.
                boolean bShouldRun = false;
                if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                    bShouldRun = true;
                }

                boolean bShouldRun_onlyWifi = false;
                if (mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                    bShouldRun_onlyWifi = true;
                }

                Log.d("GoogleDrive.java", "upload" + " bShouldRun:" + bShouldRun
                        + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                // net type 1: Wi-Fi only
                if (result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }

                // The new group's current task becomes mCurTask. A task already paused is
                // announced with status 3 instead of being uploaded.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context,
                            (GoogleDriveTaskInfo) result.currentTask());

                    Log.d("GoogleDrive.java",
                            "upload" + " !mCurTask.isPause():"
                                    + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:"
                                    + mCurTask.taskInfo.fileName);

                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context,
                            (GoogleDriveTaskInfo) result.currentTask());

                    Log.d("GoogleDrive.java",
                            "upload" + " !mCurTask.isPause():"
                                    + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:"
                                    + mCurTask.taskInfo.fileName);

                    if (!mCurTask.isPause()) {
                        // A Wi-Fi-only group starts only if Wi-Fi is up at this moment. Otherwise
                        // showToast is called and mCurTask stays idle until onNetworkConnection or
                        // a later event runs it.
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeUploadTask(mCurTask);
                        } else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    // The group only waits. State 7 is sent for its current task, and a current
                    // task left in error is re-run through executeTask.
                    Log.d("GoogleDrive.java", "upload add new task");
                    sendOnTaskStateChanged(
                            (GoogleDriveTaskInfo) result.currentTask(),
                            7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null
                            && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Uploads one task's local file, or creates one folder, in Drive under the parent id in
     * dstPath, working on mIOTaskExecutor. On success it stores the new Drive id as the task's
     * fileId and calls startNewTask. On failure it uses isRemovedByErrorCode to either fail the
     * whole group or retry the same task.
     */
    private void executeUploadTask(final GoogleDriveIOTask task) {

        final File file = new File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();
        if(DBG){
            Log.d("GoogleDrive.java","executeUploadTask desPath:"+desPath + ", getSrcPath:"+ task.taskInfo.getSrcPath()+", filename:"+task.taskInfo.getFileName());
        }
        // Error 104 is set when the Drive parent id is unknown (for example, a child whose folder
        // was never created), when the source file has gone, or when the file is now shorter than
        // the recorded progress. The group is then dropped.
        if(desPath == null || desPath.length() == 0 || !file.exists() || file.length() < task.taskInfo.progress) {
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("GoogleDrive.java", "  fileName = "+task.taskInfo.getFileName());
            Log.e("GoogleDrive.java", "  status = "+task.taskInfo.getStatus());
            Log.e("GoogleDrive.java", "  desPath= "+desPath);
            Log.e("GoogleDrive.java", "  file.exists() = "+file.exists());
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // A removed card is reported with state 2 instead of an error, and the group is dropped.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("GoogleDrive.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // Status 1 is set and announced before the background work, which makes isRunning true
        // while the upload is queued.
        task.setStatus(1,true);
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {

            String copyArgument = "0";
            private volatile int errorCode;
            private volatile String errorString;
            private volatile String folderId;
            // Built from the group token, which is the storage name, so the upload uses that
            // Google account.
            Account account = new Account(task.getGroupToken(), "com.google");

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean ret = true;
                Drive googleDrive = null;
                InputStreamContent is = null ;
                ArrayList<File> localFileList = new ArrayList<File>();
                // The catch order below matters. UserRecoverableAuthIOException and
                // GoogleJsonResponseException both extend IOException, so they must be caught
                // first, or they would be mapped to 206 instead of 2 or the code from getErrMsg.
                try {
                    googleDrive = createGoogleDriveDevice(task.context, account.name);
                    if(googleDrive!=null){
                        // quota.
                        About about = googleDrive.about().get().execute();
                        // Free space is quotaBytesTotal minus quotaBytesUsed, taken from the about
                        // resource. A failing about call ends the upload through the catches
                        // below.
                        long quota = about.getQuotaBytesTotal();
                        long usedQuota= about.getQuotaBytesUsed();
                        if(DBG){
                            Log.d("GoogleDrive.java", "quota"+":"+quota+" used:"+usedQuota);
                        }
                        // The whole file is checked against free quota, since the upload starts
                        // again from byte 0. For example, a 10 MB task needs 10 MB free.
                        if(task.taskInfo.size > quota-usedQuota){
                            ret = false;
                            errorCode = 3;
                            errorString = "insufficient storage";
                            Log.e("GoogleDrive.java", "executeUploadTask resume "+errorString );
                            return ret;
                        }
                        String mimeType;
                        // Folders are created as Drive folder items. For files the MIME type comes
                        // from FileUtility.getMimeType.
                        if (file.isDirectory()) {
                            mimeType = "application/vnd.google-apps.folder";
                        } else {
                            mimeType = FileUtility.getMimeType(file);
                        }

                        // Prepare insert metadata
                        com.google.api.services.drive.model.File insFile = new com.google.api.services.drive.model.File();
                        insFile.setTitle(file.getName());
                        if(DBG){
                            Log.d("GoogleDrive.java","mimeType:"+mimeType + " Name: " + file.getName()+" desPath:"+desPath);
                        }
                        // dstPath holds a Drive folder id, not a path. It becomes the only parent
                        // of the new item.
                        insFile.setParents(Arrays.asList(new ParentReference().setId(desPath)));
                        if (file.isDirectory()) {
                            if (DBG) {
                                Log.d("GoogleDrive.java", "file is directory: " + file.getName());
                            }
                            insFile.setMimeType(mimeType);
                            Exception e = null;
                            com.google.api.services.drive.model.File insertFolder = null;
                            try {
                                // Any exception is captured and rethrown after the local path is
                                // logged, so it still reaches the catch ladder below and gets its
                                // error code.
                                insertFolder = googleDrive.files().insert(insFile).execute();
                            } catch (Exception e1) {
                                e = e1;
                            }
                            if (insertFolder == null || e != null) {
                                Log.e("GoogleDrive.java", "uploadOperation - insert folder error: " + file.getPath());
                                throw e;
                            }
                            if (DBG) {
                                Log.d("GoogleDrive.java", "insertFile isdir: " + GoogleFileUtility.isGoogleDirectory(insertFolder) + " insertFile.getId():" + insertFolder.getId());
                            }
                            // folderId receives the new Drive id for folders and files alike.
                            // onPostExecute stores it as fileId and, for folders, hands it to
                            // updateDirectory.
                            folderId = insertFolder.getId();
                            localFileList.add(file);
                        } else if (task.taskInfo.size == 0){
                            if (DBG) {
                                Log.d("GoogleDrive.java", "task.taskInfo.size == 0 file: " + file.getName());
                            }

                            insFile.setMimeType(mimeType);
                            insFile.setFileSize(file.length());

                            try{
                                com.google.api.services.drive.model.File insertFile = googleDrive.files().insert(insFile).execute();
                                if (insertFile != null) {
                                    if (DBG) {
                                        Log.d("GoogleDrive.java", "insertFile insertFile.getId():" + insertFile.getId());
                                    }
                                    folderId = insertFile.getId();
                                    localFileList.add(file);
                                }
                            }catch (Exception e) {
                                Log.e("GoogleDrive.java", "task.taskInfo.size == 0 exception");
                                throw new Exception("uploadOperation - insert folder error: " + file.getPath());
                            }

                        } else {
                            if (DBG) {
                                Log.d("GoogleDrive.java", "task.taskInfo.progress == " + task.taskInfo.progress + "file: " + file.getName());
                            }
                            BufferedInputStream isBuf = new BufferedInputStream(new FileInputStream(file));
                            // The served uploader can't take up an earlier session: the file goes again from its start.
                            task.taskInfo.progress = 0;
                            if (task.taskInfo.progress > 0) {
                                isBuf.skip(task.taskInfo.progress);
                            }

                            is = new InputStreamContent(mimeType, isBuf);
                            is.setLength(file.length());
                            com.google.api.services.drive.model.File insertFile = null;
                            try {
                            // Inserting with media content makes the request use a
                            // MediaHttpUploader. The uploader's progress listener and chunk size
                            // are set before execute.
                            Drive.Files.Insert insertRequest = googleDrive.files().insert(insFile, is);
                            MediaHttpUploader uploader = insertRequest.getMediaHttpUploader();
                            // Called on the IO thread while the uploader runs. It forwards bytes
                            // done to onProgressUpdate through publishProgress, and it is where a
                            // cancelled upload is stopped.
                            uploader.setProgressListener(new MediaHttpUploaderProgressListener(){
                                @Override
                                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                    switch (uploader.getUploadState()) {
                                        case INITIATION_STARTED:
                                            if (DBG) {
                                                Log.d("GoogleDrive.java", "Initiation has started!");
                                            }
                                            break;
                                        case INITIATION_COMPLETE:
                                            if (DBG) {
                                                Log.d("GoogleDrive.java", "Initiation is complete!");
                                            }
                                            break;
                                        case MEDIA_IN_PROGRESS:
                                            // Example: after three 1,048,576-byte chunks of a 5 MB
                                            // file, this is 3,145,728 and params is {3145728,
                                            // 5242880}.
                                            final long currentProcess = uploader.getNumBytesUploaded();
                                            final Long[] params = new Long[]{
                                                currentProcess,
                                                task.taskInfo.size
                                            };
                                            publishProgress(params);

                                            // isCancelled turns true after pause or cancel has
                                            // called cancel(true). The progress reached and the
                                            // status are written, then the IOException aborts the
                                            // uploader. onCancelled runs instead of onPostExecute,
                                            // so the error code set by the catch is never used.
                                            if (isCancelled()) {
                                                task.taskInfo.progress = currentProcess;
                                                updateTaskStatus(task, task.taskInfo.getStatus());
                                                throw new IOException("cancelled");
                                            }
                                            break;
                                        case MEDIA_COMPLETE:
                                            if (DBG) {
                                                Log.d("GoogleDrive.java", "Upload is complete!");
                                            }
                                            break;
                                        case NOT_STARTED:
                                            if (DBG) {
                                                Log.d("GoogleDrive.java", "Upload is not started!");
                                            }
                                            break;
                                    }
                                }
                            });

                            // The media goes out in 1 MB chunks, and the listener fires after each
                            // one. Progress is therefore reported in 1 MB steps.
                            uploader.setChunkSize(1048576);
                            insertFile = insertRequest.execute();
                            } finally {
                                // The stream is closed whether the insert succeeded or threw.
                                try { isBuf.close(); } catch (IOException ce) { }
                            }
                            long fileSize = file.length();
                            folderId = insertFile.getId();
                            if(DBG){
                                Log.d("GoogleDrive.java","folderId:"+folderId);
                            }
                            if ("1".equals(copyArgument)) {
                                if (!file.delete()) {
                                    throw new Exception("copyFilesToRemote - delete local file error: " + file.getPath());
                                }
                            }
                        }

                        // Delete the local sources, innermost first, when the copy argument asks for it
                        if ("1".equals(copyArgument)) {
                            for (int i = localFileList.size() - 1; i >= 0; --i) {
                                if (localFileList.get(i).exists() && !localFileList.get(i).delete()) {
                                    throw new Exception("copyFilesToRemote - delete local folder error: " + localFileList.get(i).getPath());
                                }
                            }
                        }
                    }
                } catch (UserRecoverableAuthIOException e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 2;
                    errorString = e.getMessage();
                } catch (GoogleAuthException e){
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 2;
                    errorString = e.getMessage();
                } catch (GoogleJsonResponseException e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    // The HTTP error code from Drive is mapped by getErrMsg. For example, 404
                    // becomes 201, which isRemovedByErrorCode treats as fatal for the group.
                    errorCode = getErrMsg(e);
                    errorString = e.getMessage();
                } catch (OperationCanceledException e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    // Account-manager failures share code 206 with network IO errors, so they are
                    // retried rather than failing the group.
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (AuthenticatorException e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
                    // Any other exception, including the one rethrown by the zero-byte branch,
                    // becomes 999, which isRemovedByErrorCode classes as retryable.
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                return ret;
            }

            // The last reported byte count, used to throttle progress messages.
            private long curProcess = 0;
            private long lastProcess = 0;
            // Runs on the main thread for each chunk published. Updates are ignored once the task
            // is paused or cancelled. With 1 MB chunks each step passes the 512 KB limit, so every
            // chunk is reported. A 10 MB file also passes the 1% limit (104,857.6 bytes) on each
            // chunk.
            @Override
            protected void onProgressUpdate(Long... params) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = params[0];
                task.taskInfo.progress = curProcess;
                if (curProcess - lastProcess > 0.01 * params[1] || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, params[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            // Called instead of onPostExecute after cancel(true). The try counter is reset so a
            // later resume starts with a full retry allowance.
            @Override
            protected void onCancelled() {
                Log.d("GoogleDrive.java", "uploadOperation onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            // Runs on the main thread when the background work ends without being cancelled. It
            // clears uploadOperation, then completes the task, fails the group or schedules a
            // retry.
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("GoogleDrive.java", "  result = "+result);
                    Log.d("GoogleDrive.java", "  fileName = "+task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = "+task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  dstFilePath = "+task.taskInfo.getDstPath());
                    Log.d("GoogleDrive.java", "  errorCode   = "+errorCode);
                    Log.d("GoogleDrive.java", "  errorString = "+errorString);
                    Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute end ------");
                }
                task.uploadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                } else if (result) {
                    // Success: the retry counter is cleared, a final full-size progress report is
                    // sent, status 5 is set and the next task starts. Folders first pass their new
                    // Drive id to the children listed after them.
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setFileId(folderId);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5,true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, folderId);
                    }
                    startNewTask(task);
                } else {
                    // Class 0, for example error 3 from the quota check: the error is recorded and
                    // announced, and the whole group is removed, with the next group started.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6,true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if(isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6,true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Any other code counts as one more attempt at the same task.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("GoogleDrive.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                        // Gives up when the network is down or after the 101st straight failure,
                        // since tryCounter then exceeds 100. With no network, the error is
                        // announced at once, and onNetworkConnection later resets the counter and
                        // runs the task again.
                        if (isNetworkConnected(task.context) == false || task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6,true);
                        } else {
                            // The error status is recorded without a notification, then resume
                            // restarts the current task at once through executeTask on the IO
                            // executor.
                            task.setStatus(6,false);
                            resume(mCurTask.taskInfo.taskId);
                        }
                    }
                    return;
                }
            }
        };

        task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Advances within the finished task's group. If another task exists it becomes mCurTask and
     * runs, with the Wi-Fi toast allowed. After the last task the group is removed and the head of
     * a queue is started.
     */
    private void startNewTask(final GoogleDriveIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo temp = task.taskInfo.getGroup().nextTask();
            mCurTask = new GoogleDriveIOTask(task.context, (GoogleDriveTaskInfo) temp);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Takes the group out of the queue that matches its net type and deletes its rows. It neither
     * cancels nor replaces mCurTask, so callers must handle a current task that belonged to this
     * group.
     */
    private void removeGroup(final GoogleDriveTaskInfoGroup group) {
        if (DBG){
            Log.d("GoogleDrive.java", "----- [removeGroup] start ------");
            Log.d("GoogleDrive.java", "before mTaskInfoGroupsList.size() = "+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "  group.getId() = "+group.getUuid()+", group.getNetType():"+group.getNetType());
        }
        if(group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }

        // The deletes run on mAddTaskExecutor after any status writes already queued for this
        // group. A write queued later finds no row and is only logged by updateTaskStatus.
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG){
            Log.d("GoogleDrive.java", "after mTaskInfoGroupsList.size() = "+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes a finished or failed group and starts the next one. The same net-type queue is tried
     * first, then the other. Example: a Wi-Fi-only group ends with mOnlyWifiGroupsList empty and
     * one any-network group waiting, so that group's current task starts. Paused heads become
     * mCurTask without running, and with both queues empty mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final GoogleDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("GoogleDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("GoogleDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }

        // net type 1: group runs on Wi-Fi only
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute(new Runnable () {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if(DBG){
            Log.d("GoogleDrive.java",  "group.currentTask().isError():" + group.currentTask().isError());
        }
        // An errored current task of this group is moved to status 2 through cancel. That also
        // stops any operation still attached to it, and it turns every later setStatus call on
        // that old wrapper into a no-op.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())){
            if (group.currentTask().isError()) {
                if (DBG) {
                    Log.d("GoogleDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
                }
                mCurTask.cancel();
            }
        }

        if (DBG){
            Log.d("GoogleDrive.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        }
        // nextGroup is always the head of a queue, so groups start in the order they were added.
        GoogleDriveTaskInfoGroup nextGroup;
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                nextGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(nextGroup.getContext(), (GoogleDriveTaskInfo) nextGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                nextGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(nextGroup.getContext(), (GoogleDriveTaskInfo) nextGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                nextGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(nextGroup.getContext(), (GoogleDriveTaskInfo) nextGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                nextGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(nextGroup.getContext(), (GoogleDriveTaskInfo) nextGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG) {
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * After a folder has been created in Drive, gives each later task of the group whose
     * parentPath equals the folder's local path the new id as its destination and fileId, and
     * saves the destination. Only direct children are updated. A grandchild gets its id when its
     * own folder is uploaded, so a folder must be listed before its contents, or its children fail
     * with error 104.
     */
    private void updateDirectory(final GoogleDriveIOTask task,final String fileId) {
        if (DBG) {
            Log.d("GoogleDrive.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        // Scanning starts just after the group's progress index and runs to the end of the group,
        // so tasks already done are not touched.
        int index = task.taskInfo.getGroup().getProgressIndex();
        while (++index < task.getGroup().getCount()) {
            final GoogleDriveTaskInfo item = (GoogleDriveTaskInfo)task.getGroup().getChildAt(index);

            if (DBG) {
                Log.d("GoogleDrive.java", "item.taskInfo.getParentPath():" + item.getParentPath()+" getFileName:"+item.getFileName());
            }
            // The comparison is an exact string match on the local path. Example: the folder
            // /sdcard/a matches children whose parentPath is /sdcard/a.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("GoogleDrive.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // Only the DB write is deferred. The in-memory task already holds the new id, so a
                // child started right away uses it.
                mAddTaskExecutor.execute(new Runnable () {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    /**
     * Updates file_dst_path on the row whose task_id matches. When no row matches, for example
     * because the group's rows were already deleted, the failure is only logged.
     */
    private void updateTaskDstPath(GoogleDriveTaskInfo task, String fileId) {
        if (mDBProvider != null) {
            String[] selectionArgs = {task.getTaskId()};
            String selection = "(task_id = ?)";

            ContentValues values = new ContentValues();
            values.put("file_dst_path", fileId);

            int result = mDBProvider.update("googledrive_resume_table", values, selection, selectionArgs);

            if (result == 0) {
                Log.e("GoogleDrive.java", "updateTaskDstPath failed, filename = "+task.fileName + " dstPath = " + fileId);
            }
        }
    }

    /**
     * Dispatches the task by type. Wi-Fi-only groups run only while Wi-Fi is connected; otherwise
     * the task stays idle, and showNoWifiDialog decides whether showToast is called. Types other
     * than 0 and 1 do nothing.
     */
    private void executeTask(GoogleDriveIOTask task, boolean showNoWifiDialog) {
        if (DBG){
            Log.d("GoogleDrive.java", "----- [executeTask] start ------");
            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("GoogleDrive.java", "  netType = " + task.getGroup().getNetType());
            Log.d("GoogleDrive.java", "----- [executeTask] end ------");
        }

        // task type 1: upload, 0: download; net type 1: Wi-Fi only
        try {
            // Only exceptions thrown while the transfer is being set up land in the catch.
            // Failures inside the background work are handled by each AsyncTask's own
            // onPostExecute.
            if(task.taskInfo.getTaskType() == 1){
                if (task.getGroup().getNetType() == 1){
                    if(DownloadAndUploadManager.getInstance().isWifiConnected())
                        executeUploadTask(task);
                    else if(showNoWifiDialog)
                        DownloadAndUploadManager.getInstance().showToast();
                }else
                    executeUploadTask(task);
            }else if(task.taskInfo.getTaskType() == 0){
                if (task.getGroup().getNetType() == 1){
                    if(DownloadAndUploadManager.getInstance().isWifiConnected())
                        executeDownLoadTask(task, null);
                    else if(showNoWifiDialog)
                        DownloadAndUploadManager.getInstance().showToast();
                }else
                    executeDownLoadTask(task, null);
            }
        } catch (Exception ex) {
            // A setup failure is marked 999 and status 6, and the group is dropped so the queue
            // keeps moving.
            Log.e("GoogleDrive.java", "executeTask Exception:" + ex.toString());
            task.taskInfo.setErrorCode(999);
            task.taskInfo.setErrorMsg(ex.getMessage());
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Drive marks folders with this MIME type. That is the only test used to tell folders from
     * files in expansion.
     */
    private boolean isGoogleDirectory(com.google.api.services.drive.model.File f) {
        return "application/vnd.google-apps.folder".equals(f.getMimeType());
    }

    // Turns a Drive title into a single local path component
    private static String toPathComponent(String title) {
        // Example: the title "a/b" becomes "a_b". A null title becomes the string "null" through
        // String.valueOf.
        String name = String.valueOf(title).replace('/', '_').replace(File.separatorChar, '_');
        // "." and ".." would mean the current or the parent directory if used as a path component,
        // so their dots are replaced: ".." becomes "__".
        if (".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Fetches the metadata of each selected FileObj by id, then expands folders recursively into
     * download tasks whose dstPath starts with targetPath. A failed get is logged and rethrown, so
     * one bad id aborts the whole expansion and nothing is returned.
     */
    public ArrayList<GoogleDriveTaskInfo> expandFiles(Drive drive, MsgObj.FileObj[] fileObjs, String targetPath, GoogleDriveTaskInfoGroup group) throws Exception {
        ArrayList<GoogleDriveTaskInfo> allFiles = new ArrayList<GoogleDriveTaskInfo>();
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();

        for(MsgObj.FileObj fileObj : fileObjs){
            if (DBG) {
                Log.d("GoogleDrive.java", "expandFiles  fileObj.getFileId():" + fileObj.getFileId());
            }
            com.google.api.services.drive.model.File f = null;
            try {
                // Each selected item costs one files().get call before any folder listing.
                Drive.Files.Get myGet = drive.files().get(fileObj.getFileId());
                if (DBG) {
                    Log.d("GoogleDrive.java", "expandFiles myGet");
                }
                f = myGet.execute();
                Log.d("GoogleDrive.java", "expandFiles file");
            }catch(UserRecoverableAuthIOException e) {
                Log.e("GoogleDrive.java", "expandFiles UserRecoverableAuthIOException");
                throw e;
            }catch(GoogleJsonResponseException e) {
                GoogleJsonError error = e.getDetails();
                Log.e("GoogleDrive.java", "expandFiles GoogleJsonResponseException, errCode: "
                        + error.getCode() + "; errMsg: " + error.getMessage());
                throw e;
            }catch(HttpResponseException e) {
                Log.e("GoogleDrive.java", "expandFiles HttpResponseException, errCode: "
                        + e.getStatusCode() + "; errMsg: " + e.getMessage());
                throw e;
            }catch(IOException e) {
                e.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles IOException");
                throw e;
            }catch(Exception e) {
                e.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles Exception");
                throw e;
            }

            files.add(f);
        }
        // The fetched items are passed to the recursive overload together with an empty list that
        // it fills.
        return expandFiles(drive, files, allFiles, targetPath, group);
    }

    /**
     * Depth-first walk that adds a task for each item, placing a folder's task before the tasks
     * for its contents. Example: targetPath "" and folder "Photos" holding "a.jpg" give dstPath
     * "/Photos" and then "/Photos/a.jpg". download later puts the local folder path in front of
     * each.
     */
    private ArrayList<GoogleDriveTaskInfo> expandFiles(Drive drive, ArrayList<com.google.api.services.drive.model.File> files, ArrayList<GoogleDriveTaskInfo> allFiles, String targetPath, GoogleDriveTaskInfoGroup group) throws Exception {
        if (files != null && files.size() > 0) {
            if (DBG) {
                Log.d("GoogleDrive.java", "files.size():" + files.size());
            }
            for (com.google.api.services.drive.model.File file : files) {
                // The title is sanitised so that a slash or a dot name cannot add or climb
                // directory levels.
                String despath = targetPath + "/" + toPathComponent(file.getTitle());
                String srcpath = file.getDownloadUrl();
                // Google documents have no download URL; use the first export link instead
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    // The first entry of the export link map is used, so the format chosen follows
                    // the map's iteration order. The URL is then downloaded like any other
                    // srcPath.
                    srcpath = (String) ((Map.Entry) file.getExportLinks().entrySet().iterator().next()).getValue();
                    if (DBG){
                        Log.d("GoogleDrive.java", "ganxin mime : " + (String) ((Map.Entry) file.getExportLinks().entrySet().iterator().next()).getKey());
                    }
                }

                // Task type 0 marks a download.
                GoogleDriveTaskInfo gi = new GoogleDriveTaskInfo(0, group);
                // The modification time in milliseconds, as a string. Together with the fileId it
                // forms the cache lookup key in executeDownLoadTask.
                gi.setLastModifidTime("" + file.getModifiedDate().getValue());
                gi.setFileName(file.getTitle());
                gi.setFileId(file.getId());
                gi.setDstPath(despath);
                gi.setDirectory(isGoogleDirectory(file));
                gi.setSrcPath(srcpath);
                // Folders get no size. Files whose metadata has no size get 0, which counts as
                // complete as soon as the stream ends.
                if (!isGoogleDirectory(file))
                    gi.setSize((file.getFileSize() == null) ? 0L : file.getFileSize().longValue());

                if (DBG) {
                    Log.d("GoogleDrive.java", "file.getId():" + file.getId() + " file.getTitle():" + file.getTitle() + " srcpath:" + srcpath + " isdir:" + isGoogleDirectory(file));
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "file.getModifiedDate().getValue(): despath:" + despath);
                }
                allFiles.add(gi);
                // Recursion continues with the folder's children and the folder's own dstPath as
                // the new prefix.
                if (isGoogleDirectory(file))
                    expandFiles(drive, childList(drive, file.getId()), allFiles, despath, group);
            }
        } else {
            Log.e("GoogleDrive.java", "files == null || && files.size() = 0");
        }
        return allFiles;
    }

    /**
     * Lists the items of one Drive folder that are not in the trash, requesting pages of up to 200
     * until no next page token is returned. Example: 450 children take three requests, of 200, 200
     * and 50 items.
     */
    private ArrayList<com.google.api.services.drive.model.File> childList(Drive drive, String folderId) throws IOException {
        if (DBG) {
            Log.d("GoogleDrive.java", "childList fileID=" + folderId);
        }

        ArrayList<com.google.api.services.drive.model.File> children = new ArrayList<com.google.api.services.drive.model.File>();

        // Drive search syntax: items not in the trash whose parents include folderId. The id is
        // placed inside single quotes.
        String query = "trashed" + " = false and '" + folderId + "' in parents";
        Drive.Files.List files = drive.files().list().setQ(query);
        files.setMaxResults(200);

        FileList fileList;

        while (true) {
            fileList = files.execute();
            // A page with no items list ends the loop, and everything gathered so far is returned.
            if (fileList == null || fileList.getItems() == null) {
                if (DBG) {
                    Log.d("GoogleDrive.java", " get null and break");
                }
                break;
            }

            if (DBG) {
                Log.d("GoogleDrive.java", "childList children size =" + fileList.getItems().size());
            }

            children.addAll(fileList.getItems());
            for (com.google.api.services.drive.model.File file : fileList.getItems()) {
                if (file == null){
                    continue;
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "   children.getItems() file name =" + file.getTitle());
                }
            }
            String token = fileList.getNextPageToken();
            if (DBG) {
                Log.d("GoogleDrive.java", "fileList.getNextPageToken() != null is " + (token != null));
            }
            // The same request object is re-executed with the next page token. An empty or null
            // token ends paging.
            if (token != null && token.length() > 0) {
                files.setPageToken(token);
            } else {
                break;
            }
        }
        return children;
    }

    /**
     * Probes the download directory by creating a subdirectory named "ganxin" in it and checking
     * canWrite. A probe it created is deleted afterwards, but one that already existed and is
     * writable is left as is. A failed mkdirs leaves a missing directory, for which canWrite is
     * false, so the result is false. Any exception also gives false.
     */
    private boolean isFolderWritable(String downloadPath) {
        try {
            if (DBG) {
                Log.d("GoogleDrive.java", "download fullPath:" + downloadPath);
            }
            // The probe name is joined with File.separator, so downloadPath should not end with a
            // separator.
            String finalPath = downloadPath + File.separator + "ganxin";
            if (DBG) {
                Log.d("GoogleDrive.java", "download path:" + finalPath);
            }
            File f = new File(finalPath);
            if(!f.exists()){
                f.mkdirs();
                if(!f.canWrite()){
                    if (DBG) {
                        Log.d("GoogleDrive.java", "download file.canWrite():" + f.canWrite());
                    }
                    return false;
                }else{
                    if (DBG) {
                        Log.d("GoogleDrive.java", "download file.canWrite()");
                    }
                    f.delete();
                }
            }else if(!f.canWrite()){
                if (DBG) {
                    Log.d("GoogleDrive.java", "download !file.canWrite()");
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception from file access, such as a SecurityException, means the folder is
            // treated as not writable.
            Log.e("GoogleDrive.java", "download exception");
            return false;
        }
        return true;
    }

    // Maps an HTTP error code from Drive to the service's status code
    private int getErrMsg(GoogleJsonResponseException e){
        if (e == null){
            return 999;
        }
        GoogleJsonError error = e.getDetails();
        if (error == null){
            return 999;
        }
        int code = error.getCode();
        Log.d("GoogleDrive.java", "getErrMsg error.getCode()="+code);
        switch (code){
            case 400 :
                return 5;
            case 401 :
                return 2;
            case 403 :
                return 209;
            case 404 :
                return 201;
            default:
                return 999;
        }
    }

    /**
     * Returns 0 when the error ends the group (quota, bad request, not found and related codes), 2
     * for auth code 2, and 1 for anything to retry. Example: 206 from an IO error gives 1, and 3
     * gives 0. On the download side only class 0 deletes the tmp file.
     */
    private int isRemovedByErrorCode(int errorCode){
        Log.d("GoogleDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
        switch (errorCode){
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

	@Override
	void download(final Context context, Message msg) {
		Log.d("GoogleDrive.java", "download");
		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj= (MsgObj) bundle
				.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e("GoogleDrive.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid MsgObj");
			return;
		}

		final String storageName = msgObj.getStorageObj().getStorageName();
		if (storageName == null) {
			Log.e("GoogleDrive.java", "storageName == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("GoogleDrive.java",
					"msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
			private volatile String msgId;
			private volatile int errorCode;
			private volatile String errorString;

			@Override
			protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {

				// First cancel check, before any network work. A cancelled request returns null
				// and never builds a group.
				msgId = msgObj.getMsgId();
				if ((msgId != null) && (msgId.length() > 0)) {
					if (canceList.contains(msgId)) {
						// cancel task
						Log.e("GoogleDrive.java", "cancel task!!");
						return null;
					}
				}
				if (DBG)
					Log.d("GoogleDrive.java", "download(), start at = "
							+ System.currentTimeMillis());
				// The group is created with a new id and the storage name as its token, just as
				// upload does.
				GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), storageName);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if(DBG) Log.d("GoogleDrive.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():" +msgObj.getThumbnailType() + ", msgObj.getNetType():" +msgObj.getNetType());
				Account ac = (new Account(msgObj.getStorageObj()
						.getStorageName(), "com.google"));
				// The client authorises as the storage name's Google account. Auth errors appear
				// only when expandFiles makes its first request.
				Drive mDrive = createGoogleDriveDevice(context, ac.name);
				if (mDrive != null) {

					MsgObj.FileObj copyDir = msgObj.getFileObjPath();
					MsgObj.FileObj[] fileInfos = msgObj.getFileObjFiles();
					// The local destination folder's full path. Every task's dstPath from
					// expansion is appended to it.
					String dstPrefix = copyDir.getFullPath();
					SimpleDateFormat sdf;
					long totalFileSize = 0;

					// An unwritable destination returns null before any network call, and the
					// error reply then carries errorCode 0 and a null message.
					if (!isFolderWritable(copyDir.getFullPath())) {
						if (DBG) {
							Log.d("GoogleDrive.java",
									"download !isFolderWritable(copyDir.getFullPath())");
						}
						return null;
					}
					try {
						// expandFiles finishes before the loop starts. If it throws, no task has
						// been added and the catches below leave the group empty.
						for (GoogleDriveTaskInfo taskInfo : expandFiles(
								mDrive, fileInfos, "", newGroup)) {
							taskInfo.setDstPath(dstPrefix
									+ taskInfo.getDstPath());
							// Each file downloads to a side file next to its destination named
							// after the time of day. Example: /sdcard/Download/a.jpg at 14:05:09
							// gets /sdcard/Download/a.jpg_140509.tmp. executeDownloadFile resumes
							// from that file's length.
							sdf = new SimpleDateFormat("HH:mm:ss");
							taskInfo.setTmpPath(taskInfo.dstPath + "_"
									+ sdf.format(new Date()).replaceAll(":", "")
									+ ".tmp");
							taskInfo.setReplyto(replyto);
							taskInfo.setCopyDir(copyDir);
							taskInfo.setCopyfile(fileInfos);
							taskInfo.setMsgId(msgId);
							taskInfo.setMsgObj(msgObj);
							newGroup.addTask(taskInfo);
							// Folders contribute their unset size to the total, so the total
							// covers file bytes only.
							totalFileSize += taskInfo.getSize();
						}
					} catch (UserRecoverableAuthIOException e) {
						// These three failure cases do not return here. The group is still empty,
						// though, so the code below returns null with the recorded errorCode.
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 2;
						errorString = e.getMessage();
					} catch (GoogleAuthException e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 2;
						errorString = e.getMessage();
					} catch (GoogleJsonResponseException e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = getErrMsg(e);
						errorString = e.getMessage();
					} catch (IOException e) {
						Log.e("GoogleDrive.java", e.toString());
						// IO and other failures return null at once, and onPostExecute sends their
						// code.
						errorCode = 206;
						errorString = e.getMessage();
						return null;
					} catch (Exception e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						return null;
					}

					Log.d("GoogleDrive.java", "download(), newGroup.getCount() = "
							+ newGroup.getCount());
					// Second cancel check, after the slow expansion and before anything is written
					// to the DB.
					if ((msgId != null) && (msgId.length() > 0)) {
						if (canceList.contains(msgId)) {
							// cancel task
							Log.e("GoogleDrive.java", "11 cancel task!!");
							return null;
						}
					}

					if (newGroup.getCount() > 0) {
						// The first destination must be on storage that is still mounted.
						// Otherwise nothing is saved.
						if (isExternalSdcardRemoved(context, newGroup
								.getChildAt(0).dstPath)) {
							Log.e("GoogleDrive.java",
									"download, external sdcard is Removed!");
							return null;
						}
						newGroup.moveToFrist();
						newGroup.setTotalFileSize(totalFileSize);
						if (DBG)
							Log.d(
									"GoogleDrive.java",
									"download(), start write db = "
											+ System.currentTimeMillis());
						// Tasks are saved before the group row, and both writes finish before
						// onPostExecute can queue deletes on this executor.
						writeTaskToDB(newGroup);
						writeGroupToDB(newGroup);
						if (DBG)
							Log.d(
									"GoogleDrive.java",
									"download(), end write db = "
											+ System.currentTimeMillis());
						return newGroup;
					}
				} else {
					Log.e("GoogleDrive.java", "drive == null");
				}
				return null;
			}

			@Override
			protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
				// A null result reports the recorded error. The id is also removed from canceList,
				// because the request has now been handled.
				if (result == null) {
					Log.e("GoogleDrive.java", "download, result is null");
					// The id is removed so that later requests reusing it are not dropped.
					if ((msgId != null) && (msgId.length() > 0)) {
						if (canceList.contains(msgId)) {
							if (DBG)
								Log.d("GoogleDrive.java",
										"onPostExecute cancel msgId:" + msgId);
							canceList.remove(msgId);
						}
					}
					sendOnAddTaskError(msgObj, replyto, 0, errorCode,
							errorString);
					return;
				}
				// the account was removed while the group was being built: drop its records
				if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					mAddTaskExecutor.execute(new Runnable() {
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							999, "account is removed");
					return;
				}

				// Third cancel check, on the main thread after the rows were saved. The group's
				// rows are deleted and an error reply is sent instead of queuing the group.
				if (msgId != null && msgId.length() > 0) {
					if (canceList.contains(msgId)) {
						// cancel task
						if (DBG)
							Log.d("GoogleDrive.java", "onPostExecute cancel task!!");
						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, errorCode,
								errorString);
						return;
					}
				}
				// Queue emptiness is sampled before the new group is added. A true flag together
				// with a non-empty list means the group just added is the only one in that queue
				// and, as no task is running, must be started here.
				boolean bShouldRun = false;
				if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
					bShouldRun = true;
				}

				boolean bShouldRun_onlyWifi = false;
				if (mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
					bShouldRun_onlyWifi = true;
				}
				Log.d("GoogleDrive.java", "download bShouldRun:" +bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
				// net type 1: Wi-Fi only
    			if(result.getNetType() == 1) {
    			    mOnlyWifiGroupsList.add(result);
    			} else {
    			    mTaskInfoGroupsList.add(result);
    			}

				// The group's current task becomes mCurTask and starts. It receives msgObj, while
				// executeTask later passes null for the same argument.
				if (bShouldRun && mTaskInfoGroupsList.size()>0) {
					mCurTask = new GoogleDriveIOTask(context,
							(GoogleDriveTaskInfo) result.currentTask());
					Log.d("GoogleDrive.java", "download !mCurTask.isPause():" +!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
					if (!mCurTask.isPause()) {
						executeDownLoadTask(mCurTask, msgObj);
					} else {
						mCurTask.setStatus(3, true);
					}
				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size()>0) {
    				// A Wi-Fi-only group starts only if Wi-Fi is up now. Otherwise it sits as
    				// mCurTask until onNetworkConnection runs it.
    				mCurTask = new GoogleDriveIOTask(context,
    						(GoogleDriveTaskInfo) result.currentTask());
    				Log.d("GoogleDrive.java", "download !mCurTask.isPause():" +!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
    				if (!mCurTask.isPause()) {
    				    if(DownloadAndUploadManager.getInstance().isWifiConnected()){
    				        executeDownLoadTask(mCurTask, msgObj);
    				    }else{
    				        DownloadAndUploadManager.getInstance().showToast();
    				    }
    				} else {
    					mCurTask.setStatus(3, true);
    				}
    			} else {
					// The group waits with state 7. A current task left in error is re-run now,
					// and a paused one is announced again.
					Log.d("GoogleDrive.java", "download add new task");
					sendOnTaskStateChanged((GoogleDriveTaskInfo) result
							.currentTask(), 7);
					if ((mCurTask != null) && (mCurTask.taskInfo.isError())) {
						executeTask(mCurTask, true);
					} else if (mCurTask != null
							&& mCurTask.taskInfo.status == 3) {
						mCurTask.setStatus(3, true);
					}
				}

			}
		}.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Returns true for an empty name, when the device has no Google accounts, or when the name
	 * matches none of them exactly. Upload and download then delete the new group instead of
	 * queuing it.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName) {
		if (accountName == null || accountName.length() == 0) {
			return true;
		}
		TokenUtils mTokenUtils = TokenUtils.getInstance(context);
		String[] googledriveAccountList = mTokenUtils
				.getAccountNamesByType("com.google");
		// With no Google account left, every group tied to one counts as removed.
		if (googledriveAccountList == null
				|| googledriveAccountList.length == 0) {
			if (DBG)
				Log.d("GoogleDrive.java", "isLoginAccountRemoved "
						+ "googledriveAccountList.length == 0"
						+ " remove googledrive data!");
			return true;
		}

		if (DBG)
			Log.d("GoogleDrive.java", "isLoginAccountRemoved "
					+ "googledriveAccountList");
		// The match is exact and case-sensitive.
		for (int i = 0; i < googledriveAccountList.length; i++) {
			if (accountName.equals(googledriveAccountList[i])) {
				if (DBG) {
					Log.d("GoogleDrive.java", "accountName.equals("
							+ "googledriveAccountList" + "[i].name)");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts one download task. An empty dstPath fails with 104, and a removed card ends the group
	 * with state 2. Folders are only created locally. A file is copied from the cache when
	 * possible, otherwise fetched with executeDownloadFile. Cached files over 20 MB have their
	 * contents checked first through executeDownLoad.
	 */
	private void executeDownLoadTask(GoogleDriveIOTask task, MsgObj obj) {
		String dstPath = task.taskInfo.getDstPath();
		if (DBG)
			Log.d("GoogleDrive.java", "executeDownLoadTask DstPath : " + dstPath);
		if (DBG)
			Log.d("GoogleDrive.java", "executeDownLoadTask srcpath : "
					+ task.taskInfo.srcPath);

		// A task whose destination path is empty cannot run, so it is marked 104 and its group is
		// dropped.
		if (dstPath == null || dstPath.length() == 0) {
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}

		// Checks the destination, because a download writes to local storage.
		if (isExternalSdcardRemoved(task.context, dstPath)) {
			Log.e("GoogleDrive.java",
					"executeDownLoadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo,
					2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		// The parent directory is created first, so both the tmp file and the final file have
		// somewhere to go.
		File f = new File(dstPath);
		String dstDirPath = f.getParent();
		File dstDir = new File(dstDirPath);
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		// A folder task finishes at once with status 5 after mkdirs. A failed mkdirs is only
		// logged and does not fail the task.
		if (task.taskInfo.isDirectory) {
			if (DBG) {
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
				Log.d("GoogleDrive.java", "  fileName = "
						+ task.taskInfo.getFileName());
				Log.d("GoogleDrive.java", "  status = "
						+ task.taskInfo.getStatus());
				Log.d("GoogleDrive.java", "  file.exists() = " + f.exists());
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
			}

			if (!f.exists()) {
				boolean isSuccess = f.mkdirs();
				if (DBG)
					Log.d("GoogleDrive.java", "executeDownLoadTask isSuccess:" + isSuccess);
			} else {
				if (DBG)
					Log.d("GoogleDrive.java", "executeDownLoadTask file.exists()");
			}
			task.setStatus(5, true);
			startNewTask(task);
		} else {
			if (DBG) {
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
				Log.d("GoogleDrive.java", "  fileName = "
						+ task.taskInfo.getFileName());
				Log.d("GoogleDrive.java", "  status = "
						+ task.taskInfo.getStatus());
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
			}
			// Status 1 is set before the cache lookup, which runs on the calling thread.
			task.setStatus(1, true);

			// setStatus ignores cancelled tasks, so a task cancelled before this point still shows
			// status 2 here and stops.
			if (task.isCancel() || task.isPause()) {
				return;
			}

			// The lookup key is fileId, modification time and storage type, so a file changed in
			// Drive misses the cache.
			DownloadAndUploadCache cache = DownloadAndUploadCache
					.getCacheInstance();
			CacheData cacheData = null;
			cacheData = cache.getCacheFilePath(task.taskInfo.getFileId(),
					task.taskInfo.getLastModifidTime(),
					task.taskInfo.getStorageType());
			if (DBG) {
				Log.d("GoogleDrive.java", "executeDownLoadTask getCacheFilePath end");
			}

			// The client is built even when the cache copy path ends up not using it.
			Account ac = (new Account(task.getGroupToken(), "com.google"));
			Drive mDrive = createGoogleDriveDevice(task.context, ac.name);
			if (cacheData == null) {
				Log.d("GoogleDrive.java", "cacheData == null, begin to download");
				executeDownloadFile(task, mDrive, obj);
			} else {
				if (DBG) {
					Log.d("GoogleDrive.java",
							"----- [executeDownLoadTask]  getCacheFilePath start ------");
					Log.d("GoogleDrive.java", "  fileName = "
							+ task.taskInfo.getFileName());
					Log.d("GoogleDrive.java", "  status = "
							+ task.taskInfo.getStatus());
					Log.d("GoogleDrive.java", "  cachePath = "
							+ cacheData.cachePath);
					Log.d("GoogleDrive.java", "  time = "
							+ task.taskInfo.getLastModifidTime());
					Log.d("GoogleDrive.java",
							"----- [executeDownLoadTask]  getCacheFilePath end ------");
				}
				// files larger than 20 MB go through executeDownLoad with the cache data
				if (task.taskInfo.size > 20971520) {
					executeDownLoad(task, mDrive, obj, cacheData);
				} else {
					// The cached copy is used only if its path is set and the file still exists. A
					// stale entry falls back to a network download.
					if ((cacheData.cachePath != null)
							&& (cacheData.cachePath.length() > 0)
							&& (new File(cacheData.cachePath).exists())) {
						task.taskInfo.cached = true;
						executeCopyTask(task, cacheData.cachePath);
					} else {
						executeDownloadFile(task, mDrive, obj);
					}
				}
			}
		}
	}


    /**
     * Checks a cached copy before reusing it. The file is read through a SHA-512 DigestInputStream
     * in 256 KB reads, hex-encoded by byteArrayToHex, and compared with cacheData.md5. A match
     * copies the cached file, and any mismatch or read error (the digest stays null) falls back to
     * a fresh download.
     */
    private void executeDownLoad(GoogleDriveIOTask task, final Drive connectClient, final MsgObj msgObj, final CacheData cacheData) {

        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = false;
                // A cache entry whose file is gone gives false and leads straight to a download.
                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath)).exists())
                {
                    Log.d("GoogleDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);

                    String md5 = null;
                    MessageDigest md;
                    DigestInputStream dis = null;
                    try {
                        // The field is named md5, but the algorithm requested is SHA-512, so the
                        // stored value must come from the same algorithm for a match.
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);

                        int chunkSize = 256 * 1024;
                        {
                            int nRead = -1;
                            byte[] buffer = new byte[chunkSize];
                            // The loop body is empty because reading through the DigestInputStream
                            // is what feeds the digest. Cancellation stops the reading early.
                            while ((nRead = dis.read(buffer)) > 0 && !isCancelled()) {
                            }

                            byte[] b = dis.getMessageDigest().digest();

                            md5 = byteArrayToHex(b);
                            if (DBG)
                                Log.d("GoogleDrive.java", "md5:" + md5);
                        }

                    } catch (NoSuchAlgorithmException e) {
                        Log.e("GoogleDrive.java", e.toString());
                    } catch (IOException ie) {
                        Log.e("GoogleDrive.java", ie.toString());
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", e.toString());
                    } finally {
                        try {
                            if (dis != null)
                                dis.close();
                        } catch (Exception ec) {

                        }
                        dis = null;
                    }


                    // An empty stored value never matches, so such entries are always downloaded
                    // again.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        result = true;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG)
                    Log.d("GoogleDrive.java", "executeDownLoad result:" + result);

                // The reference is cleared first, so a later cancel or pause finds no operation to
                // stop.
                task.executeDownloadOperation = null;

                if(task.isCancel() || task.isPause()) {
                    return;
                }

                if(result) {
                    executeCopyTask(task, cacheData.cachePath);
                }
                else {
                    executeDownloadFile(task, connectClient, msgObj);
                }

            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads srcPath into the task's tmp file on the IO executor, resuming from the bytes
     * already in it. On success the tmp file is moved to dstPath by executeMoveTask. Failures are
     * handled by isRemovedByErrorCode, as for uploads: end the group or retry up to 100 times.
     */
    private void executeDownloadFile(GoogleDriveIOTask task, final Drive connectClient, final MsgObj msgObj) {

        // The tmp path persists across pauses and restarts, so each attempt continues the same
        // partial file.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("GoogleDrive.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("GoogleDrive.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        // The operation is stored on the task, so cancel and pause can stop it with cancel(true).
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0, lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = false;

                try {

                    if (DBG)
                        Log.d("GoogleDrive.java", "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" + task.taskInfo.srcPath);

                    // With no source URL the body is skipped, and the false result is retried with
                    // code 0.
                    if(task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0)
                    {
                        InputStream inputStream = null;
                        // "rw" creates the tmp file when it is missing, so a first attempt starts
                        // at length 0.
                        RandomAccessFile raf = new RandomAccessFile(constTmpFile, "rw");
                        try {
                            // The length on disk is the resume point, not taskInfo.progress. Bytes
                            // written before a crash still count.
                            long downloadedBytes = raf.length();

                            raf.seek(downloadedBytes);

                            if (DBG)
                                Log.d("GoogleDrive.java", "seek progress:" + downloadedBytes + " task.taskInfo.progress:" + task.taskInfo.progress);

                            // Only the bytes still missing are checked, converted to KB with >>10.
                            // Example: a 5,000,000-byte file with 1,000,000 on disk needs
                            // 4,000,000 >> 10 = 3,906 KB free at the destination.
                            if (((task.taskInfo.size - downloadedBytes) >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                                Log.e("GoogleDrive.java", "executeDownloadFile insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";

                                return result;
                            }

                            HttpHeaders headers = new HttpHeaders();
                            // An HTTP range from the resume point to the end. Example: with
                            // 1,000,000 bytes on disk this sends "bytes=1000000-".
                            headers.setRange("bytes=" + downloadedBytes + "-");

                            // Using the Drive client's request factory gives the request the
                            // account's OAuth credential.
                            HttpRequest request = connectClient.getRequestFactory().buildGetRequest(new GenericUrl(task.taskInfo.srcPath));
                            request.setHeaders(headers);

                            // Error status codes throw here and reach the catches below. In the
                            // google-api-client library these are HttpResponseException, an
                            // IOException.
                            HttpResponse httpResponse = request.execute();
                            inputStream = httpResponse.getContent();
                            if(inputStream != null)
                            {
                                int chunkSize = 10*1024;
                                {
                                    byte[] buffer = new byte[chunkSize];
                                    int nRead = 0;

                                    long total = 0;
                                    // total starts at the resume point, so reported progress
                                    // covers the whole file.
                                    if(downloadedBytes != 0)
                                    {
                                        total = downloadedBytes;
                                    }
                                    // 10 KB reads. Each one is written at the current end of the
                                    // tmp file and published as progress.
                                    while ((nRead = inputStream.read(buffer, 0, buffer.length)) > 0) {

                                        raf.write(buffer, 0, nRead);
                                        total += nRead;

                                        publishProgress(total, task.taskInfo.size);

                                        // A cancelled download stops at once. The partial tmp file
                                        // stays for the next attempt unless the caller deletes it.
                                        if (isCancelled()) {
                                            return result;
                                        }
                                    }

                                    if(DBG)
                                        Log.d("GoogleDrive.java", "nRead:" + nRead + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);

                                    // A stream that ended early returns false with errorCode 0,
                                    // which isRemovedByErrorCode classes as retryable. The retry
                                    // then resumes from the new tmp length.
                                    if(nRead == -1 && total < task.taskInfo.size)
                                        return result;

                                    result = true;
                                }
                            }
                            else
                            {
                                // A response without content returns false with code 0, so it is
                                // retried.
                                if(DBG)
                                    Log.d("GoogleDrive.java", "downloadOperation - inputStream is null");
                            }

                        } finally {
                            if (null != inputStream) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                }
                            }
                            try {
                                raf.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (UserRecoverableAuthIOException e) {

                    // Needs user action on the account. Code 2 ends the group.
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 2;
                    errorString = e.getMessage();

                } catch (GoogleJsonResponseException e) {

                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = getErrMsg(e);
                    errorString = e.getMessage();

                } catch (FileNotFoundException e) {

                    // Caught before IOException, which it extends. Code 104 is fatal, and the tmp
                    // file is deleted.
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();

                } catch (IOException e) {

                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();

                } catch(Exception e)
                {
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();

                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {

                if (task.isCancel() || task.isPause()) {
                    return;
                }
                // Runs on the main thread, and updates are ignored once the task is paused or
                // cancelled.
                curProcess = progress[0];
                task.taskInfo.progress = curProcess;
                // mCurTask normally wraps the same task info object, so this keeps both in step
                // when the current task has been replaced.
                mCurTask.taskInfo.progress = curProcess;

                // Reports only after a gain above 1% of the size or above 512 KB, whichever comes
                // first. Example: for a 2 MB file, 1% is 20,971.52 bytes, so with 10 KB reads
                // every third read is reported.
                if ((curProcess - lastProcess) > progress[1] * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }
    
            // Called instead of onPostExecute after cancel(true). The retry counter is reset for a
            // later resume.
            @Override
            protected void onCancelled() {
                Log.d("GoogleDrive.java", "downloadOperation onCancelled");
                task.taskInfo.setTryCounter(0);

                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("GoogleDrive.java", "  result = " + result);
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }

                // Cleared before the status checks, so a pause arriving afterwards has nothing to
                // cancel.
                task.downloadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {

                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                    // The parent directory is ensured again in case it was removed while the
                    // download ran.
                    File copyPath = new File(task.taskInfo.getDstPath());
                    String parent = copyPath.getParent();
                    File dstdir = new File(parent);
                    if (!dstdir.exists()) {
                        dstdir.mkdirs();
                    }

                    // The tmp file becomes the final file in another AsyncTask, which also picks a
                    // free name.
                    executeMoveTask(task, constTmpFile, copyPath);
                } else {

                    // Class 0 is fatal: the partial tmp file is deleted so any later attempt
                    // starts from byte 0, and the group is dropped.
                    if(isRemovedByErrorCode(errorCode) == 0)
                    {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                        if(DBG)
                            Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                    else if (isRemovedByErrorCode(errorCode) == 2)
                    {
                        // Auth failure ends the group, but unlike class 0 the tmp file is kept.
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                    else
                    {
                        // Any other code counts as one more attempt.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                        if(DBG)
                            Log.d("GoogleDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                        // retry up to 100 times while the network is available
                        if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {

                            // Up to 100 retries while the network is up. The error status is
                            // recorded silently, then resume restarts the current task at the
                            // length already downloaded.
                            task.setStatus(6, false);

                            resume(mCurTask.taskInfo.taskId);
                        }
                        else
                        {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };

        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    } 

   /**
    * Moves the finished tmp file to its destination on the IO executor. When the name is taken,
    * getNextAvailableFileName is applied until a free one is found, and the FileObj in copyfile
    * with this fileId takes the new name. On success the file is cached, status 5 is set and the
    * next task starts. On failure status 6 is set and nothing further starts here.
    */
   private void executeMoveTask(final GoogleDriveIOTask task, final File oriFile, final File dstFile) {
      AsyncTask<File, Void, Boolean> moveTask = new AsyncTask<File, Void, Boolean>() {          
            private volatile int errorCode;
            private volatile String errorString;
            private File destFile;
           @Override
            protected Boolean doInBackground(File... params) {
               boolean retVal = false;
               // params[0] is the destination passed to executeOnExecutor below.
               destFile=params[0];
               // Names are tried one after another until a free one is found. Each candidate is
               // derived from the previous one.
               if (destFile.exists()) {
                   destFile = new File(FileUtility.getNextAvailableFileName(destFile
                           .getAbsolutePath()));
                   while (destFile.exists()) {
                       destFile = new File(FileUtility
                               .getNextAvailableFileName(destFile
                                       .getAbsolutePath()));
                   }
                   Log.d("GoogleDrive.java", "executeMoveTask destFile.getName():"
                           + destFile.getName());
                   // Only selected items are in the FileObj array, so a file found by expanding a
                   // folder matches nothing, and the array is left unchanged.
                   MsgObj.FileObj[] fileObjarray = task.taskInfo
                           .getCopyfile();
                   if (fileObjarray != null) {
                       for (MsgObj.FileObj fileObj : fileObjarray) {
                           if (fileObj.getFileId().equals(
                                   task.taskInfo.getFileId())) {
                               if (DBG)
                                   Log.d("GoogleDrive.java", "executeMoveTask equals");
                               fileObj.setFileName(destFile.getName());
                           }
                       }
                       task.taskInfo.setCopyfile(fileObjarray);
                   }
               }
               // dstPath is updated before the rename, so the task records the real name even when
               // the rename then fails.
               task.taskInfo.setDstPath(destFile.getAbsolutePath());
               // renameTo can fail, for example across file systems. The fallback below copies
               // instead, and with copying the tmp file stays in place.
               retVal = oriFile.renameTo(destFile);
               if (DBG) Log.d("GoogleDrive.java", "executeMoveTask renameSuccess:" + retVal);
               if (!retVal) {
                  // rename failed, fall back to copying
                  retVal=copyFile(oriFile, destFile);
                  // A failed copy is reported with 206 and the message "copy error!".
                  if(!retVal){
                     errorCode = 206;
                     errorString = "copy error!";
                     return false;
                  }

               return true; 
               } else {
                  return true;
               }
              
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
               if(DBG) {
                  Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                  Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                  Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                  Log.d("GoogleDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                  if(destFile != null) {
                     Log.d("GoogleDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                  }
                  Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
                  Log.d("GoogleDrive.java", "  errorString = " + errorString);
                  Log.d("GoogleDrive.java", "  task.isCancel():" + task.isCancel()+ " task.isPause():"+task.isPause());
                  Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute end ------");
               }
               if(task.isCancel() || task.isPause()) {
                  return;
               }
               // A cancel or pause that arrived during the move leaves the file moved but the task
               // not marked complete.
               if (DBG) Log.d("GoogleDrive.java", "executeMoveTask result:"+result);
               if(result) {
                  // The final path is stored in the cache, keyed by fileId and modification time,
                  // so a later download of the same version can be copied locally.
                  DownloadAndUploadCache cache = DownloadAndUploadCache.getCacheInstance();
                  cache.saveFileToCache(task.taskInfo.getDstPath(), 
                        task.taskInfo.getTaskId(), 
                        task.taskInfo.getFileId(), 
                        task.taskInfo.getSize(),
                        task.taskInfo.getLastModifidTime(), 
                        task.taskInfo.getStorageType(),
                        task.taskInfo.getFileName());
                  // The task keeps the final name, which may differ from the Drive title after a
                  // clash.
                  task.taskInfo.setFileName(destFile.getName());
                  task.setStatus(5, true);
                  startNewTask(task);
               } else {
                  // A failed move records the error but does not start the next task or drop the
                  // group.
                  task.taskInfo.setErrorCode(errorCode);
                  task.taskInfo.setErrorMsg(errorString);
                  task.setStatus(6, true);
               }
            }
         };
         
         // The destination goes in as the AsyncTask parameter, not through the closure.
         moveTask.executeOnExecutor(mIOTaskExecutor, new File[]{dstFile});          
   }
   
   /**
    * Places the cached download at the task's dstPath. It checks free space, avoids name clashes,
    * and copies it with a streamed copy, leaving the cached file in place.
    */
   private void executeCopyTask(final GoogleDriveIOTask task, final String cachePath) {
     
      // Stored on the task, so cancel and pause can stop the copy.
      task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
         private  volatile int errorCode;
         private volatile String errorString;
         private long curProcess = 0;
         private long lastProcess = 0;
         @Override
         protected Boolean doInBackground(Void... arg0) {
            // check available space first
            long curSize = task.taskInfo.size;
            // The destination's free space is compared in KB: the task size is shifted right by
            // 10. Example: a 20 MB file is 20,971,520 >> 10 = 20,480 KB.
            long availableSize = getAvailSpace(task.context, task.taskInfo.dstPath);
            long sizeInKByte = curSize>>10;
            if(sizeInKByte > availableSize) {
               Log.e("GoogleDrive.java", "executeCopyTask insufficient storage");
               errorCode = 3;
               errorString = "insufficient storage";
               return false;
            }
            
            File oriFile = new File(cachePath);
            File dstFile = new File(task.taskInfo.getDstPath());
            // The same free-name search as executeMoveTask. The matching FileObj is renamed so the
            // reply carries the final name.
            if (dstFile.exists()) {
                dstFile = new File(FileUtility
                        .getNextAvailableFileName(dstFile.getAbsolutePath()));
                while (dstFile.exists()) {
                    dstFile = new File(FileUtility
                            .getNextAvailableFileName(dstFile.getAbsolutePath()));
                }
                Log.d("GoogleDrive.java", "executeMoveTask dstFile.getName():"
                        + dstFile.getName());
                MsgObj.FileObj[] fileObjarray = task.taskInfo.getCopyfile();
                if (fileObjarray != null) {
                    for (MsgObj.FileObj fileObj : fileObjarray) {
                        if (fileObj.getFileId().equals(
                                task.taskInfo.getFileId())) {
                            if (DBG)
                                Log.d("GoogleDrive.java", "executeMoveTask equals");
                            fileObj.setFileName(dstFile.getName());
                        }
                    }
                    task.taskInfo.setCopyfile(fileObjarray);
                }
            }
            // The task's path and name are switched to the final destination before any bytes are
            // copied.
            task.taskInfo.setDstPath(dstFile.getAbsolutePath());
            task.taskInfo.setFileName(dstFile.getName());
             
          BufferedInputStream bis = null;
          BufferedOutputStream bos = null;
          // The streams are closed in finally whether the copy finished, failed or was cancelled.
          try {
            bis = new BufferedInputStream(new FileInputStream(oriFile));
            bos = new BufferedOutputStream(new FileOutputStream(dstFile));
            
            // use 4KB transport buffer
            final byte[] buffer = new byte[4096];
            int read = 0;
            long process = 0;
            // Progress totals come from the cached file's length, not from the task size.
            long total = oriFile.length();

            while((read = bis.read(buffer)) != -1) {
               // A cancel stops copying, and the bytes written so far are flushed. onPostExecute
               // is then not called, because the AsyncTask was cancelled.
               if(isCancelled()) {
                  break;
               }
               bos.write(buffer,0,read);
               process += read;
               // Progress is published for every 4 KB written, and onProgressUpdate throttles what
               // is reported.
               publishProgress(new Long[]{process, total});
            }
            bos.flush();
          } catch (FileNotFoundException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 104;
            errorString = e.getMessage();
            return false;
          } catch (IOException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 206;
            errorString = e.getMessage();
            return false;
          } catch (Exception e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 999;
            errorString = e.getMessage();
            return false;
          }finally {
             if(bis != null) {
                try{bis.close();}catch(Exception e){}
             }
            if(bos != null) {
               try{bos.close();}catch(Exception e){}
            }
          }

            return true; 
         }
         
         @Override
         protected void onProgressUpdate(Long... values) {
            if(task.isCancel() || task.isPause()) {
               return;
            }
            // The byte count is stored on the task even when the throttle skips the report.
            curProcess = values[0];
            
            if (DBG)
                Log.d("GoogleDrive.java", "executeCopyTask curProcess:" + curProcess
                        + " values[1]:" + values[1]);
            task.taskInfo.progress = curProcess;
            // report only after 1% of the total or 512 KB of progress
            if((curProcess - lastProcess) > values[1] * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
               sendOnTaskProcess(task.taskInfo, values[1], curProcess);
               lastProcess = curProcess;
            }
         }
         
         @Override
         protected void onPostExecute(Boolean result) {
            if(DBG) {
               Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute start ------");
               Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
               Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
               Log.d("GoogleDrive.java", "  cachePath = " + cachePath);
               Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
               Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute end ------");
            }
            
            // Cleared first, so a cancel arriving afterwards finds no copy to stop.
            task.copyOperation = null;
            
            if(task.isCancel() || task.isPause()) {
               return;
            }
            
            
            if(result) {
               // Forces a final 100% report, since the throttle may have skipped it.
               sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
               task.setStatus(5, true);
               startNewTask(task);
            } else {
               // A failed copy records the error and status 6 without starting the next task.
               task.taskInfo.setErrorCode(errorCode);
               task.taskInfo.setErrorMsg(errorString);
               task.setStatus(6, true);
            }
         }
      }.executeOnExecutor(mIOTaskExecutor,new Void[]{});
   }
   
   /**
    * Restarts the current task when the network comes back, on the main thread through
    * runInMainThread. Only a task that is not cancelled, paused or running is started, and no
    * toast is shown.
    */
   @Override
   void onNetworkConnection() {
      // try to exe the current task
      runInMainThread(new Runnable() {
         @Override
         public void run() {
            // A task left idle in a Wi-Fi-only group or after failed retries is picked up here. A
            // paused one stays paused.
            if(mCurTask != null 
                  && !mCurTask.isCancel() 
                  && !mCurTask.isPause() 
                  && !mCurTask.isRunning()) {
               // reset the try counter
               mCurTask.taskInfo.setTryCounter(0);
               // Resetting the counter gives the task another 100 retries.
               executeTask(mCurTask, false);
            }
         }
      });
   }

   /**
    * Removes every group whose Google account has left the device. With no Google accounts at all,
    * every group is removed. The current task is cancelled when its account is gone, with a
    * download's tmp file deleted, and the next queued group takes over. Each removed group's
    * current task is announced with state 2, and any exception is logged and swallowed.
    */
   @Override
   void cancelAllTaskByLoginAccount(Context context) {
      try {
         TokenUtils tu = TokenUtils.getInstance(context);
         String[] accountNames = tu.getAccountNamesByType("com.google");
         int groupSize = mTaskInfoGroupsList.size();
         int onlyWifiGroupSize = mOnlyWifiGroupsList.size();
         // No Google accounts at all: everything queued is dropped.
         if(accountNames == null || accountNames.length == 0) {
            if(groupSize > 0 || onlyWifiGroupSize > 0) {
               // The current task is stopped, and a download's partial tmp file is deleted, before
               // its group goes.
               if(mCurTask != null) {
                  mCurTask.cancel();
                  if(mCurTask.taskInfo.getTaskType()==0){
                     File file = new File(mCurTask.taskInfo.getTmpPath());
                     boolean isSuccess = file.delete();
                  if (DBG) Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                  }
               }
               // The head is removed groupSize times, because removeGroup shrinks the list.
               // Example: three groups give three removals at index 0. mCurTask is left cancelled,
               // not replaced.
               if(groupSize > 0) {
                  for(int i = 0; i < groupSize; i++) {
                     GoogleDriveTaskInfoGroup group = mTaskInfoGroupsList.get(0);
                     sendOnTaskStateChanged(group.currentTask(), 2);
                     removeGroup(group);
                  }
                     
               }
               if(onlyWifiGroupSize > 0) {
                  for(int i = 0; i < onlyWifiGroupSize; i++) {
                     GoogleDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(0);
                     sendOnTaskStateChanged(group.currentTask(), 2);
                     removeGroup(group);
                  }
               }
            }            
            return;
         }
         
         // Records whether the current task was already cancelled, so that only a cancel made in
         // this call triggers the handover at the end.
         boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
         if(groupSize > 0) {
            // Walking backwards keeps the indices of groups not yet visited valid while
            // removeGroup deletes entries.
            for(int i = groupSize - 1; i >= 0; i--) {
               GoogleDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
               String accountName = group.getAccountName();
               if(isContainsAccountName(accountNames , accountName)) {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
               } else {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                  // The current task is cancelled when its group belongs to the removed account.
                  // Its own group is removed below like the others.
                  if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                           if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask"); 
                           mCurTask.cancel();
                           if( mCurTask.taskInfo.getTaskType()==0){
                              File file = new File(mCurTask.taskInfo.getTmpPath());
                              boolean isSuccess = file.delete();
                              if (DBG)  Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                           }
                  }
                  sendOnTaskStateChanged(group.currentTask(), 2);
                  removeGroup(group);
               } 
               
            }
            
         }
         
         if(onlyWifiGroupSize > 0) {
            for(int i = onlyWifiGroupSize - 1; i >= 0; i--) {
               GoogleDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
               String accountName = group.getAccountName();
               if(isContainsAccountName(accountNames , accountName)) {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
               } else {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                  if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                           if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask"); 
                           mCurTask.cancel();
                           if( mCurTask.taskInfo.getTaskType()==0){
                              File file = new File(mCurTask.taskInfo.getTmpPath());
                              boolean isSuccess = file.delete();
                              if (DBG)  Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                           }
                  }
                  sendOnTaskStateChanged(group.currentTask(), 2);
                  removeGroup(group);
               } 
            }
         }            
         // A current task cancelled here hands over to the next queued group.
         if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
            // The any-network queue is preferred. The new current task starts without a toast, and
            // a paused one is left waiting.
            GoogleDriveTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
                  : (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
            if (next == null) {
               mCurTask = null;
            } else {
               mCurTask = new GoogleDriveIOTask(next.getContext(), (GoogleDriveTaskInfo) next.currentTask());
               if (!mCurTask.isPause()) {
                  executeTask(mCurTask, false);
               }
            }
         }
      } catch (Exception e) {
         Log.e("GoogleDrive.java", "cancelAllTaskByLoginAccount Exception:" +e.toString());
      }
   }

   /**
    * Exact string match against every account name. accountName must not be null, since equals is
    * called on it.
    */
   private boolean isContainsAccountName(String[] accountNames, String accountName) {
      for(int i = 0; i < accountNames.length; i++) {
         if(accountName.equals(accountNames[i])) {
            return true;
         }
      }
      return false;
   }
    
    /**
     * Removes every group whose current task's local file sits on a removed card: the destination
     * for downloads, the source for uploads. If the current task's group goes, it is cancelled and
     * the head of a queue is started. When both queues end up empty, mCurTask is set to null even
     * if it was not removed.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList) {
        
        boolean isStartNewTask = false;
        
        if (DBG) Log.d("GoogleDrive.java", "----- [onSdcardRemoved] start ------");
        if (DBG) Log.d("GoogleDrive.java", "mRemovedSdcardList.size:"+removedSdcardList.size());
        if (DBG) {
            if (mCurTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }
            else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        
        // Only the current task of each group is checked, so a group is judged by the file it will
        // handle next.
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
            
                GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                
                // Task type 0 downloads write to dstPath. Other types read srcPath.
                String destPath;
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                
                // isRemoveGroup decides, from the removed card list, whether this path was on a
                // removed card.
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    
                    if (DBG) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());;
                    }
                    
                    // The group is compared by uuid, because mCurTask may be a new wrapper around
                    // the group's task.
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "onSdcardRemoved remove mCurTask");;
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // delete the temporary file of the cancelled task
                            boolean success = (new File(mCurTask.taskInfo.getTmpPath())).delete();
                                if (DBG) {
                                    Log.d("GoogleDrive.java", "isSuccess:" + success);
                                }
                            }
                        // The flag tells the code at the end to start another group, because the
                        // current one was removed.
                        isStartNewTask = true;
                    }
                    
                    // must send state changed with task state changed
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    // removeGroup shifted the later groups left, so the same index is visited
                    // again.
                    i--;
                }
                else {
                    if (DBG) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved not contains destPath:"+destPath);;
                    }
                }
            }
        }
        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                
                GoogleDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                
                String destPath;
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    
                    if (DBG) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());;
                    }
                    
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "onSdcardRemoved remove mCurTask");;
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // delete the temporary file of the cancelled task
                            boolean success = (new File(mCurTask.taskInfo.getTmpPath())).delete();
                                if (DBG) {
                                    Log.d("GoogleDrive.java", "isSuccess:" + success);
                                }
                            }
                        isStartNewTask = true;
                    }
                    
                    // must send state changed with task state changed
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    i--;
                }
                else {
                    if (DBG) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved not contains destPath:"+destPath);;
                    }
                }
            }
        }
        
        if (DBG) {
            Log.d("GoogleDrive.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()+
                    "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + 
                    " isStartNewTask:"+isStartNewTask);
        }
        
        // A new task starts only when the current group was removed. Otherwise mCurTask keeps
        // running or waiting.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                GoogleDriveTaskInfoGroup newCurGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(newCurGroup.getContext(), (GoogleDriveTaskInfo) newCurGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                
                // a paused task is not started again
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            }
            else {
                if (DBG) { Log.d("GoogleDrive.java","don't need to start new task!"); }
            }
        }
        else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                GoogleDriveTaskInfoGroup newCurGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(newCurGroup.getContext(), (GoogleDriveTaskInfo) newCurGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                
                // a paused task is not started again
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            }
            else {
                if (DBG) { Log.d("GoogleDrive.java","don't need to start new task!"); }
            }
        }
        else {
            // Both queues are empty at this point, so no task can be current.
            mCurTask = null;
        }
        
        if (DBG) Log.d("GoogleDrive.java", "----- [onSdcardRemoved] end ------");
    }
    
    /**
     * Cancels by task id by searching every task of every group, any-network queue first. The
     * first match sends state 2 for that task and drops its whole group. If the group holds
     * mCurTask, that task is stopped, a download's tmp file is deleted and the next group starts.
     * Otherwise the group is only removed. A null or empty id does nothing.
     */
    @Override
    void cancel(String taskId) {
    
        if (DBG) Log.d("GoogleDrive.java", "----- [cancel] start ------");

        if (DBG) Log.d("GoogleDrive.java", "  taskId = " + taskId);
        if (DBG) {
            if (mCurTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }
            else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        
        // bFound also keeps the Wi-Fi-only search from running when the task was found in the
        // first queue.
        boolean bFound = false;
        int i = 0;

        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i=0; i<mTaskInfoGroupsList.size(); i++) {

                GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                
                // Scans every task of the group, not just the current one.
                for (int j=0; j<curGroup.getCount();j++) {
                    if (DBG) {
                        Log.d("GoogleDrive.java", "taskId="+taskId+
                                " curGroup.getCount():"+curGroup.getCount()+
                                " curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("GoogleDrive.java", "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        if (DBG) { Log.d("GoogleDrive.java", "cancel notify cancel action"); }
                        // must send state changed with task state changed
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        break;
                    }
                }
                
                // A match anywhere in the group removes the whole group, not just that task.
                if (bFound) {
                    if (DBG) { Log.d("GoogleDrive.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                    // mCurTask is compared by group uuid, because a matched group may be queued
                    // behind the running one.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d("GoogleDrive.java", "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                boolean isSuccess = (new File(mCurTask.taskInfo.getTmpPath())).delete();
                                if (DBG) { Log.d("GoogleDrive.java", "isSuccess:"+isSuccess); }
                            }
                        }
                        removeGroupAndStartNewOne(curGroup);
                    }
                    else {
                        if (DBG) { Log.d("GoogleDrive.java", "cancel removeGroup"); }
                        removeGroup(curGroup);
                    }
                    break;
                }
                else {
                    if (DBG) { Log.d("GoogleDrive.java", "  bFound == false"); }
                }
            }
        }
        
        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i=0; i<mOnlyWifiGroupsList.size(); i++) {

                GoogleDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                
                for (int j=0; j<curGroup.getCount();j++) {
                    if (DBG) {
                        Log.d("GoogleDrive.java", "mOnlyWifiGroupsList taskId="+taskId+
                                " curGroup.getCount():"+curGroup.getCount()+
                                " curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("GoogleDrive.java", "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        if (DBG) { Log.d("GoogleDrive.java", "cancel notify cancel action"); }
                        // must send state changed with task state changed
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        break;
                    }
                }
                
                if (bFound) {
                    if (DBG) { Log.d("GoogleDrive.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d("GoogleDrive.java", "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                boolean isSuccess = (new File(mCurTask.taskInfo.getTmpPath())).delete();
                                if (DBG) { Log.d("GoogleDrive.java", "isSuccess:"+isSuccess); }
                            }
                        }
                        removeGroupAndStartNewOne(curGroup);
                    }
                    else {
                        if (DBG) { Log.d("GoogleDrive.java", "cancel removeGroup"); }
                        removeGroup(curGroup);
                    }
                    break;
                }
                else {
                    if (DBG) { Log.d("GoogleDrive.java", "  bFound == false"); }
                }
            }
        }
        
        if (DBG) Log.d("GoogleDrive.java", "----- [cancel] end ------");
    }
    
    /**
     * Pauses by task id. A matching current task that is not already paused has its operation
     * stopped and gets status 3. Any other match marks its group's current task as paused, without
     * notification, so that group waits when it reaches the head.
     */
    @Override
    void pause(String taskId) {
    
        if (DBG) Log.d("GoogleDrive.java", "----- [pause] start ------");

        if (DBG) Log.d("GoogleDrive.java", "  taskId = " + taskId);
        if (DBG) {
            if (mCurTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            }
            else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        
        int i = 0;
        
        // Only a current task that is not already paused takes this path. Pausing it again falls
        // through to the search below.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("GoogleDrive.java", " @@ " +"found"+ " @@ ");
            mCurTask.pause();
            // A download is replaced by a clone with cached reset. The clone keeps status 3 and
            // the progress, while the cancelled operations still refer to the old task info. The
            // new wrapper then sits at the group's progress index and becomes mCurTask.
            if(mCurTask.isDownLoadTask()){
                GoogleDriveTaskInfo taskInfo = mCurTask.taskInfo;
                taskInfo = (GoogleDriveTaskInfo)taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new GoogleDriveIOTask(mCurTask.context, taskInfo);
            }
        }
        else {
            
            boolean bFound = false;
            

            // The search covers every task of each group, but the status change below goes to the
            // group's current task.
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {

                for(i=0; i<mTaskInfoGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for (int j=0; j<curGroup.getCount();j++) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskId="+taskId+
                                    " curGroup.getCount():"+curGroup.getCount()+
                                    " curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG) { Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                        // A temporary wrapper just to set the status of the group's current task.
                        // The status is written to the DB through setStatus.
                        GoogleDriveIOTask task = new GoogleDriveIOTask(curGroup.getContext(), 
                                                                    (GoogleDriveTaskInfo) curGroup.currentTask());
                        
                        // Without a notification. For example, pausing the third task of a waiting
                        // group marks that group's current task with 3.
                        task.setStatus(3, false);
                        break;
                    }
                    else {
                        if (DBG) { Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
            
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {

                for(i=0; i<mOnlyWifiGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for (int j=0; j<curGroup.getCount();j++) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskId="+taskId+
                                    " curGroup.getCount():"+curGroup.getCount()+
                                    " curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG) { Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                        GoogleDriveIOTask task = new GoogleDriveIOTask(curGroup.getContext(), 
                                                                    (GoogleDriveTaskInfo) curGroup.currentTask());
                        
                        task.setStatus(3, false);
                        break;
                    }
                    else {
                        if (DBG) { Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
        }
        
        if (DBG) Log.d("GoogleDrive.java", "----- [pause] end ------");
    }
    
    /**
     * Resumes by task id. A matching current task that is neither cancelled nor running gets
     * status 4 and runs at once, with the toast allowed. Any other match sets status 4 on its
     * group's current task, which then runs when its group reaches the head. Both retry paths also
     * call this with mCurTask's id.
     */
    @Override
    void resume(String taskId) {
        
        if (DBG) Log.d("GoogleDrive.java", "----- [resume] start ------");

        if (DBG) Log.d("GoogleDrive.java", "  taskId = " + taskId);
        if (DBG) {
            if (mCurTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            }
            else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        
        boolean bFound = false;
        int i = 0;
        
        // A running task is left alone, so a second resume does not start a second transfer.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&
                !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            // executeTask applies the Wi-Fi rule, so a Wi-Fi-only task may only show the toast.
            executeTask(mCurTask, true);
        }
        else {
        
            // Same search as pause, and the status goes to the group's current task.
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for(i=0; i<mTaskInfoGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for (int j=0; j<curGroup.getCount();j++) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskId="+taskId+
                                    " curGroup.getCount():"+curGroup.getCount()+
                                    " curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG) { Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                        GoogleDriveIOTask task = new GoogleDriveIOTask(curGroup.getContext(),
                                                                    (GoogleDriveTaskInfo) curGroup.currentTask());
                        
                        // Status 4 is written silently. It takes effect because a group's head
                        // runs only when its task is not paused.
                        task.setStatus(4, false);
                        break;
                    }
                    else {
                        if (DBG) { Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {

                for(i=0; i<mOnlyWifiGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for (int j=0; j<curGroup.getCount();j++) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskId="+taskId+
                                    " curGroup.getCount():"+curGroup.getCount()+
                                    " curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("GoogleDrive.java", "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG) { Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                        GoogleDriveIOTask task = new GoogleDriveIOTask(curGroup.getContext(),
                                                                    (GoogleDriveTaskInfo) curGroup.currentTask());
                        
                        task.setStatus(4, false);
                        break;
                    }
                    else {
                        if (DBG) { Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ "); }
                    }
                }
            }
        }
        
        if (DBG) Log.d("GoogleDrive.java", "----- [resume] end ------");
    }
    
    /**
     * Writes the task's status to its row. For statuses 6 and 3 the progress and upload URL are
     * also written. It reads taskInfo.status when the write runs, which may be newer than the
     * status that queued it. newStatus is used only in the failure log. It is called on
     * mAddTaskExecutor by setStatus and directly on the IO thread by the upload listener.
     */
    private void updateTaskStatus(GoogleDriveIOTask task ,int newStatus) 
    {
        if (mDBProvider != null) {

            String [] selectionArgs = new String[] {task.taskInfo.getTaskId()};
            ContentValues cv = new ContentValues();

            // The stored state is the live field, so two quick changes can both write the later
            // value.
            cv.put("task_state", Integer.valueOf(task.taskInfo.status));
            if(DBG)Log.d("GoogleDrive.java", "updateTaskStatus task.taskInfo.status:"+task.taskInfo.status+"");
            // progress and upload URL are kept for states 6 and 3 so the upload can be resumed
            if(task.taskInfo.status == 6 || task.taskInfo.status == 3){
                if(DBG)Log.d("GoogleDrive.java", "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress+"");
                cv.put("task_progress", Long.valueOf(task.taskInfo.progress));
                cv.put("task_upload_url", task.taskInfo.uploadUrl);
            }
            // When no row has this task_id, for example after the group was deleted, the failure
            // is only logged.
            int ret = mDBProvider.update("googledrive_resume_table", cv, "(task_id = ?)", selectionArgs);
            if (ret == 0) {
                Log.e("GoogleDrive.java", "updateTaskStatus failed, filename = " +task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Saves the group row, inserting or updating by uuid. A cursor query first decides which
     * applies. Failures are logged and nothing else is done.
     */
    private void writeGroupToDB(GoogleDriveTaskInfoGroup group) {
        if (DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
            // The uuid is the key that links this row to the task rows through task_group_uuid.
            String where = "(group_uuid = ?)";
            String[] whereArgs = { group.getUuid() };
            Cursor cur = mDBProvider.query("google_task_group_table", ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, where, whereArgs, null, null, null);
            // true when the group already has a row in the DB
            boolean groupFileSize = false;
            if (cur != null) {
                groupFileSize = cur.moveToNext();
                if (cur != null) {
                    cur.close();
                }
            }
            ContentValues value = new ContentValues();
            value.put("group_uuid", group.getUuid());
            value.put("group_token", group.getToken());
            value.put("group_file_size", group.getTotalFileSize(false));
            value.put("group_app_name", group.getAppName());
            value.put("group_app_type", group.getAppType());
            value.put("group_net_type", group.getNetType());
            value.put("group_account_name", group.getAccountName());
            if (DBG) Log.d("GoogleDrive.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("GoogleDrive.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("GoogleDrive.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("GoogleDrive.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("GoogleDrive.java", "  group.getNetType() =" + group.getNetType());
            // No existing row means an insert. An existing row is overwritten with the current
            // values.
            if (!groupFileSize) {
                long id = mDBProvider.insert("google_task_group_table", value);
                if (id < 0) {
                    Log.e("GoogleDrive.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }else{
                int num = mDBProvider.update("google_task_group_table", value, where, whereArgs);
                if (num == 0) {
                    Log.e("GoogleDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task through a single writable database handle, in group order. The
     * first failed insert stops the loop, and the rows already written stay. Nothing is written
     * without a database.
     */
    private void writeTaskToDB(GoogleDriveTaskInfoGroup group) {
        if (mDBProvider != null) {
            // The same handle is passed to every insert instead of being reopened for each task.
            SQLiteDatabase database = mDBProvider.getWritableDatabase();
            if (database == null) {
                return;
            }
            for (int i = 0; i < group.getCount(); i++) {
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) group.getChildAt(i);
                ContentValues value = new ContentValues();
                value.put("task_id", taskInfo.taskId);
                value.put("task_state", taskInfo.status);
                value.put("task_type", taskInfo.taskType);
                value.put("directory", taskInfo.isDirectory ? 1 : 0);
                value.put("file_scr_path", taskInfo.srcPath);
                value.put("file_tmp_path", taskInfo.tmpPath);
                value.put("file_parent_path", taskInfo.parentPath);
                value.put("file_size", taskInfo.size);
                value.put("file_name", taskInfo.fileName);
                value.put("file_id", taskInfo.fileId);
                value.put("task_group_uuid", taskInfo.getGroup().getUuid());
                value.put("task_msg_id", taskInfo.msgId);
                value.put("task_progress", taskInfo.progress);
                value.put("task_upload_url", taskInfo.uploadUrl);
                value.put("file_dst_path", taskInfo.dstPath);
                // Rows are inserted, never replaced, so writing a group twice would duplicate its
                // tasks.
                long id = mDBProvider.insert(database, "googledrive_resume_table", value);
                if (id < 0) {
                    Log.e("GoogleDrive.java", "insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row _id. This is used for invalid groups whose uuid may be empty or null.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String where = "(_id = ?)";
            String[] whereArgs = { "" + id };
            int lines = mDBProvider.delete("google_task_group_table", where, whereArgs);
            if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes the group row whose uuid matches. The task rows are removed separately by
     * removeTaskByGroupUUId.
     */
    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID for " + uuid);
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = { uuid };
            int lines = mDBProvider.delete("google_task_group_table", where, whereArgs);
            if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every task row of the group, whatever its state.
     */
    private void removeTaskByGroupUUId(String groupUUId) {
        if (DBG) Log.d("GoogleDrive.java", "removeTaskByGroupId for " + groupUUId);
        if (mDBProvider != null) {
            String where = "(task_group_uuid = ?)";
            String[] whereArgs = { groupUUId };
            int lines = mDBProvider.delete("googledrive_resume_table", where, whereArgs);
            if (DBG) Log.d("GoogleDrive.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds the saved groups in row order. A group is kept only when its uuid and token are
     * non-empty and it still has tasks. Rejected groups, including those emptied because a task
     * was cancelled, are collected and then deleted with their task rows after the cursor is
     * closed.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<GoogleDriveTaskInfoGroup> listTaskGroup = new ArrayList<GoogleDriveTaskInfoGroup>();
        if (mDBProvider != null) {

            // Columns are read by position below: 0 id, 1 uuid, 2 token, 3 total size, 4 app name,
            // 5 app type, 6 net type, 7 account. They must stay in that order in
            // COLS_GOOGLEDRIVE_TASK_GROUP.
            Cursor cur = mDBProvider.query("google_task_group_table",
                    ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, null, null, null,
                    null, null);
            // invalid groups and their tasks are removed from the DB afterwards
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUID = new ArrayList<String>();

            if (cur != null) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    // A group without a uuid cannot be tied to tasks, and one without a token
                    // cannot build a Drive client.
                    if (uuid == null || uuid.length() == 0 || token == null
                            || token.length() == 0) {
                        // delete an invalid group
                        Log.e("GoogleDrive.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupsUID.add(uuid);
                        continue;
                    }
                    GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(context,
                            uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    // The tasks are loaded before the group is accepted, because an empty or
                    // cancelled group is dropped.
                    readTaskFromDB(newGroup);
                    // Example: a group whose rows include a status 2 task comes back with count 0,
                    // so it is deleted here.
                    if (newGroup.getCount() > 0) {
                        listTaskGroup.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidGroupsUID.add(uuid);
                        Log.e("GoogleDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null){
                cur.close();
            }
            if (DBG) Log.d("GoogleDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = "+invalidGroups.size());
            // Deletion happens after the cursor is closed, so the rows are not changed while being
            // read.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i++) {
                    int invalidGroup = invalidGroups.get(i);
                    String invalidGroupUID = invalidGroupsUID.get(i);
                    if (DBG) Log.d("GoogleDrive.java", "invalidGroup " + i + " id=" + invalidGroup + " uuid=" + invalidGroupUID);
                    removeGroupFomeDbByID(invalidGroup);
                    // Task rows are deleted only when a uuid exists to select them.
                    if (invalidGroupUID != null && invalidGroupUID.length() > 0) {
                        removeTaskByGroupUUId(invalidGroupUID);
                    }
                }

            }
        }
        return listTaskGroup;

    }

    /**
     * Adds the group's saved tasks in cursor order and sets the progress index and size from rows
     * with status 5. Example: rows with statuses 5, 5 and 1 and file sizes 100 and 200 give index
     * 2 and size 300, which points at the first unfinished task when finished rows come first. One
     * row with status 2 empties the group.
     */
    private void readTaskFromDB(GoogleDriveTaskInfoGroup group) {
        if (mDBProvider != null && group != null) {
            String groupUUID = group.getUuid();
            if(groupUUID != null && groupUUID.length() > 0){
                String where = "(task_group_uuid = ?)";
                String[] whereArgs = { groupUUID };
                // Columns are read by position below, and index 12 is skipped. COLS_GOOGLEDRIVE
                // must keep this order.
                Cursor cur = mDBProvider.query("googledrive_resume_table", ConstantValue.COLS_GOOGLEDRIVE, where, whereArgs, null, null, null);
                if (cur != null) {
                    int progressIndex = 0;
                    long progressSize = 0;
                    while (cur.moveToNext()) {
                        // The task type comes first, because the constructor needs it.
                        int taskType = cur.getInt(3);
                        GoogleDriveTaskInfo task = new GoogleDriveTaskInfo(taskType, group);
                        task.taskId = cur.getString(1);
                        task.status = cur.getInt(2);
                        task.isDirectory = cur.getInt(4) != 0;
                        task.srcPath = cur.getString(5);
                        task.tmpPath = cur.getString(6);
                        task.parentPath = cur.getString(7);
                        task.dstPath = cur.getString(8);
                        task.size = cur.getLong(9);
                        task.fileName = cur.getString(10);
                        task.fileId = cur.getString(11);
                        task.msgId = cur.getString(13);
                        task.progress = cur.getLong(14);
                        task.uploadUrl = cur.getString(15);
                        if(DBG){
                            Log.d("GoogleDrive.java", "----- [readTaskFromDB]  start ------");
                            Log.d("GoogleDrive.java", "  fileName = " + task.getFileName());
                            Log.d("GoogleDrive.java", "  status = " + task.getStatus());
                            Log.d("GoogleDrive.java", "----- [readTaskFromDB]  end ------");
                        }
                        // a canceled task drops every task of the group
                        if(task.status == 2){
                            if (DBG) Log.w("GoogleDrive.java", "group is canceled");
                            group.removeAll();
                            cur.close();
                            return;
                        }
                        // Folders count towards the progress index but not the size, which covers
                        // file bytes only.
                        if (task.status == 5) {
                            progressIndex++;
                            if (!task.isDirectory()) {
                                progressSize += task.getSize();
                            }
                        }
                        group.addTask(task);
                    }
                    // An empty group keeps its default progress values.
                    if(group.getCount() > 0){
                        group.setProgressIndex(progressIndex);
                        group.setProgressSize(progressSize);
                    }
                    if(DBG){
                        Log.d("GoogleDrive.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize="
                                + group.getProgressSize());
                    }
                }
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * This cloud type is given to every group and task this class creates.
     */
    public int getCloudType() {
        return 2;
    }

    /**
     * Joins a task info with the AsyncTasks that run it, so that cancel and pause can stop
     * whichever one is active. Status lives on taskInfo, which the group also holds, so several
     * wrappers around the same task info see the same status.
     */
    class GoogleDriveIOTask {
        Context context;
        GoogleDriveTaskInfo taskInfo;
        /**
         * Set by executeDownloadFile for the network fetch.
         */
        AsyncTask<Void, Long, Boolean> downloadOperation;
        /**
         * Set by executeCopyTask when a cached file is copied.
         */
        AsyncTask<Void, Long, Boolean> copyOperation;
        /**
         * Set by executeUploadTask.
         */
        AsyncTask<Void, Long, Boolean> uploadOperation;
        /**
         * Set by executeDownLoad while the cached file's digest is checked.
         */
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;

        /**
         * Starts with no operation. Transfers attach one when they start.
         */
        GoogleDriveIOTask(Context context, GoogleDriveTaskInfo task) {
            this.context = context;
            this.taskInfo = task;
        }

        public GoogleDriveTaskInfoGroup getGroup() {
            return (GoogleDriveTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        /**
         * Changes the status and, when it differs, queues a DB write on mAddTaskExecutor. isCall
         * decides whether listeners hear of the change. A cancelled task ignores every call, so
         * status 2 is final. Example: setStatus(3, true) on a task already paused re-sends state 3
         * without a DB write, while a repeated 6 is silent.
         */
        void setStatus(final int status, boolean isCall) {
            if (DBG) {
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus start ------");
                Log.d("GoogleDrive.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  last status = " + taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  new  status = " + status);
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus end ------");
            }
            // Nothing can move a task out of status 2, not even another cancel.
            if (isCancel())
                return;

            // The change is made in memory first. The DB write follows asynchronously.
            if (taskInfo.getStatus() != status) {
                taskInfo.setStatus(status);
                // write task status to DB
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(GoogleDriveIOTask.this, status);
                    }
                });
                // callback listener on task state changed.
                if (isCall == true) {
                    sendOnTaskStateChanged(taskInfo, status);
                }
            } else if(taskInfo.getStatus() == 3 && isCall == true){
                // Only the paused state is re-announced when unchanged, which initDb and the add
                // paths rely on.
                sendOnTaskStateChanged(taskInfo, status);
            }
        }

        /**
         * Status 2 is the cancelled state.
         */
        boolean isCancel() {
            return taskInfo.getStatus() == 2 ? true : false;
        }

        /**
         * Status 3 is the paused state.
         */
        boolean isPause() {
            return taskInfo.getStatus() == 3 ? true : false;
        }

        /**
         * Delegates to the task info. setStatus(1) is called before each transfer starts.
         */
        boolean isRunning() {
            return taskInfo.isRunning( ) ? true : false;
        }

        boolean isDownLoadTask(){
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask(){
            return taskInfo.isUpLoadingType();
        }

        /**
         * Stops any attached operation with cancel(true) while the task is running, then sets
         * status 2 and notifies. executeMoveTask is not tracked here, but its onPostExecute checks
         * isCancel and does nothing for a cancelled task.
         */
        void cancel() {
            if (DBG){
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel start ------");
                Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel end ------");
            }
            // A task that is not running only changes status. None of its operations is cancelled.
            if (isRunning()) {
                if(isDownLoadTask()){
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if(executeDownloadOperation != null){
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                }
                else if(isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }

            // Set last, so the operations above are stopped before the task reports itself
            // cancelled.
            setStatus(2, true);

        }

        /**
         * Stops attached operations and sets status 3, but only when the task is running or has
         * status 0. In any other state nothing changes.
         */
        void pause() {
            if (DBG){
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause start ------");
                Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  progress = " + taskInfo.getProgress());
                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause end ------");
            }
            // Status 0 is covered as well as running tasks, so a task that has not started yet can
            // be paused too.
            if (isRunning() || taskInfo.getStatus() == 0) {
                if(isDownLoadTask()){
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if(executeDownloadOperation != null){
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                }
                else if(isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }

                setStatus(3, true);
            }
        }

        /**
         * Sets status 4 unless the task was cancelled. It starts no work itself: callers follow it
         * with executeTask.
         */
        void resume() {
            if (DBG){
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume start ------");
                Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume end ------");
            }
            if (isCancel())
                return;

            // Listeners hear of state 4 before the transfer restarts.
            setStatus(4, true);
        }
    }

    /**
     * Task info for this cloud type with three extra fields: the local parent path of an upload
     * (used by updateDirectory), whether a download was served from the cache, and an upload URL
     * stored with the task row.
     */
    final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
        /**
         * For uploads, the local parent directory. updateDirectory compares it with a folder's
         * srcPath.
         */
        private String parentPath = null;
        /**
         * Set when a download is copied from the cache. The clone made on pause resets it.
         */
        private boolean cached = false;
        /**
         * Saved in task_upload_url when the task is created and on statuses 3 and 6, and read back
         * by readTaskFromDB.
         */
        private String uploadUrl = null;

        public GoogleDriveTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, GoogleDrive.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String path) {
            parentPath = path;
        }

        /**
         * Field-by-field copy used by pause to swap in a fresh task info. errorCode and tryCounter
         * are not among the copied fields. msgObj, replyto, copyDir and copyfile are shared
         * references, so the clone and the original see the same objects.
         */
        @Override
        protected Object clone() {
            GoogleDriveTaskInfo task = new GoogleDriveTaskInfo(getTaskType(),
                    getGroup());
            task.taskId = taskId;
            task.fileName = fileName;
            task.srcPath = srcPath;
            task.tmpPath = tmpPath;
            task.dstPath = dstPath;
            task.progress = progress;
            task.size = size;
            task.isDirectory = isDirectory;
            task.lastModifidTime = lastModifidTime;
            task.status = status;
            task.errorMsg = errorMsg;
            task.parentPath = parentPath;
            task.fileId = fileId;
            task.cached = cached;
            // These four are shared references, so renaming a FileObj through one task is visible
            // through the other.
            task.msgObj = msgObj;
            task.replyto = replyto;
            task.copyDir = copyDir;
            task.copyfile = copyfile;
            task.msgId = msgId;
            task.uploadUrl = uploadUrl;
            return task;
        }
    }
}
