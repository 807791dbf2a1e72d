package com.teltario.gallery.ui;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.TimelineAlbum;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The album page's window on its media set, for what the slot renderer asks of the set while it
 * draws: the place names of a timeline group, read off the render thread.
 */
public class AlbumSlidingWindow {

    private final EPhotoApp mApp;
    private final MediaSet mSource;
    // groups whose places are being read, so a header drawn again meanwhile asks only once
    private final Set<TimelineAlbum.GroupInfo> mPending =
            Collections.synchronizedSet(Collections.newSetFromMap(
                    new IdentityHashMap<TimelineAlbum.GroupInfo, Boolean>()));

    public AlbumSlidingWindow(EPhotoApp app, MediaSet source) {
        mApp = app;
        mSource = source;
    }

    /** Reads the group's places; the listener hears true when its location text changed. */
    public void updateGroupLocations(final TimelineAlbum.GroupInfo groupInfo,
            final FutureListener<Boolean> listener) {
        if (!(mSource instanceof TimelineAlbum) || !mPending.add(groupInfo)) {
            return;
        }
        mApp.getThreadPool().submit(new Job<Boolean>() {
            @Override
            public Boolean run(JobContext jc) {
                return ((TimelineAlbum) mSource).updateGroupLocations(groupInfo);
            }
        }, new FutureListener<Boolean>() {
            @Override
            public void onFutureDone(Future<Boolean> future) {
                mPending.remove(groupInfo);
                listener.onFutureDone(future);
            }
        });
    }
}
