package com.teltario.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The photo wall's express bar: the floating menu picks the function it offers for the selected
 * photos (0 MicroFilm, 1 Collage, 2 ZenCircle), and show() brings the bar up.
 */
public class ExpressButtonView extends FrameLayout {
    private int mFunction;

    public ExpressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFunction(int function) {
        mFunction = function;
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
