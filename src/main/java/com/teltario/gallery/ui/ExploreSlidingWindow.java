/*
 * Keeps the explore page's entries in a fixed ring, where slot i lives in cell i modulo the cache
 * size, and gives entries and their loaders the app's thread pools and one shared label maker.
 * When a Loader finishes, onLoaderDone posts applyTextures to the main looper. There the loader
 * reads whatever entry now fills its cell, builds its textures, and uploads them as foreground or
 * background. Which one depends on whether its slot lies in the range last given to
 * setActiveWindow. It then asks the listener to redraw.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EventsAlbumSetDataLoader;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.TiledTexture;
import com.teltario.gallery.util.ThreadPool;

/**
 * Holds the explore page's entries by slot index, hands their loaders the thread pools, and tells
 * the page to redraw when a texture arrives.
 */
public class ExploreSlidingWindow {
    private static final String TAG = "ExploreSlidingWindow";

    /**
     * Told after each applied load and each upload call, so the page can draw again.
     */
    public interface Listener {
        public void onContentChanged();
    }

    /**
     * One slot of the explore page: its loaders and the textures they fill.
     */
    public abstract static class ExploreEntry {
        /**
         * Slot the entry was made or last updated for; ExploreSlotRenderer compares it with the
         * slot asked for to tell whether a shared cell still holds this slot's entry.
         */
        protected int mIndex;

        public abstract Loader[] getBitmapLoaders();

        public void init(ExploreSlidingWindow source, int itemIndex) {
            mIndex = itemIndex;
        }

        /** Takes the set at index from the loader; subclasses build their loaders from it. */
        public void updateEntry(ExploreSlidingWindow source, EventsAlbumSetDataLoader loader, int index) {
            mIndex = index;
        }

        /** Version of the set's content, so an entry can tell it has nothing new to load. */
        protected long getDataVersion(MediaSet mediaSet) {
            return mediaSet.getDataVersion();
        }

        public void uploadForegroundTexture(ExploreSlidingWindow source) {
        }

        public void uploadBackgroundTexture(ExploreSlidingWindow source) {
        }

        public abstract void freeContent();

        public abstract Path getPath();
    }

    /**
     * Loads one bitmap of an entry and turns it into the entry's textures on the main thread.
     */
    public abstract static class Loader<E extends ExploreEntry> extends BitmapLoader {
        protected final ExploreSlidingWindow mSlidingWindow;
        protected final int mSlotIndex;
        /**
         * A bitmap given through setBitmap wins over the one the base loader produced; recycle
         * sets it back to null so getBitmap falls back to the base loader.
         */
        private Bitmap mReplacedBitmap;

        protected Loader(ExploreSlidingWindow slidingWindow, int slotIndex) {
            mSlidingWindow = slidingWindow;
            mSlotIndex = slotIndex;
        }

        @Override
        public synchronized Bitmap getBitmap() {
            return mReplacedBitmap != null ? mReplacedBitmap : super.getBitmap();
        }

        protected synchronized void setBitmap(Bitmap bitmap) {
            mReplacedBitmap = bitmap;
        }

        public void recycle() {
            cancelLoad();
            setBitmap(null);
        }

        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            // The bitmap argument is not used: applyTextures reads it again through getBitmap on
            // the main thread, so a replaced bitmap takes its place.
            mSlidingWindow.onLoaderDone(this);
        }

        @SuppressWarnings("unchecked")
        void applyTextures() {
            Bitmap content = getBitmap();
            // Reads cell slot modulo cache size; with a cache of 8, slot 11 reads cell 3, which
            // can hold the entry of slot 3 or 19 as well.
            E entry = (E) mSlidingWindow.getWithoutCheck(mSlotIndex);
            // Nothing is applied when the cell is empty or there is no bitmap, as after recycle.
            if (entry == null || content == null) return;
            Texture[] textures = prepareTexture(entry, content);
            // Slots in the half-open range [mActiveStart, mActiveEnd) get the foreground upload,
            // the rest the background one.
            if (mSlidingWindow.isActiveSlot(mSlotIndex)) {
                uploadForegroundTexture(textures);
            } else {
                uploadBackgroundTexture(textures);
            }
            // Extra info is loaded only once the textures are uploaded, and the redraw request
            // comes last.
            loadExtraInfo(entry);
            mSlidingWindow.notifyContentChanged();
        }

        protected abstract Texture[] prepareTexture(E entry, Bitmap content);

        protected abstract void uploadForegroundTexture(Texture[] textures);

        protected abstract void uploadBackgroundTexture(Texture[] textures);

        protected void loadExtraInfo(E entry) {
        }
    }

    private final Activity mActivity;
    /**
     * One cell per slot modulo its length; a cacheSize of 0 makes every lookup throw
     * ArithmeticException, and a negative slot index gives a negative cell index.
     */
    private final ExploreEntry[] mData;
    private final AlbumLabelMaker mLabelMaker;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Start inclusive, end exclusive; both 0 until setActiveWindow runs, so every slot counts as
     * background until then.
     */
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    private Listener mListener;

    public ExploreSlidingWindow(Activity activity, int cacheSize) {
        mActivity = activity;
        mData = new ExploreEntry[cacheSize];
        mLabelMaker = new AlbumLabelMaker(activity);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Activity getActivity() {
        return mActivity;
    }

    private EPhotoApp getApp() {
        return (EPhotoApp) mActivity.getApplication();
    }

    public ThreadPool getThreadPool() {
        return getApp().getThreadPool();
    }

    public ThreadPool getVideoThreadPool() {
        return getApp().getVideoThreadPool();
    }

    public ThreadPool getEventLabelThreadPool() {
        return getApp().getEventConnectThreadPool();
    }

    public AlbumLabelMaker getLabelMaker() {
        return mLabelMaker;
    }

    public void set(int slotIndex, ExploreEntry entry) {
        // Overwrites the cell without freeing the entry it held; ExploreSlotRenderer.getEntry
        // frees the old entry before calling this.
        mData[slotIndex % mData.length] = entry;
    }

    public ExploreEntry getWithoutCheck(int slotIndex) {
        return mData[slotIndex % mData.length];
    }

    public void setActiveWindow(int start, int end) {
        mActiveStart = start;
        mActiveEnd = end;
    }

    public boolean isActiveSlot(int slotIndex) {
        // With start 4 and end 10, slots 4 to 9 are active and slot 10 is not.
        return slotIndex >= mActiveStart && slotIndex < mActiveEnd;
    }

    /**
     * Textures are drawn through GLCanvas straight from their bitmaps, so an upload only asks for
     * a redraw.
     */
    public void uploadContent(TiledTexture texture) {
        notifyContentChanged();
    }

    public void uploadLabel(BitmapTexture texture, boolean foreground) {
        notifyContentChanged();
    }

    /**
     * Posts to the main looper, so textures and listener calls run on the UI thread whichever
     * thread finished the load.
     */
    void onLoaderDone(final Loader loader) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loader.applyTextures();
            }
        });
    }

    public void notifyContentChanged() {
        if (mListener != null) mListener.onContentChanged();
    }
}
