/*
 * CheckBoxPreference that replaces the default row view with its own preference_leftcheckbox
 * layout; all four constructors simply pass through to the superclass.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.gallery.R;

public class LeftCheckBoxPreference extends CheckBoxPreference {
    public LeftCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LeftCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LeftCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is built and then discarded; the row actually shown is a fresh
        // inflation of the custom layout, which the base class binds data into later.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the list adds the row itself and the parent only supplies
        // layout parameters.
        return inflater.inflate(R.layout.preference_leftcheckbox, parent, false);
    }
}
