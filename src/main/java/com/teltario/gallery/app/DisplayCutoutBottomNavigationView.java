/*
 * A bottom navigation view that stores the system window insets, pads its left and right edges by
 * them, and shifts itself up by the bottom inset after each layout.
 */
package com.teltario.gallery.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

public class DisplayCutoutBottomNavigationView
        extends com.google.android.material.bottomnavigation.BottomNavigationView {

    private Rect systemInsets = new Rect();

    public DisplayCutoutBottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayCutoutBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(v, insets));
    }

    private WindowInsets onApplyInsets(View v, WindowInsets insets) {
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        int top = insets.getSystemWindowInsetTop();
        int bottom = insets.getSystemWindowInsetBottom();
        systemInsets.set(left, top, right, bottom);

        // New insets change the offset and padding, so a layout is requested unless one is already
        // in progress.
        if (!isInLayout()) {
            requestLayout();
        }
        return insets;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is reset from the stored insets on every draw, and top and bottom padding are
        // always zero.
        setPadding(systemInsets.left, 0, systemInsets.right, 0);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        offsetTopAndBottom(-systemInsets.bottom);
    }
}
