/*
 * Runs the gallery's launcher activity against a temporary media folder holding two Camera JPEGs
 * and one Download JPEG. It covers the album list, opening an album and a photo, long-press
 * selection with share and delete, starting straight into an album, video playback, sending
 * selected photos to another program, the multi-select picker and the storage permission screen.
 * Tests prepare the host before building the activity, then drive it with synthetic touches on the
 * GL root view and with menu clicks. They poll the pages' isLoaded flags before reading counts or
 * names.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The launcher as a user meets it: the albums, an album's grid, selection, the permission. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EPhotoActivityTest {
    /**
     * JUnit creates and deletes this folder around every test, so each test's media tree starts
     * from the three JPEGs written in setUp.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mMedia;

    @Before
    public void setUp() throws Exception {
        Host.forgetPathObjects();
        mMedia = mTemp.newFolder("media");
        // Two photos in Camera and one in Download give two albums sized 2 and 1, the counts that
        // launcherShowsTheDeviceAlbums checks.
        Host.writeJpeg(new File(mMedia, "Camera/IMG_1.jpg"), Color.RED);
        Host.writeJpeg(new File(mMedia, "Camera/IMG_2.jpg"), Color.GREEN);
        Host.writeJpeg(new File(mMedia, "Download/pic.jpg"), Color.BLUE);
    }

    /**
     * Host.prepare has to run with the media folder's path before the activity is built. The top
     * state right after setup is taken as the album set page, and this method waits up to 5000 ms
     * for that page to report loaded.
     */
    private EPhotoActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, mMedia.getPath());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        final AlbumSetPage page = (AlbumSetPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isLoaded();
            }
        });
        return activity;
    }

    private static View glRoot(EPhotoActivity activity) {
        return activity.findViewById(R.id.gl_root_view);
    }

    /**
     * Sends a down and an up event at (x, y) that share one down time, so the view sees one
     * gesture. A positive holdMs runs the main looper forward by that much between them, which is
     * how the selection tests make a 1000 ms long press. Host.settle runs afterwards so the tap's
     * effects are in place on return.
     */
    private static void tap(View view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /** The first slot of a grid whose columns start at the left edge, below the virtual album row when it shows. */
    private static void tapFirstSlot(EPhotoActivity activity, int columns, long holdMs) {
        // Slots are taken as square, the root width divided by the column count. For example, a
        // 1080-pixel-wide root with 2 columns gives 540-pixel slots, so the tap lands at (270, top
        // + 270).
        View root = glRoot(activity);
        float size = root.getWidth() / (float) columns;
        View row = activity.findViewById(R.id.virtual_album);
        // The offset is read from the activity's virtual album scroll view, but only when the row
        // view exists and is VISIBLE; otherwise the grid is taken to start at y 0.
        float top = row != null && row.getVisibility() == View.VISIBLE
                ? activity.getVirtualAlbumScrollView().getHeight() : 0;
        tap(root, size / 2, top + size / 2, holdMs);
    }

    @Test
    public void launcherShowsTheDeviceAlbums() {
        EPhotoActivity activity = start();
        AlbumSetPage page = (AlbumSetPage) activity.getStateManager().getTopState();
        assertTrue(page.isLoaded());
        assertEquals("Albums", activity.getTitle().toString());
        assertEquals(2, page.getAlbumCount());
        // The album order is not fixed, so Camera's index is found first and Download is the other
        // of the two, 1 - camera.
        int camera = "Camera".equals(page.getAlbumName(0)) ? 0 : 1;
        assertEquals("Camera", page.getAlbumName(camera));
        assertEquals(2, page.getAlbumItemCount(camera));
        assertEquals("Download", page.getAlbumName(1 - camera));
    }

    @Test
    public void tapOpensTheAlbumAndBackReturns() {
        EPhotoActivity activity = start();
        AlbumSetPage albums = (AlbumSetPage) activity.getStateManager().getTopState();
        String first = albums.getAlbumName(0);
        // The album set grid is tapped as 2 columns and the album grid as 4. The first slot opens
        // album 0, whose item count and name the album page must match.
        tapFirstSlot(activity, 2, 0);
        AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        assertEquals(albums.getAlbumItemCount(0), album.getItemCount());
        assertEquals(first, activity.getTitle().toString());

        tapFirstSlot(activity, 4, 0);
        assertTrue(activity.getStateManager().getTopState() instanceof PhotoPage);

        // Two presses leave the photo page and the album page. A third, on the album set as the
        // last state, finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.getStateManager().getTopState() instanceof AlbumSetPage);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longTapSelectsAndDeleteRemovesTheItem() {
        EPhotoActivity activity = start();
        AlbumSetPage albums = (AlbumSetPage) activity.getStateManager().getTopState();
        // This is album 0's count, read from the album set before it is opened. After one item is
        // deleted, the album must reach before - 1.
        int before = albums.getAlbumItemCount(0);
        tapFirstSlot(activity, 2, 0);
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        // Held for 1000 ms, the tap becomes a long press that enters selection mode with exactly
        // the first item selected.
        tapFirstSlot(activity, 4, 1000);
        assertTrue(album.getSelectionManager().inSelectionMode());
        assertEquals(1, album.getSelectionManager().getSelectedCount());

        // Share starts a chooser. Its wrapped EXTRA_INTENT is an ACTION_SEND that carries the
        // selected item as EXTRA_STREAM.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks first, and the positive button confirms. The test then polls until the
        // album's count drops by one, after which selection mode must have ended.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final int after = before - 1;
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.getItemCount() == after;
            }
        });

        assertFalse(album.getSelectionManager().inSelectionMode());
        assertEquals(after, album.getItemCount());

    }

    @Test
    public void callersNameThePageToOpen() {
        // The data manager is reached here without any activity. The /local/all set is reloaded so
        // its sub-sets can be searched by name for Camera, whose path goes into the intent.
        Host.prepare(RuntimeEnvironment.getApplication(), mMedia.getPath());
        com.teltario.gallery.data.MediaSet all = ((com.teltario.gallery.app.EPhotoApp) RuntimeEnvironment.getApplication())
                .getDataManager().getMediaSet("/local/all");
        all.reload();
        com.teltario.gallery.data.MediaSet camera = null;
        for (int i = 0; i < all.getSubMediaSetCount(); i++) {
            if ("Camera".equals(all.getSubMediaSet(i).getName())) camera = all.getSubMediaSet(i);
        }
        // The media-path and action_target_state extras name the set and the page class. The
        // activity then opens AlbumPage directly as its only state, showing Camera's 2 items.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPhotoActivity.class)
                .putExtra("media-path", camera.getPath().toString())
                .putExtra("action_target_state", AlbumPage.class.getName());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        assertEquals(1, activity.getStateManager().getStateCount());
        assertEquals(2, album.getItemCount());
    }

    @Test
    public void videoPlaysInMovieActivityAndMenuOpensSettings() throws Exception {
        // A small file named clip.mp4 under Movies/ is what the videos row later lists as its one
        // album, named Movies.
        File video = new File(mMedia, "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        EPhotoActivity activity = start();
        // Settings opens a separate activity, checked only by the class name in the started
        // intent.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.gallery.settings.padsettings.SettingActivity",
                settings.getComponent().getClassName());

        // the drawer's videos row shows the albums of the videos
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawer_device_list);
        // Row 1 of the drawer's device list is the videos row. Clicking it puts an album set page
        // of video albums on top.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        final AlbumSetPage videos = (AlbumSetPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return videos.isLoaded();
            }
        });
        assertEquals(1, videos.getAlbumCount());
        assertEquals("Movies", videos.getAlbumName(0));
        // With one album, the first slot of the 2-column set grid opens Movies, and the first slot
        // of the 4-column album grid opens the clip's page.
        tapFirstSlot(activity, 2, 0);
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        tapFirstSlot(activity, 4, 0);
        // A further tap at (100, 100) on the clip's page starts playback. It leaves the gallery as
        // an ACTION_VIEW intent to the movie activity with a video/ type.
        tap(glRoot(activity), 100, 100, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.gallery.app.MovieActivity", play.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getType().startsWith("video/"));
    }

    @Test
    public void selectedPhotosGoToMicroFilmOrTheDialogSaysItIsMissing() {
        EPhotoActivity activity = start();
        tapFirstSlot(activity, 2, 0);
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        tapFirstSlot(activity, 4, 1000);
        // the host has installed the other programs: MicroFilm's movie maker gets the photo
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_microfilm));
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, movie.getAction());
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", movie.getComponent().getClassName());
        assertEquals("image/*", movie.getType());
        assertEquals(1, movie.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Once the receiving package is removed from the package manager, the same menu item shows
        // a dialog titled app_not_supported_title.
        shadowOf(activity.getPackageManager()).removePackage("com.teltario.microfilm");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_microfilm));
        AlertDialog notThere = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_not_supported_title),
                shadowOf(notThere).getTitle().toString());
    }

    @Test
    public void theVideoEditorsPickerHandsBackThePickedVideos() throws Exception {
        File video = new File(mMedia, "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The picker intent's action sets the mode. The activity opens on an album set of video
        // albums, and in the album a plain tap selects the item rather than opening it.
        Host.prepare(RuntimeEnvironment.getApplication(), mMedia.getPath());
        Intent pick = new Intent("ASUS_MULTI_SELECT_PICKER").setClassName("com.teltario.gallery",
                EPhotoActivity.class.getName());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, pick).setup().get();
        final AlbumSetPage videos = (AlbumSetPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return videos.isLoaded();
            }
        });
        assertEquals("Movies", videos.getAlbumName(0));
        tapFirstSlot(activity, 2, 0);
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        tapFirstSlot(activity, 4, 0);
        assertEquals(1, album.getSelectionManager().getSelectedCount());
        // pick_done finishes the activity with RESULT_OK and a result intent whose
        // multi-select-picker string list holds the one picked item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_pick_done));
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getStringArrayListExtra("multi-select-picker").size());
    }

    @Test
    public void withoutStoragePermissionThePermissionScreenAsks() {
        // No Host.prepare runs before this activity is built, so the launcher starts
        // PermissionSettingActivity and pushes no state, giving a count of 0.
        Application app = RuntimeEnvironment.getApplication();
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, activity.getStateManager().getStateCount());

        PermissionSettingActivity ask = Robolectric.buildActivity(PermissionSettingActivity.class, next)
                .setup().get();
        // READ_MEDIA_IMAGES must come first in the request. After Host.prepare, a result for
        // request code 1 with two codes of 0 (PERMISSION_GRANTED) finishes the screen with
        // RESULT_OK.
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        Host.prepare(app, mMedia.getPath());
        ask.onRequestPermissionsResult(1, asked, new int[] {0, 0});
        assertTrue(ask.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(ask).getResultCode());

        // Feeding that result back to the launcher makes it build the album set page it skipped at
        // startup.
        shadowOf(activity).receiveResult(next, android.app.Activity.RESULT_OK, null);
        assertTrue(activity.getStateManager().getTopState() instanceof AlbumSetPage);
    }
}
