package com.teltario.microfilm.edit;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text paint that carries one of the movie maker's fonts.
 */
public class MfPaint extends Paint {

    public MfPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
    }
}
