package com.teltario.gallery.enhancement;

import android.graphics.Bitmap;

/** One automatic enhancement of a photo: what it does to a bitmap and the values it applies. */
public interface Enhancer {
    Bitmap enhance(Bitmap original);

    /** The saturation values the survey records; null for the corrections that have none. */
    EnhanceUtils.EnhancedValues getEnhancedValues();
}
