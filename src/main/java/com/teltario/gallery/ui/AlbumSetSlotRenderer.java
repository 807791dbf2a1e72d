/*
 * Keeps one entry per album of the album-set page and draws each slot from it: the cover fills the
 * top, and a label strip under it holds the name and count textures. Cover bitmaps load on the
 * activity's thread pool, and only for entries in the visible range. Each result is turned into a
 * texture in a runnable posted through a handler built on the GL root, which then asks for a new
 * frame. setEntries, onVisibleRangeChanged and onSlotSizeChanged keep the entries, their running
 * tasks and their cached label textures in step with what the slot view shows.
 */
package com.teltario.gallery.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the album slots of the album-set page: the cover (loaded in the background when the
 * slot comes into view), and below it the album's name and item count.
 */
public class AlbumSetSlotRenderer implements SlotView.SlotRenderer {
    private static final String TAG = "AlbumSetSlotRenderer";

    /** One album as the page shows it. */
    public static class AlbumSetEntry {
        public MediaSet album;
        public Path path;
        public String name;
        public int count;
        public MediaItem cover;
        /**
         * These are caches the renderer fills and clears: coverTexture once the cover loads, the
         * name and count textures on first draw. coverTask marks a load as submitted, so
         * requestCovers does not submit it again.
         */
        BitmapTexture coverTexture;
        StringTexture nameTexture;
        StringTexture countTexture;
        Future<Bitmap> coverTask;
    }

    private final AbstractEPhotoActivity mActivity;
    private final SelectionManager mSelectionManager;
    private final Handler mHandler;
    private final int mPlaceholderColor;
    private final int mLabelBackgroundColor;
    private final int mTitleColor;
    private final int mCountColor;
    private final int mSelectedColor;
    private final float mTitleSize;
    private final float mCountSize;
    private final int mLabelPadding;
    private final float mLabelRatio;

    private List<AlbumSetEntry> mEntries = new ArrayList<AlbumSetEntry>();
    private int mSlotWidth;
    private int mSlotHeight;
    private int mVisibleStart;
    private int mVisibleEnd;
    private int mPressedIndex = -1;

    public AlbumSetSlotRenderer(AbstractEPhotoActivity activity, SelectionManager selectionManager,
            float labelRatio) {
        mActivity = activity;
        mSelectionManager = selectionManager;
        mHandler = new SynchronizedHandler(activity.getGLRoot());
        android.content.res.Resources res = activity.getResources();
        AsusThemeUtility theme = AsusThemeUtility.getInstance(activity);
        mPlaceholderColor = res.getColor(theme.getResourceIdByAttribute(AsusThemeUtility.ATTR_ALBUMSET_PLACEHOLDER));
        mLabelBackgroundColor = res.getColor(theme.getResourceIdByAttribute(
                AsusThemeUtility.ATTR_ALBUM_SET_LABEL_BACKGROUND));
        mTitleColor = res.getColor(theme.getResourceIdByAttribute(AsusThemeUtility.ATTR_ALBUM_SET_LABEL_TITLE));
        mCountColor = res.getColor(R.color.album_count_color);
        mSelectedColor = res.getColor(R.color.album_selected_mask);
        mTitleSize = res.getDimension(R.dimen.album_set_title_size);
        mCountSize = res.getDimension(R.dimen.album_set_count_size);
        mLabelPadding = res.getDimensionPixelSize(R.dimen.album_set_label_padding);
        mLabelRatio = labelRatio;
    }

    public void setEntries(List<AlbumSetEntry> entries) {
        // Tasks of the outgoing entries are cancelled before the list is swapped. Covers for the
        // new list are then asked for in the current visible range.
        for (AlbumSetEntry old : mEntries) {
            if (old.coverTask != null) old.coverTask.cancel();
        }
        mEntries = entries;
        requestCovers();
    }

    public AlbumSetEntry get(int index) {
        // An out-of-range index gives null rather than throwing, and renderSlot draws nothing for
        // it.
        return index >= 0 && index < mEntries.size() ? mEntries.get(index) : null;
    }

    public int size() {
        return mEntries.size();
    }

    public void setPressedIndex(int index) {
        mPressedIndex = index;
    }

    @Override
    public void prepareDrawing() {
    }

    @Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
        mVisibleStart = visibleStart;
        mVisibleEnd = visibleEnd;
        requestCovers();
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
        // An unchanged size keeps the cached label textures. A new size drops them, so renderSlot
        // builds them again for the new width.
        if (mSlotWidth == width && mSlotHeight == height) return;
        mSlotWidth = width;
        mSlotHeight = height;
        for (AlbumSetEntry entry : mEntries) {
            entry.nameTexture = null;
            entry.countTexture = null;
        }
    }

    private void requestCovers() {
        // The range is half-open, [mVisibleStart, mVisibleEnd), and its end is clamped to the list
        // size, since it may still describe a longer list after setEntries. An entry is skipped
        // when it has no cover item, already has its texture, or has a task submitted.
        int end = Math.min(mVisibleEnd, mEntries.size());
        for (int i = mVisibleStart; i < end; i++) {
            final AlbumSetEntry entry = mEntries.get(i);
            if (entry.cover == null || entry.coverTexture != null || entry.coverTask != null) continue;
            final MediaItem cover = entry.cover;
            entry.coverTask = mActivity.getThreadPool().submit(new Job<Bitmap>() {
                @Override
                public Bitmap run(JobContext jc) {
                    return cover.requestImage(MediaItem.TYPE_MICROTHUMBNAIL).run(jc);
                }
            }, new FutureListener<Bitmap>() {
                @Override
                public void onFutureDone(Future<Bitmap> future) {
                    final Bitmap bitmap = future.get();
                    // A failed or cancelled load leaves the slot on its placeholder colour.
                    // coverTask stays set, so requestCovers does not try that entry again.
                    if (bitmap == null || future.isCancelled()) return;
                    // The texture is created inside the posted runnable, not on the pool thread. A
                    // render is requested only if the activity still has a GL root.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            entry.coverTexture = new BitmapTexture(bitmap);
                            GLRoot root = mActivity.getGLRoot();
                            if (root != null) root.requestRender();
                        }
                    });
                }
            });
        }
    }

    @Override
    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        AlbumSetEntry entry = get(index);
        if (entry == null) return 0;
        // The label height follows the slot width, not its height. Example: width 300 with ratio
        // 0.25 and height 375 gives a 75 px label and a 300 px cover area; a label taller than the
        // slot clamps the cover area to 0.
        int labelHeight = Math.round(width * mLabelRatio);
        int coverHeight = Math.max(0, height - labelHeight);

        if (entry.coverTexture != null) {
            drawCenterCrop(canvas, entry.coverTexture, width, coverHeight);
        } else {
            canvas.fillRect(0, 0, width, coverHeight, mPlaceholderColor);
        }
        canvas.fillRect(0, coverHeight, width, labelHeight, mLabelBackgroundColor);

        // Both label textures are built together on the first draw after creation or after a size
        // change. The name is given the width less the padding on each side; the count is given 0
        // for that argument.
        if (entry.nameTexture == null) {
            entry.nameTexture = StringTexture.newInstance(entry.name, mTitleSize, mTitleColor,
                    width - 2 * mLabelPadding, false, false);
            entry.countTexture = StringTexture.newInstance(String.valueOf(entry.count),
                    mCountSize, mCountColor, 0, false, false);
        }
        int y = coverHeight + mLabelPadding / 2;
        entry.nameTexture.draw(canvas, mLabelPadding, y);
        entry.countTexture.draw(canvas, mLabelPadding, y + entry.nameTexture.getHeight());

        // && binds tighter than ||, so the mask covers the whole slot, label included, when the
        // slot is pressed, or when selection mode is on and the album's path is selected.
        if (index == mPressedIndex
                || mSelectionManager.inSelectionMode() && mSelectionManager.isItemSelected(entry.path)) {
            canvas.fillRect(0, 0, width, height, mSelectedColor);
        }
        return 0;
    }

    /** Draws the cover filling the box, cut to its aspect. */
    static void drawCenterCrop(GLCanvas canvas, BitmapTexture texture, int width, int height) {
        int bw = texture.getWidth();
        int bh = texture.getHeight();
        // An empty texture or box draws nothing, which also keeps the divisions below away from
        // zero.
        if (bw <= 0 || bh <= 0 || width <= 0 || height <= 0) return;
        // Scaling by the larger ratio makes the source rectangle take the box's aspect, cut from
        // the middle of the texture. Example: a 200x100 texture in a 100x100 box gives scale
        // max(0.5, 1) = 1, so the source is 100x100 at left 50, top 0: the middle square, with the
        // sides cut off.
        float scale = Math.max((float) width / bw, (float) height / bh);
        float sw = width / scale;
        float sh = height / scale;
        float left = (bw - sw) / 2;
        float top = (bh - sh) / 2;
        canvas.drawTexture(texture, new android.graphics.RectF(left, top, left + sw, top + sh),
                new android.graphics.RectF(0, 0, width, height));
    }
}
