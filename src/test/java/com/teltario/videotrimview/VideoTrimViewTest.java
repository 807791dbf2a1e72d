/*
 * Measures and lays out the trim view 1080 pixels wide, sets a range over 0–1000 on its range seek
 * bar through chained setters closed by apply(), and checks what the range listener last received,
 * where the seek thumb is held, and that a range set before layout is still selected after it.
 */
package com.teltario.videotrimview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The trim bar: a range over the clip in per-mille, reported to the editor, and the seek thumb inside it. */
@RunWith(com.teltario.host.ProgramTestRunner.class)
public class VideoTrimViewTest {

    @Test
    public void rangeIsReportedAndTheSeekThumbStopsAtItsEnd() {
        VideoTrimView view = new VideoTrimView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        List<String> ranges = new ArrayList<>();
        // Each valueChanged call is kept as "min-max" text; only the last entry is asserted, so
        // any calls made while the setters run do not affect the result.
        view.setOnRangeSeekbarChangeListener(new VideoTrimView.OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                ranges.add(minValue + "-" + maxValue);
            }

            @Override
            public void onStartTrackingTouch() {
            }

            @Override
            public void onStopTrackingTouch() {
            }
        });

        view.getRangeSeekBar().setMaxValue(1000f).setGap(1f).setMinStartValue(250).setMaxStartValue(750).apply();
        // String concatenation prints the Numbers as they are, so this passes only if they arrive
        // as integral values; a Float would print as 250.0.
        assertEquals("250-750", ranges.get(ranges.size() - 1));

        view.setSeekProgress(500);
        assertFalse(view.isSeekThumbOutOfRange());
        // 900 is past the selected max of 750, so the thumb is held at 750 and counts both as out
        // of range and as arrived at the end.
        view.setSeekProgress(900);
        assertEquals(750, view.getRangeSeekBar().getSeekProgress());
        assertTrue(view.isSeekThumbOutOfRange());
        assertTrue(view.isSeekThumbArriveEnd());
    }

    @Test
    public void theRangeStaysWhenTheBarIsLaidOutAgain() {
        VideoTrimView view = new VideoTrimView(RuntimeEnvironment.getApplication());
        RangeSeekBar bar = view.getRangeSeekBar();
        // The gap, 500, equals the range's width, 750 − 250, and the range is set before the view
        // has been measured.
        bar.setMaxValue(1000f).setGap(500f).setMinStartValue(250).setMaxStartValue(750).apply();
        // the trim screen sets the range, then the bar is laid out, which applies it again
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        assertEquals(250L, bar.getSelectedMinValue());
        assertEquals(750L, bar.getSelectedMaxValue());
    }
}
