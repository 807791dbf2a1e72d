/*
 * Holds one event album's slot in the explore sliding window. updateEntry binds the album at an
 * index and builds a cover loader and a label loader for it. getBitmapLoaders hands those two
 * loaders to the window, and freeContent recycles them together with the cover and label textures.
 */
package com.teltario.gallery.ui.event;

import com.teltario.gallery.app.EventsAlbumSetDataLoader;
import com.teltario.gallery.data.CoverItem;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.TiledTexture;
import com.teltario.gallery.ui.ExploreSlidingWindow;

/**
 * Explore slot of one event album: its cover and label textures and its calendar state.
 */
public class EventEntry extends ExploreSlidingWindow.ExploreEntry {

    /**
     * Calendar state of an event, worked out by EventConnectState.
     */
    public static class EventConnectInfo {
        public boolean hasOverLapEvent;
        public boolean isConnectCal;
    }

    public MediaSet album;
    public boolean IsNoCover;
    public boolean hasOverlapCal;
    public boolean connected;
    public TiledTexture bitmapTexture;
    public Texture content;
    public BitmapTexture coverbitmap;
    public BitmapTexture coverbitmap2;
    public BitmapTexture coverbitmap3;
    public BitmapTexture labelTexture;
    public AlbumCoverLoader coverLoader;
    public AlbumLabelLoader labelLoader;

    @Override
    public ExploreSlidingWindow.Loader[] getBitmapLoaders() {
        // When the album has no cover item, coverLoader is null, so the first element of this
        // array is null too.
        return new ExploreSlidingWindow.Loader[]{coverLoader, labelLoader};
    }

    @Override
    public void freeContent() {
        // Each reference is checked because any of them can still be null: before updateEntry
        // runs, or when the album has no cover.
        if (coverLoader != null) coverLoader.recycle();
        if (labelLoader != null) labelLoader.recycle();
        if (bitmapTexture != null) bitmapTexture.recycle();
        if (labelTexture != null) labelTexture.recycle();
    }

    /** Binds the event at index: its set, and loaders for its cover and label. */
    @Override
    public void updateEntry(ExploreSlidingWindow source, EventsAlbumSetDataLoader loader, int index) {
        // The parent's binding runs first; after it, the album at index is read from the same
        // loader.
        super.updateEntry(source, loader, index);
        album = loader.getMediaSet(index);
        MediaItem cover = album.getCoverMediaItem();
        // A missing cover gives no cover loader. A cover that is already a CoverItem is passed as
        // it is, and any other item is wrapped in a new CoverItem.
        coverLoader = cover == null ? null : new AlbumCoverLoader(source, index,
                cover instanceof CoverItem ? (CoverItem) cover : new CoverItem(cover));
        // The label is built from the album's name and its item count.
        labelLoader = new AlbumLabelLoader(source, index, album.getName(), 0, false,
                album.getMediaItemCount(), null, null);
    }

    @Override
    public Path getPath() {
        // The path is null until updateEntry has bound an album.
        return album == null ? null : album.getPath();
    }
}
