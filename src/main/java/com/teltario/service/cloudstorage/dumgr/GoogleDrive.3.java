package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private GoogleDriveIOTask mCurTask;

    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();

    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();

    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Starts one upload for the task on the single IO executor. Every early exit reports a state
     * and drops the whole group, so a bad task never leaves its group queued.
     */
    private void executeUploadTask(final GoogleDriveIOTask task) {

        final File file = new File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();
        if(DBG){
            Log.d("GoogleDrive.java","executeUploadTask desPath:"+desPath + ", getSrcPath:"+ task.taskInfo.getSrcPath()+", filename:"+task.taskInfo.getFileName());
        }
        // A file shorter than the saved progress cannot be resumed from that offset. It fails with
        // 104, the same as a missing file or an empty destination.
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
        // No error code is set here. The task is reported with state 2 and the group is still
        // removed.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("GoogleDrive.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // Status 1 is set before the AsyncTask is queued, so the task counts as running while it
        // waits on the executor.
        task.setStatus(1,true);
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {

            String copyArgument = "0";
            private volatile int errorCode;
            private volatile String errorString;
            private volatile String folderId;
            // The group token is used as the account name. The account type is fixed to Google.
            Account account = new Account(task.getGroupToken(), "com.google");

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean ret = true;
                Drive googleDrive = null;
                InputStreamContent is = null ;
                ArrayList<File> localFileList = new ArrayList<File>();
                try {
                    googleDrive = createGoogleDriveDevice(task.context, account.name);
                    if(googleDrive!=null){
                        // quota.
                        About about = googleDrive.about().get().execute();
                        long quota = about.getQuotaBytesTotal();
                        long usedQuota= about.getQuotaBytesUsed();
                        if(DBG){
                            Log.d("GoogleDrive.java", "quota"+":"+quota+" used:"+usedQuota);
                        }
                        // Only the bytes not yet uploaded are checked against free quota. For
                        // example, a 10 MB task with 4 MB done needs 6 MB free.
                        if(task.taskInfo.size-task.taskInfo.progress > quota-usedQuota){
                            ret = false;
                            errorCode = 3;
                            errorString = "insufficient storage";
                            Log.e("GoogleDrive.java", "executeUploadTask resume "+errorString );
                            return ret;
                        }
                        String mimeType;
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
                        // The destination path is used as a Drive parent id, not as a folder path.
                        insFile.setParents(Arrays.asList(new ParentReference().setId(desPath)));
                        if (file.isDirectory()) {
                            if (DBG) {
                                Log.d("GoogleDrive.java", "file is directory: " + file.getName());
                            }
                            insFile.setMimeType(mimeType);
                            Exception e = null;
                            com.google.api.services.drive.model.File insertFolder = null;
                            try {
                                insertFolder = googleDrive.files().insert(insFile).execute();
                            } catch (Exception e1) {
                                e = e1;
                            }
                            // Any insert failure is rethrown so the outer catch blocks turn it
                            // into an error code.
                            if (insertFolder == null || e != null) {
                                Log.e("GoogleDrive.java", "uploadOperation - insert folder error: " + file.getPath());
                                throw e;
                            }
                            if (DBG) {
                                Log.d("GoogleDrive.java", "insertFile isdir: " + GoogleFileUtility.isGoogleDirectory(insertFolder) + " insertFile.getId():" + insertFolder.getId());
                            }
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
                            if (task.taskInfo.progress > 0) {
                                // Skipping the saved progress lines the local stream up with the
                                // byte count handed to the uploader below. The two must agree, or
                                // bytes get resent or lost.
                                isBuf.skip(task.taskInfo.progress);
                            }

                            is = new InputStreamContent(mimeType, isBuf);
                            is.setLength(file.length());
                            com.google.api.services.drive.model.File insertFile = null;
                            Drive.Files.Insert insertRequest = googleDrive.files().insert(insFile, is);
                            MediaHttpUploader uploader = insertRequest.getMediaHttpUploader();
                            // Restoring the saved session URL and byte count continues the earlier
                            // resumable upload instead of starting a new file.
                            uploader.setResumableUploadUrl(task.taskInfo.uploadUrl);
                            uploader.setTotalBytesServerReceived(task.taskInfo.progress);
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
                                            final long currentProcess = uploader.getNumBytesUploaded();
                                            final Long[] params = new Long[]{
                                                currentProcess,
                                                task.taskInfo.size
                                            };
                                            publishProgress(params);

                                            // Cancellation can only abort the blocking execute()
                                            // by throwing from the listener. Progress is saved
                                            // first so a later resume restarts from here. The
                                            // IOException maps to 206, but onPostExecute returns
                                            // early for cancelled or paused tasks.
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
                                        case UPLOAD_URL_GENERATED:{
                                            // The session URL is kept on the task info so a retry
                                            // or resume can reuse it.
                                            task.taskInfo.uploadUrl = uploader.getResumableUploadUrl();
                                            if (DBG) {
                                                Log.d("GoogleDrive.java", "UPLOAD_URL_GENERATED url = " + task.taskInfo.uploadUrl);
                                            }
                                            break;
                                        }
                                    }
                                }
                            });

                            // Chunks are 1 MiB (1048576 bytes), a multiple of the 256 KiB unit the
                            // resumable uploader requires. Progress callbacks arrive about once
                            // per chunk.
                            uploader.setChunkSize(1048576);
                            insertFile = insertRequest.execute();
                            long fileSize = file.length();
                            folderId = insertFile.getId();
                            if(DBG){
                                Log.d("GoogleDrive.java","folderId:"+folderId);
                            }
                            // A value of "1" means move rather than copy: the local source is
                            // deleted only after the upload returned.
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
                    errorCode = getErrMsg(e);
                    errorString = e.getMessage();
                } catch (OperationCanceledException e) {
                    ret = false;
                    Log.e("GoogleDrive.java", e.toString());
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
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                return ret;
            }

            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected void onProgressUpdate(Long... params) {
                // Progress from a cancelled or paused task is dropped, so it cannot overwrite the
                // progress saved at cancel time.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = params[0];
                task.taskInfo.progress = curProcess;
                // Progress is always stored, but listeners are notified only after a jump of 1% of
                // the total or 512 KiB. For a 100 MB file the 512 KiB limit fires first. For a 10
                // MB file, 1% (100 KiB) does.
                if (curProcess - lastProcess > 0.01 * params[1] || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, params[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("GoogleDrive.java", "uploadOperation onCancelled");
                // Resetting the counter lets a later resume start with a full set of retries.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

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
                // The reference is cleared first so the task is no longer seen as running,
                // whichever branch follows.
                task.uploadOperation = null;
                // Cancel and pause already set their own state, so nothing more is reported here.
                if (task.isCancel() || task.isPause()) {
                    return;
                } else if (result) {
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setFileId(folderId);
                    // A final progress event of size/size is sent so listeners reach 100% even if
                    // the throttle skipped the last step.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5,true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, folderId);
                    }
                    startNewTask(task);
                } else {
                    // Results 0 and 2 are handled the same way: the error is final and the whole
                    // group is dropped.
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
                        // Any other error is retried. The counter grows on each failure and is
                        // reset on success, final failure or cancel.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("GoogleDrive.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                        // Retries stop after 100 attempts or when the network is down. In that
                        // case the task is failed but its group is not removed here.
                        if (isNetworkConnected(task.context) == false || task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6,true);
                        } else {
                            task.setStatus(6,false);
                            resume(mCurTask.taskInfo.taskId);
                        }
                    }
                    return;
                }
            }
        };

        // Both executors are single-threaded, so only one upload runs at a time and tasks start in
        // submission order.
        task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Runs the next task of the same group, or removes the group once it has no more tasks.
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

    private void removeGroup(final GoogleDriveTaskInfoGroup group) {
        if (DBG){
            Log.d("GoogleDrive.java", "----- [removeGroup] start ------");
            Log.d("GoogleDrive.java", "before mTaskInfoGroupsList.size() = "+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "  group.getId() = "+group.getUuid()+", group.getNetType():"+group.getNetType());
        }
        // Net type 1 groups are held in the Wi-Fi-only list. Removing from the wrong list would
        // leave the group queued.
        if(group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }

        // The database cleanup runs on the add-task executor. Because that executor is
        // single-threaded, the cleanup stays in order with other queued database work while the
        // in-memory lists change at once.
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

    /** Task group of a Google Drive account. */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        // token string
        private String token = null;

        /**
         * The token is stored unchanged and later used as the Google account name for this group's
         * uploads.
         */
        public GoogleDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
