package com.teltario.gallery.glrenderer;

import com.teltario.gallery.util.ShadowInfo;

/**
 * A text label on a background, pinned at a point by its anchor (CENTER_RIGHT: the background's
 * right edge at the point, centred on it). Text and background share one fading state, so the
 * label fades as one.
 */
public class FadingLabelTexture {

    private final AbstractFadingCanvasTexture mBackground;
    private final StringFadeTexture mLabel;
    private final Texture.AnchorType mAnchorType;
    private final int mHorizontalMargin;
    private final int mVerticalMargin;
    private final int mBackgroundWidth;
    private final ShadowInfo.Rect mShadowRect;
    private int mX;
    private int mY;

    public FadingLabelTexture(AbstractFadingCanvasTexture background, StringFadeTexture label,
            Texture.AnchorType anchorType, int horizontalMargin, int verticalMargin,
            int backgroundWidth, ShadowInfo.Rect shadowRect) {
        mBackground = background;
        mLabel = label;
        mAnchorType = anchorType;
        mHorizontalMargin = horizontalMargin;
        mVerticalMargin = verticalMargin;
        mBackgroundWidth = backgroundWidth;
        mShadowRect = shadowRect;
    }

    /** @return true when the text changed. */
    public boolean setString(String str) {
        return mLabel.setString(str == null ? "" : str);
    }

    /** @return true when the position changed. */
    public boolean setPosition(int x, int y) {
        boolean changed = mX != x || mY != y;
        mX = x;
        mY = y;
        return changed;
    }

    private int getBackgroundWidth() {
        return Math.max(mBackgroundWidth, mLabel.getWidth() + mHorizontalMargin * 2);
    }

    private int getBackgroundHeight() {
        return mLabel.getHeight() + mVerticalMargin * 2;
    }

    /**
     * Draws nothing for an empty text. opacity is 0 to 255.
     * @return true while the fade is still running, so another frame is needed.
     */
    public boolean draw(GLCanvas canvas, int opacity) {
        if (mLabel.getString().isEmpty() || !mLabel.getFadingState().isShowing()) {
            return false;
        }
        int w = getBackgroundWidth();
        int h = getBackgroundHeight();
        int left = mAnchorType == Texture.AnchorType.CENTER_LEFT ? mX : mX - w;
        int top = mY - h / 2;
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        canvas.multiplyAlpha(opacity / 255f);
        if (mShadowRect != null) {
            // the background holds the shadow around the label's own rect
            mShadowRect.setConcreteSize(w, h);
            int entireW = mShadowRect.getEntireSize().getWidth();
            int entireH = mShadowRect.getEntireSize().getHeight();
            if (mBackground.getWidth() != entireW || mBackground.getHeight() != entireH) {
                mBackground.setSizeAndInvalidate(entireW, entireH);
            }
            mBackground.draw(canvas, left - mShadowRect.getConcreteX(),
                    top - mShadowRect.getConcreteY(), entireW, entireH);
        } else {
            if (mBackground.getWidth() != w || mBackground.getHeight() != h) {
                mBackground.setSizeAndInvalidate(w, h);
            }
            mBackground.draw(canvas, left, top, w, h);
        }
        mLabel.draw(canvas, left + (w - mLabel.getWidth()) / 2, mY - mLabel.getHeight() / 2);
        canvas.restore();
        return true;
    }

    /** Whether the two labels' backgrounds, grown by thickness, meet vertically. */
    public boolean overlapWith(FadingLabelTexture other, int thickness) {
        if (other == null) {
            return false;
        }
        int halfH = getBackgroundHeight() / 2 + thickness;
        int otherHalfH = other.getBackgroundHeight() / 2 + thickness;
        return Math.abs(mY - other.mY) < halfH + otherHalfH;
    }

    public void recycle() {
        mBackground.recycle();
        mLabel.recycle();
    }
}
