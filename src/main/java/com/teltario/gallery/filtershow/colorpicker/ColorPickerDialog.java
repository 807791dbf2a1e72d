/*
 * A dialog that keeps a hue/saturation square and a value slider in step. It records the latest
 * colour picked as hue, saturation, value and alpha in mHsva. setColor(int) sets the starting
 * colour in both views, and setOldColor sets what Cancel returns. Each pick in either view reaches
 * the other view and this dialog through the listener wiring in the constructor.
 */
package com.teltario.gallery.filtershow.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.gallery.R;

/**
 * The custom colour of the photo editor's drawing tools: a hue/saturation square over a value
 * slider, the two kept in step; OK hands the colour (hue, saturation, value, alpha) to the
 * listener, Cancel hands back the old one.
 */
public class ColorPickerDialog extends AlertDialog implements ColorChangeListener {
    private final ColorChangeListener mListener;
    private final ColorHSRectView mHSView;
    private final ColorValueView mValueView;
    private final float[] mHsva = {0, 0, 1, 1};
    private final float[] mOldHsva = {0, 0, 1, 1};

    public ColorPickerDialog(Context context, ColorChangeListener listener) {
        super(context);
        mListener = listener;
        mHSView = new ColorHSRectView(context, null);
        mValueView = new ColorValueView(context, null);
        // Each view notifies the other so that both show the same colour, and notifies the dialog
        // so that mHsva always holds the latest pick.
        mHSView.addListener(mValueView);
        mHSView.addListener(this);
        mValueView.addListener(mHSView);
        mValueView.addListener(this);
        int size = context.getResources().getDimensionPixelSize(R.dimen.color_picker_square_size);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(mHSView, new LinearLayout.LayoutParams(size, size));
        // The slider is as wide as the square and twice the thumb size tall.
        content.addView(mValueView, new LinearLayout.LayoutParams(size,
                context.getResources().getDimensionPixelSize(R.dimen.color_value_view_thumb_size) * 2));
        setView(content);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener gets a copy, so later picks do not change the array it holds.
                mListener.setColor(mHsva.clone());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mOldHsva stays at {0, 0, 1, 1} (hue 0, saturation 0, value 1, opaque) unless
                // setOldColor was called.
                mListener.setColor(mOldHsva.clone());
            }
        });
    }

    public void setColor(int color) {
        toHsva(color, mHsva);
        // Each view gets its own copy, so neither can change mHsva directly.
        mHSView.setColor(mHsva.clone());
        mValueView.setColor(mHsva.clone());
    }

    public void setOldColor(int color) {
        toHsva(color, mOldHsva);
    }

    /** A colour picked in the square or on the slider. */
    @Override
    public void setColor(float[] hsva) {
        // The four values are copied into mHsva instead of keeping a reference to the caller's
        // array.
        System.arraycopy(hsva, 0, mHsva, 0, mHsva.length);
    }

    @Override
    public void addListener(ColorChangeListener listener) {
    }

    private static void toHsva(int color, float[] hsva) {
        Color.colorToHSV(color, hsva);
        // colorToHSV fills the first three slots; alpha is then scaled from 0–255 to 0–1, so 0x80
        // becomes 128/255 ≈ 0.502.
        hsva[3] = Color.alpha(color) / 255f;
    }
}
