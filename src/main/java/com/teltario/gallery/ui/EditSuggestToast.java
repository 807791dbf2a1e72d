/*
 * Draws a tip bar at the bottom of a GL view: a tips icon, a wrapped message, an accent-coloured
 * button with a label, and a cancel icon on a rounded, bordered background. The constructor builds
 * the fixed-size textures. onLayout sizes the background to the message width, limited by the view
 * width, rebuilds the message and background textures, and places each part's rect. render draws
 * those rects in order. onTouch reports button and cancel taps to the listener on ACTION_UP and
 * swaps in a darker button texture while the button is pressed.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.glrenderer.BasicTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.MultiLineTexture;
import com.teltario.gallery.glrenderer.RoundedCornerColorTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.VectorResourceTexture;
import com.teltario.gallery.util.AsusThemeUtility;

public class EditSuggestToast extends GLView {

    /**
     * Feedback values handed to the listener for a button tap and a cancel tap.
     */
    private static final int VALUE_EDIT_ACCEPT = -2;
    private static final int VALUE_EDIT_CANCEL = 2;

    private OnEditToastClickListener mEditToastClickListener;
    private MultiLineTexture mTextTexture;
    private StringTexture mButtonTextTexture;
    /**
     * Tracks which colour the current button texture has, so updateButtonColor rebuilds only on a
     * change.
     */
    private boolean mPressed = false;
    private RoundedCornerColorTexture mButtonTexture;
    private Rect mTextRect;
    private Rect mButtonRect;
    private RoundedCornerColorTexture mBackgroundTexture;
    private VectorResourceTexture mTipsIconTexture;
    private VectorResourceTexture mCancelIconTexture;
    private TextPaint mTextPaint;
    private Rect mBackgroundRect;
    private Rect mCancelIconRect;
    private Rect mCancelIconClickRect;
    private Rect mTipsIconRect;
    private Activity mActivity;

    /**
     * The message and background textures are not built here but in onLayout; until then
     * drawTexture skips them because they are null.
     */
    public EditSuggestToast(Activity activity) {
        mActivity = activity;
        int tipsIconSize = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_icon_size);
        int cancelIconSize = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_cancel_icon_size);
        mTipsIconTexture = new VectorResourceTexture(mActivity, R.drawable.gallery_aiphoto_tip, 0, Integer.valueOf(mActivity.getResources().getColor(R.color.tip_foreground_color)), VectorResourceTexture.StretchMode.NONE);
        mTipsIconTexture.setTargetSize(tipsIconSize, tipsIconSize);
        mCancelIconTexture = new VectorResourceTexture(mActivity, R.drawable.ic_filtershow_cancel, 0, Integer.valueOf(mActivity.getResources().getColor(R.color.tip_foreground_color)), VectorResourceTexture.StretchMode.NONE);
        mCancelIconTexture.setTargetSize(cancelIconSize, cancelIconSize);
        mButtonTextTexture = StringTexture.newInstance(
                mActivity.getResources().getString(R.string.enhancement_suggest_check),
                mActivity.getResources().getDimensionPixelSize(R.dimen.tip_button_text_size),
                mActivity.getResources().getColor(R.color.tip_button_text_color), false);
        // Width follows the label text through getButtonWidth; the resting colour is the theme
        // accent.
        mButtonTexture = new RoundedCornerColorTexture(getButtonWidth(mButtonTextTexture),
                mActivity.getResources().getDimensionPixelSize(R.dimen.tip_button_height),
                AsusThemeUtility.getColorAttrInStyleHierarchy(mActivity, android.R.attr.colorAccent),
                mActivity.getResources().getDimensionPixelSize(R.dimen.tip_button_radius));
        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.tip_text_size));
        mTextPaint.setColor(mActivity.getResources().getColor(R.color.tip_foreground_color));
        mBackgroundRect = new Rect();
        mTextRect = new Rect();
        mTipsIconRect = new Rect();
        mCancelIconRect = new Rect();
        mCancelIconClickRect = new Rect();
        mButtonRect = new Rect();
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        // Background first and cancel icon last; the button label is centred in the button rect on
        // both axes, while the background and cancel icon sit at their rects' top-left corners.
        drawTexture(canvas, mBackgroundTexture, mBackgroundRect, false, false);
        drawTexture(canvas, mTipsIconTexture, mTipsIconRect, false, true);
        drawTexture(canvas, mTextTexture, mTextRect, false, true);
        drawTexture(canvas, mButtonTexture, mButtonRect, false, true);
        drawTexture(canvas, mButtonTextTexture, mButtonRect, true, true);
        drawTexture(canvas, mCancelIconTexture, mCancelIconRect, false, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int backgroundHorizontalMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_background_horizontal_margin);
        int backgroundVerticalMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_background_vertical_margin);
        int backgroundVerticalPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_background_vertical_padding);
        int tipToastIconLeftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_icon_left_margin);
        int tipToastIconRightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_icon_right_margin);
        int cancelIconVerticalMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_cancel_vertical_margin);
        int cancelIconHorizontalMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_cancel_horizontal_margin);
        // Horizontal space taken by everything except the message text: a fixed content width plus
        // the current button width.
        int totalContentWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_total_content_width) + mButtonTexture.getWidth();
        // The message's single-line width plus the content width, limited to the view width minus
        // a margin on each side. Example: view 1080 and margin 24 give at most 1032; text 900 plus
        // content 300 makes 1200, limited to 1032, so the message wraps within 732.
        int backgroundWidth = (int)mTextPaint.measureText(mActivity.getString(R.string.enhancement_suggest_exposure)) + totalContentWidth;
        backgroundWidth = Math.min(backgroundWidth, (right - left) - backgroundHorizontalMargin * 2);
        mTextTexture = MultiLineTexture.newInstance(
                mActivity.getString(R.string.enhancement_suggest_exposure),
                backgroundWidth - totalContentWidth, mTextPaint.getTextSize(),
                mTextPaint.getColor(), Layout.Alignment.ALIGN_NORMAL, false, false);
        // Height follows the wrapped message, with the vertical padding added above and below.
        int backgroundHeight = backgroundVerticalPadding * 2 + mTextTexture.getHeight();
        mBackgroundTexture = new RoundedCornerColorTexture(backgroundWidth, backgroundHeight,
                mActivity.getResources().getColor(R.color.tip_background_color),
                mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_background_border_radius),
                mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_background_border_size),
                mActivity.getResources().getColor(R.color.tip_background_border_color));
        // Centred horizontally, with its bottom edge backgroundVerticalMargin above the view's
        // bottom; coordinates are relative to the view.
        mBackgroundRect.set((right - left - backgroundWidth) / 2, (bottom - top) - backgroundVerticalMargin - backgroundHeight,
                (right - left - backgroundWidth) / 2 + backgroundWidth, (bottom - top) - backgroundVerticalMargin);
        // Put tips icon at the left of the background
        mTipsIconRect.set(mBackgroundRect.left + tipToastIconLeftMargin, mBackgroundRect.top,
                mBackgroundRect.left + tipToastIconLeftMargin + mTipsIconTexture.getWidth(), mBackgroundRect.bottom);
        // Put cancel icon at the top right corner of the background
        mCancelIconRect.set(mBackgroundRect.right - cancelIconHorizontalMargin - mCancelIconTexture.getWidth(), mBackgroundRect.top + cancelIconVerticalMargin,
                mBackgroundRect.right - cancelIconHorizontalMargin, mBackgroundRect.top + cancelIconVerticalMargin + mCancelIconTexture.getHeight());
        // Cancel taps are tested against this rect, given the same bounds as the drawn icon.
        mCancelIconClickRect.set(mCancelIconRect.left, mCancelIconRect.top, mCancelIconRect.right, mCancelIconRect.bottom);
        // Put button texture next to the cancel icon and extends it's height to top and bottom of the whole background
        mButtonRect.set(mCancelIconRect.left - cancelIconHorizontalMargin - mButtonTexture.getWidth(), mBackgroundRect.top,
                mCancelIconRect.left - cancelIconHorizontalMargin, mBackgroundRect.bottom);
        // Put text texture between the tips icon and the button
        mTextRect.set(mTipsIconRect.right + tipToastIconRightMargin, mBackgroundRect.top, mButtonRect.left, mBackgroundRect.bottom);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // Touch coordinates are truncated to whole pixels before the rect tests.
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Touches inside the background are always consumed; outside, the pressed look is cleared
        // and the event goes to the superclass.
        if (mBackgroundRect.contains(x, y)) {
            // Feedback fires only on ACTION_UP; the button is tested before the cancel icon.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mButtonRect.contains(x, y)) {
                    if (mEditToastClickListener != null) {
                        mEditToastClickListener.onEditFeedback(VALUE_EDIT_ACCEPT);
                    }
                } else if (mCancelIconClickRect.contains(x, y)) {
                    if (mEditToastClickListener != null) {
                        mEditToastClickListener.onEditFeedback(VALUE_EDIT_CANCEL);
                    }
                }
            }
            // Pressed only on DOWN inside the button, or MOVE inside it while already pressed; UP
            // or leaving the button clears it, and moving back in after leaving does not press it
            // again.
            updateButtonColor(((event.getAction() == MotionEvent.ACTION_DOWN) ||
                    (event.getAction() == MotionEvent.ACTION_MOVE && mPressed)) &&
                    mButtonRect.contains(x, y));
            return true;
        } else {
            updateButtonColor(false);
        }
        return super.onTouch(event);
    }

    @Override
    protected boolean supportTransition() {
        return false;
    }

    public void setEditToastClickListener(OnEditToastClickListener l) {
        mEditToastClickListener = l;
    }

    /**
     * Rebuilds the button texture at the same size; the pressed colour is the overlay colour
     * composited over the accent. Does nothing when the state is unchanged, which avoids a rebuild
     * and an invalidate.
     */
    private void updateButtonColor(boolean press) {
        if (mPressed != press) {
            // Calculate button's color when tapping by compositing the pressed overlay onto the accent color
            int tipButtonDarkerColor = mActivity.getColor(R.color.tip_button_pressed_overlay);
            int color = AsusThemeUtility.getColorAttrInStyleHierarchy(mActivity, android.R.attr.colorAccent);
            tipButtonDarkerColor = ColorUtils.compositeColors(tipButtonDarkerColor, color);
            mButtonTexture = new RoundedCornerColorTexture(getButtonWidth(mButtonTextTexture),
                    mActivity.getResources().getDimensionPixelSize(R.dimen.tip_button_height),
                    (press? tipButtonDarkerColor : color),
                    mActivity.getResources().getDimensionPixelSize(R.dimen.tip_button_radius));
            mPressed = press;
            invalidate();
        }
    }

    /**
     * At least the minimum width, otherwise the text width plus padding on both sides; for minimum
     * 200, padding 24 and text 180 the width is max(200, 228) = 228. A null texture gives the
     * minimum.
     */
    private int getButtonWidth(StringTexture stringTexture) {
        int minWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_button_width);
        int backgroundHorizontalMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.tip_toast_button_padding);
        return stringTexture == null ? minWidth : Math.max(minWidth, stringTexture.getWidth() + backgroundHorizontalMargin * 2);
    }

    /**
     * Null texture or rect is skipped. The centring offsets are clamped at 0, so a texture larger
     * than its rect starts at the rect's left or top edge; textures keep their natural size.
     */
    private void drawTexture(GLCanvas canvas, BasicTexture texture, Rect rect, boolean alignHorizontalCenter, boolean alignVerticalCenter) {
        if (texture == null || rect == null) {
            return;
        }
        canvas.drawTexture(texture,
                rect.left + (alignHorizontalCenter ? Math.max(0, (rect.width() - texture.getWidth()) / 2) : 0),
                rect.top + (alignVerticalCenter ? Math.max(0, (rect.height() - texture.getHeight()) / 2) : 0),
                texture.getWidth(), texture.getHeight());
    }

    /**
     * Receives VALUE_EDIT_ACCEPT or VALUE_EDIT_CANCEL from onTouch.
     */
    public interface OnEditToastClickListener {
        void onEditFeedback(int feedback);
    }
}
