package res;

import com.android.videotrimview.R;

/** The range seek bar's dimensions, by the names RangeSeekBar reads them with. */
public final class DimenRes {
    public static final int THUMB_HEIGHT = R.dimen.rsb_thumb_height;
    public static final int THUMB_WIDTH = R.dimen.rsb_thumb_width;
    public static final int THUMB_TOUCH_RANGE = R.dimen.rsb_thumb_touch_range;

    private DimenRes() {
    }
}
