/*
 * Draws a timeline's date labels on a GL canvas: one main label placed at coordinates given to
 * each draw call, plus a changing number of overview labels. All of them fade together through one
 * shared fade state. Callers set the main string and the overview positions and strings, then call
 * draw each frame; the boolean results tell whether anything changed or another frame is needed.
 * Overview labels move between an active list, guarded by a read-write lock, and a queue of
 * inactive labels kept for reuse, so resizing the list or trimming overlapping labels does not
 * always allocate new textures. recycle forces the fade state to transparent and releases the
 * textures.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.graphics.ColorUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.glrenderer.AbstractFadingCanvasTexture;
import com.teltario.gallery.glrenderer.Fadable;
import com.teltario.gallery.glrenderer.FadingLabelTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.PooledStringTexture;
import com.teltario.gallery.glrenderer.StringFadeTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.ShadowInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import junit.framework.Assert;

public class DateLabelManager implements Fadable {

    private final int TEXT_HORIZONTAL_MARGIN;
    private final int TEXT_VERTICAL_MARGIN;
    private final int OVERVIEW_LABEL_BACKGROUND_WIDTH;

    /**
     * Passed to both backgrounds and to every string texture, so restarting it in draw or zeroing
     * it in recycle affects every label at once.
     */
    private final Fadable.State mFadingState;

    private final FadingLabelTexture mMainLabel;
    private final PooledStringTexture.TextSpec kOverviewTextSpec;
    /**
     * Draw order and the pairing with caller positions follow this list's order; labels removed
     * from it go to the inactive queue.
     */
    private final List<FadingLabelTexture> mActiveOverviewLabels = new ArrayList<>();
    private final Queue<FadingLabelTexture> mInactiveOverviewLabels = new LinkedList<>();
    /**
     * Guards the active list; the inactive queue is touched only while its write lock is held.
     */
    private final ReentrantReadWriteLock mActiveListLock = new ReentrantReadWriteLock();
    /**
     * One background instance handed to every overview label built in prepareActiveOverviewLabels,
     * and released once in recycle.
     */
    private final AbstractFadingCanvasTexture mSharedOverviewBackground;

    public DateLabelManager(Context context, AsusThemePainter painter) {
        Resources res = context.getResources();

        mFadingState = new Fadable.State(Duration.BASIC);

        TEXT_HORIZONTAL_MARGIN = res.getDimensionPixelSize(
                R.dimen.timeline_date_label_text_horizontal_margin);
        TEXT_VERTICAL_MARGIN = res.getDimensionPixelSize(R.dimen.timeline_date_label_text_vertical_margin);
        OVERVIEW_LABEL_BACKGROUND_WIDTH = res.getDimensionPixelSize(R.dimen.timeline_overview_label_width);
        // initialize main label
        final int getCurrDateLabelRadius = res.getDimensionPixelSize(R.dimen.timeline_main_label_shadow_radius);
        // The same radius dimension fills all three ShadowInfo values; the Rect made from it goes
        // to the main label and is read back in onDraw for the drawing bounds.
        final ShadowInfo mainBgShadowInfo = new ShadowInfo(getCurrDateLabelRadius, getCurrDateLabelRadius, getCurrDateLabelRadius);
        final ShadowInfo.Rect mainBgShadowRect = mainBgShadowInfo.new Rect();
        AbstractFadingCanvasTexture mainBackground = new AbstractFadingCanvasTexture(mFadingState) {
            @Override
            protected void onDraw(Canvas canvas, int width, int height) {
                // Bounds come from the shadow rect rather than the canvas width and height; a
                // corner radius of h / 2 rounds the ends fully, for example h = 40 gives radius
                // 20.
                int x = mainBgShadowRect.getConcreteX();
                int y = mainBgShadowRect.getConcreteY();
                int w = mainBgShadowRect.getConcreteWidth();
                int h = mainBgShadowRect.getConcreteHeight();
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // With a painter, its background colour is used at reduced alpha; without one, a
                // fixed resource colour is used.
                p.setColor(painter != null ? ColorUtils.setAlphaComponent(painter.getBackgroundColor(), 153) // 153 = 255 * 0.6
                        : context.getColor(R.color.timeline_main_label_background));
                mainBgShadowInfo.decoratePaint(p, context.getColor(R.color.timeline_main_label_background_shadow));
                canvas.drawRoundRect(x, y, x + w, y + h, h / 2, h / 2, p);
            }
        };
        // Text colour follows the painter's theme colour, falling back to the theme's accent
        // attribute when no painter is given.
        PooledStringTexture.TextSpec mainTextSpec = new PooledStringTexture.TextSpec(
                res.getDimensionPixelSize(R.dimen.timeline_main_label_text_size),
                (painter != null) ? painter.getThemeColor() :
                        AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.colorAccent));
        StringFadeTexture mainLabel = new StringFadeTexture(mainTextSpec, mFadingState);
        mMainLabel = new FadingLabelTexture(mainBackground, mainLabel, Texture.AnchorType.CENTER_RIGHT,
                TEXT_HORIZONTAL_MARGIN, TEXT_VERTICAL_MARGIN,
                res.getDimensionPixelSize(R.dimen.timeline_main_label_width), mainBgShadowRect);
        // initialize ordinary time line labels
        mSharedOverviewBackground = new AbstractFadingCanvasTexture(mFadingState) {
            @Override
            protected void onDraw(Canvas canvas, int width, int height) {
                // Fill and outline use the same rect inset by the stroke width, so the outline
                // lies on the fill's edge; for width 200, height 48, stroke 2 the rect is 2..198
                // by 2..46 with radius 24.
                int strokeWidth = context.getResources()
                        .getDimensionPixelSize(R.dimen.timeline_overview_label_stroke_width);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(context.getColor(R.color.timeline_overview_label_background));
                Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setColor(context.getColor(R.color.timeline_overview_label_background_stroke));
                canvas.drawRoundRect(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth,
                        height / 2f, height / 2f, p);
                canvas.drawRoundRect(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth,
                        height / 2f, height / 2f, strokePaint);
            }
        };
        // Shared by every overview string texture created later.
        kOverviewTextSpec = new PooledStringTexture.TextSpec(
                res.getDimensionPixelSize(R.dimen.timeline_overview_label_text_size),
                context.getColor(R.color.timeline_overview_label_text));
    }

    /** @return {@code true} if {@code str} is successfully set as the main label string. */
    public boolean setMainString(String str) {
        return mMainLabel.setString(str);
    }

    /** @return {@code true} if overview labels are set. */
    public boolean setOverviewLabels(int y, List<Integer> yRelToCenterInPixels, List<String> labels) {
        // Positions and strings are paired by index, so the sizes must match; junit's assertion
        // throws otherwise.
        Assert.assertEquals(yRelToCenterInPixels.size(), labels.size());
        // Resizing first gives the loop below exactly one active label per entry, so both
        // iterators advance in step and end together.
        prepareActiveOverviewLabels(yRelToCenterInPixels.size());

        // update positions of the label textures
        Iterator<Integer> yRelToCenterIt = yRelToCenterInPixels.iterator();
        Iterator<String> labelIt = labels.iterator();
        boolean isSet = false;
        mActiveListLock.readLock().lock();
        try {
            for (FadingLabelTexture activeLabel : mActiveOverviewLabels) {
                // The non-short-circuit |= runs both setters on every label; the result is true if
                // any of them reported true.
                isSet |= activeLabel.setPosition(y, yRelToCenterIt.next());
                isSet |= activeLabel.setString(labelIt.next());
            }
        } finally {
            mActiveListLock.readLock().unlock();
        }

        return isSet;
    }

    /** @return {@code true} if redraw is requested. */
    public boolean draw(GLCanvas canvas, boolean resetFading, int x, int y, int opacity) {
        if (resetFading) {
            // One restart replays the fade on the main and all overview labels.
            mFadingState.restart();
        }

        boolean needRedraw = false;

        // draw the overview labels
        mActiveListLock.readLock().lock();
        try {
            for (FadingLabelTexture activeLabel : mActiveOverviewLabels) {
                // Overview labels are drawn before the main label, so the main label is painted
                // over them.
                needRedraw |= activeLabel.draw(canvas, opacity);
            }
        } finally {
            mActiveListLock.readLock().unlock();
        }

        // draw the main label
        mMainLabel.setPosition(x, y);
        needRedraw |= mMainLabel.draw(canvas, opacity);

        return needRedraw;
    }

    /**
     * Grows or shrinks the active list to count. The size is read under the read lock and the
     * method returns at once when equal. Growing polls queued labels and builds new ones when the
     * queue is empty; shrinking removes the tail from index count on. Example: 5 active and count
     * 3 queues labels 3 and 4; 2 active and count 4 polls two.
     */
    private void prepareActiveOverviewLabels(int count) {
        int activeLabelCount;
        mActiveListLock.readLock().lock();
        try {
            activeLabelCount = mActiveOverviewLabels.size();
        } finally {
            mActiveListLock.readLock().unlock();
        }
        if (activeLabelCount == count) {
            return;
        }

        mActiveListLock.writeLock().lock();
        try {
            // Runs only when growing; when shrinking the bounds make it skip.
            for (int i = activeLabelCount; i < count; ++i) {
                FadingLabelTexture inactiveLabel = mInactiveOverviewLabels.poll();
                if (inactiveLabel == null) {
                    inactiveLabel = new FadingLabelTexture(mSharedOverviewBackground,
                            new StringFadeTexture(kOverviewTextSpec, mFadingState),
                            Texture.AnchorType.CENTER_RIGHT,
                            TEXT_HORIZONTAL_MARGIN, TEXT_VERTICAL_MARGIN,
                            OVERVIEW_LABEL_BACKGROUND_WIDTH, null);
                }
                mActiveOverviewLabels.add(inactiveLabel);
            }
            if (activeLabelCount > count) {
                ListIterator<FadingLabelTexture> it = mActiveOverviewLabels.listIterator(count);
                while (it.hasNext()) {
                    FadingLabelTexture removedActiveLabel = it.next();
                    it.remove();
                    recycleActiveOverviewLabel(removedActiveLabel);
                }
            }
        } finally {
            mActiveListLock.writeLock().unlock();
        }
    }

    /**
     * Position and string are cleared so a reused label starts blank; its textures stay allocated
     * until recycle.
     */
    private void recycleActiveOverviewLabel(FadingLabelTexture activeLabel) {
        activeLabel.setPosition(0, 0);
        activeLabel.setString("");
        mInactiveOverviewLabels.offer(activeLabel);
    }

    /**
     * Walks active labels in order and compares each with the last label kept, not the one just
     * before it. Example: A kept; B overlaps A and is removed; C is then tested against A, and
     * kept if clear of A even if it would overlap B. Removed labels go to the inactive queue.
     */
    public void inactivateOverlappingActiveOverviewLabels(int labelStrokeThicknessInPixel) {
        mActiveListLock.writeLock().lock();
        try {
            FadingLabelTexture lastRetainedLabel = null;
            final Iterator<FadingLabelTexture> it = mActiveOverviewLabels.iterator();
            while (it.hasNext()) {
                FadingLabelTexture label = it.next();
                if (label.overlapWith(lastRetainedLabel, labelStrokeThicknessInPixel)) {
                    it.remove();
                    recycleActiveOverviewLabel(label);
                } else {
                    lastRetainedLabel = label;
                }
            }
        } finally {
            mActiveListLock.writeLock().unlock();
        }
    }

    public void recycle() {
        // Sets the transparent phase at zero progress before the textures are released.
        mFadingState.updateFromPhaseAndProgress(Phase.TRANSPARENT, 0f);

        // recycle the active overview labels
        mActiveListLock.writeLock().lock();
        try {
            for (FadingLabelTexture activeLabel : mActiveOverviewLabels) {
                activeLabel.recycle();
            }
            // Active labels are released and dropped from the list, not returned to the queue.
            mActiveOverviewLabels.clear();
        } finally {
            mActiveListLock.writeLock().unlock();
        }

        // recycle the inactive overview labels
        mActiveListLock.writeLock().lock();
        try {
            // The inactive queue is walked under the same write lock used elsewhere for queue
            // access.
            for (FadingLabelTexture label : mInactiveOverviewLabels) {
                label.recycle();
            }
        } finally {
            mActiveListLock.writeLock().unlock();
        }

        // recycle the main label
        mMainLabel.recycle();
        // recycle the shared Texture of overview labels
        mSharedOverviewBackground.recycle();
    }

    @Override
    public Fadable.State getFadingState() {
        return mFadingState;
    }
}
