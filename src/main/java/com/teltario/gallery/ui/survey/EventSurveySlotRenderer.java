/*
 * layout stores the card's width, and both the slot height and the entry's rect follow from it at
 * a 4:3 ratio. renderSlot draws the entry's origin content stretched over the given area, or fills
 * that area with the placeholder colour until the content has loaded.
 */
package com.teltario.gallery.ui.survey;

import android.content.Context;
import android.graphics.Point;

import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.ui.ExploreManager;
import com.teltario.gallery.ui.ExploreSlotRenderer;

/**
 * Draws a survey card: the item's thumbnail over the card's width (placeholder colour while it
 * loads); a tap browses it.
 */
public class EventSurveySlotRenderer implements ExploreSlotRenderer.Renderer<EventSurveyEntry> {
    protected final int mPlaceholderColor;
    protected int mWidth;

    public EventSurveySlotRenderer(Context context, int placeholderColor) {
        mPlaceholderColor = placeholderColor;
    }

    @Override
    public int renderSlot(EventSurveyEntry entry, GLCanvas canvas, int x, int y, int rowWidth, int height) {
        // contentOrigin stays null until the thumbnail loader has prepared it, so the placeholder
        // fill shows during loading.
        if (entry.contentOrigin != null) {
            entry.contentOrigin.draw(canvas, x, y, rowWidth, height);
        } else {
            canvas.fillRect(x, y, rowWidth, height, mPlaceholderColor);
        }
        return 0;
    }

    @Override
    public int getSlotHeight(EventSurveyEntry entry) {
        // Integer math: a width of 400 gives 300, and 401 also gives 300. Before layout runs, the
        // width is 0, so the height is 0.
        return mWidth * 3 / 4;
    }

    @Override
    public ExploreManager.ExploreEvent getEventByPosition(EventSurveyEntry entry, Point point) {
        // The touch point is not looked at; the whole card browses.
        return ExploreManager.ExploreEvent.SURVEY_BROWSE;
    }

    @Override
    public void updateEntry(EventSurveyEntry entry) {
        // The rect is rebuilt from the current width on each update, so an entry bound before
        // layout gets an empty rect.
        entry.rect = new android.graphics.Rect(0, 0, mWidth, mWidth * 3 / 4);
    }

    public void layout(int left, int top, int right, int bottom) {
        mWidth = right - left;
    }
}
