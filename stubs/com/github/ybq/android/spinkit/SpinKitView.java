// Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit), which the registry doesn't
// serve: the spinner of the face-grouping progress (smart_group_scroll_view). A plain indeterminate
// ProgressBar; SpinKit's styles and colours are not drawn.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
