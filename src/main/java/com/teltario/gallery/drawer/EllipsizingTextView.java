package com.teltario.gallery.drawer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** The account line of the drawer's cloud rows: text longer than its lines ends in an ellipsis. */
public class EllipsizingTextView extends TextView {
    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
