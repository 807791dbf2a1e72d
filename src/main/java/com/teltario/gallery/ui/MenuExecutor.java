/*
 * Turns a selection-mode menu action into work on the current selection. Share and the two editor
 * launches build intents from the SelectionManager's paths and the DataManager's content URIs,
 * with selected albums expanded into their items. Delete first asks for confirmation, then runs on
 * the activity's thread pool with albums kept as whole paths. A delete's result is posted back
 * through a handler built on the GL root, where the ProgressListener is called.
 */
package com.teltario.gallery.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.util.ArrayList;

/** Runs the actions of the selection mode on the selected albums or items: share, delete, MicroFilm. */
public class MenuExecutor {
    private static final String TAG = "MenuExecutor";
    private static final String MICROFILM_PACKAGE = "com.teltario.microfilm";
    private static final String VIDEO_EDITOR_ACTIVITY = "com.teltario.microfilm.preview.VideoEditorActivity";
    private static final String TRANSCODE_ACTIVITY = "com.teltario.microfilm.preview.TranscodeActivity";

    /** Told when an action has finished; the page then leaves selection mode and reloads. */
    public interface ProgressListener {
        public void onProgressComplete(int result);
    }

    /**
     * Codes passed to onProgressComplete: a delete reports FAIL if any single path threw, and
     * SUCCESS otherwise, even when it was cancelled part way.
     */
    public static final int EXECUTION_RESULT_SUCCESS = 1;
    public static final int EXECUTION_RESULT_FAIL = 2;

    private final AbstractEPhotoActivity mActivity;
    private final SelectionManager mSelectionManager;
    private final Handler mHandler;

    public MenuExecutor(AbstractEPhotoActivity activity, SelectionManager selectionManager) {
        mActivity = activity;
        mSelectionManager = selectionManager;
        // The delete job posts its completion through this handler, so the listener does not run
        // on the pool's worker thread.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot());
    }

    /** Handles the menu item; returns false for an item that is no selection action. */
    public boolean onMenuClicked(int action, ProgressListener listener) {
        if (action == R.id.action_share) {
            share();
            return true;
        } else if (action == R.id.action_delete) {
            // The listener is reached only through the dialog's positive button, which starts the
            // delete.
            confirmDelete(listener);
            return true;
        } else if (action == R.id.action_microfilm) {
            startMicroFilm();
            return true;
        } else if (action == R.id.action_edit_video) {
            startVideoEditor();
            return true;
        }
        return false;
    }

    /**
     * The selected photos go to MicroFilm's movie maker, as the photo wall's MicroFilm button
     * (PhotoWallFABController, function 0) and the multi-select page's micro movie button do.
     */
    private void startMicroFilm() {
        String name = mActivity.getString(R.string.microfilm);
        // A movie maker that AlbumPage reports as unavailable and one that is installed but
        // disabled show the same dialog with mode 0 or 1; in either case nothing is launched.
        if (!AlbumPage.isMicroFilmAvailable(mActivity)) {
            new AppNotSupportDialog(mActivity, 0, MICROFILM_PACKAGE, name).show();
            return;
        } else if (EPhotoUtils.isAppDisabled(mActivity, MICROFILM_PACKAGE)) {
            new AppNotSupportDialog(mActivity, 1, MICROFILM_PACKAGE, name).show();
            return;
        }
        DataManager manager = mActivity.getDataManager();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Albums are expanded into their items and only images are kept, so selected videos are
        // dropped; if no image remains, the method returns without launching anything.
        for (Path path : mSelectionManager.getSelected(true)) {
            if (manager.getMediaType(path) == MediaObject.MEDIA_TYPE_IMAGE) {
                uris.add(manager.getContentUri(path));
            }
        }
        if (uris.isEmpty()) return;
        // The target activity is named explicitly inside the movie-maker package, and the read-URI
        // grant lets that other app open the content URIs it receives.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setComponent(new ComponentName(MICROFILM_PACKAGE, MICROFILM_PACKAGE + ".preview.MicroMovieActivity"))
                .setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(intent);
    }

    /** One selected video opens in the quick video editor (trim, sound, music, export). */
    private void startVideoEditor() {
        ArrayList<Path> paths = mSelectionManager.getSelected(true);
        DataManager manager = mActivity.getDataManager();
        // Acts only when exactly one path remains after albums are expanded and that path is a
        // video; an album holding a single video qualifies, while two items or a photo do nothing.
        if (paths.size() != 1 || manager.getMediaType(paths.get(0)) != MediaObject.MEDIA_TYPE_VIDEO) {
            return;
        }
        // setClassName with a Context resolves the editor activity within this app's own package.
        mActivity.startActivity(new Intent(Intent.ACTION_EDIT)
                .setClassName(mActivity, VIDEO_EDITOR_ACTIVITY)
                .setDataAndType(manager.getContentUri(paths.get(0)), "video/*"));
    }

    /** Whether the video's XMP marks it as the camera's HDR10+ video, which TranscodeActivity converts. */
    private boolean isHdr10Plus(Uri uri) {
        // try-with-resources closes the cursor on every path, including the exception path.
        try (android.database.Cursor cursor = mActivity.getContentResolver().query(uri,
                new String[] {android.provider.MediaStore.Video.VideoColumns.XMP}, null, null, null)) {
            // A null cursor or an empty result counts as no XMP, so the video is treated as
            // non-HDR.
            byte[] xmp = cursor != null && cursor.moveToFirst() ? cursor.getBlob(0) : null;
            // The blob is decoded with the platform default charset and searched for a fixed
            // marker; no XML parsing is done.
            return xmp != null && new String(xmp).contains("AsusCamera:HDR10Plus=\"True\"");
        } catch (RuntimeException e) {
            // A provider failure is logged and treated as not HDR, so it does not abort the share.
            Log.w(TAG, "no XMP for " + uri, e);
            return false;
        }
    }

    private void share() {
        DataManager manager = mActivity.getDataManager();
        ArrayList<Path> paths = mSelectionManager.getSelected(true);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        int type = 0;
        // the HDR10+ video, the one TranscodeActivity converts; else the first video
        int videoIndex = -1;
        boolean hdr = false;
        for (Path path : paths) {
            uris.add(manager.getContentUri(path));
            type |= manager.getMediaType(path);
            // After an HDR10+ video is found, later videos are no longer queried, which keeps its
            // index; until then videoIndex holds the first video seen. Example: videos at 1 and 3
            // with only 3 HDR give 1, then 3.
            if (!hdr && manager.getMediaType(path) == MediaObject.MEDIA_TYPE_VIDEO) {
                // The URI just added is last in the list, so uris.size() - 1 serves both for the
                // query and for the stored index.
                hdr = isHdr10Plus(uris.get(uris.size() - 1));
                if (hdr || videoIndex < 0) {
                    videoIndex = uris.size() - 1;
                }
            }
        }
        if (uris.isEmpty()) return;
        String mimeType = type == MediaObject.MEDIA_TYPE_IMAGE ? "image/*"
                : type == MediaObject.MEDIA_TYPE_VIDEO ? "video/*" : "*/*";
        Intent intent = new Intent();
        // One URI goes out as a single EXTRA_STREAM with ACTION_SEND; several go out as a list
        // with ACTION_SEND_MULTIPLE.
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND).setType(mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).setType(mimeType)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Any selected video, HDR10+ or not, routes the share through TranscodeActivity with the
        // chosen index; the system chooser is used only for selections without video.
        if (videoIndex >= 0) {
            // an HDR video is converted first; TranscodeActivity then offers the share targets
            mActivity.startActivity(intent.setClassName(mActivity, TRANSCODE_ACTIVITY)
                    .putExtra("KEY_HDR_INDEX", videoIndex)
                    .putExtra("KEY_LAUNCH_FROM_GALLERY", true));
            return;
        }
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share)));
    }

    private void confirmDelete(final ProgressListener listener) {
        int count = mSelectionManager.getSelectedCount();
        // An empty selection needs no confirmation; the count also picks the plural form and fills
        // in the message's number.
        if (count == 0) return;
        new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getResources().getQuantityString(
                        R.plurals.delete_selection, count, count))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(listener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void delete(final ProgressListener listener) {
        // The selection is read on the calling thread before the job starts, and albums are not
        // expanded, so each album reaches DataManager.delete as one path.
        final ArrayList<Path> paths = mSelectionManager.getSelected(false);
        final DataManager manager = mActivity.getDataManager();
        mActivity.getThreadPool().submit(new Job<Void>() {
            @Override
            public Void run(JobContext jc) {
                int result = EXECUTION_RESULT_SUCCESS;
                for (Path path : paths) {
                    // A cancelled job stops before the next path; paths already deleted stay
                    // deleted, and the result reflects only the failures seen so far.
                    if (jc.isCancelled()) break;
                    // A failing path is logged and marks the result as FAIL, but the loop goes on
                    // with the remaining paths.
                    try {
                        manager.delete(path);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "failed to delete " + path, e);
                        result = EXECUTION_RESULT_FAIL;
                    }
                }
                final int done = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is optional; when given, it runs through mHandler after
                        // every path was tried or the job was cancelled.
                        if (listener != null) listener.onProgressComplete(done);
                    }
                });
                return null;
            }
        });
    }
}
