/*
 * Draws one event entry at the given position: the loaded cover stretched to the row width and
 * slot height, or the placeholder colour while there is none. The label texture, when present, is
 * then drawn at the left margin, flush with the slot's bottom.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Point;

import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.ui.event.EventEntry;

/**
 * Draws an event: its cover over the slot's width, a placeholder colour while it loads, and its
 * label at the foot.
 */
public class EventsAlbumSetSlotRenderer implements ExploreSlotRenderer.Renderer<EventEntry> {

    /** Where the label sits in the slot. */
    public static class LabelSpec {
        public int labelBackgroundHeight;
        public int leftMargin;
    }

    private final LabelSpec mLabelSpec;
    private final int mPlaceholderColor;

    public EventsAlbumSetSlotRenderer(Context context, LabelSpec labelSpec, int placeholderColor) {
        mLabelSpec = labelSpec;
        mPlaceholderColor = placeholderColor;
    }

    @Override
    public int renderSlot(EventEntry entry, GLCanvas canvas, int x, int y, int rowWidth, int height) {
        if (entry.content != null) {
            entry.content.draw(canvas, x, y, rowWidth, height);
        } else {
            canvas.fillRect(x, y, rowWidth, height, mPlaceholderColor);
        }
        if (entry.labelTexture != null) {
            // The label's bottom edge meets the slot's bottom: a 40 px label in a slot at y 100
            // with height 300 is drawn at y 360.
            entry.labelTexture.draw(canvas, x + mLabelSpec.leftMargin,
                    y + height - entry.labelTexture.getHeight());
        }
        return 0;
    }

    @Override
    public int getSlotHeight(EventEntry entry) {
        return -1;
    }

    @Override
    public ExploreManager.ExploreEvent getEventByPosition(EventEntry entry, Point point) {
        // Every point in the slot gives PICK_ALBUM, so the whole slot acts as one target.
        return ExploreManager.ExploreEvent.PICK_ALBUM;
    }

    @Override
    public void updateEntry(EventEntry entry) {
    }

    public void layout(int left, int top, int right, int bottom) {
    }
}
