/*
 * Copies a file that a cloud service has already fetched into one cache folder, named by the
 * item's id, and keeps the folder's total size within a byte capacity. downloadForTemp picks the
 * source file, reuses a cached copy of the same length, and otherwise copies the file and then
 * calls trim. trim deletes files, least recently modified first, until the total fits.
 */
package com.teltario.gallery.data;

import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files fetched for the cloud albums, kept in one folder up to a total size; the oldest go
 * first when it is full.
 */
public class DownloadCache {
    private static final String TAG = "DownloadCache";

    private final EPhotoApp mApplication;
    private final File mRoot;
    private final long mCapacity;

    public class Entry {
        public File cacheFile;

        Entry(File file) {
            cacheFile = file;
        }
    }

    public DownloadCache(EPhotoApp application, File root, long capacity) {
        mApplication = application;
        mRoot = Utils.checkNotNull(root);
        mCapacity = capacity;
    }

    /**
     * The file that the cloud service put at tempPath (else its cached copy at cachePath),
     * copied into the cache under the id; null when neither exists or the job was cancelled.
     */
    public Entry downloadForTemp(JobContext jc, String tempPath, String id, String cachePath) {
        // The temporary file is preferred. The cache path is read only when there is no temporary
        // path or it is not a regular file.
        File source = tempPath == null ? null : new File(tempPath);
        if (source == null || !source.isFile()) {
            source = cachePath == null ? null : new File(cachePath);
        }
        if (source == null || !source.isFile()) {
            Log.w(TAG, "nothing to take for " + id);
            return null;
        }
        File target = new File(mRoot, id);
        // A copy already under this id with the same byte length is taken as current, so nothing
        // is copied and no trim runs.
        if (target.isFile() && target.length() == source.length()) {
            return new Entry(target);
        }
        if (!copy(jc, source, target)) {
            // A failed or cancelled copy can leave a partial file under the id, so it is removed.
            // Otherwise the length check above could later accept a partial file of the right
            // size.
            target.delete();
            return null;
        }
        trim();
        return new Entry(target);
    }

    private static boolean copy(JobContext jc, File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Cancellation is checked after each read of up to 16 KB, so a cancelled job stops
                // within one buffer.
                if (jc.isCancelled()) return false;
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "cannot copy " + from, e);
            return false;
        } finally {
            Utils.closeSilently(in);
            Utils.closeSilently(out);
        }
    }

    /**
     * Synchronized, so two downloads finishing together do not list and delete the folder at the
     * same time.
     */
    private synchronized void trim() {
        File[] files = mRoot.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: capacity 100, files of 40, 50 and 30 bytes from oldest to newest give a total
        // of 120. The 40-byte file is deleted, leaving 80, and the loop stops.
        for (int i = 0; i < files.length && total > mCapacity; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
