/*
 * Turns the user's choice in the export dialog into a service request, without starting it.
 * onSaveConfirmed and onExportReady both end in onExportReady, which pauses playback and builds
 * the output path next to the source file. It then fills one Intent, aimed either at an external
 * trim service or at EncodeVideoService. That intent goes to SafUtils.requestAccessForPath
 * together with an AccessCallback, which starts it only after access is granted. Errors reported
 * by the dialog only produce a toast on the activity.
 */
package com.teltario.microfilm.preview;

import android.content.Intent;
import android.util.Log;

import com.teltario.gallery.util.SafUtils;

import com.teltario.microfilm.preview.dialog.ConfirmSaveDialogCreator;
import com.teltario.microfilm.transcoder.format.ScaleDownEnum;

import java.io.File;
import java.util.ArrayList;

// Handles the choice reported by the export dialog.
class ExportCallback implements ConfirmSaveDialogCreator.Callback {
    final boolean hasAudio;
    /**
     * The scale-down options computed by SavingTask, the same list the export dialog showed.
     */
    final ArrayList items;
    /**
     * Computed by SavingTask as: the trim range is set, no music is chosen, and the volume is not
     * zero.
     */
    final boolean trimAllowed;
    final VideoEditorActivity.SavingTask savingTask;

    ExportCallback(VideoEditorActivity.SavingTask savingTask, boolean hasAudio, ArrayList items, boolean trimAllowed) {
        this.savingTask = savingTask;
        this.hasAudio = hasAudio;
        this.items = items;
        this.trimAllowed = trimAllowed;
    }

    @Override
    public void onSaveConfirmed(String videoName, ScaleDownEnum scaleDown) {
        // The dialog path always passes noMusic and trackFlag as false, so here the trim service
        // is used exactly when trimAllowed is true.
        onExportReady(videoName, scaleDown, false, false);
    }

    @Override
    public void onErrorOccured(String errMsg) {
        onExportError(errMsg);
    }

    public void onExportReady(String path, ScaleDownEnum item, boolean noMusic, boolean trackFlag) {
        // Raising this flag makes the export dialog's dismiss listener in SavingTask clear it and
        // skip restoring portrait orientation, since saving is about to lock the screen again.
        VideoEditorActivity.setDismissingDialog(savingTask.activity, true);
        VideoEditorActivity.pausePlayerStatic(savingTask.activity);
        ScaleDownEnum smallestVideoItem = null;
        if (hasAudio && items != null && items.size() > 0) {
            smallestVideoItem = (ScaleDownEnum) items.get(0);
        }
        // The trim service only copies a time range, so it is used for plain trims; music, mute or
        // a caller passing noMusic all send the job to the encoder.
        boolean useTrimService = trimAllowed && !noMusic;

        // The output lands in the source's own folder: source /sdcard/DCIM/a.mp4 with name "b"
        // gives /sdcard/DCIM/b.mp4.
        String baseName = new File(VideoEditorActivity.getFilePath(savingTask.activity)).getParent();
        File file = new File(baseName, path + ".mp4");
        String outputPath = file.getAbsolutePath();

        int videoWidth;
        int videoHeight;
        // For sources with 90 or 270 degree rotation metadata, width and height are swapped: a
        // 1280x720 item becomes 720 wide and 1280 high.
        if (VideoEditorActivity.isRotated(savingTask.activity)) {
            videoWidth = item.getSize().getHeight();
            videoHeight = item.getSize().getWidth();
        } else {
            videoWidth = item.getSize().getWidth();
            videoHeight = item.getSize().getHeight();
        }

        int exportBitrate = item.getBitRate();
        Intent intent = new Intent();
        // The trim branch passes the content URI with read and write grants plus the millisecond
        // range and ignores size and bitrate. The encode branch carries size, bitrate, trim range,
        // volume and music path.
        if (useTrimService) {
            Log.d(VideoEditorActivity.TAG, "start trim service: uri="
                    + (null != VideoEditorActivity.getVideoUri(savingTask.activity)));
            // Explicit component in another package, so the intent reaches only that service.
            intent.setClassName("com.teltario.ephotoburst", "com.teltario.ephotoburst.app.TrimService");
            intent.setData(VideoEditorActivity.getVideoUri(savingTask.activity));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("KEY_INPUT_URI", VideoEditorActivity.getVideoUri(savingTask.activity));
            intent.putExtra("KEY_INPUT_PATH", VideoEditorActivity.getTrimInfo(savingTask.activity).path);
            intent.putExtra("KEY_OUTPUT_PATH", outputPath);
            intent.putExtra("KEY_START_MS", VideoEditorActivity.getTrimInfo(savingTask.activity).startMs);
            intent.putExtra("KEY_END_MS", VideoEditorActivity.getTrimInfo(savingTask.activity).endMs);
        } else {
            Log.d(VideoEditorActivity.TAG, "start encode service");
            intent.setClass(savingTask.activity, EncodeVideoService.class);
            intent.setAction("com.teltario.gallery.videditor.ACTN_START");
            intent.putExtra("OUTPUT_PATH", outputPath);
            intent.putExtra("OUTPUT_WIDTH", videoWidth);
            intent.putExtra("OUTPUT_HEIGHT", videoHeight);
            intent.putExtra("OUTPUT_BITRATE", exportBitrate);
            intent.putExtra("VIDEO_PATH", VideoEditorActivity.getTrimInfo(savingTask.activity).path);
            intent.putExtra("VIDEO_TRIM_START", VideoEditorActivity.getTrimInfo(savingTask.activity).startMs);
            intent.putExtra("VIDEO_TRIM_END", VideoEditorActivity.getTrimInfo(savingTask.activity).endMs);
            intent.putExtra("VIDEO_VOLUME", VideoEditorActivity.getTrimInfo(savingTask.activity).volume);
            intent.putExtra("MUSIC_PATH", VideoEditorActivity.getMusicSelection(savingTask.activity).getPath());
        }
        // Nothing starts here; AccessCallback.onAccessGranted starts this intent once access to
        // outputPath is granted.
        SafUtils.requestAccessForPath(savingTask.activity, outputPath, new AccessCallback(this, intent, useTrimService, item, trackFlag));
    }

    public void onExportError(String msg) {
        VideoEditorActivity.showActivityToast(savingTask.activity, msg);
    }
}
