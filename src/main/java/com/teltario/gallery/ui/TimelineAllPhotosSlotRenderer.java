/*
 * Draws each timeline group's header on a GL canvas, with the title at the left. When location
 * maps are supported, the location text and a forward arrow are drawn at the right. Each distinct
 * string becomes a StringTexture once and stays in a cache until clearStringTextureCache empties
 * it. Text that differs from the previous group's header fades with the transition alpha. A group
 * whose location is not loaded yet triggers an asynchronous lookup through the data window, and
 * the slot view is redrawn when that lookup reports a change.
 */
package com.teltario.gallery.ui;

import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.TimelineAlbum;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.VectorResourceTexture;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.HashMap;
import java.util.Objects;

public class TimelineAllPhotosSlotRenderer extends AlbumSlotRenderer implements
        GroupedPinchableSlotView.SlotRenderer {

    /**
     * Keyed only by the text, so a string first built under one width limit keeps that texture
     * when it is later drawn with another limit.
     */
    private final HashMap<String, StringTexture> mHeaderStringTextureList = new HashMap<>();

    private final Texture mArrowIcon;
    /**
     * Scratch point reused for every anchor calculation. asUpperLeft and renderText overwrite it
     * in place, so it is set again before each use.
     */
    private final Point mTmpPoint = new Point();

    /**
     * Left and right header padding, read from listPreferredItemPaddingStart in the activity's
     * theme hierarchy.
     */
    private final int kHeaderTextHorizontalMargin;
    /**
     * Smallest gap kept between the title and the location text when the location's width limit is
     * computed.
     */
    private final int kHeaderTextInterMinMargin;
    private final int kHeaderTextSize;
    private final int kTextColor;

    public TimelineAllPhotosSlotRenderer(AbstractEPhotoActivity activity,
                                         GroupedPinchableSlotView slotView, SelectionManager selectionManager,
                                         int type) {
        super(activity, slotView, selectionManager, type, 65572);
        final boolean isDarkTheme = AsusThemeUtility.isDarkThemeEnable(activity);

        final Resources res = mActivity.getResources();

        kHeaderTextHorizontalMargin = AsusThemeUtility.getDimensionAttrInStyleHierarchy(mActivity, android.R.attr.listPreferredItemPaddingStart);
        kHeaderTextInterMinMargin = res.getDimensionPixelSize(R.dimen.timeline_header_text_inter_min_margin);
        kHeaderTextSize = res.getDimensionPixelSize(R.dimen.asusres_secondary_text_size);
        // Dark theme takes the theme's main foreground color; otherwise a fixed light-theme
        // secondary color is used.
        kTextColor = isDarkTheme
                ? AsusThemeUtility.getColorAttrInStyleHierarchy(activity, R.attr.themeMainForegroundColor)
                : activity.getColor(R.color.asusres_secondary_text_color_light);

        // The arrow is tinted with the theme's accent color and sized from the two dimensions set
        // below. Its width is also reserved when laying out the location text.
        mArrowIcon = new VectorResourceTexture(mActivity, R.drawable.gallery_forward,
                0,
                AsusThemeUtility.getColorAttrInStyleHierarchy(mActivity, android.R.attr.colorAccent),
                VectorResourceTexture.StretchMode.NONE);
        ((VectorResourceTexture) mArrowIcon).setTargetSize(
                res.getDimensionPixelSize(R.dimen.timeline_location_arrow_width),
                res.getDimensionPixelSize(R.dimen.timeline_location_arrow_height));
    }

    public void clearStringTextureCache() {
        mHeaderStringTextureList.clear();
    }

    private StringTexture getHeaderStringTexture(String key, float textWidth) {
        // Null or empty text yields no texture, which callers treat as nothing to draw.
        if (key == null || key.isEmpty()) {
            return null;
        }

        StringTexture texture = mHeaderStringTextureList.get(key);
        if (texture == null) {
            texture = StringTexture.newInstance(key, kHeaderTextSize, kTextColor, textWidth, false, false);
            mHeaderStringTextureList.put(key, texture);
        }
        return texture;
    }

    @Override
    public int renderHeader(GLCanvas canvas, int width, int height, TimelineAlbum.GroupInfo groupInfo, TimelineAlbum.GroupInfo lastGroupInfo, float alpha) {
        if (groupInfo == null) {
            return 0;
        }

        final String title = groupInfo.getDetailedName();
        // Compares with the previous group's title, using null when there is no previous group, so
        // a first header with a non-null title counts as changed.
        final boolean hasTitleChanged = !Objects.equals(title, lastGroupInfo == null ? null : lastGroupInfo.getDetailedName());
        if (hasTitleChanged) {
            // Changed text is drawn between save and restore, so the alpha set here does not carry
            // over to later drawing.
            canvas.save(1);
            canvas.setAlpha(Utils.anchorLinear(0.5f, 0.0f, 1 - alpha));
        }
        // The title is vertically centred and starts at the left margin. The Float.MAX_VALUE limit
        // leaves its width unbounded.
        mTmpPoint.set(kHeaderTextHorizontalMargin, height / 2);
        final StringTexture titleTexture = renderText(canvas, title, Float.MAX_VALUE, Texture.AnchorType.CENTER_LEFT, mTmpPoint, mTmpPoint);
        if (hasTitleChanged) canvas.restore();

        if (EPhotoUtils.isSupportLocationMapView()) {
            final String location = groupInfo.getLocationInfo();
            if (!TextUtils.isEmpty(location)) {
                final boolean hasLocationChanged = !Objects.equals(location, lastGroupInfo == null ? null : lastGroupInfo.getLocationInfo());
                if (hasLocationChanged) {
                    canvas.save(1);
                    canvas.setAlpha(Utils.anchorLinear(0.5f, 0.0f, 1 - alpha));
                }
                mTmpPoint.set(width - kHeaderTextHorizontalMargin, height / 2);
                // Places the arrow's right edge at the right margin, vertically centred, and
                // converts that point to the upper-left corner used for drawing.
                Texture.AnchorType.CENTER_RIGHT.asUpperLeft(mTmpPoint, mArrowIcon.getWidth(), mArrowIcon.getHeight(), mTmpPoint);
                mArrowIcon.draw(canvas, mTmpPoint.x, mTmpPoint.y);

                // The location text's right edge is placed at the arrow's left edge.
                mTmpPoint.set(width - kHeaderTextHorizontalMargin - mArrowIcon.getWidth(), height / 2);
                // Example width limit: width 1080, margin 48, title 300, gap 24 and arrow 36 give
                // 1080 - 96 - 300 - 24 - 36 = 624 px. The limit only takes effect the first time a
                // string's texture is built.
                renderText(canvas, location, width - kHeaderTextHorizontalMargin * 2 -
                                (titleTexture == null ? 0 : titleTexture.getWidth()) - kHeaderTextInterMinMargin - mArrowIcon.getWidth(),
                        Texture.AnchorType.CENTER_RIGHT, mTmpPoint, mTmpPoint);
                if (hasLocationChanged) canvas.restore();
            } else if (location == null) {
                mDataWindow.updateGroupLocations(groupInfo, new FutureListener<Boolean>() {
                    @Override
                    public void onFutureDone(Future<Boolean> future) {
                        if (future != null && future.get() != null && future.get()) {
                            mSlotView.invalidate();
                        }
                    }
                });
            }
        }

        // Returns 0 on every path.
        return 0;
    }

    private StringTexture renderText(GLCanvas canvas, String title, float textWidthLimit, Texture.AnchorType anchorType, Point rightFixedPoint, Point outLeftPoint) {
        // Returns null for empty text; in that case nothing is drawn and outLeftPoint is left
        // unchanged.
        final StringTexture titleTexture = title.isEmpty() ? null : getHeaderStringTexture(title, textWidthLimit);
        if (titleTexture != null) {
            anchorType.asUpperLeft(rightFixedPoint, titleTexture.getWidth(), titleTexture.getHeight(), outLeftPoint);
            titleTexture.draw(canvas, outLeftPoint.x, outLeftPoint.y);
        }
        return titleTexture;
    }

}
