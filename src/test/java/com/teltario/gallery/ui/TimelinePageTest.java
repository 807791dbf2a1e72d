/*
 * Writes one PNG per given date into a temporary Camera folder, with each file's modification time
 * set to its date, opens the activity, and taps the drawer's first row to reach all photos by
 * date, waiting until the page has loaded. The slot view is read from the page by reflection and
 * driven by two-finger gestures sent through the GL root view; one pinch variant draws a frame and
 * runs a check after half its moves. The test checks headers and rows per day at level 3, month
 * groups after two inward pinches, and a return to day grouping after a wide spread.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.util.TimeUnit;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

/** All photos by date: the timeline groups them by day or month under headers, and a pinch moves between its levels. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelinePageTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Noon local time on the given date, with seconds and milliseconds cleared; the month is the
     * zero-based Calendar constant.
     */
    private static long day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTimeInMillis();
    }

    private EPhotoActivity openTimeline(long... dates) throws Exception {
        Host.forgetPathObjects();
        File media = mTemp.newFolder("media");
        for (int i = 0; i < dates.length; i++) {
            File file = new File(media, "Camera/IMG_" + i + ".png");
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30 * i, 100, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The modification time carries the given date; the grouping checks below rely on it.
            file.setLastModified(dates[i]);
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, media.getPath());
        // Started with no extras, so the activity opens on its default page before the drawer is
        // used.
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class,
                new Intent(app, EPhotoActivity.class)).setup().get();
        Host.settle();
        // the drawer's photos row opens all photos by date
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawer_device_list);
        // Clicks row 0 using a view built by the drawer's adapter; the page this opens becomes the
        // top state.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        AlbumPage page = (AlbumPage) activity.getStateManager().getTopState();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for loading to finish, idling the host between 20 ms
        // sleeps.
        while (!page.isLoaded() && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.settle();
        assertEquals(dates.length, page.getItemCount());
        return activity;
    }

    private static GroupedPinchableSlotView timeline(EPhotoActivity activity) throws Exception {
        Field f = AlbumPage.class.getDeclaredField("mSlotView");
        f.setAccessible(true);
        // Cast to the grouped slot view; a plain slot view would fail here.
        return (GroupedPinchableSlotView) f.get(activity.getStateManager().getTopState());
    }

    /** Two fingers about the view's centre, moved from half-spread `from` to `to` in steps. */
    private static void pinch(View view, int from, int to) {
        pinch(view, from, to, null);
    }

    /** As pinch, with `halfway` run (and a frame drawn) after half of the steps. */
    private static void pinch(View view, int from, int to, Runnable halfway) {
        // One down time is shared by every event of the gesture; the pointer ids are 0 and 1, both
        // fingers.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, props, cx, cy, from));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, cx, cy, from));
        for (int step = 1; step <= 10; step++) {
            // Integer steps: from 180 to 60 the fifth move is at 120, which is where the halfway
            // check runs.
            int d = from + (to - from) * step / 10;
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, props, cx, cy, d));
            // Runs once, after the fifth move and before any finger lifts, so the check sees the
            // gesture in progress.
            if (step == 5 && halfway != null) {
                // both levels are drawn while the fingers move
                view.draw(new android.graphics.Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888)));
                halfway.run();
            }
        }
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, cx, cy, to));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, props, cx, cy, to));
        Host.settle();
    }

    private static MotionEvent event(long down, int action, int count, MotionEvent.PointerProperties[] props,
            float cx, float cy, int d) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 goes up-left and finger 1 down-right of the centre, each 0.6d across and d
            // down.
            coords[i].x = i == 0 ? cx - d * 0.6f : cx + d * 0.6f;
            coords[i].y = i == 0 ? cy - d : cy + d;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis() + 16, action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void photosAreGroupedByDateUnderHeadersAndPinchChangesTheGrouping() throws Exception {
        // two days of March (newest first on the wall) and one day of January
        EPhotoActivity activity = openTimeline(day(2026, Calendar.MARCH, 10), day(2026, Calendar.MARCH, 10),
                day(2026, Calendar.MARCH, 2), day(2026, Calendar.JANUARY, 5), day(2026, Calendar.JANUARY, 5));
        // The wall lists slots newest first: slots 0 and 1 are March 10, slot 2 is March 2, and
        // slots 3 and 4 are January 5.
        GroupedPinchableSlotView wall = timeline(activity);
        int header = activity.getResources().getDimensionPixelSize(R.dimen.timeline_header_height);

        assertEquals("All photos", activity.getTitle().toString());
        // the default level groups by day: three groups, each below its own header, each starting a row
        assertEquals(3, wall.getLevel());
        assertEquals(TimeUnit.DAY, wall.getGroupingCondition());
        Rect first = wall.getSlotRect(0);
        // The first group's header sits above its first row, so that row starts at least one
        // header down.
        assertTrue(first.top >= header);
        assertEquals(first.top, wall.getSlotRect(1).top);
        Rect secondDay = wall.getSlotRect(2);
        // A new day starts a new row at the left edge with its own header in between, so it lies
        // at least one header below the previous row.
        assertEquals(first.left, secondDay.left);
        assertTrue(secondDay.top >= first.bottom + header);
        Rect thirdDay = wall.getSlotRect(3);
        assertEquals(first.left, thirdDay.left);
        assertEquals(thirdDay.top, wall.getSlotRect(4).top);
        assertTrue(thirdDay.top >= secondDay.bottom + header);

        View root = activity.findViewById(R.id.gl_root_view);
        final GroupedPinchableSlotView wallView = wall;
        // The width at the day level, captured before pinching so the halfway check can compare
        // against it.
        final int dayWidth = first.width();
        // fingers together: more columns, and at the first levels months; on the way the slots
        // shrink from the level's size toward the next one's
        pinch(root, 180, 60, new Runnable() {
            @Override
            public void run() {
                int width = wallView.getSlotRect(0).width();
                assertTrue("width " + width, width < dayWidth && width > 0);
            }
        });
        // A second inward pinch; after the two pinches, the level must be 0 or 1 and the grouping
        // by month.
        pinch(root, 180, 60);
        assertTrue("level " + wall.getLevel(), wall.getLevel() <= 1);
        assertEquals(TimeUnit.MONTH, wall.getGroupingCondition());
        // March's three photos share a row under one header; January starts a new group
        Rect march = wall.getSlotRect(0);
        assertEquals(march.top, wall.getSlotRect(2).top);
        // January's group starts below March's row, with a header between them.
        assertTrue(wall.getSlotRect(3).top >= march.bottom + header);

        pinch(root, 60, 900);   // a wide spread stops at the timeline's last level, the fourth
        // Level 3 groups by day again, as it did at the start.
        assertEquals(3, wall.getLevel());
        assertEquals(TimeUnit.DAY, wall.getGroupingCondition());
    }
}
