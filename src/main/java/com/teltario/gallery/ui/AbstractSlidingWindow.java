/*
 * Base for a window of slot entries whose active range is [mActiveStart, mActiveEnd). Each entry
 * owns a shrink animation from 1.0 to 0.8. Subclasses supply entries through getEntries and call
 * prepareSlotContent when filling a slot, which sets the animation from the item's current
 * selection without starting it. setSlotShrinkingAnimation starts animations when selection
 * changes. Both do nothing unless the feature was enabled at construction.
 */
package com.teltario.gallery.ui;

import android.view.animation.DecelerateInterpolator;

import com.teltario.gallery.anim.FloatAnimation;
import com.teltario.gallery.data.Path;

public abstract class AbstractSlidingWindow {
    protected final SelectionManager mSelectionManager;

    /**
     * Half-open range: start inclusive, end exclusive; subclasses keep these fields current.
     */
    protected int mActiveStart = 0;
    protected int mActiveEnd = 0;

    private final boolean mIsShrinkingAnimationEnabled;

    protected abstract static class SlidingEntry {
        public final FloatAnimation shrinkingAnimation = new FloatAnimation(1.0f, 0.8f, 300); // select animation

        protected SlidingEntry() {
            shrinkingAnimation.setInterpolator(new DecelerateInterpolator(3));
        }

        /**
         * Restarts only when the direction changes, so repeated calls with the same state leave a
         * running animation alone.
         */
        private void startShrinkingAnimation(boolean forward) {
            if (shrinkingAnimation.mForward == forward) {
                return;
            }

            shrinkingAnimation.mForward = forward;
            shrinkingAnimation.start();
        }

        protected abstract Path getPath();
    }

    abstract SlidingEntry[] getEntries();

    public boolean isActiveSlot(int index) { return isActiveSlot(index, false); }
    /**
     * A miss never throws: it builds an IndexOutOfBoundsException only to print its stack trace,
     * unless outOfRangeSilent is true. For active [10, 20), index 10 gives true and index 20 gives
     * false with a trace.
     */
    public boolean isActiveSlot(int index, boolean outOfRangeSilent) {
        final boolean result = index >= mActiveStart && index < mActiveEnd;
        if (!outOfRangeSilent && !result) {
            new IndexOutOfBoundsException(
                    "active:[" + mActiveStart + ", " + mActiveEnd + "), requested:" + index
            ).printStackTrace();
        }

        return result;
    }

    protected AbstractSlidingWindow(SelectionManager selectionManager) {
        this(selectionManager, false);
    }

    protected AbstractSlidingWindow(SelectionManager selectionManager,
                                    boolean shrinkingAnimationEnabled) {
        mSelectionManager = selectionManager;
        mIsShrinkingAnimationEnabled = shrinkingAnimationEnabled;
    }

    /**
     * Needs the feature enabled and a non-null selection manager; it sets elapsed percentage to 1f
     * and direction to the selection state without calling start().
     */
    protected void prepareSlotContent(SlidingEntry entry) {
        if(mIsShrinkingAnimationEnabled && mSelectionManager != null) {
            entry.shrinkingAnimation.setElapsedPercentage(1f);
            entry.shrinkingAnimation.mForward = mSelectionManager.isItemSelected(entry.getPath());
        }
    }

    public void setSlotShrinkingAnimation(Path targetPath, boolean animationState) {
        if(!mIsShrinkingAnimationEnabled) {
            return;
        }

        for(SlidingEntry entry : getEntries()) {
            if(entry != null) {
                final Path entryPath = entry.getPath();
                // A null targetPath applies to every entry with a non-null selectable path;
                // otherwise only entries whose path equals targetPath.
                if(entryPath != null && entryPath.isSelectable() && (targetPath == null || targetPath.equals(entryPath))) {
                    entry.startShrinkingAnimation(animationState);
                }
            }
        }
    }
}
