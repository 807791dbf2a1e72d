/*
 * Drives the launcher's GL views with synthesized touches to reach the Camera album and its
 * photos. It then checks the photo page's bottom bar and the album's selection bar: which buttons
 * are visible, where they sit and what their taps start. setUp clears the path objects and writes
 * two red JPEGs that differ only in name, one a plain shot and one a burst. openCameraAlbum
 * prepares the host on that folder, opens the launcher, taps the first album tile and waits for
 * the grid. Taps are given as coordinates on the GL root view, so the tile and slot sizes computed
 * here must match the layout's grid.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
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

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The photo page's bottom bar and the selection mode's bar, used from the launcher. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonBarsTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mMedia;

    @Before
    public void setUp() throws Exception {
        // Cleared before the files are written, so no path object from an earlier test is reused
        // for these files.
        Host.forgetPathObjects();
        mMedia = mTemp.newFolder("media");
        Host.writeJpeg(new File(mMedia, "Camera/IMG_1.jpg"), Color.RED);
        // The only difference from IMG_1.jpg is the BURST002 name; the burst-button test relies on
        // it.
        Host.writeJpeg(new File(mMedia, "Camera/IMG_BURST002.jpg"), Color.RED);
    }

    /**
     * Sends a down and an up event at one point with the same down time. When holdMs is above 0,
     * the main looper's clock advances by that amount in between, so 1000 ms turns the tap into a
     * long press. settle() runs afterwards, so the tap's effects are done before the caller reads
     * state.
     */
    private static void tap(View view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /** Taps a button of a bar: the button's bounds are inside the bar's. */
    private static void tapButton(EPhotoActivity activity, GLView bar, ButtonView button) {
        // Button bounds are relative to the bar, so the bar's left and top are added. For example,
        // a bar at top 700 with a button centred at y 40 is tapped at y 740.
        Rect b = button.bounds();
        tap(activity.findViewById(R.id.gl_root_view), bar.bounds().left + b.centerX(),
                bar.bounds().top + b.centerY(), 0);
    }

    /** The launcher, the Camera album's grid. */
    private EPhotoActivity openCameraAlbum() {
        Host.prepare(RuntimeEnvironment.getApplication(), mMedia.getPath());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        final AlbumSetPage albums = (AlbumSetPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albums.isLoaded();
            }
        });
        View root = activity.findViewById(R.id.gl_root_view);
        // Tiles are taken to be square, two per row, so one side is half the root width. For a
        // width of 1080 the size is 540, and the tap lands at x 270 and y equal to the virtual
        // album row's height plus 270.
        float size = root.getWidth() / 2f;
        // below the virtual album row over the albums
        tap(root, size / 2, activity.getVirtualAlbumScrollView().getHeight() + size / 2, 0);
        final AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.isLoaded();
            }
        });
        return activity;
    }

    private static void tapSlot(EPhotoActivity activity, int index, long holdMs) {
        View root = activity.findViewById(R.id.gl_root_view);
        // Slots are taken to be square, four per row, and only the first row is reached. For a
        // width of 1080 the size is 270, so index 1 is tapped at x 405, y 135; indexes from 4 up
        // would fall outside that row.
        float size = root.getWidth() / 4f;
        tap(root, size * index + size / 2, size / 2, holdMs);
    }

    /**
     * Opens each slot in turn and backs out until the current item's path ends with /name. The
     * slash stops a longer file name with the same ending from matching. If no slot matches, it
     * throws an AssertionError that gives the item count.
     */
    private static PhotoPage openPhoto(EPhotoActivity activity, String name) {
        AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        for (int i = 0; i < album.getItemCount(); i++) {
            tapSlot(activity, i, 0);
            PhotoPage page = (PhotoPage) activity.getStateManager().getTopState();
            if (page.getCurrentItem().getFilePath().endsWith("/" + name)) return page;
            activity.onBackPressed();
        }
        throw new AssertionError("no " + name + " in " + album.getItemCount());
    }

    @Test
    public void photoPageBarShowsDetailsAndRotates() {
        EPhotoActivity activity = openCameraAlbum();
        final PhotoPage page = openPhoto(activity, "IMG_1.jpg");
        PhotoPageButtonView bar = page.getButtonView();
        assertEquals(GLView.VISIBLE, bar.getVisibility());
        assertEquals(GLView.VISIBLE, bar.mDetailBtn.getVisibility());
        assertEquals(GLView.VISIBLE, bar.mEditBtn.getVisibility());
        assertEquals(GLView.VISIBLE, bar.mCWRotateBtn.getVisibility());
        // a plain photo: no burst or time shift, no web buttons; the beauty engine isn't there
        assertEquals(GLView.INVISIBLE, bar.mBurstBtn.getVisibility());
        assertEquals(GLView.INVISIBLE, bar.mBeautyEditBtn.getVisibility());
        assertEquals(GLView.INVISIBLE, bar.mDownloadBtn.getVisibility());
        assertEquals(GLView.INVISIBLE, bar.mLikeBtn.getVisibility());

        // Details must start the info page activity and pass the item's path as a string extra.
        tapButton(activity, bar, bar.mDetailBtn);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.gallery.app.InfoPageActivity", details.getComponent().getClassName());
        assertEquals(page.getCurrentItem().getPath().toString(), details.getStringExtra("media-item-path"));

        tapButton(activity, bar, bar.mEditBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The edit tap starts a chooser; the actual edit intent is the chooser's EXTRA_INTENT, and
        // it must carry the item's content Uri.
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(page.getCurrentItem().getContentUri(), edit.getData());

        final Path path = page.getCurrentItem().getPath();
        tapButton(activity, bar, bar.mCWRotateBtn);
        final com.teltario.gallery.data.DataManager manager = activity.getDataManager();
        // Each poll re-reads the item's store row into the cached image before reading its
        // rotation, so the check sees what the rotate wrote to the store. One clockwise tap is
        // expected to give 90.
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ((com.teltario.gallery.data.LocalImage) manager.getMediaObject(path)).updateContent(
                        queryRow(manager, path));
                return ((MediaItem) manager.getMediaObject(path)).getRotation() == 90;
            }
        });
        assertEquals(90, ((MediaItem) manager.getMediaObject(path)).getRotation());

        // a tap on the photo hides the bar with the action bar
        View root = activity.findViewById(R.id.gl_root_view);
        // The tap lands at the middle of the upper third, on the photo and away from the bar.
        tap(root, root.getWidth() / 2f, root.getHeight() / 3f, 0);
        assertEquals(GLView.INVISIBLE, bar.getVisibility());
    }

    /**
     * Queries the media store row whose _id is the path's suffix, with LocalImage's projection. It
     * moves to the first row and returns the cursor so updateContent can read it.
     */
    private static android.database.Cursor queryRow(com.teltario.gallery.data.DataManager manager, Path path) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                com.teltario.gallery.data.LocalImage.PROJECTION, "_id=?",
                new String[] {path.getSuffix()}, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void aDisabledButtonOfThePhotoPageBarDoesNothing() {
        EPhotoActivity activity = openCameraAlbum();
        PhotoPage page = openPhoto(activity, "IMG_1.jpg");
        PhotoPageButtonView bar = page.getButtonView();
        // With the button disabled the tap must start nothing. Once it is enabled again, the same
        // tap starts the details activity.
        bar.mDetailBtn.setEnable(false);
        tapButton(activity, bar, bar.mDetailBtn);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        bar.mDetailBtn.setEnable(true);
        tapButton(activity, bar, bar.mDetailBtn);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void photoPageBarShowsBurstForABurstShot() {
        EPhotoActivity activity = openCameraAlbum();
        PhotoPage page = openPhoto(activity, "IMG_BURST002.jpg");
        PhotoPageButtonView bar = page.getButtonView();
        assertEquals(GLView.VISIBLE, bar.mBurstBtn.getVisibility());
        assertEquals(GLView.INVISIBLE, bar.mTimeShiftBtn.getVisibility());
        // the burst button takes the slot left of rotate, which is left of edit
        assertTrue(bar.mBurstBtn.bounds().left < bar.mCWRotateBtn.bounds().left);
        assertTrue(bar.mCWRotateBtn.bounds().left < bar.mEditBtn.bounds().left);
    }

    @Test
    public void kidsModeAndAPhotoOutsideAnAlbumLeaveOnlyDetails() {
        EPhotoActivity activity = openCameraAlbum();
        PhotoPage page = openPhoto(activity, "IMG_1.jpg");
        PhotoPageButtonView bar = page.getButtonView();
        MediaItem item = page.getCurrentItem();
        // no album path: no edit, no rotate
        bar.update(item, null);
        assertEquals(GLView.VISIBLE, bar.mDetailBtn.getVisibility());
        assertEquals(GLView.INVISIBLE, bar.mEditBtn.getVisibility());
        assertEquals(GLView.INVISIBLE, bar.mCWRotateBtn.getVisibility());
        // The kids-mode flag is static, so it is reset in finally to keep it from leaking into
        // later tests. Even with an album path, kids mode must hide edit and rotate.
        EPhotoActivity.isKidsMode = true;
        try {
            bar.update(item, "/local/all/1");
            assertEquals(GLView.VISIBLE, bar.mDetailBtn.getVisibility());
            assertEquals(GLView.INVISIBLE, bar.mEditBtn.getVisibility());
            assertEquals(GLView.INVISIBLE, bar.mCWRotateBtn.getVisibility());
        } finally {
            EPhotoActivity.isKidsMode = false;
        }
    }

    @Test
    public void selectionBarComesWithSelectionAndSendsToMicroFilm() {
        EPhotoActivity activity = openCameraAlbum();
        AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        MultipleSelectPageButtonView bar = album.getSelectButtonView();
        assertEquals(GLView.INVISIBLE, bar.getVisibility());

        // A 1000 ms hold on slot 0 is a long press, which enters selection mode with that one item
        // selected and shows the bar.
        tapSlot(activity, 0, 1000);
        assertTrue(album.getSelectionManager().inSelectionMode());
        assertEquals(GLView.VISIBLE, bar.getVisibility());
        // rotate, micro movie and collage; download is for nearby devices, story and ZenCircle
        // apps aren't installed
        ButtonView[] buttons = buttonsOf(bar);
        assertNotNull(buttons[0]);
        assertEquals(null, buttons[1]);
        assertNotNull(buttons[2]);
        assertEquals(null, buttons[4]);
        assertEquals(null, buttons[5]);

        // Slot 2 must start the movie activity with one stream, one for each selected item.
        tapButton(activity, bar, buttons[2]);
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", movie.getComponent().getClassName());
        assertEquals(1, movie.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Back leaves selection mode, and the bar must be hidden again.
        activity.onBackPressed();
        assertEquals(GLView.INVISIBLE, bar.getVisibility());
    }

    /**
     * Reads the private mButtons array by reflection and turns any failure into an AssertionError.
     */
    private static ButtonView[] buttonsOf(MultipleSelectPageButtonView bar) {
        try {
            java.lang.reflect.Field f = MultipleSelectPageButtonView.class.getDeclaredField("mButtons");
            f.setAccessible(true);
            return (ButtonView[]) f.get(bar);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
