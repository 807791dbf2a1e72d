/*
 * A check box whose measured width is cut down to the intrinsic width of its button drawable, or
 * to zero when there is no drawable, while it keeps the height the parent class measured.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckBoxWithoutText extends CheckBox {

    public CheckBoxWithoutText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable drawable = getButtonDrawable();
        setMeasuredDimension(drawable != null ? drawable.getIntrinsicWidth() : 0, getMeasuredHeight());
    }
}
