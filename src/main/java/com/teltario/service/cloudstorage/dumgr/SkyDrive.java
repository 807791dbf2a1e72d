/*
 * Queues and runs SkyDrive uploads and downloads through the Live Connect SDK, one file at a time.
 * Requests arrive as Messages carrying a MsgObj. upload and download validate them, expand the
 * selected files or folders into a task group on mAddTaskExecutor, save the group and its tasks in
 * SQLite, and append it to the regular list or the Wi-Fi-only list. mCurTask is the single current
 * task: executeTask sends it down the upload or download chain, whose AsyncTasks share the
 * single-thread mIOTaskExecutor. Each success calls startNewTask and each terminal failure calls
 * removeGroupAndStartNewOne, so the next task is always launched from the callback that finished
 * the previous one. initDb reloads unfinished groups from the database at startup.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperationException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import org.json.JSONObject;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import java.text.SimpleDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds all queue state. The two group lists and mCurTask are mostly read and changed from
 * AsyncTask onPostExecute methods and runInMainThread runnables, while every database write is
 * pushed onto mAddTaskExecutor so it stays off the caller's thread and in submission order.
 */
public class SkyDrive extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;

    /**
     * A task group that also keeps the raw token JSON it was created with. executeUploadTask and
     * executeDownLoadTask parse it through createSkyDriveTokens each time a task starts, and
     * writeGroupToDB stores it, so a group rebuilt by readTaskGroupFromDB can still sign in; rows
     * with an empty token are dropped on reload.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        
        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }
        
        public String getToken() {
            return token;
        }
    }
    
    /**
     * The one task chosen to run, or null when both lists are empty. It is replaced, not mutated,
     * whenever the queue advances or a task is paused, so callbacks of a superseded task still
     * hold their own SkyDriveIOTask and test that object's cancel or pause status before they act.
     */
    private SkyDriveIOTask mCurTask;
    /**
     * Message ids whose download requests were cancelled before their group was queued. download()
     * checks it before and after expanding the remote selection and removes an id once it has
     * acted on it; the list is synchronized because cancelTaskByMsgId can add while the background
     * expansion reads it.
     */
    private volatile List<String> canceList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created once by initDb. Every database helper below does nothing while it is null, so
     * requests handled before initDb live only in memory and are not restored after a restart.
     */
    private DBProvider mDBProvider;
    /**
     * Groups allowed on any network, in arrival order; index 0 is started next. Groups with net
     * type 1 live in mOnlyWifiGroupsList instead, and every add, remove and search site picks the
     * list by that same net-type test.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    /**
     * Single thread for building groups and for all SQLite writes, so a group's rows are always
     * inserted before any later status update or delete queued for the same group.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single thread for transfer AsyncTasks, so the quota check, hash check, download, copy, move
     * and folder creation steps run strictly one after another. pause() replaces it after
     * shutdownNow so a step blocked here can't hold up the next start.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    
    public SkyDrive() {
        super(false, false);
    }
    
    /**
     * Only records the id; nothing already queued or running is stopped here. The record takes
     * effect inside download(), which aborts or discards the group built for that message when it
     * next checks canceList.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("SkyDrive.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }
    
    /**
     * Finds a task by message id, checking only each group's current task, first in the regular
     * list and then in the Wi-Fi-only list. A request whose other files are still waiting is found
     * only through the child that is current at that moment. Returns null when nothing matches.
     */
    @Override
    TaskInfo getTaskId(Context mContext, String msgId) {
        if(mTaskInfoGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            int i = 0;
            while(i < mTaskInfoGroupsList.size()) {
                SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo curTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if(DBG) Log.d("SkyDrive.java", "msgId:" + curTaskInfo.msgId + " taskId:" + curTaskInfo.taskId);
                if(msgId.equals(curTaskInfo.msgId)) {
                    return curTaskInfo;
                }
                i++;
            }
        }
        
        if(mOnlyWifiGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            int i = 0;
            while(i < mOnlyWifiGroupsList.size()) {
                SkyDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                SkyDriveTaskInfo curTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if(DBG) Log.d("SkyDrive.java", "msgId:" + curTaskInfo.msgId + " taskId:" + curTaskInfo.taskId);
                if(msgId.equals(curTaskInfo.msgId)) {
                    return curTaskInfo;
                }
                i++;
            }
        }
        
        return null;
    }
    
    /**
     * Reports each queued group once, through its current task and that task's last recorded
     * progress, regular groups first. With both lists empty nothing is sent.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            int i = 0;
            while(i < mTaskInfoGroupsList.size()) {
                SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
                i++;
            }
        }
        
        if(mOnlyWifiGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            int i = 0;
            while(i < mOnlyWifiGroupsList.size()) {
                SkyDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
                i++;
            }
        }
    }
    
    /**
     * Answers a query with one UnFinishTaskObj per group, each describing that group's current
     * task, its group's net type and app name. The reply is always sent to msg.replyTo; when both
     * lists are empty the MsgObj goes back without an unfinished-task array.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj  =  bundle.getParcelable("bundle_key_msgobj"); 

        if (msgObj == null) {
            Log.e("SkyDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        
        // Regular groups fill indexes 0 to n-1 and Wi-Fi-only groups follow them. With 2 regular
        // groups and 1 Wi-Fi-only group, len is 3 and the Wi-Fi-only entry lands at index 2.
        int len = mTaskInfoGroupsList.size() + mOnlyWifiGroupsList.size();
        if(len > 0) {
            if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask len:" + len);
            MsgObj.UnFinishTaskObj[] unfinishTasks = new MsgObj.UnFinishTaskObj[len];
            
            if(mTaskInfoGroupsList != null) {
                int i = 0;
                while(i < mTaskInfoGroupsList.size()) {
                    SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                    SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                    if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    unfinishTasks[i] = new MsgObj.UnFinishTaskObj();
                    unfinishTasks[i].setStorageType(mCurTaskInfo.storageType);
                    unfinishTasks[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unfinishTasks[i].setTaskId(mCurTaskInfo.taskId);
                    unfinishTasks[i].setFileName(mCurTaskInfo.fileName);
                    unfinishTasks[i].setSrcPath(mCurTaskInfo.srcPath);
                    unfinishTasks[i].setDestPath(mCurTaskInfo.dstPath);
                    unfinishTasks[i].setProgress(mCurTaskInfo.progress);
                    unfinishTasks[i].setSize(mCurTaskInfo.size);
                    unfinishTasks[i].setStatus(mCurTaskInfo.status);
                    unfinishTasks[i].setErrCode(mCurTaskInfo.errorCode);
                    unfinishTasks[i].setErrMsg(mCurTaskInfo.errorMsg);
                    unfinishTasks[i].setTaskType(mCurTaskInfo.taskType);
                    unfinishTasks[i].setMsgId(mCurTaskInfo.msgId);
                    unfinishTasks[i].setAppName(mCurTaskInfo.getGroup().getAppName());
                    i++;
                }
            }

            if(mOnlyWifiGroupsList != null) {
                int i = 0;
                while(i < mOnlyWifiGroupsList.size()) {
                    SkyDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                    SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                    if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    // Offset by the regular list's size so this loop writes after the entries the
                    // first loop filled instead of over them.
                    int j = i + mTaskInfoGroupsList.size();
                    unfinishTasks[j] = new MsgObj.UnFinishTaskObj();
                    unfinishTasks[j].setStorageType(mCurTaskInfo.storageType);
                    unfinishTasks[j].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unfinishTasks[j].setTaskId(mCurTaskInfo.taskId);
                    unfinishTasks[j].setFileName(mCurTaskInfo.fileName);
                    unfinishTasks[j].setSrcPath(mCurTaskInfo.srcPath);
                    unfinishTasks[j].setDestPath(mCurTaskInfo.dstPath);
                    unfinishTasks[j].setProgress(mCurTaskInfo.progress);
                    unfinishTasks[j].setSize(mCurTaskInfo.size);
                    unfinishTasks[j].setStatus(mCurTaskInfo.status);
                    unfinishTasks[j].setErrCode(mCurTaskInfo.errorCode);
                    unfinishTasks[j].setErrMsg(mCurTaskInfo.errorMsg);
                    unfinishTasks[j].setTaskType(mCurTaskInfo.taskType);
                    unfinishTasks[j].setMsgId(mCurTaskInfo.msgId);
                    unfinishTasks[j].setAppName(mCurTaskInfo.getGroup().getAppName());
                    i++;
                }
            }

            //set unfinish tasks
            msgObj.setUnFinishTasks(unfinishTasks);
                
        }
        
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }
    
    /**
     * Re-sends the current task's last recorded progress so the notification can be redrawn;
     * nothing is sent when there is no current task.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if(DBG) Log.d("SkyDrive.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }
    
    /**
     * May be called more than once. The first call creates the provider and reloads saved groups
     * in the background. Later calls only re-announce a paused current task, because setStatus
     * re-sends status 3 when notify is true even though the status does not change.
     */
    @Override
    void initDb(final Context context, Handler handler) { 
        if(mDBProvider != null) {
            if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            } 
            return;
        }
        mDBProvider = new DBProvider(context); 
        // Reading on mAddTaskExecutor keeps the load behind any group writes already queued there;
        // onPostExecute then merges the result on the main thread.
        new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
            @Override
            protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }
            
            @Override
            protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {  
                if (result != null && result.size() > 0) {
                    Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                        
                    // Both flags are taken before merging, so a list that already held groups from
                    // requests handled before the reload finished keeps its running order, and the
                    // reloaded groups queue behind them.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                    
                    addToGroupList(result);
                    
                    // Drops reloaded groups whose account is no longer signed in before anything
                    // is started from them.
                    cancelAllTaskByLoginAccount(context);
                    
                    Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        
                    // A reloaded task saved with status 3 stays paused and is only re-announced.
                    // Otherwise it starts with false, so no network toast is shown for a start the
                    // user didn't trigger.
                    if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)curTaskInfoGroup.currentTask());
                        
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName +  " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else { 
                            if (DBG) Log.d("SkyDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                     }
                     else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        SkyDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName +  " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("SkyDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    }
                    else if(mCurTask != null && mCurTask.taskInfo.isError()) {
                        if (DBG) Log.d("SkyDrive.java", "initDb 22222");
                        
                        executeTask(mCurTask, false);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                        if (DBG) Log.d("SkyDrive.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor, new Void[] {}); 
    }
    
    /**
     * Splits reloaded groups by net type, keeping database order within each list.
     */
    private void addToGroupList(ArrayList<SkyDriveTaskInfoGroup> result) {
        for(int i=0; i<result.size(); i++) {
            SkyDriveTaskInfoGroup group = result.get(i);
            // net type 1: wifi only
            if(group.getNetType() == 1) {
                mOnlyWifiGroupsList.add(group);
            } else {
                mTaskInfoGroupsList.add(group);
            }
        }
    }
    
    /**
     * Checks the request on the calling thread and answers with sendOnAddTaskError, task type 1
     * and code 5 at the first problem found; the group is then built in the background and queued
     * in onPostExecute. The token JSON is parsed here only to reject an unusable token early; the
     * group keeps the raw string.
     */
    @Override
    void upload(final Context context, Message msg) {
        
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj  =  bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        
        if (msgObj == null) {   
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
            return;
        }
        
        // The account slot must hold the token JSON as a String; anything else is rejected as an
        // invalid token, like JSON that createSkyDriveTokens can't parse.
        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }
        
        final String tokenString = (String)msgObj.getStorageObj().getAccount();
        final Object tokens = this.createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;    
        }
        
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        } 
        
        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null ||msgObj.getStorageObj().getStorageName().length() == 0" );
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
                // "root" from the client is turned into the Live path of the user's top SkyDrive
                // folder before any task uses it as a destination.
                String folderId = msgObj.getFileObjPath().getFileId();
                if ("root".equals(folderId)) {
                    folderId = "me/skydrive";
                }
                
                //create task info group
                SkyDriveTaskInfoGroup group = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setNetType(msgObj.getNetType());
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());
                
                if(DBG) Log.d("SkyDrive.java", "upload appName:" + msgObj.getAppName() + ", appType:" + group.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                
                MsgObj.FileObj[] srcFiles = msgObj.getFileObjFiles();
                
                MsgObj.FileObj destPath = msgObj.getFileObjPath();
                // ExpandLocalFile supplies the files to send as expandfiles plus their totalSize;
                // getIsAlreadyExpanded tells it whether the client has already expanded the
                // selection. The parent of the first entry is taken as the top level of the
                // selection.
                ExpandLocalFile.ExpandLocalFilesInfo expandFileInfo = ExpandLocalFile.expandLocalFiles(srcFiles, msgObj.getIsAlreadyExpanded());
                
                String parentPath = expandFileInfo.expandfiles.get(0).getParent();
                String msgId = msgObj.getMsgId();
                
                for(File srcFile:expandFileInfo.expandfiles) {
                    // Each entry becomes an upload task, type 1, sharing the group, message id,
                    // reply messenger and request object.
                    SkyDriveTaskInfo task = new SkyDriveTaskInfo(1, group);
                    task.setFileName(srcFile.getName());
                    task.setSrcPath(srcFile.getAbsolutePath());
                    task.setDirectory(srcFile.isDirectory());
                    task.setParentPath(srcFile.getParent());
                    task.setMsgObj(msgObj);
                    task.setCopyDir(destPath);
                    task.setCopyfile(srcFiles);
                    task.setMsgId(msgId);
                    task.setReplyto(replyto);
                    
                    // Only entries directly under the selection's parent get the target folder id
                    // now. Deeper entries keep an empty destination until updateDictionary creates
                    // their folder on the server and writes its id into them; selecting /sdcard/A
                    // gives /sdcard/A the target folder, while /sdcard/A/x.jpg waits for A's new
                    // id.
                    if (task.getParentPath().equals(parentPath)) {
                        task.setDstPath(folderId);
                    }

                    task.setSize(srcFile.length());
                    // For uploads tmpPath is just the app cache directory; downloads give each
                    // file its own .tmp path instead.
                    task.setTmpPath(context.getCacheDir().getAbsolutePath());
                    
                    group.addTask(task);
                }
                
                if (group.getCount() > 0) {
                    String syncDesktopPath = group.getChildAt(0).srcPath;
                    // Only the first task's source path is checked; if that card is gone no group
                    // is created and onPostExecute reports code 999.
                    if(isExternalSdcardRemoved(context, syncDesktopPath)){
                        Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    
                    group.moveToFrist();
                    group.setTotalFileSize((long)expandFileInfo.totalSize);
                    
                    // Task rows go in before the group row; readTaskGroupFromDB treats a group row
                    // without task rows as invalid and deletes it.
                    writeTaskToDB(group);
                    writeGroupToDB(group);
                    
                    return group;
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) { 
                if (result == null) {
                    Log.e("SkyDrive.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {
                    // The account may have been signed out while the group was built. Its rows are
                    // then deleted on mAddTaskExecutor, which runs after the inserts done in
                    // doInBackground because both use that one thread.
                    if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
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
                    
                    // As in initDb, the flags are read before the new group is added. If the
                    // regular list was empty, no task is running and this group is regular, it
                    // becomes the current task. If this group is wifi-only, the first branch is
                    // skipped because the regular list is still empty.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning());
                        
                    Log.d("SkyDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        
                    // net type 1: wifi only
                    if(result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    
                    if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
                        
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // executeUploadTask is called directly because this group is regular,
                            // so no network policy needs checking.
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } 
                    else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                            
                        // A Wi-Fi-only group becomes current even when Wi-Fi is down; it then
                        // waits with a toast until executeTask runs again, for example from
                        // onNetworkConnection.
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
                            
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    }
                    else {
                        Log.d("SkyDrive.java", "upload add new task");
                        
                        // The group queues behind the current task and its first task is reported
                        // with state 7; the current task is only nudged when it is in error or
                        // paused.
                        sendOnTaskStateChanged((SkyDriveTaskInfo)result.currentTask(), 7);
                        
                        if(mCurTask != null && mCurTask.taskInfo.isError()) {
                            // Passing true here means a Wi-Fi-only current task that still has no
                            // Wi-Fi shows the toast when a new upload is added.
                            executeTask(mCurTask, true);
                        } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {                            
                            mCurTask.setStatus(3, true);
                        } 
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor, new Void[] {});
    }

    /**
     * Runs an upload (type 1) or a download (type 0); any other type is ignored. If the group is
     * Wi-Fi only and Wi-Fi is down, nothing runs and the status is left unchanged. The user is
     * told only when maybeNotifyUserPolicyNetwork is set. A throw here fails the task with 999
     * and moves on to the next group.
     */
    private void executeTask(final SkyDriveIOTask task,
            boolean maybeNotifyUserPolicyNetwork) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeTask] start ------");
            Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("SkyDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("SkyDrive.java", "  netType = " + task.getGroup().getNetType());
            Log.d("SkyDrive.java", "----- [executeTask] end ------");
        }
        try {
            // task type 1 = upload, 0 = download; net type 1 = Wi-Fi only
            if (task.taskInfo.getTaskType() == 1) {
                if (task.getGroup().getNetType() == 1) {
                    boolean bIsWifi = DownloadAndUploadManager.getInstance().isWifiConnected();
                    if (bIsWifi) {
                        executeUploadTask(task);
                    } else {
                        if (maybeNotifyUserPolicyNetwork) {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    boolean bIsWifi = DownloadAndUploadManager.getInstance().isWifiConnected();
                    if (bIsWifi) {
                        executeDownLoadTask(task);
                    } else {
                        if (maybeNotifyUserPolicyNetwork) {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception e) {
            Log.e("SkyDrive.java", "executeTask Exception:" + e.toString());
            task.taskInfo.setErrorCode(999);
            task.taskInfo.setErrorMsg(e.getMessage());
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Moves a finished download from its .tmp file to dstFile on mIOTaskExecutor, picking a free
     * name when the target exists. The chosen name is also written into the matching entry of the
     * request's file list, matched by file id, so the client learns the final name. On success the
     * file is registered in the download cache under its final path before the queue advances.
     */
    private void executeMoveTask(SkyDriveIOTask task,
            final File srcFile, final File dstFile){
        new AsyncTask<File, Void, Boolean>(){
            private File destFile;
            private int errorCode;
            private String errorString;
            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                boolean isSuccess = false;
                // getNextAvailableFileName is applied repeatedly, each time starting from the last
                // candidate, until a path that doesn't exist is found.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile
                            .getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile
                                .getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    if(copyfile!=null){
                        for(MsgObj.FileObj entry:copyfile){
                            if(entry.getFileId().equals(task.taskInfo.getFileId())){
                                if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");
                                entry.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }
                // dstPath is set before renaming so the cache entry and later reports carry the
                // final path whether the rename or the copy fallback succeeds.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                isSuccess = srcFile.renameTo(destFile);
                if (DBG) Log.d("SkyDrive.java", "executeMoveTask renameSuccess:"+isSuccess);
                if(!isSuccess){
                    // rename fails across file systems, fall back to copying
                    if (copyFile(srcFile, destFile)){
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  oriFilePath = " + srcFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("SkyDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A task cancelled or paused while the move ran already had its state set by
                // cancel or pause, so this result is dropped.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "executeMoveTask, result:" + result);
                }
                if (result) {
                    // The file id, last-modified time and storage type passed here are the same
                    // three values executeDownLoadTask later uses to look the file up in the
                    // cache.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                            task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(),task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor,dstFile);
    }

    /**
     * Puts a cached file at the task's dstPath by a byte copy with progress. The handle is kept
     * in task.copyOperation so it can be cancelled from outside.
     */
    private void executeCopyTask(final SkyDriveIOTask task, final String cachePath){
        // Keeping the handle lets SkyDriveIOTask.cancel and pause stop the copy; onPostExecute
        // clears it.
        task.copyOperation = new AsyncTask<Void, Long, Boolean>(){
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected Boolean doInBackground(Void... params) {
                // sizes compared in KB
                long size = task.taskInfo.size >> 10;
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);
                // A 3,145,728-byte file is 3072 KB and fails with code 3 when getAvailSpace
                // reports less than that for the destination.
                if (size > availSize) {
                    Log.e("SkyDrive.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File src = new File(cachePath);
                File trg = new File(task.taskInfo.getDstPath());
                File destFile = trg;
                // An existing target is never overwritten; the first free name is used and copied
                // into the request's file list, as in executeMoveTask.
                if(trg.exists()){
                    destFile = new File(FileUtility.getNextAvailableFileName(trg
                            .getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile
                                .getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask dstFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    if(copyfile!=null){
                        for(MsgObj.FileObj entry:copyfile){
                            if(entry.getFileId().equals(task.taskInfo.getFileId())){
                                if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");
                                entry.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                task.taskInfo.setFileName(destFile.getName());
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try
                {
                    in = new BufferedInputStream(new FileInputStream(src));
                    out = new BufferedOutputStream(new FileOutputStream(destFile));
                    byte[] buf = new byte[4096];
                    int len;
                    // This local curProcess hides the field of the same name; the field is only
                    // updated in onProgressUpdate.
                    long curProcess = 0;
                    long totalSize = src.length();
                    while ((len = in.read(buf)) != -1) {
                        // Breaking out still reaches the success return below; onPostExecute then
                        // drops the result because it checks the cancelled or paused status first.
                        if (isCancelled()) {
                            break;
                        }
                        out.write(buf, 0, len);
                        curProcess += len;
                        // Progress is published for every 4096-byte block; onProgressUpdate
                        // decides which updates reach the client.
                        publishProgress(curProcess, totalSize);
                    }
                    out.flush();

                    return true;
                } catch (FileNotFoundException fne) {
                    Log.e("SkyDrive.java", fne.toString());
                    errorCode = 104;
                    errorString = fne.getMessage();
                    return false;
                } catch (IOException ioe) {
                    Log.e("SkyDrive.java", ioe.toString());
                    errorCode = 206;
                    errorString = ioe.getMessage();
                    return false;
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return false;
                } finally {
                    // Each stream is closed in its own try, so a failing close of one still lets
                    // the other close.
                    try{
                        if(in != null) {
                            in.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(out != null) {
                            out.close();
                        }
                    } catch(Exception e){
                    }
                }
            }
            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                // The task's progress is kept current even between throttled reports, so a pause
                // or query sees the latest byte count.
                task.taskInfo.progress = curProcess;
                // report at most every 1% or 512 KB
                if (curProcess - lastProcess > values[1] * 0.01
                        || curProcess - lastProcess > 512 * 1024) {
                    // For a 10,485,760-byte file 1% is 104,857.6 bytes, so a report goes out about
                    // every 26 blocks of 4096. Above 52,428,800 bytes the 512 KB bound is the
                    // smaller one and sets the pace instead.
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  cachePath = " + cachePath);
                    Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared before the status check so a cancel or pause arriving later won't try to
                // cancel an AsyncTask that has already finished.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    // Always reports size/size on success, because the throttled updates may never
                    // hit 100%.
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

    /**
     * Starts one download task. Folder entries are created locally and complete at once; file
     * entries are served from the download cache when possible and fetched otherwise. Each call
     * builds a fresh LiveConnectClient from the group's stored token JSON, so a task restarted
     * after a reload signs in with the tokens saved with its group.
     */
    private void executeDownLoadTask(SkyDriveIOTask task) {
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());
        LiveAuthClient auth = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        auth.getSession().setAccessToken((String) tokens[0]);
        auth.getSession().setExpiresIn((Date) tokens[1]);
        auth.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession mSession = auth.getSession();
        final LiveConnectClient mConnectClient = new LiveConnectClient(mSession);

        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeDownLoadTask] ------");
            Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
            Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
            Log.d("SkyDrive.java", "  fileId  =" + task.taskInfo.getFileId());
            Log.d("SkyDrive.java", "  URL  =" + task.taskInfo.getSrcPath());
            Log.d("SkyDrive.java", "  dstpath =" + task.taskInfo.getDstPath());
            Log.d("SkyDrive.java", "  tmppath =" + task.taskInfo.getTmpPath());
            Log.d("SkyDrive.java", "----- [executeDownLoadTask]  ------");

        }

        // A missing destination fails the task with 104 and drops its whole group.
        if (task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            // A removed card is reported to the client as state 2 rather than as an error before
            // the group is dropped.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath())) {
                Log.e("SkyDrive.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
        }
        final File fileD = new File(task.taskInfo.getDstPath());
        String parent = fileD.getParent();
        File parentFile = new File(parent);
        // The parent folder is made up front; the .tmp path is the destination plus a suffix, so
        // the partial file and the final file share this folder.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // expandDownloadFiles adds a folder before its contents, so the folder task runs first. A
        // failing mkdirs is only logged and the task still completes with status 5.
        if (task.taskInfo.isDirectory()) {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  file.exists() = " + fileD.exists());
                Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if(!fileD.exists()){
                boolean isSuccess = fileD.mkdirs();
                if (DBG) Log.d("SkyDrive.java", "executeDownLoadTask isSuccess:"+isSuccess);
            } else {
                if (DBG) Log.d("SkyDrive.java", "executeDownLoadTask file.exists()");
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            // The file task is marked with status 1 and announced before any cache lookup or
            // network I/O begins.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // The cache is searched by file id, last-modified time and storage type, so a file
            // changed on the server since it was cached misses and is downloaded again.
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                    .getCacheFilePath(task.taskInfo.getFileId(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (cacheData == null) {
                Log.d("SkyDrive.java", "cacheData == null, begin to download");
                executeDownloadFile(task, mConnectClient);
            } else {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("SkyDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
                    if (cacheData.cachePath != null) {
                        Log.d("SkyDrive.java", "  File exist =" + (new File(cacheData.cachePath)).exists());
                    }
                    Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // large cached files are verified by hash before reuse
                if(task.taskInfo.size > 20 * 1024 * 1024){
                    // Above 20,971,520 bytes executeDownLoad hashes the cached copy before reuse;
                    // smaller cached files are copied as soon as the cache file exists.
                    executeDownLoad(task, mConnectClient, cacheData);
                }else{
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                            && (new File(cacheData.cachePath)).exists()) {
                        // cached marks a task served from the cache; pause() clears it on the
                        // clone it keeps.
                        task.taskInfo.cached = true;
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task, mConnectClient);
                    }
                }
            }
        }
    }

    /**
     * Checks a large cached file before reusing it. A SHA-512 digest of the cache file is computed
     * on mIOTaskExecutor and its hex form compared with the digest stored in cacheData.md5. A
     * match copies from the cache; a missing cache file, a read error or a mismatch falls back to
     * a fresh download with the same client.
     */
    private void executeDownLoad(SkyDriveIOTask task,
            final LiveConnectClient connectClient, final CacheData cacheData){
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && (new File(cacheData.cachePath)).exists()){
                    Log.d("SkyDrive.java", "executeDownLoad cacheData.cachePath:"+cacheData.cachePath);
                    DigestInputStream dis = null;
                    String md5Str = null;
                    try{
                        MessageDigest md = MessageDigest
                                .getInstance("SHA-512");
                        dis = new DigestInputStream(
                                new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buffer = new byte[256 * 1024];
                        // Reading through DigestInputStream feeds every byte into the digest and
                        // the buffer contents are discarded. A cancel stops reading early, leaving
                        // a partial digest that won't match.
                        while(dis.read(buffer) > 0){
                            if(isCancelled()){
                                break;
                            }
                        }
                        md = dis.getMessageDigest();
                        byte[] mdBytes = md.digest();
                        md5Str = byteArrayToHex(mdBytes);
                        if (DBG) Log.d("SkyDrive.java", "md5:" + md5Str);
                    } catch(NoSuchAlgorithmException nsae){
                        Log.e("SkyDrive.java", nsae.toString());
                    } catch (IOException i) {
                        Log.e("SkyDrive.java", i.toString());
                    } catch (Exception i) {
                        Log.e("SkyDrive.java", i.toString());
                    }finally{
                        try{
                            if(dis != null) {
                                dis.close();
                            }
                        } catch(Exception e){
                        }
                    }
                    // An empty stored digest never matches, so such large cache entries are always
                    // fetched again.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0
                            && cacheData.md5.equals(md5Str)){
                        return true;
                    }
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result){
                if(DBG){
                    Log.d("SkyDrive.java", "executeDownLoad result:"+result);
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if(result){
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, connectClient);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Fetches the file at srcPath into its .tmp file, resuming where the .tmp file ends, then
     * hands over to executeMoveTask. Failures are sorted by isRemovedByErrorCode: class 0 and 2
     * fail the task and drop the group, and class 1 retries through resume() up to three times
     * while the network is up.
     */
    private void executeDownloadFile(final SkyDriveIOTask task,
            final LiveConnectClient connectClient) {

        final File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("SkyDrive.java","----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("SkyDrive.java","  time = " + System.currentTimeMillis());
            Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
            Log.d("SkyDrive.java","  fileId = " + task.taskInfo.fileId);
            Log.d("SkyDrive.java","  url = " + task.taskInfo.getSrcPath());
            Log.d("SkyDrive.java","  progress = " + task.taskInfo.getProgress());
            Log.d("SkyDrive.java","  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("SkyDrive.java","----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("SkyDrive.java","executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
                private int errorCode = 999;
                private String errorMessage = "";
                private long lastprocess = 0;

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    RandomAccessFile finalOutputStream = null;
                    if (DBG)
                        Log.d("SkyDrive.java","downloadOperation doInBackground start");
                    InputStream inputStream = null;
                    try {
                        // Opening with "rw" creates the .tmp file when it is missing and keeps any
                        // bytes already in it.
                        finalOutputStream = new RandomAccessFile(constTmpFile, "rw");
                        long progress = 0;
                        // Up to three tries the download resumes at the .tmp file's length: with
                        // 1,048,576 bytes on disk it seeks there and passes that offset to
                        // connectClient.download. With more tries progress stays 0, so the content
                        // is requested from the start and written from the file's beginning.
                        if(task.taskInfo.tryCounter <= 3) {
                            // tmp file might not exist
                            progress = finalOutputStream.length();
                            finalOutputStream.seek(progress);
                            if(DBG)
                                Log.d("SkyDrive.java","seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                        }
                        else {
                            if(DBG)
                                Log.d("SkyDrive.java","downloadOperation download from scratch");
                        }

                        // Only the missing bytes need room: for size 5,242,880 and progress
                        // 1,048,576, the 4,194,304 remaining bytes shift to 4096 KB, which is
                        // compared with getAvailSpace for the destination.
                        if ((task.taskInfo.size - progress) >> 10 > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                            Log.e("SkyDrive.java","executeDownloadFile insufficient storage");
                            errorCode = 3;
                            errorMessage = "insufficient storage";
                            return Boolean.valueOf(success);
                        }

                        LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(),
                                progress);
                        if (DBG) {
                            Log.d("SkyDrive.java", "operation.getContentLength() : "
                                    + operation.getContentLength());
                        }
                        inputStream = operation.getStream();
                        if(inputStream != null) {
                            // total starts at the resume offset so the published progress counts
                            // the whole file, not only the bytes of this session.
                            long total = 0;
                            if(progress != 0) {
                                total = progress;
                            }
                            try {
                                byte[] b1 = new byte[10240];
                                int nRead = 0;
                                boolean cancelled = false;
                                while ((nRead = inputStream.read(b1, 0, b1.length)) != -1) {
                                    finalOutputStream.write(b1, 0, nRead);
                                    total += nRead;
                                    // Progress is published for each read of up to 10,240 bytes;
                                    // onProgressUpdate decides which updates reach the client.
                                    this.publishProgress(total, task.taskInfo.size);

                                    if (isCancelled()) {
                                        cancelled = true;
                                        break;
                                    }
                                }
                                // a cancelled download is reported as not completed
                                if (cancelled) {
                                    return Boolean.valueOf(false);
                                }
                                if(DBG)
                                    Log.d("SkyDrive.java","nRead:" + nRead + " task.taskInfo.progress:" +
                                            task.taskInfo.progress + " task.taskInfo.size:" +
                                            task.taskInfo.size + ",total:" + total);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (Exception ignore) {
                                }
                                try {
                                    finalOutputStream.close();
                                } catch (Exception ignore) {
                                }
                            }
                            // success is set only after the read loop reached end of stream. A
                            // null stream leaves it false with errorCode 999, which
                            // isRemovedByErrorCode puts in the retry class.
                            success = true;
                        }
                        else {
                            if(DBG)
                                Log.d("SkyDrive.java","downloadOperation - inputStream is null");
                        }
                    } catch (LiveOperationException e) {
                        // The exception message may hold the server's JSON error, whose code goes
                        // through transformErrorCode. A message that isn't JSON gives 206; JSON
                        // without an error object leaves the default 999.
                        Log.e("SkyDrive.java",e.toString());
                        errorMessage = e.getMessage();
                        try {
                            JSONObject operationResult = new JSONObject(e.getMessage());
                            if (operationResult.has("error")) {
                                JSONObject errorObj = operationResult.optJSONObject("error");
                                if(DBG)
                                    Log.d("SkyDrive.java","downloadOperation error:" + errorObj);
                                if(errorObj != null) {
                                    errorMessage = errorObj.optString("message");
                                    String errorCodeString = errorObj.optString("code");
                                    if(DBG)
                                        Log.d("SkyDrive.java","downloadOperation code:" + errorCodeString +
                                            " message:" + errorMessage);
                                    errorCode = transformErrorCode(errorCodeString);
                                }
                                else {
                                    if(DBG)
                                        Log.d("SkyDrive.java","downloadOperation error == null");
                                }
                            }
                        } catch (Exception e1) {
                                errorCode = 206;
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("SkyDrive.java",e.toString());
                        // 201 here matches what transformErrorCode gives resource_not_found, so
                        // both count as hard failures in isRemovedByErrorCode.
                        errorCode = 201;
                        errorMessage = e.getMessage();
                    } catch (IOException e) {
                        Log.e("SkyDrive.java",e.toString());
                        errorCode = 206;
                        errorMessage = e.getMessage();
                    } catch (Exception e) {
                        Log.e("SkyDrive.java",e.toString());
                        errorCode = 999;
                        errorMessage = e.getMessage();
                    }
                    finally {
                        // The inner finally may already have closed both streams; this second pass
                        // covers the paths that skipped it, and any exception from closing is
                        // ignored.
                        if(inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ingore) {
                            }
                        }
                        if(finalOutputStream != null) {
                            try {
                                finalOutputStream.close();
                            } catch (Exception ingore) {
                            }
                        }
                    }
                    if (DBG)
                        Log.d("SkyDrive.java","downloadOperation doInBackground return at " + System.currentTimeMillis());
                    return Boolean.valueOf(success);
                }

                @Override
                protected void onCancelled(Boolean result) {
                    Log.d("SkyDrive.java","downloadOperation onCancelled at " + System.currentTimeMillis());
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled(result);
                }

                @Override
                protected void onProgressUpdate(Long... value) {
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }

                    long progress = value[0];
                    long size = value[1];

                    task.taskInfo.progress = progress;
                    // The value is mirrored into mCurTask's info, which onUpdateNotificationBar
                    // reads when it redraws the notification.
                    mCurTask.taskInfo.progress = progress;

                    if (progress - lastprocess > (size * 0.01)
                            || progress - lastprocess > 512 * 1024) {
                        sendOnTaskProcess(task.taskInfo, (double) size, progress);
                        lastprocess = progress;
                    }
                    super.onProgressUpdate(value);
                }

                @Override
                protected void onPostExecute(Boolean result) {

                    if (DBG) Log.d("SkyDrive.java","downloadOperation onPostExecute result = " + result);
                    task.downloadOperation = null;
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        if (DBG) {
                            Log.d("SkyDrive.java","----- [executeDownLoadTask] onDownloadCompleted start ------");
                            Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                            Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                            Log.d("SkyDrive.java","----- [executeDownLoadTask] onDownloadCompleted end ------");
                        }
                        task.taskInfo.setTryCounter(0);
                        // A full-size report is sent first because the throttled updates may have
                        // stopped short of 100%.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        File dstFile = new File(task.taskInfo.getDstPath());

                        // If the parent folder doesn't exist, create the parent folder.
                        String parentPath = dstFile.getParent();
                        // The parent folder is checked again because it may have been removed
                        // during the download; executeMoveTask then renames the .tmp file into
                        // place.
                        File parentFolder = new File(parentPath);
                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs();
                        }
                        executeMoveTask(task, constTmpFile, dstFile);
                    }
                    else {
                        if (DBG){
                            Log.d("SkyDrive.java","----- [executeDownloadFile] onDownloadFailed start ------");
                            Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                            Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                            Log.d("SkyDrive.java","  fileId = " + task.taskInfo.getFileId());
                            Log.d("SkyDrive.java","  errorcode = " + errorCode);
                            Log.d("SkyDrive.java","  errorMsg = " + errorMessage);
                            Log.d("SkyDrive.java","----- [executeDownloadFile] onDownloadFailed end ------");
                        }
                        // Class 0 errors also delete the partial .tmp file so no later attempt
                        // resumes from it; class 2 errors keep it.
                        if(isRemovedByErrorCode(errorCode) == 0)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                            if(DBG)
                                Log.d("SkyDrive.java","isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else if(isRemovedByErrorCode(errorCode) == 2)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else
                        {
                            // Class 1 errors retry: the count rises, status 6 is stored without
                            // notifying the client, and resume() restarts the current task through
                            // executeTask. From the fourth consecutive failure, or with no
                            // network, the error is shown but the group stays queued for a later
                            // resume or onNetworkConnection.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if(DBG)
                                Log.d("SkyDrive.java","downloadOperation tryCounter:" + task.taskInfo.tryCounter +
                                    " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3)
                            {
                                task.setStatus(6, false);
                                // resume() is given mCurTask's id; only one transfer runs at a
                                // time, and the failing task is mCurTask unless it has been
                                // replaced meanwhile.
                                resume(mCurTask.taskInfo.taskId);
                            }
                            else
                            {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
        };
        // Launched on mIOTaskExecutor, so it starts only after any earlier transfer step still
        // queued there.
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Sorts error codes into the three classes every failure handler here follows: 0 for failures
     * a retry won't change (3, 5, 105, 108, 201, 202, 203, 209 and 6009), 2 for the token error 2,
     * and 1 for everything else, including 205, 206 and 999, which may be retried.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("SkyDrive.java","isRemovedByErrorCode errorCode:" + errorCode);
        switch (errorCode) {
        case 3:
        case 5:
        case 105:
        case 108:
        case 201:
        case 202:
        case 203:
        case 209:
        case 6009:
            //remove files immediately
            return 0;
        case 2:
            // token problem: fail the task and remove its group
            return 2;
        case 205:
            return 1;
        default:
          return 1;
        }
    }

    /**
     * Maps a Live error code string to the numeric codes used here: the three request_ errors give
     * 5, request_token_missing gives 2, resource_not_found 201, resource_already_exists 105,
     * user_forbidden 108, and anything else 999. Each test asks whether the known name ends with
     * the given string, so an exact match always qualifies.
     */
    private int transformErrorCode(String errCodeString) {
        Log.d("SkyDrive.java","transformErrorCode errorCode:" + errCodeString);
        if("request_url_invalid".endsWith(errCodeString)) {
            return 5;
        }
        else if("request_parameter_invalid".endsWith(errCodeString)) {
            return 5;
        }
        else if("request_parameter_missing".endsWith(errCodeString)) {
            return 5;
        }
        else if("request_token_missing".endsWith(errCodeString)) {
            return 2;
        }
        else if("resource_not_found".endsWith(errCodeString)) {
            return 201;
        }
        else if("resource_already_exists".endsWith(errCodeString)) {
            return 105;
        }
        else if("user_forbidden".endsWith(errCodeString)) {
            return 108;
        }
        else {
            return 999;
        }
    }

    /**
     * First step of every upload, file or folder: checks that the account's free space covers the
     * bytes not yet sent, using a quota request on mIOTaskExecutor, then passes the same
     * LiveConnectClient to executeUploadFile. A token string that can't be parsed fails the task
     * with code 4 and drops the group.
     */
    private void executeUploadTask(final SkyDriveIOTask task){
        Object[] skyDriveData = createSkyDriveTokens(task.getGroupToken());
        if(skyDriveData == null)
        {
            Log.e("SkyDrive.java","  tokens= " +  skyDriveData);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        final LiveAuthClient client = new LiveAuthClient(task.context, "YOUR_CLIENT_ID");
        client.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        String accessToken = (String)skyDriveData[0];
        Date accessExpire = (Date)skyDriveData[1];
        String refreshToken = (String)skyDriveData[2];
        client.getSession().setAccessToken(accessToken);
        client.getSession().setExpiresIn(accessExpire);
        client.getSession().setRefreshToken(refreshToken);
        final LiveConnectSession session = client.getSession();
        final LiveConnectClient connectClient = new LiveConnectClient(session);
        task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";
            @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        // The quota request runs on the background thread; getResult() returns the
                        // parsed JSON body of the reply.
                        JSONObject operationResult = connectClient.get("/me/skydrive/quota").getResult();
                        if(DBG)
                            Log.d("SkyDrive.java","executeUploadOperation operationResult:" + operationResult);
                        // An error object in the quota reply is only logged; errorCode keeps 999,
                        // so onPostExecute treats it as retryable.
                        if (operationResult.has("error"))
                        {
                            JSONObject errorObj = operationResult.optJSONObject("error");
                            errorMessage = errorObj.optString("message");
                            String errCodeString = errorObj.optString("code");
                            Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + transformErrorCode(errCodeString));
                        }
                        else
                        {
                            SkyDriveFile file = SkyDriveFile.create(operationResult);
                            long skyDriveQuota = file.getQuota();
                            long availableSpace = file.getAvailable();
                            if(DBG) Log.d("SkyDrive.java","quota:" + skyDriveQuota + " availableSpace:" + availableSpace);
                            // Only the unsent part must fit: size 10,000,000 with 4,000,000
                            // already sent needs 6,000,000 bytes of free quota. This check is in
                            // bytes, unlike the local space checks, which compare KB.
                            if ((task.taskInfo.size - task.taskInfo.progress) > availableSpace) {
                                Log.e("SkyDrive.java","executeUploadTask resume insufficient storage");
                                errorCode = 3;
                                errorMessage = "insufficient storage";
                                return Boolean.valueOf(false);
                            }
                            success = true;
                        }
                    } catch (LiveOperationException e) {
                        // SDK and other exceptions leave errorCode at 999 and are retried by
                        // onPostExecute.
                        e.printStackTrace();
                        errorMessage = "LiveOperationException";
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "Exception";
                    }

                    return Boolean.valueOf(success);
            }

            @Override
                protected void onPostExecute(Boolean result) {
                    if(DBG)
                        Log.d("SkyDrive.java","executeUploadTask result:" + result);
                    // Cleared before the status check so a later cancel won't try to cancel a
                    // finished AsyncTask.
                    task.executeUploadOperation = null;
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        executeUploadFile(task, connectClient);
                    } else {
                        if(isRemovedByErrorCode(errorCode) == 0)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else if(isRemovedByErrorCode(errorCode) == 2)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else
                        {
                            // Same rule as for downloads: up to three restarts through resume()
                            // while the network is connected, after which the error stays on the
                            // task and the group stays queued.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if(DBG)
                                Log.d("SkyDrive.java","executeUploadTask tryCounter:" + task.taskInfo.tryCounter +
                                    " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3)
                            {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                            else
                            {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
        };
        task.executeUploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Uploads one local file into the SkyDrive folder whose id is in dstPath, or creates the
     * folder for a directory task. An empty destination means the entry's parent folder was never
     * created; like a missing source file it fails the task with 104 and drops the group.
     */
    private void executeUploadFile(final SkyDriveIOTask task,
            final LiveConnectClient client) {
        final File file = new File(task.taskInfo.getSrcPath());
        final String dstPath = task.taskInfo.getDstPath();
        if (dstPath == null || dstPath.length() == 0 || !file.exists()) {
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("SkyDrive.java", "  desPath= " + dstPath);
            Log.e("SkyDrive.java", "  file.exists() = " + file.exists());
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
            if (DBG) {
                Log.d("SkyDrive.java", "----- [executeUploadTask] ------");
                Log.d("SkyDrive.java", "  ProgressIndex ="
                        + task.getGroopProgressIndex());
                Log.d("SkyDrive.java", "  ProgressSize ="
                        + task.getGroupProcessSize());
                Log.d("SkyDrive.java",
                        "  TotalSize ="
                                + task.getGroup().getTotalFileSize(false));
                Log.d("SkyDrive.java", "  TaskSize ="
                        + task.taskInfo.getSize());
                Log.d("SkyDrive.java", "  desPath  =" + dstPath);
                Log.d("SkyDrive.java", "  filepath =" + file.getAbsolutePath());
                Log.d("SkyDrive.java", "----- [executeUploadTask]  ------");
            }
            Log.d("SkyDrive.java", "executeUploadFile fileName = " + task.taskInfo.getFileName());
            if(file.isDirectory()){
                if (DBG) {
                    Log.d("SkyDrive.java","----- [executeUploadTask] file.isDirectory() start ------");
                     Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                     Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                     Log.d("SkyDrive.java","  file.exists() = " + file.exists());
                     Log.d("SkyDrive.java","----- [executeUploadTask] file.isDirectory() end ------");
               }
                this.updateDictionary(task,client,file);
            } else {
                // uploadAsync also receives the task and mIOTaskExecutor; the returned operation
                // is kept in uploadOperation so cancel and pause can stop it.
                // OverwriteOption.Rename lets the server store the file under a new name when the
                // name is taken, instead of failing.
                task.setStatus(1,true);
                     task.uploadOperation = client
                    .uploadAsync(
                             dstPath,
                             file.getName(),
                             file,
                             OverwriteOption.Rename,
                             new LiveUploadOperationListener() {
                         long lastProcess = 0;
                         long curProcess = 0;
                                 @Override
                                 public void onUploadProgress(
                                         final int arg0, final int arg1,
                                         final LiveOperation arg2) {
                                     // Listener callbacks may arrive off the main thread, so every
                                     // task state change is posted with runInMainThread.
                                     runInMainThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             if(task.isCancel() || task.isPause()) return;
                                             // The listener reports total and remaining bytes, so
                                             // sent bytes are total minus remaining: 2,000,000
                                             // total with 1,500,000 left records 500,000.
                                             curProcess = arg0 - arg1;
                                             task.taskInfo.progress = curProcess;
                                             // report after 1 percent or 512 KB of progress
                                             if (curProcess - lastProcess > arg0 * 0.01 ||
                                                     curProcess - lastProcess > 512*1024) {
                                                 sendOnTaskProcess(
                                                         task.taskInfo, arg0,
                                                         curProcess);
                                                 lastProcess = curProcess;
                                             }
                                         }
                                     });
                                 }
                                 @Override
                                 public void onUploadFailed(
                                         final LiveOperationException arg0,
                                         final LiveOperation arg1) {
                                     if (DBG) {
                                         Log.e("SkyDrive.java","----- [executeUploadTask] onUploadFailed start ------");
                                         Log.e("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                                         Log.e("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                                         Log.e("SkyDrive.java", "  isfirst = "
                                                         + task.taskInfo.isFirst()
                                                         + "");
                                         if (arg0 != null) {
                                             Log.e("SkyDrive.java",
                                                     "  LiveOperationException = "
                                                             + arg0.getMessage());
                                         }
                                         Log.e("SkyDrive.java","----- [executeUploadTask] onUploadFailed end ------");
                                     }
                                     // Without a parsed reply there is no error code to classify,
                                     // so the failure is treated as hard: code 206 and the group
                                     // is dropped.
                                     if (arg1 == null || arg1.getResult() == null) {
                                         Log.d("SkyDrive.java","onUploadFailed arg1 == null || arg1.getResult() == null");
                                         runInMainThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 task.uploadOperation = null;
                                                 if (task.isCancel()|| task.isPause()) return;
                                                 task.taskInfo.setErrorCode(206);
                                                 if (arg0 != null) {
                                                     task.taskInfo.setErrorMsg(arg0.getMessage());
                                                 }
                                                 task.setStatus(6, true);
                                                 removeGroupAndStartNewOne(task.getGroup());
                                             }
                                         });
                                     } else {
                                         if(DBG) Log.d("SkyDrive.java", "onUploadFailed LiveOperation  = " + arg1.getResult().toString());
                                         JSONObject jObject = arg1.getResult();
                                         if (jObject.has("error")) {
                                             JSONObject error = jObject
                                                     .optJSONObject("error");
                                            if(DBG) Log.d("SkyDrive.java", "onUploadFailed error:" + error);
                                             if (error != null) {
                                                 final String message = error.optString("message");
                                                 final String code = error.optString("code");
                                                 if(DBG) Log.d("SkyDrive.java", "onUploadFailed code:" + code+" message:" + message);
                                                 runInMainThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         task.uploadOperation = null;
                                                         if (task.isCancel()|| task.isPause()) return;
                                                         // A user_forbidden error whose message reports
                                                         // missing permission on the resource is stored as
                                                         // 6009 instead of 108; a reply without any code is
                                                         // stored as 206.
                                                         if (code != null && code.length() > 0) {
                                                             if(code.equals("user_forbidden") &&
                                                                     message != null && message.length() > 0) {
                                                                 if(message.contains("The user doesn't have permission to perform this operation on resource")) {
                                                                     Log.e("SkyDrive.java", "ganxin file name error");
                                                                     task.taskInfo.setErrorCode(6009);
                                                                 } else {
                                                                     task.taskInfo.setErrorCode(transformErrorCode(code));
                                                                 }
                                                             } else {
                                                                 task.taskInfo.setErrorCode(transformErrorCode(code));
                                                             }
                                                         } else {
                                                             task.taskInfo.setErrorCode(206);
                                                         }
                                                         task.taskInfo.setErrorMsg(message);
                                                         task.setStatus(6, true);
                                                     }
                                                 });
                                                 // The group removal is decided right away on the
                                                 // listener's thread from the mapped code, apart from
                                                 // the posted runnable that records the error. Class
                                                 // 1 errors leave the task failed with its group
                                                 // still queued, without a retry.
                                                 int errResponse = transformErrorCode(code);
                                                 if(isRemovedByErrorCode(errResponse)==0) {
                                                     if(DBG) Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REMOVE_TASK");
                                                     removeGroupAndStartNewOne(task.getGroup());
                                                 } else if(isRemovedByErrorCode(errResponse) == 2) {
                                                     if(DBG) Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REFRESH_TOKEN");
                                                     removeGroupAndStartNewOne(task.getGroup());
                                                 }
                                             } else {
                                                 if (DBG)Log.d("SkyDrive.java", "onUploadFailed error == null");
                                             }
                                         }
                                     }
                                 }
                                 @Override
                                 public void onUploadCompleted(
                                         final LiveOperation op) {
                                     // A completed operation can still carry an error object in
                                     // its reply; only a reply without one counts as success.
                                     JSONObject jObject = op.getResult();
                                     if (DBG) {
                                         Log.d("SkyDrive.java","----- [executeUploadTask] onUploadCompleted start ------");
                                         Log.d("SkyDrive.java","  result = " + op.getResult());
                                         Log.d("SkyDrive.java","  dstPath = " + task.taskInfo.getDstPath());
                                         Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                                         Log.d("SkyDrive.java","  fileId = " + task.taskInfo.getFileId());
                                         Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                                         Log.d("SkyDrive.java","----- [executeUploadTask] onUploadCompleted end ------");
                                     }
                                     if (jObject.has("error") == false) {
                                         try {
                                             // The new item's id becomes the task's fileId; when
                                             // the reply can't be parsed the upload still counts
                                             // as complete.
                                             SkyDriveFile skyDriveFile = SkyDriveFile.create(jObject);
                                             String idFile = skyDriveFile.getId();
                                             task.taskInfo.setFileId(idFile);
                                         } catch (Exception e) {
                                             Log.e("SkyDrive.java", "onUploadCompleted Exception:" + e.toString());
                                         }
                                         // The 100% report is sent from the listener thread before
                                         // the status change is posted to the main thread.
                                         sendOnTaskProcess(task.taskInfo,task.taskInfo.size,task.taskInfo.size);
                                         runInMainThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 task.uploadOperation = null;
                                                 if (task.isCancel()|| task.isPause()) return;
                                                 task.setStatus(5, true);
                                                 startNewTask(task);
                                             }
                                         });
                                     } else {
                                         // Handled like onUploadFailed; a reply whose error field
                                         // isn't an object is only logged and leaves the task
                                         // state untouched.
                                         JSONObject error = jObject.optJSONObject("error");
                                         if(DBG) Log.d("SkyDrive.java", "onUploadCompleted error:" + error);
                                         if (error != null) {
                                             final String message = error.optString("message");
                                             final String code = error.optString("code");
                                             if(DBG) Log.d("SkyDrive.java", "onUploadCompleted code:" + code+" message:" + message);
                                             runInMainThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     task.uploadOperation = null;
                                                     if (task.isCancel()|| task.isPause()) return;
                                                     if (code != null && code.length() > 0) {
                                                         if(code.equals("user_forbidden") &&
                                                                 message != null && message.length() > 0) {
                                                             if(message.contains("The user doesn't have permission to perform this operation on resource")) {
                                                                 Log.e("SkyDrive.java", "ganxin onUploadCompleted file name error");
                                                                 task.taskInfo.setErrorCode(6009);
                                                             } else {
                                                                 task.taskInfo.setErrorCode(transformErrorCode(code));
                                                             }
                                                         } else {
                                                             task.taskInfo.setErrorCode(transformErrorCode(code));
                                                         }
                                                     } else {
                                                         task.taskInfo.setErrorCode(206);
                                                     }
                                                     task.taskInfo.setErrorMsg(message);
                                                     task.setStatus(6, true);
                                                 }
                                             });
                                             int errResponse = transformErrorCode(code);
                                             if(isRemovedByErrorCode(errResponse)==0) {
                                                 if(DBG) Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REMOVE_TASK");
                                                 removeGroupAndStartNewOne(task.getGroup());
                                             } else if(isRemovedByErrorCode(errResponse) == 2) {
                                                 if(DBG) Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                                                 removeGroupAndStartNewOne(task.getGroup());
                                             }
                                         } else {
                                             if(DBG) Log.d("SkyDrive.java", "onUploadCompleted error == null");
                                         }
                                     }
                                 }
                             }, task, mIOTaskExecutor);
            }
        }
    }

    /**
     * Advances within the group: the next child becomes mCurTask and runs with the network toast
     * enabled. After the last child the group is removed and the next group starts. The previous
     * SkyDriveIOTask is simply dropped.
     */
    private void startNewTask(SkyDriveIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new SkyDriveIOTask(task.context,
                    (SkyDriveTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Takes a group out of its list and queues deletion of its rows. Unlike
     * removeGroupAndStartNewOne it never changes mCurTask, so callers that remove the current
     * group pick the next task themselves.
     */
    private void removeGroup(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroup] start ------");
            Log.d("SkyDrive.java", "before mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid()+", group.getNetType():"+group.getNetType());
        }
        // net type 1: wifi-only group
        if(group.getNetType() == 1) {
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
        if (DBG){
            Log.d("SkyDrive.java", "after mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes a finished or failed group and makes the next queued group's current task mCurTask,
     * starting it unless it was saved with status 3. mCurTask becomes null when both lists are
     * empty.
     */
    private void removeGroupAndStartNewOne(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("SkyDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if(group.getNetType() == 1) {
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

        if (DBG) Log.d("SkyDrive.java", "group.currentTask().isError():"+group.currentTask().isError());
        // When the removed group is the current one and its task is in error, the task is also
        // cancelled, which stops any operation still running and sets status 2 before the next
        // task begins.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())&&group.currentTask().isError()) {
            if(DBG) Log.d("SkyDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }

        if (DBG) Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        // prefer groups of the same net type as the removed one
        if (group.getNetType() == 1){
            // After a Wi-Fi-only group ends while one Wi-Fi-only and two regular groups wait, the
            // Wi-Fi-only one runs next; when a regular group ends, the first regular group would
            // run instead.
            if(mOnlyWifiGroupsList.size()>0) {
                SkyDriveTaskInfoGroup temp = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                if (DBG) Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = "+mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                if (mTaskInfoGroupsList.size() > 0){
                    SkyDriveTaskInfoGroup temp = mTaskInfoGroupsList.get(0);
                    mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                    if (DBG) Log.d("SkyDrive.java", "  task file name = "+mCurTask.taskInfo.getFileName());
                    if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                    if(!mCurTask.isPause()) {
                        executeTask(mCurTask, true);
                    }
                } else {
                    mCurTask = null;
                }
            }
        } else {
            if(mTaskInfoGroupsList.size()>0) {
                SkyDriveTaskInfoGroup temp = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                if (DBG) Log.d("SkyDrive.java", "  task file name = "+mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if(mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup temp = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                if (DBG) Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = "+mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }

        if (DBG) Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * Creates the folder on SkyDrive for an upload task; on success the new folder id
     * becomes the destination of the group's remaining children of that folder.
     */
    private void updateDictionary(SkyDriveIOTask task, LiveConnectClient connectClient, File file){

        // The folder task is marked and announced with status 1 before the request is sent.
        task.setStatus(1, true);
        new AsyncTask<Void, Void, String>() {

            private int errorCode;
            private String errorString;

            @Override
            protected String doInBackground(Void... params) {

                try {
                    JSONObject skyDriveObject = new JSONObject();
                    // The folder is created by posting a JSON body with its name to the parent
                    // folder id held in dstPath.
                    skyDriveObject.put("name", file.getName());

                    LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), skyDriveObject);
                    JSONObject result = operation.getResult();
                    if (DBG) Log.d("SkyDrive.java", "doInBackground result:" + result);

                    // The id in the reply names the new folder and is what onPostExecute hands to
                    // the folder's children.
                    if(!result.has("error"))
                        return SkyDriveFile.create(operation.getResult()).getId();
                    else {
                        if (DBG) Log.d("SkyDrive.java", "doInBackground " + operation.getResult().toString());

                        JSONObject error = result.optJSONObject("error");

                        String errorCodeString = error.optString("code");

                        if ("resource_already_exists".equals(errorCodeString)) {
                            // Retry with a time suffix appended to the folder name
                            JSONObject skyDriveObjectNew = new JSONObject();
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            // A clash for "Photos" at 14:30:15 retries as "Photos_143015"; a clash
                            // on that name too is reported as an error and not retried again.
                            String newfoldername = file.getName() + "_" + formatter.format(new Date()).replaceAll(":", "");
                            if (DBG) Log.d("SkyDrive.java", "newfoldername:" + newfoldername);

                            skyDriveObjectNew.put("name", newfoldername);

                            LiveOperation operation_new = connectClient.post(task.taskInfo.getDstPath(), skyDriveObjectNew);

                            JSONObject result_new = operation_new.getResult();
                            if (DBG) Log.d("SkyDrive.java", "result:" + result_new);
                            if (result_new.has("error")) {
                                Log.e("SkyDrive.java", "doInBackground " + operation_new.getResult().toString());

                                JSONObject error_new = result_new.optJSONObject("error");
                                if (error_new != null) {
                                    errorString = error_new.optString("message");
                                    String errornew = error_new.optString("code");
                                    Log.e("SkyDrive.java", "newUploadTask code:" + errornew + " message:" + errorString);
                                    errorCode = transformErrorCode(errornew);
                                } else {
                                    Log.e("SkyDrive.java", "newUploadTask error == null");
                                }
                                return null;
                            } else {

                                return SkyDriveFile.create(operation_new.getResult()).getId();
                            }

                        } else {
                            errorString = error.optString("message");

                            String errornew = error.optString("code");
                            Log.e("SkyDrive.java", "newUploadTask else code:" + errornew + " message:" + errorString);
                            // request_parameter_invalid whose message says a folder name can't
                            // start or end with certain characters is stored as 6009, the code the
                            // file upload path uses for its rejected-name case; other codes go
                            // through transformErrorCode.
                            if (errornew != null && errornew.length() > 0 && errornew.equals("request_parameter_invalid")) {
                                if (errorString != null && errorString.length() > 0 && errorString.contains("A folder name must not start or end with")) {
                                    errorCode = 6009;
                                } else {
                                    errorCode = transformErrorCode(errornew);
                                }
                            } else {
                                errorCode = transformErrorCode(errornew);
                            }
                        }

                    }


                } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", "newUploadTask LiveOperationException " + e.toString());

                    errorString = e.getMessage();

                    try {
                        // As for downloads, the exception message is parsed as the server's JSON
                        // error; a message that isn't JSON gives 999 here rather than 206.
                        JSONObject resultobj = new JSONObject(e.getMessage());
                        if (resultobj.has("error")) {
                            JSONObject error = resultobj.optJSONObject("error");
                            Log.e("SkyDrive.java", "newUploadTask error:" + error);
                            if (error != null) {
                                errorString = error.optString("message");
                                String errornew = error.optString("code");
                                Log.e("SkyDrive.java", "newUploadTask code:" + errornew + " message:" + errorString);
                                errorCode = transformErrorCode(errornew);
                            } else {
                                Log.e("SkyDrive.java", "newUploadTask error == null");
                            }
                        }
                    }catch (Exception e2)
                    {
                        errorCode = 999;
                    }
                } catch (Exception e)
                {
                    errorCode = 999;
                    errorString = e.getMessage();
                    Log.e("SkyDrive.java", "newUploadTask Exception " + e.toString());

                }

                return null;
            }

            @Override
            protected void onPostExecute(final String result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status   = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  result = " + result);
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute end ------");
                }
                // A null or empty id fails the task. Class 0 and class 2 errors also drop the
                // group; any other class leaves the group queued with this task failed.
                if (result == null || result.length() <= 0) {
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2){
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                } else {
                    task.taskInfo.setFileId(result);
                    task.setStatus(5, true);
                    if (DBG) {Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath start ------");}

                    if (DBG) {Log.d("SkyDrive.java", "  " + "task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());}

                    // Only children after this folder's index are scanned, and only those whose
                    // parent path equals this folder's local path get the new id. For folder
                    // /sdcard/A, /sdcard/A/1.jpg gets A's id but /sdcard/A/B/2.jpg doesn't; it
                    // waits for B's own folder task.
                    final int childIndex = task.taskInfo.getGroup().getProgressIndex();
                    for (int i = childIndex +1; i < task.getGroup().getCount(); i++) {
                        final SkyDriveTaskInfo item = (SkyDriveTaskInfo) task.getGroup().getChildAt(i);
                        if (DBG) {Log.d("SkyDrive.java", "  " + i + "  item.getSrcPath()    = " + item.getSrcPath());}
                        if (DBG) {Log.d("SkyDrive.java", "  " + i + "  item.getParentPath() = " + item.getParentPath());}
                        if (DBG) {Log.d("SkyDrive.java", "  " + i + "  item.getParentPath() == task.taskInfo.getSrcPath() = " + item.getParentPath().equals(task.taskInfo.getSrcPath()));}
                        if(item.getParentPath().equals(task.taskInfo.getSrcPath())){
                            item.setDstPath(result);
                            // The new destination is also saved on mAddTaskExecutor, so a reload
                            // after restart finds it.
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    updateTaskDstPath(item, result);
                                }
                            });
                        }
                    }

                    if (DBG) {Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath end ------");}

                    startNewTask(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Folders and albums both hold children, so both are expanded recursively and created locally
     * as directories.
     */
    private boolean isSkyDriveDirectory(SkyDriveFile file) {
        return "folder".equals(file.getType()) || "album".equals(file.getType());
    }

    /**
     * Fetches metadata for each selected item with one GET per file id, then expands them
     * depth-first from an empty relative path. Any SDK, I/O, JSON or argument failure propagates
     * to download(), which maps it to an error code.
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles (LiveConnectClient connectClient, MsgObj.FileObj[] cloudFilesObj, SkyDriveTaskInfoGroup group) throws LiveOperationException, IOException, JSONException, IllegalArgumentException
    {
        ArrayList<SkyDriveTaskInfo> listFiles = new ArrayList<SkyDriveTaskInfo>();
        ArrayList<SkyDriveFile> cloudFiles = new ArrayList<SkyDriveFile>();

        for(MsgObj.FileObj fileObj: cloudFilesObj)
        {
            if (DBG) Log.d("SkyDrive.java", "expandDownloadFiles fileObj.getFileId():" + fileObj.getFileId() +" fileObj.getFileName():"+fileObj.getFileName());
            cloudFiles.add(SkyDriveFile.create((connectClient.get(fileObj.getFileId())).getResult()));

        }

        return expandDownloadFiles(connectClient, cloudFiles, listFiles, "", group);
    }

    /**
     * Adds a task per item and recurses into folders, so each folder's task comes right before its
     * contents. dstPath here is relative to the chosen local folder, built as path + "/" + name: a
     * selected folder Trip holding a.jpg gives "/Trip", then "/Trip/a.jpg".
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles (LiveConnectClient connectClient, ArrayList<SkyDriveFile> baseFiles, ArrayList<SkyDriveTaskInfo> targetFiles, String path, SkyDriveTaskInfoGroup group) throws IOException, LiveOperationException, JSONException
    {
        if(baseFiles != null && baseFiles.size() > 0) {
            for (SkyDriveFile file: baseFiles)
            {
                String filePath = path + "/" + file.getName();
                SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(0, group);
                taskInfo.setLastModifidTime(file.getUpdatedTime());
                taskInfo.setFileName(file.getName());
                taskInfo.setFileId(file.getId());
                taskInfo.setDstPath(filePath);
                taskInfo.setDirectory(isSkyDriveDirectory(file));
                taskInfo.setSrcPath(file.getSource());
                taskInfo.setSize(file.getSize());
                targetFiles.add(taskInfo);
                if (isSkyDriveDirectory(file)) {
                    expandDownloadFiles(connectClient, childList(connectClient, file.getId()), targetFiles, filePath, group);
                }
            }
        }
        return targetFiles;
    }

    /**
     * Lists one folder's direct children with a GET on the folder id followed by "/files"; a reply
     * without a data array yields an empty list.
     */
    private ArrayList<SkyDriveFile> childList (LiveConnectClient mClient, String id) throws IOException, LiveOperationException, JSONException {
        ArrayList<SkyDriveFile> lists = new ArrayList<SkyDriveFile>();
        LiveOperation results = mClient.get(id + "/files");
        JSONArray data = results.getResult().optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.optJSONObject(i);
                lists.add(SkyDriveFile.create(json));
            }
        }
        return lists;
    }

    /**
     * Probes write access by creating a fixed subfolder inside downloadPath and checking canWrite
     * on it. A probe folder made here is deleted again; one that already existed is kept. Any
     * exception counts as not writable.
     */
    private boolean isFolderWritable(String downloadPath) {
        try {
            if (DBG) Log.d("SkyDrive.java", "download fullPath:" + downloadPath);

            // Probe directory used to test write access
            String path = downloadPath + File.separator + "ganxin";

            if (DBG) Log.d("SkyDrive.java", "download path:" + path);

            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();

                if (!tmpFile.canWrite()) {
                    Log.e("SkyDrive.java", "download file.canWrite():" + tmpFile.canWrite());
                    return false;
                } else {
                    Log.d("SkyDrive.java", "download file.canWrite()");
                    tmpFile.delete();
                }
            } else {
                if (!tmpFile.canWrite()) {
                    Log.e("SkyDrive.java", "download !file.canWrite()");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("SkyDrive.java", "download exception");
            return false;
        }

        return true;
    }

	/**
	 * Returns true when accountName is empty, when the device has no SkyDrive account, or when the
	 * name isn't among them; only an exact name match returns false.
	 */
	private boolean isLoginAccountRemoved(Context context , String accountName) {
		if(null == accountName || accountName.length() == 0)
			return true;
		String[] asusAccount = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.skydriver") ;
		if (asusAccount == null || asusAccount.length == 0){
			if(DBG) Log.d("SkyDrive.java" , "isLoginAccountRemoved skydriveAccount.length == 0" + " remove skydrive data!");
			return true;
		}else{
			if(DBG) Log.d("SkyDrive.java" , "isLoginAccountRemoved asusAccount");
			for(int i = 0 ; i < asusAccount.length ; i++){
				if(accountName.equals(asusAccount[i])){
					if(DBG) Log.d("SkyDrive.java" , "accountName.equals(skydriveAccount[i].name)");
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Checks the request like upload but reports errors with task type 0. The remote selection is
	 * then expanded into a group on mAddTaskExecutor; that takes network calls, so canceList is
	 * checked before and after the work in case the client cancelled meanwhile.
	 */
	@Override
	void download(final Context context , Message message) {
		Bundle bundle = message.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = message.replyTo;

		if(null == msgObj) {
			Log.e("SkyDrive.java" , "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
			return;
		}
		if( msgObj.getStorageObj().getAccount() == null || msgObj.getStorageObj().getAccount() instanceof String == false) {
			Log.e("SkyDrive.java" , "msgObj.getStorageObj().getAccount() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
			return;
		}
		final String tokenString = (String) msgObj.getStorageObj().getAccount();
		final Object[] tokens = createSkyDriveTokens(tokenString);
		if( tokens == null) {
			Log.e("SkyDrive.java" , "tokens == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
			return;
		}
		if( msgObj.getFileObjFiles()==null || msgObj.getFileObjFiles().length == 0) {
			Log.e("SkyDrive.java" , "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		if(msgObj.getFileObjPath() == null) {
			Log.e("SkyDrive.java" , "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
			if(msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		(new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
			private int errorCode ;
			private String errorMessage ;
			private volatile String msgId;

			@Override
			protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
				msgId = msgObj.getMsgId();

				// A message cancelled before expansion starts is aborted at once; onPostExecute
				// then removes its id and reports the error fields, which are still at their
				// defaults.
				if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e("SkyDrive.java", "cancel task!!");
					return null;
				}

				LiveConnectClient client = null;

				// This client is only used to list the selection; each file's download later
				// builds its own client from the group token.
				LiveAuthClient auth = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
				auth.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));

				auth.getSession().setAccessToken((String)tokens[0]);
				auth.getSession().setExpiresIn((Date)tokens[1]);
				auth.getSession().setRefreshToken((String)tokens[2]);

				LiveConnectSession session = auth.getSession();
				client = new LiveConnectClient(session);

				final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				final MsgObj.FileObj[] copyFiles = msgObj.getFileObjFiles();

				// Create task
				final SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
				newGroup.setAppName(msgObj.getAppName());
				int appType = CloudFactory.getAppType(context, msgObj.getAppName());
				newGroup.setAppType(appType);
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());

				if(DBG) Log.d("SkyDrive.java", "download appName:"+msgObj.getAppName()+", appType:"+appType+", isShowNotification:"+msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():"+msgObj.getThumbnailType() + ", msgObj.getNetType():"+msgObj.getNetType());

				long totalSize = 0;
				// The request is refused when the target folder can't be written, before any
				// remote listing is done.
				if (!isFolderWritable(copyDir.getFullPath())) {
					if(DBG) Log.d("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				try {
					for(SkyDriveTaskInfo info : expandDownloadFiles(client, copyFiles, newGroup)) {
						// prefix the relative destination path with the target folder
						String dstPath = copyDir.getFullPath() + info.getDstPath();
						// Skips any entry whose combined path resolves outside the target folder,
						// such as a name with ".." segments; the check compares canonical paths,
						// so those segments are resolved first.
						if (!isPathInsideFolder(copyDir.getFullPath(), dstPath)) {
							Log.e("SkyDrive.java", "download skip path outside target folder:" + info.getDstPath());
							continue;
						}
						info.setDstPath(dstPath);
						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
						// Each file downloads to its own .tmp sibling tagged with the local time:
						// /sdcard/Download/a.jpg started at 09:30:12 uses
						// /sdcard/Download/a.jpg_093012.tmp. The path is saved with the task, so a
						// resume after restart finds the same partial file.
						info.setTmpPath(info.dstPath + "_" + format.format(new Date()).replaceAll(":", "") + ".tmp");
						info.setReplyto(replyto);
						info.setCopyDir(copyDir);
						info.setCopyfile(copyFiles);
						info.setMsgId(msgId);
						info.setMsgObj(msgObj);
						newGroup.addTask(info);
						// totalSize sums the reported size of every added entry, folder entries
						// included.
						totalSize += info.getSize();
					}
				} catch (LiveOperationException e1) {
					// Error codes for a failed expansion: the server's JSON code through
					// transformErrorCode, 206 for a non-JSON message or for I/O and JSON errors,
					// 6007 for IllegalArgumentException and 999 for anything else.
					Log.e("SkyDrive.java", e1.toString());
					errorMessage = e1.getMessage();
					try {
						JSONObject json_obj = new JSONObject(e1.getMessage());
						if (json_obj.has("error")) {
							JSONObject error = json_obj.optJSONObject("error");
							if(DBG) Log.d("SkyDrive.java", "download error:"+error);
							if(null != error) {
								errorMessage = error.optString("message");
								String code = error.optString("code");
								if(DBG) Log.d("SkyDrive.java", "download code:"+code+" message:"+errorMessage);
								errorCode = transformErrorCode(code);
							} else {
								if(DBG) Log.d("SkyDrive.java", "download error == null");
							}
						}
					} catch (Exception e) {
						errorCode = 206;
					}
					return null;
				} catch (IOException e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 206;
					errorMessage = e.getMessage();
					return null;
				} catch (JSONException e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 206;
					errorMessage = e.getMessage();
					return null;
				} catch (IllegalArgumentException e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 6007;
					errorMessage = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 999;
					errorMessage = e.getMessage();
					return null;
				}
				Log.d("SkyDrive.java", "download(), newGroup.getCount() = " + newGroup.getCount());

				// Second check: a cancel that arrived during the network listing discards the
				// finished listing before anything is written.
				if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e("SkyDrive.java", "11 cancel task!!");
					return null;
				}

				if (newGroup.getCount() > 0) {
					// Only the first task's destination is checked for a removed card; every task
					// shares the same target folder.
					if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).dstPath)){
						Log.e("SkyDrive.java", "download, external sdcard is Removed!");
						return null;
					}
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
				// Both branches drop the message id from canceList and report the recorded error
				// with task type 0.
				if(result == null) {
				    if(isRemovedByErrorCode(errorCode) == 2){
					    if(DBG) Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
						if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
							if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
				    }else{
					    if(DBG) Log.d("SkyDrive.java", "download, result is null");
						if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
							if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
				    }
					return;
				} else {

					// Checked here because the account may have been signed out during the
					// listing; the rows just written are deleted on mAddTaskExecutor.
					if(isLoginAccountRemoved(result.getContext() , result.getAccountName())){
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
						return;
					}

					// A cancel that came after doInBackground's last check is still honoured by
					// deleting the written group instead of queueing it.
					if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
						if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel task!!");
						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
						return;
					}

					// Flags are taken before adding, as in upload; a new group starts only when
					// its list was empty and no task is running.
					boolean bShouldRun = false;
					if(mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning()))
						bShouldRun = true;
					boolean bShouldRun_onlyWifi = false;
					if(mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning()))
						bShouldRun_onlyWifi = true;
					Log.d("SkyDrive.java", "download bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);

					// net type 1: transfer only over Wi-Fi
					if(result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					} else {
						mTaskInfoGroupsList.add(result);
					}

					if(bShouldRun && mTaskInfoGroupsList.size()>0) {
						mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
						Log.d("SkyDrive.java", "download !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
						if(!mCurTask.isPause()) {
							// A regular group that starts here runs as a download directly,
							// without executeTask's network policy, since it isn't Wi-Fi-only.
							executeDownLoadTask(mCurTask);
						} else {
							mCurTask.setStatus(3, true);
						}
					} else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size()>0) {
						mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
						Log.d("SkyDrive.java", "download !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
						if(!mCurTask.isPause()) {
							if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
								// A Wi-Fi-only group starts only with Wi-Fi connected; otherwise
								// it stays current and waits, with a toast.
								executeDownLoadTask(mCurTask);
							} else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						} else {
							mCurTask.setStatus(3, true);
						}
					} else {
						Log.d("SkyDrive.java", "download add new task");
						sendOnTaskStateChanged((SkyDriveTaskInfo)result.currentTask(), 7);
						// A current task left in error is retried when a new download is queued
						// behind it.
						if(mCurTask!=null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						} else if(mCurTask!=null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		}).executeOnExecutor(mAddTaskExecutor);
		return;
	}

	/**
	 * Restarts the current task when it is idle, meaning not cancelled, paused or running, with a
	 * fresh retry budget; executeTask still holds back a Wi-Fi-only task while Wi-Fi is off. The
	 * work is posted to the main thread, where the queue state is changed.
	 */
	@Override
	void onNetworkConnection() {
		runInMainThread(
			new Runnable() {
				@Override
				public void run() {
					if(mCurTask!=null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
						mCurTask.taskInfo.setTryCounter(0);
						executeTask(mCurTask, false);
					}
				}
			}
		);
	}

	/**
	 * Turns a group token into {access token, expiry Date, refresh token}. A non-String is taken
	 * to be that array already and is cast. A String is parsed as JSON with three named keys, the
	 * expiry held as a string of milliseconds since the epoch. Missing keys give null entries; a
	 * parse error or a non-numeric expiry returns null.
	 */
	private Object[] createSkyDriveTokens(Object tokenObject) {
		if(tokenObject == null) return null;

		if(tokenObject instanceof String == false) {
			return (Object[])tokenObject;
		}

		try {
			final JSONObject json_obj = new JSONObject((String) tokenObject);
			final String atoken = (String) (json_obj.has("ASUS_SKYDRIVER_TOKEN") ? json_obj.get("ASUS_SKYDRIVER_TOKEN") : null);
			final Date   exptoken = json_obj.has("ASUS_SKYDRIVER_EXPIRES_IN")
									? new Date(Long.valueOf((String) json_obj.get("ASUS_SKYDRIVER_EXPIRES_IN")).longValue())
									  : null;
			final String refreshtoken = (String) (json_obj.has("ASUS_SKYDRIVER_REFRESH_TOKEN") ? json_obj.get("ASUS_SKYDRIVER_REFRESH_TOKEN") : null);
			return new Object[] { atoken, exptoken, refreshtoken };
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes queued groups whose account is no longer signed in on the device, reporting each
	 * group's current task with state 2. With no SkyDrive account at all, every group goes and the
	 * current task is cancelled, with its partial .tmp file deleted if it is a download. Any
	 * exception is logged and swallowed.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		try{
			String[] loginAccounts = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.skydriver") ;
			int size = mTaskInfoGroupsList.size();
			int size_onlyWifi = mOnlyWifiGroupsList.size();
			if(loginAccounts == null || loginAccounts.length == 0){
				if(size > 0 || size_onlyWifi > 0){
					if(mCurTask != null){
						mCurTask.cancel();
						if(mCurTask.taskInfo.getTaskType()==0) {
								boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
							if(DBG) Log.d("SkyDrive.java", "isSuccess:"+isSuccess);
						}
					 }

					if(size > 0 ){
						// removeGroup shrinks the list each time, so taking index 0 size times
						// empties it.
						for(int i=0;i<size;i++){
							SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(0);
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
				    }
					if(size_onlyWifi > 0 ){
						for(int i=0;i<size_onlyWifi;i++){
							SkyDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(0);
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
					}
				}
			}else{
				// Captured first so the hand-over below runs only when this call cancelled the
				// current task, not when it was cancelled before.
				boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
				if(size > 0){
					// Walking from the end keeps the indexes still to visit valid while
					// removeGroup shrinks the list.
					for(int i = size - 1 ; i >= 0 ; i--){
						SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
						String accountName = group.getAccountName();
						if(isContainsAccountName(loginAccounts, accountName)){
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
						}else{
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

							if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)){
								if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");

								mCurTask.cancel();
								if(mCurTask.taskInfo.getTaskType()==0) {
										boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
									if(DBG) Log.d("SkyDrive.java", "isSuccess:"+isSuccess);
								}
							}
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
					}
				}
				if(size_onlyWifi > 0){
					for(int i = size_onlyWifi - 1 ; i >= 0 ; i--){
						SkyDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
						String accountName = group.getAccountName();
						if(isContainsAccountName(loginAccounts, accountName)){
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
						}else{
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

							if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)){
								if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");

								mCurTask.cancel();
								if(mCurTask.taskInfo.getTaskType()==0) {
										boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
									if(DBG) Log.d("SkyDrive.java", "isSuccess:"+isSuccess);
								}
							}
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
					}
				}
				// A current task cancelled here hands over to the next queued group.
				if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
					// Regular groups are preferred; the new current task starts without a network
					// toast unless it was saved as paused.
					SkyDriveTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
							: (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
					if (next == null) {
						mCurTask = null;
					} else {
						mCurTask = new SkyDriveIOTask(next.getContext(), (SkyDriveTaskInfo) next.currentTask());
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						}
					}
				}
			}
		} catch (Exception e){
			Log.e("SkyDrive.java" , "cancelAllTaskByLoginAccount Exception:" + e.toString());
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The separator is appended to the base so /sdcard/Down doesn't accept
	 * /sdcard/Download/x, and the folder itself never counts as its own entry. A failure to
	 * resolve either path counts as outside.
	 */
	private static boolean isPathInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Exact, case-sensitive match; the caller has already ruled out a null or empty account array.
	 */
	private boolean isContainsAccountName(String[] accounts , String accountName){
		for(int i = 0 ; i < accounts.length ; i++){
			if(accountName.equals(accounts[i])){
				return true;
			}
		}
		return false;
	}

    /**
     * Drops every group whose current task touches a removed card, judging downloads by
     * destination and uploads by source, and reports state 2 for it. If the running group was
     * among them, its operation is cancelled, a partial download file deleted, and the first
     * remaining group started, regular list first; otherwise the current task is kept.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mSDcardId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] start ------");
            Log.d("SkyDrive.java", "mRemovedSdcardList.size:" + mSDcardId.size());
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        // handle task group list
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mSDcardId, destPath)) {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG)
                            Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                        mCurTask.cancel();
                        //Delete the cache file which is incompleted
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tmpFile.delete();
                            if (DBG)
                                Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);// notify cancel action to UI
                    removeGroup(curGroup);
                    // removeGroup moved the later groups down by one, so the same index is visited
                    // again.
                    i--;
                } else {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        // handle only WIFI task group list
        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mSDcardId, destPath)) {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG)
                            Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                        mCurTask.cancel();
                        //Delete the cache file which is incompleted
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tmpFile.delete();
                            if (DBG)
                                Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);// notify cancel action to UI
                    removeGroup(curGroup);
                    i--;
                } else {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = "
                    + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        // restart one task group
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup childGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(childGroup.getContext(), (SkyDriveTaskInfo) childGroup.currentTask());
                if (DBG)
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("SkyDrive.java", "don't need to start new task!");
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup childGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(childGroup.getContext(), (SkyDriveTaskInfo) childGroup.currentTask());
                if (DBG)
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("SkyDrive.java", "don't need to start new task!");
            }
        } else {
            mCurTask = null;
        }
        if (DBG)
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] end ------");
    }

    /**
     * Cancels the whole group holding taskId, searching the regular list first and the Wi-Fi-only
     * list only when nothing was found. The matching child is reported with state 2. If the group
     * is the running one its task is cancelled, a partial download file deleted and the next group
     * started; otherwise the group is only removed. A null or empty taskId does nothing.
     */
    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [cancel] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        boolean bFound = false;
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int k = 0; k < mTaskInfoGroupsList.size(); k++) {
                TaskInfoGroup curGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(k);
                for (int i = 0; i < curGroup.getCount(); i++) {
                    if (DBG)
                        Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                + curGroup.getUuid());
                    if (DBG)
                        Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                    if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                        if (DBG)
                            Log.d("SkyDrive.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    // The group is removed even when taskId names a child other than the current
                    // one.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroupAndStartNewOne");
                        }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            // Delete the cache file which is incompleted
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = tmpFile.delete();
                                if (DBG)
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                        removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroup");
                        }
                        removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    }
                } else {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == false");
                    }
                }
            }
        }

        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int k = 0; k < mOnlyWifiGroupsList.size(); k++) {
                TaskInfoGroup curGroup = (TaskInfoGroup) mOnlyWifiGroupsList.get(k);
                for (int i = 0; i < curGroup.getCount(); i++) {
                    if (DBG)
                        Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG)
                        Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                    if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                        if (DBG)
                            Log.d("SkyDrive.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroupAndStartNewOne");
                        }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            // Delete the cache file which is incompleted
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = tmpFile.delete();
                                if (DBG)
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                        removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroup");
                        }
                        removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    }
                } else {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == false");
                    }
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "----- [cancel] end ------");
    }

    /**
     * Pauses either the running task or a queued group. For the running task the operation is
     * stopped, a clone of its info replaces it in the group and mCurTask is rebuilt around the
     * clone; the IO executor is then shut down with interrupts and replaced. A queued group's
     * current task is only saved with status 3, without a report, so it stays paused when it later
     * becomes current.
     */
    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [pause] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG)
                Log.d("SkyDrive.java", " @@ found @@ ");
            mCurTask.pause();
            // update pause status
            SkyDriveTaskInfo curTask = (SkyDriveTaskInfo) mCurTask.taskInfo.clone();
            curTask.cached = false;
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), curTask);
            // create new SkyDriveIOTask
            mCurTask = new SkyDriveIOTask(mCurTask.context, curTask);
            mIOTaskExecutor.shutdownNow();
            mIOTaskExecutor = Executors.newSingleThreadExecutor();
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mTaskInfoGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                    + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask pausePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        int status = 3;
                        pausePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mOnlyWifiGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask pausePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        int status = 3;
                        pausePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "----- [pause] end ------");
    }

    /**
     * Resumes the running task when taskId names it and it is neither cancelled nor running:
     * status 4 is set and announced and executeTask restarts it, which continues a download from
     * its .tmp file. Otherwise the owning queued group's current task is saved with status 4
     * silently, which clears its pause so it runs once it becomes current. The retry paths also
     * call this with the current task id.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [resume] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if (DBG)
                Log.d("SkyDrive.java", "resume 1111111");
            mCurTask.resume();
            executeTask(mCurTask, true);// execute task
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mTaskInfoGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                    + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask resumePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        int status = 4;
                        resumePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mOnlyWifiGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                    + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask resumePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        int status = 4;
                        resumePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "----- [resume] end ------");
    }

    /**
     * Stores a task's status row by task id. Progress is written only for statuses 6 and 3, so the
     * saved resume point changes when a task fails or pauses, not on every progress update.
     * newStatus is only logged; the stored value is taskInfo.status at the time this runs on
     * mAddTaskExecutor.
     */
    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String[] args = { task.taskInfo.getTaskId() };
            ContentValues values = new ContentValues();

            values.put("task_state", task.taskInfo.status);
            if (DBG)
                Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            if (task.taskInfo.status == 6 ||
                    task.taskInfo.status == 3) {
                if (DBG)
                    Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                values.put("task_progress", task.taskInfo.progress);
            }

            int effectRows = mDBProvider.update("skydrive_task_table", values, "(task_uuid = ?)", args);
            if (effectRows == 0) {
                Log.e("SkyDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Saves a child's new destination folder id; zero changed rows is only logged.
     */
    private void updateTaskDstPath(SkyDriveTaskInfo task, String dstPath) {
        if (mDBProvider != null) {
            String[] args = { task.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("task_file_dst_path", dstPath);

            int effectRows = mDBProvider.update("skydrive_task_table", values, "(task_uuid = ?)", args);
            if (effectRows == 0) {
                Log.e("SkyDrive.java", "updateTaskDstPath failed, filename = " + task.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Adds the local parent path, which updateDictionary compares with a folder's source path, and
     * the cached flag set when a download is served from the cache.
     */
    final class SkyDriveTaskInfo extends TaskInfo implements Cloneable{
        private String parentPath = null;
        private boolean cached = false;
        public SkyDriveTaskInfo(int type, TaskInfoGroup group) {
            super(type, SkyDrive.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }
        /**
         * Builds a new info in the same group with the same task id, paths, sizes, status and
         * request references; fields not assigned here, such as the error code and retry count,
         * are not carried over by it. pause() uses it to swap the group's child for a separate
         * object.
         */
        @Override
        protected Object clone(){
            SkyDriveTaskInfo info = new SkyDriveTaskInfo(this.getTaskType(), this.getGroup());
            info.taskId = this.taskId;
            info.fileName = this.fileName;
            info.srcPath = this.srcPath;
            info.tmpPath = this.tmpPath;
            info.dstPath = this.dstPath;
            info.progress = this.progress;
            info.size = this.size;
            info.isDirectory = this.isDirectory;
            info.lastModifidTime = this.lastModifidTime;
            info.status = this.status;
            info.errorMsg = this.errorMsg;
            info.parentPath = this.parentPath;
            info.fileId = this.fileId;
            info.cached = this.cached;
            info.msgObj = this.msgObj;
            info.replyto = this.replyto;
            info.copyDir = this.copyDir;
            info.copyfile = this.copyfile;
            info.msgId = this.msgId;
            return info;
        }
    }

    /**
     * Wraps one task info with its context and the handles of the operation in flight, so cancel
     * and pause can stop it. Status changes for a task go through setStatus here, which also saves
     * them.
     */
    class SkyDriveIOTask {
        Context context;
        SkyDriveTaskInfo taskInfo;
        LiveOperation uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeUploadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        SkyDriveIOTask(Context context, SkyDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public SkyDriveTaskInfoGroup getGroup() {
            return (SkyDriveTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        public int getGroopProgressIndex() {
            return getGroup().getProgressIndex();
        }

        public long getGroupProcessSize() {
            return getGroup().getProgressSize();
        }

        /**
         * Ignored once the task is cancelled, so a late success or failure can't overwrite status
         * 2. A real change is saved through updateTaskStatus on mAddTaskExecutor and reported when
         * notify is set; repeating status 3 with notify only re-sends the report, which initDb and
         * the add paths use to re-announce a paused task.
         */
        void setStatus(final int status, boolean notify) {
            if (DBG) {
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] setStatus start ------");
                Log.d("SkyDrive.java","  fileName    = "+taskInfo.getFileName());
                Log.d("SkyDrive.java","  last status = "+taskInfo.getStatus());
                Log.d("SkyDrive.java","  new  status = "+status);
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] setStatus end ------");
            }
            if(isCancel()){
                return;
            }
            if(taskInfo.getStatus() != status) {
                taskInfo.setStatus(status);
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(SkyDriveIOTask.this, status);
                    }
                });
                if(notify) {
                    sendOnTaskStateChanged(taskInfo, status);
                }
            }else if(taskInfo.getStatus() == 3 && notify) {
                sendOnTaskStateChanged(taskInfo, status);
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
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        /**
         * Stops the operation in flight when the task is running: for a download every AsyncTask
         * handle is cancelled with interruption, for an upload the Live upload operation. Status 2
         * is set and reported either way.
         */
        void cancel() {
            if (DBG) {
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] cancel start ------");
                Log.d("SkyDrive.java","  fileName = "+taskInfo.getFileName());
                Log.d("SkyDrive.java","  status = "+taskInfo.getStatus());
                Log.d("SkyDrive.java","  isRunning() = "+isRunning());
                Log.d("SkyDrive.java","  isDownLoadTask() = "+isDownLoadTask()+" downloadOperation = "+downloadOperation);
                Log.d("SkyDrive.java","  isUpLoadTask()   = "+isUpLoadTask()+" uploadOperation   = "+uploadOperation);
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] cancel end ------");
            }
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if(copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if(executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation  = null;
                    }
                    if(executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation  = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        /**
         * Like cancel, but also acts when the status is 0 and sets status 3; for a task that is
         * neither running nor at status 0 nothing happens.
         */
        void pause() {
            if (DBG) {
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] pause start ------");
                Log.d("SkyDrive.java","  time="+System.currentTimeMillis());
                Log.d("SkyDrive.java","  fileName = "+taskInfo.getFileName());
                Log.d("SkyDrive.java","  status = "+taskInfo.getStatus());
                Log.d("SkyDrive.java","  isRunning() = "+isRunning());
                Log.d("SkyDrive.java","  isDownLoadTask() = "+isDownLoadTask()+" downloadOperation = "+downloadOperation);
                Log.d("SkyDrive.java","  isUpLoadTask()   = "+isUpLoadTask()+" uploadOperation   = "+uploadOperation);
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] pause end ------");
            }
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }

                    if(copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }

                    if(executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if(executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        /**
         * Sets and reports status 4 unless the task is cancelled; restarting the work is left to
         * the caller.
         */
        void resume() {
            if (DBG) {
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] resume start ------");
                Log.d("SkyDrive.java","  time="+System.currentTimeMillis());
                Log.d("SkyDrive.java","  fileName = "+taskInfo.getFileName());
                Log.d("SkyDrive.java","  status = "+taskInfo.getStatus());
                Log.d("SkyDrive.java","  isRunning() = "+isRunning());
                Log.d("SkyDrive.java","  isDownLoadTask() = "+isDownLoadTask()+" downloadOperation = "+downloadOperation);
                Log.d("SkyDrive.java","  isUpLoadTask()   = "+isUpLoadTask()+" uploadOperation   = "+uploadOperation);
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] resume end ------");
            }
            if(isCancel()){
                return;
            }
            setStatus(4, true);
        }
    }
    /**
     * Inserts or updates the group row keyed by uuid, storing the token, total size, app name and
     * type, net type and account name that readTaskGroupFromDB reads back. A failed insert or
     * update is logged and ends the method.
     */
    private void writeGroupToDB(SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java","---- writeGroupToDB() start ----");
        }
        if (mDBProvider != null) {
            boolean found = false;
            String sqlCond = "(group_uuid = ?)";
            String[] sqlArgs = { group.getUuid() };
            Cursor sqlCUsor = mDBProvider.query("skydrive_task_group_table",
                                                 null,
                                                 sqlCond,
                                                 sqlArgs,
                                                 null, null, null);
            if (sqlCUsor != null && sqlCUsor.moveToNext()) {
                found = true;
            }

            if(sqlCUsor != null) {
                sqlCUsor.close();
            }

            ContentValues cv = new ContentValues();
            cv.put("group_uuid",      group.getUuid());
            cv.put("group_token",     group.getToken());

            cv.put("group_file_size", group.getTotalFileSize( false));
            cv.put("group_app_name",   group.getAppName());
            cv.put("group_app_type",   group.getAppType());
            cv.put("group_net_type",  group.getNetType());
            cv.put("group_account_name",      group.getAccountName());

            if (DBG) {
                Log.d("SkyDrive.java","  group.getId()    ="+group.getUuid());
                Log.d("SkyDrive.java","  group.getTotalFileSize(false) ="+group.getTotalFileSize( false));
                Log.d("SkyDrive.java","  group.getAppName() ="+group.getAppName());
                Log.d("SkyDrive.java","  group.getAppType() ="+group.getAppType());
                Log.d("SkyDrive.java","  group.getNetType() ="+group.getNetType() );
            }

            if (!found) {
                if (mDBProvider.insert("skydrive_task_group_table", cv) < 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                if (mDBProvider.update("skydrive_task_group_table", cv, sqlCond, sqlArgs)==0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d("SkyDrive.java","---- writeGroupToDB() end ----");
        }
    }

    /**
     * Inserts one row per child through one writable database handle; the first failed insert is
     * logged and ends the loop.
     */
    private void writeTaskToDB(SkyDriveTaskInfoGroup group) {
        if(mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }
            for (int i = 0; i < group.getCount(); ++i) {
                SkyDriveTaskInfo ti = (SkyDriveTaskInfo) group.getChildAt(i);
                ContentValues cv = new ContentValues();
                cv.put("task_uuid", ti.taskId);
                cv.put("task_state", ti.status);
                cv.put("task_type", ti.taskType);
                cv.put("task_directory", ti.isDirectory ? 1 : 0);
                cv.put("task_file_scr_path", ti.srcPath);
                cv.put("task_file_tmp_path", ti.tmpPath);
                cv.put("task_file_parent_path", ti.parentPath);
                cv.put("task_file_size", ti.size);
                cv.put("task_file_name", ti.fileName);
                cv.put("task_file_id", ti.fileId);
                cv.put("task_group_uuid", ti.getGroup().getUuid());
                cv.put("task_msg_id", ti.msgId);
                cv.put("task_progress", ti.progress);
                cv.put("task_file_dst_path", ti.dstPath);
                if (mDBProvider.insert(db, "skydrive_task_table", cv) < 0) {
                    Log.e("SkyDrive.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes a group row by its _id; readTaskGroupFromDB uses it for invalid rows whose uuid may
     * be empty.
     */
    private void removeGroupFomeDbByID (int id) {
        if (DBG) {
            Log.d("SkyDrive.java","removeGroupFomeDbByID for " + id);
        }
        if (mDBProvider != null) {
            String where = "(_id = ?)";
            String[] whereArgs = {id+""};
            int lines = mDBProvider.delete("skydrive_task_group_table",
                                           where,
                                           whereArgs);
            if (DBG) {
                Log.d("SkyDrive.java","removeGroupFomeDbByID lines = " + lines);
            }
        }
    }

    /**
     * Deletes the group row with this uuid; its task rows are removed separately by
     * removeTaskByGroupUUId.
     */
    private void removeGroupFomeDbByUUID (String uuid) {
        if (DBG) {
            Log.d("SkyDrive.java","removeGroupFomeDbByUUID for " + uuid);
        }
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = {uuid};
            int lines = mDBProvider.delete("skydrive_task_group_table",
                                           where,
                                           whereArgs);
            if (DBG) {
                Log.d("SkyDrive.java","removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    /**
     * Deletes every task row that belongs to the group with this uuid.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) {
            Log.d("SkyDrive.java","removeTaskByGroupId for " + groupId);
        }
        if (mDBProvider != null) {
            String where = "(task_group_uuid = ?)";
            String[] whereArgs = {groupId};
            int lines = mDBProvider.delete("skydrive_task_table",
                                           where,
                                           whereArgs);
            if (DBG) {
                Log.d("SkyDrive.java","removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Rebuilds groups from the group table, filling each with its task rows; column positions
     * follow ConstantValue.COLS_SKYDIRVE_TASK_GROUP. Rows without a uuid or token, and groups left
     * with no tasks, including cancelled ones that readTaskFromDB empties, are deleted together
     * with their task rows after the cursor is closed.
     */
    private ArrayList<SkyDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<SkyDriveTaskInfoGroup> taskList = new ArrayList<SkyDriveTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cursor = mDBProvider.query("skydrive_task_group_table",
                                              ConstantValue.COLS_SKYDIRVE_TASK_GROUP,
                                              null,
                                              null,
                                              null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupId = new ArrayList<String>();
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    int    id       = cursor.getInt    (0);
                    String uuid     = cursor.getString (1);
                    String token    = cursor.getString (2);
                    long   tolSize  = cursor.getLong   (3);
                    String appName  = cursor.getString (4);
                    int    appType  = cursor.getInt    (5);
                    int    netTyep  = cursor.getInt    (6);
                    String accountName = cursor.getString (7);
                    if ( (uuid == null) || (uuid.length() == 0) || (token==null || token.length()==0 ) ) {
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupId.add(uuid);
                        continue;
                    }
                    SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(tolSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netTyep);
                    newGroup.setAccountName(accountName);
                    readTaskFromDB(newGroup);
                    if (newGroup.getCount() > 0) {
                        taskList.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidGroupId.add(uuid);
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if(cursor != null) {
                cursor.close();
            }
            if (DBG) {
                Log.d("SkyDrive.java","readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            }
            // Deletion waits until the cursor is closed; a row without a uuid is removed by _id
            // only, since no task rows can be matched to it.
            if (invalidGroups.size()>0) {
                for (int i=0; i<invalidGroups.size(); ++i) {
                    int id = invalidGroups.get(i);
                    String groupId = invalidGroupId.get(i);
                    if (DBG) {
                        Log.d("SkyDrive.java","invalidGroup " + i + " id=" + id + " uuid="+groupId);
                    }
                    removeGroupFomeDbByID(id);
                    if(groupId != null && groupId.length()> 0) {
                        removeTaskByGroupUUId(groupId);
                    }
                }
            }
        }
        return taskList;
    }

    /**
     * Loads a group's task rows in query order and restores its progress counters: each status 5
     * row adds one to the progress index and, if it is a file, its size to the progress size. Rows
     * done, done, pending with file sizes 100 and 200 give index 2 and size 300. A status 2 row
     * empties the group and stops.
     */
    private void readTaskFromDB(SkyDriveTaskInfoGroup group) {
        if(mDBProvider !=null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String sqlCond = "(task_group_uuid = ?)";
            String[] sqlArgs ={ group.getUuid() };
            Cursor cursor  = mDBProvider.query("skydrive_task_table",
                                               ConstantValue.COLS_SKYDIRVE_TASK,
                                               sqlCond,
                                               sqlArgs,
                                               null, null, null);
            if (null != cursor) {
                long progressSize   = 0;
                int progressIndex = 0;
                while (cursor.moveToNext()) {
                    int taskType = cursor.getInt(3);
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(taskType, group);
                    // Column positions follow ConstantValue.COLS_SKYDIRVE_TASK; index 12 isn't
                    // read here.
                    taskInfo.taskId             = cursor.getString (1);
                    taskInfo.status             = cursor.getInt    (2);
                    taskInfo.isDirectory        = (cursor.getInt   (4) != 0);
                    taskInfo.srcPath            = cursor.getString (5);
                    taskInfo.tmpPath            = cursor.getString (6);
                    taskInfo.parentPath         = cursor.getString (7);
                    taskInfo.dstPath            = cursor.getString (8);
                    taskInfo.size               = cursor.getLong   (9);
                    taskInfo.fileName           = cursor.getString (10);
                    taskInfo.fileId             = cursor.getString (11);
                    taskInfo.msgId              = cursor.getString (13);
                    taskInfo.progress           = cursor.getLong   (14);
                    if (DBG) {
                        Log.d("SkyDrive.java","----- [readTaskFromDB]  start ------");
                        Log.d("SkyDrive.java","  fileName = "+taskInfo.getFileName());
                        Log.d("SkyDrive.java","  status = "+taskInfo.getStatus());
                        Log.d("SkyDrive.java","----- [readTaskFromDB]  end ------");
                    }
                    // a canceled task cancels the whole group
                    if(taskInfo.status == 2) {
                        if (DBG) {
                            Log.d("SkyDrive.java","group is canceled");
                        }
                        group.removeAll();
                        cursor.close();
                        return;
                    }
                    // finished tasks count toward the group's progress
                    if (taskInfo.status==5) {
                        ++progressIndex;
                        if (!taskInfo.isDirectory()) {
                            progressSize   += taskInfo.getSize();
                        }
                    }
                    group.addTask(taskInfo);
                }
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d("SkyDrive.java","readTaskFromDB(), progressIndex="
                                    +group.getProgressIndex()+" ProgressSize="+group.getProgressSize() );
                }
            }

            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The fixed type value that SkyDriveTaskInfoGroup and SkyDriveTaskInfo pass to their base
     * constructors.
     */
    public int getCloudType() {
        return 4;
    }
}
