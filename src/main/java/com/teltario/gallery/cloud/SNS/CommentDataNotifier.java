package com.teltario.gallery.cloud.SNS;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.teltario.gallery.app.EPhotoApp;

/**
 * Tells the comment list once a commenter's avatar has been stored: it watches the avatar's
 * row and calls back on its first change, then stops watching.
 */
public class CommentDataNotifier extends ContentObserver {
    private final CommentDialog.CommentIconCallback mCallback;
    private EPhotoApp mApplication;

    public CommentDataNotifier(CommentDialog.CommentIconCallback callback) {
        super(new Handler(Looper.getMainLooper()));
        mCallback = callback;
    }

    public void register(Uri uri, EPhotoApp application) {
        mApplication = application;
        application.getContentResolver().registerContentObserver(uri, false, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        if (mApplication != null) {
            mApplication.getContentResolver().unregisterContentObserver(this);
            mApplication = null;
        }
        mCallback.onIconUpdated();
    }
}
