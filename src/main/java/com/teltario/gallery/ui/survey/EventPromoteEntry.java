package com.teltario.gallery.ui.survey;

import com.teltario.gallery.data.Path;
import com.teltario.gallery.ui.ExploreSlidingWindow;

/**
 * Explore slot of a promotion card; the card's art is the renderer's, so it loads nothing.
 */
public class EventPromoteEntry extends ExploreSlidingWindow.ExploreEntry {
    private final int mPromotionType;

    public EventPromoteEntry(int promotionType) {
        mPromotionType = promotionType;
    }

    public int getPromotionType() {
        return mPromotionType;
    }

    @Override
    public ExploreSlidingWindow.Loader[] getBitmapLoaders() {
        return new ExploreSlidingWindow.Loader[0];
    }

    @Override
    public void freeContent() {
    }

    @Override
    public Path getPath() {
        return null;
    }
}
