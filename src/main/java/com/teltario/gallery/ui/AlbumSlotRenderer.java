/*
 * Holds one entry per media item of the wall, pairing the item with its loaded texture and its
 * load task. Thumbnails load on the activity's thread pool for the visible range only: micro
 * thumbnails normally, full thumbnails at the largest grid level. Each result becomes a texture in
 * a runnable posted through a handler built on the GL root, and that runnable then invalidates the
 * slot view. setItems, onVisibleRangeChanged and onLargeSizeChange each end by requesting what is
 * missing, while renderSlot draws whatever has arrived and a placeholder colour otherwise.
 */
package com.teltario.gallery.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the item slots of a photo wall: the thumbnail (loaded in the background when the slot
 * comes into view), a play mark on videos, and the selection mark in selection mode.
 */
public class AlbumSlotRenderer implements SlotView.SlotRenderer {
    private static final String TAG = "AlbumSlotRenderer";

    /** What the slot view asks of its page while it draws (the scroll index label). */
    public interface SlotViewCallback {
        String getIndexString(int index);
    }

    /**
     * content is the texture once loaded and task is the load submitted for it. If either is set,
     * requestThumbnails skips the entry.
     */
    private static class ItemEntry {
        MediaItem item;
        BitmapTexture content;
        Future<Bitmap> task;
    }

    protected final AbstractEPhotoActivity mActivity;
    protected final SlotView mSlotView;
    protected final SelectionManager mSelectionManager;
    protected final int mType;
    protected final int mFlags;
    private final Handler mHandler;
    private final int mPlaceholderColor;
    private final int mSelectedColor;
    private final ResourceTexture mVideoOverlay;
    private final ResourceTexture mCheckedMark;

    // the page's window on its media set (set by a page whose renderer asks the set for more)
    protected AlbumSlidingWindow mDataWindow;
    private List<ItemEntry> mEntries = new ArrayList<ItemEntry>();
    private int mVisibleStart;
    private int mVisibleEnd;
    private int mPressedIndex = -1;
    private boolean mLargeSize;

    public AlbumSlotRenderer(AbstractEPhotoActivity activity, SlotView slotView,
            SelectionManager selectionManager, int type, int flags) {
        mActivity = activity;
        mSlotView = slotView;
        mSelectionManager = selectionManager;
        mType = type;
        mFlags = flags;
        mHandler = new SynchronizedHandler(activity.getGLRoot());
        mPlaceholderColor = activity.getResources().getColor(AsusThemeUtility.getInstance(activity)
                .getResourceIdByAttribute(AsusThemeUtility.ATTR_ALBUMPAGE_PLACEHOLDER));
        mSelectedColor = activity.getResources().getColor(R.color.album_selected_mask);
        mVideoOverlay = new ResourceTexture(activity, R.drawable.ic_gallery_play);
        mCheckedMark = new ResourceTexture(activity, R.drawable.ic_gallery_checked);
    }

    public void setDataWindow(AlbumSlidingWindow dataWindow) {
        mDataWindow = dataWindow;
    }

    public void setItems(List<MediaItem> items) {
        // Running loads of the old list are cancelled, and every item gets a fresh entry. No
        // texture carries over from the previous list, even for the same item.
        for (ItemEntry old : mEntries) {
            if (old.task != null) old.task.cancel();
        }
        ArrayList<ItemEntry> entries = new ArrayList<ItemEntry>(items.size());
        for (MediaItem item : items) {
            ItemEntry entry = new ItemEntry();
            entry.item = item;
            entries.add(entry);
        }
        mEntries = entries;
        requestThumbnails();
    }

    public MediaItem get(int index) {
        return index >= 0 && index < mEntries.size() ? mEntries.get(index).item : null;
    }

    public int size() {
        return mEntries.size();
    }

    public void setPressedIndex(int index) {
        mPressedIndex = index;
    }

    /** The largest grid level shows fewer, bigger slots, drawn from the larger thumbnails. */
    public void onLargeSizeChange(boolean largeSize) {
        // Switching size cancels every load and drops every texture, so slots show the placeholder
        // until they reload at the other thumbnail type. A call with the current size does
        // nothing.
        if (mLargeSize == largeSize) return;
        mLargeSize = largeSize;
        for (ItemEntry entry : mEntries) {
            if (entry.task != null) entry.task.cancel();
            entry.task = null;
            entry.content = null;
        }
        requestThumbnails();
    }

    @Override
    public void prepareDrawing() {
    }

    @Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
        mVisibleStart = visibleStart;
        mVisibleEnd = visibleEnd;
        requestThumbnails();
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
    }

    private void requestThumbnails() {
        // The type is read once per call, so a task keeps the size chosen when it was submitted.
        // onLargeSizeChange cancels such tasks before asking again.
        final int type = mLargeSize ? MediaItem.TYPE_THUMBNAIL : MediaItem.TYPE_MICROTHUMBNAIL;
        // The visible range is half-open, and its end is clamped to the list size after a shorter
        // list arrives.
        int end = Math.min(mVisibleEnd, mEntries.size());
        for (int i = mVisibleStart; i < end; i++) {
            final ItemEntry entry = mEntries.get(i);
            if (entry.content != null || entry.task != null) continue;
            final MediaItem item = entry.item;
            entry.task = mActivity.getThreadPool().submit(new Job<Bitmap>() {
                @Override
                public Bitmap run(JobContext jc) {
                    return item.requestImage(type).run(jc);
                }
            }, new FutureListener<Bitmap>() {
                @Override
                public void onFutureDone(Future<Bitmap> future) {
                    final Bitmap bitmap = future.get();
                    // A failed or cancelled load leaves the placeholder in place. task stays set,
                    // so the entry is not retried until onLargeSizeChange clears it or setItems
                    // replaces it.
                    if (bitmap == null || future.isCancelled()) return;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            entry.content = new BitmapTexture(bitmap);
                            mSlotView.invalidate();
                        }
                    });
                }
            });
        }
    }

    @Override
    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        if (index < 0 || index >= mEntries.size()) return 0;
        ItemEntry entry = mEntries.get(index);
        if (entry.content != null) {
            AlbumSetSlotRenderer.drawCenterCrop(canvas, entry.content, width, height);
        } else {
            canvas.fillRect(0, 0, width, height, mPlaceholderColor);
        }
        if (entry.item.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
            // Example: a 300x240 slot gives s = 80, so the play mark is an 80 px square centred at
            // (110, 80).
            int s = Math.min(width, height) / 3;
            mVideoOverlay.draw(canvas, (width - s) / 2, (height - s) / 2, s, s);
        }
        // Pressed wins over selected: a pressed slot gets only the mask, while a selected one also
        // gets the check mark. The mark is a quarter of the shorter side, inset by a quarter of
        // its own size from the top-right corner; for 300x240, s = 60 at (225, 15).
        if (index == mPressedIndex) {
            canvas.fillRect(0, 0, width, height, mSelectedColor);
        } else if (mSelectionManager != null && mSelectionManager.inSelectionMode()
                && mSelectionManager.isItemSelected(entry.item.getPath())) {
            canvas.fillRect(0, 0, width, height, mSelectedColor);
            int s = Math.min(width, height) / 4;
            mCheckedMark.draw(canvas, width - s - s / 4, s / 4, s, s);
        }
        return 0;
    }
}
