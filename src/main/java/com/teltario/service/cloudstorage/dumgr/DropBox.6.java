package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads from Dropbox into a temp file that survives pauses, then moves it to the destination;
 * all I/O steps share one single-thread executor.
 */
public class DropBox extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    public static  String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static  String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * Download and move AsyncTasks are both submitted here, so they run one at a time in
     * submission order.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private DropBoxIOTask  mCurTask;

    /**
     * Resumes into the task's temp path. Failures are sorted by isRemovedByErrorCode into
     * fail-and-delete, fail-and-keep, or retry.
     */
    private void executeDownloadFile(final DropBoxIOTask task) {
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------" );
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  progress = " + task.taskInfo.getProgress());
            Log.d("DropBox.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------" );
        }
        Log.d("DropBox.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;

            // These fields are set when the AsyncTask is built, on the calling thread. Each
            // download gets its own session, which is shut down in the finally block.
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected void onProgressUpdate(Long... values) {
                // Updates that arrive after a pause or cancel are dropped so they cannot overwrite
                // the stored progress.
                if(task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;

                // report at most every 1% of the size or every 512 KB
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    // Example: a 10,000,000-byte file reports about every 100,000 bytes. Above
                    // 52,428,800 bytes, the 524,288-byte limit is the smaller one and takes over.
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }

            };

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                DropboxAPI.DropboxInputStream inputStream = null;
                RandomAccessFile file = null;
                try {
                    // Mode "rw" creates the file if it is missing and keeps existing bytes, so the
                    // download can resume.
                    file = new RandomAccessFile(constTmpFile, "rw");
                    // resume from what is already in the temp file
                    long fileSum = file.length();
                    file.seek(fileSum);

                    // Progress counts the whole file, including bytes written by earlier attempts.
                    long total = fileSum;
                    if (DBG) Log.d("DropBox.java", "seek progress:" + total + " task.taskInfo.progress:" + task.taskInfo.progress);
                    // Shifting by 10 turns the remaining bytes into KB; for example, 5,242,880
                    // bytes gives 5120. getAvailSpace's result is compared as KB. If size is below
                    // total, the difference is negative and the check passes.
                    if ((task.taskInfo.size - total) >> 10 > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                        // Same value transformErrorCode gives for 507. It lands in the
                        // fail-and-delete group.
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return result;
                    }
                    // The offset is the byte count already on disk, so only the remainder is
                    // requested.
                    inputStream = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, fileSum);
                    if (inputStream != null) {
                        long nRead = 0;
                        if (fileSum == 0) total = 0;
                        byte[] data = new byte[1024 * 20];

                        while (true) {
                            nRead = inputStream.read(data, 0, 1024 * 20);
                            if (nRead == -1) break;
                            file.write(data, 0, (int) nRead);

                            total += nRead;
                            publishProgress(new Long[] {total, task.taskInfo.size});
                            // Checked after each chunk. On cancel, onCancelled runs instead of
                            // onPostExecute, and the partial temp file is kept.
                            if (isCancelled()) return result;
                        }
                        if (DBG) Log.d("DropBox.java", "nRead:" + nRead + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);
                        // A short stream returns false with errorCode still 0. A null stream does
                        // the same, and 0 falls into the retry group.
                        if (nRead == -1 && total < task.taskInfo.size) {
                            return result;
                        }

                        result = true;
                    } else {
                        if (DBG) Log.d("DropBox.java", "downloadOperation - inputStream is null");
                    }
                }catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch(DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 208;
                    errorString = e.getMessage();
                }catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch(Exception e) {}
                    try {
                        if(file != null) {
                            file.close();
                        }
                    } catch(Exception e) {}
                    session.shutdownHttpClient();
                }
                return result;
            }

            @Override
            protected void onCancelled() {
                Log.d("DropBox.java", "downloadOperation  onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted start ------" );
                    Log.d("DropBox.java", "  result = " + result);
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted end ------" );
                }
                // Cleared before the pause check, so a paused task never keeps a finished
                // operation.
                task.downloadOperation = null;
                if(task.isCancel() || task.isPause()) return;
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    // Forces a final 100% report in case the throttle skipped the last update.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    String parentPath = dstFile.getParent();
                    // The parent folder must exist before the rename or copy.
                    File file = new File(parentPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, dstFile);
                } else {
                    // Result 0 deletes the temp file, so the next attempt starts from zero. Result
                    // 2 fails the task but keeps the temp file.
                    if(isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                        if (DBG) Log.d("DropBox.java", "isSuccess:" + isSuccess);

                        removeGroupAndStartNewOne(task.getGroup());
                    }else if(isRemovedByErrorCode(errorCode) == 2){
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                    else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        Log.d("DropBox.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter+ " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        // The counter is raised first, so the 101st consecutive failure stops
                        // retrying. A lost network stops at once.
                        if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        } else {
                            // The retry resumes mCurTask's id, not this task's id.
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        }

                    }
                }
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    /**
     * Returns 0 for 5, 201, 202, 203, 3 and 209, and 2 for 2. Every other code returns 1,
     * including 0, 205, 206, 208 and 999.
     */
    private int isRemovedByErrorCode(int errorCode){
        Log.d("DropBox.java", "isRemovedByErrorCode errorCode:"+errorCode);
        int ret;
        switch(errorCode){
            case 5:
            case 201:
            case 202:
            case 203:
            case 3:
            case 209:
                ret = 0;
                break;
            case 2:
                ret = 2;
                break;
            case 205:
                ret = 1;
                break;

            default:
                ret = 1;
                break;

        }
        return ret;
    }

    /**
     * Maps the HTTP status of a DropboxServerException. Several statuses share a code: 302 and 404
     * give 201, 400 and 411 give 5, 406 and 409 give 203, 500–503 give 205. Unknown statuses give
     * 999, which is retried.
     */
    private int transformErrorCode(int statusCode) {
        Log.d("DropBox.java", "transformErrorCode errorCode:" + statusCode);
        int errorCode;
        switch (statusCode) {
            case 400:
                errorCode = 5;
                break;

            case 401:
                errorCode = 2;
                break;

            case 403:
                errorCode = 209;
                break;

            case 404:
                errorCode = 201;
                break;

            case 405:
                errorCode = 202;
                break;

            case 406:
                errorCode = 203;
                break;

            case 500:
            case 501:
            case 502:
            case 503:
                errorCode = 205;
                break;

            case 302:
                errorCode = 201;
                break;

            case 507:
                errorCode = 3;
                break;

            case 411:
                errorCode = 5;
                break;

            case 206:
                errorCode = 0;
                break;

            case 409:
                errorCode = 203;
                break;
            default:
                errorCode = 999;
                break;
        }
        return errorCode;
    }

    /**
     * Moves the finished temp file to the target without overwriting an existing file.
     */
    private void executeMoveTask(final DropBoxIOTask task, final File oriFile, final File targetFile) {
        new AsyncTask<File, Void, Boolean>() {
            private int errorCode;
            private String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... file) {
                destFile = file[0];
                boolean isSuccess = false;
                // Keeps asking for the next free name until none exists. Copy-list entries for
                // this source get the new name; they are matched by fileId, or by fullPath when
                // fileId is empty.
                if(destFile.exists()){
                    // pick a free name and update the matching entries of the copy list
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    if(DBG)
                        Log.d("DropBox.java", "executeMoveTask task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
                    MsgObj.FileObj[] fileObjs = task.taskInfo.getCopyfile();
                    if(fileObjs != null){
                        for(MsgObj.FileObj fileObj:fileObjs){
                            if(DBG)
                                Log.d("DropBox.java", "executeMoveTask fileObj.getFileId():"+fileObj.getFileId()+"");
                            if(fileObj.getFileId() == null || fileObj.getFileId().length() == 0){
                                if(fileObj.getFullPath().equals(task.taskInfo.getSrcPath())){
                                    if(DBG)
                                        Log.d("DropBox.java", "executeMoveTask fullPath equals");
                                    fileObj.setFileName(destFile.getName());
                                }
                            }else if(fileObj.getFileId().equals(task.taskInfo.getSrcPath())){
                                if(DBG)
                                    Log.d("DropBox.java", "executeMoveTask fileId equals");
                                fileObj.setFileName(destFile.getName());
                            }

                        }
                        task.taskInfo.setCopyfile(fileObjs);
                    }
                }
                // Set before the rename, so dstPath holds the final name even if the move fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // renameTo can fail, for example across filesystems, so copyFile is the fallback.
                isSuccess = oriFile.renameTo(destFile);
                if (DBG) Log.d("DropBox.java", "executeMoveTask renameSuccess:" + isSuccess);
                if (!isSuccess) {
                    if (copyFile(oriFile, destFile)) {
                        return true;
                    } else {
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if(destFile != null)
                        Log.d("DropBox.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "  task.isCancel():"+task.isCancel()+" task.isPause():"+task.isPause());
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                if(task.isCancel() || task.isPause()) return;
                if(DBG)
                    Log.d("DropBox.java", " executeMoveTask, result:"+result);
                if (result) {

                    // The cache gets the file name held before the next line replaces it with the
                    // final name.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getSrcPath(), task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    // Status 5 marks success; the next task starts only on this path.
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    // A failed move sets status 6 but does not remove the group or start another
                    // task.
                    task.setStatus(6, true);
                }

            }
        }.executeOnExecutor(mIOTaskExecutor, targetFile);
    }


}
