// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsVideoClip extends NvsClip {
    public static final int IMAGE_MOTION_MODE_LETTER_BOX_ZOOMIN = 1;

    private int mImageMotionMode;
    final List<String> mFx = new ArrayList<>();

    NvsVideoClip(String filePath, long fileDuration) {
        super(filePath, fileDuration);
    }

    public void setImageMotionMode(int mode) {
        mImageMotionMode = mode;
    }

    public int getImageMotionMode() {
        return mImageMotionMode;
    }

    public boolean removeAllFx() {
        mFx.clear();
        return true;
    }

    public int getFxCount() {
        return mFx.size();
    }

    /** The builtin effects the stand-in knows: "Cartoon". */
    public Object appendBuiltinFx(String fxName) {
        if (!"Cartoon".equals(fxName)) {
            return null;
        }
        mFx.add(fxName);
        return fxName;
    }

    /** Only an installed package can be applied. */
    public Object appendPackagedFx(String fxPackageId) {
        NvsStreamingContext context = NvsStreamingContext.getInstance();
        if (context == null || !context.getAssetPackageManager().isInstalled(fxPackageId)) {
            return null;
        }
        mFx.add(fxPackageId);
        return fxPackageId;
    }
}
