package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Runs SkyDrive transfers through the Live Connect client. All background work for one instance
 * goes through a single worker thread. Failures are sorted into permanent, token and retryable
 * groups, and a task is retried at most three times while the network is connected.
 */
public class SkyDrive extends CloudBase {

    /**
     * Debug switch for log.
     */
    private static final boolean DBG = MgrLog.DBG;

    private SkyDriveIOTask mCurTask;
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private void executeDownloadFile(final SkyDriveIOTask task,
            final LiveConnectClient connectClient) {

        // Bytes are written here first. The file is moved to the destination path only after a
        // successful download.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("SkyDrive.java","----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("SkyDrive.java","  time = " + System.currentTimeMillis());
            Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
            Log.d("SkyDrive.java","  fileId = " + task.taskInfo.fileId);
            Log.d("SkyDrive.java","  url = " + task.taskInfo.getSrcPath());
            Log.d("SkyDrive.java","  progress = " + task.taskInfo.getProgress());
            Log.d("SkyDrive.java","  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("SkyDrive.java","----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("SkyDrive.java","executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
                // 999 matches none of the listed codes in isRemovedByErrorCode, so any failure
                // that never sets a code is treated as retryable.
                private int errorCode = 999;
                private String errorMessage = "";
                private long lastprocess = 0;

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    RandomAccessFile finalOutputStream = null;
                    if (DBG)
                        Log.d("SkyDrive.java","downloadOperation doInBackground start");
                    InputStream inputStream = null;
                    try {
                        finalOutputStream = new RandomAccessFile(constTmpFile, "rw");
                        long progress = 0;
                        // While the task has had three tries or fewer, the download resumes from
                        // the current length of the temp file. After that, progress stays 0 and
                        // writing starts at the beginning of the file opened in "rw" mode.
                        if(task.taskInfo.tryCounter <= 3) {
                            // tmp file might not exist
                            progress = finalOutputStream.length();
                            finalOutputStream.seek(progress);
                            if(DBG)
                                Log.d("SkyDrive.java","seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                        }
                        else {
                            if(DBG)
                                Log.d("SkyDrive.java","downloadOperation download from scratch");
                        }

                        // The shift by 10 divides the bytes still needed by 1024 before comparing
                        // them with getAvailSpace. For example, a size of 10,485,760 with
                        // 5,242,880 already on disk gives 5,120.
                        if ((task.taskInfo.size - progress) >> 10 > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                            Log.e("SkyDrive.java","executeDownloadFile insufficient storage");
                            errorCode = 3;
                            errorMessage = "insufficient storage";
                            return Boolean.valueOf(success);
                        }

                        // Passing the offset means only the bytes after the ones already in the
                        // temp file are requested.
                        LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(),
                                progress);
                        if (DBG) {
                            Log.d("SkyDrive.java", "operation.getContentLength() : "
                                    + operation.getContentLength());
                        }
                        inputStream = operation.getStream();
                        if(inputStream != null) {
                            long total = 0;
                            // The count starts at the resumed length, so reported progress covers
                            // the whole file rather than only this run.
                            if(progress != 0) {
                                total = progress;
                            }
                            try {
                                byte[] b1 = new byte[10240];
                                int nRead = 0;
                                boolean cancelled = false;
                                while ((nRead = inputStream.read(b1, 0, b1.length)) != -1) {
                                    finalOutputStream.write(b1, 0, nRead);
                                    total += nRead;
                                    this.publishProgress(total, task.taskInfo.size);

                                    // Cancellation is checked only after a chunk has been written.
                                    // The chunk stays in the temp file, and a later run resumes
                                    // after it.
                                    if (isCancelled()) {
                                        cancelled = true;
                                        break;
                                    }
                                }
                                // a cancelled download is reported as not completed
                                if (cancelled) {
                                    // A cancelled run returns false even though some bytes were
                                    // written. The temp file is kept for the next resume.
                                    return Boolean.valueOf(false);
                                }
                                if(DBG)
                                    Log.d("SkyDrive.java","nRead:" + nRead + " task.taskInfo.progress:" +
                                            task.taskInfo.progress + " task.taskInfo.size:" +
                                            task.taskInfo.size + ",total:" + total);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (Exception ignore) {
                                }
                                try {
                                    finalOutputStream.close();
                                } catch (Exception ignore) {
                                }
                            }
                            // Success is set only after the stream reaches end of input. The byte
                            // count is not compared with taskInfo.size.
                            success = true;
                        }
                        else {
                            if(DBG)
                                Log.d("SkyDrive.java","downloadOperation - inputStream is null");
                        }
                    } catch (LiveOperationException e) {
                        Log.e("SkyDrive.java",e.toString());
                        errorMessage = e.getMessage();
                        try {
                            // The exception message is read as JSON. If it does not parse, the
                            // code becomes 206, which is retried, and the raw message is kept. If
                            // it parses but has no "error" key, the code stays 999.
                            JSONObject operationResult = new JSONObject(e.getMessage());
                            if (operationResult.has("error")) {
                                JSONObject errorObj = operationResult.optJSONObject("error");
                                if(DBG)
                                    Log.d("SkyDrive.java","downloadOperation error:" + errorObj);
                                if(errorObj != null) {
                                    errorMessage = errorObj.optString("message");
                                    String errorCodeString = errorObj.optString("code");
                                    if(DBG)
                                        Log.d("SkyDrive.java","downloadOperation code:" + errorCodeString +
                                            " message:" + errorMessage);
                                    errorCode = transformErrorCode(errorCodeString);
                                }
                                else {
                                    if(DBG)
                                        Log.d("SkyDrive.java","downloadOperation error == null");
                                }
                            }
                        } catch (Exception e1) {
                                errorCode = 206;
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("SkyDrive.java",e.toString());
                        errorCode = 201;
                        errorMessage = e.getMessage();
                    } catch (IOException e) {
                        Log.e("SkyDrive.java",e.toString());
                        errorCode = 206;
                        errorMessage = e.getMessage();
                    } catch (Exception e) {
                        Log.e("SkyDrive.java",e.toString());
                        errorCode = 999;
                        errorMessage = e.getMessage();
                    }
                    finally {
                        if(inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ingore) {
                            }
                        }
                        if(finalOutputStream != null) {
                            try {
                                finalOutputStream.close();
                            } catch (Exception ingore) {
                            }
                        }
                    }
                    if (DBG)
                        Log.d("SkyDrive.java","downloadOperation doInBackground return at " + System.currentTimeMillis());
                    return Boolean.valueOf(success);
                }

                @Override
                protected void onCancelled(Boolean result) {
                    Log.d("SkyDrive.java","downloadOperation onCancelled at " + System.currentTimeMillis());
                    // Resetting the counter on cancel means the next start takes the resume
                    // branch, whatever earlier failures had counted.
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled(result);
                }

                @Override
                protected void onProgressUpdate(Long... value) {
                    // Progress from a paused or cancelled task is dropped, so it is neither stored
                    // nor sent.
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }

                    long progress = value[0];
                    long size = value[1];

                    task.taskInfo.progress = progress;
                    // The value is stored on both this task and mCurTask. The retry path later
                    // resumes by mCurTask's id.
                    mCurTask.taskInfo.progress = progress;

                    // A report is sent when progress has grown by more than 1% of the size or by
                    // more than 512 KiB since the last report. For 104,857,600 bytes, 1% is
                    // 1,048,576, so the 512 KiB limit (524,288) decides.
                    if (progress - lastprocess > (size * 0.01)
                            || progress - lastprocess > 512 * 1024) {
                        sendOnTaskProcess(task.taskInfo, (double) size, progress);
                        lastprocess = progress;
                    }
                    super.onProgressUpdate(value);
                }

                @Override
                protected void onPostExecute(Boolean result) {

                    if (DBG) Log.d("SkyDrive.java","downloadOperation onPostExecute result = " + result);
                    // The handle is cleared before the pause and cancel checks, so it never points
                    // at a finished operation.
                    task.downloadOperation = null;
                    // A paused or cancelled task gets no status change here, and its temp file is
                    // left for a resume.
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        if (DBG) {
                            Log.d("SkyDrive.java","----- [executeDownLoadTask] onDownloadCompleted start ------");
                            Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                            Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                            Log.d("SkyDrive.java","----- [executeDownLoadTask] onDownloadCompleted end ------");
                        }
                        task.taskInfo.setTryCounter(0);
                        // A final 100% report is sent because the throttle above may have skipped
                        // the last chunk.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        File dstFile = new File(task.taskInfo.getDstPath());

                        // If the parent folder doesn't exist, create the parent folder.
                        String parentPath = dstFile.getParent();
                        File parentFolder = new File(parentPath);
                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs();
                        }
                        // The move happens only after the destination's parent folders exist.
                        executeMoveTask(task, constTmpFile, dstFile);
                    }
                    else {
                        if (DBG){
                            Log.d("SkyDrive.java","----- [executeDownloadFile] onDownloadFailed start ------");
                            Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                            Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                            Log.d("SkyDrive.java","  fileId = " + task.taskInfo.getFileId());
                            Log.d("SkyDrive.java","  errorcode = " + errorCode);
                            Log.d("SkyDrive.java","  errorMsg = " + errorMessage);
                            Log.d("SkyDrive.java","----- [executeDownloadFile] onDownloadFailed end ------");
                        }
                        // Code class 0 is permanent. The task fails for good, the partial temp
                        // file is deleted so a later attempt cannot resume from it, and the group
                        // is dropped.
                        if(isRemovedByErrorCode(errorCode) == 0)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                            if(DBG)
                                Log.d("SkyDrive.java","isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else if(isRemovedByErrorCode(errorCode) == 2)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else
                        {
                            // Any other code counts as a try. The task is resumed only while
                            // connected and within three tries, and otherwise ends with its error.
                            // The temp file is kept either way.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if(DBG)
                                Log.d("SkyDrive.java","downloadOperation tryCounter:" + task.taskInfo.tryCounter +
                                    " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3)
                            {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                            else
                            {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
        };
        // The executor has one thread, so downloads and upload quota checks run one at a time in
        // the order they were submitted. A task queued behind a long download waits for that
        // download to finish.
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Returns 0 when the task should fail and be removed, 2 for a token failure, and 1 when it may
     * be retried. Code 205 and every unlisted code, including 999 and 206, give 1.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("SkyDrive.java","isRemovedByErrorCode errorCode:" + errorCode);
        switch (errorCode) {
        case 3:
        case 5:
        case 105:
        case 108:
        case 201:
        case 202:
        case 203:
        case 209:
        case 6009:
            //remove files immediately
            return 0;
        case 2:
            // token problem: fail the task and remove its group
            return 2;
        case 205:
            return 1;
        default:
          return 1;
        }
    }

    /**
     * The check is "literal".endsWith(code), so it matches when the given code is the whole
     * literal or a suffix of it. The first literal that fits wins. For example, "token_missing"
     * gives 2, while "_missing" gives 5 from request_parameter_missing. Anything else gives 999.
     */
    private int transformErrorCode(String errCodeString) {
        Log.d("SkyDrive.java","transformErrorCode errorCode:" + errCodeString);
        if("request_url_invalid".endsWith(errCodeString)) {
            return 5;
        }
        else if("request_parameter_invalid".endsWith(errCodeString)) {
            return 5;
        }
        else if("request_parameter_missing".endsWith(errCodeString)) {
            return 5;
        }
        else if("request_token_missing".endsWith(errCodeString)) {
            return 2;
        }
        else if("resource_not_found".endsWith(errCodeString)) {
            return 201;
        }
        else if("resource_already_exists".endsWith(errCodeString)) {
            return 105;
        }
        else if("user_forbidden".endsWith(errCodeString)) {
            return 108;
        }
        else {
            return 999;
        }
    }

    /**
     * Builds a Live Connect session from the group's stored tokens and checks the remote quota
     * before handing the task to executeUploadFile.
     */
    private void executeUploadTask(final SkyDriveIOTask task){
        Object[] skyDriveData = createSkyDriveTokens(task.getGroupToken());
        // Without tokens the task fails at once with code 4 and its group is removed, with no
        // retry.
        if(skyDriveData == null)
        {
            Log.e("SkyDrive.java","  tokens= " +  skyDriveData);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        final LiveAuthClient client = new LiveAuthClient(task.context, "YOUR_CLIENT_ID");
        client.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        // The token array must hold the access token String, the expiry Date and the refresh token
        // String, in that order. Otherwise these casts throw.
        String accessToken = (String)skyDriveData[0];
        Date accessExpire = (Date)skyDriveData[1];
        String refreshToken = (String)skyDriveData[2];
        client.getSession().setAccessToken(accessToken);
        client.getSession().setExpiresIn(accessExpire);
        client.getSession().setRefreshToken(refreshToken);
        final LiveConnectSession session = client.getSession();
        final LiveConnectClient connectClient = new LiveConnectClient(session);
        task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";
            @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        JSONObject operationResult = connectClient.get("/me/skydrive/quota").getResult();
                        if(DBG)
                            Log.d("SkyDrive.java","executeUploadOperation operationResult:" + operationResult);
                        // The service's error code is converted only for the log line. errorCode
                        // stays 999, so this case is handled as retryable.
                        if (operationResult.has("error"))
                        {
                            JSONObject errorObj = operationResult.optJSONObject("error");
                            errorMessage = errorObj.optString("message");
                            String errCodeString = errorObj.optString("code");
                            Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + transformErrorCode(errCodeString));
                        }
                        else
                        {
                            SkyDriveFile file = SkyDriveFile.create(operationResult);
                            long skyDriveQuota = file.getQuota();
                            long availableSpace = file.getAvailable();
                            if(DBG) Log.d("SkyDrive.java","quota:" + skyDriveQuota + " availableSpace:" + availableSpace);
                            // The bytes left to send are size minus progress. For example, a size
                            // of 10,000,000 with 4,000,000 sent needs 6,000,000 available.
                            if ((task.taskInfo.size - task.taskInfo.progress) > availableSpace) {
                                Log.e("SkyDrive.java","executeUploadTask resume insufficient storage");
                                errorCode = 3;
                                errorMessage = "insufficient storage";
                                return Boolean.valueOf(false);
                            }
                            success = true;
                        }
                    } catch (LiveOperationException e) {
                        e.printStackTrace();
                        errorMessage = "LiveOperationException";
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "Exception";
                    }

                    return Boolean.valueOf(success);
            }

            @Override
                protected void onPostExecute(Boolean result) {
                    if(DBG)
                        Log.d("SkyDrive.java","executeUploadTask result:" + result);
                    task.executeUploadOperation = null;
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        executeUploadFile(task, connectClient);
                    } else {
                        // Unlike the download path, a permanent failure here deletes no temp file.
                        if(isRemovedByErrorCode(errorCode) == 0)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else if(isRemovedByErrorCode(errorCode) == 2)
                        {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else
                        {
                            // Retries follow the same rule as downloads: at most three tries, and
                            // only while the network is connected.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if(DBG)
                                Log.d("SkyDrive.java","executeUploadTask tryCounter:" + task.taskInfo.tryCounter +
                                    " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3)
                            {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                            else
                            {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
        };
        task.executeUploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

}
