package com.teltario.service.cloudstorage.dumgr;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private DBProvider mDBProvider = null;
    /**
     * A single thread runs the status writes, so they reach the DB in the order setStatus() queued
     * them and never block the caller.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Insert-or-update keyed on group_uuid: one query decides which. A failed write is logged and
     * the method returns without retrying.
     */
    private void writeGroupToDB(GoogleDriveTaskInfoGroup group) {
        if (DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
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
            // With no existing row the group is inserted; insert() signals failure with a negative
            // id and update() with 0 rows.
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
     * Inserts one resume row per child task, all through the same writable database. It stops at
     * the first failed insert, and rows already written stay in the table.
     */
    private void writeTaskToDB(GoogleDriveTaskInfoGroup group) {
        if (mDBProvider != null) {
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
                // Links the row to its group; readTaskFromDB and removeTaskByGroupUUId select task
                // rows by this value.
                value.put("task_group_uuid", taskInfo.getGroup().getUuid());
                value.put("task_msg_id", taskInfo.msgId);
                value.put("task_progress", taskInfo.progress);
                value.put("task_upload_url", taskInfo.uploadUrl);
                value.put("file_dst_path", taskInfo.dstPath);
                long id = mDBProvider.insert(database, "googledrive_resume_table", value);
                if (id < 0) {
                    Log.e("GoogleDrive.java", "insert db fail");
                    return;
                }
            }
        }
    }

    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String where = "(_id = ?)";
            // The integer id is passed as a string selection argument.
            String[] whereArgs = { "" + id };
            int lines = mDBProvider.delete("google_task_group_table", where, whereArgs);
            if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID for " + uuid);
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = { uuid };
            int lines = mDBProvider.delete("google_task_group_table", where, whereArgs);
            if (DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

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
     * Rebuilds groups from the group table and their tasks from the resume table. A group with an
     * empty or null uuid or token, or with no tasks left after loading, is dropped from the result
     * and deleted from the DB.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<GoogleDriveTaskInfoGroup> listTaskGroup = new ArrayList<GoogleDriveTaskInfoGroup>();
        if (mDBProvider != null) {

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
                    readTaskFromDB(newGroup);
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
            // Deletion runs after the cursor is closed, so the query is never iterating rows that
            // are being removed.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i++) {
                    int invalidGroup = invalidGroups.get(i);
                    String invalidGroupUID = invalidGroupsUID.get(i);
                    if (DBG) Log.d("GoogleDrive.java", "invalidGroup " + i + " id=" + invalidGroup + " uuid=" + invalidGroupUID);
                    // The group row is removed by _id because its uuid may be null or empty and
                    // could not match it.
                    removeGroupFomeDbByID(invalidGroup);
                    // Task rows are keyed by group uuid, so they can only be removed when a uuid
                    // exists.
                    if (invalidGroupUID != null && invalidGroupUID.length() > 0) {
                        removeTaskByGroupUUId(invalidGroupUID);
                    }
                }

            }
        }
        return listTaskGroup;

    }

    /**
     * Loads the group's tasks in cursor order. A null group or empty uuid loads nothing.
     */
    private void readTaskFromDB(GoogleDriveTaskInfoGroup group) {
        if (mDBProvider != null && group != null) {
            String groupUUID = group.getUuid();
            if(groupUUID != null && groupUUID.length() > 0){
                String where = "(task_group_uuid = ?)";
                String[] whereArgs = { groupUUID };
                Cursor cur = mDBProvider.query("googledrive_resume_table", ConstantValue.COLS_GOOGLEDRIVE, where, whereArgs, null, null, null);
                if (cur != null) {
                    int progressIndex = 0;
                    long progressSize = 0;
                    while (cur.moveToNext()) {
                        // Column indices follow ConstantValue.COLS_GOOGLEDRIVE; index 12 is not
                        // read here.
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
                        // Only status-5 tasks count toward progress; directories add to the index
                        // but not to the size. Example: files of 100 and 50 bytes plus one
                        // directory, all status 5, give progressIndex 3 and progressSize 150.
                        if (task.status == 5) {
                            progressIndex++;
                            if (!task.isDirectory()) {
                                progressSize += task.getSize();
                            }
                        }
                        group.addTask(task);
                    }
                    // Counters are applied only when at least one task was loaded; an empty group
                    // keeps its existing progress values.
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

    public int getCloudType() {
        return 2;
    }

    class GoogleDriveIOTask {
        Context context;
        GoogleDriveTaskInfo taskInfo;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;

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
         * Changes the in-memory status at once and queues the DB write. isCall decides whether
         * listeners are notified.
         */
        void setStatus(final int status, boolean isCall) {
            if (DBG) {
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus start ------");
                Log.d("GoogleDrive.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  last status = " + taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  new  status = " + status);
                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus end ------");
            }
            // A canceled task is final: no later status, including pause or resume, is stored or
            // reported.
            if (isCancel())
                return;

            // Unchanged statuses are neither written nor reported, except a repeated pause (3),
            // which is reported again when isCall is true.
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
                sendOnTaskStateChanged(taskInfo, status);
            }
        }

        boolean isCancel() {
            return taskInfo.getStatus() == 2 ? true : false;
        }

        boolean isPause() {
            return taskInfo.getStatus() == 3 ? true : false;
        }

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
         * Stops any running operations, then marks the task canceled (2). Because setStatus
         * ignores canceled tasks, later calls cannot undo this.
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
            // Only the operations matching the task direction are cancelled; each reference is
            // cleared so it cannot be cancelled twice.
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

            // Runs even when the task was not running, so a queued or paused task is canceled too.
            setStatus(2, true);

        }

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
            // Status 0 is accepted besides running, so a task can be paused before it starts;
            // otherwise pause does nothing.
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

                // Status becomes 3 only inside this branch; calls outside it leave the status
                // unchanged.
                setStatus(3, true);
            }
        }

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
            // Canceled tasks cannot be resumed. Resume only records status 4 and notifies; it
            // starts no operation here.
            if (isCancel())
                return;

            setStatus(4, true);
        }
    }

    final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private boolean cached = false;
        private String uploadUrl = null;

        public GoogleDriveTaskInfo(int taskType, TaskInfoGroup group) {
            // The cloud type comes from getCloudType(), so every task created here carries type 2.
            super(taskType, GoogleDrive.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String path) {
            parentPath = path;
        }

        /**
         * Copies every field into a new task of the same type in the same group. Object fields
         * such as msgObj and replyto are shared references, not copies.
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
            task.msgObj = msgObj;
            task.replyto = replyto;
            task.copyDir = copyDir;
            task.copyfile = copyfile;
            task.msgId = msgId;
            task.uploadUrl = uploadUrl;
            return task;
        }
    }

    /**
     * A group with its auth token. readTaskGroupFromDB discards stored groups whose token is null
     * or empty.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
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
