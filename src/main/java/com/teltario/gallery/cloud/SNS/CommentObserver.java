/*
 * Relays changes to the social network provider's comment rows to in-app listeners, on the main
 * thread because the handler uses the application's main looper. The first addListener registers
 * this observer with the content resolver for the comments uri and its descendants. Removing the
 * last listener unregisters it, so the observer stays registered only while someone listens.
 * onChange hands each notification to a snapshot of the listeners.
 */
package com.teltario.gallery.cloud.SNS;

import android.database.ContentObserver;
import android.os.Handler;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.provider.SocialNetworkContract;

import java.util.ArrayList;

/**
 * Watches the social network service's comments and tells the screens that show them (the
 * comment dialog, the photo page's comment count) when they change.
 */
public class CommentObserver extends ContentObserver {

    public interface CommentListener {
        void onCommentChanged();
    }

    private final EPhotoApp mApplication;
    private final ArrayList<CommentListener> mListeners = new ArrayList<CommentListener>();
    /**
     * True while registered with the resolver; it keeps addListener from registering twice and
     * removeListener from unregistering when not registered.
     */
    private boolean mRegistered;

    public CommentObserver(EPhotoApp application) {
        super(new Handler(application.getMainLooper()));
        mApplication = application;
    }

    public synchronized void addListener(CommentListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        if (!mRegistered) {
            mApplication.getContentResolver().registerContentObserver(
                    SocialNetworkContract.Comments.CONTENT_URI, true, this);
            mRegistered = true;
        }
    }

    public synchronized void removeListener(CommentListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty() && mRegistered) {
            mApplication.getContentResolver().unregisterContentObserver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        ArrayList<CommentListener> listeners;
        // The list is copied under the lock and called outside it, so a listener may add or remove
        // listeners from onCommentChanged without changing the list being walked.
        synchronized (this) {
            listeners = new ArrayList<CommentListener>(mListeners);
        }
        for (CommentListener listener : listeners) {
            listener.onCommentChanged();
        }
    }
}
