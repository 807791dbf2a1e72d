package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Download handling for the web storage backend. All background steps here run on one
 * single-thread executor, so they never overlap and run in the order they were queued.
 */
public class AsusWebStorage extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    /**
     * A single worker thread means a queued lookup or hash check waits for earlier ones to finish,
     * including any retry back-off sleep.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private AsusWebStorageIOTask mCurTask;

    /**
     * Checks run in a fixed order: an empty destination fails with error 104, then a removed SD
     * card aborts, then the parent folder is created. After that, folders finish at once and files
     * go through a server lookup before any cache check or download.
     */
    private void executeDownLoadTask(final AsusWebStorageIOTask task) {
        String dstPath = task.taskInfo.getDstPath();
        Log.d("AsusWebStorage.java", "executeDownLoadTask DstPath : " + dstPath + " filename:" + task.taskInfo.getFileName());

        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            if (isExternalSdcardRemoved(task.context, dstPath) == true) {
                Log.e("AsusWebStorage.java", "executeDownLoadTask, external sdcard is Removed!");
                // No error code is set here; only state 2 is reported before the group is dropped.
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }

            final File file = new File(dstPath);
            String path = file.getParent();
            File f = new File(path);
            if (!f.exists()) {
                // The mkdirs result is ignored, so a failure here only shows up later when the
                // file is written.
                f.mkdirs();
            }

            if (task.taskInfo.isDirectory) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "  file.exists() = " + file.exists());
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!file.exists()) {
                    boolean isSuccess = file.mkdirs();
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                } else {
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "executeDownLoadTask file.exists()");
                    }
                }
                // Folders need no network step; status 5 is set right after the directory is made
                // or found to exist.
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if (DBG){
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
                if (apiCfg == null) {
                    Log.e("AsusWebStorage.java", "apiCfg == null");
                    task.taskInfo.setErrorCode(4);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                } else {
                    // Status 1 is set before the lookup is queued, so the task shows as active
                    // while it waits behind other executor work.
                    task.setStatus(1, true);
                    task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                        private int errorCode;
                        private String errorString;

                        @Override
                        protected Boolean doInBackground(Void... params) {

                            if (DBG) {
                                Log.d("ganxintest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                            }

                            // Back off before retrying
                            if (task.taskInfo.getTryCounter() != 0) {
                                try {
                                    // Linear back-off of tryCounter times 2000 ms. For example, a
                                    // counter of 3 sleeps 6 s. Retries stop once the counter
                                    // reaches 6, so the longest sleep is 12 s. A counter of 0 does
                                    // not sleep.
                                    Thread.sleep(task.taskInfo.getTryCounter() * 2000);
                                } catch (InterruptedException e) {
                                    Log.e("AsusWebStorage.java", "getModifiedTimeOperation error:" + e.toString());
                                    errorCode = 999;
                                    return false;
                                } catch (Exception e) {
                                    Log.e("AsusWebStorage.java", "getModifiedTimeOperation Exception error:" + e.toString());
                                    errorCode = 999;
                                    return false;
                                }
                            }

                            boolean result = false;
                            String lastModify = null;

                            String data = "<getentryinfo>" +
                                    "<token>" + apiCfg.token + "</token>" +
                                    "<isfolder>" + task.taskInfo.isDirectory + "</isfolder>" +
                                    "<entryid>" + task.taskInfo.fileId + "</entryid>" +
                                    "</getentryinfo>";
                            HttpHelper httpHelper = new HttpHelper();
                            try {
                                HttpResponse resp = httpHelper.doPost("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/", data);
                                // A non-200 reply returns before the stored last-modified time is
                                // updated. The finally block still shuts the helper down.
                                if (resp.getStatusLine().getStatusCode() == 200) {
                                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder builder = factory.newDocumentBuilder();
                                    Document doc = builder.parse(resp.getEntity().getContent());
                                    Element root = doc.getDocumentElement();
                                    NodeList nodeStatus = root.getElementsByTagName("status");
                                    // Anything other than exactly one status element, or a status
                                    // other than "0", leaves result false with errorCode still 0.
                                    if (nodeStatus.getLength() == 1) {
                                        Node node = nodeStatus.item(0);
                                        String status = node.getTextContent();
                                        if (status.equals("0")) {
                                            String name = root.getElementsByTagName("display").item(0).getTextContent();
                                            name = new String(Base64.decodeFast(name), "UTF8");
                                            // The lastwritetime element is preferred. Only when it
                                            // is absent is the value cut out of the attribute
                                            // text.
                                            if (root.getElementsByTagName("lastwritetime").item(0) != null) {
                                                lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                                            } else {
                                                // Fall back to the time embedded in the attribute text, plain or URL-encoded
                                                String ATTRIBUTE = root.getElementsByTagName("attribute").item(0).getTextContent();
                                                String startTag = null;
                                                int start = -1;
                                                int end = -1;
                                                if (DBG) {
                                                   Log.d("AsusWebStorage.java", "ATTRIBUTE: " + ATTRIBUTE);
                                                }
                                                // The plain tag is checked before the URL-encoded
                                                // one, and the start and end tags are found
                                                // independently. For example, with
                                                // "<lastwritetime>123</lastwritetime>", start is 0
                                                // and the tag is 15 chars long, so substring(15, 18)
                                                // gives "123".
                                                if (ATTRIBUTE.contains("<lastwritetime>")) {
                                                    start = ATTRIBUTE.indexOf("<lastwritetime>");
                                                    startTag = "<lastwritetime>";
                                                } else if (ATTRIBUTE.contains("%3Clastwritetime%3E")) {
                                                    start = ATTRIBUTE.indexOf("%3Clastwritetime%3E");
                                                    startTag = "%3Clastwritetime%3E";
                                                }

                                                if (ATTRIBUTE.contains("</lastwritetime>")) {
                                                    end = ATTRIBUTE.indexOf("</lastwritetime>");
                                                } else if (ATTRIBUTE.contains("%3C%2Flastwritetime%3E")) {
                                                    end = ATTRIBUTE.indexOf("%3C%2Flastwritetime%3E");
                                                }

                                                // If either tag is missing, lastModify stays null
                                                // but result is still true, so the cache lookup runs
                                                // with a null time.
                                                if ((start != -1) && (end != -1)) {
                                                    lastModify = ATTRIBUTE.substring(start + startTag.length(), end);
                                                }
                                            }

                                            Log.d("AsusWebStorage.java", "lastModify: " + lastModify);
                                            result = true;
                                        }
                                    }
                                } else {
                                    errorCode = awsErrorConvert(resp.getStatusLine().getStatusCode());
                                    return false;
                                }
                            } catch (Exception ex) {
                                errorCode = 999;
                                errorString = ex.getMessage();
                            } finally {
                                httpHelper.shutDown();
                            }
                            // This runs for both success and exceptions, so a failed lookup can
                            // overwrite the stored time with null.
                            task.taskInfo.setLastModifidTime(lastModify);
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // The reference is cleared before the cancel/pause check, so a paused
                            // task does not keep a finished lookup. The lookup result is dropped
                            // in that case.
                            task.getModifiedTimeOperation = null;
                            if (task.isCancel() || task.isPause()) return;
                            if (result) {
                                // The cache entry is keyed by file id, last-modified time and
                                // storage type, so a changed server time misses the cache and
                                // forces a download.
                                final CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                                if (cacheData == null) {
                                    Log.d("AsusWebStorage.java", "cacheData == null, begin to download");
                                    executeDownloadFile(task, apiCfg);
                                } else {
                                    if (DBG) {
                                        Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                        Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                                        Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                                        Log.d("AsusWebStorage.java", "  cachePath = " + cacheData.cachePath);
                                        Log.d("AsusWebStorage.java", "  time = " + task.taskInfo.getLastModifidTime());
                                        Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                    }

                                    // Large files are verified against the cached hash before copying
                                    if (task.taskInfo.size > (20 * 1048576)) {
                                        executeDownLoad(task, apiCfg, cacheData);
                                    } else {
                                        if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath).exists())) {
                                            task.taskInfo.cached = true;
                                            executeCopyTask(task, cacheData.cachePath);
                                        } else {
                                            executeDownloadFile(task, apiCfg);
                                        }
                                    }
                                }
                            } else {
                                if (DBG) {
                                    Log.d("ganxintest", "getModifiedTimeOperation errorCode:" + errorCode);
                                }
                                // A retry happens only when the network is up, the converted code
                                // is 999, and fewer than 6 tries have been made. It re-runs
                                // mCurTask; if that is null, this falls through to the error path.
                                if ((isNetworkConnected(task.context)) && (awsErrorConvert(errorCode) == 999) && (task.taskInfo.tryCounter < 6)) {
                                    if (DBG) {
                                        Log.d("ganxintest", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
                                    }
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if (mCurTask != null) {
                                        if (DBG) {
                                            Log.d("ganxintest", "getModifiedTimeOperation try again!");
                                        }
                                        mCurTask.resume();
                                        executeTask(mCurTask, true);
                                        return;
                                    }
                                }

                                // The counter is reset so a later manual restart begins without
                                // back-off.
                                task.taskInfo.setTryCounter(0);

                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                // Only fatal errors drop the whole group; other errors mark just
                                // this task as failed.
                                if (isFatalError(errorCode))
                                    removeGroupAndStartNewOne(task.getGroup());
                            }
                        }
                    };
                    task.getModifiedTimeOperation.executeOnExecutor(mIOTaskExecutor);
                }
            }
        }
    }

    /**
     * Confirms a large cached file is intact by comparing its SHA-512 hex string with
     * cacheData.md5. It copies from the cache on a match and downloads again otherwise.
     */
    private void executeDownLoad(final AsusWebStorageIOTask task, final ApiConfig apiCfg, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath).exists())) {
                    Log.d("AsusWebStorage.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), digest);
                        // The file is read in 262,144-byte chunks only to feed the digest; the
                        // data itself is discarded.
                        byte[] buffer = new byte[1024 * 256];
                        while (dis.read(buffer) > 0) {
                            // Breaking out on cancel digests only part of the file. The result
                            // does not matter, because a cancelled AsyncTask does not call
                            // onPostExecute.
                            if (isCancelled()) {
                                if (DBG)
                                    Log.d("AsusWebStorage.java", "222");
                                break;
                            }
                        }
                        digest = dis.getMessageDigest();
                        byte[] data = digest.digest();
                        md5 = byteArrayToHex(data);
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "md5:" + md5);
                        }
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("AsusWebStorage.java", "NoSuchAlgorithmException:" + e.toString());
                    } catch (IOException e) {
                        Log.e("AsusWebStorage.java", "IOException:" + e.toString());
                    } catch (Exception e) {
                        Log.e("AsusWebStorage.java", "Exception:" + e.toString());
                    } finally {
                        try {
                            // If opening the file failed, dis is null and the resulting exception
                            // is swallowed here.
                            dis.close();
                            dis = null;
                        } catch (Exception e) {
                        }
                    }
                    // On any read or digest failure, md5 stays null. A null or empty stored hash
                    // also never matches, so both cases lead to a fresh download.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        result = true;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                // Pause or cancel after hashing discards the outcome without copying or
                // downloading.
                if (task.isCancel() || task.isPause()) return;
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, apiCfg);
                }
            }
        };
        task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

}
