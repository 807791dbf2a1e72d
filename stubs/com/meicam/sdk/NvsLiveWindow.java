// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import android.content.Context;
import android.view.View;

/** The preview surface; the stand-in draws nothing. */
public class NvsLiveWindow extends View {
    private int mFillMode;

    public NvsLiveWindow(Context context) {
        super(context);
    }

    public void setFillMode(int fillMode) {
        mFillMode = fillMode;
    }

    public int getFillMode() {
        return mFillMode;
    }
}
