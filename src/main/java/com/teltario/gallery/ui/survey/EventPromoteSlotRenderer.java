/*
 * Draws a promotional card in the explore list: a rounded background, a title, a cancel icon, a
 * wrapped subtitle and a decorated image below the text, with an outline drawn last. The
 * constructor builds every texture once from resources, but several are sized from rects that stay
 * empty until layout runs. So layout must be called before the slot is measured or drawn. It fills
 * the rects of the nested layout helper, rebuilds the subtitle at its real width and resizes the
 * background and border. Taps are classified against the same cancel rect that drawing uses.
 */
package com.teltario.gallery.ui.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;

import androidx.core.graphics.ColorUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.MultiLineTexture;
import com.teltario.gallery.glrenderer.RoundedCornerColorTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.VectorResourceTexture;
import com.teltario.gallery.ui.ExploreManager;
import com.teltario.gallery.ui.ExploreSlotRenderer;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EventViewUtils;

public class EventPromoteSlotRenderer implements ExploreSlotRenderer.Renderer<EventPromoteEntry> {

    private PromoteLayout mLayout;
    private final StringTexture titleTexture;
    private final VectorResourceTexture cancelIconTexture;
    private final BitmapTexture bitmapTexture;
    /**
     * Not final because layout replaces it with an instance wrapped to the subtitle rect's final
     * width.
     */
    private MultiLineTexture subtitleTexture;
    private final RoundedCornerColorTexture borderTexture;
    private final RoundedCornerColorTexture backgroundTexture;
    private final int mPlaceholderColor;

    public EventPromoteSlotRenderer(Context context, int color, int titleResID, int subTitleResID,
                                    int imageResID) {
        // Created first so its rects exist for the texture constructors below; they are still
        // empty here, so any size read from them is 0 until layout runs.
        mLayout = new PromoteLayout(context);
        int backgroundColor = AsusThemeUtility.getCardViewBackgroundColor(context);
        int borderColor = AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.textColorPrimary);
        float alpha = AsusThemeUtility.getDimensionFloat(context, R.dimen.common_card_border_alpha);
        // The alpha dimension is a fraction scaled to 0–255 and truncated, e.g. 0.12 gives (int)
        // 30.6 = 30.
        borderColor = ColorUtils.setAlphaComponent(borderColor, (int) (255 * alpha));
        int titleColor = AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.textColorPrimary);
        mPlaceholderColor = color;
        backgroundTexture = new RoundedCornerColorTexture(mLayout.backgroundRect.width(),
                mLayout.backgroundRect.height(), backgroundColor, context.getResources().
                getDimensionPixelSize(R.dimen.common_card_round_corner_radius));
        cancelIconTexture = new VectorResourceTexture(context,
                R.drawable.ic_asus_gallery_card_delete, 0, ColorUtils.setAlphaComponent(AsusThemeUtility.getColorAttrInStyleHierarchy
                (context, android.R.attr.textColorPrimary), (int) (AsusThemeUtility.getDimensionFloat(context,
                R.dimen.common_typography_secondary_alpha) * 255)), VectorResourceTexture.StretchMode.NONE);
        int cancelTextureIconSize = context.getResources().getDimensionPixelSize(R.dimen.enhanced_questionnaire_icon_size);
        // Sets the icon's target size before layout, which reads the icon's width to reserve room
        // beside the subtitle and to place the cancel hit area.
        cancelIconTexture.setTargetSize(cancelTextureIconSize, cancelTextureIconSize);
        titleTexture = StringTexture.newInstance(context.getResources().
                getString(titleResID), context.getResources().getDimensionPixelSize(R.dimen.
                common_typography_primary), titleColor, false);
        // First built against the still zero-width subtitle rect; layout swaps it for an instance
        // wrapped to the real width.
        subtitleTexture = MultiLineTexture.newInstance(context.getResources().getString(subTitleResID),
                mLayout.subtitleRect.width(), context.getResources().getDimensionPixelSize(R.dimen.
                common_typography_secondary), ColorUtils.setAlphaComponent(AsusThemeUtility.getColorAttrInStyleHierarchy(context,
                android.R.attr.textColorPrimary), (int) (AsusThemeUtility.getDimensionFloat(context,
                R.dimen.common_typography_secondary_alpha) * 255)), Layout.Alignment.ALIGN_NORMAL,
                false, false);
        // Shares the background's size and corner radius but takes a transparent color plus a
        // border width and borderColor, so drawing it last outlines the card.
        borderTexture = new RoundedCornerColorTexture(mLayout.backgroundRect.width(),
                mLayout.backgroundRect.height(), Color.TRANSPARENT,
                context.getResources().getDimensionPixelSize(R.dimen.common_card_round_corner_radius),
                context.getResources().getDimensionPixelSize(R.dimen.common_card_border), borderColor);
        // The decoded bitmap goes through getRoundGradientBitmap with the card corner radius and
        // window background color before wrapping; its width and height drive the image scale in
        // layout.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageResID);
        bitmap = EventViewUtils.getRoundGradientBitmap(bitmap, context.getResources().
                getDimensionPixelSize(R.dimen.common_card_round_corner_radius), 0,
                AsusThemeUtility.getWindowBackgroundColorFromAttr(context));
        bitmapTexture = new BitmapTexture(bitmap);
    }

    @Override
    public int renderSlot(EventPromoteEntry entry, GLCanvas canvas, int x, int y, int rowWidth, int height) {
        // Draw order matters: background first, then text and icon, then the image, and the border
        // last so it sits over the image edges.
        drawTexture(canvas, backgroundTexture, mLayout.backgroundRect);
        drawTexture(canvas, titleTexture, mLayout.titleRect);
        drawTexture(canvas, cancelIconTexture, mLayout.cancelIconRect);
        drawTexture(canvas, subtitleTexture, mLayout.subtitleRect);
        int left = mLayout.backgroundRect.height();
        int top = mLayout.imageTopPadding;
        // Saving the matrix scopes the translation and the scaling inside drawImageContent to the
        // image, so the border below is drawn at the untranslated rect.
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        // imageTopPadding is measured from the bounds top, which places the image just below the
        // subtitle plus one subtitleTopPadding gap.
        canvas.translate(0, top);
        drawImageContent(canvas, bitmapTexture, rowWidth, left);
        canvas.restore();
        drawTexture(canvas, borderTexture, mLayout.backgroundRect);
        return 0;
    }

    /**
     * Scales the content uniformly so its width equals the given width and draws it from the
     * current origin, e.g. width 1080 and a 540-wide bitmap give scale 2.0, which doubles its
     * drawn height too.
     */
    private void drawImageContent(final GLCanvas canvas, final Texture content,
                                  final int width, final int height) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        float scale = (float) width / content.getWidth();
        canvas.scale(scale, scale, 1);
        content.draw(canvas, 0, 0);
        canvas.restore();
    }

    /**
     * Draws at the texture's own size, left-aligned in the rect and centered vertically: a
     * 48px-high rect and a 30px texture give offsetY 9. If the texture is taller than the rect,
     * offsetY goes negative and it extends above the rect.
     */
    private void drawTexture(GLCanvas canvas, Texture texture, Rect rect) {
        int offsetY = (rect.height() - texture.getHeight()) / 2;
        texture.draw(canvas, rect.left, rect.top + offsetY,
                texture.getWidth(), texture.getHeight());
    }

    @Override
    public int getSlotHeight(EventPromoteEntry entry) {
        // Returns 0 until layout has set the background rect.
        return mLayout.getHeight();
    }

    @Override
    public ExploreManager.ExploreEvent getEventByPosition(EventPromoteEntry entry, Point point) {
        // The point must be in the same coordinate space as the rects from layout; anywhere
        // outside the cancel icon, including outside the card, counts as opening the smart picker.
        if (mLayout.inCancelRange(point.x, point.y)) {
            return ExploreManager.ExploreEvent.PROMOTE_CANCEL;
        } else {
            return ExploreManager.ExploreEvent.PROMOTE_SMART_PICKER;
        }
    }

    @Override
    public void updateEntry(EventPromoteEntry entry) {
        // Nothing to update for the promote card.
    }

    /**
     * Must run before drawing or measuring. A fresh Rect is passed because PromoteLayout.layout
     * shifts its edges by the margins in place.
     */
    public void layout(int left, int top, int right, int bottom) {
        mLayout.layout(this, new Rect(left, top, right, bottom));
        // The background and border were built at the empty initial size, so they are resized to
        // the computed card rect here.
        backgroundTexture.setSizeAndInvalidate(mLayout.backgroundRect.width(), mLayout.backgroundRect.height());
        borderTexture.setSizeAndInvalidate(mLayout.backgroundRect.width(), mLayout.backgroundRect.height());
    }

    /**
     * Holds the rects shared by drawing and hit testing; they are empty until layout fills them,
     * and imageTopPadding is an offset from the bounds top rather than an absolute position.
     */
    private static class PromoteLayout {
        private final Rect backgroundRect;  // set in layout
        private final Rect cancelIconRect;  // set in layout
        private final Rect titleRect;    //set in layout
        private final Rect subtitleRect;  //set in layout
        private final int horizontalMargin = 0;
        private final int verticalMargin = 0;
        private final int titleHeight;
        private final int textPadding;
        private final int subtitleRightPadding;
        private final int subtitleTopPadding;
        private int imageTopPadding;

        /**
         * Only resource dimensions are read here; the rects start empty.
         */
        private PromoteLayout(Context context) {
            //defined static dimension here.
            titleHeight = context.getResources().getDimensionPixelSize(R.dimen.enhanced_questionnaire_subtitle_height);
            textPadding = context.getResources().getDimensionPixelSize(R.dimen.enhanced_questionnaire_text_padding);
            subtitleRightPadding = context.getResources().getDimensionPixelSize(R.dimen.enhanced_questionnaire_subtitle_right_padding);
            subtitleTopPadding = context.getResources().getDimensionPixelSize(R.dimen.enhanced_questionnaire_subtitle_top_padding);
            backgroundRect = new Rect();
            cancelIconRect = new Rect();
            titleRect = new Rect();
            subtitleRect = new Rect();
        }

        public int getHeight() {
            return backgroundRect.height();
        }

        public boolean inCancelRange(int x, int y) {
            return cancelIconRect.contains(x, y);
        }

        /**
         * Text is placed top-down inside textPadding, then the image height follows from the card
         * width. Reads the renderer's title, icon, subtitle and bitmap textures, and replaces its
         * subtitle texture.
         */
        private void layout(EventPromoteSlotRenderer renderer, Rect boundsRect) {
            boundsRect.left += horizontalMargin;
            boundsRect.right -= horizontalMargin;
            boundsRect.top += verticalMargin;
            //두 Text 정보
            titleRect.set(boundsRect.left + textPadding, boundsRect.top + textPadding,
                    boundsRect.right - textPadding, boundsRect.top + textPadding +
                            renderer.titleTexture.getHeight());
            // The right edge leaves room for the cancel icon width plus subtitleRightPadding; the
            // bottom here uses the old subtitle texture height and is corrected after rewrapping.
            subtitleRect.set(boundsRect.left + textPadding, titleRect.bottom + subtitleTopPadding,
                    boundsRect.right - renderer.cancelIconTexture.getWidth() - subtitleRightPadding,
                    titleRect.bottom + subtitleTopPadding + renderer.subtitleTexture.getHeight());
            // Rewraps the subtitle to the rect width computed just above, which can change its
            // line count and so its height.
            renderer.subtitleTexture = MultiLineTexture.getInstanceUsingNewWidth(renderer.subtitleTexture,
                    subtitleRect.width());
            subtitleRect.bottom = titleRect.bottom + subtitleTopPadding + renderer.subtitleTexture.getLayout().
                    getHeight();
            // The cancel hit area is the icon-wide strip at the right end of the title row,
            // spanning the title's height.
            cancelIconRect.set(titleRect.right - renderer.cancelIconTexture.getWidth(), titleRect.top,
                    titleRect.right, titleRect.bottom);

            //回底圖
            double scale = (boundsRect.width() / (double) renderer.bitmapTexture.getWidth());
            int realPicWidth = (int) (scale * renderer.bitmapTexture.getHeight());
            // Distance from the bounds top to the subtitle bottom, plus one more
            // subtitleTopPadding gap above the image.
            imageTopPadding = subtitleRect.bottom - boundsRect.top + subtitleTopPadding;
            // The background extends one pixel past each side; its bottom is set to
            // imageTopPadding plus the scaled image height.
            backgroundRect.set(boundsRect.left - 1, boundsRect.top, boundsRect.right + 1,
                    imageTopPadding + realPicWidth);
        }
    }
}
