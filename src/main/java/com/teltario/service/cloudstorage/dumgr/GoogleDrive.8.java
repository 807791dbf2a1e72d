package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

public class GoogleDrive extends CloudBase
{
    /**
     * Gates the debug logging. The failure log in updateTaskStatus is written regardless.
     */
    private final static boolean DBG = MgrLog.DBG;
    /**
     * The task this class last started, paused or resumed directly. Group searches compare its
     * group uuid with queued entries.
     */
    private GoogleDriveIOTask mCurTask = null;
    private DBProvider mDBProvider = null;
    
    /**
     * Queue of groups preferred over mOnlyWifiGroupsList. Index 0 is taken as the next task once
     * the running one is removed.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    /**
     * Groups kept apart from mTaskInfoGroupsList. Every search visits them second, and they supply
     * the next task only when the first list is empty.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    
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
        
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
            
                GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                
                String destPath;
                // Type 0 tasks are matched against removedSdcardList by dstPath; all other types
                // are matched by srcPath.
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    
                    if (DBG) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());;
                    }
                    
                    // Only when a removed group owns the running task is that task cancelled and a
                    // replacement chosen after both loops.
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("GoogleDrive.java", "onSdcardRemoved remove mCurTask");;
                        }
                        mCurTask.cancel();
                        // Only type 0 tasks get their temporary file deleted. The delete result is
                        // logged and never acted on.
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
        
        // A replacement comes from the head of mTaskInfoGroupsList. mOnlyWifiGroupsList is used
        // only when that list is empty.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                GoogleDriveTaskInfoGroup newCurGroup = (GoogleDriveTaskInfoGroup) mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(newCurGroup.getContext(), (GoogleDriveTaskInfo) newCurGroup.currentTask());
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                
                // a paused task is not started again
                if (!mCurTask.isPause()) {
                    // mCurTask is replaced before the pause check, so a paused head task becomes
                    // current without being executed.
                    executeTask(mCurTask, false);
                }
            }
            else {
                if (DBG) { Log.d("GoogleDrive.java","don't need to start new task!"); }
            }
        }
        else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                GoogleDriveTaskInfoGroup newCurGroup = (GoogleDriveTaskInfoGroup) mOnlyWifiGroupsList.get(0);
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
            // With both lists empty, mCurTask is cleared even when the running task was not among
            // the removed groups.
            mCurTask = null;
        }
        
        if (DBG) Log.d("GoogleDrive.java", "----- [onSdcardRemoved] end ------");
    }
    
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
        
        boolean bFound = false;
        int i = 0;

        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i=0; i<mTaskInfoGroupsList.size(); i++) {

                GoogleDriveTaskInfoGroup curGroup = (GoogleDriveTaskInfoGroup) mTaskInfoGroupsList.get(i);
                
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
                        // State 2 is sent for the matched child itself, which may differ from the
                        // group's current task.
                        bFound = true;
                        if (DBG) { Log.d("GoogleDrive.java", "cancel notify cancel action"); }
                        // must send state changed with task state changed
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        break;
                    }
                }
                
                if (bFound) {
                    if (DBG) { Log.d("GoogleDrive.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid()); }
                    // The running task is cancelled, and its temporary file deleted, only when its
                    // group is the matched one. Otherwise the group is just dropped and the
                    // running task goes on.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d("GoogleDrive.java", "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                boolean isSuccess = (new File(mCurTask.taskInfo.getTmpPath())).delete();
                                if (DBG) { Log.d("GoogleDrive.java", "isSuccess:"+isSuccess); }
                            }
                        }
                        // A new task is started only here, after the running one was cancelled.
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
        
        // The wifi-only list is searched only when the first list had no match, so a task id acts
        // on at most one group.
        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i=0; i<mOnlyWifiGroupsList.size(); i++) {

                GoogleDriveTaskInfoGroup curGroup = (GoogleDriveTaskInfoGroup) mOnlyWifiGroupsList.get(i);
                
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
        
        // The direct path needs taskId to match the current task and that task not to be paused
        // yet. A second pause for the same id falls through to the group search below.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("GoogleDrive.java", " @@ " +"found"+ " @@ ");
            mCurTask.pause();
            if(mCurTask.isDownLoadTask()){
                GoogleDriveTaskInfo taskInfo = mCurTask.taskInfo;
                taskInfo = (GoogleDriveTaskInfo)taskInfo.clone();
                taskInfo.cached = false;
                // Download tasks only. After pausing, a clone of the task info with cached set to
                // false replaces the entry at the group's progress index. mCurTask is then rebuilt
                // around that clone, so a later resume runs a new IO task object rather than the
                // paused one.
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new GoogleDriveIOTask(mCurTask.context, taskInfo);
            }
        }
        else {
            
            boolean bFound = false;
            

            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {

                for(i=0; i<mTaskInfoGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = (GoogleDriveTaskInfoGroup) mTaskInfoGroupsList.get(i);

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
                        // The match may be any child of the group, but the status change goes to a
                        // new IO task built from the group's current task.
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
            
            // Reached only when the first list had no match, or was empty, or taskId was null or
            // empty.
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {

                for(i=0; i<mOnlyWifiGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = (GoogleDriveTaskInfoGroup) mOnlyWifiGroupsList.get(i);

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
        
        // The direct path needs the current task to carry taskId and be neither cancelled nor
        // running. It executes that task with true, whereas onSdcardRemoved starts tasks with
        // false.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&
                !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask, true);
        }
        else {
        
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for(i=0; i<mTaskInfoGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = (GoogleDriveTaskInfoGroup) mTaskInfoGroupsList.get(i);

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
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {

                for(i=0; i<mOnlyWifiGroupsList.size(); i++) {

                    GoogleDriveTaskInfoGroup curGroup = (GoogleDriveTaskInfoGroup) mOnlyWifiGroupsList.get(i);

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
                        // As in the first list, status 4 is set on a new IO task for the group's
                        // current task. This path never calls executeTask; only mCurTask is
                        // executed directly by resume.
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
     * Writes the task's state, and for states 6 and 3 its progress and upload URL, to
     * googledrive_resume_table keyed by task_id. Does nothing when mDBProvider is null.
     */
    private void updateTaskStatus(GoogleDriveIOTask task ,int newStatus) 
    {
        if (mDBProvider != null) {

            String [] selectionArgs = new String[] {task.taskInfo.getTaskId()};
            ContentValues cv = new ContentValues();

            // The stored state is read from task.taskInfo.status, not from newStatus, so the
            // caller has to set the status on the task info before calling. newStatus appears only
            // in the failure log.
            cv.put("task_state", Integer.valueOf(task.taskInfo.status));
            if(DBG)Log.d("GoogleDrive.java", "updateTaskStatus task.taskInfo.status:"+task.taskInfo.status+"");
            // progress and upload URL are kept for states 6 and 3 so the upload can be resumed
            if(task.taskInfo.status == 6 || task.taskInfo.status == 3){
                if(DBG)Log.d("GoogleDrive.java", "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress+"");
                cv.put("task_progress", Long.valueOf(task.taskInfo.progress));
                cv.put("task_upload_url", task.taskInfo.uploadUrl);
            }
            // update returns the number of rows changed. A result of 0 means no row has this
            // task_id; that case is logged as an error and otherwise ignored.
            int ret = mDBProvider.update("googledrive_resume_table", cv, "(task_id = ?)", selectionArgs);
            if (ret == 0) {
                Log.e("GoogleDrive.java", "updateTaskStatus failed, filename = " +task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    
    /**
     * An inner class, so the constructor can pass the enclosing GoogleDrive's cloud type to the
     * base group. Each group carries its own token.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup
    {
        private String token = null;
        public GoogleDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, GoogleDrive.this.getCloudType(), uuid);
            this.token = token;
        }
        
        public String getToken() {
            return token;
        }
    }
}
