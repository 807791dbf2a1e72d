/*
 * A badge made of an image and a text label, inflated from a layout. The setters only change
 * content. Which parts show is worked out in invalidate, which setVisibility(VISIBLE) calls before
 * it shows the badge, so callers set the content first and then make the badge visible.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;

public class MediaTypeIcon extends FrameLayout {

    private final ImageView imageView;
    private final TextView textView;

    public MediaTypeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.media_type_icon_layout, this);
        imageView = findViewById(R.id.media_type_icon_image);
        textView = findViewById(R.id.media_type_icon_text);
    }

    @Override
    public void invalidate() {
        // A part counts as present if the image has a drawable or the label has at least one
        // character; absent parts are set GONE, so they take up no space.
        boolean imageVisible = imageView.getDrawable() != null;
        boolean textVisible = textView.getText() != null && textView.getText().length() > 0;

        imageView.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
        textView.setVisibility(textVisible ? View.VISIBLE : View.GONE);
        if (!imageVisible && !textVisible) {
            setVisibility(View.INVISIBLE);
        }
        super.invalidate();
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only VISIBLE triggers the check; hiding the badge skips it.
        if (visibility == VISIBLE) {
            invalidate();
        }
        super.setVisibility(visibility);
    }
}
