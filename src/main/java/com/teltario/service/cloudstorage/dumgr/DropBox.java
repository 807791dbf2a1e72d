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
import com.dropbox.client2.session.Session;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dropbox backend that keeps two queues of task groups: mTaskInfoGroupsList for groups that may
 * run on any network and mOnlyWifiGroupsList for groups with net type 1. Within a queue only the
 * head group's current task is started, and it is held in mCurTask.
 */
public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";

    private Context mContext;
    private DropBoxIOTask mCurTask;
    private DBProvider mDBProvider;
    private volatile long mHistorySpeed = 0;
    /**
     * cancelTaskByMsgId appends here without checking for duplicates. Only the reference is
     * volatile.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();    
    /**
     * Both executors are single-threaded, so adding groups, loading from the DB and DB cleanup run
     * one at a time in submission order. The lists themselves are changed in onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

   
    public DropBox() {
        super(false, false);
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("DropBox.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        DropboxTaskInfoGroup curTaskInfoGroup = null;
        DropBoxTaskInfo mCurTaskInfo = null;

        if (mTaskInfoGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }   
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }   
                if (DBG) {
                    Log.d("DropBox.java", "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                }
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }            
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("DropBox.java", "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                }
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }                        
        }
       
        return null;
    }
    
    @Override
    void onGetUnfinishTask(Context context) {
        DropboxTaskInfoGroup curTaskInfoGroup = null;
        DropBoxTaskInfo mCurTaskInfo = null;
        
        if (mTaskInfoGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }   
            
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress); 
            }            
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            }   
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress); 
            }                        
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle inputBundle = msg.getData();
        inputBundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) inputBundle.getParcelable("bundle_key_msgobj");
        DropboxTaskInfoGroup curTaskInfoGroup = null;
        DropBoxTaskInfo mCurTaskInfo = null;
        
        if (msgObj == null) {
            Log.e("DropBox.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        
        // The array is sized from these counts, so the lists must not change between this point
        // and the end of both loops, or an index falls outside the array.
        int len_dConnectedGroupsList = mTaskInfoGroupsList.size();
        int len_dDisConnectedGroupsList = mOnlyWifiGroupsList.size();
        int len = len_dConnectedGroupsList + len_dDisConnectedGroupsList;

        if(len > 0) {
            if (DBG){
                Log.d("DropBox.java", "onQueryUnfinishTask len:" + len);
            }   
            
            MsgObj.UnFinishTaskObj [] unfinish = new MsgObj.UnFinishTaskObj[len];
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);                
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) {
                    Log.d("DropBox.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                unfinish[i] = new MsgObj.UnFinishTaskObj();
                unfinish[i].setStorageType(mCurTaskInfo.storageType);
                unfinish[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unfinish[i].setTaskId(mCurTaskInfo.taskId);
                unfinish[i].setFileName(mCurTaskInfo.fileName);
                unfinish[i].setSrcPath(mCurTaskInfo.srcPath);
                unfinish[i].setDestPath(mCurTaskInfo.dstPath);
                unfinish[i].setProgress(mCurTaskInfo.progress);
                unfinish[i].setSize(mCurTaskInfo.size);
                unfinish[i].setStatus(mCurTaskInfo.status);
                unfinish[i].setErrCode(mCurTaskInfo.errorCode);
                unfinish[i].setErrMsg(mCurTaskInfo.errorMsg);
                unfinish[i].setTaskType(mCurTaskInfo.taskType);
                unfinish[i].setMsgId(mCurTaskInfo.msgId);
                unfinish[i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);                
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) {
                    Log.d("DropBox.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                unfinish[len_dConnectedGroupsList + i] = new MsgObj.UnFinishTaskObj();
                unfinish[len_dConnectedGroupsList + i].setStorageType(mCurTaskInfo.storageType);
                unfinish[len_dConnectedGroupsList + i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unfinish[len_dConnectedGroupsList + i].setTaskId(mCurTaskInfo.taskId);
                unfinish[len_dConnectedGroupsList + i].setFileName(mCurTaskInfo.fileName);
                unfinish[len_dConnectedGroupsList + i].setSrcPath(mCurTaskInfo.srcPath);
                unfinish[len_dConnectedGroupsList + i].setDestPath(mCurTaskInfo.dstPath);
                unfinish[len_dConnectedGroupsList + i].setProgress(mCurTaskInfo.progress);
                unfinish[len_dConnectedGroupsList + i].setSize(mCurTaskInfo.size);
                unfinish[len_dConnectedGroupsList + i].setStatus(mCurTaskInfo.status);
                unfinish[len_dConnectedGroupsList + i].setErrCode(mCurTaskInfo.errorCode);
                unfinish[len_dConnectedGroupsList + i].setErrMsg(mCurTaskInfo.errorMsg);
                unfinish[len_dConnectedGroupsList + i].setTaskType(mCurTaskInfo.taskType);
                unfinish[len_dConnectedGroupsList + i].setMsgId(mCurTaskInfo.msgId);
                unfinish[len_dConnectedGroupsList + i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }
    
            msgObj.setUnFinishTasks(unfinish);
        }
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }
 
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) {
                Log.d("DropBox.java", "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler handler) {
        mContext = context;
        if (mDBProvider != null) {
            // status 3: paused
            if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                mCurTask.setStatus(3, true);
            }
            return;
        } else {
            mDBProvider = new DBProvider(context);
        }

        // The DB read runs on mAddTaskExecutor, so it is ordered with the background work of
        // upload calls queued on the same executor.
        new AsyncTask<Void, Void, ArrayList<DropboxTaskInfoGroup>>() {
            @Override
            protected ArrayList<DropboxTaskInfoGroup> doInBackground(Void... voids) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(final ArrayList<DropboxTaskInfoGroup> groups) {
                if (groups != null && groups.size() > 0) {
                    Log.d("DropBox.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());                    
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    // Emptiness is recorded before the loaded groups are merged. A queue that was
                    // empty had nothing running, so its new head has to be started here.
                    if (mTaskInfoGroupsList.size() == 0) {
                        bShouldRun = true;
                    }

                    if (mOnlyWifiGroupsList.size() == 0) {
                        bShouldRun_onlyWifi = true;
                    }

                    addToGroupList(groups);
                    // Runs after the merge so that the groups just loaded are in the lists when it
                    // runs.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("DropBox.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("DropBox.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The size is re-checked after the cancel step. The any-network queue wins,
                    // and the Wi-Fi-only head is started only when this branch is not taken.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        DropboxTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else { 
                            Log.d("DropBox.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        DropboxTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else { 
                            Log.d("DropBox.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d("DropBox.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("DropBox.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Routes each group to its queue by net type and keeps the input order.
     */
    private void addToGroupList(ArrayList<DropboxTaskInfoGroup> groups){
        for (int i = 0; i < groups.size(); i++) {
            DropboxTaskInfoGroup curTaskInfoGroup = groups.get(i);
            // net type 1: Wi-Fi only
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    @Override
    void upload(final Context context, Message msg) {
        Log.d("DropBox.java", "upload");
        Bundle inputBundle = msg.getData();
        inputBundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) inputBundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("DropBox.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid MsgObj");
            return;
        }
        if (msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");
            return;
        }
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        final String[] tokens = createDropBoxTokenPair(tokenString);
        if (tokens == null) {
            Log.e("DropBox.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");
            return;
        }
        // An empty file array is rejected here because the background step reads the first
        // expanded file.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("DropBox.java",
                    "msgObj.getStorageObj().getStorageName() == null ||"
                            + " msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... voids) {
                final DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("DropBox.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                
                MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
                MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();
                boolean isAlreadyExpanded = msgObj.getIsAlreadyExpanded();

                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(fileObjFiles,
                        isAlreadyExpanded);
                // Parent directory of the first expanded file. Tasks whose parent equals it are
                // the top-level items of the selection.
                String fileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

                // Create task
                for (File file : expandFilesInfo.expandfiles) {
                    // task type 1: upload
                    DropBoxTaskInfo mCurTaskInfo = new DropBoxTaskInfo(1, newGroup);
                    mCurTaskInfo.setFileName(file.getName());
                    mCurTaskInfo.setSrcPath(file.getAbsolutePath());
                    mCurTaskInfo.setDirectory(file.isDirectory());
                    mCurTaskInfo.setParentPath(file.getParent());
                    mCurTaskInfo.setMsgObj(msgObj);
                    mCurTaskInfo.setCopyDir(fileObjPath);
                    mCurTaskInfo.setCopyfile(fileObjFiles);
                    mCurTaskInfo.setMsgId(msgId);
                    mCurTaskInfo.setReplyto(replyto);
                    mCurTaskInfo.setDstPath(fileObjPath.getFullPath());
                    // Stored as the decimal string of File.lastModified() milliseconds.
                    mCurTaskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
                    
                    if (mCurTaskInfo.getParentPath().equals(fileParentPath)) {
                        mCurTaskInfo.setDstPath(fileObjPath.getFullPath());
                    }

                    // Directories keep the default size, and only plain files contribute their
                    // length.
                    if (!file.isDirectory()) {
                        mCurTaskInfo.setSize(file.length());
                    }
                    mCurTaskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(mCurTaskInfo);
                }

                Log.d("DropBox.java", "upload newGroup.getCount():" + newGroup.getCount());

                if (newGroup.getCount() > 0) {
                    // Only the first task's source path is checked for removed external storage.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("DropBox.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    // Rewinds the group to its first task and saves both tasks and group before
                    // returning, so initDb can reload the group after a restart.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(expandFilesInfo.totalSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                // Null covers both a group with no tasks and removed external storage. Both are
                // reported as "empty group".
                if (result == null) {
                    Log.e("DropBox.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1,
                            999, "empty group");
                    return;
                }
                // The group was already saved, so its rows are deleted on mAddTaskExecutor, after
                // any add work queued before it.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1,
                            999, "account is removed");                    
                    return;
                }
                // Recorded before the result is added. True means that queue had nothing to run.
                boolean bShouldRun = false;
                boolean bShouldRun_onlyWifi = false;
                if (mTaskInfoGroupsList.size() == 0) {
                    bShouldRun = true;
                }

                if (mOnlyWifiGroupsList.size() == 0) {
                    bShouldRun_onlyWifi = true;
                }

                Log.d("DropBox.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                if (result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }
                
                // Because that queue was empty before, a non-zero size here means the new group
                // went into it. A Wi-Fi-only group falls through to the next branch.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                    Log.d("DropBox.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else { 
                        Log.d("DropBox.java", "1111111");
                        mCurTask.setStatus(3, true);
                    }
                } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                    Log.d("DropBox.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        // A Wi-Fi-only task starts only while Wi-Fi is connected. Otherwise a
                        // toast is shown and the group waits at the head of its queue.
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeUploadTask(mCurTask);
                        } else {                            
                            DownloadAndUploadManager.getInstance().showToast();
                        } 
                    } else { 
                        Log.d("DropBox.java", "1111111");
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    // Another task is current, so the new group's current task is only reported
                    // with state 7, and the current task is retried if it is in error or
                    // re-announced if it is paused.
                    Log.d("DropBox.java", "upload add new task");
                    sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(),
                            7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d("DropBox.java", "22222");
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("DropBox.java", "33333");
                        mCurTask.setStatus(3, true);                           
                    } 
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Task group that also carries the account token exactly as received from the caller, before
     * it is split into a pair. It is an inner class so the cloud type can come from the enclosing
     * DropBox.
     */
    final class DropboxTaskInfoGroup  extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context c, String taskid, String tokens) {
            super(c, DropBox.this.getCloudType(), taskid);
            token = tokens;
        }

        public String getToken() {
            return token;
        }
    }
}
