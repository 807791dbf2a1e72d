/*
 * Holds one process-wide share target: setData stores the Uri and mode, then setChanged and
 * notifyObservers run every registered Observer's update on the caller's thread, where observers
 * can read getUri().
 */
package com.teltario.microfilm.preview;

import android.net.Uri;

import java.util.Observable;

public class ShareObservable extends Observable {
    private static ShareObservable ourInstance = new ShareObservable();

    public static ShareObservable getInstance() {
        return ourInstance;
    }

    private Uri mUri;
    private ShareManager.Mode mMode = ShareManager.Mode.VIDEO_MODE;

    private ShareObservable() {
    }

    public void setData(Uri uri, ShareManager.Mode mode) {
        mUri = uri;
        mMode = mode;
        setChanged();
        notifyObservers();
    }

    public Uri getUri() {
        return mUri;
    }
}
