package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.session.Session;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class DropBox extends CloudBase{

    private static final boolean DBG = MgrLog.DBG;

    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    private DBProvider mDBProvider;

    /**
     * Builds the in-memory groups from the group table and returns only groups that hold at least
     * one task. Returns an empty list when mDBProvider is null. Rows with an empty uuid or token,
     * and groups left with no tasks, are deleted from the database as a side effect.
     */
    private ArrayList<DropboxTaskInfoGroup> readTaskGroupFromDB(Context context) {
        if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB  mDBProvider:" + mDBProvider);
        ArrayList<DropboxTaskInfoGroup> list = new ArrayList<DropboxTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cursor = mDBProvider.query("dropbox_task_group_table",
                    ConstantValue.COLS_DROPBOX_TASK_GROUP,
                    null, null, null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();//store the invalid group id;
            ArrayList<String> invalidUuid= new ArrayList<String>();//store the invalid group uuid;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are read by position in the order of
                    // ConstantValue.COLS_DROPBOX_TASK_GROUP, so reordering that array or these
                    // reads shifts every field.
                    int index = 0;
                    int id = cursor.getInt(index++);
                    String uuid = cursor.getString(index++);
                    String token = cursor.getString(index++);
                    long totalFileSize = cursor.getLong(index++);
                    String appName = cursor.getString(index++);
                    int appType = cursor.getInt(index++);
                    int netType = cursor.getInt(index++);
                    String displayName = cursor.getString(index++);
                    if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB id:" + id + " uuid:" + uuid + " totalFileSize:" + totalFileSize);
                    if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(token)) {
                        Log.e("DropBox.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                        continue;
                    }
                    DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(displayName);

                    readTaskFromDB(newGroup);
                    if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB newGroup.getCount():" + newGroup.getCount());
                    // readTaskFromDB empties a group that holds a status-2 task, so such a group
                    // lands here and gets deleted as well.
                    if (newGroup.getCount() > 0) {
                        list.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                        Log.e("DropBox.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            // Deletion waits until the cursor is closed, so rows are not removed while the query
            // result is still being read.
            if (cursor != null) cursor.close();
            if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            if (invalidGroups.size() > 0) {
                for (int i=0; i<invalidGroups.size(); i++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidUuid.get(i);
                    if (DBG) Log.d("DropBox.java", "invalidGroup removeGroupFomeDbByID:"+i+" id="+id+" uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    // Tasks are removed by uuid only when one exists; a row with an empty uuid
                    // loses only its group row.
                    if (uuid != null && uuid.length() > 0) {  //removeTaskByGroupUUId
                        if (DBG) Log.d("DropBox.java", "1111 removeTaskByGroupUUId");
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Loads every task row whose task_group_uuid matches the group and records how many are at
     * status 5 and their total size.
     */
    private void readTaskFromDB(DropboxTaskInfoGroup group) {
        if (DBG) Log.d("DropBox.java", "readTaskFromDB group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            if (DBG) Log.d("DropBox.java", "readTaskFromDB group.getUuid() "+1);
                String[] selArgs = {group.getUuid()};
                Cursor cursor = mDBProvider.query("dropbox_resume_table", ConstantValue.COLS_DROPBOX,
                        "(task_group_uuid = ?)", selArgs, null, null, null);
                if (cursor != null) {
                    long progressSize = 0;
                    int index = 0;
                    while (cursor.moveToNext()) {
                        // Fixed column positions from ConstantValue.COLS_DROPBOX; columns 0 and 12
                        // are not read here.
                        int taskType = cursor.getInt(3);
                        DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(taskType, group);
                        taskInfo.taskId = cursor.getString(1);
                        taskInfo.status = cursor.getInt(2);
                        taskInfo.isDirectory = cursor.getInt(4) != 0;
                        taskInfo.srcPath = cursor.getString(5);
                        taskInfo.tmpPath = cursor.getString(6);
                        taskInfo.parentPath = cursor.getString(7);
                        taskInfo.dstPath = cursor.getString(8);
                        taskInfo.size = cursor.getLong(9);
                        taskInfo.fileName = cursor.getString(10);
                        taskInfo.fileId = cursor.getString(11);
                        taskInfo.msgId = cursor.getString(13);
                        taskInfo.progress = cursor.getLong(14);
                        taskInfo.uploadId = cursor.getString(15);
                        taskInfo.offset = cursor.getLong(16);
                        if (DBG) {
                            Log.d("DropBox.java", "----- [readTaskFromDB]  start ------");
                            Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                            Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                            Log.d("DropBox.java", "  offset = " + taskInfo.getOffset());
                            Log.d("DropBox.java", "----- [readTaskFromDB]  end ------");
                        }

                        // a canceled task drops the whole group
                        if (taskInfo.status == 2) {
                            if (DBG) Log.d("DropBox.java", "group is canceled");
                            // The cursor is closed here because the close after the loop is
                            // skipped by this return.
                            group.removeAll();
                            cursor.close();
                            return;
                        }

                        // index counts all status-5 tasks, but progressSize adds only files. For
                        // example, status-5 tasks of 100 and 200 bytes plus one directory give
                        // index 3 and progressSize 300.
                        if(taskInfo.status == 5) {
                            index ++;
                            if (!taskInfo.isDirectory()) {
                                progressSize += taskInfo.getSize();
                            }
                        }

                        group.addTask(taskInfo);
                    }
                    if (DBG) Log.d("DropBox.java", "readTaskFromDB(), group.getCount()" + group.getCount());
                    // An empty group keeps its existing progress values.
                    if (group.getCount() > 0) {
                        group.setProgressIndex(index);
                        group.setProgressSize(progressSize);
                    }
                    if (DBG) Log.d("DropBox.java", "readTaskFromDB(), progressIndex="+group.getProgressIndex()+" ProgressSize=" + group.getProgressSize());
                }
                if (cursor != null) cursor.close();
        }
    }

    /**
     * This value is passed to every DropBoxTaskInfo and DropboxTaskInfoGroup created here.
     */
    public int getCloudType() {
        return 3;
    }


    /**
     * Holds the AsyncTasks running one transfer, so cancel and pause can stop whichever are live.
     */
    class DropBoxIOTask {
        DropBoxTaskInfo taskInfo;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;

        Context context;

        DropBoxIOTask(Context context, DropBoxTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public DropboxTaskInfoGroup getGroup() {
            return (DropboxTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken() {
            return this.getGroup().getToken();
        }

        /**
         * Once a task is at status 2, no later status is accepted.
         */
        void setStatus(final int status, boolean setUi) {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus start ------");
                Log.d("DropBox.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  last status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  new  status = " + status);
                Log.d("DropBox.java", "  sendCallback = " + setUi);
                Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus end ------");
            }
            if (isCancel()) return;
            if (taskInfo.getStatus() != status) {
                taskInfo.setStatus(status);
                // Database writes go through the single-thread executor, so they leave the
                // caller's thread and are applied in the order the statuses were set.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(DropBoxIOTask.this, status);
                    }
                });

                if (setUi) {
                    sendOnTaskStateChanged(taskInfo, status);
                }
            } else if (taskInfo.getStatus() == 3 && setUi) {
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
         * Operations are interrupted only while the task is running. Status 2 is set in every
         * case, and a second cancel changes nothing because setStatus rejects it.
         */
        void cancel() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel end ------");
            }
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        // Clearing the reference stops a later cancel or pause from cancelling the
                        // same AsyncTask again.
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
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        void pause() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] pause start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] pause end ------");
            }
            // Unlike cancel, pause does nothing unless the task is running or at status 0. In that
            // case the status stays unchanged and no callback is sent.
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
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        /**
         * Only moves the status to 4 and notifies; no operation is started here. A canceled task
         * cannot be resumed.
         */
        void resume() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] resume start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] resume end ------");
            }
            if (isCancel()) return;

            setStatus(4, true);
        }

    }

    final class DropBoxTaskInfo extends TaskInfo implements Cloneable {

        private String parentPath = null;
        private boolean cached = false;
        private String uploadId = null;

        public DropBoxTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, DropBox.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        @Override
        protected Object clone () {
            DropBoxTaskInfo info = new DropBoxTaskInfo(getTaskType(), getGroup());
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
            info.uploadId = this.uploadId;
            info.offset = this.offset;
            return info;
        }
    }

    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String uuid, String token) {
            super(context, DropBox.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    protected static final class ChunkedUploadRequest
    {
        private final HttpUriRequest request;
        private final Session session;

        protected ChunkedUploadRequest(HttpUriRequest request, Session session)
        {
            this.request = request;
            this.session = session;
        }

        public DropboxAPI.ChunkedUploadResponse upload()
                throws DropboxException
        {
            HttpResponse response;
            try
            {
                // The third argument is a timeout in milliseconds: 180000 ms is three minutes.
                response = RESTUtility.execute(this.session, this.request, 180000);
            }
            catch (DropboxIOException e)
            {
                // An IO failure on a request that was aborted is reported as
                // DropboxPartialFileException(-1L). This lets callers tell an abort apart from
                // other network errors, which are rethrown unchanged.
                if (this.request.isAborted())
                    throw new DropboxPartialFileException(-1L);
                throw e;
            }
            Map map = (Map)RESTUtility.parseAsJSON(response);
            return new DropboxAPI.ChunkedUploadResponse(map);
        }
    }

}
