/*
 * Keeps a local cache of cloud-storage transfers keyed by source URL, recorded in a database table
 * reached through DBProvider and in a private directory under the app cache dir. saveFileToCache
 * queues a task that either copies a small finished file into the cache directory under its task
 * id or, for files above 20480 units of 1000 bytes, only records the original path and a SHA-512
 * hash. getCacheFilePath later looks the URL up, checks that the file still exists and that the
 * last-modified date matches, and reports the path. Every insert, update and delete on the table
 * runs on one single-thread executor, so queued tasks run in submission order. initCache must be
 * called once before any other method, because it creates the provider, the executor and the
 * directory.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadAndUploadCache {
    private Context mContext = null;
    /**
     * Holds copies of small files, named by task id; set by creatCacheDir and removed wholesale by
     * DeleteAllFileInCacheDB.
     */
    private File cacheDir;
    private DBProvider mDBProvider = null;
    private ExecutorService executorService;

    /**
     * Created eagerly when the class loads; its fields stay null until initCache runs.
     */
    private final static DownloadAndUploadCache mDownloadAndUploadCache = new DownloadAndUploadCache();

    private DownloadAndUploadCache() {
    }

    public static DownloadAndUploadCache getCacheInstance() {
        return mDownloadAndUploadCache;
    }

    /**
     * Order matters: the executor must exist before creatCacheDir runs, because it may queue a
     * table wipe on it.
     */
    public void initCache(Context context) {
        mContext = context;
        mDBProvider = new DBProvider(mContext);
        // One worker thread, so saves, counter updates and deletes queued from any caller never
        // overlap and run in the order they were queued.
        executorService = Executors.newSingleThreadExecutor();
        creatCacheDir();
    }

    /**
     * Closes the provider, logging and swallowing any exception; does nothing if initCache was
     * never called.
     */
    public void closeDb() {
        if (mDBProvider != null) {
            try {
                mDBProvider.close();
            } catch (Exception e) {
                Log.e("DownloadAndUploadCache", "closeDb exception!");
            }
        }
    }

    /**
     * Streams the file through a DigestInputStream so it is hashed without loading it whole, and
     * returns the SHA-512 digest as 128 uppercase hex characters; any failure, such as a missing
     * file, is logged and yields null, which the caller treats as do not record.
     */
    private String getFileMD5(String inputFile) {
        Log.d("DownloadAndUploadCache", "getFileMD5 inputFile:" + inputFile);

        DigestInputStream dis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            dis = new DigestInputStream(new FileInputStream(new File(inputFile)), digest);
            // 256 KiB read buffer.
            byte[] buffer = new byte[0x40000];
            while ((dis.read(buffer) > 0)) {
                // reading feeds the digest
            }
            String fileMD5 = byteArrayToHex(dis.getMessageDigest().digest());
            return fileMD5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("DownloadAndUploadCache", e.toString());
            return null;
        } catch (IOException e) {
            Log.e("DownloadAndUploadCache", e.toString());
            return null;
        } catch (Exception e) {
            Log.e("DownloadAndUploadCache", e.toString());
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Two characters per byte, high nibble first. The byte is sign-extended to int before >>> 4,
     * so the & 0xf is what keeps only the high nibble: byte 0xAB (-85) becomes 0xFFFFFFAB, shifts
     * to 0x0FFFFFFA and masks to 10, giving 'A', then 0xB gives 'B'.
     */
    private String byteArrayToHex(byte[] byteArray) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] resultCharArray = new char[byteArray.length * 2];
        int index = 0;
        for (byte b : byteArray) {
            resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
            resultCharArray[index++] = hexDigits[b & 0xf];
        }
        return new String(resultCharArray);
    }

    /**
     * Returns null only for a null URL; otherwise a CacheData whose cachePath stays null on a
     * miss. Rows with another storage type are skipped, and the first matching row decides: a
     * missing file queues deletion of the URL's rows, a date equal to the caller's non-empty
     * last_modify_date fills the path (plus the hash for large files) and queues a request_counter
     * increment, and anything else is a miss. Query errors are logged and the result filled so far
     * is returned.
     */
    public CacheData getCacheFilePath(String src_url, String last_modify_date, int storageType) {
        Log.d("DownloadAndUploadCache", "getCacheFilePath src_url:" + src_url + " last_modifDate:" + last_modify_date + " storageType:" + storageType);
        if (src_url == null) {
            return null;
        }
        CacheData cacheData = new CacheData();
        String whereCause = "(url_src = ?)";
        String[] whereArgs = {src_url};
        Cursor c = null;
        try {
            // Columns are read below by position, so indexes 2 to 11 depend on the column order of
            // ConstantValue.mCols_Cache.
            c = mDBProvider.query("download_and_upload_cache_table", ConstantValue.mCols_Cache, whereCause, whereArgs, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String cachePath = c.getString(2);
                    long fileSize = c.getLong(3);
                    int iRequestCounter = c.getInt(4);
                    String last_modifDate = c.getString(5);
                    int type = c.getInt(6);
                    String destPath = c.getString(10);
                    String fileMD5 = c.getString(11);
                    Log.d("DownloadAndUploadCache", "getCacheFilePath fileSize:" + fileSize + " iRequestCounter:" + iRequestCounter + " type:" + type);
                    Log.d("DownloadAndUploadCache", "getCacheFilePath last_modify_date:" + last_modifDate + " destPath:" + destPath + " fileMD5:" + fileMD5);
                    if (type == storageType) {
                        // large files are not copied; they are served from their original destination path
                        if (fileSize > 20480L) {
                            // The 20480 threshold is applied to the stored file_size, which
                            // SaveFileToCacheTask writes in units of 1000 bytes, so a row takes
                            // the same branch here as it did when saved.
                            File srcfile = new File(destPath);
                            if (!srcfile.exists()) {
                                Log.d("DownloadAndUploadCache", "getCacheFilePath over MAM_CACHE_FILE_SIZE, !srcfile.exists()");
                                // A false flag makes the task delete every row for this URL, so
                                // the stale entry is not found again; the incremented counter is
                                // not used in that case.
                                executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, false));
                                return cacheData;
                            }
                            // An absent or empty caller date counts as a miss, and the request
                            // counter is left unchanged.
                            if (last_modify_date != null && last_modify_date.length() != 0) {
                                if ((last_modify_date.equals(last_modifDate))) {
                                    cacheData.cachePath = destPath;
                                    cacheData.md5 = fileMD5;
                                    Log.d("DownloadAndUploadCache", "getCacheFilePath over MAM_CACHE_FILE_SIZE, begin to UpdateCacheDBTask");
                                    // The increment is written later on the executor; break leaves
                                    // the loop with the result already filled.
                                    executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, true));
                                    break;
                                } else
                                    return cacheData;
                            } else
                                return cacheData;
                        } else {
                            Log.d("DownloadAndUploadCache", "cachePath:" + cachePath);
                            // Small files are served from their copy in the cache directory, not
                            // from the original download path.
                            File srcfile = new File(cachePath);
                            if (!srcfile.exists()) {
                                Log.d("DownloadAndUploadCache", "getCacheFilePath !srcfile.exists()");
                                executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, false));
                                return cacheData;
                            }
                            if (last_modify_date != null && last_modify_date.length() != 0) {
                                if ((last_modify_date.equals(last_modifDate))) {
                                    cacheData.cachePath = cachePath;
                                    Log.d("DownloadAndUploadCache", "getCacheFilePath begin to UpdateCacheDBTask");
                                    executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, true));
                                    break;
                                } else
                                    return cacheData;
                            } else
                                return cacheData;
                        }
                    }
                }
            }
            Log.d("DownloadAndUploadCache", "getCacheFilePath return to cloud cachePath:" + cacheData.cachePath);
        } catch (Exception e) {
            Log.e("DownloadAndUploadCache", "Exception:" + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cacheData;
    }

    /**
     * With isUpdate true it sets request_counter on every row of the URL to the given value, which
     * startClearOldFile uses to evict the least requested entries first; with false it deletes
     * those rows. A failed update is only logged.
     */
    public class UpdateCacheDBTask implements Runnable {
        private String srcUrl;
        private int iRequestCounter;
        private boolean isUpdate;

        public UpdateCacheDBTask(String src_url, int requestCounter, boolean isupdate) {
            srcUrl = src_url;
            iRequestCounter = requestCounter;
            isUpdate = isupdate;
        }

        @Override
        public void run() {
            String whereCause = "(url_src = ?)";
            String[] whereArgs = {srcUrl};
            if (isUpdate) {
                ContentValues values = new ContentValues();
                values.put("request_counter", iRequestCounter);
                // update db iRequestCounter
                if (mDBProvider.update("download_and_upload_cache_table", values, whereCause, whereArgs) == 0) {
                    Log.e("DownloadAndUploadCache", "GetCacheFilePathTask update db iRequestCounter:" + iRequestCounter);
                    return;
                }
            } else {
                // delete db record
                mDBProvider.delete("download_and_upload_cache_table", whereCause, whereArgs);
            }
        }
    }


    /**
     * Returns at once; the copy and any eviction run later on the executor, so a lookup made right
     * after this call may still miss.
     */
    public void saveFileToCache(String destPath, String taskId, String urlSrc, long file_size, String last_modify_date, int storageType, String fileName) {
        executorService.execute(new SaveFileToCacheTask(destPath, taskId, urlSrc, file_size, last_modify_date, storageType, fileName));
    }

    public class SaveFileToCacheTask implements Runnable {
        private String destPath;
        private String urlSrc;
        private long fileSize;
        private String lastModifyDate;
        private int storageType;
        private String fileName;
        private String taskId;

        public SaveFileToCacheTask(String destPath, String taskId, String urlSrc, long file_size, String last_modify_date, int storageType, String fileName) {
            this.destPath = destPath;
            this.urlSrc = urlSrc;
            fileSize = file_size;
            this.lastModifyDate = last_modify_date;
            this.storageType = storageType;
            this.fileName = fileName;
            this.taskId = taskId;
        }

        @Override
        public void run() {
            Log.d("DownloadAndUploadCache", "destPath:" + destPath + " file_size:" + fileSize);
            Log.d("DownloadAndUploadCache", "url_src:" + urlSrc + " last_modify_date:" + lastModifyDate);
            Log.d("DownloadAndUploadCache", "storageType:" + storageType + " fileName:" + fileName + " taskId:" + taskId);
            // Integer division into units of 1000 bytes: 25,000,000 bytes gives 25000, which
            // exceeds 20480 and takes the hash-only branch, while 999 bytes gives 0 and always
            // passes the space check below.
            long fileSizeKb = fileSize / 1000;
            // Skips caching when free space, in the same 1000-byte units, is below the file size;
            // since a failed space query returns 0, only files under 1000 bytes are then kept.
            if (fileSizeKb > getAvailSpace()) {
                return;
            }
            File cacheStoreFile = new File(destPath);
            // The download must already be on disk at destPath; otherwise nothing is recorded.
            if (!cacheStoreFile.exists()) {
                return;
            }
            boolean isFound = false;
            boolean success = false;
            try {
                // large files are only recorded with their hash, not copied into the cache dir
                if (fileSizeKb > 20480L) {
                    // Reads the whole file to hash it; a null hash means the read failed, and
                    // nothing is recorded.
                    String fileMD5 = getFileMD5(destPath);
                    Log.d("DownloadAndUploadCache", "fileMD5:" + fileMD5);
                    if (fileMD5 == null) {
                        return;
                    }
                    String whereCause = "(url_src = ?)";
                    String[] whereArgs = {urlSrc};

                    // Only whether a row exists matters here; any row found switches the write
                    // from insert to update.
                    Cursor c = mDBProvider.query("download_and_upload_cache_table", ConstantValue.mCols_Cache, whereCause, whereArgs, null, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            isFound = true;
                            break;
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                    // A large entry is located only by dest_path and file_md5; file_path is not
                    // written on this branch.
                    ContentValues values = new ContentValues();

                    values.put("url_src", urlSrc);
                    values.put("file_size", fileSizeKb);
                    values.put("last_modify_date", lastModifyDate);
                    values.put("storage_type", storageType);
                    values.put("file_name", fileName);
                    values.put("dest_path", destPath);
                    values.put("file_md5", fileMD5);

                    Log.d("DownloadAndUploadCache", "saveFileToCache isFound:" + isFound);
                    if (isFound) {
                        Log.d("DownloadAndUploadCache", "saveFileToCache update md5");
                        // The update applies to every row of this URL, whatever its storage type.
                        long rowCount = mDBProvider.update("download_and_upload_cache_table", values, whereCause, whereArgs);
                        if (rowCount == 0) {
                            Log.e("DownloadAndUploadCache", "update md5 db fail");
                            return;
                        }
                    } else {
                        Log.d("DownloadAndUploadCache", "saveFileToCache insert md5");
                        // The insert counts as failed only when it returns a negative row id.
                        success = (mDBProvider.insert("download_and_upload_cache_table", values)) >= 0;
                        if (!success) {
                            Log.e("DownloadAndUploadCache", "insert md5 db fail");
                            return;
                        }
                    }
                    // Returns without copying; the large file is used in place at destPath.
                    return;
                }
                Log.d("DownloadAndUploadCache", "begin to saveFileToCache");
                // Makes sure the directory exists before copying. If it vanished since initCache,
                // it is recreated and the whole table is cleared, because the copies listed there
                // are gone; if it is present, eviction runs first so the new copy is added to a
                // trimmed cache.
                if (cacheDir == null) {
                    creatCacheDir();
                } else if (!cacheDir.exists()) {
                    boolean mCacheDirState = cacheDir.mkdirs();
                    if (!mCacheDirState) {
                        Log.e("DownloadAndUploadCache", "cacheDir is not created, return");
                        return;
                    }
                    Log.d("DownloadAndUploadCache", "cacheDir is created, clear cache db");
                    mDBProvider.delete("download_and_upload_cache_table", null, null);
                } else {
                    startClearOldFile();
                }

                String whereCause = "(url_src = ?)";
                String[] whereArgs = {urlSrc};
                String file_path = null;
                // The first row's stored path is kept so that a copy under an old name can be
                // removed once the row is repointed.
                Cursor c = mDBProvider.query("download_and_upload_cache_table", ConstantValue.mCols_Cache, whereCause, whereArgs, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        file_path = c.getString(2);
                        break;
                    }
                    if (c != null) {
                        c.close();
                    }
                }

                // Copies are named by task id, so the cache file name does not depend on the URL.
                String cachePath = cacheDir.getAbsolutePath() + File.separator + taskId;

                ContentValues values = new ContentValues();
                values.put("url_src", urlSrc);
                values.put("file_path", cachePath);
                values.put("file_size", fileSizeKb);
                values.put("last_modify_date", lastModifyDate);
                values.put("storage_type", storageType);
                values.put("file_name", fileName);
                Log.d("DownloadAndUploadCache", "saveFileToCache last_modify_date: " + lastModifyDate + "    cachePath:" + cachePath + "    url_src:" + urlSrc);
                if (file_path == null) {
                    Log.d("DownloadAndUploadCache", "saveFileToCache insert");
                    success = (mDBProvider.insert("download_and_upload_cache_table", values)) >= 0;
                    if (!success) {
                        Log.e("DownloadAndUploadCache", "insert db fail");
                        return;
                    }
                } else {
                    Log.d("DownloadAndUploadCache", "saveFileToCache update");
                    long rowCount = mDBProvider.update("download_and_upload_cache_table", values, whereCause, whereArgs);
                    if (rowCount == 0) {
                        Log.e("DownloadAndUploadCache", "update db fail");
                        return;
                    }
                    // The previous copy is removed only after the row points at the new path; when
                    // the path is unchanged, saveCache overwrites it instead.
                    if (!file_path.equals(cachePath)) {
                        new File(file_path).delete();
                    }
                }
                // The row is written before the copy. If the copy fails, saveCache removes the
                // partial file and the row remains, which getCacheFilePath later treats as a
                // missing file and deletes.
                saveCache(cacheStoreFile, cachePath);

            } catch (Exception e) {
                Log.e("DownloadAndUploadCache", "Exception:" + e.toString());
            }
        }
    }


    /**
     * Queues removal of the cache directory and everything in it. Table rows are left in place,
     * but the next small-file save finds the directory missing, recreates it and clears the table;
     * until then, lookups drop rows whose files are gone.
     */
    public void deleteAllFileInCacheDB() {
        Log.d("DownloadAndUploadCache", "deleteAllFileInCacheDB");
        executorService.execute(new DeleteAllFileInCacheDB());
    }

    public class DeleteAllFileInCacheDB implements Runnable {
        @Override
        public void run() {
            Log.d("DownloadAndUploadCache", "DeleteAllFileInCacheDB run");
            delete(cacheDir);
        }
    }

    /**
     * Works depth-first: children are removed before their directory, since File.delete fails on a
     * non-empty directory. A null or missing input does nothing, and failures are logged, so a
     * partly deleted tree can remain.
     */
    private void delete(File file) {
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        try {
            if (file.isFile()) {
                // delete file
                file.delete();
                return;
            }
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                // empty directory
                if (childFiles == null || childFiles.length == 0) {
                    file.delete();
                    return;
                }
                // loop delete directory
                for (int i = 0; i < childFiles.length; i++) {
                    delete(childFiles[i]);
                }
                file.delete();// delete directory
            }
        } catch (Exception e) {
            Log.e("DownloadAndUploadCache", "Exception:" + e.toString());
        }
    }

    /**
     * Places the directory under the app's internal cache dir, which the system may clear. When
     * the directory is missing here, the whole table is wiped on the executor because the copies
     * it listed are gone; rows for large files stored elsewhere are wiped too.
     */
    private void creatCacheDir() {
        String storageRootPath = mContext.getCacheDir().getAbsolutePath();
        String cacheDirPath = storageRootPath + File.separator + "DownloadAndUploadCache";

        cacheDir = new File(cacheDirPath);
        if (cacheDir == null) return;

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            executorService.execute(new DeleteCacheDB());
        }
    }

    public class DeleteCacheDB implements Runnable {
        @Override
        public void run() {
            Log.d("DownloadAndUploadCache", "DeleteCacheDB run");
            mDBProvider.delete("download_and_upload_cache_table", null, null);
        }
    }

    /**
     * Returns free space in units of 1000 bytes. On mounted external storage it takes the
     * available blocks divided by 1000, times the block size (123456 blocks of 4096 bytes give 123
     * * 4096 = 503808); otherwise it uses available RAM divided by 1000. Any exception yields 0.
     */
    private long getAvailSpace() {
        long availSpace = 0;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                availSpace = statFs.getAvailableBlocks() / 1000 * statFs.getBlockSize();
                Log.d("DownloadAndUploadCache", "getAvailSpace 1 availSpace: " + availSpace);
            } else {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                availSpace = mi.availMem / 1000;
                Log.d("DownloadAndUploadCache", "getAvailSpace 2 availSpace: " + availSpace);
            }
        } catch (Exception e) {
            e.printStackTrace();
            availSpace = 0;
        }
        return availSpace;
    }

    /**
     * Any existing file at cachePath is removed first. It copies in 2 KiB chunks. On an error the
     * partial copy is removed, so no incomplete file is left at cachePath.
     */
    private void saveCache(File srcfile, String cachePath) {
        Log.d("DownloadAndUploadCache", "saveCache srcfile: " + srcfile + " cachePath:" + cachePath);
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File desfile = new File(cachePath);
            if (desfile.exists()) {
                desfile.delete();
            }
            in = new FileInputStream(srcfile);
            // Opening the output creates the file, or truncates it if the delete above failed.
            out = new FileOutputStream(cachePath);
            byte[] buff = new byte[2048];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            new File(cachePath).delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adds the lengths of plain files and the result of a recursive call for each subfolder, then
     * divides the total by 1000 (files of 1500 and 2600 bytes give 4). Any exception, such as a
     * null listFiles result for a missing directory, is swallowed and the sum so far is returned.
     */
    private long getFolderSize(File path) {
        long size = 0;
        try {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size = size + getFolderSize(files[i]);
                } else {
                    size = size + files[i].length();
                }
            }
        } catch (Exception e) {
        }
        return size / 1000;
    }

    /**
     * Evicts once the copied files reach 102400 units of 1000 bytes, aiming for about 51200. Rows
     * are visited least requested first; each row's file is deleted and its size added until the
     * freed amount exceeds cacheSize minus 51200. With cacheSize 110000 the target is 58800, and
     * rows of 30000, 20000 and 10000 stop after the third (60000). The chosen rows are then
     * deleted by URL.
     */
    private void startClearOldFile() {
        long cacheSize = 0;
        try {
            cacheSize = getFolderSize(cacheDir);
        } catch (Exception e) {
            Log.e("DownloadAndUploadCache", "getFolderSize(cacheDir) exception");
            return;
        }
        Log.d("DownloadAndUploadCache", "startClearOldFile cacheSize:" + cacheSize + " MAX_USABLE_CACHE_SIZE:102400");
        if (cacheSize < 102400L) return;
        Log.d("DownloadAndUploadCache", "startClearOldFile 1");
        long cacheSizeRemaining = cacheSize - 51200L;
        List<String> needToDeleteUrlSrc = new ArrayList<String>();

        long remainingSize = 0;
        try {
            Cursor c = null;

            // least requested entries are removed first
            c = mDBProvider.query("download_and_upload_cache_table",
                    ConstantValue.mCols_Cache, null,
                    null, null, null,
                    "request_counter asc");
            if (c != null) {
                while (c.moveToNext()) {
                    // A non-numeric stored size makes parseLong throw, and the catch below ends
                    // eviction before any rows are deleted.
                    String file_size = c.getString(3);
                    String urlSrc = c.getString(1);
                    String filePath = c.getString(2);

                    if (filePath != null) {
                        File delFile = new File(filePath);
                        // The file goes as soon as its row is chosen; the row itself is removed
                        // only after the loop.
                        delFile.delete();
                    }

                    needToDeleteUrlSrc.add(urlSrc);
                    Log.d("DownloadAndUploadCache", "startClearOldFile need to delete url_src:" + urlSrc + " file_size:" + file_size);
                    remainingSize += Long.parseLong(file_size);
                    if (remainingSize > cacheSizeRemaining) {
                        break;
                    }
                }
                if (c != null) {
                    c.close();
                }
            }
            int listSize = needToDeleteUrlSrc.size();
            if (listSize == 0) return;
            // The joined string is built only for the log line below.
            String needToDeleteUrl = "";

            if (listSize == 1) {
                needToDeleteUrl = needToDeleteUrlSrc.get(0);
            } else {
                int i = 0;
                while (i < (listSize - 1)) {
                    needToDeleteUrl = needToDeleteUrl + needToDeleteUrlSrc.get(i) + ",";
                    i++;
                }
                needToDeleteUrl = needToDeleteUrl + needToDeleteUrlSrc.get(listSize - 1);
            }
            Log.d("DownloadAndUploadCache", "startClearOldFile need to delete listSize:" + listSize + " temp:" + needToDeleteUrl);
            String whereCause = "(url_src = ?)";
            // Runs one delete per URL, which removes every row with that URL, including rows of
            // other storage types.
            for (String url : needToDeleteUrlSrc) {
                String[] whereArgs = {url};
                mDBProvider.delete("download_and_upload_cache_table", whereCause, whereArgs);
            }
        } catch (Exception e) {
            Log.e("DownloadAndUploadCache", "Exception:" + e.toString());
        }
    }

}
