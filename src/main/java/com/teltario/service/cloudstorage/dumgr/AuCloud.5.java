package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;

public class AuCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private AuCloudIOTask mCurTask;

    private ExecutorService mIOTaskExecutor;

    private void executeDownLoadTask(final AuCloudIOTask task , MsgObj response) {
        String tmpFolderPath = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + tmpFolderPath);
        }
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        }
        // With no destination the task fails with 104, and its whole group is dropped so the next
        // group can start.
        if (tmpFolderPath == null || tmpFolderPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // A removed SD card only sends a state change; the group is skipped without setting an
        // error code.
        if (isExternalSdcardRemoved(task.context, tmpFolderPath)) {
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File tmpFolderFile = new File(tmpFolderPath);
        // dstPath must have a parent directory; otherwise getParent returns null and new
        // File(null) throws.
        String folderPath = tmpFolderFile.getParent();
        File tmpPathFolder = new File(folderPath);
        if (!tmpPathFolder.exists()) {
            tmpPathFolder.mkdirs();
        }

        // Directory entries are only created locally and then completed; nothing is fetched from
        // the server for them.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "  file.exists() = " + tmpFolderFile.exists());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!tmpFolderFile.exists()) {
                tmpFolderFile.mkdir();
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            task.setStatus(1, true);

            // The status is set first, so a cancel or pause raised meanwhile leaves the task in
            // that status without starting I/O.
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // Look for a cached copy of the same server file before downloading
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath( task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (cacheData == null) {
                Log.d("AuCloud.java", "cacheData == null, begin to download");
                executeDownloadFile(task, response);
            } else {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                //file cache > 20M
                if (task.taskInfo.size > 20 * 1024 * 1024) {
                    executeDownLoad(task, response, cacheData);
                } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || new File(cacheData.cachePath).exists() == false) {
                    executeDownloadFile(task, response);
                } else {
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }
    }

    private void executeDownLoad(final AuCloudIOTask task, final MsgObj response, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || new File(cacheData.cachePath).exists() == false) {
                }else{
                    Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);

                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        // Despite the variable name md5, the digest is SHA-512. cacheData.md5 must
                        // hold the same hex form for the cache to be reused.
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)),messageDigest);
                        byte[] buf = new byte [256 * 1024];
                        // A cancel stops reading early, which leaves a partial digest. AsyncTask
                        // then calls onCancelled instead of onPostExecute, so no copy or download
                        // follows.
                        while (dis.read(buf) > 0 ) {
                            if (isCancelled()) {
                                break;
                            }
                        }

                        buf = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(buf);

                        if (DBG) {
                            Log.d("AuCloud.java", "md5:" + md5);
                        }

                        } catch (NoSuchAlgorithmException e) {
                            Log.e("AuCloud.java", e.toString());
                        } catch (IOException e) {
                            Log.e("AuCloud.java", e.toString());
                        } catch (Exception e) {
                            Log.e("AuCloud.java", e.toString());
                        } finally {
                            try {
                                // dis is still null if getInstance or the FileInputStream throws.
                                // The resulting exception is swallowed here.
                                dis.close();
                            } catch (Exception e) {
                            }
                        }
                    // A missing or empty stored hash never matches, so the file is downloaded
                    // again.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "executeDownLoad result:" + result);
                }
                // The reference is cleared before the cancel/pause check, so the task never holds
                // a finished operation.
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, response);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }

    private void executeDownloadFile(final AuCloudIOTask task, MsgObj response) {
        File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                InputStream is = null;
                RandomAccessFile raf = null;
                String METHOD_AUONE_PHOTOAPI_MEDIA_DOWNLOAD = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=";
                String uri = METHOD_AUONE_PHOTOAPI_MEDIA_DOWNLOAD + task.taskInfo.fileId;
                if (DBG) {
                    Log.d("AuCloud.java", "downloadOperation uri:" + uri);
                }
                Map<String, String> headers = new HashMap<String, String>();
                // Each download gets its own connection, which is closed and shut down in the
                // finally block.
                headers.put("Connection", "close");
                headers.put("Content-Type", "text/plain");
                headers.put("Authorization", "Bearer "+task.getGroup().token);
                HttpHelper helper = new HttpHelper();
                try {
                    HttpResponse response = helper.doGet(uri,headers);
                    // Any status other than 200 is mapped through transformDownloadErrorCode
                    // before reporting.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        int errorCode = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java", "download fail, error code:" + errorCode);
                        this.errorCode = transformDownloadErrorCode(errorCode);
                        this.errorString = "exception code:" + this.errorCode;
                        return false;
                    }
                    is = response.getEntity().getContent();
                    if (is == null) {
                        Log.e("AuCloud.java", "download fail, response is null");
                        return false;
                    }
                    raf = new RandomAccessFile(constTmpFile, "rw");
                    // The body starts with a part header; the file size is the second Content-Length in it
                    StringBuffer headerBuf = new StringBuffer();
                    int bufferSize = 4096;
                    byte[]buf = new byte [bufferSize];
                    // The first read must hold the whole part header, including both
                    // Content-Length lines. If the stream is empty, n is -1 and building the
                    // String throws, so the download fails with 999.
                    int n = is.read(buf, 0, bufferSize);
                    headerBuf.append(new String(buf, 0,n));
                    String isString = headerBuf.toString();
                    Log.d("AuCloud.java", "isString: "+isString);
                    int i = isString.indexOf("Content-Length");
                    // Searching from just past the first match finds the second occurrence. With
                    // only one occurrence i2 is -1, and substring(-1) throws, giving 999.
                    int i2 = isString.indexOf("Content-Length", i+("Content-Length:").length());
                    Log.d("AuCloud.java", "i1:"+i+", i2:"+i2);
                    String tmpString = isString.substring(i2);
                    int i3 = tmpString.indexOf("\n");
                    // Takes the text between "Content-Length:" and the end of the line, with i3-1
                    // dropping the '\r'. The digits must follow the colon directly, or parseLong
                    // throws and the download fails with 999.
                    String tmpString2 = tmpString.substring(("Content-Length:").length(), i3-1);
                    Log.d("AuCloud.java", "sizeString: "+tmpString2);
                    long tmpfileSize = Long.parseLong(tmpString2);
                    task.taskInfo.setSize(tmpfileSize);
                    // The shift turns bytes into whole KiB before the space check, e.g. 5,242,880
                    // bytes >> 10 = 5120.
                    if ((tmpfileSize>>10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("AuCloud.java", "executeDownloadFile insufficient storage");
                        this.errorCode = 3;
                        this.errorString = "insufficient storage";
                        return false;
                    }
                    // The part body starts right after the newline that ends the second
                    // Content-Length line; the extra 3 skips that newline and the following "\r\n"
                    // blank line. The String index is used as a byte offset, so the header must be
                    // single-byte characters.
                    int writeindex = i2+i3+3;
                    raf.write(buf, writeindex, n-writeindex);
                    long total = writeindex + 0L;
                    int length = -1;
                    byte[] tmpbuf = new byte[32*1024];
                    while( (length = is.read(tmpbuf,0,tmpbuf.length)) > 0){
                       raf.write(tmpbuf, 0,  length);
                       total += length;
                       // Publishing only while total <= size keeps the reported progress from
                       // passing the file size.
                       if (total <= task.taskInfo.size) {
                          publishProgress(total, task.taskInfo.size);
                       }
                         if (isCancelled()) {
                            break;
                         }
                    }
                } catch (IOException e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    this.errorCode = 206;
                    this.errorString = "IOException";
                    // Any IOException during the request, read or write maps to 206. Every other
                    // exception, including header parsing failures, maps to 999 below.
                    return false;
                } catch (Exception e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    this.errorCode = 999;
                    this.errorString = "Exception";
                    return false;
                } finally {
                    helper.shutDown();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                        }
                    }
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // Notifications are throttled to when progress has grown by more than 1% of the
                // total or more than 512 KiB since the last one. For a 10 MiB file, 1% is about
                // 104,858 bytes, so that limit applies first.
                if ((curProcess - lastProcess) > values[1] * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                // A cancel also resets the retry count.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }


            @Override
            protected void onPostExecute(final Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }

                task.downloadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // A success resets the retry count, so later failures get the full 100 retries
                    // again.
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File constFile = new File(task.taskInfo.getDstPath());
                    String folderPath = constFile.getParent();
                    File tmpPathFolder = new File(folderPath);
                    // The parent of the destination is ensured again here because the move needs
                    // it to exist.
                    if (!tmpPathFolder.exists()) {
                        tmpPathFolder.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, constFile);
                } else if(isRemovedByErrorCode(errorCode) == 0) {
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    boolean isSuccess = ((new File(task.taskInfo.getTmpPath())).delete());
                    if(DBG) Log.d("AuCloud.java", "isSuccess:"+isSuccess);
                    removeGroupAndStartNewOne(task.getGroup());
                } else if(isRemovedByErrorCode(errorCode) == 2) {
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                } else {
                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                    if (DBG) {
                        Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter+" mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                    }
                    // The counter is raised before this check, so at most 100 retries follow the
                    // first attempt, and only while a network is connected.
                    if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                        task.setStatus(6, false);
                        resume(mCurTask.taskInfo.taskId);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }

        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);

    }
}
