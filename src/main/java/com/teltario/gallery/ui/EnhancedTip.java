/*
 * Draws a small rounded label at the top-right corner of the activity's media-type icon collector,
 * showing one of two fixed strings chosen by setShowEnhanced. The constructor reads theme colours
 * and dimensions once and builds both text textures and both backgrounds up front, so render only
 * picks and places textures. Each frame, render draws the wider of the two backgrounds and centres
 * the chosen text inside it. Nothing is drawn while the action bar is hidden.
 */
package com.teltario.gallery.ui;

import android.content.res.Resources;
import android.util.TypedValue;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.RoundedCornerColorTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;

class EnhancedTip extends GLView {
    private final AbstractEPhotoActivity mActivity;
    private final int mTextPadding;
    private final StringTexture mOriginalTexture;
    private final StringTexture mNewTexture;
    private final RoundedCornerColorTexture mOriginalBackgroundTexture;
    private final RoundedCornerColorTexture mNewBackgroundTexture;
    /**
     * Chooses which of the two prebuilt labels render draws; render reads it on every frame, so a
     * change shows on the next draw.
     */
    private boolean mShowEnhanced = false;

    public void setShowEnhanced(boolean showEnhanced) {
        mShowEnhanced = showEnhanced;
    }

    EnhancedTip(AbstractEPhotoActivity activity) {
        mActivity = activity;
        // One TypedValue is reused for both attribute lookups, so each colour is copied out of
        // data before the next resolveAttribute call overwrites it.
        TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.themeMediaTypeIconBackgroundColor,
                typedValue, true);
        final int backgroundColor = typedValue.data;
        theme.resolveAttribute(R.attr.themeMediaTypeIconForegroundColor,
                typedValue, true);
        final int foregroundColor = typedValue.data;
        mTextPadding = activity.getResources().getDimensionPixelSize(
                R.dimen.media_type_icon_text_padding);
        final int backgroundHeight = activity.getResources().getDimensionPixelSize(
                R.dimen.media_type_icon_text_height);
        final int backgroundRadius = activity.getResources().getDimensionPixelSize(
                R.dimen.media_type_icon_background_radius);
        mOriginalTexture = StringTexture.newInstance(activity.getString(R.string.original),
                activity.getResources().getDimensionPixelSize(R.dimen.media_type_icon_text_size),
                foregroundColor, false);
        mNewTexture = StringTexture.newInstance(activity.getString(R.string.enhanced_questionnaire_new_v2),
                activity.getResources().getDimensionPixelSize(R.dimen.media_type_icon_text_size),
                foregroundColor, false);
        // Each background is its text width plus padding on both sides; for example, a 60px label
        // with 8px padding gets a 76px-wide background, at the shared height and radius.
        mOriginalBackgroundTexture = new RoundedCornerColorTexture(
                mOriginalTexture.getWidth() + mTextPadding * 2,
                backgroundHeight, backgroundColor, backgroundRadius);

        mNewBackgroundTexture = new RoundedCornerColorTexture(
                mNewTexture.getWidth() + mTextPadding * 2,
                backgroundHeight, backgroundColor, backgroundRadius);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void render(GLCanvas canvas) {
        // Returning here also skips super.render, so no children are drawn while the action bar is
        // hidden.
        if(!mActivity.getActionBar().isShowing()) return;

        super.render(canvas);

        final int centerY = mActivity.getMediaTypeIconCollector().getTop();
        final int rightX = mActivity.getMediaTypeIconCollector().getRight();
        // Use the wider of the two backgrounds so the tip keeps the same size for both labels
        Texture backgroundTexture = mNewBackgroundTexture.getWidth() > mOriginalBackgroundTexture.getWidth()?
                mNewBackgroundTexture : mOriginalBackgroundTexture;
        // The background's right edge sits on the collector's right edge and its top on the
        // collector's top, so a longer label grows the tip leftward.
        backgroundTexture.draw(canvas, rightX - backgroundTexture.getWidth() , centerY);
        if (mShowEnhanced) {
            // Centres the text in the chosen background: with rightX 500, background 100 and text
            // 60, x is 500 - 80 = 420, leaving 20px on each side of the 400..500 box. The vertical
            // offset centres it the same way, using a background height that both backgrounds
            // share.
            mNewTexture.draw(canvas,
                    rightX - (backgroundTexture.getWidth() + mNewTexture.getWidth()) / 2 ,
                    centerY + (mNewBackgroundTexture.getHeight() - mNewTexture.getHeight()) / 2);
        } else {
            mOriginalTexture.draw(canvas,
                    rightX - (backgroundTexture.getWidth() + mOriginalTexture.getWidth()) / 2,
                    centerY + (mOriginalBackgroundTexture.getHeight() - mOriginalTexture.getHeight()) / 2);
        }
    }

    @Override
    protected boolean supportTransition() {
        // Reports that this view takes no part in transitions.
        return false;
    }

}
