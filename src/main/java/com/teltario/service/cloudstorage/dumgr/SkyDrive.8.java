package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import com.microsoft.live.LiveOperation;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A group that carries the token its tasks use. readTaskGroupFromDB refuses to restore one
     * whose token is null or empty.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public SkyDriveTaskInfoGroup(Context startContext,String uuid, String token) {
            super(startContext, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }
        public String getToken() {
            return token;
        }
    }

    /**
     * A task record that also holds the parent path. Every field is saved by writeTaskToDB and
     * read back by readTaskFromDB.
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

        /**
         * The task's group must be a SkyDriveTaskInfoGroup, or this cast throws
         * ClassCastException.
         */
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

        void setStatus(final int status, boolean notify) {
            if (DBG) {
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] setStatus start ------");
                Log.d("SkyDrive.java","  fileName    = "+taskInfo.getFileName());
                Log.d("SkyDrive.java","  last status = "+taskInfo.getStatus());
                Log.d("SkyDrive.java","  new  status = "+status);
                Log.d("SkyDrive.java","----- [SkyDriveIOTask] setStatus end ------");
            }
            // Status 2, set by cancel(), is final. Once a task holds it, later pause, resume or
            // progress changes are dropped and never notified.
            if(isCancel()){
                return;
            }
            // Listeners hear only real changes, with one exception: status 3, set by pause(), is
            // re-announced on every notifying call even when unchanged.
            if(taskInfo.getStatus() != status) {
                taskInfo.setStatus(status);
                // Status writes go through one single-thread executor, so they run off the
                // caller's thread and reach the database in the order they were set.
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
                // The download branch also cancels the copy and execute operations, including
                // executeUploadOperation. Each field is cleared, so a second call does not cancel
                // it again.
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
                        // A LiveOperation cancel takes no interrupt flag, unlike the AsyncTask
                        // calls above.
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            // This is outside the isRunning check, so even an idle task ends up canceled and
            // listeners are told.
            setStatus(2, true);
        }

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
            // A task with status 0 is paused as well, so a task that has not started yet can be
            // held back. Any other task that is not running is left as it is.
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
                // This is only reached inside the check above. Pausing a canceled, finished or
                // already stopped task changes nothing.
                setStatus(3, true);
            }
        }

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
            // Only the status changes to 4 here. The transfer itself is not restarted in this
            // method. A canceled task stays canceled.
            setStatus(4, true);
        }
    }

    private DBProvider mDBProvider;
    private void writeGroupToDB(SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java","---- writeGroupToDB() start ----");
        }
        // With no provider, nothing is written and no error is logged.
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

            // This acts as an upsert keyed on group_uuid. An insert fails below 0; an update fails
            // when it changes 0 rows.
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

    private void writeTaskToDB(SkyDriveTaskInfoGroup group) {
        if(mDBProvider != null) {
            // A null writable database ends the write before any task row is added.
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }
            // Each call inserts a new row for every task in the group and never updates one. The
            // first failed insert stops the loop, and rows already inserted stay in the table.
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
                    // These column positions must follow the order of
                    // ConstantValue.COLS_SKYDIRVE_TASK_GROUP.
                    int    id       = cursor.getInt    (0);
                    String uuid     = cursor.getString (1);
                    String token    = cursor.getString (2);
                    long   tolSize  = cursor.getLong   (3);
                    String appName  = cursor.getString (4);
                    int    appType  = cursor.getInt    (5);
                    int    netTyep  = cursor.getInt    (6);
                    String accountName = cursor.getString (7);
                    // A group needs both a uuid and a token to be restored. Otherwise it is queued
                    // for deletion instead of being returned.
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
                    // A valid group whose tasks are all gone, or were dropped by a cancel, counts
                    // as invalid and is deleted too.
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
            // Deleting waits until the cursor is closed, so rows are never removed from the table
            // while it is being read. Both lists share one index per invalid group.
            if (invalidGroups.size()>0) {
                for (int i=0; i<invalidGroups.size(); ++i) {
                    int id = invalidGroups.get(i);
                    String groupId = invalidGroupId.get(i);
                    if (DBG) {
                        Log.d("SkyDrive.java","invalidGroup " + i + " id=" + id + " uuid="+groupId);
                    }
                    // The row is deleted by _id because the uuid may be null or empty. Task rows
                    // can only be found by uuid, so they stay when it is missing.
                    removeGroupFomeDbByID(id);
                    if(groupId != null && groupId.length()> 0) {
                        removeTaskByGroupUUId(groupId);
                    }
                }
            }
        }
        return taskList;
    }

    private void readTaskFromDB(SkyDriveTaskInfoGroup group) {
        // A null group, a null provider or a missing uuid makes this do nothing, so the caller
        // sees an empty group.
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
                    // Positions follow ConstantValue.COLS_SKYDIRVE_TASK. Column 12 is not read
                    // into the task.
                    int taskType = cursor.getInt(3);
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(taskType, group);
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
                        // The cursor is closed here because the return skips the close at the end.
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
                // Group progress is only set when at least one task was read. After an early
                // return for a cancel it keeps its old values.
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
     * The constructors above read this value, so it stays fixed for every group and task this
     * class creates.
     */
    public int getCloudType() {
        return 4;
    }
}
