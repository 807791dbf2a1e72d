package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Google Drive downloads: checks a cached copy first, then does a resumable HTTP download
 * into a temp file. All stages of all tasks go through one single-thread executor.
 */
public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private GoogleDriveIOTask mCurTask;

    /**
     * With one thread, the cache check and download stages of every task run one at a time, in the
     * order they were submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();


    /**
     * Uses the cached file only if its digest matches cacheData.md5. This is false when the cache
     * path is null, empty or missing, when the stored value is empty, or when hashing fails.
     */
    private void executeDownLoad(GoogleDriveIOTask task, final Drive connectClient, final MsgObj msgObj, final CacheData cacheData) {

        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = false;
                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath)).exists())
                {
                    Log.d("GoogleDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);

                    String md5 = null;
                    MessageDigest md;
                    DigestInputStream dis = null;
                    try {
                        // The digest is SHA-512, so cacheData.md5 must hold SHA-512 in the same
                        // hex form that byteArrayToHex produces, or it never matches.
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);

                        int chunkSize = 256 * 1024;
                        {
                            int nRead = -1;
                            byte[] buffer = new byte[chunkSize];
                            // The loop body is empty on purpose: reading through the
                            // DigestInputStream is what feeds the digest. Cancelling stops the
                            // read early.
                            while ((nRead = dis.read(buffer)) > 0 && !isCancelled()) {
                            }

                            byte[] b = dis.getMessageDigest().digest();

                            md5 = byteArrayToHex(b);
                            if (DBG)
                                Log.d("GoogleDrive.java", "md5:" + md5);
                        }

                    } catch (NoSuchAlgorithmException e) {
                        Log.e("GoogleDrive.java", e.toString());
                    } catch (IOException ie) {
                        Log.e("GoogleDrive.java", ie.toString());
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", e.toString());
                    } finally {
                        try {
                            if (dis != null)
                                dis.close();
                        } catch (Exception ec) {

                        }
                        dis = null;
                    }


                    // A null md5, left by a hashing error, never equals the stored value, so any
                    // failure falls through to a fresh download.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        result = true;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG)
                    Log.d("GoogleDrive.java", "executeDownLoad result:" + result);

                task.executeDownloadOperation = null;

                // A task cancelled or paused while hashing starts neither the copy nor the
                // download.
                if(task.isCancel() || task.isPause()) {
                    return;
                }

                if(result) {
                    executeCopyTask(task, cacheData.cachePath);
                }
                else {
                    executeDownloadFile(task, connectClient, msgObj);
                }

            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads task.taskInfo.srcPath into the temp file, resuming from the temp file's current
     * length. On success it moves the file to the destination path.
     */
    private void executeDownloadFile(GoogleDriveIOTask task, final Drive connectClient, final MsgObj msgObj) {

        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("GoogleDrive.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("GoogleDrive.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0, lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = false;

                try {

                    if (DBG)
                        Log.d("GoogleDrive.java", "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" + task.taskInfo.srcPath);

                    if(task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0)
                    {
                        InputStream inputStream = null;
                        // "rw" creates the temp file if it is missing. Any existing length counts
                        // as bytes already downloaded.
                        RandomAccessFile raf = new RandomAccessFile(constTmpFile, "rw");
                        try {
                            long downloadedBytes = raf.length();

                            raf.seek(downloadedBytes);

                            if (DBG)
                                Log.d("GoogleDrive.java", "seek progress:" + downloadedBytes + " task.taskInfo.progress:" + task.taskInfo.progress);

                            // Remaining bytes are shifted into units of 1024 before comparing with
                            // getAvailSpace. For example, 10,485,760 - 2,097,152 = 8,388,608 bytes
                            // left gives 8192.
                            if (((task.taskInfo.size - downloadedBytes) >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                                Log.e("GoogleDrive.java", "executeDownloadFile insufficient storage");
                                // Each failure path below sets its own errorCode. onPostExecute
                                // uses it to choose between dropping the task and retrying.
                                errorCode = 3;
                                errorString = "insufficient storage";

                                return result;
                            }

                            HttpHeaders headers = new HttpHeaders();
                            // An open-ended range asks only for the bytes after what is already on
                            // disk, for example "bytes=2097152-".
                            headers.setRange("bytes=" + downloadedBytes + "-");

                            HttpRequest request = connectClient.getRequestFactory().buildGetRequest(new GenericUrl(task.taskInfo.srcPath));
                            request.setHeaders(headers);

                            HttpResponse httpResponse = request.execute();
                            inputStream = httpResponse.getContent();
                            if(inputStream != null)
                            {
                                int chunkSize = 10*1024;
                                {
                                    byte[] buffer = new byte[chunkSize];
                                    int nRead = 0;

                                    long total = 0;
                                    // Counting starts from the resumed offset, so progress is
                                    // reported against the whole file.
                                    if(downloadedBytes != 0)
                                    {
                                        total = downloadedBytes;
                                    }
                                    while ((nRead = inputStream.read(buffer, 0, buffer.length)) > 0) {

                                        raf.write(buffer, 0, nRead);
                                        total += nRead;

                                        publishProgress(total, task.taskInfo.size);

                                        // Cancel is checked after each chunk is written, so the
                                        // partial temp file stays consistent for a later resume.
                                        if (isCancelled()) {
                                            return result;
                                        }
                                    }

                                    if(DBG)
                                        Log.d("GoogleDrive.java", "nRead:" + nRead + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);

                                    // The stream ended before the expected size, so this is not a
                                    // success. errorCode stays 0 here.
                                    if(nRead == -1 && total < task.taskInfo.size)
                                        return result;

                                    result = true;
                                }
                            }
                            else
                            {
                                if(DBG)
                                    Log.d("GoogleDrive.java", "downloadOperation - inputStream is null");
                            }

                        } finally {
                            if (null != inputStream) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                }
                            }
                            try {
                                raf.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (UserRecoverableAuthIOException e) {

                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 2;
                    errorString = e.getMessage();

                } catch (GoogleJsonResponseException e) {

                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = getErrMsg(e);
                    errorString = e.getMessage();

                } catch (FileNotFoundException e) {

                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();

                } catch (IOException e) {

                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();

                } catch(Exception e)
                {
                    Log.e("GoogleDrive.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();

                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {

                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = progress[0];
                task.taskInfo.progress = curProcess;
                // Progress is also mirrored into mCurTask, which may be a different object from
                // task.
                mCurTask.taskInfo.progress = curProcess;

                // Reports only after an advance of more than 1% of the size or more than 512 KiB,
                // whichever comes first. For a 10,485,760-byte file the 1% step is 104,857 bytes.
                // For a 100 MiB file the 512 KiB step applies.
                if ((curProcess - lastProcess) > progress[1] * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }
    
            @Override
            protected void onCancelled() {
                Log.d("GoogleDrive.java", "downloadOperation onCancelled");
                // A cancelled download starts its retry count over.
                task.taskInfo.setTryCounter(0);

                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("GoogleDrive.java", "  result = " + result);
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }

                task.downloadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {

                    task.taskInfo.setTryCounter(0);
                    // Throttling may have skipped the last steps, so completion is reported
                    // explicitly at full size.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                    File copyPath = new File(task.taskInfo.getDstPath());
                    String parent = copyPath.getParent();
                    File dstdir = new File(parent);
                    // The move needs the destination's parent directory to exist.
                    if (!dstdir.exists()) {
                        dstdir.mkdirs();
                    }

                    executeMoveTask(task, constTmpFile, copyPath);
                } else {

                    // Result 0 ends the task and deletes the temp file, so any later attempt
                    // starts from byte 0.
                    if(isRemovedByErrorCode(errorCode) == 0)
                    {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                        if(DBG)
                            Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                    else if (isRemovedByErrorCode(errorCode) == 2)
                    {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                    else
                    {
                        // Any other result counts as a retryable failure. The counter goes back to
                        // 0 on success, cancel, or a terminal failure.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                        if(DBG)
                            Log.d("GoogleDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                        // retry up to 100 times while the network is available
                        if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {

                            // Passing false here, unlike the terminal branches, keeps the task in
                            // line for the resume call below.
                            task.setStatus(6, false);

                            // The resume uses mCurTask's task id, not the id of the task captured
                            // here.
                            resume(mCurTask.taskInfo.taskId);
                        }
                        else
                        {
                            // If the network is down or the retries are used up, the last error is
                            // recorded and the task ends.
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };

        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

}
