/*
 * Runs face processing in the background, one start intent at a time. It extracts face features
 * from images that have no face rows yet, clusters the stored features into groups, and writes
 * labels, album covers and status flags back through content providers. onHandleIntent reads the
 * trigger type and initializes the engine license, then calls runFeatureExtraction (backed by
 * extractFeatures). If that or shouldScanFeatures says so, it calls runClustering, which goes
 * through fetchScannedFeatures, the engine's cluster call, updateClusterResults and saveFeatures.
 * The shared volatile cancelled flag, set by handleCancel through the static cancel, the cancel
 * broadcast or battery checks, is polled by the extraction and fetch loops. Progress and the final
 * outcome leave as broadcasts.
 */
package com.teltario.gallery.cluster;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.provider.AlbumCover;
import com.teltario.gallery.provider.FaceTable;
import com.teltario.gallery.provider.SmartFaceProviderHelper;
import com.teltario.gallery.provider.SmartFeatureProviderHelper;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.util.GalleryUtils;
import com.sensetime.faceapi.model.FaceOrientation;
import com.sensetime.faceapi.model.IFaceFeatureInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClusterService extends IntentService {
    /**
     * Content URI that updateStatus inserts single key/boolean pairs into; it is public, so code
     * outside this class can address the same status store.
     */
    public static final Uri PREFERENCE_URI =
            Uri.parse("content://com.teltario.gallery.stamp.provider/"
                    + "FaceClusteringPreferenceFile");
    private static final String TAG = "ClusterService";

    /**
     * Broadcast actions reporting the current phase. START_SCANNING, FETCHING_DATABASE and
     * UPDATING_DATABASE can carry an EXTRA_IMAGE_REMAINED count, and onHandleIntent ends each
     * intent with one broadcast of STOP_SCANNING, STOP_CLUSTERING or FINISH_SCANNING.
     */
    private static final String ACTION_START_SCANNING = "start_scanning";
    private static final String ACTION_FETCHING_DATABASE = "fetching_database";
    private static final String ACTION_CLUSTERING = "clustering";
    private static final String ACTION_UPDATING_DATABASE = "updating_database";
    private static final String ACTION_FINISH_SCANNING = "finish_scanning";
    private static final String ACTION_STOP_CLUSTERING = "stop_clustering";
    private static final String ACTION_STOP_SCANNING = "stop_scanning";

    private static final String EXTRA_IMAGE_REMAINED = "image_remained";
    /**
     * Status extra of the final broadcast: -1 when engine setup failed, 1 when the run stopped
     * without a cancel, 0 when the cancelled flag was set.
     */
    private static final String EXTRA_SCANNING_STATUS = "status";
    /**
     * Battery percentage reported with a low-battery stop; updateClusterResults sends a fixed 15
     * for its drain check.
     */
    private static final String EXTRA_SCANNING_STATUS_BATTERY = "battery_status";
    /**
     * One ID is shared by startForeground, notify and cancelNotification, so each call replaces or
     * removes the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "1";

    /**
     * One engine per service object. extractFeatures initializes and releases its detector,
     * verifier and attribute parts around each extraction, runClustering does the same for the
     * cluster part, and onHandleIntent releases the engine at the end of every intent.
     */
    private FaceSDK faceEngine = new FaceSDK();
    /**
     * True only while faceEngine.faceCluster is running. The cancel receiver's delayed runnable
     * flips it to false and breaks the engine, and runClustering then sees the false value and
     * discards the result.
     */
    private AtomicBoolean clusteringRunning= new AtomicBoolean(false);

    private Notification.Builder notificationBuilder;
    private ClusterCancelReceiver cancelReceiver;

    /**
     * Written from the cancel receiver and the static methods, read on the worker thread, hence
     * volatile. Inside onHandleIntent it is never reset to false; only request() clears it, so a
     * cancelled instance stops early on later intents until request() runs.
     */
    private volatile boolean cancelled = false;
    /**
     * The live instance: set in onCreate and cleared in onDestroy. request and cancel reach the
     * running service through it and do nothing while it is null.
     */
    private static volatile ClusterService sService;
    /**
     * Stopwatch start reused for each phase's log timing; it is reset before extraction, after the
     * fetch, after clustering and before the database update.
     */
    private long clusterStartTime = 0;
    /**
     * Set by extractFeatures (faces found, images without faces, and whether an exception ended
     * the loop) and read afterwards by runFeatureExtraction to decide whether clustering follows.
     */
    private int totalFeatureCount = 0;
    private int facelessCount = 0;
    /**
     * Battery level captured when fetchScannedFeatures starts; updateClusterResults compares
     * against it to measure drain during clustering.
     */
    private int initialBatteryLevel = 0;
    private boolean failed = false;
    private boolean isDeviceSupported;
    /**
     * Trigger bits from the start intent's "triggered" extra: 1, 2 and 4 are the values typeName
     * names. It is 0 between intents, and handleCancel ignores requests while it is 0.
     */
    private int triggerType;
    /**
     * True for system-created instances and false for ones built around a given context; it
     * decides whether startForeground and stopForeground are called.
     */
    private boolean startsForeground;

    public ClusterService() {
        super(ClusterService.class.getName());
        startsForeground = true;
    }

    /**
     * Attaches the given context directly, so getContentResolver, sendBroadcast and similar calls
     * work on an instance the system did not create; such an instance never enters the foreground.
     */
    public ClusterService(Context base) {
        super(ClusterService.class.getName());
        startsForeground = false;
        attachBaseContext(base);
        startsForeground = false;
    }

    /**
     * Static accessors the inner receiver and its delayed runnable use to read the outer
     * instance's fields and reach handleCancel.
     */
    static FaceSDK getEngine(ClusterService service) {
        return service.faceEngine;
    }

    static boolean isCancelled(ClusterService service) {
        return service.cancelled;
    }

    static AtomicBoolean isClusteringRunning(ClusterService service) {
        return service.clusteringRunning;
    }

    static boolean isStartsForeground(ClusterService service) {
        return service.startsForeground;
    }

    static void cancelByType(ClusterService service, int type) {
        service.handleCancel(type);
    }

    /**
     * A page asks for a new scan: an earlier cancel of the running service no longer holds.
     */
    public static void request() {
        // Reading the static field once into a local keeps the null check and the write on the
        // same object even if onDestroy clears sService in between.
        ClusterService service = sService;
        if (service != null) {
            service.cancelled = false;
        }
    }

    /**
     * Cancels the running scan when its trigger type shares a bit with type (7 cancels any).
     */
    public static void cancel(int type) {
        // Same single read of sService; with no live instance, or between intents, the request has
        // no effect.
        ClusterService service = sService;
        if (service != null) {
            service.handleCancel(type);
        }
    }

    /**
     * Uses the running trigger type itself, so the bit test in handleCancel matches and the flag
     * is set whenever an intent is being handled; the battery and charging checks rely on this.
     */
    private void cancelWithTriggerType() {
        handleCancel(triggerType);
    }

    /**
     * Delivers the type to the ClusterCancelReceiver that a running instance registered in
     * onCreate; that receiver sets the flag and may break an active cluster call.
     */
    public static void sendCancelBroadcast(Context context, int type) {
        Intent intent = new Intent(ClusterCancelReceiver.ACTION_CLUSTER_CANCEL);
        intent.putExtra(ClusterCancelReceiver.EXTRA_TRIGGERED_TYPE, type);
        context.sendBroadcast(intent);
    }

    private void handleCancel(int type) {
        // Between intents triggerType is 0, and a cancel that arrives then is dropped rather than
        // remembered for the next intent.
        if (triggerType == 0) return;
        Log.e(TAG, "type: " + typeName(triggerType) +
                " is canceling by type " + typeName(type));
        // Bitwise match: a running charging job (2) is cancelled by type 2, 3 or 7 but not by 4,
        // because 4 & 2 == 0.
        if ((type & triggerType) != 0) {
            Log.e(TAG, "cancel");
            this.cancelled = true;
        }
    }

    /**
     * Registered in onCreate for the cancel action. It sets the cancel flag at once, drops the
     * foreground state on a forced cancel, and one second later decides whether to interrupt an
     * engine cluster call already in progress.
     */
    private class ClusterCancelReceiver extends BroadcastReceiver {
        public static final String ACTION_CLUSTER_CANCEL = "cluster_cancel";
        public static final String EXTRA_TRIGGERED_TYPE = "triggered";
        public static final String EXTRA_FORCE_CANCEL = "force_cancel";


        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if (TextUtils.equals(action,ACTION_CLUSTER_CANCEL)) {
                // Default 0: a broadcast without the extra matches no trigger bits and cancels
                // nothing.
                final int type = intent.getIntExtra(EXTRA_TRIGGERED_TYPE, 0);
                cancelByType(ClusterService.this, type);
                // The notification's cancel action sets this extra. stopForeground(true) also
                // removes the notification, and it is only called for system-started instances
                // that entered the foreground.
                if (intent.getBooleanExtra(EXTRA_FORCE_CANCEL, false)) {
                    if (isStartsForeground(ClusterService.this)) {
                        stopForeground(true);
                    }
                }
                // Handler bound to the thread running onReceive, so the delayed check runs there
                // one second later, after the worker loops have had time to see the flag.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean needBreak = false;
                        // Breaks only when the flag is set and the requested type has bit 1 or bit
                        // 2. A type of 4 alone never interrupts a running cluster call, while 7
                        // from the notification does.
                        if ((isCancelled(ClusterService.this)
                                && (type & 1) != 0)
                                || (isCancelled(ClusterService.this)
                                && (type & 2) != 0)) {
                            needBreak = true;
                        }
                        Log.i(TAG, "ACTION_CLUSTER_CANCEL needBreak = "
                                + needBreak);
                        if (needBreak) {
                            // Rebroadcasts the bare action without extras. When this receiver gets
                            // it back, the type reads as 0, handleCancel does nothing and
                            // needBreak stays false, so the rebroadcast does not repeat itself.
                            Intent intent = new Intent(action);
                            context.sendBroadcast(intent);
                            // compareAndSet lets breakCluster run at most once per cluster call
                            // and only while faceCluster is active. It leaves the flag false,
                            // which is how runClustering learns to discard the result.
                            if (isClusteringRunning(ClusterService.this)
                                    .compareAndSet(true, false)) {
                                if (getEngine(ClusterService.this) != null) {
                                    getEngine(ClusterService.this).breakCluster();
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    private static void cancelNotification(Context ctx) {
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * One-time repair guarded by a preference flag. It reads every label row, maps present_label
     * to label_name and hands the map to updateLabelNames. A duplicate present_label keeps the
     * last row's name. The flag is written only after the update returns, so an update that throws
     * leaves it unset.
     */
    private void fixMissingLabelNames() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("pref_has_fixed_missing_label_name", false)) {
            return;
        }
        long timeQuery = System.currentTimeMillis();
        Map<Integer, String> idToLabelNameMap = new HashMap<>();
        try (Cursor c = SmartLabelProviderHelper.query(getContentResolver(), null, null, null)) {
            if (c != null) {
                int colPresentLabel = c.getColumnIndex("present_label");
                int colLabelName = c.getColumnIndex("label_name");
                // If either column is absent the map stays empty, yet the update still runs and
                // the flag is still set.
                if (colPresentLabel != -1 && colLabelName != -1) {
                    while (c.moveToNext()) {
                        int presentLabel = c.getInt(colPresentLabel);
                        String labelName = c.getString(colLabelName);
                        // skip labels below 3
                        if (presentLabel < 3) {
                            continue;
                        }
                        idToLabelNameMap.put(presentLabel, labelName);
                    }
                }
            }
        }
        timeQuery = System.currentTimeMillis() - timeQuery;
        long timeUpdate = System.currentTimeMillis();
        try {
            SmartLabelProviderHelper.updateLabelNames(getContentResolver(), idToLabelNameMap);
            prefs.edit().putBoolean("pref_has_fixed_missing_label_name", true).apply();
        } finally {
            timeUpdate = System.currentTimeMillis() - timeUpdate;
            Log.v(TAG, "fixMissingLabelNameForMergedItems: count=" + idToLabelNameMap.size()
                    + ", timeQuery=" + timeQuery + " ms, timeUpdate=" + timeUpdate + " ms");
        }
    }

    /**
     * Second route into clustering when extraction reported nothing new. It returns true only when
     * not cancelled, not a new-picture trigger (4), more than 5 images exist, and fewer than 5
     * face rows exist. Example: 100 images and 3 rows gives true; 100 and 5 gives false; 5 images
     * gives false.
     */
    private boolean shouldScanFeatures() {
        if (cancelled) {
            return false;
        } else if (triggerType == 4) {
            return false;
        }

        int totalCount = FaceTable.countImages(getContentResolver());
        if (totalCount <= 5) {
            return false;
        }
        int scannedCount = FaceTable.countFaceRows(getContentResolver());
        if (scannedCount < 5) {
            return true;
        }
        return false;
    }

    /**
     * Walks the image list and the face table together with CursorJoiner, keyed by id and path.
     * LEFT (an image with no face row) is decoded and its faces extracted and stored. RIGHT (a
     * face row with no matching image) has its rows deleted. BOTH needs nothing. It returns LEFT
     * count minus RIGHT count and leaves the totals and failed for runFeatureExtraction.
     */
    private int extractFeatures() {
        ContentResolver resolver = getContentResolver();
        long timeNow = System.currentTimeMillis();
        int leftCount = 0;
        int rightCount = 0;
        int bothCount = 0;
        int deletedFaceCount = 0;
        totalFeatureCount = 0;
        facelessCount = 0;
        failed = false;
        faceEngine.initFaceSdkDetector();
        faceEngine.initFaceSdkVerifier(this);
        faceEngine.initFaceSdkAttribute(this);
        Cursor mediaStoreCursor = null;
        Cursor faceTableCursor = null;
        try {
            // The pairs are compared in order: image _id with image_id, then min(_data) with
            // image_file_path. CursorJoiner needs both cursors sorted ascending on these columns,
            // and the names must match the cursors' column names exactly.
            String[] mediaStoreColumn = {"_id", "min(_data)"};
            String[] faceTableColumn = {"image_id", "image_file_path"};
            mediaStoreCursor = FaceTable.queryImages(resolver);
            faceTableCursor = FaceTable.queryFaces(resolver);
            // An early 0 with no features makes runFeatureExtraction report nothing new, unless
            // the cause was a cancel; the finally block still releases the engine parts.
            if (cancelled || mediaStoreCursor == null || faceTableCursor == null) {
                return 0;
            }
            int totalCount = mediaStoreCursor.getCount();
            int totalScanned = faceTableCursor.getCount();
            // Images not yet matched by face rows. Example: 1200 images and 1000 face rows gives
            // 200 in the first START_SCANNING broadcast; a negative difference is sent as 0.
            int remainingCount = totalCount - totalScanned;
            if (totalCount - totalScanned > 0) {
                updateStatus("scan_finish", false);
            }
            Log.d(TAG, "cursor count: media store = " + mediaStoreCursor.getCount()
                    + ", face table = " + faceTableCursor.getCount());
            int initialCount = 0;
            Intent intent = new Intent(ACTION_START_SCANNING);
            intent.putExtra(EXTRA_IMAGE_REMAINED, remainingCount > initialCount ? remainingCount : initialCount);
            sendBroadcast(intent);
            for (CursorJoiner joiner = new CursorJoiner(mediaStoreCursor,
                    mediaStoreColumn, faceTableCursor, faceTableColumn); joiner.hasNext();
                 ) {
                CursorJoiner.Result joinerResult = joiner.next();

                // Checked after each joiner step, so a cancel stops the walk before the next row
                // is handled.
                if (cancelled) {
                    break;
                }

                // The sum counts faces plus faceless images, not images: 40 faceless images plus
                // one image with 11 faces reaches 51 and stops the walk.
                if (triggerType == 4
                        && (totalFeatureCount + facelessCount) > 50) {
                    // a new picture job stops after about 50 images
                    break;
                }

                int id;
                switch (joinerResult) {
                    case LEFT:
                        leftCount++;
                        // The large_cluster_buffer status is written on every row: false for LEFT,
                        // true for RIGHT.
                        updateStatus("large_cluster_buffer", false);
                        String path = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(
                                "min(_data)"));
                        id = mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex("_id"));
                        String title = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(
                                "title"));
                        long datetaken = mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(
                                "datetaken"));
                        // A sample size of 0 skips decoding, and the image is stored as faceless
                        // in the else branch below.
                        int sampleSize = FileUtils.getBitmapScale(path);
                        if (sampleSize != 0) {
                            Bitmap bitmap;
                            BitmapFactory.Options options = null;
                            options = new BitmapFactory.Options();
                            options.inSampleSize = sampleSize;
                            bitmap = DecodeUtils.decodeFile(path, options);

                            // A failed decode is stored as a feature carrying only id, path, title
                            // and date, and counted as faceless. break leaves only the switch, so
                            // the periodic power check below still runs and the walk goes on.
                            if (bitmap == null) {
                                ClusterUtils.storeExtractedFeature(getApplicationContext(), new ImageFeature(id, path, title, datetaken));
                                facelessCount++;
                                Log.w(TAG, "getGalleryImageFeature, one more faceless image because decode failed");
                                Log.w(TAG, "image path: " + path);
                                break;
                            }
                            FaceOrientation orientation;
                            // getConfig returns null for bitmaps whose pixel format is not a
                            // public Bitmap.Config; such images are stored as faceless instead of
                            // going to the engine.
                            if (bitmap.getConfig() == null) {
                                Log.w(TAG, "GODDAMN GIF or other shit, path = " + path);
                                ClusterUtils.storeExtractedFeature(getApplicationContext(), new ImageFeature(id, path, title, datetaken));
                                facelessCount++;
                                break;
                            }

                            List<IFaceFeatureInfo> faceInfos;
                            orientation = ClusterUtils.getImageOrientation(path);
                            faceInfos = faceEngine.extractImageFeatures(this, id, path, title, datetaken, bitmap, sampleSize, orientation);

                            // A cancel during extraction leaves the switch before any of this
                            // image's features are stored; the next loop step then ends the walk.
                            if (cancelled) {
                                break;
                            }
                            if (faceInfos != null) {
                                for (IFaceFeatureInfo faceInfo : faceInfos) {
                                    ClusterUtils.storeExtractedFeature(
                                            getApplicationContext(), (ImageFeature) faceInfo);
                                }
                                // Counts faces, so one image with 3 faces adds 3 here.
                                totalFeatureCount += faceInfos.size();
                            } else {
                                Log.w(TAG, "can't extract any shit, path = " + path);
                                ClusterUtils.storeExtractedFeature(getApplicationContext(), new ImageFeature(id, path, title, datetaken));
                                facelessCount++;
                            }

                            long currentTimeMillis = System.currentTimeMillis();
                            // Progress goes out at most every 5 seconds. Example: 200 remaining,
                            // 60 LEFT and 5 RIGHT handled gives remain = 200 - 60 + 5 = 145.
                            if (currentTimeMillis - timeNow > 5000L) {
                                timeNow = System.currentTimeMillis();
                                int remain = remainingCount - leftCount + rightCount;
                                Intent scannerIntent = new Intent(ACTION_START_SCANNING);
                                scannerIntent.putExtra(EXTRA_IMAGE_REMAINED, remain > initialCount ? remain : initialCount);
                                sendBroadcast(scannerIntent);
                                showProgress(R.string.scanning_remain, remain);
                            }
                            bitmap.recycle();
                        } else {
                            ClusterUtils.storeExtractedFeature(getApplicationContext(), new ImageFeature(id, path, title, datetaken));
                            facelessCount++;
                        }
                        break;
                    case RIGHT:
                        rightCount++;

                        int imageId = faceTableCursor.getInt(faceTableCursor.getColumnIndex(
                                "image_id"));
                        updateStatus("large_cluster_buffer", true);
                        int deleteCount = FaceTable.deleteFacesForImage(resolver, imageId);
                        deletedFaceCount += deleteCount;
                        Log.w(TAG, "delete face table: " + deleteCount + " rows");
                        int smartDeleteCount = FaceTable.deleteSmartRows(resolver, imageId);
                        Log.w(TAG, "delete smart table: " + smartDeleteCount + " rows");
                        Log.w(TAG, "renamed/moved image found! id = " + imageId);
                        break;
                    case BOTH:
                        bothCount++;
                        break;
                    default:
                        break;
                }

                // Every 50 joined rows, BOTH rows included, power is checked; a continue skips the
                // cancel at the end. Without trigger bit 2 the walk goes on above 15% battery or
                // when about 50 or fewer images remain; otherwise STOP_SCANNING is broadcast and
                // the run is cancelled. With bit 2 (charging job) it continues only while plugged
                // in.
                if ((leftCount + rightCount + bothCount) % 50 == 0) {
                    if ((triggerType & 2) == 0) {
                        int currentBat = ClusterUtils.getBatteryLevel(this);

                        if (currentBat > 15) {
                            continue;
                        }

                        // Estimated work left: with 120 remaining, 80 images already handled and 5
                        // rows deleted, 120 - 80 + 5 = 45 is at most 50, so the walk continues
                        // even on low battery.
                        if ((remainingCount - (totalFeatureCount + facelessCount)) + deletedFaceCount <= 50) {
                            // we are nearly done
                            continue;
                        }

                        Log.e(TAG, "low battery: " + currentBat + "%, stop service");
                        intent = new Intent(ACTION_STOP_SCANNING);
                        intent.putExtra(EXTRA_SCANNING_STATUS_BATTERY, currentBat);
                        sendBroadcast(intent);
                    } else {
                        if (isDeviceCharging()) {
                            continue;
                        }
                        Log.i(TAG, "getGalleryImageFeature canceled" +
                                " caused by isDeviceCharging == false ");
                    }
                    cancelWithTriggerType();
                }
            }

            // Runs only when the walk completes without an exception; the catch path does not
            // reset this status.
            updateStatus("large_cluster_buffer", false);
            Log.d(TAG, "log counter: left = " + leftCount + ", right = " + rightCount
                    + ", both = " + bothCount);
            // Example: 30 new images and 4 stale rows return 26. A negative result with no
            // features still lets runFeatureExtraction proceed; only exactly 0 counts as nothing
            // new.
            return (leftCount - rightCount);
        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
            return (leftCount - rightCount);
        } finally {
            Utils.closeSilently(mediaStoreCursor);
            Utils.closeSilently(faceTableCursor);
            faceEngine.releaseSdkDetector();
            faceEngine.releaseSdkAttribute();
            faceEngine.releaseSdkVerifier();
        }
    }

    /**
     * Type 7 shares a bit with every named trigger, and force_cancel makes the receiver drop
     * foreground. FLAG_ONE_SHOT lets the action fire once, and FLAG_IMMUTABLE fixes the extras set
     * here.
     */
    private Notification.Action createCancelAction() {
        Intent intent = new Intent(ClusterCancelReceiver.ACTION_CLUSTER_CANCEL);
        intent.putExtra(ClusterCancelReceiver.EXTRA_TRIGGERED_TYPE, 7);
        intent.putExtra(ClusterCancelReceiver.EXTRA_FORCE_CANCEL, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource("", R.drawable.asus_ic_cancel),
                getString(android.R.string.cancel), pendingIntent).build();
    }

    /**
     * Reads every face row newest first. Rows at positions 0 to 15000 become ImageFeature objects
     * for clustering; later rows are collected as label-1 rows and written back. Feature blobs are
     * then attached by walking a range query in step with the sorted list. It returns null on
     * cancel or on an exception during the row read.
     */
    private List<IFaceFeatureInfo> fetchScannedFeatures() {
        List<IFaceFeatureInfo> result = new ArrayList<>();
        List<ContentValues> largeClusterFaces = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        long timeNow = System.currentTimeMillis();
        // Baseline for the battery-drain check in updateClusterResults.
        initialBatteryLevel = ClusterUtils.getBatteryLevel(this);
        sendBroadcast(new Intent(ACTION_FETCHING_DATABASE));
        Cursor cursor = null;
        try {
            cursor = FaceTable.queryFacesSorted(resolver, "SMART_FACE_TABLE.datetaken DESC");
            if (cursor != null) {
                // getColumnIndexOrThrow throws on a missing column, which lands in the catch and
                // turns the whole result into null.
                int colId = cursor.getColumnIndexOrThrow("_id");
                int remainCount = 0;
                while (cursor.moveToNext() && !cancelled) {
                    if (colId != -1) {
                        int extractedId = cursor.getInt(colId);
                        // Per-row lookups also use getColumnIndexOrThrow, so a row set without any
                        // of these columns ends the read the same way.
                        int imageId = cursor.getInt(cursor.getColumnIndexOrThrow("image_id"));
                        int label = cursor.getInt(cursor.getColumnIndexOrThrow("feature_label"));
                        int emotion = cursor.getInt(cursor.getColumnIndexOrThrow("emotion_score"));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow("image_file_path"));
                        int cover = cursor.getInt(cursor.getColumnIndexOrThrow("cover"));
                        float quality = cursor.getFloat(cursor.getColumnIndexOrThrow("face_quality"));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        long datetaken = cursor.getLong(cursor.getColumnIndexOrThrow("datetaken"));
                        // rows past the first 15000 are stored with label 1 instead of being clustered
                        if (remainCount > 15000) {
                            ContentValues cv = new ContentValues();
                            cv.put("image_id", imageId);
                            cv.put("image_file_path", path);
                            cv.put("title", title);
                            cv.put("datetaken", datetaken);
                            cv.put("feature_label", 1);
                            cv.put("extracted_id", extractedId);
                            cv.put("cover", cover);
                            cv.put("face_quality", quality);
                            largeClusterFaces.add(cv);
                        } else {
                            IFaceFeatureInfo featureInfo = new ImageFeature(extractedId, imageId, path, title, datetaken, null,
                                    cursor.getString(cursor.getColumnIndexOrThrow("face_rect")), label, emotion, cover, quality);
                            result.add(featureInfo);
                        }
                    }
                    long currentTime = System.currentTimeMillis();
                    // Progress at most every 5 seconds. Example: 20000 rows with 6000 read gives
                    // 14000 remaining.
                    if (currentTime - timeNow > 5000L) {
                        timeNow = System.currentTimeMillis();
                        int count = cursor.getCount();
                        int remain = count - remainCount;
                        Intent intent = new Intent(ACTION_FETCHING_DATABASE);
                        intent.putExtra(EXTRA_IMAGE_REMAINED, remain > 0 ? remain : 0);
                        sendBroadcast(intent);
                        showProgress(R.string.scanning_fetch, remain);
                    }
                    // Every 50 rows, starting with the first, a device that is unplugged with 15%
                    // or less battery broadcasts STOP_CLUSTERING and cancels; the loop condition
                    // then ends the read. This check applies to every trigger type.
                    if (remainCount % 50 == 0) {
                        if (!isDeviceCharging()) {
                            int currentCapacity = ClusterUtils.getBatteryLevel(this);
                            if (currentCapacity <= 15) {
                                Log.e(TAG, "low battery: " + currentCapacity + "%, stop service");
                                Intent intent = new Intent(ACTION_STOP_CLUSTERING);
                                intent.putExtra(EXTRA_SCANNING_STATUS_BATTERY, currentCapacity);
                                sendBroadcast(intent);
                                Log.i(TAG, "getScannedImageFeature canceled" +
                                        " caused by isDeviceCharging == false and battery level check");
                                cancelWithTriggerType();
                            }
                        } else if (!isDeviceCharging()) {
                            Log.i(TAG, "getScannedImageFeature canceled" +
                                    " caused by isDeviceCharging == false");
                            cancelWithTriggerType();
                        }
                    }
                    remainCount++;
                }
            }
        } catch (Exception ex) {
            // The list is dropped, but rows already collected for the overflow insert below are
            // still written.
            result = null;
            Log.e(TAG,"exception="+ex.getMessage());
        } finally {
            Utils.closeSilently(cursor);
        }

        // The overflow rows are inserted whether or not a cancel happened during the read.
        if (!largeClusterFaces.isEmpty()) {
            long now = System.currentTimeMillis();
            FaceTable.insertSmartRows(resolver, largeClusterFaces);
            long takes = System.currentTimeMillis() - now;
            Log.v(TAG, "getScannedImageFeature updateLabelWithTheSameExtractedId size=" +
                    largeClusterFaces.size() + " takes " + takes + " ms");
        }

        if (result != null && result.size() > 0) {
            Log.d(TAG, "query scanned FeatureInfo: " + result.size());
            // Sorting descending puts the largest extracted id first and the smallest last; the
            // walk below expects the feature cursor in the same descending order.
            result.sort(new Comparator<IFaceFeatureInfo>() {
                @Override
                public int compare(IFaceFeatureInfo o1, IFaceFeatureInfo o2) {
                    return ((ImageFeature) o2).getExtractedId() - ((ImageFeature) o1).getExtractedId();
                }
            });
            int successCount = 0;
            int failCount = 0;
            Cursor cursorFeature = null;
            try {
                int minExtractId = ((ImageFeature) result.get(result.size() - 1)).getExtractedId();
                int maxExtractId = ((ImageFeature) result.get(0)).getExtractedId();
                cursorFeature = SmartFeatureProviderHelper.queryFeatureByExtractedIdRange(resolver, minExtractId, maxExtractId);
                // On an empty cursor isAfterLast is true, so the walk body never runs.
                cursorFeature.moveToFirst();
                int i = 0;
                // Merge walk: a larger cursor id advances the cursor, a smaller one advances the
                // list, equal ids attach the blob. Example: list [9,7,4] and cursor [9,8,4]: 9
                // matches, 8 is skipped, 4 < 7 moves past 7, then 4 matches.
                while (!cursorFeature.isAfterLast() && i < result.size() && !cancelled) {
                    ImageFeature feature = (ImageFeature) result.get(i);
                    long featureId = cursorFeature.getLong(cursorFeature.getColumnIndex("extracted_id"));
                    if (featureId > feature.getExtractedId()) {
                        cursorFeature.moveToNext();
                    } else if (featureId < feature.getExtractedId()) {
                        i++;
                    } else {
                        byte[] feature2 = cursorFeature.getBlob(cursorFeature.getColumnIndex("feature"));
                        if (feature2 != null) {
                            feature.setFeature(feature2);
                            successCount++;
                        } else {
                            Log.e(TAG, "image " + feature.getExtractedId() + " has no feature!");
                            failCount++;
                        }

                        cursorFeature.moveToNext();
                        i++;
                    }
                }
                Log.d(TAG, "query scanned Features: " + successCount + ", " + failCount);
                // failCount counts matched ids whose blob was null; when there is any, the list is
                // rebuilt keeping only entries that have a feature.
                if (failCount > 0) {
                    List<IFaceFeatureInfo> tempFeatureInfos = new ArrayList<>();
                    for (IFaceFeatureInfo faceFeatureInfo : result) {
                        if (faceFeatureInfo.getFeature() != null) {
                            tempFeatureInfos.add(faceFeatureInfo);
                        }
                    }
                    result = tempFeatureInfos;
                }
            } finally {
                Utils.closeSilently(cursorFeature);
            }
        }
        // A cancel at any point discards the list, even after blobs were attached.
        return cancelled ? null : result;
    }

    /**
     * Only 1, 2 and 4 have names; every other value, including 0, 3 and 7, prints "ALL". Used for
     * log text.
     */
    public static String typeName(int type) {
        String str = "";
        switch (type) {
            case 1:
                str = "SmartAlbumSet";
                break;
            case 2:
                str = "ChargingClusterJob";
                break;
            case 4:
                str = "NewPictureClusterJob";
                break;
            default:
                str = "ALL";
                break;
        }
        return str;
    }

    /**
     * Succeeds only when not cancelled, the device supports the people job, and initLicense
     * returns true; title only feeds the log.
     */
    private boolean initEngine() {
        String title = "init failed";

        if (cancelled) {
            return false;
        }

        if (GalleryUtils.isSupportJobSchedulePeople(this)) {

            Log.d(TAG, "init license");
            if (faceEngine.initLicense(this)) {
                Log.d(TAG, "init SDK");
                Log.d(TAG, "SDK initialization finished");
                return true;
            }
            title = "License expired or load model fail!";
            Log.e(TAG, title);
            return false;
        } else {
            title += " isSupportJobSchedulePeople=false";
            Log.e(TAG, title);
            return false;
        }

    }

    /**
     * Logs once per hour while clustering runs and reposts itself. It holds the handler weakly, so
     * the runnable alone does not keep it reachable. runClustering removes it when clustering
     * ends.
     */
    private static class ClusterTimeoutRunnable implements Runnable {
        WeakReference<Handler> handlerRef;
        private static int timeoutMs = 60*60*1000;

        public ClusterTimeoutRunnable(Handler handler) {
            this.handlerRef = new WeakReference<>(handler);
        }

        static int getTimeoutMs() {
            return timeoutMs;
        }

        @Override
        public void run(){
            Log.e(TAG, "clustering has already taken " + timeoutMs + "ms");
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.postDelayed(this, timeoutMs);
            }
        }
    }

    /**
     * Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
     * anything. A nonzero EXTRA_PLUGGED means some power source is attached, and a missing intent
     * counts as not charging.
     */
    private boolean isDeviceCharging() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return intent != null && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Deletes the rows named in DeleteId (key to extracted ids), then flattens keySet (image id to
     * label to features) into one row per feature with feature_label set to the label and
     * bulk-inserts them. Both maps are cleared so the caller can fill them again for the next
     * batch.
     */
    private void saveFeatures(ContentResolver resolver,
            Map<Integer, Collection<Integer>> DeleteId,
            Map<Integer, Map<Integer, List<ImageFeature>>> keySet) {
        FaceTable.deleteFaceIds(resolver, DeleteId);
        DeleteId.clear();

        List<ContentValues> contentValuesList = new ArrayList<>(keySet.size());
        for (Map<Integer, List<ImageFeature>> clusterMap : keySet.values()) {
            for (Map.Entry<Integer, List<ImageFeature>> entry : clusterMap.entrySet()) {
                for (ImageFeature feature : entry.getValue()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("image_id", feature.getImageID());
                    contentValues.put("image_file_path", feature.getImagePath());
                    contentValues.put("title", feature.getTitle());
                    contentValues.put("datetaken", feature.getDateTaken());
                    contentValues.put("face_rect", feature.getFaceRectString());
                    contentValues.put("feature_label", entry.getKey());
                    contentValues.put("extracted_id", feature.getExtractedId());
                    contentValues.put("emotion_score", feature.getFeatureScore());
                    contentValues.put("cover", feature.getCover());
                    contentValues.put("face_quality", feature.getQuality());
                    contentValuesList.add(contentValues);
                }
            }
        }
        keySet.clear();
        FaceTable.insertSmartRows(resolver, contentValuesList);
    }

    /**
     * Loads features, clusters them with the engine and writes the groups. It returns true only
     * when updateClusterResults reports features in labels above 2. Cancel, fewer than two
     * features, a concurrent or broken cluster call, or a battery stop all return false. Any
     * Throwable is logged with timing and rethrown.
     */
    private boolean runClustering() {
        long startingClusterTime = System.currentTimeMillis();
        try {
            Log.d(TAG, "Start clustering begin, fetching data from database ...");
            clusterStartTime = System.currentTimeMillis();
            Log.v(TAG, "getScannedImageFeature begin");
            long startingGetScannedTime = System.currentTimeMillis();
            List<IFaceFeatureInfo> faces = fetchScannedFeatures();
            Log.v(TAG, "getScannedImageFeature end takes " + (System.currentTimeMillis() - startingGetScannedTime) + " ms");

            if (cancelled) {
                Log.w(TAG, "Fetching database cancelled by " + typeName(triggerType));
                Log.v(TAG, "Start clustering end takes " +
                        (System.currentTimeMillis() - startingClusterTime) + " ms, fetching data from database ...");
                return false;
            }

            // At least two features are needed; a null list from a failed fetch ends the run the
            // same way.
            if (faces == null || faces.size() <= 1) {
                Log.w(TAG, "There's no picture to be clustered");
                Log.v(TAG, "Start clustering end takes " +
                        (System.currentTimeMillis() - startingClusterTime) + " ms, fetching data from database ...");
                return false;
            }

            Log.d(TAG, "get scanned image features, time: " +
                    ((System.currentTimeMillis() - clusterStartTime) / 1000.0f) + "sec");
            clusterStartTime = System.currentTimeMillis();

            updateStatus("scan_finish", true);
            sendBroadcast(new Intent(ACTION_CLUSTERING));
            showProgress(R.string.grouping_notice);

            // Handler thread whose only job is the hourly log; the finally block below removes its
            // callbacks and quits it.
            HandlerThread thread = new HandlerThread("ClusterLogThread");
            thread.start();
            Handler mHandler = new Handler(thread.getLooper());
            mHandler.postDelayed(new ClusterTimeoutRunnable(mHandler),
                    ClusterTimeoutRunnable.getTimeoutMs());

            faceEngine.initFaceSdkCluster(this);
            List<ClusterResult> clusters;
            try {
                // Marks clustering as running. If the flag was already true, no clustering happens
                // and clusters stays null, which returns false below.
                if (clusteringRunning.compareAndSet(false,true)) {
                    clusters = faceEngine.faceCluster(this, faces);

                    // This succeeds only if the cancel receiver reset the flag to false while
                    // faceCluster ran; the result is then dropped without touching the database.
                    if (clusteringRunning.compareAndSet(false, false)) {
                        Log.d(TAG, "Cancel during clustering, return false without updating db");
                        Log.v(TAG, "Start clustering end takes " +
                                (System.currentTimeMillis() - startingClusterTime) + " ms, fetching data from database ...");
                        return false;
                    }
                } else {
                    clusters = null;
                }
                clusteringRunning.set(false);
            } finally {
                faceEngine.releaseSdkCluster();
                mHandler.removeCallbacksAndMessages(null);
                thread.quit();
                thread.interrupt();
            }

            if (clusters == null) {
                Log.v(TAG, "Start clustering end takes " +
                        (System.currentTimeMillis() - startingClusterTime) + " ms, fetching data from database ...");
                return false;
            }

            Log.d(TAG, "face cluster (feature size = " + faces.size() + ", cluster size = " + clusters.size() +
                    ") finish, time: " + ((System.currentTimeMillis() - clusterStartTime) / 1000.0f) + "sec");

            clusterStartTime = System.currentTimeMillis();
            int result = updateClusterResults(clusters);
            Log.d(TAG, "update " + result + " cluster result to db, time: " +
                    ((System.currentTimeMillis() - clusterStartTime) / 1000.0f) + "sec");

            Log.v(TAG, "Start clustering end takes " +
                    (System.currentTimeMillis() - startingClusterTime) + " ms, fetching data from database ...");
            return result > 0;
        } catch (Throwable e) {
            Log.v(TAG, "Start clustering end takes " +
                    (System.currentTimeMillis() - startingClusterTime) + " ms, fetching data from database ...");
            throw e;
        }
    }

    /**
     * Returns true when clustering should follow. Cancel, failure, nothing new, or a new-picture
     * trigger (4) return false; since shouldScanFeatures also refuses type 4, that trigger never
     * clusters.
     */
    private boolean runFeatureExtraction() {
        if (cancelled) {
            return false;
        } else {
            clusterStartTime = System.currentTimeMillis();
            int result = extractFeatures();

            if (cancelled || failed){
                Log.w(TAG, "Feature extract stopped (triggered by " +
                        typeName(triggerType) +")");
                return false;
            }

            // Example: 3 new faceless images and 3 stale rows give 3 - 3 = 0 with no features, so
            // false; 3 faceless images alone give 3, so clustering runs.
            if (result == 0 && totalFeatureCount == 0) {
                Log.w(TAG, "Have no new face (count = " + facelessCount + ")," +
                        " cost time: " + ((System.currentTimeMillis() - clusterStartTime) / 1000.0f) + "sec");
                return false;
            }

            if (triggerType == 4) {
                Log.w(TAG, "Finish extracting " + totalFeatureCount + " features, " +
                        "cost time: " + ((System.currentTimeMillis() - clusterStartTime) / 1000.0f) + "sec");
                return false;
            } else {
                Log.d(TAG, "Feature extraction get new features cost time: "
                        + ((System.currentTimeMillis() - clusterStartTime) / 1000.0f) + "sec");
                Log.d(TAG, "total features: " + totalFeatureCount + ", new faceless count = " + facelessCount);
            }
            return true;
        }
    }

    /**
     * Creates a low-importance channel and builds an ongoing notification with the cancel action.
     * startForeground is called only for system-created instances, but notify then posts the same
     * ID for every instance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        Log.i(TAG, "startForeground");

        String clusterChannel = NOTIFICATION_CHANNEL_ID;
        String clusterService = getString(R.string.foreground_service_channel_name);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(clusterChannel, clusterService, NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent(this, ClusterService.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = new Notification.Builder(getApplicationContext(), clusterChannel)
                .setSmallIcon(R.drawable.ic_gallery_smart_noti)
                .setContentTitle(getString(R.string.cluster_service_notification_text))
                .setContentText("")
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .addAction(createCancelAction());
        // VISIBILITY_SECRET keeps the notification off a secure lock screen.
        if(GalleryUtils.shouldHideNotification()){
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        }
        if (startsForeground) {
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager != null){
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Writes the clusters back. A flag-1 cluster with a positive id gets label 1, others keep
     * their group id. In group 2, negative-score features are only deleted; every other feature is
     * queued for delete and reinsert under its label, and the highest-cover feature becomes the
     * album cover. Returns the number of features with label above 2, or 0 on a battery stop.
     */
    private int updateClusterResults(List<ClusterResult> clusters) {
        ContentResolver resolver = getContentResolver();
        long timeNow = System.currentTimeMillis();
        Map<Integer, Collection<Integer>> DeleteId = new ArrayMap(2);
        Map<Integer, Map<Integer, List<ImageFeature>>> keySet = new ArrayMap<>();
        List<ContentValues> cvs = new ArrayList<>(clusters.size());

        // Sized as clusters/0.75 so one label per cluster fits under HashSet's default load
        // factor; 300 clusters gives a capacity of 400.
        Set<Integer> labels = new HashSet<>((int) Math.ceil((double) clusters.size() / 0.75d));
        // Held for an identity check: every feature of the final cluster triggers a flush. It is
        // null for an empty list, and the loop then does not run.
        ClusterResult lastCluster = clusters.size() == 0 ? null : clusters.get(clusters.size() - 1);
        int temp = 0;
        int count = 0;
        int label = 0;
        int totalFeatureCount = 0;
        int processedCount = 0;

        int batteryLevel = ClusterUtils.getBatteryLevel(this);
        // A charging job that is now unplugged stops when at least 15 points were used since the
        // fetch or the level is 15% or lower. Example: 80% to 64% is 16 points, so nothing is
        // written and 0 is returned.
        if((triggerType & 2) != 0 && !isDeviceCharging()) {
            if (initialBatteryLevel - batteryLevel >= 15 || batteryLevel <= 15) {
                Log.w(TAG, "Cluster service is draining battery(" + initialBatteryLevel + "%->"
                        + batteryLevel + "%), stop updating");
                Intent intent = new Intent(ACTION_STOP_CLUSTERING);
                intent.putExtra(EXTRA_SCANNING_STATUS_BATTERY, 15);
                sendBroadcast(intent);
                cancelWithTriggerType();
                return 0;
            }
        }
        Log.w(TAG, "Cluster used " +
                (initialBatteryLevel - batteryLevel) + "% battery (" +
                initialBatteryLevel + "%->" + batteryLevel  + "%%)");

        sendBroadcast(new Intent(ACTION_UPDATING_DATABASE));
        updateStatus("large_cluster_buffer", true);
        for (ClusterResult cluster : clusters) {
            int clusterId = cluster.getGroupId();
            if (cluster.getFlag() == 1 && clusterId > 0) {
                label = 1;
                Log.w(TAG, "We have a lonely guy here: group id = " + clusterId);
            } else {
                label = clusterId;
            }
            ImageFeature feature = null;
            boolean isAlreadyLogScore = false;
            for (ImageFeature feature2 : cluster.getFaceFeatures()) {
                if (!isAlreadyLogScore && feature2.getFeatureScore() == 0.0f) {
                    isAlreadyLogScore = true;
                    Log.e(TAG, "feature score not set! groupId = " + label);
                }

                // Example: a group-2 feature scoring -0.3 only has its id queued under key 0 and
                // gets no new row; a feature in group 5 is queued under key 2 and added to keySet
                // under image id and label 5.
                if (label == 2 && feature2.getFeatureScore() < 0.0f) {
                    Collection<Integer> deleteList = DeleteId.get(Integer.valueOf(0));
                    if (deleteList != null) {
                        deleteList.add(Integer.valueOf(feature2.getExtractedId()));
                    } else {
                        deleteList = new ArrayList<>();
                        deleteList.add(Integer.valueOf(feature2.getExtractedId()));
                        DeleteId.put(0, deleteList);
                    }
                } else {
                    // The first feature wins, and a later one replaces it only with a strictly
                    // larger cover value, so ties keep the earlier feature.
                    if (feature == null || feature2.getCover() > feature.getCover()) {
                        feature = feature2;
                    }

                    Collection<Integer> deleteList = DeleteId.get(2);
                    if (deleteList != null) {
                        deleteList.add(feature2.getExtractedId());
                    } else {
                        deleteList = new ArrayList<>();
                        deleteList.add(feature2.getExtractedId());
                        DeleteId.put(2, deleteList);
                    }

                    int imgId = feature2.getImageID();
                    Map<Integer, List<ImageFeature>> faceRecordMap = keySet.get(Integer.valueOf(imgId));
                    if (faceRecordMap != null) {
                        List<ImageFeature> faceRecordList = faceRecordMap.get(Integer.valueOf(label));
                        if (faceRecordList != null) {
                            faceRecordList.add(feature2);
                        } else {
                            faceRecordList = new ArrayList<>(1);
                            faceRecordList.add(feature2);
                            faceRecordMap.put(Integer.valueOf(label), faceRecordList);
                        }
                    } else {
                        faceRecordMap = new ArrayMap(1);
                        List<ImageFeature> faceRecordList = new ArrayList<>(1);
                        faceRecordList.add(feature2);
                        faceRecordMap.put(Integer.valueOf(label), faceRecordList);
                        keySet.put(Integer.valueOf(imgId), faceRecordMap);
                    }

                    if(label > 2){
                        count++;
                    }
                }
                temp++;
                // A flush every 500 features bounds the maps' size; the reference comparison with
                // lastCluster flushes after each feature of the final cluster.
                if (temp >= 500 || cluster == lastCluster) {
                    saveFeatures(resolver, DeleteId, keySet);
                    temp = 0;
                }
            }

            // Stores the raw group id, even when the label was remapped to 1.
            labels.add(Integer.valueOf(cluster.getGroupId()));
            if (feature != null) {
                ContentValues cv = new ContentValues();
                // One cover row per cluster that produced a cover: the album path is built from
                // the group id, and cover_id is -1.
                cv.put("album_path", "/smart/album/" + cluster.getGroupId());
                cv.put("cover_id", Integer.valueOf(-1));
                cv.put("cover_image_id", Integer.valueOf(feature.getImageID()));
                cvs.add(cv);
            }

            totalFeatureCount += cluster.getFaceFeatures().size();
            // This local shadows the field. Subtracting 50 keeps the remainder, so 130 features
            // check once and leave 80, and ten more give 90, which checks again and leaves 40.
            // Checks happen only at cluster ends and only while unplugged.
            if (totalFeatureCount >= 50 && !isDeviceCharging()) {
                totalFeatureCount -= 50;
                batteryLevel = ClusterUtils.getBatteryLevel(this);
                if (batteryLevel <= 15) {
                    Log.e(TAG, "low battery: " + batteryLevel + "%, stop service");
                    Intent intent2 = new Intent(ACTION_STOP_CLUSTERING);
                    intent2.putExtra(EXTRA_SCANNING_STATUS_BATTERY, batteryLevel);
                    sendBroadcast(intent2);
                    cancelWithTriggerType();
                    return 0;
                }
            }
            // Writes false for each of the last two clusters: with 10 clusters, processedCount 8
            // and 9 satisfy 10 - n <= 2.
            if (clusters.size() - processedCount <= 2) {
                updateStatus("large_cluster_buffer", false);
            }
            processedCount++;
            long currentTime = System.currentTimeMillis();
            if (currentTime - timeNow > 5000L) {
                timeNow = System.currentTimeMillis();
                int leftClustersCount = clusters.size() - processedCount;
                Intent intent3 = new Intent(ACTION_UPDATING_DATABASE);
                intent3.putExtra(EXTRA_IMAGE_REMAINED, leftClustersCount > 0 ? leftClustersCount : 0);
                sendBroadcast(intent3);
                showProgress(R.string.scanning_update, leftClustersCount);
            }
        }

        // Final flush for anything the in-loop flushes left; with empty maps it still issues the
        // delete and an empty insert.
        saveFeatures(resolver, DeleteId, keySet);
        // Labels are inserted first, then the album cover rows in one bulk insert.
        SmartLabelProviderHelper.insert(resolver, labels);

        resolver.bulkInsert(AlbumCover.CONTENT_URI, cvs.toArray(new ContentValues[cvs.size()]));
        return count;
    }

    /**
     * Callers' progress reaches listeners only through the broadcasts sent next to each call.
     */
    private void showProgress(int resId, Object... args) {
        // Intentionally does nothing.
    }

    /**
     * Writes one key/boolean pair to the preference provider; a failure is only logged, so a
     * status write never stops a scan.
     */
    private void updateStatus(String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(key, Boolean.valueOf(value));
        try {
            getContentResolver().insert(PREFERENCE_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "updateStatus " + key + "," + value, e);
        }
    }

    /**
     * sService is published first so static cancels can reach this instance, then the notification
     * is shown and the cancel receiver registered for the rest of the service's life.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "onCreate");
        sService = this;
        startForegroundNotification();
        isDeviceSupported = GalleryUtils.isSupportJobSchedulePeople(this);
        cancelReceiver = new ClusterCancelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ClusterCancelReceiver.ACTION_CLUSTER_CANCEL);
        registerReceiver(cancelReceiver, intentFilter);
    }


    /**
     * Undoes onCreate: the static cancels stop reaching this instance, the notification is removed
     * and the receiver unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        sService = null;
        cancelNotification(this);
        unregisterReceiver(cancelReceiver);
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time. The "triggered"
     * key matches the receiver's EXTRA_TRIGGERED_TYPE. Every path ends with one result broadcast,
     * an engine release and a reset of triggerType to 0.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        long beginTime = System.currentTimeMillis();
        triggerType = intent.getIntExtra("triggered", 0);
        Log.w(TAG, "onHandleIntent: triggered from " + typeName(triggerType));
        fixMissingLabelNames();

        Intent resultIntent = new Intent();
        // License or support failure reports status -1 and skips both scanning and clustering.
        if(!initEngine()) {
            resultIntent.setAction(ACTION_STOP_SCANNING);
            resultIntent.putExtra(EXTRA_SCANNING_STATUS, -1);
        } else {
            // Short-circuit: shouldScanFeatures runs only when extraction said there was nothing
            // to cluster.
            if (runFeatureExtraction() || shouldScanFeatures()) {
                if (runClustering()) {
                    Log.d(TAG, "Cluster finish, update cover cache");
                    // Observers of album covers are told to reload only after a successful
                    // clustering pass.
                    getContentResolver().notifyChange(AlbumCover.CONTENT_URI, null);
                    updateStatus("cluster_finish", true);
                    resultIntent.setAction(ACTION_FINISH_SCANNING);
                    Log.w(TAG, "task finish all");
                } else {
                    resultIntent.setAction(ACTION_STOP_CLUSTERING);
                    // 1 means the pipeline stopped on its own, 0 means a cancel had been
                    // requested.
                    resultIntent.putExtra(EXTRA_SCANNING_STATUS, !cancelled ? 1 : 0);
                    Log.w(TAG, "task stop clustering");
                }
            } else {
                resultIntent.setAction(ACTION_STOP_SCANNING);
                resultIntent.putExtra(EXTRA_SCANNING_STATUS, !cancelled ? 1 : 0);
                Log.w(TAG, "task stop scanning");
            }
        }

        faceEngine.release();
        sendBroadcast(resultIntent);
        // Back to 0, so handleCancel ignores requests until the next intent sets a trigger type.
        triggerType = 0;

        long takes = System.currentTimeMillis() - beginTime;
        Log.w(TAG, "onHandleIntent: finished, takes " + takes + " ms");
    }

}
