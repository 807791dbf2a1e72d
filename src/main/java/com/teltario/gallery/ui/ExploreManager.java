/*
 * Chooses how each explore card is built and drawn from the type of its media set. The static
 * createEntry and isCorrectEntry map survey, edit-enhance and promotion albums to their own entry
 * classes, with a plain event entry for everything else. One instance owns one renderer per card
 * kind, built once in the constructor. getRenderer routes an entry to the matching renderer,
 * updateEntry fills the entry through that renderer, and layout passes the same bounds to all four
 * renderers.
 */
package com.teltario.gallery.ui;

import android.app.Activity;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.R;
import com.teltario.gallery.data.LocalEditEnhanceAlbum;
import com.teltario.gallery.data.LocalEventSurveyAlbum;
import com.teltario.gallery.data.LocalPromoteAlbum;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.ui.event.EventEntry;
import com.teltario.gallery.ui.survey.EventEditEnhancedEntry;
import com.teltario.gallery.ui.survey.EventEditEnhancedSlotRenderer;
import com.teltario.gallery.ui.survey.EventPromoteEntry;
import com.teltario.gallery.ui.survey.EventPromoteSlotRenderer;
import com.teltario.gallery.ui.survey.EventSurveyEntry;
import com.teltario.gallery.ui.survey.EventSurveySlotRenderer;
import com.teltario.gallery.util.AsusThemeUtility;

public class ExploreManager {
    private final EventsAlbumSetSlotRenderer mEventSlotRenderer;
    private final EventSurveySlotRenderer mEventSurveySlotRenderer;
    private final EventSurveySlotRenderer mEditEventSurveySlotRenderer;
    private final EventPromoteSlotRenderer mPromoteSmartPickerSlotRenderer;

    /**
     * The promotion card uses one of two drawables, picked by a theme check that is passed whether
     * the dark theme is off. All four renderers share the given placeholder colours.
     */
    public ExploreManager(Activity activity, EventsAlbumSetSlotRenderer.LabelSpec labelSpec, int placeholderColors) {
        mEventSlotRenderer = new EventsAlbumSetSlotRenderer(activity, labelSpec, placeholderColors);
        mEventSurveySlotRenderer = new EventSurveySlotRenderer(activity, placeholderColors);
        mEditEventSurveySlotRenderer = new EventEditEnhancedSlotRenderer(activity, placeholderColors, R.string.enhancement_moment_title);
        int drawable;
        if (AsusResUtils.shouldApplyRogTheme(activity, (!AsusThemeUtility.isDarkThemeEnable(activity)))){
            drawable = R.drawable.asus_gallery_smartpicker_promotion_card_rog;
        } else {
            drawable = R.drawable.asus_gallery_smartpicker_promotion_card;
        }
        mPromoteSmartPickerSlotRenderer = new EventPromoteSlotRenderer(activity,
                placeholderColors, R.string.smartpicker_promotion_title,
                R.string.smartpicker_promotion_subtitle, drawable);
    }

    /**
     * Maps an album type to a new entry, and any media set outside the three special album types
     * gets a plain EventEntry. isCorrectEntry tests the same types in the same order, so a reused
     * entry is kept only while its type still matches.
     */
    static ExploreSlidingWindow.ExploreEntry createEntry(MediaSet mediaSet) {
        if (mediaSet instanceof LocalEventSurveyAlbum) {
            return new EventSurveyEntry();
        } else if (mediaSet instanceof LocalEditEnhanceAlbum) {
            return new EventEditEnhancedEntry();
        } else if (mediaSet instanceof LocalPromoteAlbum) {
            return new EventPromoteEntry(((LocalPromoteAlbum)mediaSet).getPromotionType());
        }
        return new EventEntry();
    }

    /**
     * Lets callers decide whether an existing entry can be reused for this media set or must be
     * replaced through createEntry.
     */
    static boolean isCorrectEntry(MediaSet mediaSet, ExploreSlidingWindow.ExploreEntry entry) {
        if (mediaSet instanceof LocalEventSurveyAlbum) {
            return entry instanceof EventSurveyEntry;
        } else if (mediaSet instanceof LocalEditEnhanceAlbum) {
            return entry instanceof EventEditEnhancedEntry;
        } else if (mediaSet instanceof LocalPromoteAlbum) {
            return entry instanceof EventPromoteEntry;
        }
        return entry instanceof EventEntry;
    }

    public ExploreSlotRenderer.Renderer getRenderer(ExploreSlidingWindow.ExploreEntry entry) {
        // The edit-enhance test runs before the survey test, so an edit-enhance entry gets its own
        // renderer even if it would also pass the survey test.
        if (entry instanceof EventEditEnhancedEntry) {
            return mEditEventSurveySlotRenderer;
        } else if (entry instanceof EventSurveyEntry) {
            return mEventSurveySlotRenderer;
        }
        // Promotion entries go to the smart-picker renderer whatever their promotion type, and
        // every other entry falls back to the plain event renderer.
        if (entry instanceof EventPromoteEntry) {
            if (((EventPromoteEntry) entry).getPromotionType() != 0)
                return mPromoteSmartPickerSlotRenderer;
            else
                return mPromoteSmartPickerSlotRenderer;
        } else
            return mEventSlotRenderer;
    }

    public void updateEntry(ExploreSlidingWindow.ExploreEntry entry) {
        ExploreSlotRenderer.Renderer renderer = getRenderer(entry);
        // Delegates to the renderer getRenderer picks, so an entry is filled by the same renderer
        // that will draw it.
        renderer.updateEntry(entry);
    }

    public void layout(int l, int t, int r, int b) {
        // All four renderers get the same bounds, so whichever one getRenderer returns later
        // already has the current size.
        mEventSurveySlotRenderer.layout(l, t, r, b);
        mEditEventSurveySlotRenderer.layout(l, t, r, b);
        mPromoteSmartPickerSlotRenderer.layout(l, t, r, b);
        mEventSlotRenderer.layout(l, t, r, b);
    }

    public enum ExploreEvent {
        NONE,
        PICK_ALBUM,
        SURVEY_SAVE,
        SURVEY_NO,
        SURVEY_CANCEL,
        SURVEY_BROWSE,
        EVENT_RENAME,
        EVENT_CONNECT,
        EVENT_CANCEL,
        EDIT_ENHANCE_SAVE,
        EDIT_ENHANCE_NO,
        EDIT_ENHANCE_CANCEL,
        EDIT_ENHANCE_BROWSE,
        PROMOTE_SMART_PICKER,
        PROMOTE_CANCEL
    }
}
