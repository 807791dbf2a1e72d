package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.BaseApi;
import net.obmevia.aws.api.entity.ApiCookies;

public class AsusWebStorage extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private AsusWebStorageIOTask mCurTask;
    /**
     * A single thread runs every download, upload or move task one after another, so at most one
     * transfer runs at a time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor(); // to execute Task (Download or Upload or Move)

    private void executeDownloadFile(final AsusWebStorageIOTask task, ApiConfig apiCfg) {

        final File constTmpFile;

        // Without a config the task fails at once, and the next group is started so the queue does
        // not stall.
        if (apiCfg == null) {
            Log.e("AsusWebStorage.java", "apiCfg == null");
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AsusWebStorage.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("AsusWebStorage.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        // doInBackground runs on mIOTaskExecutor. onProgressUpdate and onPostExecute run on the
        // main thread, so the task state they change is not touched by the transfer loop.
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private long lastProcess = 0;
            private long curProcess = 0;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... param) {
                boolean result = false;

                String srcPath = task.taskInfo.srcPath;
                String fileName = task.taskInfo.fileName;

                RandomAccessFile randomFile = null;
                HttpURLConnection conn = null;
                InputStream stream = null;

                if (DBG) Log.d("AsusWebStorage.java", "fileName:" + fileName);
                if (DBG) Log.d("AsusWebStorage.java", "srcPath:" + srcPath);

                try {
                    URL httpUrl = new URL(srcPath);
                    conn = (HttpURLConnection) httpUrl.openConnection();

                    randomFile = null;

                    int responseCode;

                    long fileLength = 0;

                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.setRequestMethod("GET");

                    // resume the download after the bytes already in the temp file
                    randomFile = new RandomAccessFile(constTmpFile, "rw");
                    fileLength = randomFile.length();
                    randomFile.seek(fileLength);

                    // The remaining byte count is shifted right by 10 (divided by 1024) before it
                    // is compared with the free space. For example, size 5,242,880 with 1,048,576
                    // already on disk gives 4,194,304 >> 10 = 4096.
                    if (((task.taskInfo.size - fileLength) >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("AsusWebStorage.java", "executeDownloadFile insufficient storage");
                        result = false;
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return result;
                    }

                    ApiCookies cookies = new ApiCookies();
                    String cookiesString = "";
                    cookiesString = "sid="
                            + cookies.getSid()
                            + ";c="
                            + cookies.getC_ClientType()
                            + ";v="
                            + cookies.getV_ClientVersion()
                            + ";x-v="
                            + BaseApi.clientversion
                            + ";EEE_MANU_Maunfactory="
                            + cookies.getEEE_MANU_Maunfactory()
                            + ";EEE_PROD_ProductModal="
                            + cookies.getEEE_PROD_ProductModal()
                            + ";OS_VER="
                            + Build.VERSION.SDK + ";";

                    conn.setRequestProperty("extension-pragma", cookiesString);
                    conn.setRequestProperty("Cookie", cookiesString);

                    if (DBG) Log.d("AsusWebStorage.java", "bytes=" + fileLength + "-");
                    // The server is asked to send only bytes from fileLength onward. The loop
                    // below appends them at the seek position, so a partial temp file kept from an
                    // earlier attempt is continued rather than rewritten.
                    conn.setRequestProperty("Range", "bytes=" + fileLength + "-");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.connect();
                    responseCode = conn.getResponseCode();
                    if (DBG) Log.d("AsusWebStorage.java", "conn status=" + responseCode);
                    // A 200 is accepted only for a zero-size file, where nothing is written. A 200
                    // for a non-empty file falls through to the error branch, because the full
                    // body would duplicate the bytes already in the temp file.
                    if (task.taskInfo.size == 0 && responseCode == HttpURLConnection.HTTP_OK) {
                        result = true;
                        return result;
                    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        stream = conn.getInputStream();
                        result = true;

                        do {
                            if (fileLength == 0) {
                                fileLength = 0;
                            }
                            byte[] buffer = new byte[10240];
                            int offset = 0;
                            while ((offset = stream.read(buffer, 0, buffer.length)) > 0) {
                                randomFile.write(buffer, 0, offset);
                                fileLength += offset;
                                publishProgress(fileLength, task.taskInfo.size);
                                // result is already true here. On cancel, AsyncTask calls
                                // onCancelled instead of onPostExecute, so no move or retry
                                // follows.
                                if (isCancelled()) {
                                    return result;
                                }
                            }
                        } while (false);
                    } else {
                        errorCode = awsErrorConvert(responseCode);
                        errorString = "status :" + responseCode;
                    }
                } catch (IOException e) {

                    Log.e("AsusWebStorage.java", "IOException:" + e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();

                } catch (Exception e) {

                    Log.e("AsusWebStorage.java", "Exception:" + e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();

                } finally {

                    // The stream, file and connection are closed on every path, including the
                    // early insufficient-storage return.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (randomFile != null) {
                        try {
                            randomFile.close();
                        } catch (IOException e) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;
                    // Progress is sent when it has grown by more than 1% of the size or by more
                    // than 524288 bytes since the last send. For a 10,485,760-byte file the 1%
                    // step is about 104,857 bytes. For files above 52,428,800 bytes the 512 KiB
                    // step is reached first.
                    if (((curProcess - lastProcess) > values[1] * 0.01)
                            || ((curProcess - lastProcess) > 524288L)) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                Log.d("AsusWebStorage.java", "executeDownLoadFile result:" + result);
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted start ------");
                if (DBG) Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                if (DBG) Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted end ------");
                task.downloadOperation = null;
                // The parent directory must exist before the temp file is moved to the destination
                // path.
                if (result && !task.isCancel() && !task.isPause()) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File newfile = new File(task.taskInfo.getDstPath());
                    String basePath = newfile.getParent();
                    File dirpath = new File(basePath);
                    if (!dirpath.exists()) {
                        dirpath.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, newfile);
                } else if (!task.isCancel() && !task.isPause()) {
                    do {
                        if (DBG) Log.d("devtest", "executeDownloadFile errorCode:" + errorCode);
                        // A retry happens only while the network is up and the converted code is
                        // 999. The counter allows six retries before the failure is recorded. The
                        // retry restarts mCurTask, which resumes from the bytes already written.
                        if (isNetworkConnected(task.context) && awsErrorConvert(errorCode) == 999) {
                            // retry the current task a limited number of times
                            if (task.taskInfo.tryCounter < 6) {
                                if (DBG) Log.d("devtest", "executeDownloadFile tryCounter:" + task.taskInfo.tryCounter);
                                task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                                if (mCurTask != null) {
                                    if (DBG) Log.d("devtest", "executeDownloadFile try again!");
                                    mCurTask.resume();
                                    executeTask(mCurTask, true);
                                    return;
                                }
                            }
                        }
                        // The counter is reset so that a later manual restart gets a fresh set of
                        // retries.
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);

                        // The temp file is deleted only on a fatal error, so the next attempt
                        // requests from byte 0. On other errors the temp file is kept and the
                        // Range request resumes from its length.
                        if (isFatalError(errorCode)) {
                            boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                            if (DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                    } while (false);
                }
            }

            @Override
            protected void onCancelled(final Boolean result) {
                super.onCancelled(result);
                Log.d("AsusWebStorage.java", "task.downloadOperation Cancelled...");
            }
        }.executeOnExecutor(mIOTaskExecutor);

    }

}
