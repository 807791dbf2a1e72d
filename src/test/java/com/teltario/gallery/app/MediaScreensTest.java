/*
 * Drives the single-item viewers, the info page, the album editor and the thumbnail pre-cache
 * service against two small JPEGs written into the external camera folder before each test. Some
 * tests address a photo by file URI, others by the media store id that firstImage reads. Each test
 * builds its activity or service through Robolectric, lets pending work finish with Host.settle or
 * the looper, and then checks shown views, started intents, toasts or saved preferences.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltario.gallery.R;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The media screens that open one item (the wide-colour viewer, the 360° viewers), the album
 * editor and the thumbnail pre-cache, on two photos of the camera folder.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScreensTest {
    /**
     * Camera folder under external storage, set in media() and used by the tests to build file
     * URIs for the photos.
     */
    private File camera;

    @Before
    public void media() throws Exception {
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] {"pano1.jpg", "pano2.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                // Each photo is a blank 64 x 32 bitmap saved as JPEG at quality 90; the viewer
                // test checks the width 64 and the info page test the text "64 x 32".
                Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Hands Host.prepare the camera folder's parent, the DCIM folder, not the camera folder
        // itself.
        Host.prepare(RuntimeEnvironment.getApplication(), camera.getParentFile().getPath());
    }

    /**
     * Returns the content URI of the image row with the smallest _id, since the query sorts by _id
     * and reads the first row.
     */
    private Uri firstImage() {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, "_id")) {
            c.moveToFirst();
            // The id is read as a string and appended as the last path segment; an id of 1 gives
            // the images URI followed by /1.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
    }

    @Test
    public void wideColourViewerShowsTheImage() {
        // The wide-colour viewer takes its file from the "uri" extra, not from the intent data as
        // the panorama viewers do.
        Intent intent = new Intent().putExtra("uri", Uri.fromFile(new File(camera, "pano1.jpg")));
        WCGActivity activity = Robolectric.buildActivity(WCGActivity.class, intent).setup().get();
        Host.settle();

        ImageView view = (ImageView) activity.findViewById(R.id.display_view);
        // The drawable is cast to BitmapDrawable, so the view must hold a plain bitmap; its width
        // of 64 is that of the photo written in media().
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
    }

    @Test
    public void panoramaViewerLoadsTheImageAndShowsItsControls() {
        // The panorama viewer gets a media store content URI as its data, hence firstImage rather
        // than a file URI.
        Intent intent = new Intent().setData(firstImage());
        SimpleVrPanoramaActivity activity =
                Robolectric.buildActivity(SimpleVrPanoramaActivity.class, intent).setup().get();
        Host.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pano_photo_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panorama_common_control).getVisibility());
        // a single item: nothing to step to
        assertEquals(View.GONE, activity.findViewById(R.id.next_image).getVisibility());
    }

    @Test
    public void verticalPanoramaVideoShowsItsViewOnceStorageIsAllowed() {
        // the view loads its video on an AsyncTask: here that load comes to its end within the test
        PausedExecutorService loads = new PausedExecutorService();
        // Sends AsyncTask work to an executor the test drives, so the load runs only when runAll
        // is called.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        Intent intent = new Intent().setData(Uri.fromFile(new File(camera, "pano1.mp4")));
        com.teltario.gallery.video360.VideoActivity activity = Robolectric.buildActivity(
                com.teltario.gallery.video360.VideoActivity.class, intent).setup().get();
        // Runs the queued load first, then settles, so its result reaches the views before they
        // are checked.
        loads.runAll();
        Host.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.permission_button).getVisibility());
    }

    @Test
    public void viewersWithoutAnItemCloseWithAMessage() {
        // Only create() runs: an intent without data makes the viewer finish in onCreate with the
        // file_not_exist toast.
        SimpleVrVideoActivity video =
                Robolectric.buildActivity(SimpleVrVideoActivity.class, new Intent()).create().get();
        assertTrue(video.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_not_exist),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoPageShowsTheItemsDetails() {
        // The last segment of the content URI is the store id, from which the local item path
        // /local/image/item/<id> is built.
        String id = firstImage().getLastPathSegment();
        Intent intent = new Intent().putExtra("media-item-path", "/local/image/item/" + id);
        InfoPageActivity activity = Robolectric.buildActivity(InfoPageActivity.class, intent).setup().get();
        Host.settle();

        java.util.List<String> texts = Host.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("pano1.jpg"));
        assertTrue(texts.toString(), texts.contains("64 x 32"));
        // the path, with the scenes found in the image under it
        String path = new File(camera, "pano1.jpg").getPath();
        // A prefix match is used because the path's line carries the scenes after it.
        boolean hasPath = false;
        for (String text : texts) {
            hasPath |= text.startsWith(path);
        }
        assertTrue(texts.toString(), hasPath);
        assertFalse(activity.isFinishing());

        // "Edit tags" opens the tag editor on the same item
        activity.findViewById(R.id.edit_tags_button).performClick();
        Intent editor = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/local/image/item/" + id, editor.getStringExtra("media-item-path"));
    }

    @Test
    public void infoPageOfAnItemThatIsGoneCloses() {
        // Id 999 is not among the two photos, so the page finishes during create.
        Intent intent = new Intent().putExtra("media-item-path", "/local/image/item/999");
        InfoPageActivity activity = Robolectric.buildActivity(InfoPageActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editAlbumsListsTheAlbumsUnderTheirHeader() {
        EditAlbumsActivity activity = Robolectric.buildActivity(EditAlbumsActivity.class).setup().get();
        Host.settle();

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_album_list)).getAdapter();
        assertNotNull(adapter);
        // This local flag hides the camera field; it records whether an album titled Camera is
        // listed.
        boolean camera = false;
        boolean header = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            EditAlbumsAdapter.AlbumsItem item = (EditAlbumsAdapter.AlbumsItem) adapter.getItem(i);
            // Header rows and album rows share one adapter; itemType tells them apart.
            header |= item.itemType == EditAlbumsAdapter.AlbumsItem.ITEM_TYPE_HEADER;
            camera |= "Camera".equals(item.albumTitle);
        }
        assertTrue(header);
        assertTrue(camera);
    }

    @Test
    public void preCacheRemembersTheCameraFolderItCovered() {
        PreCacheMicroThumbnailService service =
                Robolectric.buildService(PreCacheMicroThumbnailService.class).create().startCommand(0, 1).get();
        SharedPreferences prefs = service.getSharedPreferences("PreCacheMicroThumbnailService", 0);
        // Polls for at most 5000 ms until the first-time flag turns false, idling the main looper
        // and settling on each round.
        long end = System.currentTimeMillis() + 5000;
        // The default true makes a missing key count as not yet cached.
        while (prefs.getBoolean("key-first-time-do-cache", true) && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Host.settle();
        }
        assertFalse(prefs.getBoolean("key-first-time-do-cache", true));
        // The default -1 only comes back for a missing key, so any stored start time of zero or
        // more passes.
        assertTrue(prefs.getLong("key-cache-start-time", -1) >= 0);
    }
}
