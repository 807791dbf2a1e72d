/*
 * Re-exports the RangeSeekBar styleable array from the generated R class, and the index of each of
 * its attributes, as constants under shorter names. The values are assigned by the Android
 * resource build.
 */
package res;

import com.android.videotrimview.R;

/** The range seek bar's styleable and its attribute indices, by the names RangeSeekBar reads them with. */
public final class RangeSeekBarStyleable {
    /**
     * Passed to obtainStyledAttributes. The TypedArray it returns lists the attributes in this
     * array's order. ATTRS refers to the same array object as R.styleable.RangeSeekBar, not to a
     * copy.
     */
    public static final int[] ATTRS = R.styleable.RangeSeekBar;
    /**
     * Each index here is a position in ATTRS and means something only on a TypedArray obtained
     * with ATTRS. A TypedArray getter given one of these indices returns its fallback argument
     * when the layout doesn't set that attribute.
     */
    public static final int ABSOLUTE_MAX = R.styleable.RangeSeekBar_rsb_absolute_max;
    public static final int ABSOLUTE_MIN = R.styleable.RangeSeekBar_rsb_absolute_min;
    public static final int ACTIVE_TICK_COLOR = R.styleable.RangeSeekBar_rsb_active_tick_color;
    public static final int BAR_COLOR = R.styleable.RangeSeekBar_rsb_bar_color;
    public static final int DEFAULT_VALUE = R.styleable.RangeSeekBar_rsb_default_value;
    public static final int FIXED_DISTANCE = R.styleable.RangeSeekBar_rsb_fixed_distance;
    public static final int INACTIVE_TICK_COLOR = R.styleable.RangeSeekBar_rsb_inactive_tick_color;
    public static final int MAX_PRESSED_COLOR = R.styleable.RangeSeekBar_rsb_max_pressed_color;
    public static final int MAX_PRESSED_DRAWABLE = R.styleable.RangeSeekBar_rsb_max_pressed_drawable;
    public static final int MAX_THUMB_COLOR = R.styleable.RangeSeekBar_rsb_max_thumb_color;
    public static final int MAX_THUMB_DRAWABLE = R.styleable.RangeSeekBar_rsb_max_thumb_drawable;
    public static final int MAX_VALUE = R.styleable.RangeSeekBar_rsb_max_value;
    public static final int MIN_GAP = R.styleable.RangeSeekBar_rsb_min_gap;
    public static final int MIN_PRESSED_COLOR = R.styleable.RangeSeekBar_rsb_min_pressed_color;
    public static final int MIN_PRESSED_DRAWABLE = R.styleable.RangeSeekBar_rsb_min_pressed_drawable;
    public static final int MIN_THUMB_COLOR = R.styleable.RangeSeekBar_rsb_min_thumb_color;
    public static final int MIN_THUMB_DRAWABLE = R.styleable.RangeSeekBar_rsb_min_thumb_drawable;
    public static final int MIN_VALUE = R.styleable.RangeSeekBar_rsb_min_value;
    public static final int SEEK_ENABLED = R.styleable.RangeSeekBar_rsb_seek_enabled;
    public static final int SEEK_PRESSED_COLOR = R.styleable.RangeSeekBar_rsb_seek_pressed_color;
    public static final int SEEK_PRESSED_DRAWABLE = R.styleable.RangeSeekBar_rsb_seek_pressed_drawable;
    public static final int SEEK_THUMB_COLOR = R.styleable.RangeSeekBar_rsb_seek_thumb_color;
    public static final int SEEK_THUMB_DRAWABLE = R.styleable.RangeSeekBar_rsb_seek_thumb_drawable;
    public static final int STEPS = R.styleable.RangeSeekBar_rsb_steps;
    public static final int TRACK_STROKE_COLOR = R.styleable.RangeSeekBar_rsb_track_stroke_color;
    public static final int TRACK_STROKE_WIDTH = R.styleable.RangeSeekBar_rsb_track_stroke_width;
    public static final int VALUE_TYPE = R.styleable.RangeSeekBar_rsb_value_type;

    /**
     * Private, so the class can't be instantiated from outside; it exists only to hold these
     * constants.
     */
    private RangeSeekBarStyleable() {
    }
}
