package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two queues of task groups: Wi-Fi-only groups and groups that may run on any network. mCurTask is
 * the task currently chosen to run. Database writes go through one single-thread executor.
 */
public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    private GoogleDriveIOTask mCurTask;
    private DBProvider mDBProvider;
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();
    /**
     * A single thread runs the queued database jobs one at a time, in the order they were
     * submitted, and keeps them off the caller's thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public GoogleDriveTaskInfoGroup(Context ctxt, String uuid, String tk) {
            super(ctxt, GoogleDrive.this.getCloudType(), uuid);
            token = tk;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Drops the group from its queue and queues deletion of its database rows. It cancels mCurTask
     * only when that task belongs to this group and the group's current task has an error. Then it
     * starts the head of the next queue. If both queues are empty, mCurTask becomes null.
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
        // Because the executor runs jobs in order, this deletion runs after any earlier queued
        // updateTaskDstPath jobs for the same group.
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
        // Groups are matched by UUID, not by identity. A task from a group that ended without
        // error is not cancelled here.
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
        GoogleDriveTaskInfoGroup nextGroup;
        // After a Wi-Fi-only group, the next Wi-Fi-only group comes first. The any-network queue
        // is used only when no Wi-Fi-only group is left.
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
                // A paused task still becomes mCurTask but is not started, so it keeps the queue's
                // place until resumed.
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
            // After an any-network group, that queue comes first, and Wi-Fi-only groups are the
            // fallback.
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
     * Called after a folder has been created remotely with fileId. Later tasks in the same group
     * whose parent path equals the folder's source path get fileId as both destination and file
     * id. Only direct children match. Deeper levels are updated when their own folder is
     * processed.
     */
    private void updateDirectory(final GoogleDriveIOTask task,final String fileId) {
        if (DBG) {
            Log.d("GoogleDrive.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        // Pre-increment skips the folder's own entry. For example, progress index 3 with count 10
        // checks children 4 to 9.
        int index = task.taskInfo.getGroup().getProgressIndex();
        while (++index < task.getGroup().getCount()) {
            final GoogleDriveTaskInfo item = (GoogleDriveTaskInfo)task.getGroup().getChildAt(index);

            if (DBG) {
                Log.d("GoogleDrive.java", "item.taskInfo.getParentPath():" + item.getParentPath()+" getFileName:"+item.getFileName());
            }
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("GoogleDrive.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                // The in-memory task is changed at once, so a following task sees the new parent
                // id before the database write has run.
                item.setDstPath(fileId);
                item.setFileId(fileId);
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
     * Does nothing when mDBProvider is null. A result of 0 means no row had this task_id, and that
     * is only logged.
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
     * Task type 1 is upload and 0 is download; any other type does nothing. A Wi-Fi-only task
     * without Wi-Fi is not started. The toast appears only when showNoWifiDialog is true.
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
        }
    }

    /**
     * A folder is recognised only by the Drive folder MIME type, not by name or size.
     */
    private boolean isGoogleDirectory(com.google.api.services.drive.model.File f) {
        return "application/vnd.google-apps.folder".equals(f.getMimeType());
    }

    // Turns a Drive title into a single local path component
    private static String toPathComponent(String title) {
        // String.valueOf turns a null title into "null". Replacing both '/' and the platform
        // separator keeps a title from adding directory levels. "." and ".." become "_" and "__"
        // so they cannot name the current or parent directory. For example, "a/b" becomes "a_b".
        String name = String.valueOf(title).replace('/', '_').replace(File.separatorChar, '_');
        if (".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Fetches metadata for each selected id in order, then expands folders recursively. The result
     * is depth-first: each folder comes just before its contents.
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
                Drive.Files.Get myGet = drive.files().get(fileObj.getFileId());
                if (DBG) {
                    Log.d("GoogleDrive.java", "expandFiles myGet");
                }
                f = myGet.execute();
                Log.d("GoogleDrive.java", "expandFiles file");
            }catch(UserRecoverableAuthIOException e) {
                Log.e("GoogleDrive.java", "expandFiles UserRecoverableAuthIOException");
            }catch(GoogleJsonResponseException e) {
                GoogleJsonError error = e.getDetails();
                Log.e("GoogleDrive.java", "expandFiles GoogleJsonResponseException, errCode: "
                        + error.getCode() + "; errMsg: " + error.getMessage());
            }catch(HttpResponseException e) {
                Log.e("GoogleDrive.java", "expandFiles HttpResponseException, errCode: "
                        + e.getStatusCode() + "; errMsg: " + e.getMessage());
            }catch(IOException e) {
                e.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles IOException");
            }catch(Exception e) {
                e.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles Exception");
            }

            files.add(f);
        }
        return expandFiles(drive, files, allFiles, targetPath, group);
    }

    /**
     * Appends to allFiles and returns the same list. Each destination is targetPath + "/" + the
     * cleaned title, and a folder's destination becomes the target for its children. For example,
     * with target "/sdcard/D", folder "A" holding "b" gives "/sdcard/D/A" and then
     * "/sdcard/D/A/b". A null or empty list leaves allFiles unchanged.
     */
    private ArrayList<GoogleDriveTaskInfo> expandFiles(Drive drive, ArrayList<com.google.api.services.drive.model.File> files, ArrayList<GoogleDriveTaskInfo> allFiles, String targetPath, GoogleDriveTaskInfoGroup group) throws Exception {
        if (files != null && files.size() > 0) {
            if (DBG) {
                Log.d("GoogleDrive.java", "files.size():" + files.size());
            }
            for (com.google.api.services.drive.model.File file : files) {
                String despath = targetPath + "/" + toPathComponent(file.getTitle());
                String srcpath = file.getDownloadUrl();
                // Google documents have no download URL; use the first export link instead
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    // Which link counts as first depends on the iteration order of the export-link
                    // map.
                    srcpath = (String) ((Map.Entry) file.getExportLinks().entrySet().iterator().next()).getValue();
                    if (DBG){
                        Log.d("GoogleDrive.java", "ganxin mime : " + (String) ((Map.Entry) file.getExportLinks().entrySet().iterator().next()).getKey());
                    }
                }

                GoogleDriveTaskInfo gi = new GoogleDriveTaskInfo(0, group);
                // DateTime.getValue() is milliseconds since the epoch, stored here as a decimal
                // string.
                gi.setLastModifidTime("" + file.getModifiedDate().getValue());
                gi.setFileName(file.getTitle());
                gi.setFileId(file.getId());
                gi.setDstPath(despath);
                gi.setDirectory(isGoogleDirectory(file));
                gi.setSrcPath(srcpath);
                if (!isGoogleDirectory(file))
                    gi.setSize((file.getFileSize() == null) ? 0L : file.getFileSize().longValue());

                if (DBG) {
                    Log.d("GoogleDrive.java", "file.getId():" + file.getId() + " file.getTitle():" + file.getTitle() + " srcpath:" + srcpath + " isdir:" + isGoogleDirectory(file));
                }
                if (DBG) {
                    Log.d("GoogleDrive.java", "file.getModifiedDate().getValue(): despath:" + despath);
                }
                allFiles.add(gi);
                if (isGoogleDirectory(file))
                    expandFiles(drive, childList(drive, file.getId()), allFiles, despath, group);
            }
        } else {
            Log.e("GoogleDrive.java", "files == null || && files.size() = 0");
        }
        return allFiles;
    }

    /**
     * Collects the direct, non-trashed children of folderId, 200 per page. It follows
     * nextPageToken until no further page is given. A null response or null item list ends the
     * loop with what has been gathered so far.
     */
    private ArrayList<com.google.api.services.drive.model.File> childList(Drive drive, String folderId) throws IOException {
        if (DBG) {
            Log.d("GoogleDrive.java", "childList fileID=" + folderId);
        }

        ArrayList<com.google.api.services.drive.model.File> children = new ArrayList<com.google.api.services.drive.model.File>();

        String query = "trashed" + " = false and '" + folderId + "' in parents";
        Drive.Files.List files = drive.files().list().setQ(query);
        files.setMaxResults(200);

        FileList fileList;

        while (true) {
            fileList = files.execute();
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
            // An empty token is treated like a null one and ends paging.
            if (token != null && token.length() > 0) {
                files.setPageToken(token);
            } else {
                break;
            }
        }
        return children;
    }

    /**
     * Probes by creating the subdirectory "ganxin" under the path. If it was created and is
     * writable, it is deleted again. If it already existed, only canWrite is checked and the
     * directory is left in place. If mkdirs fails, canWrite is false, so the result is false. Any
     * exception also gives false.
     */
    private boolean isFolderWritable(String downloadPath) {
        try {
            if (DBG) {
                Log.d("GoogleDrive.java", "download fullPath:" + downloadPath);
            }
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
            Log.e("GoogleDrive.java", "download exception");
            return false;
        }
        return true;
    }

    // Maps an HTTP error code from Drive to the service's status code
    private int getErrMsg(GoogleJsonResponseException e){
        // With no exception or no error details, the generic code 999 is returned. For example,
        // HTTP 404 gives 201.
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
     * Takes codes such as those from getErrMsg. Codes 400, 403 and 404 map to 5, 209 and 201,
     * which all return 0. 401 maps to 2, which returns 2. The fallback 999 returns 1.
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
}
