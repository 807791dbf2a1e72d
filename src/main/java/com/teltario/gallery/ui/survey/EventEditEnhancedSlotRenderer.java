/*
 * Draws an edited-and-enhanced survey card exactly as the parent survey card, then puts a fixed
 * title on top of it. Any tap on the card maps to EDIT_ENHANCE_BROWSE.
 */
package com.teltario.gallery.ui.survey;

import android.content.Context;
import android.graphics.Point;

import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.ui.ExploreManager;

/**
 * The survey card of an edited-and-enhanced moment, with its title over the thumbnail.
 */
public class EventEditEnhancedSlotRenderer extends EventSurveySlotRenderer {
    private final StringTexture mTitle;

    public EventEditEnhancedSlotRenderer(Context context, int placeholderColor, int titleResId) {
        super(context, placeholderColor);
        // The text size is 16 times the display density, so 32 pixels at density 2, and the colour
        // is opaque white.
        mTitle = StringTexture.newInstance(context.getString(titleResId),
                16 * context.getResources().getDisplayMetrics().density, 0xffffffff);
    }

    @Override
    public int renderSlot(EventSurveyEntry entry, GLCanvas canvas, int x, int y, int rowWidth, int height) {
        super.renderSlot(entry, canvas, x, y, rowWidth, height);
        // The title is drawn after the parent's thumbnail or placeholder, so it lies over them at
        // the card's top-left corner.
        mTitle.draw(canvas, x, y);
        return 0;
    }

    @Override
    public ExploreManager.ExploreEvent getEventByPosition(EventSurveyEntry entry, Point point) {
        // The touch point is ignored, so any place on the card gives this event.
        return ExploreManager.ExploreEvent.EDIT_ENHANCE_BROWSE;
    }
}
