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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkyDrive extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;

    /**
     * Inner class so the cloud type comes from the enclosing SkyDrive. Each group carries the
     * token it was created with.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        
        /**
         * uuid identifies the group in the database and in
         * removeGroupFomeDbByUUID/removeTaskByGroupUUId.
         */
        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }
        
        public String getToken() {
            return token;
        }
    }
    
    private SkyDriveIOTask mCurTask;
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private DBProvider mDBProvider;
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    
    public SkyDrive() {
        super(false, false);
    }
    
    @Override
    void cancelTaskByMsgId(String msgId) {
        // Only records the id. A repeated id is stored again, since ArrayList keeps duplicates.
        Log.d("SkyDrive.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }
    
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
    
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj  =  bundle.getParcelable("bundle_key_msgobj"); 

        if (msgObj == null) {
            Log.e("SkyDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        
        // One entry per group, for its current task only. When both lists are empty no array is
        // set and msgObj is sent back as received.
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
                    // Wifi-only entries go after all regular entries, so index j is offset by the
                    // regular count. With 2 regular and 3 wifi-only groups, len is 5 and the
                    // wifi-only ones land at 2, 3 and 4.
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
    
    @Override
    void onUpdateNotificationBar(Context context) {
        // Nothing is sent while no task is current.
        if (mCurTask != null) {
            if(DBG) Log.d("SkyDrive.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }
    
    @Override
    void initDb(final Context context, Handler handler) { 
        // The database is read only on the first call. Later calls just re-apply status 3 to a
        // current task already in that status.
        if(mDBProvider != null) {
            if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            } 
            return;
        }
        mDBProvider = new DBProvider(context); 
        // mAddTaskExecutor is single-threaded, so restore and upload work run one at a time in
        // submission order. List changes happen in onPostExecute on the main thread.
        new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
            @Override
            protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }
            
            @Override
            protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {  
                if (result != null && result.size() > 0) {
                    Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                        
                    // Both flags are taken before the restored groups are added, so they are true
                    // only if that list was empty beforehand. A group already queued in memory
                    // keeps its place and is not replaced by one read from the database.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                    
                    addToGroupList(result);
                    
                    cancelAllTaskByLoginAccount(context);
                    
                    Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        
                    // The regular list is tried before the wifi-only one, and sizes are checked
                    // after cancelAllTaskByLoginAccount, so the choice reflects the lists as that
                    // call leaves them.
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
     * Keeps the database order within each list.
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
        
        // Checks run in this order, and the first failure is reported to replyto and ends the
        // call. msgObj may still be null when passed to sendOnAddTaskError.
        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }
        
        final String tokenString = (String)msgObj.getStorageObj().getAccount();
        // The token string is parsed only to reject it early. The group keeps the raw string.
        final Object tokens = this.createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;    
        }
        
        // An empty file array is rejected the same way as a missing one.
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
        
        // The storage name becomes the group's account name, which is later checked with
        // isLoginAccountRemoved, so it must be non-empty.
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null ||msgObj.getStorageObj().getStorageName().length() == 0" );
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
                String folderId = msgObj.getFileObjPath().getFileId();
                // The "root" id from the caller is mapped to the SkyDrive root path "me/skydrive".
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
                ExpandLocalFile.ExpandLocalFilesInfo expandFileInfo = ExpandLocalFile.expandLocalFiles(srcFiles, msgObj.getIsAlreadyExpanded());
                
                String parentPath = expandFileInfo.expandfiles.get(0).getParent();
                String msgId = msgObj.getMsgId();
                
                for(File srcFile:expandFileInfo.expandfiles) {
                    // One task per expanded file or directory, all sharing msgObj, msgId and
                    // replyto.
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
                    
                    // Only files directly under the first expanded file's parent get folderId as
                    // destination. Deeper files keep the destination left by SkyDriveTaskInfo.
                    // This needs expandfiles to hold at least one entry.
                    if (task.getParentPath().equals(parentPath)) {
                        task.setDstPath(folderId);
                    }

                    task.setSize(srcFile.length());
                    // Each task gets the app cache directory as its temporary path.
                    task.setTmpPath(context.getCacheDir().getAbsolutePath());
                    
                    group.addTask(task);
                }
                
                if (group.getCount() > 0) {
                    String syncDesktopPath = group.getChildAt(0).srcPath;
                    // Only the first task's source path is checked for a removed external card. A
                    // null result is reported as "empty group" in onPostExecute.
                    if(isExternalSdcardRemoved(context, syncDesktopPath)){
                        Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    
                    // Positions the group on its first task before the group is returned and
                    // stored, so currentTask() starts there.
                    group.moveToFrist();
                    // The total comes from the expansion, not from summing the task sizes.
                    group.setTotalFileSize((long)expandFileInfo.totalSize);
                    
                    // Task rows are written before the group row, and both before the account
                    // check in onPostExecute. That is why a removed account must delete them
                    // again.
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
                    if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        // The database cleanup runs on mAddTaskExecutor rather than the main
                        // thread where onPostExecute runs. It queues behind any pending add or
                        // restore work.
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
                    // regular list was empty and this group is regular, it becomes the current
                    // task even while a wifi-only group is current. If this group is wifi-only,
                    // the first branch is skipped because the regular list is still empty.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                        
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
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } 
                    else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                            
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
                            
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // A wifi-only group started without wifi is not executed. It stays as
                            // mCurTask and only a toast is shown.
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
                        
                        sendOnTaskStateChanged((SkyDriveTaskInfo)result.currentTask(), 7);
                        
                        if(mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {                            
                            mCurTask.setStatus(3, true);
                        } 
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor, new Void[] {});
    }

}
