package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private DBProvider mDBProvider;
    private ExecutorService mAddTaskExecutor;

    /**
     * Upserts the group row keyed by group_uuid: a lookup first, then an insert if no row matched
     * or an update if one did. Nothing is written when mDBProvider is null.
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

            // Only whether a matching row exists is used here. The cursor is closed before any
            // write.
            mCursor = mDBProvider.query("aucloud_task_group_table",
                    ConstantValue.COLS_AUCLOUD_TASK_GROUP, clause, selArgs,
                    null, null, null);

            if (mCursor != null) {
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


            // An insert is a failure only when it returns a negative row id. An update is a
            // failure only when zero rows were changed. Either failure logs, returns early and
            // skips the end log.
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
     * Inserts one aucloud_resume_table row per child task, all through one writable database. It
     * stops at the first failed insert, and rows written before it stay. Rows are inserted without
     * checking for existing ones.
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
                values2.put("file_size", ((AuCloudTaskInfo) cTask).size);
                values2.put("file_name", cTask.fileName);
                values2.put("file_id", ((AuCloudTaskInfo) cTask).fileId);
                // Links each task row to its group row. readTaskFromDB and removeTaskByGroupUUId
                // find tasks only through this column.
                values2.put("task_group_uuid", cTask.getGroup().getUuid());
                values2.put("task_msg_id", ((AuCloudTaskInfo) cTask).msgId);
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
     * Deletes by _id rather than by uuid, so a group row whose uuid is null or empty can still be
     * removed.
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
     * Removes every task row of one group. It is used for groups found invalid while reading.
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
     * Rebuilds all groups and their tasks from the database. Groups with a missing uuid or token,
     * or with no usable tasks, are not returned, and their rows are deleted after the cursor is
     * closed. With no rows, or a null provider, the result is an empty list.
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
                    // Columns are read by position, so the order of
                    // ConstantValue.COLS_AUCLOUD_TASK_GROUP must match these indexes: 0 _id, 1
                    // uuid, 2 token, and so on.
                    int groupId = mTaskCursor.getInt(0);

                    String groupUuid = mTaskCursor.getString(1);
                    String token = mTaskCursor.getString(2);
                    long totalSize = mTaskCursor.getLong(3);
                    String appName = mTaskCursor.getString(4);
                    int appType = mTaskCursor.getInt(5);
                    int netType = mTaskCursor.getInt(6);
                    String accountName = mTaskCursor.getString(7);

                    // A group needs both a uuid and a token to be rebuilt. Otherwise its id and
                    // uuid are queued for deletion.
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
                    // A group that reads back empty is deleted too. That covers a group that had
                    // no task rows and one dropped because a task was canceled.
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
            // invalidGroups and invalidUUID are filled together, so index i in one matches index i
            // in the other.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i ++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidUUID.get(i);
                    if (DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    // Task rows are found by group uuid, so they can only be removed when the uuid
                    // is non-empty.
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return listGroup;
    }

    /**
     * Loads the task rows of one group into it and sets the group's progress from completed tasks.
     * A null group, or one with a null or empty uuid, is left untouched.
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
                    // Columns are read by position from ConstantValue.COLS_AUCLOUD, so that
                    // array's order must match these indexes. Index 12 is not read.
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
                        group.removeAll();
                        // The cursor must be closed here because this return skips the close
                        // below. The group is left empty, so the caller deletes it.
                        mTaskCursor.close();
                        return;
                    }
                    // completed tasks count toward the group progress
                    if (childTask.status == 5) {
                        progressIndex++;
                        // A completed directory counts in progressIndex but adds nothing to
                        // progressSize. For example, a 100-byte file with status 5, a directory
                        // with status 5 and a 50-byte file with status 1 give index 2 and size
                        // 100.
                        if (!childTask.isDirectory())
                            progressSize += childTask.getSize();
                    }
                    group.addTask(childTask);
                }
                // Progress is only set when the group kept at least one task.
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
     * Task record for this cloud type. It adds a parent path, a cached flag and an upload URL to
     * TaskInfo.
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

            // The copy is built with the same task type and the same group as the original, then
            // every field is assigned one by one. A field added to this class must also be added
            // here.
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
     * Ties one task to the async operations running it. cancel and pause stop these operations
     * through the fields below.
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
     * Status 2 is final: once a task is canceled, every later change is ignored. A real change is
     * applied in memory at once, while the database write runs later on mAddTaskExecutor. So the
     * callback can fire before the new status is stored.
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
                // A repeated status only re-notifies listeners when the task is already paused (3)
                // and a callback was asked for. Other repeats are silent.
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
     * Stops the running operations, then marks the task canceled (2) even if nothing was running.
     * Each operation is set to null once canceled, so a second call does not cancel it again.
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

        // A download can have up to four operations in flight, and all are stopped. An upload has
        // only one.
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
     * Pausing applies to running tasks and to tasks with status 0. Tasks in any other state keep
     * their status.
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
            // Set only inside the branch above, so a pause request on an ineligible task sends no
            // callback.
            setStatus(3, true);

        }
    }

    /**
     * Only sets status 4 and notifies listeners. No operation is started here, and a canceled task
     * stays canceled.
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
     * This value is passed to every task and group built by the inner classes as their cloud type.
     */
    public int getCloudType() {
        return 8;
    }


    // Transform download error code to system defined error code.
    private int transformDownloadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:" + errorCode);

        // Codes not listed below map to 999.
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
            // Unlike the download mapping, 1002 and 1003 also map to 5 here.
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

    /**
     * Group record that also carries the token. readTaskGroupFromDB treats a group without a token
     * as invalid.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            super(context, AuCloud.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }


}
