package com.teltario.gallery.filtershow.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The base of the photo editor's level seek bars (a SeekBar that draws its own track). */
public abstract class AbstractSeekBar extends SeekBar {
    public AbstractSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
