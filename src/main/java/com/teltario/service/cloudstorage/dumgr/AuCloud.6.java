package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Cloud backend for the "com.teltario.account.aucloud" account type. It keeps two lists of task groups
 * (general and Wi-Fi-only) and the task in progress. File moves and copies run on mIOTaskExecutor,
 * and their results are handled on the main thread through AsyncTask callbacks.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private AuCloudIOTask mCurTask;
    private ExecutorService mIOTaskExecutor;

    /**
     * Copies srcFile to dstFile without its multipart trailer, then deletes srcFile. If dstFile
     * already exists, a free name is chosen and the matching entry in the copy list is renamed to
     * match. Status 5 plus startNewTask follows success; status 6 with the error fields follows
     * failure.
     */
    private void executeMoveTask(AuCloudIOTask task, File srcFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            File destFile;
            volatile int errorCode;
            volatile String errorString;

            @Override
            protected Boolean doInBackground(File... files) {
                destFile = files[0];
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    // getNextAvailableFileName is applied again to its own result until no file
                    // exists at that path, so an existing file is never overwritten.
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj[] arrayOfFileObj = task.taskInfo.getCopyfile();
                    if (arrayOfFileObj != null) {
                        for (MsgObj.FileObj localFileObj : arrayOfFileObj) {
                            // Only the entry whose file id matches this task's is renamed; the
                            // array is stored back so the task info holds the new name.
                            if (localFileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG)
                                    Log.d("AuCloud.java", "executeMoveTask equals");
                                localFileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(arrayOfFileObj);
                    }
                }
                // The destination path is recorded before copying, so it points at the renamed
                // target even when the copy fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                if (AuCloud.this.copyAuCloudFile(srcFile, destFile))
                    return true;
                errorCode = 206;
                errorString = "copy error!";
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  oriFilePath = " + srcFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A cancelled or paused task gets no status change or cache entry here; whoever
                // cancelled or paused it owns its state.
                if (task.isCancel() || task.isPause())
                    return;
                if (DBG)
                    Log.d("AuCloud.java", "executeMoveTask result:" + result);
                if (result.booleanValue()) {
                    // This runs before setFileName below, so the cache gets the file name the task
                    // held before the rename.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    AuCloud.this.startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new File[]{dstFile});
    }

    /**
     * Writes every byte of srcFile except the last boundaryLen bytes. That is 2*2 + 2*2 + 27 = 35
     * bytes. Example: a 10,000-byte file read in 8,192-byte chunks writes 8,192, then 1,808 - 35 =
     * 1,773, giving 9,965 bytes. A file shorter than 35 bytes gives an empty dstFile. Returns true
     * once the data is flushed, whatever srcFile.delete() returns. Any exception gives false.
     */
    private boolean copyAuCloudFile(File srcFile, File dstFile) {
        // length of the multipart boundary trailer that is cut off the end of the file
        int boundaryLen = "\r\n".length() * 2 + "--".length() * 2 + "__boundary_au_smart_cloud__".length();
        boolean success = false;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            long len = srcFile.length();
            if (DBG)
                Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + dstFile.length());
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            byte[] buffer = new byte[8192];
            int i = 0;
            long count = 0;
            while ((i = in.read(buffer)) != -1) {
                count += i;
                // Once the running count comes within boundaryLen of the end, only the part of
                // this read before the trailer is written. A later read that lies wholly inside
                // the trailer gives i - diff <= 0 and is skipped.
                if (count + boundaryLen > len) {
                    int diff = (int) (count + boundaryLen - len);
                    if (DBG)
                        Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
                    if (i - diff > 0)
                        out.write(buffer, 0, i - diff);
                } else {
                    out.write(buffer, 0, i);
                }
            }
            out.flush();
            if (DBG)
                Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + dstFile.length());
            boolean isSuccess = srcFile.delete();
            if (DBG)
                Log.d("AuCloud.java", String.format("copyFile isSuccess:%s", new Object[]{Boolean.valueOf(isSuccess)}));
            success = true;
        } catch (IOException localIOException) {
            Log.e("AuCloud.java", String.format("IOException:%s", new Object[]{localIOException.toString()}));
        } catch (Exception e) {
            Log.e("AuCloud.java", String.format("Exception:%s", new Object[]{e.toString()}));
        } finally {
            // Close failures are ignored so the other stream still gets closed and the result
            // stays as set in the try block.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeException) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeException) {
                }
            }
        }
        return success;
    }

    /**
     * Moves the cached file at filePath to the task's destination. It tries a rename first and
     * falls back to a stream copy that reports progress. Error codes set here: 3 for insufficient
     * storage, 104 when a file cannot be opened, 206 for I/O errors, 999 for anything else.
     */
    private void executeCopyTask(AuCloudIOTask task, String filePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            volatile int errorCode;
            volatile String errorString;
            private long curProcess = 0L;
            private long lastProcess = 0L;

            protected Boolean doInBackground(Void... arg0) {
                boolean success = false;
                long srcSize = 0L;
                File sourceFile = new File(filePath);
                File targetFile = new File(task.taskInfo.getDstPath());
                // Source size in KiB, e.g. 5,000,000 bytes >> 10 = 4,882. It is compared with
                // getAvailSpace as is.
                srcSize = sourceFile.length() >> 10;
                long availSize = AuCloud.this.getAvailSpace(task.context, task.taskInfo.dstPath);
                if (srcSize > availSize) {
                    Log.e("AuCloud.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return Boolean.valueOf(success);
                }
                // Same free-name search and copy-list rename as in executeMoveTask, so an existing
                // target is never overwritten.
                if (targetFile.exists()) {
                    targetFile = new File(FileUtility.getNextAvailableFileName(targetFile.getAbsolutePath()));
                    while (targetFile.exists())
                        targetFile = new File(FileUtility.getNextAvailableFileName(targetFile.getAbsolutePath()));
                    Log.d("AuCloud.java", String.format("executeMoveTask dstFile.getName():%s", targetFile.getName()));
                    MsgObj.FileObj[] arrayOfFileObj = task.taskInfo.getCopyfile();
                    if (arrayOfFileObj != null) {
                        for (MsgObj.FileObj localFileObj : arrayOfFileObj) {
                            if (localFileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG)
                                    Log.d("AuCloud.java", "executeMoveTask equals");
                                localFileObj.setFileName(targetFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(arrayOfFileObj);
                    }
                }

                task.taskInfo.setDstPath(targetFile.getAbsolutePath());
                task.taskInfo.setFileName(targetFile.getName());

                // A successful rename returns at once. No progress is published, and the final
                // size/size report in onPostExecute is the only one.
                boolean renameSuccess = sourceFile.renameTo(targetFile);
                if (DBG)
                    Log.d("AuCloud.java", String.format("executeCopyTask renameSuccess:%s", renameSuccess));
                if (renameSuccess)
                    return Boolean.valueOf(true);

                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(sourceFile));
                    out = new BufferedOutputStream(new FileOutputStream(targetFile));
                    byte[] buffer = new byte[4096];
                    int i = 0;
                    long count = 0;
                    long len = sourceFile.length();
                    // isCancelled() is checked after every 4 KB chunk, so a cancel stops the copy
                    // within one buffer.
                    while ((i = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, i);
                        count += i;
                        publishProgress(new Long[]{Long.valueOf(count), Long.valueOf(len)});
                    }
                    out.flush();
                    success = true;
                } catch (FileNotFoundException localFileNotFoundException) {
                    Log.e("AuCloud.java", localFileNotFoundException.toString());
                    errorCode = 104;
                    errorString = localFileNotFoundException.getMessage();
                } catch (IOException localIOException) {
                    Log.e("AuCloud.java", localIOException.toString());
                    errorCode = 206;
                    errorString = localIOException.getMessage();
                } catch (Exception e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception closeException) {
                        }
                    }
                    if (out != null)
                        try {
                            out.close();
                        } catch (Exception closeException) {
                        }
                }
                return success;
            }

            protected void onProgressUpdate(Long[] values) {
                if ((task.isCancel()) || (task.isPause()))
                    return;
                this.curProcess = ((Long) values[0]).longValue();
                if (DBG)
                    Log.d("AuCloud.java", "executeCopyTask curProcess:" + this.curProcess + " values[1]:" + values[1]);
                // The progress is stored on every update, but listeners are only notified past the
                // threshold below.
                task.taskInfo.progress = this.curProcess;
                // report only after 1% of the size or 512 KB have been copied since the last report
                if (this.curProcess - this.lastProcess > ((Long) values[1]).longValue() * 0.01D || this.curProcess - this.lastProcess > 524288L) {
                    // Example: for a 10,485,760-byte file, 1% is about 104,858 bytes, so reports
                    // come that often. From 52,428,800 bytes up, 1% reaches 524,288, and the 512
                    // KB limit decides instead.
                    sendOnTaskProcess(task.taskInfo, values[1].longValue(), this.curProcess);
                    this.lastProcess = this.curProcess;
                }
            }

            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + filePath);
                    Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared before the cancel/pause check so a finished operation is never left on
                // the task.
                task.copyOperation = null;
                if ((task.isCancel()) || (task.isPause()))
                    return;
                if (result.booleanValue()) {
                    // Sends a final size/size report, because the throttled updates may stop short
                    // of 100%, and the rename path sends none.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    AuCloud.this.startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(this.errorCode);
                    task.taskInfo.setErrorMsg(this.errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Posted to the main thread, where the other task callbacks run. Only a current task that is
     * not cancelled, paused or already running is restarted. Its retry counter is reset so it gets
     * a full set of attempts on the new connection.
     */
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            public void run() {
                if (AuCloud.this.mCurTask != null && !AuCloud.this.mCurTask.isCancel() && !AuCloud.this.mCurTask.isPause() && !AuCloud.this.mCurTask.isRunning()) {
                    AuCloud.this.mCurTask.taskInfo.setTryCounter(0);
                    AuCloud.this.executeTask(AuCloud.this.mCurTask, false);
                }
            }
        });
    }

    /**
     * Drops every queued group whose account is no longer signed in. With no accounts of this type
     * signed in, all groups in both lists are dropped. A current task owned by a dropped account
     * is cancelled, and for task type 0 its temporary file is deleted. Each dropped group reports
     * state 2 for its current task before it is removed. Any exception is logged and ends the
     * pass.
     */
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            String[] loginAccounts = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.aucloud");
            int groupSize = mTaskInfoGroupsList.size();
            int wifiGroupSize = mOnlyWifiGroupsList.size();
            if (loginAccounts == null || loginAccounts.length == 0) {
                if (groupSize > 0 || wifiGroupSize > 0) {
                    if (mCurTask != null) {
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempFile.delete();
                            if (DBG)
                                Log.d("AuCloud.java", String.format("isSuccess:%s", isSuccess));
                        }
                    }
                    if (groupSize > 0)
                        for (int i = 0; i < groupSize; i++) {
                            AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    if (wifiGroupSize > 0) {
                        for (int i = 0; i < wifiGroupSize; i++) {
                            AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    }
                }
            } else {
                if (groupSize > 0) {
                    for (int i = 0; i < groupSize; i++) {
                        AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                        String groupAccountName = group.getAccountName();
                        boolean isContains = isContainsAccountName(loginAccounts, groupAccountName);
                        if (isContains) {
                            if (DBG) {
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount contains accountName:%s", new Object[]{groupAccountName}));
                            }
                        } else {
                            if (DBG)
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount not contains, begin to remove %s", new Object[]{groupAccountName}));
                            if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAccountName)) {
                                if (DBG)
                                    Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempFile.delete();
                                    if (DBG)
                                        Log.d("AuCloud.java", String.format("isSuccess:%s", isSuccess));
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    }
                }
                if (wifiGroupSize > 0) {
                    for (int i = 0; i < wifiGroupSize; i++) {
                        AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
                        String groupAccountName = group.getAccountName();
                        boolean isContains = isContainsAccountName(loginAccounts, groupAccountName);
                        if (isContains) {
                            if (DBG) {
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount contains accountName:%s", new Object[]{groupAccountName}));
                            }
                        } else {
                            if (DBG)
                                Log.d("AuCloud.java", String.format("cancelAllTaskByLoginAccount not contains, begin to remove %s", new Object[]{groupAccountName}));
                            if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAccountName)) {
                                if (DBG)
                                    Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempFile.delete();
                                    if (DBG)
                                        Log.d("AuCloud.java", String.format("isSuccess:%s", isSuccess));
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AuCloud.java", String.format("cancelAllTaskByLoginAccount Exception:%s", new Object[]{e.toString()}));
        }
    }

    /**
     * accountName must be non-null, since equals is called on it. Matching is exact and
     * case-sensitive.
     */
    private boolean isContainsAccountName(String[] accountNames, String accountName) {
        for (int i = 0; i < accountNames.length; i++) {
            if (accountName.equals(accountNames[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class, so each group takes the cloud type from its enclosing AuCloud. The token passed
     * at construction is kept for the tasks of that group.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String accountName, String token) {
            super(context, AuCloud.this.getCloudType(), accountName);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }
}
