package com.teltario.gallery.cloud.SNS;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.teltario.gallery.app.EPhotoApp;

/**
 * Waits for one user's avatar row of the social network service: when the service stores it,
 * the comment dialog's callback redraws the list, and the notifier stops watching.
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
        application.getContentResolver().registerContentObserver(uri, true, this);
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
