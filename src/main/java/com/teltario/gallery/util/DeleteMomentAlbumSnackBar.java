/*
 * Snackbar for deleting a moment album that writes the event's "state" column through its content
 * URI. Undo sets the column to the VIRTUAL ordinal and proceed sets it to LEGACY; each then calls
 * the superclass handler.
 */
package com.teltario.gallery.util;

import android.content.ContentValues;
import android.net.Uri;

import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.photoclusteringservice.PhotoEvent;

public class DeleteMomentAlbumSnackBar extends GallerySnackBar {
    private final String mPhotoEventUri;
    public DeleteMomentAlbumSnackBar(final AbstractEPhotoActivity activity,
                               final GallerySnackBarListener gallerySnackBarListener,
                               final String text,
                               final String photoEventUri) {
        super(activity, gallerySnackBarListener, text);
        mPhotoEventUri = photoEventUri;
    }

    /**
     * Public entry point that runs the proceed path without any user action.
     */
    public void doProceed() {
        onProceed();
    }

    @Override
    protected void onUndo() {
        ContentValues cv = new ContentValues();
        // Stores the enum ordinal, so the value written depends on the order of the EVENT_STATE
        // constants.
        cv.put("state", PhotoEvent.EVENT_STATE.VIRTUAL.ordinal());
        mActivity.getContentResolver().update(Uri.parse(mPhotoEventUri), cv, null, null);
        super.onUndo();
    }

    @Override
    protected void onProceed() {
        ContentValues cv = new ContentValues();
        cv.put("state", PhotoEvent.EVENT_STATE.LEGACY.ordinal());
        mActivity.getContentResolver().update(Uri.parse(mPhotoEventUri), cv, null, null);
        super.onProceed();
    }
}
