/*
 * Produces the title label texture for one event slot and starts a background check of that
 * event's calendar state. The label bitmap is built by the window's label maker from the title,
 * source type, cluster flag, count, coordinates and date, and is decoded on the event label pool.
 * prepareTexture wraps it in a non-opaque bitmap texture stored on the entry. The upload methods
 * pass it to uploadLabel with a foreground or background flag, and loadExtraInfo queues an
 * EventConnectState for the same slot on the same pool.
 */
package com.teltario.gallery.ui.event;

import android.graphics.Bitmap;

import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.ui.ExploreSlidingWindow;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

/**
 * Load label Bitmap of album(bucket) entry.
 *
 */
public class AlbumLabelLoader extends ExploreSlidingWindow.Loader<EventEntry> {

    private final String mTitle;
    private final int mSourceType;
    private final boolean mVirtualCluster;
    private final int mCount;
    private final double[] mLatlng;
    private final String mDate;

    public AlbumLabelLoader(ExploreSlidingWindow slideWindow, int slotIndex,
            String title, int sourceType, boolean virtualCluster, int count, 
            double[] latlng, String date) {
        super(slideWindow, slotIndex);

        mTitle = title;
        mSourceType = sourceType;
        mVirtualCluster = virtualCluster;
        mCount = count;
        mLatlng = latlng;
        mDate = date;
    }

    @Override
    protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> listener) {
        // Every constructor field goes into the label request, so a change to any of them needs a
        // new loader.
        return mSlidingWindow.getEventLabelThreadPool().submit(mSlidingWindow.getLabelMaker().requestTitleLabel(mTitle, mSourceType, mVirtualCluster, mCount, mLatlng, mDate), listener);
    }

    @Override
    protected Texture[] prepareTexture(EventEntry entry, Bitmap content) {
        BitmapTexture labelTexture = new BitmapTexture(content);
        // Non-opaque, so transparent label pixels blend over the cover instead of painting a solid
        // box.
        labelTexture.setOpaque(false);
        entry.labelTexture = labelTexture;
        return new Texture[] {labelTexture};
    }

    @Override
    protected void uploadForegroundTexture(Texture[] textures) {
        mSlidingWindow.uploadLabel((BitmapTexture) textures[0], true);
    }

    @Override
    protected void uploadBackgroundTexture(Texture[] textures) {
        mSlidingWindow.uploadLabel((BitmapTexture) textures[0], false);
    }
    
    @Override
    protected void loadExtraInfo(EventEntry entry) {
    	// The task is both the job and its own listener, so its result is written back onto this
    	// entry when the job finishes.
    	EventConnectState task = new EventConnectState(mSlidingWindow, mSlotIndex, entry);
        mSlidingWindow.getEventLabelThreadPool().submit(task, task);
    }
}
