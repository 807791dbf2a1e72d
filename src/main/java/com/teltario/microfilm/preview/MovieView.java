package com.teltario.microfilm.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The share screen's player of a saved movie: a video view that keeps the movie's own aspect
 * within the space it is given.
 */
public class MovieView extends VideoView {

    public MovieView(Context context) {
        super(context);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
