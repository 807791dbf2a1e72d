package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs an upload (type 1) or a download (type 0); any other type is ignored. If the group is
     * Wi-Fi only and Wi-Fi is down, nothing runs and the status is left unchanged. The user is
     * told only when maybeNotifyUserPolicyNetwork is set. Exceptions are swallowed, so a throw
     * here leaves the task as it was.
     */
    private void executeTask(final SkyDriveIOTask task,
            boolean maybeNotifyUserPolicyNetwork) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeTask] start ------");
            Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("SkyDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("SkyDrive.java", "  netType = " + task.getGroup().getNetType());
            Log.d("SkyDrive.java", "----- [executeTask] end ------");
        }
        try {
            // task type 1 = upload, 0 = download; net type 1 = Wi-Fi only
            if (task.taskInfo.getTaskType() == 1) {
                if (task.getGroup().getNetType() == 1) {
                    boolean bIsWifi = DownloadAndUploadManager.getInstance().isWifiConnected();
                    if (bIsWifi) {
                        executeUploadTask(task);
                    } else {
                        if (maybeNotifyUserPolicyNetwork) {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    boolean bIsWifi = DownloadAndUploadManager.getInstance().isWifiConnected();
                    if (bIsWifi) {
                        executeDownLoadTask(task);
                    } else {
                        if (maybeNotifyUserPolicyNetwork) {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves srcFile to dstFile on the single-thread executor, so it runs in order with copy and
     * hash jobs. A name clash picks a new free name rather than overwriting.
     */
    private void executeMoveTask(SkyDriveIOTask task,
            final File srcFile, final File dstFile){
        new AsyncTask<File, Void, Boolean>(){
            private File destFile;
            private int errorCode;
            private String errorString;
            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                boolean isSuccess = false;
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile
                            .getAbsolutePath()));
                    // getNextAvailableFileName is applied again until the path is free, so several
                    // earlier copies never collide.
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile
                                .getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    if(copyfile!=null){
                        // The copy list entry with this task's file id must carry the renamed
                        // name, or it would still point at the name already taken.
                        for(MsgObj.FileObj entry:copyfile){
                            if(entry.getFileId().equals(task.taskInfo.getFileId())){
                                if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");
                                entry.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }
                // dstPath is set before the rename, so on failure it still names the new target,
                // not the one first asked for.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                isSuccess = srcFile.renameTo(destFile);
                if (DBG) Log.d("SkyDrive.java", "executeMoveTask renameSuccess:"+isSuccess);
                if(!isSuccess){
                    // rename fails across file systems, fall back to copying
                    if (copyFile(srcFile, destFile)){
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  oriFilePath = " + srcFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("SkyDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A cancelled or paused task gets no final status here; whatever set the cancel or
                // pause owns the status.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "executeMoveTask, result:" + result);
                }
                if (result) {
                    // The cache entry is recorded under the final dstPath so a later download with
                    // the same id, time and type can reuse it.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                            task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(),task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    // Status 5 is success and 6 is failure with the code set above; only success
                    // starts the next task.
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor,dstFile);
    }

    /**
     * Puts a cached file at the task's dstPath, first by rename, then by a byte copy with
     * progress. The handle is kept in task.copyOperation so it can be cancelled from outside.
     */
    private void executeCopyTask(final SkyDriveIOTask task, final String cachePath){
        task.copyOperation = new AsyncTask<Void, Long, Boolean>(){
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected Boolean doInBackground(Void... params) {
                // sizes compared in KB
                long size = task.taskInfo.size >> 10;
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (size > availSize) {
                    Log.e("SkyDrive.java", "executeCopyTask insufficient storage");
                    // Error 3 means not enough space; nothing has been written yet.
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File src = new File(cachePath);
                File trg = new File(task.taskInfo.getDstPath());
                File destFile = trg;
                if(trg.exists()){
                    destFile = new File(FileUtility.getNextAvailableFileName(trg
                            .getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile
                                .getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask dstFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    if(copyfile!=null){
                        for(MsgObj.FileObj entry:copyfile){
                            if(entry.getFileId().equals(task.taskInfo.getFileId())){
                                if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");
                                entry.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // The name and path are updated before any I/O, so on failure they point at the
                // chosen target even if it was never written.
                task.taskInfo.setFileName(destFile.getName());
                // A successful rename moves the file out of the cache path, so that cache file no
                // longer exists afterwards.
                boolean isSuccess = src.renameTo(destFile);
                if (DBG) Log.d("SkyDrive.java", "executeCopyTask renameSuccess:"+isSuccess);
                if(isSuccess){
                    return isSuccess;
                }
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try
                {
                    in = new BufferedInputStream(new FileInputStream(src));
                    out = new BufferedOutputStream(new FileOutputStream(destFile));
                    byte[] buf = new byte[4096];
                    int len;
                    // Each progress value is (bytes copied so far, total bytes of the source).
                    long curProcess = 0;
                    long totalSize = src.length();
                    while ((len = in.read(buf)) != -1) {
                        // A cancel stops the loop but still returns true. onPostExecute drops the
                        // result when the task is cancelled or paused.
                        if (isCancelled()) {
                            break;
                        }
                        out.write(buf, 0, len);
                        curProcess += len;
                        publishProgress(curProcess, totalSize);
                    }
                    out.flush();

                    return true;
                } catch (FileNotFoundException fne) {
                    // 104 means a file could not be opened, 206 is an I/O failure during the copy,
                    // 999 is anything else.
                    Log.e("SkyDrive.java", fne.toString());
                    errorCode = 104;
                    errorString = fne.getMessage();
                    return false;
                } catch (IOException ioe) {
                    Log.e("SkyDrive.java", ioe.toString());
                    errorCode = 206;
                    errorString = ioe.getMessage();
                    return false;
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return false;
                } finally {
                    try{
                        if(in != null) {
                            in.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(out != null) {
                            out.close();
                        }
                    } catch(Exception e){
                    }
                }
            }
            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                // Example: for a 100 MB file 1% is about 1,048,576 bytes, so the 512 KB limit
                // fires first, about every 512 KB.
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // report at most every 1% or 512 KB
                if (curProcess - lastProcess > values[1] * 0.01
                        || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  cachePath = " + cachePath);
                    Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // The handle is cleared before the cancel check, so a stopped copy does not leave
                // a stale reference.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    // Always reports size/size on success, because the throttled updates may never
                    // hit 100% and a rename sends no progress at all.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }

            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private void executeDownLoadTask(SkyDriveIOTask task) {
        // tokens must hold the access token at [0], its expiry Date at [1] and the refresh token
        // at [2]; the casts throw otherwise.
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());
        LiveAuthClient auth = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        auth.getSession().setAccessToken((String) tokens[0]);
        auth.getSession().setExpiresIn((Date) tokens[1]);
        auth.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession mSession = auth.getSession();
        final LiveConnectClient mConnectClient = new LiveConnectClient(mSession);

        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeDownLoadTask] ------");
            Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
            Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
            Log.d("SkyDrive.java", "  fileId  =" + task.taskInfo.getFileId());
            Log.d("SkyDrive.java", "  URL  =" + task.taskInfo.getSrcPath());
            Log.d("SkyDrive.java", "  dstpath =" + task.taskInfo.getDstPath());
            Log.d("SkyDrive.java", "  tmppath =" + task.taskInfo.getTmpPath());
            Log.d("SkyDrive.java", "----- [executeDownLoadTask]  ------");

        }

        // A null or empty destination fails the task with 104 and drops its whole group.
        if (task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            // A removed card sends state 2 and drops the group without giving this task a final
            // status.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath())) {
                Log.e("SkyDrive.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
        }
        final File fileD = new File(task.taskInfo.getDstPath());
        String parent = fileD.getParent();
        File parentFile = new File(parent);
        if (!parentFile.exists()) {
            // The mkdirs result is ignored; a missing parent shows up later as an open or rename
            // failure.
            parentFile.mkdirs();
        }
        // Directory tasks only create the local folder and count as done; nothing is transferred.
        if (task.taskInfo.isDirectory()) {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  file.exists() = " + fileD.exists());
                Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if(!fileD.exists()){
                boolean isSuccess = fileD.mkdirs();
                if (DBG) Log.d("SkyDrive.java", "executeDownLoadTask isSuccess:"+isSuccess);
            } else {
                if (DBG) Log.d("SkyDrive.java", "executeDownLoadTask file.exists()");
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            // Status 1 is set before the cancel check, so a task stopped here stays in that state.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // The cache is keyed by file id, last-modified time and storage type. A changed
            // modified time misses the cache and forces a fresh download.
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                    .getCacheFilePath(task.taskInfo.getFileId(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (cacheData == null) {
                Log.d("SkyDrive.java", "cacheData == null, begin to download");
                executeDownloadFile(task, mConnectClient);
            } else {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("SkyDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
                    if (cacheData.cachePath != null) {
                        Log.d("SkyDrive.java", "  File exist =" + (new File(cacheData.cachePath)).exists());
                    }
                    Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // large cached files are verified by hash before reuse
                if(task.taskInfo.size > 20 * 1024 * 1024){
                    // Example: 20 * 1024 * 1024 is 20,971,520 bytes; only larger files are hashed.
                    executeDownLoad(task, mConnectClient, cacheData);
                }else{
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                            && (new File(cacheData.cachePath)).exists()) {
                        // The cached flag is set only for small files taken straight from the
                        // cache. Large files reused after the hash check do not set it.
                        task.taskInfo.cached = true;
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task, mConnectClient);
                    }
                }
            }
        }
    }

    /**
     * Hashes the cached file and reuses it only when the hash equals cacheData.md5; otherwise it
     * downloads again.
     */
    private void executeDownLoad(SkyDriveIOTask task,
            final LiveConnectClient connectClient, final CacheData cacheData){
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && (new File(cacheData.cachePath)).exists()){
                    Log.d("SkyDrive.java", "executeDownLoad cacheData.cachePath:"+cacheData.cachePath);
                    DigestInputStream dis = null;
                    String md5Str = null;
                    try{
                        // The digest is SHA-512 despite the md5 names, so cacheData.md5 must hold
                        // a value made the same way with byteArrayToHex, or it never matches.
                        MessageDigest md = MessageDigest
                                .getInstance("SHA-512");
                        dis = new DigestInputStream(
                                new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buffer = new byte[256 * 1024];
                        // The stream updates the digest as it is read, so the buffer contents are
                        // discarded. Breaking on cancel hashes only part of the file, which then
                        // fails to match.
                        while(dis.read(buffer) > 0){
                            if(isCancelled()){
                                break;
                            }
                        }
                        md = dis.getMessageDigest();
                        byte[] mdBytes = md.digest();
                        md5Str = byteArrayToHex(mdBytes);
                        if (DBG) Log.d("SkyDrive.java", "md5:" + md5Str);
                    } catch(NoSuchAlgorithmException nsae){
                        Log.e("SkyDrive.java", nsae.toString());
                    } catch (IOException i) {
                        Log.e("SkyDrive.java", i.toString());
                    } catch (Exception i) {
                        Log.e("SkyDrive.java", i.toString());
                    }finally{
                        try{
                            if(dis != null) {
                                dis.close();
                            }
                        } catch(Exception e){
                        }
                    }
                    // A missing stored hash, or any error that leaves md5Str null, gives false and
                    // leads to a full download.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0
                            && cacheData.md5.equals(md5Str)){
                        return true;
                    }
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result){
                if(DBG){
                    Log.d("SkyDrive.java", "executeDownLoad result:"+result);
                }
                // The handle is cleared before the cancel check, so a stopped hash does not leave
                // a stale reference.
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if(result){
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, connectClient);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
}
