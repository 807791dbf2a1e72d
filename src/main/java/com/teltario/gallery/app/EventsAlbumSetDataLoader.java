package com.teltario.gallery.app;

import com.teltario.gallery.data.MediaSet;

/**
 * The explore page's events: the sub-sets of one album set (the moments), read by index.
 */
public class EventsAlbumSetDataLoader {
    private final MediaSet mSource;

    public EventsAlbumSetDataLoader(MediaSet source) {
        mSource = source;
    }

    /** Reloads the source and gives the number of events. */
    public int reload() {
        mSource.reload();
        return size();
    }

    public int size() {
        return mSource.getSubMediaSetCount();
    }

    public MediaSet getMediaSet(int index) {
        return mSource.getSubMediaSet(index);
    }
}
