/*
 * Drives the gallery launcher over a folder holding one photo and checks which floating buttons
 * show on the album wall and on a photo wall. Each test prepares the host over the folder, builds
 * the launcher activity and waits until its album wall is loaded. It may then tap the first tile
 * to reach that album's photo wall. Touches go to the GL root view as down/up pairs followed by a
 * settle. State is read from view visibility, the album's selection manager and the shadow's
 * record of started intents.
 */
package com.teltario.gallery.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.ui.GLView;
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
import java.util.concurrent.Callable;

/** The photo wall's floating menu and the album wall's camera button, in the launcher. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWallFABTest {
    /**
     * Each test gets a fresh folder, deleted afterwards, so photos written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * This is the root the host scans; its Camera subfolder holds the photo every test opens and
     * selects.
     */
    private File mMedia;

    @Before
    public void setUp() throws Exception {
        Host.forgetPathObjects();
        mMedia = mTemp.newFolder("media");
        // A single small JPEG in Camera gives the wall one album to open and one photo to select.
        Host.writeJpeg(new File(mMedia, "Camera/IMG_1.jpg"), Color.RED);
    }

    /**
     * A down and an up at the same point and time count as a tap. The settle afterwards lets the
     * page change or click finish before the caller reads any state.
     */
    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /** The launcher on its album wall, its albums read. */
    private EPhotoActivity openLauncher() throws Exception {
        // The host is prepared before the activity is built, so the launcher starts over this
        // test's folder.
        Host.prepare(RuntimeEnvironment.getApplication(), mMedia.getPath());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        final AlbumSetPage albums = (AlbumSetPage) activity.getStateManager().getTopState();
        // This polls for up to 5000 ms until the album wall reports its albums loaded; the taps
        // that follow need its tiles laid out.
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albums.isLoaded();
            }
        });
        return activity;
    }

    /** The Camera album's photo wall. */
    private static AlbumPage openCameraAlbum(EPhotoActivity activity) throws Exception {
        View root = activity.findViewById(R.id.gl_root_view);
        // Tiles are taken as two per row, so each is half the root's width. The first tile's
        // centre is half a tile from the left and half a tile below the virtual album scroll view.
        // With a 480-pixel root and a 100-pixel scroll view, that is (120, 220).
        float size = root.getWidth() / 2f;
        tap(root, size / 2, activity.getVirtualAlbumScrollView().getHeight() + size / 2);
        // The tap pushes the photo wall as the top state. It is read at once, then polled for up
        // to 5000 ms until its photos are loaded.
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        return album;
    }

    @Test
    public void wallMenuPicksPhotosForMicroFilm() throws Exception {
        EPhotoActivity activity = openLauncher();
        AlbumPage album = openCameraAlbum(activity);
        View menu = activity.findViewById(R.id.fab_window_wall_menu);
        View microFilm = activity.findViewById(R.id.microfilm_btn);
        // On a photo wall the wall menu shows and the album wall's camera button is hidden.
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_btn).getVisibility());
        // MicroFilm and Collage always; ZenCircle only when its app is installed (it isn't)
        assertSame(menu, microFilm.getParent());
        assertSame(menu, activity.findViewById(R.id.collage_btn).getParent());
        assertNull(activity.findViewById(R.id.zencircle_btn));
        // labelled with the installed app's name
        assertEquals("MicroFilm", ((com.github.clans.fab.FloatingActionButton) microFilm).getLabelText());

        // Choosing this action puts the page in selection mode, with the express bar showing the
        // action's name. The select button and the menu hide, so only the bar can confirm.
        microFilm.performClick();
        Host.settle();
        View express = activity.findViewById(R.id.express_button_view);
        TextView button = (TextView) activity.findViewById(R.id.express_button);
        assertEquals(View.VISIBLE, express.getVisibility());
        assertEquals("MicroFilm", button.getText().toString());
        assertTrue(album.getSelectionManager().inSelectionMode());
        assertEquals(GLView.INVISIBLE, album.getSelectButtonView().getVisibility());
        assertEquals(View.INVISIBLE, menu.getVisibility());

        View root = activity.findViewById(R.id.gl_root_view);
        // A tap an eighth of the root's width in from the top-left corner falls inside the first
        // tile, whose side is half the width, and selects the one photo.
        tap(root, root.getWidth() / 8f, root.getWidth() / 8f);
        assertEquals(1, album.getSelectionManager().getSelectedCount());
        // Confirming starts the movie preview activity with the selected photo as its stream. It
        // then leaves selection mode, hides the bar and shows the menu again.
        button.performClick();
        Host.settle();
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", movie.getComponent().getClassName());
        assertEquals(1, movie.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertFalse(album.getSelectionManager().inSelectionMode());
        assertEquals(View.GONE, express.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void collageWithoutItsAppSaysSoAndPicksNothing() throws Exception {
        EPhotoActivity activity = openLauncher();
        AlbumPage album = openCameraAlbum(activity);
        // With its app absent, this button only raises a dialog: the express bar stays gone and no
        // selection starts.
        activity.findViewById(R.id.collage_btn).performClick();
        Host.settle();
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.express_button_view).getVisibility());
        assertFalse(album.getSelectionManager().inSelectionMode());
    }

    @Test
    public void albumWallCameraButtonStartsTheCamera() throws Exception {
        EPhotoActivity activity = openLauncher();
        View camera = activity.findViewById(R.id.camera_btn);
        // On the album wall the camera button shows and the wall menu is hidden; a click starts
        // the still-image camera action.
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_window_wall_menu).getVisibility());
        camera.performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf(activity).getNextStartedActivity().getAction());
        // the photo wall has the menu instead
        openCameraAlbum(activity);
        assertEquals(View.INVISIBLE, camera.getVisibility());
    }

    @Test
    public void floatingButtonsSwitchedOffInSettingsStayHidden() throws Exception {
        // The setting is written off before the launcher is built; commit() writes synchronously,
        // so the value is stored before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("fab_sharepref", 0).edit()
                .putBoolean("fab_support_pref", false).commit();
        EPhotoActivity activity = openLauncher();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_btn).getVisibility());
        openCameraAlbum(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_window_wall_menu).getVisibility());
    }
}
