/*
 * Draws a growing, theme-coloured oval ripple into a square canvas texture that fades in and out.
 * Each draw call advances the inherited fade state and sizes the square to the diagonal of the
 * clickable area. It places the oval so that its centre slides from the touch point toward the
 * square's centre as it grows, then draws the square centred on the clickable area. onDraw clips
 * to the show region set during draw, so the ripple appears only inside the clickable rectangle.
 */
package com.teltario.gallery.glrenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import com.teltario.gallery.R;
import com.teltario.gallery.ui.ButtonView;
import com.teltario.gallery.util.AsusThemeUtility;

public class RippleEffectTexture extends AbstractFadingCanvasTexture {

    /**
     * The oval is reused across frames, and its bounds are reset on every draw before the canvas
     * content is rendered.
     */
    private final GradientDrawable mShape = new GradientDrawable();

    /**
     * Extra width in pixels, added to the clickable area on the side named by the padding
     * argument.
     */
    private int mClickablePadding;
    /**
     * The clickable rectangle inside the square texture, in texture coordinates; it is created on
     * the first draw.
     */
    private Rect mShowRippleRegion;

    public RippleEffectTexture(Context context) {
        super(new Fadable.State(Fadable.Duration.RIPPLE));

        mShape.setShape(GradientDrawable.OVAL);
        mShape.setColor(AsusThemeUtility.getColorAttrInStyleHierarchy(AsusThemeUtility.getAsusTheme(context, true), android.R.attr.colorControlHighlight));
        mClickablePadding = context.getResources().getDimensionPixelSize(R.dimen.photopage_bottombar_margin);
    }

    /**
     * Returns the fade state's showing flag, which a caller can use to decide whether to keep
     * drawing frames.
     */
    public boolean draw(final GLCanvas canvas, boolean started, int width, int height, ButtonView.CLICKABLE_PADDING padding, PointF startPosition) {
        if (started) {
            getFadingState().restart();
        }

        // While fading out, the ripple stays at full size, so only the fade-in phase drives its
        // growth.
        float progress = getFadingState().isFadeIn() ? getFadingState().getProgress() : 1f;

        int leftOffset = padding == ButtonView.CLICKABLE_PADDING.START ? mClickablePadding : 0;
        int rightOffset = padding == ButtonView.CLICKABLE_PADDING.END ? mClickablePadding : 0;

        // Example with width 100, height 60 and no padding: Rmin is 60 and Rmax is sqrt(100² +
        // 60²) ≈ 116.6. The oval grows from 60 to about 116.6 pixels, and the texture is 116 by
        // 116.
        final float Rmin = Math.max(width, height) * 0.6f;
        final float Rmax = distanceOf(new PointF(0, 0),
                new PointF(width + leftOffset + rightOffset, height));
        final float R = Rmin + (Rmax - Rmin) * progress;
        final int Rinteger = (int) Rmax;

        // The texture is sized for the largest ripple, so its size depends only on the view size
        // and padding, not on progress.
        setSizeAndInvalidate(Rinteger, Rinteger);

        Point drawOffset = getRippleViewLeftTop(width, height, Rmax, R, startPosition, progress);
        mShape.setBounds(drawOffset.x, drawOffset.y, drawOffset.x + (int) R, drawOffset.y + (int) R);

        // This must run before super.draw, because onDraw clips to this region.
        setShowRegion(width, height, leftOffset, rightOffset, Rinteger);

        // This offset positions the whole square on the canvas; the earlier offset positioned the
        // oval inside the square.
        drawOffset = getMaxRippleViewLeftTop(width, height, leftOffset, rightOffset, Rmax);

        super.draw(canvas, drawOffset.x, drawOffset.y, Rinteger, Rinteger);

        return getFadingState().isShowing();
    }

    /**
     * On the first call the region is allocated, and the method calls itself once to fill it.
     * Example with Rinteger 116, width 100, height 60 and no padding: the region runs from (8, 28)
     * to (108, 88), which centres the clickable area in the square.
     */
    private void setShowRegion(int draftWidth, int draftHeight, int leftOffset, int rightOffset, int Rinteger) {
        if (mShowRippleRegion == null) {
            mShowRippleRegion = new Rect();
            setShowRegion(draftWidth, draftHeight, leftOffset, rightOffset, Rinteger);
        } else {
            final int realWidth = draftWidth + leftOffset + rightOffset;

            int left = (Rinteger - realWidth) / 2;
            int top = (Rinteger - draftHeight) / 2;

            mShowRippleRegion.set(left, top, left + realWidth, top + draftHeight);
        }
    }

    /**
     * Shifts a view point into the square's coordinates by half the size difference, which is
     * where the view sits when it is centred in a square of side R.
     */
    private PointF toRippleCoord(PointF origin, int viewWidth, int viewHeight, float R) {
        final float maxXOffset = (R - viewWidth) / 2;
        final float maxYOffset = (R - viewHeight) / 2;

        return new PointF(origin.x + maxXOffset, origin.y + maxYOffset);
    }

    /**
     * Without a touch point, the oval is placed at the square's top-left corner. Otherwise its
     * centre is the touch point moved toward the square's centre by the progress fraction: at 0 it
     * is on the touch point and at 1 on the centre. The oval's top-left is that centre minus half
     * of R.
     */
    private Point getRippleViewLeftTop(int viewWidth, int viewHeight, float Rmax, float R, PointF startPositionOnView, float progress) {
        if (startPositionOnView == null) return new Point(0, 0);

        final PointF rippleViewPos = toRippleCoord(startPositionOnView, viewWidth, viewHeight, Rmax);
        final PointF ORippleView = new PointF(Rmax / 2.0f, Rmax / 2.0f);
        final PointF DORippleView = getTransitionProgress(ORippleView, rippleViewPos, progress);
        final PointF rippleCenter = new PointF(rippleViewPos.x + DORippleView.x, rippleViewPos.y + DORippleView.y);

        return new Point((int) (rippleCenter.x - R / 2.0f), (int) (rippleCenter.y - R / 2.0f));
    }

    /**
     * The clickable area's centre moves left by half the start padding and right by half the end
     * padding, and subtracting half of Rmax centres the square on it.
     */
    private Point getMaxRippleViewLeftTop(int viewWidth, int viewHeight, int leftOffset, int rightOffset, float Rmax) {
        final PointF ORippleView = new PointF((viewWidth - leftOffset + rightOffset) / 2.0f, viewHeight / 2.0f);
        return new Point((int) (ORippleView.x - Rmax / 2.0f), (int) (ORippleView.y - Rmax / 2.0f));
    }

    /**
     * Returns the vector from "to" back to "from", scaled by ratio; adding it to "to" gives the
     * point that fraction of the way toward "from".
     */
    private PointF getTransitionProgress(PointF from, PointF to, float ratio) {
        return new PointF((from.x - to.x) * ratio, (from.y - to.y) * ratio);
    }

    private float distanceOf(PointF from, PointF to) {
        return (float) Math.sqrt(Math.pow((to.x - from.x), 2) + Math.pow((to.y - from.y), 2));
    }

    @Override
    protected void onDraw(Canvas canvas, int width, int height) {
        canvas.clipRect(mShowRippleRegion);
        mShape.draw(canvas);
    }
}
