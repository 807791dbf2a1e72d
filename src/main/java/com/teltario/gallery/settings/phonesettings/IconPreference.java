/*
 * A preference row that shows a drawable in its widget area, using a custom widget layout. The
 * drawable is kept in a field, so it can be set before or after the row is bound: setWidgetIcon
 * applies it at once if a view exists, and each bind applies it again.
 */
package com.teltario.gallery.settings.phonesettings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.teltario.gallery.R;

public class IconPreference extends Preference {

    private Drawable icon;
    private ImageView imageView;

    public IconPreference(Context context) {
        this(context, null);
    }

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_icon);
    }

    public void setWidgetIcon(Drawable drawable) {
        icon = drawable;
        // Before the first bind imageView is null, so only the field changes here and
        // onBindViewHolder applies the drawable later.
        if (imageView != null) {
            imageView.setImageDrawable(icon);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        imageView = (ImageView) holder.itemView.findViewById(R.id.image_view_widget);
        imageView.setImageDrawable(icon);
    }
}
