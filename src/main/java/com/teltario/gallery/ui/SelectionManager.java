/*
 * Keeps a page's selection as a set of clicked paths plus an inverse flag. In normal mode the set
 * holds the selected paths; in select-all mode it holds the excluded ones, so selecting everything
 * needs no enumeration. The total comes lazily from the source MediaSet, as its sub-album count or
 * its item count, and is cached until the source changes or selectAll resets it. Listener
 * callbacks report mode changes and single toggles, and getSelected turns the compact form back
 * into explicit paths, optionally expanding albums into their items.
 */
package com.teltario.gallery.ui;

import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The selection of a page: which albums or items are picked, and whether the page is in
 * selection mode (entered by a long tap).
 */
public class SelectionManager {
    private static final String TAG = "SelectionManager";

    public static final int ENTER_SELECTION_MODE = 1;
    public static final int LEAVE_SELECTION_MODE = 2;
    public static final int SELECT_ALL_MODE = 3;

    /**
     * Holds selected paths in normal mode and deselected ones while mInverseSelection is set.
     */
    private Set<Path> mClickedSet;
    private MediaSet mSourceMediaSet;
    private SelectionListener mListener;
    private DataManager mDataManager;
    private boolean mInverseSelection;
    private boolean mIsAlbumSet;
    private boolean mInSelectionMode;
    private boolean mAutoLeave = true;
    /**
     * Caches getTotalCount; -1 means it has not been read yet.
     */
    private int mTotal;

    public interface SelectionListener {
        public void onSelectionModeChange(int mode);
        public void onSelectionChange(Path path, boolean selected);
    }

    public SelectionManager(AbstractEPhotoActivity activity, boolean isAlbumSet) {
        mDataManager = activity.getDataManager();
        mClickedSet = new HashSet<Path>();
        mIsAlbumSet = isAlbumSet;
        mTotal = -1;
    }

    // Whether we will leave selection mode automatically once the number of
    // selected items is down to zero.
    public void setAutoLeaveSelectionMode(boolean enable) {
        mAutoLeave = enable;
    }

    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    public void selectAll() {
        // An empty exception set selects everything, and the total is reread so the count matches
        // the current source. The listener sees ENTER_SELECTION_MODE first if the page was not
        // already in the mode, then SELECT_ALL_MODE.
        mInverseSelection = true;
        mClickedSet.clear();
        mTotal = -1;
        enterSelectionMode();
        if (mListener != null) mListener.onSelectionModeChange(SELECT_ALL_MODE);
    }

    public void deSelectAll() {
        // leaveSelectionMode clears state only when the page is in selection mode, so the resets
        // below still clear a selection made outside it.
        leaveSelectionMode();
        mInverseSelection = false;
        mClickedSet.clear();
    }

    public boolean inSelectAllMode() {
        return mInverseSelection;
    }

    public boolean inSelectionMode() {
        return mInSelectionMode;
    }

    public void enterSelectionMode() {
        if (mInSelectionMode) return;

        mInSelectionMode = true;
        if (mListener != null) mListener.onSelectionModeChange(ENTER_SELECTION_MODE);
    }

    public void leaveSelectionMode() {
        if (!mInSelectionMode) return;

        mInSelectionMode = false;
        mInverseSelection = false;
        mClickedSet.clear();
        if (mListener != null) mListener.onSelectionModeChange(LEAVE_SELECTION_MODE);
    }

    public boolean isItemSelected(Path itemId) {
        // XOR of the flag and membership: in select-all mode, being in the set means deselected.
        return mInverseSelection ^ mClickedSet.contains(itemId);
    }

    private int getTotalCount() {
        // Without a source set the total is unknown and is reported as -1.
        if (mSourceMediaSet == null) return -1;

        if (mTotal < 0) {
            mTotal = mIsAlbumSet
                    ? mSourceMediaSet.getSubMediaSetCount()
                    : mSourceMediaSet.getMediaItemCount();
        }
        return mTotal;
    }

    public int getSelectedCount() {
        int count = mClickedSet.size();
        if (mInverseSelection) {
            // E.g. 10 items in select-all mode with 2 excluded give 8.
            count = getTotalCount() - count;
        }
        return count;
    }

    public void toggle(Path path) {
        // Removing a path never enters selection mode; adding one does, so the first toggle from
        // idle enters it.
        if (mClickedSet.contains(path)) {
            mClickedSet.remove(path);
        } else {
            enterSelectionMode();
            mClickedSet.add(path);
        }

        // Convert to inverse selection mode if everything is selected.
        int count = getSelectedCount();
        // E.g. with a total of 5 and 4 picked, picking the fifth gives 5, so selectAll switches to
        // the inverse form with an empty set, and the item still reads as selected.
        if (count == getTotalCount()) {
            selectAll();
        }

        if (mListener != null) mListener.onSelectionChange(path, isItemSelected(path));
        // Uses the count from before any selectAll; leaving clears both the set and the inverse
        // flag.
        if (count == 0 && mAutoLeave) {
            leaveSelectionMode();
        }
    }

    private static void expandMediaSet(ArrayList<Path> items, MediaSet set) {
        // Sub-albums are expanded first, recursively, and the set's own items follow.
        int subCount = set.getSubMediaSetCount();
        for (int i = 0; i < subCount; i++) {
            expandMediaSet(items, set.getSubMediaSet(i));
        }
        int total = set.getMediaItemCount();
        int batch = 50;
        int index = 0;

        while (index < total) {
            // Fetches 50 items at a time, with the last batch taking the remainder: 120 items are
            // read as 50, 50 and 20.
            int count = index + batch < total
                    ? batch
                    : total - index;
            ArrayList<MediaItem> list = set.getMediaItem(index, count);
            for (MediaItem item : list) {
                items.add(item.getPath());
            }
            index += batch;
        }
    }

    /** The selected paths; with expandSet an album stands for all its items. */
    public ArrayList<Path> getSelected(boolean expandSet) {
        ArrayList<Path> selected = new ArrayList<Path>();
        if (mIsAlbumSet) {
            if (mInverseSelection) {
                int total = getTotalCount();
                for (int i = 0; i < total; i++) {
                    // In select-all album mode each sub-album of the source is visited by index
                    // and kept unless its path is in the exception set.
                    MediaSet set = mSourceMediaSet.getSubMediaSet(i);
                    Path id = set.getPath();
                    if (!mClickedSet.contains(id)) {
                        if (expandSet) {
                            expandMediaSet(selected, set);
                        } else {
                            selected.add(id);
                        }
                    }
                }
            } else {
                // HashSet order is unspecified, so selected albums come out in no set order; each
                // one is looked up by path through the DataManager before expanding.
                for (Path id : mClickedSet) {
                    if (expandSet) {
                        expandMediaSet(selected, mDataManager.getMediaSet(id));
                    } else {
                        selected.add(id);
                    }
                }
            }
        } else {
            if (mInverseSelection) {
                int total = getTotalCount();
                int index = 0;
                while (index < total) {
                    // Items are fetched in batches of MEDIAITEM_BATCH_FETCH_COUNT, with the last
                    // batch shortened to what is left.
                    int count = Math.min(total - index, MediaSet.MEDIAITEM_BATCH_FETCH_COUNT);
                    ArrayList<MediaItem> list = mSourceMediaSet.getMediaItem(index, count);
                    for (MediaItem item : list) {
                        Path id = item.getPath();
                        if (!mClickedSet.contains(id)) selected.add(id);
                    }
                    index += count;
                }
            } else {
                // In plain item mode the result is the clicked set itself, again in hash order,
                // and expandSet has no effect.
                for (Path id : mClickedSet) {
                    selected.add(id);
                }
            }
        }
        return selected;
    }

    public void setSourceMediaSet(MediaSet set) {
        mSourceMediaSet = set;
        // Dropping the cached total forces the next count to be read from the new set.
        mTotal = -1;
    }
}
