/*
 * Serves the slot view by turning each slot into an ExploreEntry and handing drawing, slot height
 * and hit tests to the per-kind Renderer that ExploreManager returns for that entry. Every such
 * call goes through getEntry, which checks the sliding window's cell for the slot. When the cell
 * is empty, was made for another slot, or does not fit the set the data loader now has there,
 * getEntry frees it and builds a new entry. It then stores, initialises and updates the new entry
 * and starts its loads. The visible range from the slot view becomes the window's active range.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.teltario.gallery.app.EventsAlbumSetDataLoader;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.ui.ExploreSlidingWindow.ExploreEntry;

/**
 * Draws the explore page's slots: each slot's entry (made by ExploreManager for its set) is drawn
 * by the renderer of its kind.
 */
public class ExploreSlotRenderer implements ExploreSlotView.SlotRenderer {

    /**
     * Draws one kind of explore entry.
     */
    public interface Renderer<E extends ExploreEntry> {
        /**
         * Draws the entry at x, y within rowWidth by height; the result is passed back unchanged
         * to the slot view.
         */
        public int renderSlot(E entry, GLCanvas canvas, int x, int y, int rowWidth, int height);

        /** -1 for the view's default slot height. */
        public int getSlotHeight(E entry);

        /**
         * Maps a point within the slot to the event drawn there.
         */
        public ExploreManager.ExploreEvent getEventByPosition(E entry, Point point);

        public void updateEntry(E entry);
    }

    private final ExploreManager mExploreManager;
    private final ExploreSlidingWindow mSlidingWindow;
    private final EventsAlbumSetDataLoader mDataLoader;
    private StringTexture mBigTitle;
    private Rect mBigTitleRect;
    private int mSlotWidth;

    public ExploreSlotRenderer(ExploreManager exploreManager, ExploreSlidingWindow slidingWindow,
            EventsAlbumSetDataLoader dataLoader) {
        mExploreManager = exploreManager;
        mSlidingWindow = slidingWindow;
        mDataLoader = dataLoader;
    }

    /** The entry of a slot, made or remade for the set now at that index. */
    @SuppressWarnings("unchecked")
    public ExploreEntry getEntry(int slot) {
        MediaSet set = mDataLoader.getMediaSet(slot);
        ExploreEntry entry = mSlidingWindow.getWithoutCheck(slot);
        // A cell is kept only if it was made for this very slot and ExploreManager accepts it for
        // the current set; with a cache of 8, slot 11 finds slot 3's entry in cell 3 and builds
        // its own.
        if (entry == null || entry.mIndex != slot || !ExploreManager.isCorrectEntry(set, entry)) {
            // The old entry frees its content here, because set() overwrites the cell without
            // doing so.
            if (entry != null) entry.freeContent();
            entry = ExploreManager.createEntry(set);
            // Stored before its loads start, so that applyTextures, which looks the entry up by
            // cell, finds it when a load completes.
            mSlidingWindow.set(slot, entry);
            entry.init(mSlidingWindow, slot);
            entry.updateEntry(mSlidingWindow, mDataLoader, slot);
            mExploreManager.updateEntry(entry);
            // Loads start last, once the entry knows its slot and set; null loaders are skipped.
            for (ExploreSlidingWindow.Loader loader : entry.getBitmapLoaders()) {
                if (loader != null) loader.startLoad();
            }
        }
        return entry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Integer getSlotHeight(int slot) {
        // Calls getEntry twice for the same slot; a -1 from the kind's renderer means the view's
        // default height.
        return mExploreManager.getRenderer(getEntry(slot)).getSlotHeight(getEntry(slot));
    }

    @Override
    public Rect initBigTitleTexture(Context activity, String title, int height, Rect rect) {
        // Without a title nothing new is built, and any earlier title texture is still drawn.
        if (title == null) return rect;
        // Text size is half the given height, in opaque black.
        mBigTitle = StringTexture.newInstance(title, height / 2f, 0xff000000);
        mBigTitleRect = rect;
        return rect;
    }

    @Override
    public void prepareDrawing() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public int renderSlot(GLCanvas canvas, int slot, int pass, int width, int height) {
        ExploreEntry entry = getEntry(slot);
        return mExploreManager.getRenderer(entry).renderSlot(entry, canvas, 0, 0, width, height);
    }

    @Override
    public void renderBigTitle(GLCanvas canvas) {
        if (mBigTitle != null && mBigTitleRect != null) {
            mBigTitle.draw(canvas, mBigTitleRect.left, mBigTitleRect.top);
        }
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
        mSlotWidth = width;
    }

    @Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
        // Loads that finish for slots in this range upload their textures as foreground.
        mSlidingWindow.setActiveWindow(visibleStart, visibleEnd);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ExploreManager.ExploreEvent getEventByPosition(int position, Point point) {
        ExploreEntry entry = getEntry(position);
        return mExploreManager.getRenderer(entry).getEventByPosition(entry, point);
    }
}
