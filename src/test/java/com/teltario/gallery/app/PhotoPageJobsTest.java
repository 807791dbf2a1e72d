/*
 * Opens the launcher straight on the photo page of one file in a temporary media folder and checks
 * what the page starts from there. The tests cover the details intent and the info page's place
 * link to the map, the 360° and wide-colour viewers started by a single tap, and the effect of the
 * magnification, auto-brightness, print and delete settings. Each file is written as a JPEG, found
 * by its media store id through its path, and opened with /local/all as the set and
 * /local/image/item/<id> as the item. Path objects are forgotten before and after each test.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.exifinterface.media.ExifInterface;

import com.teltario.gallery.R;
import com.teltario.gallery.mapv2.MapActivity;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.PanoramaScannerTest;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The photo page's jobs: details and their place, the 360° viewer, the photo settings. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPageJobsTest {
    /**
     * A fresh folder for each test, deleted by the rule afterwards.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mMedia;

    @Before
    public void setUp() throws Exception {
        Host.forgetPathObjects();
        mMedia = mTemp.newFolder("media");
        // Camera must exist before photo() writes into it, as FileOutputStream doesn't create
        // folders.
        new File(mMedia, "Camera").mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // the items' paths outlive the test's app
        Host.forgetPathObjects();
    }

    /**
     * Writes a blank width x height ARGB bitmap as JPEG at quality 90 under Camera and returns the
     * file.
     */
    private File photo(String name, int width, int height) throws Exception {
        File file = new File(mMedia, "Camera/" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Finds the file's row by its _data path in the external files table; -1 when no row matches,
     * which the delete test uses to see that the item is gone.
     */
    private static long idOf(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"_id"}, "_data=?",
                new String[] {file.getPath()}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The launcher opened on the photo page of the file, as an album's grid opens it. */
    private PhotoPage open(File file) {
        // Host.prepare runs on each open, after the file has been written.
        Host.prepare(RuntimeEnvironment.getApplication(), mMedia.getPath());
        // The item path is built from the store id; an id of 12 gives /local/image/item/12.
        Intent intent = new Intent().putExtra("media-path", "/local/all")
                .putExtra("action_target_state", PhotoPage.class.getName())
                .putExtra(PhotoPage.KEY_MEDIA_ITEM_PATH, "/local/image/item/" + idOf(file));
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        Host.settle();
        // The top state is cast to PhotoPage, so the target-state extra must have taken effect
        // once setup and settle return.
        return (PhotoPage) activity.getStateManager().getTopState();
    }

    private static void tap(View view, int taps) {
        // Taps land at the horizontal centre, a third of the way down.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 3f;
        for (int i = 0; i < taps; i++) {
            // a second tap 100 ms after the first: a double tap
            long t = SystemClock.uptimeMillis() + 100 * i;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Each touch is held 20 ms after its down, short enough to count as a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        Host.settle();
    }

    @Test
    public void detailsOpenTheInfoPageWhosePlaceOpensTheMap() throws Exception {
        File file = photo("taipei.jpg", 32, 24);
        ExifInterface exif = new ExifInterface(file.getPath());
        // A latitude and longitude are written into the EXIF data before the page opens, so the
        // item has a place for the info page.
        exif.setLatLong(25.0330, 121.5654);
        exif.saveAttributes();
        PhotoPage page = open(file);
        EPhotoActivity activity = (EPhotoActivity) page.mActivity;

        // Starts InfoPageActivity with the item's path string as media-item-path.
        page._onDetailClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoPageActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(page.getCurrentItem().getPath().toString(), details.getStringExtra("media-item-path"));

        Application app = RuntimeEnvironment.getApplication();
        // The location block's click starts the map only with fine-location permission granted and
        // location turned on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        InfoPageActivity info = Robolectric.buildActivity(InfoPageActivity.class, details).setup().get();
        info.findViewById(R.id.location_block).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        // The map's media path names place 0 followed by the photo's store id.
        assertEquals("/place/0/" + idOf(file), map.getStringExtra("media-path"));

        // the map opens on the place album of the photo
        BatchService batch = Robolectric.buildService(BatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BatchService.class),
                batch.onBind(null));
        MapActivity places = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        Host.settle();
        assertFalse(places.isFinishing());
        // The place set must hold exactly this one photo.
        assertEquals(1, activity.getDataManager().getMediaSet(map.getStringExtra("media-path")).getMediaItemCount());
    }

    @Test
    public void aTapOnA360PhotoOpensTheVrViewer() throws Exception {
        // A 32 x 32 JPEG built with the panorama scanner test's helpers, which the page takes as a
        // 360° photo.
        File file = PanoramaScannerTest.jpeg(new File(mMedia, "Camera"), "sphere.jpg", PanoramaScannerTest.gpano(32, 32));
        PhotoPage page = open(file);
        // A single tap, not a double one, starts the viewer.
        tap(page.mActivity.findViewById(R.id.gl_root_view), 1);
        Intent viewer = shadowOf(page.mActivity).getNextStartedActivity();
        assertEquals(SimpleVrPanoramaActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(page.getCurrentItem().getContentUri(), viewer.getData());
        // The started intent is built into the viewer to check that it accepts the URI and stays
        // open.
        assertFalse(Robolectric.buildActivity(SimpleVrPanoramaActivity.class, viewer).setup().get().isFinishing());
    }

    @Test
    @Config(qualifiers = "widecg")
    public void aTapOnAWideColourPhotoOpensItsViewer() throws Exception {
        // With the widecg qualifier the screen has a wide colour gamut, and the photo is saved
        // from a Display P3 bitmap.
        File file = new File(mMedia, "Camera/p3.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888, false, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPage page = open(file);
        tap(page.mActivity.findViewById(R.id.gl_root_view), 1);
        Intent viewer = shadowOf(page.mActivity).getNextStartedActivity();
        assertEquals(WCGActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(page.getCurrentItem().getContentUri(), viewer.getParcelableExtra("uri"));
    }

    @Test
    public void photoSettingsTakeEffectOnThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The settings are stored before the page opens, so the page reads them at start.
        PhotoPage.putPhotoMagnification(app, 4f);
        AutoBrightnessControl.setAutoBrightness(app, true);
        File file = photo("large.jpg", 2000, 1500);
        PhotoPage page = open(file);
        EPhotoActivity activity = (EPhotoActivity) page.mActivity;

        // smart brightness: the page starts from the system brightness and sets its own
        assertTrue(AutoBrightnessControl.getDynamicBrightness(activity) >= 0);
        assertTrue(activity.getWindow().getAttributes().screenBrightness
                != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);

        // a double tap zooms to the magnification setting, 400 % of the photo's size
        tap(activity.findViewById(R.id.gl_root_view), 2);
        // The double tap's zoom is compared within 0.01 of 4.
        assertEquals(4f, page.getScale(), 0.01f);

        // photo print hands the photo to the system print (no print service on the host)
        assertTrue(page.onItemSelected(new RoboMenuItem(R.id.action_print)));
        Host.settle();

        // fast delete (on by default): no confirmation
        page.onItemSelected(new RoboMenuItem(R.id.action_delete));
        Host.settle();
        // No alert dialog at all means the delete ran without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // -1 from idOf: the file's row is gone from the media store.
        assertEquals(-1, idOf(file));

        // leaving the page gives the window the system's brightness back
        activity.onBackPressed();
        Host.settle();
        // A tolerance of 0 demands exactly the override-none value back.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
