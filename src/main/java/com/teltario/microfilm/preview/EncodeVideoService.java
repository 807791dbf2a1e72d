/*
 * Runs a video export as a foreground service. An ACTN_START intent supplies the clip, trim range,
 * volume, background music and output settings as extras; they are read, validated, and a
 * VideoEncoder is run on a worker thread. Progress goes out as broadcasts and as notification
 * text. Encoder callbacks are honoured only from the encoder still held in mEncoder: they copy the
 * temporary result to its destination, find its media Uri and broadcast success, failure or
 * interruption before the service stops. ACTN_STOP, task removal and onDestroy all go through
 * stopEncoding, which drops the encoder so that its later callbacks are ignored.
 */
package com.teltario.microfilm.preview;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import trim.VideoTrimParams;

import com.teltario.gallery.R;
import com.teltario.gallery.util.GalleryUtils;
import com.teltario.gallery.util.SafUtils;

import notification.NotificationChannels;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import progress.ProgressListener;

import encoder.VideoEncoder;

import mediastore.MediaStoreUris;

import music.MusicParams;

public class EncodeVideoService extends Service {
    private static final String LOG_TAG = "EncodeVideoService";
    /**
     * The same id is used by startForeground and updateProgress, so each progress update replaces
     * the foreground notification instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 100;

    // Selects the compat notification builder for the foreground notification.
    private static final boolean isCompatMode = false;

    /**
     * Only one builder is created, depending on which start path onCreate takes, so updateProgress
     * checks both.
     */
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private NotificationCompat.Builder compatNotificationBuilder;

    /**
     * These objects are reused across start commands; readIntentParameters overwrites their fields
     * for each new job.
     */
    private VideoTrimParams.TrimRange trimRange = new VideoTrimParams.TrimRange();
    private MusicParams musicParams = new MusicParams();

    private String outputPath;
    private SafUtils.AccessResult outputAccess;
    private int outputWidth;
    private int outputHeight;
    private int outputBitrate;

    private Thread encodeThread = null;
    private VideoEncoder mEncoder;
    /**
     * Set by ACTN_STOP so that sendBroadcastIntent stays silent while stopping; a new ACTN_START
     * clears it.
     */
    private boolean stopRequested = false;

    public EncodeVideoService() {
    }

    private ProgressListener createProgressListener() {
        return new ProgressListener() {
            // Each encoding run gets a new listener, so this threshold starts again at 0 for every
            // job.
            private float lastProgress = 0f;

            @Override
            public void onProgress(float progress) {
                // Sends only when progress moves more than 0.01 past the last sent value, or first
                // reaches 1. From 0, a value of 0.011 is sent. From 0.995, a value of 1.0 is sent
                // even though the step is small.
                if (progress - lastProgress > 0.01f || (progress >= 1f && lastProgress < 1f)) {
                    lastProgress = progress;
                    // Broadcast the progress
                    Intent progressIntent = new Intent("com.teltario.gallery.videditor.ACTN_PROCESSING");
                    progressIntent.putExtra("PROGRESS_PCT", progress);
                    sendBroadcast(progressIntent);
                    // Update notification bar
                    int percent = (int)(lastProgress * 100);
                    String msg = String.format(Locale.ROOT, "%02d%%", percent);
                    updateProgress(msg);
                }
            }
        };
    }

    private void updateProgress(String msg) {
        // notificationManager is assigned only in startForegroundNotification; while it is null,
        // nothing is posted.
        if (notificationManager == null) {
            return;
        } else if (notificationBuilder != null) {
            notificationBuilder.setContentText(msg);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } else if (compatNotificationBuilder != null) {
            compatNotificationBuilder.setContentText(msg);
            notificationManager.notify(NOTIFICATION_ID, compatNotificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // isCompatMode is the constant false, so startForegroundNotification is the path taken.
        if (isCompatMode) {
            startForegroundCompat();
        } else {
            startForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopEncoding();
        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.teltario.gallery.videditor.ACTN_START".equalsIgnoreCase(action)) {
                // A second ACTN_START while an encoder exists is ignored, and the running export
                // continues.
                if (mEncoder != null) {
                    Log.w(LOG_TAG, "onStartCommand: mEncoder has already created.");
                    return START_STICKY;
                } else {
                    stopRequested = false;
                }

                Bundle args = intent.getExtras();
                readIntentParameters(args);

                // Invalid parameters are only logged; no failure broadcast is sent and no encoder
                // is created.
                if (isParametersValid()) {
                    startEncoding();
                    return START_STICKY;
                } else {
                    Log.w(LOG_TAG, "onStartCommand: Invalid parameters for saving video.");
                    return START_STICKY;
                }
            } else if ("com.teltario.gallery.videditor.ACTN_STOP".equalsIgnoreCase(action)) {
                // Set before stopEncoding so that any broadcast issued during the shutdown is
                // suppressed.
                stopRequested = true;
                stopEncoding();
                Log.d(LOG_TAG, "SVC_ACTN_STOP, stopself");
                stopSelf();
            }
        } else {
            Log.w(LOG_TAG, "onStartCommand: intent == null.");
        }

        // Reached for ACTN_STOP, for unknown actions and for a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(LOG_TAG, "onTaskRemoved");
        stopEncoding();
        Log.d(LOG_TAG, "onTaskRemoved, stopself");
        stopSelf();
    }

    private void readIntentParameters(Bundle args) {
        trimRange.path = args.getString("VIDEO_PATH");
        trimRange.startMs = args.getLong("VIDEO_TRIM_START", 0);
        trimRange.endMs = args.getLong("VIDEO_TRIM_END", 0);
        // An end of 0 means "to the end of the clip": with start 3000 and no end extra, endMs
        // becomes the clip's full duration.
        if (trimRange.endMs == 0) {
            trimRange.endMs = MediaUtils.getDuration(trimRange.path);
        }
        trimRange.volume = args.getFloat("VIDEO_VOLUME", 1.0f);

        // reset clears the previous job's music. The music always starts at offset 0, and its
        // duration comes from getMusicLength.
        musicParams.reset();
        musicParams.setPath(args.getString("MUSIC_PATH"));
        musicParams.setStartOffset(0);
        musicParams.setDuration((int)MediaUtils.getMusicLength(this, musicParams));

        outputPath = args.getString("OUTPUT_PATH");
        // When this access result carries a Uri, onSaveDone polls MediaStore for the output;
        // otherwise it runs the media scanner.
        outputAccess = args.getParcelable("OUTPUT_ACCESS_RESULT");
        outputWidth = args.getInt("OUTPUT_WIDTH", 0);
        outputHeight = args.getInt("OUTPUT_HEIGHT", 0);
        outputBitrate = args.getInt("OUTPUT_BITRATE", 0);
    }

    private boolean isParametersValid() {
        String errorMsg = "checkPrametersValid: ";
        // Checks run in order, and only the first failure is logged. For example, 1920x1080 with
        // bitrate 0 logs "(w, h, br) = (1920, 1080, 0)".
        if (outputWidth == 0 || outputHeight == 0 || outputBitrate == 0) {
            errorMsg += "(w, h, br) = " + "(" + outputWidth + ", " + outputHeight
                    + ", " + outputBitrate + ")";
        } else if (TextUtils.isEmpty(outputPath)) {
            errorMsg += "mOutputPath = " + outputPath;
        } else if (TextUtils.isEmpty(trimRange.path)) {
            errorMsg += "mInputPath = " + trimRange.path;
        } else if (trimRange.endMs <= trimRange.startMs) {
            errorMsg += "trimTime = " + "(" + trimRange.startMs + ", " + trimRange.endMs + ")";
        } else {
            return true;
        }
        Log.w(LOG_TAG, errorMsg);
        return false;
    }

    private void broadcast(String action) {
        sendBroadcastIntent(action, null, null);
    }

    private void broadcastWithUri(String action, Uri uri) {
        sendBroadcastIntent(action, uri, null);
    }

    private void broadcastWithBundle(String action, Bundle extras) {
        sendBroadcastIntent(action, null, extras);
    }

    private void sendBroadcastIntent(String action, Uri uri, Bundle extras) {
        // The "_data" extra is null for failure and interruption broadcasts. stopEncoding runs
        // whether or not the broadcast is sent, so every result broadcast also releases the
        // encoder.
        if (!stopRequested) {
            Intent intent = new Intent(action);
            intent.putExtra("_data", uri);
            if (extras != null) {
                intent.putExtras(extras);
            }
            sendBroadcast(intent);
        }
        stopEncoding();
    }

    private VideoEncoder.EncoderListener encoderListener = new VideoEncoder.EncoderListener() {
        @Override
        public void onSaveDone(VideoEncoder encoder, String tempOutput) {
            // After stopEncoding or a newer start, this encoder is stale, so its output is
            // discarded instead of copied.
            if (mEncoder != encoder) {
                // Using old encoder. Just ignore it.
                new File(tempOutput).delete();
                return;
            } else if (!copyFile(EncodeVideoService.this, tempOutput, outputPath, outputAccess)) {
                broadcast("com.teltario.gallery.videditor.ACTN_FAILED");
                Log.d(LOG_TAG, "onSaveDone, stopself?");
                stopSelf();
                return;
            }

            Log.d(LOG_TAG, "onSaveDone, scanfile" + outputPath);
            MediaScannerConnection.OnScanCompletedListener scanListener
                    = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d(LOG_TAG, "onScanCompleted: path:" + path + ", uri:" + uri);
                    Log.d(LOG_TAG, "onScanComplete, stopself");
                    broadcastWithUri("com.teltario.gallery.videditor.ACTN_SUCCESS", uri);
                    stopSelf();
                }
            };

            // With storage-access output, MediaStore is asked for the Uri up to 10 times, 50 ms
            // apart (about 500 ms at most). The listener is then called directly, even if the Uri
            // is still null; otherwise the media scanner resolves the path asynchronously.
            if (outputAccess != null && outputAccess.getUri() != null) {
                final int NUM_QUERIES = 10;
                final int QUERY_INTERVAL = 50;

                Uri uri = null;
                int count = 0;
                // count++ < NUM_QUERIES allows count values 0 through 9, which is 10 queries; the
                // loop ends early once a Uri is found.
                while (count++ < NUM_QUERIES && uri == null) {
                    try {
                        Thread.sleep(QUERY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    uri = MediaStoreUris.queryUri(getContentResolver(), outputPath);
                }
                scanListener.onScanCompleted(outputPath, uri);
            } else {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[] {outputPath}, null, scanListener);
            }
        }

        @Override
        public void onException(VideoEncoder encoder, Exception e, File tempOutput) {
            if (mEncoder != encoder) {
                return;
            }

            Bundle extraInfo = new Bundle();
            // The receiver gets MPEG4WRITER_SIZE_LIMITATION=true only for an IllegalStateException
            // whose message contains the writeSampleData error text and whose temporary file is
            // over 4000000000 bytes. Otherwise the failure bundle is empty.
            if (e instanceof IllegalStateException) {
                String msg = e.getMessage();
                if (!TextUtils.isEmpty(msg) && msg.contains("writeSampleData returned an error")
                        && tempOutput != null && tempOutput.length() > 4000000000L) {
                    extraInfo.putBoolean("MPEG4WRITER_SIZE_LIMITATION", true);
                }
            }

            broadcastWithBundle("com.teltario.gallery.videditor.ACTN_FAILED", extraInfo);
            Log.d(LOG_TAG, "onException, stopself");
            stopSelf();
        }

        @Override
        public void onInterrupted(VideoEncoder encoder) {
            if (mEncoder != encoder) {
                return;
            }
            broadcast("com.teltario.gallery.videditor.ACTN_INTRPT");
            Log.d(LOG_TAG, "onInterrupted, stopself");
            stopSelf();
        }
    };

    private boolean copyFile(Context context, String inputPath, String targetPath,
                             SafUtils.AccessResult targetAccess) {
        // Try-with-resources closes both streams. The copy loop stops when read returns 0 or -1,
        // and an IOException from opening, reading or writing returns false.
        try (InputStream in = new FileInputStream(new File(inputPath));
             OutputStream out = SafUtils.openOutputStream(context.getContentResolver(), targetAccess, targetPath)) {

            byte[] buffer = new byte[1024];
            int readLen = 0;
            while ((readLen = in.read(buffer)) > 0) {
                out.write(buffer, 0, readLen);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(LOG_TAG, "copyFile", e);

            return false;
        } finally {
            new File(inputPath).delete();
        }

        return true;
    }

    private void startEncoding() {
        // The encoder is held in a final local so that the worker thread keeps using this instance
        // even after stopEncoding clears mEncoder.
        mEncoder = new VideoEncoder(this,
                outputWidth, outputHeight, outputBitrate, trimRange, musicParams);
        ProgressListener progressListener = createProgressListener();
        mEncoder.setProgressListener(progressListener);
        final VideoEncoder encoder = mEncoder;

        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The encoder takes microseconds: a trim from 2000 ms to 7000 ms gives durationUs 5000000.
                long durationUs = (trimRange.endMs - trimRange.startMs) * 1000;
                encoder.start(0, durationUs, encoderListener);
            }
        });
        encodeThread.start();
    }

    /**
     * Notification.Builder with a channel id needs API 26, and the channel must exist before the
     * notification is built.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannels.createChannel(this, "notification_id_general",
                getResources().getString(R.string.general));

        notificationBuilder = new Notification.Builder(this, "notification_id_general")
                .setLargeIcon(Icon.createWithResource(this, R.mipmap.app_icon_release))
                .setSmallIcon(R.drawable.ic_gallery_smart_noti)
                .setContentTitle(getString(R.string.vid_edit_dialog_saving_progress_title))
                .setCategory(Notification.CATEGORY_SERVICE);

        if (GalleryUtils.shouldHideNotification()) {
            // Secret visibility hides the progress notification on a secure lock screen.
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        }

        // Called from onCreate, so the service is in the foreground before onStartCommand starts
        // any encoding.
        this.startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void startForegroundCompat() {
        compatNotificationBuilder = new NotificationCompat.Builder(this);
        this.startForeground(NOTIFICATION_ID, compatNotificationBuilder.build());
    }

    /**
     * Clearing mEncoder first makes the listener's identity checks reject this encoder's later
     * callbacks. Removing the progress listener before cancel stops further progress broadcasts. A
     * repeated call finds both fields null and does nothing.
     */
    private void stopEncoding() {
        VideoEncoder encoderRef = mEncoder;
        mEncoder = null;
        if (encoderRef != null) {
            encoderRef.setProgressListener(null);
            encoderRef.cancel();
        }

        Thread encodeThreadRef = encodeThread;
        encodeThread = null;
        if (encodeThreadRef != null) {
            encodeThreadRef.interrupt();
        }
    }
}
