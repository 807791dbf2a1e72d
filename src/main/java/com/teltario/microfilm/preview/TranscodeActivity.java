/*
 * Shares one or more media URIs received in EXTRA_STREAM, and can first re-encode one HDR video
 * into a cache file and share that file in its place. onCreate collects the URIs and either shares
 * at once (transcoding turned off in ShareSettings, or no KEY_HDR_INDEX) or starts a background
 * thread that runs processVideo. processVideo checks the video's XMP tag and color metadata,
 * reuses the cached output while CacheDatabase still matches the source, and otherwise runs
 * VideoEncoder into the cache file; it then swaps the URI at hdrIndex for a FileProvider URI and
 * calls shareUris. The failed and succeeded flags, set by that thread and by encoder callbacks,
 * decide between sharing and a cancel toast. Leaving the foreground finishes the activity, and
 * dismissProgressDialog stops the thread and encoder through cancelTranscode.
 */
package com.teltario.microfilm.preview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cleanup.CloseUtils;

import trim.VideoTrimParams;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.microfilm.transcoder.CacheDatabase;
import com.teltario.microfilm.transcoder.CacheFiles;
import com.teltario.microfilm.transcoder.ShareSettings;
import com.teltario.microfilm.transcoder.SignatureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import encoder.VideoEncoder;

import music.MusicParams;

public class TranscodeActivity extends Activity {
    private static final String TAG = "TranscodeActivity";
    /**
     * Marker searched for in the video's XMP blob; a video is transcoded only when its XMP text
     * contains this exact string.
     */
    private static final String ASUS_HDR_KEY = "AsusCamera:HDR10Plus=\"True\"";

    private ProgressDialog progressDialog;
    private Thread transcodeThread;
    private VideoEncoder transcoder;
    private boolean launchFromGallery;
    /**
     * URIs handed to shareUris; processVideo may replace the entry at hdrIndex with a FileProvider
     * URI for the transcoded or cached file.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    /**
     * -1 means nothing to transcode; otherwise this indexes uris and picks the URI put into the
     * share intent's ClipData.
     */
    private int hdrIndex = -1;
    /**
     * processVideo resets both flags on entry; at its end, failed being true or succeeded being
     * false shows the cancel toast and finishes without sharing.
     */
    private boolean succeeded = true;
    private boolean failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A list extra takes priority over a single URI extra; with neither, there is nothing to
        // share and the activity closes at once.
        if (getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            uris.addAll(getIntent().getParcelableArrayListExtra((Intent.EXTRA_STREAM)));
        } else if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            finish();
            return;
        }
        launchFromGallery = getIntent().getBooleanExtra("KEY_LAUNCH_FROM_GALLERY", false);
        if (!ShareSettings.isTranscodeEnabled(getApplicationContext())) {
            Log.d(TAG, "Transcode when sharing: false, share directly.");
            shareUris();
        } else {
            // The dialog is only built here; it is shown later, from the worker thread via
            // runOnUiThread, once the video is confirmed as HDR.
            hdrIndex = getIntent().getIntExtra("KEY_HDR_INDEX", -1);
            if (hdrIndex != -1) {
                ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this,
                        getApplicationInfo().theme);
                createProgressDialog(themeWrapper);
                // Metadata queries, cache checks and encoding run on this thread rather than the
                // UI thread.
                transcodeThread = new Thread(this::runTranscode, "TranscodeThread");
                transcodeThread.start();
            } else {
                Log.d(TAG, "No HDR video index, share directly.");
                shareUris();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Log.d(TAG, "onTopResumedActivityChanged: " + isTopResumedActivity);
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // In multi-window mode, losing top focus keeps the dialog and transcode running; otherwise
        // both are torn down.
        if (!isTopResumedActivity && !isInMultiWindowMode()) {
            dismissProgressDialog();
        }
    }

    /**
     * Both the back/cancel gesture and the negative button finish the activity, which in turn
     * cancels the work through onDestroy. A null number format hides the numeric count and leaves
     * only the bar.
     */
    private void createProgressDialog(ContextThemeWrapper themeWrapper) {
        progressDialog = new ProgressDialog(themeWrapper);
        progressDialog.setMessage(getString(R.string.converting_video));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(dialog -> onCancelDialog(dialog));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, button) -> onCancelButton(dialog, button));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
    }

    private void onCancelDialog(DialogInterface dialog) {
        finish();
    }

    private void onCancelButton(DialogInterface dialog, int which)  {
        finish();
    }

    private void runTranscode() {
        processVideo();
    }

    private void shareUris() {
        Log.d(TAG, "share");
        Intent intent;
        intent = new Intent();
        // The outgoing intent keeps the caller's type and MIME type list, so the targets offered
        // match the original request.
        intent.setType(getIntent().getType());
        if (getIntent().hasExtra(Intent.EXTRA_MIME_TYPES)) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    getIntent().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        }
        // One URI is sent with ACTION_SEND as a single extra; two or more use ACTION_SEND_MULTIPLE
        // with the whole list.
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        if (hdrIndex != -1) {
            // Putting the HDR entry into ClipData lets FLAG_GRANT_READ_URI_PERMISSION cover that
            // URI, which may now be a FileProvider URI that receivers could not otherwise read.
            intent.setClipData(ClipData.newRawUri(null, uris.get(hdrIndex)));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Maps a package name to the signature it must carry; any matching package that can handle
        // the intent gets an explicit read grant on every URI.
        Map<String, String> packages = new HashMap<>();
        packages.put("com.google.android.apps.docs", "38918a453d07199354f8b19af05ec6562ced5788");
        boolean result = grantPermissionsToPackages(this, intent, packages, uris,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.v(TAG, "request grantUriPermission " + result);
        // When both destination extras are present, the intent goes straight to that component;
        // otherwise a chooser is used, and the read flag is added again on the chooser wrapper.
        if (getIntent().getStringExtra("KEY_DEST_PACKAGE_NAME") != null
                && getIntent().getStringExtra("KEY_DEST_ACTIVITY_NAME") != null) {
            intent.setClassName(getIntent().getStringExtra("KEY_DEST_PACKAGE_NAME"),
                    getIntent().getStringExtra("KEY_DEST_ACTIVITY_NAME"));
        } else {
            intent = Intent.createChooser(intent, getString(R.string.share));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(intent);
        finish();
    }

    private void processVideo() {
        succeeded = true;
        failed = false;
        Uri hdrMedia = uris.get(hdrIndex);
        Log.d(TAG, "processing video: " + hdrMedia);
        // URIs whose string lacks "/video/media/" skip all processing and are shared unchanged by
        // the final shareUris call.
        if (!uris.get(hdrIndex).toString().contains("/video/media/")) {
            Log.d(TAG, "Not video, skip transcode");
        } else {
            Cursor cursor = null;
            try {
                // The row is looked up by treating the URI's last path segment as the video _ID.
                cursor = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.XMP }, MediaStore.Video.VideoColumns._ID + "=?", new String[] { hdrMedia.getLastPathSegment() }, null);
                byte[] xmp = null;
                String xmpString = null;
                if ((cursor != null) && cursor.moveToFirst()) {
                    xmp = cursor.getBlob(cursor.getColumnIndex(MediaStore.Video.VideoColumns.XMP));
                    if ((xmp != null) && (xmp.length > 0)) {
                        xmpString = new String(xmp);
                    }
                }
                // A missing row, an empty blob or an absent marker shares the originals and
                // returns; the finally block still closes the cursor.
                if (xmpString == null || !xmpString.contains(ASUS_HDR_KEY)) {
                    Log.d(TAG, "Not ASUS Camera HDR10+ video, skip transcode");
                    shareUris();
                    return;
                }
            } finally {
                CloseUtils.close(cursor);
            }
            VideoTrimParams.TrimRange range = new VideoTrimParams.TrimRange();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, hdrMedia);
            String colorStandard = retriever.extractMetadata(35);
            String colorTransfer = retriever.extractMetadata(36);
            int width = 0;
            int height = 0;
            int rotation = 0;
            int bitrate = 0;
            // A null or non-numeric value makes parseInt or parseLong throw, which sets failed;
            // the retriever is released on either path.
            try {
                width = Integer.parseInt(retriever.extractMetadata(18));
                height = Integer.parseInt(retriever.extractMetadata(19));
                bitrate = Integer.parseInt(retriever.extractMetadata(20));
                rotation = Integer.parseInt(retriever.extractMetadata(24));
                range.duration = Long.parseLong(retriever.extractMetadata(9));
                range.start = 0;
                range.speed = 1.0f;
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            } finally {
                CloseUtils.release(retriever);
            }
            // Only BT.2020 color standard with ST 2084 transfer is transcoded
            if (colorStandard == null || Integer.parseInt(colorStandard) != 6 ||
                    colorTransfer == null || Integer.parseInt(colorTransfer) != 6) {
                Log.d(TAG, "Not HDR video, skip transcode");
            } else if (!failed) {
                // This runs on the worker thread, so showing the dialog has to be posted to the UI
                // thread.
                runOnUiThread(this::showProgressDialog);
                Cursor cursorSource = null;
                try {
                    // A second query reads the file path from the "_data" column; range.path
                    // becomes both the encoder source and the cache key.
                    cursorSource = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[] { "_data" },
                            BaseColumns._ID + "=" + ContentUris.parseId(hdrMedia), null, null);
                    if ((cursorSource != null) && cursorSource.moveToFirst()) {
                        range.path = cursorSource.getString(0);
                    }
                } catch (Exception e) {
                    failed = true;
                    e.printStackTrace();
                } finally {
                    CloseUtils.close(cursorSource);
                }
                if (!failed) {
                    ContentValues cacheValues = buildCacheValues(range, width, height, rotation);

                    File dstFile = CacheFiles.getCacheFile(this, range.path);
                    // The cache is reused only if the output file exists and the stored row still
                    // matches the source's current values.
                    if (dstFile.exists() && isCacheValid(cacheValues)) {
                        Log.d(TAG, "Cache exist, skip transcode, share cache");
                        // Fake progress for the cached case: i takes 0, 66, …, 990 (16 steps), so
                        // the bar shows 0, 6, …, 99 over about 480 ms; an interrupt from
                        // cancelTranscode ends the loop and marks the share as cancelled.
                        for (int i = 0; i < 1000; i += 66) {
                            ProgressDialog dialog = progressDialog;
                            if (dialog != null) {
                                dialog.setProgress(i / 10);
                            }
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                succeeded = false;
                                break;
                            }
                        }
                        // Cached and freshly encoded outputs are both exposed through this
                        // FileProvider authority, so receivers read them via the granted content
                        // URI.
                        uris.set(hdrIndex, FileProvider.getUriForFile(this,
                                "com.teltario.gallery.TranscodeProvider", dstFile));
                    } else {
                        // If the cache directory has less free space than the source file's size,
                        // the whole cache is cleared before encoding.
                        if (dstFile.getParentFile().getUsableSpace() < new File(range.path).length()) {
                            Log.d(TAG, "usable space is not enough, clear cache: " +
                                    dstFile.getParentFile().getUsableSpace() + "/" +
                                    new File(range.path).length());
                            CacheFiles.clearCache(this);
                        }
                        Log.d(TAG, "Start transcode");
                        // Rotated sources swap dimensions; for example, width 1920, height 1080
                        // and rotation 90 give the encoder 1080 by 1920.
                        boolean swapWH = (rotation == 90) || (rotation == 270);
                        transcoder = new VideoEncoder(this,
                                swapWH ? height : width,
                                swapWH ? width : height, bitrate, range, new MusicParams());
                        transcoder.setProgressListener(this::updateProgress);
                        // Encoding starts at range.start (0) and the stored duration is multiplied
                        // by 1000 before being passed as the end.
                        transcoder.start(range.start, range.duration * 1000L,
                                dstFile.getPath(), new VideoEncoder.EncoderListener() {
                                    @Override
                                    public void onSaveDone(VideoEncoder encoder, String path) {
                                        Log.d(TAG, "Transcode finished");
                                        // A cache row is written only after a successful save,
                                        // stamped with the current time, so a later share of the
                                        // unchanged source can reuse the file.
                                        cacheValues.put("cache_time", System.currentTimeMillis());
                                        CacheDatabase.insertCache(getContentResolver(), cacheValues);
                                        uris.set(hdrIndex, FileProvider.getUriForFile(TranscodeActivity.this,
                                                "com.teltario.gallery.TranscodeProvider", new File(path)));
                                    }

                                    @Override
                                    public void onException(VideoEncoder encoder, Exception e, File file) {
                                        // Setting failed here makes processVideo show the cancel
                                        // toast instead of sharing.
                                        failed = true;
                                    }

                                    @Override
                                    public void onInterrupted(VideoEncoder encoder) {
                                        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Share",
                                                "ButtonPress_ShareHdrConversion_Cancel",
                                                launchFromGallery ? "From Gallery" : "From Others");
                                        // Marks the share as cancelled so the original URIs are
                                        // not sent after an interrupted encode.
                                        succeeded = false;
                                    }
                                });
                    }
                    // Logged on both the cache-hit and encode paths once the source path was
                    // resolved.
                    AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Share",
                            "ButtonPress_ShareHdrConversion",
                            launchFromGallery ? "From Gallery" : "From Others");
                }
            }
        }
        // Any failure or interruption ends with a toast and finish; every other path, including
        // skipped transcodes, shares the current uris.
        if (failed || !succeeded) {
            runOnUiThread(this::showCancelMessage);
            finish();
            return;
        }
        shareUris();
    }

    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * The transcode is cancelled before the dialog goes away, so every dismissal (onDestroy,
     * losing top focus) also stops the work. Clearing the field makes a repeat call skip the
     * dialog part.
     */
    private void dismissProgressDialog() {
        cancelTranscode();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void updateProgress(float progress) {
        // The float is multiplied by 100 and truncated, so 0.456 becomes 45.
        progressDialog.setProgress((int)(progress * 100));
    }

    private void showCancelMessage() {
        Toast.makeText(this, R.string.cancel_converting_video, Toast.LENGTH_SHORT).show();
    }

    private void cancelTranscode() {
        // Each reference is swapped to null inside the lock, so concurrent callers interrupt the
        // thread and cancel the encoder only once. The listener is detached first so no further
        // progress reaches the dialog.
        synchronized (this) {
            Thread transcodeThread1 = transcodeThread;
            transcodeThread = null;
            if (transcodeThread1 != null) {
                transcodeThread1.interrupt();
            }
            VideoEncoder transcoder1 = transcoder;
            transcoder = null;
            if (transcoder1 != null) {
                transcoder1.setProgressListener(null);
                transcoder1.cancel();
            }
        }
    }

    /**
     * Every value is stored as a string, which isCacheValid compares with compareTo against the
     * stored row.
     */
    private ContentValues buildCacheValues(VideoTrimParams.TrimRange range, int width, int height, int rotation) {
        File src = new File(range.path);
        ContentValues values = new ContentValues();
        values.put("date_modified", String.valueOf(src.lastModified()));
        values.put("_data", src.getPath());
        values.put("_size", String.valueOf(src.length()));
        values.put("orientation", String.valueOf(rotation));
        values.put("width", String.valueOf(width));
        values.put("height", String.valueOf(height));
        values.put("duration", String.valueOf(range.duration));
        return values;
    }

    /**
     * Fetches the stored row for the source path; without one the cache counts as invalid. Only
     * keys at indices 1 through length-2 of CACHE_KEYS are compared, and the first mismatch
     * deletes the stale row by _id and returns false.
     */
    private boolean isCacheValid(ContentValues values) {
        ContentValues cacheValues = CacheDatabase.getCacheValues(getContentResolver(),
                values.getAsString(MediaStore.Files.FileColumns.DATA));
        if (cacheValues == null) {
            Log.d(TAG, "Cache key missing");
            return false;
        }
        for (int i = 1; i < CacheDatabase.CACHE_KEYS.length - 1; i++) {
            if (cacheValues.getAsString(CacheDatabase.CACHE_KEYS[i]).compareTo(
                    values.getAsString(CacheDatabase.CACHE_KEYS[i])) != 0) {
                Log.d(TAG, "Invalidate cache, " + CacheDatabase.CACHE_KEYS[i] + ": " +
                        cacheValues.get(CacheDatabase.CACHE_KEYS[i]) + "-" +
                        values.get(CacheDatabase.CACHE_KEYS[i]) + " is not the same");
                CacheDatabase.deleteCache(getContentResolver(), cacheValues.getAsInteger("_id"));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for a null map. Otherwise it resolves the activities that could handle the
     * intent, and for each one whose package is listed and whose signature matches, grants the
     * given flags on every URI. The result is true only if at least one grant was made, so an
     * empty URI list also gives false.
     */
    private static boolean grantPermissionsToPackages(Context context, Intent intent, Map<String, String> packagesWithSignatures,
                                                      List<Uri> uris, int flags) {
        if (packagesWithSignatures == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean allow = false;
        for (ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packagesWithSignatures.containsKey(packageName)) {
                String signature = packagesWithSignatures.get(packageName);
                if (SignatureUtils.hasValidSignature(context, packageName, signature)) {
                    for (Uri uri : uris) {
                        context.grantUriPermission(packageName, uri, flags);
                        allow = true;
                    }
                }
            }
        }
        return allow;
    }
}
