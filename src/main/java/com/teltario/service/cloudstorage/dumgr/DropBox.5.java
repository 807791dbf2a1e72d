package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Dropbox storage backend: turns queued download tasks into local files, reusing cached copies
 * when the server's modified time and, for large files, a stored hash still match.
 */
public class DropBox extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    private DropBoxIOTask mCurTask;

    //for dropbox api
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Handles one download task: validates the destination, creates folders locally, and for files
     * looks up the server's modified time before choosing between cache reuse and a fresh
     * download.
     */
    private void executeDownLoadTask(final DropBoxIOTask task) {
        String copyPath = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("DropBox.java", "executeDownLoadTask copy path : " + copyPath);
        }
        // A null or empty destination fails the task at once and moves on to the next group.
        if (copyPath == null || copyPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        if(isExternalSdcardRemoved(task.context, copyPath)){
            Log.e("DropBox.java","executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        File copyFile = new File(copyPath);
        String folderPath = copyFile.getParent();
        File folderFile = new File(folderPath);
        // Parent folders must exist before either branch creates the target below.
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        // Directories need no transfer; they are only created locally and no server request is
        // made.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("DropBox.java","----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java","  file.exists() = " + copyFile.exists());
                Log.d("DropBox.java","----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if(!copyFile.exists()) {
                boolean isSuccess= copyFile.mkdirs();
                if(DBG)Log.d("DropBox.java","executeDownLoadTask isSuccess:"+isSuccess);
            }else{
                if(DBG)Log.d("DropBox.java","executeDownLoadTask file.exists()");
            }

            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("DropBox.java","----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java","----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // Files first fetch the server's modified time, because the cache lookup is keyed on
            // it.
            task.setStatus(1, true);
            task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                private int errorCode;
                private String errorString;

                //for dropbox api
                String[] tokens = createDropBoxTokenPair(task.getGroupToken());
                AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
                DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    if(DBG) {
                        Log.d("devtest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                    }
                    // Only retries wait 2 s before calling again; the first attempt, with counter
                    // 0, runs at once.
                    if(task.taskInfo.getTryCounter() != 0){
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
                            this.errorCode = 999;
                            return false;
                        } catch (Exception e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
                            this.errorCode = 999;
                            return false;
                        }
                    }
                    try {
                        String srcPath = task.taskInfo.getSrcPath();
                        if(DBG)Log.d("DropBox.java","getModifiedTimeOperation srcPath:"+srcPath);
                        // File limit 1 with list false asks for this entry alone, not its
                        // children.
                        DropboxAPI.Entry entry = dropboxApi.metadata(srcPath, 1, null, false, null);
                        if(DBG) Log.d("DropBox.java","getModifiedTimeOperation 3");
                        if (entry != null) {
                            // Stored as epoch milliseconds in a decimal string. A null entry
                            // leaves the previous time in place and still counts as success.
                            task.taskInfo.setLastModifidTime(RESTUtility.parseDate(entry.modified).getTime() + "");
                        }
                        result = true;
                    } catch (DropboxServerException e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = transformErrorCode(e.error);
                        Log.e("DropBox.java", "DropboxServerException e.error:"+e.error + " errorCode:" + errorCode);
                        this.errorString = e.getMessage();
                    } catch (DropboxUnlinkedException e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = 208;
                        this.errorString = e.getMessage();
                    } catch (DropboxIOException e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = 206;
                        this.errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = 999;
                        this.errorString = e.getMessage();
                    } finally {
                        // Runs on every path, including exceptions, so the per-attempt HTTP client
                        // is always released.
                        session.shutdownHttpClient();
                    }
                    return result;
                }

                @Override
                protected void onCancelled() {
                    Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
                    // Resetting the counter lets a later resume start without the retry delay.
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    // Cleared first so a later pause or cancel does not target a finished
                    // operation.
                    task.getModifiedTimeOperation = null;
                    // A pause or cancel during the lookup drops the result silently.
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                                .getCacheFilePath(task.taskInfo.getSrcPath(),
                                        task.taskInfo.getLastModifidTime(),
                                        task.taskInfo.getStorageType());
                        if (cacheData == null) {
                            Log.d("DropBox.java", "cacheData == null, begin to download");
                            executeDownloadFile(task);
                        } else {
                            if (DBG) {
                                Log.d("DropBox.java","----- [executeDownLoadTask]  getCacheFilePath start ------");
                                Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                                Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                                Log.d("DropBox.java","  cachePath = " + cacheData.cachePath);
                                Log.d("DropBox.java","  time = " + task.taskInfo.getLastModifidTime());
                                if(cacheData.cachePath!=null){
                                    Log.d("DropBox.java","  File exist ="+new File(cacheData.cachePath).exists());
                                }
                                Log.d("DropBox.java","----- [executeDownLoadTask]  getCacheFilePath end ------");
                            }
                            // large files: verify the cached copy's checksum before reusing it
                            if (task.taskInfo.size > 20971520L) {
                                executeDownLoad(task, cacheData);
                            } else {
                                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                                        && new File(cacheData.cachePath).exists()) {
                                    task.taskInfo.cached = true;
                                    executeCopyTask(task, cacheData.cachePath);
                                } else {
                                    executeDownloadFile(task);
                                }
                            }
                        }
                    } else {
                        // Error classes 0 and 2 both fail the task and start the next group; any
                        // other class is retried.
                        if(isRemovedByErrorCode(errorCode) == 0){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }else if(isRemovedByErrorCode(errorCode) == 2){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());

                        }else{//retry
                            // The raised counter makes the next attempt sleep 2 s first.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                            if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            // Retrying stops when the network is down or after more than 100
                            // attempts.
                            if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            } else {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                        }


                    }
                }

            }.executeOnExecutor(mIOTaskExecutor);
        }
    }



    /**
     * Opens a download stream for a file's content starting at byte offset, so an interrupted
     * transfer can continue where it stopped.
     */
    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> dropboxApi, String path, String rev, long offset) throws DropboxException {
        // A leading slash is needed to join with "/files/<access type>": "a/b.txt" becomes
        // "/a/b.txt".
        if (!path.startsWith("/")) {
            path = ("/" + path);
        }
        if(DBG)Log.d("DropBox.java", "getFileStream path:" + path + " offset:" + offset);
        AndroidAuthSession session = dropboxApi.getSession();
        String url = RESTUtility.buildURL(session.getContentServer(), 1, "/files/" + session.getAccessType() + path, new String[]{"rev", rev, "locale", session.getLocale().toString()});
        if(DBG)Log.d("DropBox.java", "getFileStream target:" + url);
        HttpGet req = new HttpGet(url);
        // "bytes=N-" asks for everything from byte N to the end; an offset of 0 requests the whole
        // file.
        req.setHeader("Range", "bytes=" + offset + "-");
        // Signing must come after all headers are set and before execute.
        session.sign(req);
        HttpResponse resp = RESTUtility.execute(session, req);
        return new DropboxAPI.DropboxInputStream(req, resp);
    }



    /**
     * Checks a cached copy of a large file by hashing it and comparing with the hash stored in the
     * cache entry. On a match the cache is copied; otherwise the file is downloaded again.
     */
    private void executeDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                // A missing cache file returns false, which leads to a fresh download.
                if (cacheData.cachePath == null
                        || cacheData.cachePath.length() <= 0
                        || !(new File(cacheData.cachePath).exists())) {
                    return result;
                }
                Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                DigestInputStream md5Stream = null;
                String md5 = null;
                try {
                    // The digest is SHA-512. "md5" only names the variable and the cache field it
                    // is compared with.
                    MessageDigest md = MessageDigest.getInstance("SHA-512");
                    md5Stream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                    // Reads in 256 KiB (262144-byte) chunks.
                    byte[] buffer = new byte[256 * 1024];
                    while (md5Stream.read(buffer) > 0) {
                        // After a cancel the digest covers only part of the file. AsyncTask then
                        // calls onCancelled instead of onPostExecute, so the partial result is
                        // never used.
                        if (isCancelled()) {
                            break;
                        }
                    }
                    byte[] d = md5Stream.getMessageDigest().digest();
                    md5 = byteArrayToHex(d);
                    if(DBG)Log.d("DropBox.java","md5:"+md5);
                } catch (NoSuchAlgorithmException e) {
                    Log.e("DropBox.java", e.toString());
                } catch (IOException e) {
                    Log.e("DropBox.java", e.toString());
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                } finally {
                    try {
                        // md5Stream is still null if the digest or the file could not be opened;
                        // the resulting exception is swallowed here.
                        md5Stream.close();
                    } catch (Exception e) {
                    }
                }
                // A missing or empty stored hash never matches, so the file is downloaded again.
                if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG)Log.d("DropBox.java", "executeDownLoad result:" + result);
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
}
