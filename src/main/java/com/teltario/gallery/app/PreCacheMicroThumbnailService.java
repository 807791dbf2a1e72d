/*
 * Builds micro thumbnails ahead of time for the images and videos in the camera bucket. Each start
 * command posts a message to a background HandlerThread. Its handler queries MediaStore, submits
 * one thumbnail job per row to a thread pool and counts the jobs that finish. When the finished
 * count reaches the submitted count, the service stops and clears the camera flag.
 * SharedPreferences hold the state shared across passes: whether the first full pass has run, the
 * datetaken range still to cover, and a running flag.
 */
package com.teltario.gallery.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.LocalVideo;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

public class PreCacheMicroThumbnailService extends Service {

    private Looper looper;
    private MicroThumbnailHandler handler;
    private ThreadPool threadPool;
    /**
     * Rows submitted over all passes; read and written only under the service's monitor, together
     * with completedCount.
     */
    private int pendingCount = 0;
    private int completedCount = 0;

    private final class MicroThumbnailHandler extends Handler {
        public MicroThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("PreCacheMicroThumbnailService", "Start PreCacheMicroThumbnailService");
            SharedPreferences prefs = getSharedPreferences("PreCacheMicroThumbnailService", MODE_PRIVATE);
            // Defaults to true, so the first pass scans the whole camera bucket with no date
            // filter.
            boolean firstTime = prefs.getBoolean("key-first-time-do-cache", true);
            // Both bounds read -1 until a first pass stores them, and queryMedia only uses them
            // when firstTime is false.
            long startTime = prefs.getLong("key-cache-start-time", -1);
            long endTime = prefs.getLong("key-cache-end-time", -1);
            Cursor cursor = null;
            try {
                cursor = queryMedia(firstTime, startTime, endTime);
                if (cursor == null) {
                    return;
                }
                // This pass's count is added before any job of this pass is submitted, so jobs
                // still running from an earlier pass are awaited too.
                synchronized (PreCacheMicroThumbnailService.this) {
                    pendingCount += cursor.getCount();
                }

                if (cursor.getCount() > 0) {
                    if (firstTime) {
                        // Remember the date range covered by the first full pass
                        cursor.moveToLast();
                        // The cursor is sorted datetaken DESC, so the last row is the oldest and
                        // the first the newest; rows dated 300, 200 and 100 store start 100 and
                        // end 300.
                        long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                        prefs.edit().putLong("key-cache-start-time", dateTaken).commit();
                        cursor.moveToFirst();
                        dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                        prefs.edit().putLong("key-cache-end-time", dateTaken).commit();
                        // The flag is cleared only after both bounds are written, so a pass
                        // stopped in between runs the full scan again.
                        prefs.edit().putBoolean("key-first-time-do-cache", false).commit();
                    } else {
                        // Needed because a fresh cursor sits before its first row.
                        cursor.moveToFirst();
                    }
                } else {
                    // No job of this pass would ever call back to reach the stop check, so the
                    // service stops here.
                    stopSelfAndClear();
                    return;
                }

                do {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    final int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                    final long dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                    final long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                    final String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                    Path rawObeject;
                    // MediaStore media_type 1 is an image; every other row, which the query limits
                    // to type 3, gets the video path.
                    if (mediaType == 1) {
                        rawObeject = LocalImage.ITEM_PATH;
                    } else {
                        rawObeject = LocalVideo.ITEM_PATH;
                    }
                    final Path path = rawObeject.getChild(id);

                    threadPool.submit(newThumbnailJob(path, dateModified, filePath), new FutureListener<Bitmap>() {
                        @Override
                        public void onFutureDone(Future<Bitmap> future) {
                            // Callbacks run on pool threads, so the counters and the end bound are
                            // changed only under the service's monitor.
                            synchronized (PreCacheMicroThumbnailService.this) {
                            long endTime = prefs.getLong("key-cache-end-time", -1);
                            // Lowers the end bound to the oldest finished row: with end 300, a
                            // finished job for 200 stores 200, so the next pass queries BETWEEN
                            // start AND 200, and that row again because BETWEEN is inclusive.
                            if (dateTaken < endTime) {
                                prefs.edit().putLong("key-cache-end-time", dateTaken).commit();
                            }
                                completedCount++;
                                // Equal counts mean every job submitted so far has finished,
                                // including jobs from earlier passes.
                                if (completedCount == pendingCount) {
                                    stopSelfAndClear();
                                }
                            }
                        }
                    });

                } while (cursor.moveToNext());
            } catch (SecurityException ex) {
                // A SecurityException, such as a denied MediaStore query, clears the running flag
                // and returns without stopping the service.
                prefs.edit().putBoolean("key-currently-running", false).commit();
                return;
            } finally {
                // Runs on every exit, including the early returns above.
                Utils.closeSilently(cursor);
            }
        }
    }

    private void stopSelfAndClear() {
        stopSelf();
        resetCameraFlag(this);
    }

    /**
     * Static, so only a Context is needed and not a running service.
     */
    public static void resetCameraFlag(Context context) {
        context.getSharedPreferences("PreCacheMicroThumbnailService", MODE_PRIVATE).edit()
                .putBoolean("key-should-cache-camera-microthumbnail", false).commit();
    }

    /**
     * For a later pass with start 100 and end 300 the selection reads (media_type=? OR
     * media_type=?) AND bucket_id=? AND datetaken BETWEEN 100 AND 300; the date bounds are written
     * into the text, while the types and bucket are bound as arguments.
     */
    private Cursor queryMedia(boolean firstTime, long startTime, long endTime) {
        StringBuilder where = new StringBuilder();
        where.append("(")
                .append("media_type")
                .append("=?");
        where.append(" OR ")
                .append("media_type")
                .append("=?");
        where.append(") AND ");
        where.append("bucket_id").append("=?");
        if (!firstTime) {
            where.append(" AND ");
            where.append("datetaken").append(" BETWEEN ").append(startTime).append(" AND ").append(endTime);
        }
        final String bucketId = String.valueOf(MediaSetUtils.getCameraBucketId());
        return getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[] {"_id", "media_type", "date_modified", "datetaken", "_data"},
                where.toString(),
                new String[]{
                        String.valueOf(1),
                        String.valueOf(3),
                        bucketId},
                "datetaken DESC, _id DESC");
    }

    private ThreadPool.Job<Bitmap> newThumbnailJob(Path path, long dateModified, String filePath) {
        EPhotoApp app = (EPhotoApp) getApplication();

        // The job type follows the parent path chosen in handleMessage: the video parent gets a
        // video request, and anything else gets an image request.
        if (path.getParent() == LocalVideo.ITEM_PATH) {
            return new LocalVideo.LocalVideoRequest(app, path, dateModified,
                    MediaItem.TYPE_MICROTHUMBNAIL, filePath);
        }
        return new LocalImage.LocalImageRequest(
                app,
                path,
                dateModified,
                MediaItem.TYPE_MICROTHUMBNAIL,
                filePath);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // The running flag is set true here and set false again on task removal, on destroy or on
        // a SecurityException.
        getSharedPreferences("PreCacheMicroThumbnailService", MODE_PRIVATE).edit().putBoolean("key-currently-running", true).commit();
        // A single background looper handles one message at a time, so passes never overlap, and
        // the cursor work stays off the main thread.
        HandlerThread thread = new HandlerThread("PreCacheMicroThumbnailService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new MicroThumbnailHandler(looper);
        threadPool = new ThreadPool(4, 8, "Micro-Thumbnail-thread-pool");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);
        // START_STICKY lets the system restart the service after it is killed, and the restart
        // posts another pass.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the flag is cleared here; the service and its jobs keep running.
        getSharedPreferences("PreCacheMicroThumbnailService", MODE_PRIVATE).edit().putBoolean("key-currently-running", false).commit();
    }

    @Override
    public void onDestroy() {
        getSharedPreferences("PreCacheMicroThumbnailService", MODE_PRIVATE).edit().putBoolean("key-currently-running", false).commit();
        // Ends the handler thread; messages still queued are dropped.
        looper.quit();
    }
}
