/*
 * Seeds one photo into the media store and matching rows into the scene and enhance tables. It
 * then runs the survey generator and checks the survey made, the user's answer, and what the
 * camera URI reads back. Order matters: the property override and the reset of earlier survey
 * state come before any data, and the rows exist before generation starts. The data manager is
 * made on the main thread before the background generator runs. Generation and answer recording
 * both run in the background, so each is awaited by polling the survey manager's query every 50
 * ms, at most 100 times.
 */
package com.teltario.gallery.imagesurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.ImageEnhanceTable;
import com.teltario.gallery.provider.ImageSurveyManager;
import com.teltario.gallery.provider.ImageSurveyTable;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The image survey: on a camera with smart scenes, a photo of an enhanced scene (a sea, which the
 * camera flagged) becomes a survey of the photo page; the user's answer is stored with the
 * enhancement it stands for, and the camera reads the result through the stamp provider.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSurveyTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Inserts one scene-detector row for an image with the given id, path and scene type.
     * datetaken is 1000 plus the id, so id 5 gets 1005 and each row has its own time.
     */
    private static void scene(ContentResolver resolver, long id, String data, int sceneType) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_data", data);
        values.put("media_type", 1);
        values.put("mime_type", "image/jpeg");
        values.put("datetaken", 1000L + id);
        values.put("_scene_type", sceneType);
        resolver.insert(SceneTable.CONTENT_URI, values);
    }

    @Test
    public void sceneSurveyIsAskedAnsweredAndReported() throws Exception {
        EPhotoAppImpl app = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The property is set before any code reads it.
        ShadowSystemProperties.override("ro.asus.camera.smartscene", "1");
        Host.forgetPathObjects();
        // Clears the process-wide survey manager before this test's rows are added.
        ImageSurveyManager.getInstance(app).destroy();

        File trip = mFolder.newFolder("Trip");
        File sea = new File(trip, "sea.jpg");
        try (FileOutputStream out = new FileOutputStream(sea)) {
            // A blank 32x24 JPEG is enough: only its path and media-store id tie the other rows to
            // it.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Host.prepareMediaStore(trip.getPath());
        long seaId;
        // The folder holds only this photo, so the first media-store row is the sea and its id
        // keys the scene and enhance rows.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                null, null, null)) {
            c.moveToFirst();
            seaId = c.getLong(0);
        }
        // The scene detector's rows: the sea, and a photo the media store no longer has.
        scene(resolver, seaId, sea.getPath(), 1);
        // Its id is 100 past the sea's and its file is never written, so the media store has no
        // row for it; the single survey row expected below shows it is not surveyed.
        scene(resolver, seaId + 100, new File(trip, "gone.jpg").getPath(), 1);
        ContentValues flagged = new ContentValues();
        // The flagged row names the same path and media id as the sea's scene row.
        flagged.put(ImageEnhanceTable._DATA, sea.getPath());
        flagged.put(ImageEnhanceTable._MEDIA_ID, seaId);
        flagged.put(ImageEnhanceTable.IMAGE_TYPE, 64);
        flagged.put(ImageEnhanceTable.USER_ACTION, -1);
        resolver.insert(ImageEnhanceTable.CONTENT_URI, flagged);

        app.getDataManager(); // made on the main thread, as the gallery's pages make it
        ImageSurveyNewRequestUtils.generateNewSurveysLater(app);
        ImageSurveyManager manager = app.getImageSurveyManager();
        int rows = 0;
        for (int i = 0; i < 100 && rows == 0; i++) {
            Thread.sleep(50);
            try (Cursor c = manager.query(null, null, null)) {
                rows = c.getCount();
            }
        }
        assertEquals(1, rows);
        // The item is looked up by its local image path, the child of ITEM_PATH named by the sea's
        // media id.
        MediaItem item = (MediaItem) app.getDataManager().getMediaObject(LocalImage.ITEM_PATH.getChild(seaId));
        ImageSurveyUtils.SurveyInfo info = item.getSurveyInfo();
        assertTrue(info.isSurveyItem);
        assertEquals(1, info.sceneTag);
        assertEquals(0, info.displayType);

        // The user keeps the effect: the row records the blue saturation it stands for.
        manager.onUpdateSurveyResult(item, 1);
        // Answering clears the item's survey flag at once, while the table row is written later in
        // the background.
        assertFalse(item.getSurveyInfo().isSurveyItem);
        int apply = -1;
        for (int i = 0; i < 100 && apply != 1; i++) {
            Thread.sleep(50);
            try (Cursor c = manager.query(null, null, null)) {
                c.moveToFirst();
                // _apply stays null until the answer is written; null is read as -1 so the loop
                // keeps polling.
                apply = c.isNull(c.getColumnIndex("_apply")) ? -1 : c.getInt(c.getColumnIndex("_apply"));
                if (apply == 1) {
                    // _color is checked only once _apply reads 1, when the answer's row has been
                    // written.
                    assertEquals(4, c.getInt(c.getColumnIndex("_color")));
                }
            }
        }
        assertEquals(1, apply);
        // The camera URI sees the same single row, its scene given by name.
        try (Cursor c = resolver.query(ImageSurveyTable.URI_FOR_CAMERA, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("OCEAN", c.getString(c.getColumnIndex("_scene")));
        }
    }
}
