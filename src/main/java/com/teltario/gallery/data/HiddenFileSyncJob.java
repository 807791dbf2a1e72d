/*
 * Brings a hidden-file table in a content provider in line with the image and video files on disk
 * under the .trash and .hide folders. sync replaces any tracked job with a new one on the app
 * thread pool. run visits each folder in turn. For each folder, syncFolder builds a path-sorted
 * cursor of the files on disk and a DATA-sorted query of the table, and walks both with
 * CursorJoiner. It queues an insert for each file that has no row and a delete for each row that
 * has no file, then writes both batches after the cursors are closed. Cancellation is checked
 * between folders and between joined rows, and whatever was queued before cancelling is still
 * written.
 */
package com.teltario.gallery.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.filtershow.cache.ImageLoader;
import com.teltario.gallery.provider.HiddenFileProviderHelper;
import com.teltario.gallery.provider.HiddenFileTable;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.gallery.util.reflectionApis;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HiddenFileSyncJob implements ThreadPool.Job<Void> {
    private static final String TAG = "HiddenFileSyncJob";
    /**
     * One handle shared by every instance; only the synchronized static sync reads or replaces it,
     * so it refers to the latest submission.
     */
    private static Future<Void> mCurrentJob;
    private final ContentResolver mCr;

    public synchronized static void sync(EPhotoApp app) {
        // Below SDK 29 nothing is submitted and any earlier handle is left as it is.
        if (Build.VERSION.SDK_INT >= 29) {
            if (mCurrentJob != null) {
                // The previous job is cancelled before its handle is overwritten, so at most one
                // job stays tracked.
                mCurrentJob.cancel();
            }
            mCurrentJob = app.getThreadPool().submit(new HiddenFileSyncJob(app.getContentResolver()));
        }
    }

    private HiddenFileSyncJob(ContentResolver cr) {
        mCr = cr;
    }

    @Override
    public Void run(ThreadPool.JobContext jc) {
        // Each syncFolder call checks cancellation itself, and this check stops the remaining
        // folders from starting.
        for (String folder: getAllHiddenFolderPath()) {
            syncFolder(jc, folder);
            if (jc.isCancelled()) {
                Log.w(TAG, "HiddenFileSyncJob jc cancel");
                break;
            }
        }

        return null;
    }

    private void syncFolder(ThreadPool.JobContext jc, String folder) {
        String volumeName = MediaStoreHelper.getVolumeNameFromFilePath(folder);
        Cursor fileCursor = null;
        Cursor dbCursor = null;
        // Both cursors are joined on DATA alone, and CursorJoiner needs both sorted ascending on
        // it; that is why getFileCursor sorts its paths and getDbCursor orders by DATA.
        String[] projection = new String[] { MediaStore.Images.Media.DATA };

        ArrayList<ContentValues> insertions = new ArrayList<>();
        ArrayList<ContentProviderOperation> deletions = new ArrayList<>();
        try {
            fileCursor = getFileCursor(folder);
            dbCursor = getDbCursor(folder);

            // If either cursor is missing, the finally block closes the other, and the empty lists
            // below lead to no writes.
            if (fileCursor == null || dbCursor == null) return;

            CursorJoiner joiner = new CursorJoiner(fileCursor, projection, dbCursor, projection);
            Log.d(TAG, "Start comparing db and hidden files");
            long start = System.currentTimeMillis();
            for (CursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    // LEFT means the path is on disk but has no row in the table, so a row is
                    // built from the file itself.
                    case LEFT:
                        String fileData = fileCursor
                                .getString(fileCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String fileType = fileCursor
                                .getString(fileCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                        File file = new File(fileData);
                        ContentValues contentValues = new ContentValues();
                        // only add the following information
                        contentValues.put(MediaStore.Images.Media.DATA, fileData);
                        // Any MIME type not starting with "image" is stored as video;
                        // getFileCursor lets in only image and video types.
                        contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                                fileType.startsWith("image") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                        : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                        // Drops the first character of the name, so ".a.jpg" is stored with the
                        // title "a.jpg".
                        contentValues.put(MediaStore.Images.Media.TITLE, file.getName().substring(1));
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, fileType);
                        // File.lastModified is in milliseconds and the column takes seconds, so
                        // 1500000 ms is stored as 1500.
                        contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
                        contentValues.put(MediaStore.Images.Media.BUCKET_ID, EPhotoUtils.getBucketId(file.getParent()));
                        contentValues.put(MediaStore.Images.Media.SIZE, file.length());
                        // Drops the first character of the parent folder's name, so a file
                        // directly inside ".hide" gets the bucket name "hide".
                        contentValues.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName().substring(1));
                        contentValues.put(MediaStore.Images.Media.ORIENTATION, EPhotoUtils.getOrientationFromFile(fileData));
                        contentValues.put(MediaStore.Images.Media.VOLUME_NAME, volumeName);
                        insertions.add(contentValues);
                        break;
                    // RIGHT means a row whose path is no longer on disk, so it is deleted by _ID;
                    // BOTH needs no action.
                    case RIGHT:
                        String id = String.valueOf(dbCursor
                                .getInt(dbCursor.getColumnIndex(MediaStore.Images.Media._ID)));
                        deletions.add(ContentProviderOperation.newDelete(HiddenFileTable.CONTENT_URI).withSelection(MediaStore.Images.Media._ID + "=?", new String[] { id }).build());
                        break;
                }

                // Breaking here keeps the operations already queued, and they are still applied
                // below.
                if (jc.isCancelled()) {
                    Log.w(TAG, "requestSync jc cancel at requestSync_impl");
                    break;
                }
            }
            Log.d(TAG, "Finish compare db and hidden file: " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Operations queued before the exception are still written after the cursors close.
            e.printStackTrace();
        } finally {
            Utils.closeSilently(fileCursor);
            Utils.closeSilently(dbCursor);
        }
        // Inserts and deletes are sent as two separate calls, each skipped when its list is empty.
        if (insertions.size() > 0) HiddenFileProviderHelper.bulkInsert(mCr, insertions);
        Log.d(TAG, "Insert to db: " + insertions.size());
        if (deletions.size() > 0) HiddenFileProviderHelper.applyBatch(mCr, deletions);
        Log.d(TAG, "Delete from db: " + deletions.size());
    }

    private Cursor getDbCursor(String folder) {
        // Prefix match: the folder path with "%" appended selects every row under that folder,
        // including subfolders.
        String selection = MediaStore.Images.Media.DATA + " like ?";
        return mCr.query(HiddenFileTable.CONTENT_URI, HiddenFileTable.PROJECTION, selection,
                new String[] { folder + "%" }, MediaStore.Images.Media.DATA);
    }

    private Cursor getFileCursor(String folder) {
        long start = System.currentTimeMillis();
        final ArrayList<String[]> files = new ArrayList<>();
        Path p = Paths.get(folder);
        try {
            // If the walk fails, the IOException is caught and null is returned, so nothing is
            // written for that folder. If the folder is missing, the cursor is empty, so every row
            // under that path is deleted.
            Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir,
                        BasicFileAttributes attrs) throws IOException {
                    // Calls the default, which continues into every subdirectory.
                    return super.preVisitDirectory(dir, attrs);
                }

                @Override
                public FileVisitResult visitFile(Path file,
                        BasicFileAttributes attrs) throws IOException {
                    File f = file.toFile();
                    // The MIME type comes from the file URI; files with no type, or with a type
                    // other than image or video, are skipped.
                    String mimeType = ImageLoader.getMimeType(Uri.fromFile(f));
                    if (mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("video"))){
                        files.add(new String[]{f.getPath(), mimeType});
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            if (!Files.notExists(p)) return null;
        }
        // Sorting by path with String.compareTo gives the ascending order the joiner walks in.
        Collections.sort(files, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                return o1[0].compareTo(o2[0]);
            }
        });

        // Two columns: the joiner compares DATA, and the LEFT branch reads MIME_TYPE.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
        for (String[] s : files) {
            cursor.addRow(s);
        }
        Log.d(TAG, "get hidden file cursor: " + folder + ", time: " + (System.currentTimeMillis() - start));
        return cursor;
    }

    /**
     * Returns two to five folders: .trash and .hide on primary external storage, the same two on
     * the SD card when it is mounted, and only .trash on the twin-apps volume when its path is
     * known.
     */
    private Iterable<String> getAllHiddenFolderPath() {
        ArrayList<String> result = new ArrayList<>();
        result.add(Environment.getExternalStorageDirectory() + "/.trash");
        result.add(Environment.getExternalStorageDirectory() + "/.hide");
        if(MediaSetUtils.isSDCardMounted()) {
            result.add(MediaSetUtils.getSDRootPath() + "/.trash");
            result.add(MediaSetUtils.getSDRootPath() + "/.hide");
        }
        String twinAppsPath = reflectionApis.getTwinAppsStorageVolumePath();
        if (twinAppsPath != null) {
            result.add(twinAppsPath + "/.trash");
        }
        return result;
    }

}
