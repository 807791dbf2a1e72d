/*
 * Loads one item's thumbnail on the sliding window's thread pool. prepareTexture then turns the
 * bitmap into two tiled textures on the entry, origin and enhanced, both built from the same
 * bitmap. Only the texture at index 0, the origin one, is handed to the window for upload, in the
 * foreground path and the background path alike.
 */
package com.teltario.gallery.ui.survey;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.TiledTexture;
import com.teltario.gallery.ui.ExploreSlidingWindow;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

/**
 * Loads the thumbnail of a survey entry's item; it fills both the origin and the enhanced
 * textures of the entry.
 */
public class SurveyThumbnailLoader extends ExploreSlidingWindow.Loader<EventSurveyEntry> {
    private final MediaItem mItem;
    private Rect mBitmapSize;

    public SurveyThumbnailLoader(ExploreSlidingWindow source, int slotIndex, MediaItem item, Rect bitmapSize) {
        super(source, slotIndex);
        mItem = item;
        mBitmapSize = bitmapSize;
    }

    public void setBitmapSize(Rect bitmapSize) {
        mBitmapSize = bitmapSize;
    }

    /** Starts the load again for a rebound entry. */
    public void init() {
        // recycle runs before startLoad, so a rebound entry begins a new load instead of keeping
        // the previous one.
        recycle();
        startLoad();
    }

    @Override
    protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> listener) {
        // The thumbnail request runs on the window's pool, and the listener gets the bitmap when
        // it is done.
        return mSlidingWindow.getThreadPool().submit(mItem.requestImage(MediaItem.TYPE_THUMBNAIL), listener);
    }

    @Override
    protected Texture[] prepareTexture(EventSurveyEntry entry, Bitmap content) {
        // Two separate TiledTexture objects wrap the one bitmap, and contentOrigin and
        // contentEnhanced point at them. EventSurveySlotRenderer draws contentOrigin.
        entry.textureOrigin = new TiledTexture(content, true);
        entry.textureEnhanced = new TiledTexture(content, true);
        entry.contentOrigin = entry.textureOrigin;
        entry.contentEnhanced = entry.textureEnhanced;
        // The order matters: the upload methods take index 0 as the origin texture.
        return new Texture[]{entry.textureOrigin, entry.textureEnhanced};
    }

    @Override
    protected void uploadForegroundTexture(Texture[] textures) {
        // The cast holds because prepareTexture always puts a TiledTexture at index 0.
        mSlidingWindow.uploadContent((TiledTexture) textures[0]);
    }

    @Override
    protected void uploadBackgroundTexture(Texture[] textures) {
        mSlidingWindow.uploadContent((TiledTexture) textures[0]);
    }
}
