/*
 * Shows a bottom-anchored card holding a wrapped message, two side-by-side buttons and a cancel
 * icon, and reports which one was released on to an optional listener. The constructor builds the
 * parts that do not depend on size: the button labels and the icon. onLayout builds the rest
 * whenever the bounds change, sizing everything from the view width. It recycles the old textures,
 * sets the measured size and fills in the three hit rectangles. render and onTouch both read those
 * rectangles, and both do nothing while the action bar is hidden. onTouch turns a touch-up inside
 * a rectangle into an action code for the listener.
 */
package com.teltario.gallery.ui;

import android.graphics.Rect;
import android.text.Layout;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.glrenderer.BasicTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.MultiLineTexture;
import com.teltario.gallery.glrenderer.RoundedCornerColorTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.VectorResourceTexture;
import com.teltario.gallery.util.AsusThemeUtility;

public class EnhancedToast extends GLView {
    private final AbstractEPhotoActivity mContext;
    private RoundedCornerColorTexture mBackgroundTexture;
    private RoundedCornerColorTexture mButtonTexture;
    private final StringTexture mApplyTexture;
    private final StringTexture mDislikeTexture;
    private MultiLineTexture mTextTexture;
    private final int mButtonRadius;
    private final int mButtonMargin;
    private final int mButtonGap;
    private final VectorResourceTexture mCancelIconTexture;

    private final int mHorizontalMargin;
    private final int mVerticalMargin;
    private final int mVerticalPadding;

    /**
     * Draw and hit rectangles for the two buttons and the cancel icon, in view coordinates. They
     * stay null until the first layout with changed set, which render guards against.
     */
    private Rect mApplyButtonRect;
    private Rect mDislikeButtonRect;
    private Rect mCancelButtonRect;

    /**
     * Top of the toast band. onLayout sets it to bottom minus the measured height, so the toast
     * sits against the bottom of its layout bounds.
     */
    private int yPosition;

    private OnEnhancementAppliedListener mListener;

    public void setListener(OnEnhancementAppliedListener listener) {
        mListener = listener;
    }

    public EnhancedToast(AbstractEPhotoActivity context) {
        mContext = context;
        mHorizontalMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_horizontal_margin);
        mVerticalMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_vertical_margin);
        mVerticalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_horizontal_margin);

        mApplyTexture = StringTexture.newInstance(
                mContext.getResources().getString(R.string.enhancement_positive),
                mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_button_text_size),
                mContext.getResources().getColor(R.color.enhanced_toast_primary_color),
                false);

        mDislikeTexture = StringTexture.newInstance(
                mContext.getResources().getString(R.string.enhancement_negative),
                mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_button_text_size),
                mContext.getResources().getColor(R.color.enhanced_toast_primary_color),
                false);

        mButtonRadius = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_button_radius);

        mButtonMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_button_padding);

        mButtonGap = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_button_gap);

        // The icon is built once at a fixed square target size, so onLayout can read its width and
        // height when it places the cancel rectangle.
        mCancelIconTexture = new VectorResourceTexture(mContext, R.drawable.ic_filtershow_cancel,
                0, mContext.getResources().getColor(R.color.enhanced_toast_primary_color),
                VectorResourceTexture.StretchMode.NONE);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_icon_size);
        mCancelIconTexture.setTargetSize(iconSize, iconSize);
    }

    @Override
    protected void render(GLCanvas canvas) {
        if(!mContext.getActionBar().isShowing()) return;

        super.render(canvas);

        // The background is inset one horizontal margin from the left and one vertical margin
        // below yPosition. drawTexture skips it if no layout has created it yet.
        drawTexture(canvas, mBackgroundTexture,
                mHorizontalMargin, yPosition + mVerticalMargin);

        // The text starts two horizontal margins from the left, one margin inside the background,
        // which matches the width of right - left minus four margins that onLayout wraps it to.
        drawTexture(canvas, mTextTexture,
                mHorizontalMargin * 2,
                yPosition + mVerticalPadding + mVerticalMargin);

        // Button textures and rectangles exist only after a changed layout. The cancel rectangle
        // is set in the same block, so it is non-null here as well.
        if (mButtonTexture == null || mApplyButtonRect == null) return;

        drawButton(canvas, mButtonTexture, mApplyTexture, mApplyButtonRect);

        drawButton(canvas, mButtonTexture, mDislikeTexture, mDislikeButtonRect);

        drawTexture(canvas, mCancelIconTexture, mCancelButtonRect.left, mCancelButtonRect.top);
    }

    private void drawButton(GLCanvas canvas, RoundedCornerColorTexture bar, StringTexture text,
                            Rect barRect) {
        // The label is centred inside the bar: a 445x96 bar with 120x40 text puts the text 162px
        // right of and 28px below the bar's corner.
        drawTexture(canvas, bar, barRect.left, barRect.top);
        drawTexture(canvas, text,
                barRect.left + (bar.getWidth() - text.getWidth()) / 2,
                barRect.top + (bar.getHeight() - text.getHeight()) / 2);
    }

    private void drawTexture(GLCanvas canvas, Texture texture,
                             int x, int y) {
        if (texture != null) {
            texture.draw(canvas, x, y);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every texture and rectangle here depends only on the width and bottom, so all are
        // rebuilt only when the bounds change. Each old texture is recycled before its replacement
        // is made.
        if (changed) {
            recycleIfExist(mTextTexture);
            final String mainPhotoText = mContext.getResources().getString(R.string.enhancement_main_photo);
            mTextTexture = MultiLineTexture.newInstance(mainPhotoText,
                    right - left - mHorizontalMargin * 4,
                    mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_text_size),
                    mContext.getResources().getColor(R.color.enhanced_toast_primary_color),
                    Layout.Alignment.ALIGN_NORMAL, false, false);

            // Two equal buttons share the width left after the outer margins, a button margin on
            // each side and one gap. A width of 1000, margin 20, button margin 30 and gap 10 give
            // (1000 - 40 - 60 - 10) / 2 = 445, and integer division drops any odd pixel.
            int buttonWidth = (right - left - mHorizontalMargin * 2 - mButtonMargin * 2 - mButtonGap) / 2;
            recycleIfExist(mButtonTexture);
            mButtonTexture = new RoundedCornerColorTexture(buttonWidth,
                    mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_button_height),
                    AsusThemeUtility.getColorAttrInStyleHierarchy(mContext, android.R.attr.colorAccent),
                    mButtonRadius);

            recycleIfExist(mBackgroundTexture);
            // The background height stacks top padding, the wrapped text, one vertical margin
            // between text and buttons, the button height and bottom padding.
            mBackgroundTexture = new RoundedCornerColorTexture(
                    right - left - mHorizontalMargin * 2,
                    mTextTexture.getHeight() + mVerticalPadding * 2 + mButtonTexture.getHeight() + mVerticalMargin,
                    mContext.getResources().getColor(R.color.enhanced_toast_background_color),
                    mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_background_radius),
                    mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_background_border_size),
                    mContext.getResources().getColor(R.color.enhanced_toast_background_border_color));
            // The measured height adds one vertical margin above and one below the background.
            // yPosition then places that band at the bottom of the layout bounds.
            setMeasuredSize(right - left, mBackgroundTexture.getHeight() + mVerticalMargin * 2);
            yPosition = bottom - getMeasuredHeight();

            int startLeft = mHorizontalMargin + mButtonMargin;
            // This works out to bottom - vMargin - vPadding - buttonHeight, so the buttons sit one
            // padding above the background's bottom edge. With the numbers above, the left button
            // spans x 50..495 and the right one 505..950, leaving 30px to the background edge at
            // 980.
            int startTop = yPosition + getMeasuredHeight() - mVerticalMargin - mVerticalPadding -
                    mButtonTexture.getHeight();
            mDislikeButtonRect = new Rect(startLeft, startTop, startLeft + mButtonTexture.getWidth(),
                    startTop + mButtonTexture.getHeight());
            mApplyButtonRect = new Rect(mDislikeButtonRect.right + mButtonGap, startTop,
                    mDislikeButtonRect.right + mButtonGap + mDislikeButtonRect.width(),
                    startTop + mButtonTexture.getHeight());
            final int marginTop = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_icon_margin_top);
            final int marginRight = mContext.getResources().getDimensionPixelSize(R.dimen.enhanced_toast_icon_margin_right);
            // The icon's right edge lies marginRight inside the background's right edge, and its
            // top lies marginTop below the background's top.
            mCancelButtonRect = new Rect(mHorizontalMargin + mBackgroundTexture.getWidth() -
                    mCancelIconTexture.getWidth() - marginRight, yPosition + mVerticalMargin + marginTop,
                    mHorizontalMargin + mBackgroundTexture.getWidth() -
                            mCancelIconTexture.getWidth() - marginRight + mCancelIconTexture.getWidth(),
                    yPosition + mVerticalMargin + marginTop + mCancelIconTexture.getHeight());
        }
    }

    /**
     * Frees a texture before its field is replaced. On the first layout the fields are still null,
     * so nothing is recycled.
     */
    private void recycleIfExist(BasicTexture texture) {
        if (texture != null) {
            texture.recycle();
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if(!mContext.getActionBar().isShowing()) return false;

        // Every event inside the toast band is consumed, whether or not it lands on a button, so
        // touches there never reach views below. Only ACTION_UP triggers a button.
        if (new Rect(0, yPosition, getMeasuredWidth(), yPosition + getMeasuredHeight())
                .contains((int) event.getX(), (int) event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // 1 = apply, 0 = dislike, 2 = cancel
                if (mApplyButtonRect.contains((int) event.getX(), (int) event.getY())) {
                    applyEnhancement(1);
                } else if (mDislikeButtonRect.contains((int) event.getX(), (int) event.getY())) {
                    applyEnhancement(0);
                } else if (mCancelButtonRect.contains((int) event.getX(), (int) event.getY())) {
                    applyEnhancement(2);
                }
            }
            return true;
        }
        return super.onTouch(event);
    }

    private void applyEnhancement(int action) {
        // The field is read once, so the null check and the call see the same listener even if
        // setListener runs in between.
        OnEnhancementAppliedListener listener = mListener;
        if (listener != null) {
            listener.onEnhancementApplied(action);
        }
    }

    @Override
    protected boolean supportTransition() {
        return false;
    }

    /**
     * Called on touch-up over a button with that button's action code. Setting a listener is
     * optional, and no call is made while none is set.
     */
    public interface OnEnhancementAppliedListener {
        void onEnhancementApplied(int action);
    }
}
