/*
 * A ConstraintLayout whose background is a PointerDrawable, built from dimension and color
 * resources for the corner radius, border width, pointer width and height, fill color and border
 * color. Each invalidate first asks the drawable to rebuild its path, so the shape is worked out
 * again before the redraw is requested.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.teltario.gallery.R;

public class PointerDialog extends ConstraintLayout {
    private final PointerDrawable pointerDrawable;
    private int anchorX = Integer.MIN_VALUE;
    private int anchorY = Integer.MIN_VALUE;
    private Runnable pendingAction = null;

    public PointerDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();
        pointerDrawable = new PointerDrawable(
                resources.getDimensionPixelSize(R.dimen.pointerDialogRoundRadius),
                resources.getDimensionPixelSize(R.dimen.pointerDialogBorderWidth),
                resources.getDimensionPixelSize(R.dimen.pointerDialogPointerWidth),
                resources.getDimensionPixelSize(R.dimen.pointerDialogPointerHeight),
                resources.getColor(R.color.pointerDialogBackground, context.getTheme()),
                resources.getColor(R.color.pointerDialogBorder, context.getTheme())
        );
        setBackground(pointerDrawable);
    }

    @Override
    public void invalidate() {
        // The path is updated before super.invalidate, so the next draw uses the new shape.
        pointerDrawable.updatePath();

        super.invalidate();
    }
}
