/*
 * Writes small JPEGs into a temporary Camera folder, prepares the host on it, and opens the
 * activity directly on the album page for that folder, waiting until the page has loaded.
 * Two-finger gestures are sent through the GL root view as a finger down, a second finger down,
 * ten moves and both ups, after which the host settles. The tests read the page's slot view by
 * reflection and check its level, its slot geometry and the level saved in the photo_wall_setting
 * preferences, including a separate level when the easy-launcher system setting is on.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaSet;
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

/** The album page's photo wall: a pinch changes its column level, which is kept for next time. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWallPinchTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Kept after opening so that a test can pause and resume the same activity.
     */
    private org.robolectric.android.controller.ActivityController<EPhotoActivity> mController;

    private EPhotoActivity openCameraAlbum(int photos) throws Exception {
        Host.forgetPathObjects();
        File media = mTemp.newFolder("media");
        for (int i = 0; i < photos; i++) {
            File file = new File(media, "Camera/IMG_" + i + ".jpg");
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // Each photo gets its own red component, 20 times its index: 0 to 120 for seven
            // photos.
            bitmap.eraseColor(Color.rgb(20 * i, 100, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, media.getPath());
        MediaSet all = ((EPhotoApp) app).getDataManager().getMediaSet("/local/all");
        // Reloaded before its sub sets are read; the only folder written is Camera, so sub set 0
        // is expected to be its album.
        all.reload();
        // media-path names the set to show, and action_target_state names the page class the
        // activity should start on.
        Intent intent = new Intent(app, EPhotoActivity.class)
                .putExtra("media-path", all.getSubMediaSet(0).getPath().toString())
                .putExtra("action_target_state", AlbumPage.class.getName());
        mController = Robolectric.buildActivity(EPhotoActivity.class, intent).setup();
        EPhotoActivity activity = mController.get();
        AlbumPage page = (AlbumPage) activity.getStateManager().getTopState();
        // Waits at most five seconds for the page to load, idling the host between 20 ms sleeps,
        // then settles; the count check fails if loading did not finish.
        long end = System.currentTimeMillis() + 5000;
        while (!page.isLoaded() && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.settle();
        assertEquals(photos, page.getItemCount());
        return activity;
    }

    private static PinchableSlotView wall(EPhotoActivity activity) throws Exception {
        // The slot view is a private field of the page and is read by reflection; the cast fails
        // if the page holds another kind of slot view.
        Field f = AlbumPage.class.getDeclaredField("mSlotView");
        f.setAccessible(true);
        return (PinchableSlotView) f.get(activity.getStateManager().getTopState());
    }

    /** Two fingers about the view's centre, moved from half-spread `from` to `to` in steps. */
    private static void pinch(View view, int from, int to) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, props, cx, cy, from));
        // Pointer index 1 is shifted into the action's index bits, so the second finger is the one
        // going down.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, cx, cy, from));
        for (int step = 1; step <= 10; step++) {
            // Integer steps from the start spread to the end: from 90 to 180 the first move is at
            // 99 and the tenth at 180.
            int d = from + (to - from) * step / 10;
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, props, cx, cy, d));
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
            // Finger 0 sits up-left and finger 1 down-right of the centre, 0.6d across and d down,
            // so their distance is about 2.33d: 210 pixels for a d of 90.
            coords[i].x = i == 0 ? cx - d * 0.6f : cx + d * 0.6f;
            coords[i].y = i == 0 ? cy - d : cy + d;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event time is 16 ms past now; the trailing arguments set meta and button state to 0,
        // both precisions to 1, and device, edge flags, source and flags to 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis() + 16, action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchChangesTheColumnLevelAndKeepsIt() throws Exception {
        EPhotoActivity activity = openCameraAlbum(7);
        PinchableSlotView wall = wall(activity);
        View root = activity.findViewById(R.id.gl_root_view);
        // the default level in portrait: three columns, the fourth photo starts the second row
        assertEquals(3, wall.getLevel());
        android.graphics.Rect first = wall.getSlotRect(0);
        assertEquals(first.top, wall.getSlotRect(2).top);
        assertTrue(wall.getSlotRect(3).top > first.top);

        pinch(root, 90, 180);   // fingers apart: larger slots, fewer columns
        int spread = wall.getLevel();
        assertTrue("level " + spread, spread > 3);
        assertTrue(wall.getSlotRect(0).width() > first.width());
        // The new level is stored under "level"; the -1 default makes a missing value fail.
        assertEquals(spread, activity.getSharedPreferences("photo_wall_setting", Context.MODE_PRIVATE)
                .getInt("level", -1));

        pinch(root, 180, 80);   // fingers together: smaller slots, more columns
        assertTrue(wall.getLevel() < spread);
        assertEquals(wall.getLevel(), activity.getSharedPreferences("photo_wall_setting",
                Context.MODE_PRIVATE).getInt("level", -1));

        pinch(root, 60, 600);   // a wide spread stops at the last level, one or two columns
        assertEquals(5, wall.getLevel());
    }

    @Test
    public void easyLauncherKeepsALevelOfItsOwn() throws Exception {
        EPhotoActivity activity = openCameraAlbum(3);
        PinchableSlotView wall = wall(activity);
        assertEquals(3, wall.getLevel());
        // with the easy launcher on, the page coming back reads the easy mode's level (default 4)
        android.provider.Settings.System.putInt(activity.getContentResolver(), "asus_easy_launcher", 1);
        // Pausing and resuming makes the page come back and read its level again.
        mController.pause().resume();
        Host.settle();
        assertEquals(4, wall.getLevel());
        // The normal level stays 3; because the default is also 3, an absent value passes too.
        assertEquals(3, activity.getSharedPreferences("photo_wall_setting", Context.MODE_PRIVATE)
                .getInt("level", 3));
    }
}
