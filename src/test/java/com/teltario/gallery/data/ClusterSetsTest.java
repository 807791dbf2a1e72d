/*
 * Writes three small PNGs into a temporary Trip folder, each with a later modification time than
 * the one before, and scans them into the media store. setUp then copies each image's media store
 * row, keyed by title. Each test inserts those rows, with grouping columns added, into one
 * grouping table. It then reads the cluster set that the DataManager gives for a cluster path over
 * "/combo/{/local/all}". The row helper depends on mRows, so it only works after setUp has run,
 * and titles reads at most the first ten items of an album.
 */
package com.teltario.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.FilterUtils;
import com.teltario.gallery.provider.ImageEnhanceTable;
import com.teltario.gallery.provider.LocationTable;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.gallery.provider.SmartAlbumTable;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The cluster sets of the album page (places, scenes) and the people albums, as the pages read
 * them through their DataManager paths, over the tables that the grouping jobs fill.
 */
@RunWith(ProgramTestRunner.class)
public class ClusterSetsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private EPhotoAppImpl mApp;
    private ContentResolver mResolver;
    /**
     * Holds each image's media store columns as strings, keyed by title, and is filled once per
     * test in setUp.
     */
    private final Map<String, ContentValues> mRows = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        mApp = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        Host.forgetPathObjects();
        File trip = mFolder.newFolder("Trip");
        // With time += 1000 the files get 2000, 3000 and 4000 ms, in the order eiffel, louvre,
        // colosseum; newest-first lists therefore read louvre before eiffel.
        long time = 1000;
        for (String name : new String[] {"eiffel", "louvre", "colosseum"}) {
            FileOutputStream out = new FileOutputStream(new File(trip, name + ".png"));
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            new File(trip, name + ".png").setLastModified(time += 1000);
        }
        // Scans the temporary root into the media store; the query below returns nothing without
        // it.
        Host.prepareMediaStore(mFolder.getRoot().getPath());
        mResolver = mApp.getContentResolver();
        Cursor c = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            // Every column is copied as a string, so row() and the table inserts pass string
            // values even for numeric columns.
            for (String column : new String[] {"_id", "title", "mime_type", "datetaken", "date_added",
                    "date_modified", "_data", "bucket_id", "_size", "bucket_display_name", "orientation",
                    "width", "height", "media_type"}) {
                row.put(column, c.getString(c.getColumnIndex(column)));
            }
            // A repeated title would overwrite the earlier row; the three names here are distinct.
            mRows.put(c.getString(c.getColumnIndex("title")), row);
        }
        c.close();
    }

    /** The image's media store row with the given extra columns, as the grouping jobs store it. */
    private ContentValues row(String title, Object... extra) {
        // Copies the stored row so that the extras put below never change mRows for later calls.
        ContentValues values = new ContentValues(mRows.get(title));
        // extra alternates column name and value. For example ("_group_type", 1, "_group_name",
        // "Paris") adds two columns, both stored as strings. An odd-length array would run past
        // its end at extra[i + 1].
        for (int i = 0; i < extra.length; i += 2) {
            values.put((String) extra[i], String.valueOf(extra[i + 1]));
        }
        return values;
    }

    private static ArrayList<String> titles(MediaSet album) {
        ArrayList<String> titles = new ArrayList<>();
        // Reads only the first ten items; the albums in these tests hold at most three.
        for (MediaItem item : album.getMediaItem(0, 10)) {
            titles.add(item.getName());
        }
        return titles;
    }

    @Test
    public void placesListOneAlbumAPlaceWithItsPhotos() {
        // Two photos stored as Paris with group type 1 and one as Rome with type 2, which should
        // give two place albums.
        mResolver.insert(LocationTable.CONTENT_URI, row("eiffel", "_group_type", 1, "_group_name", "Paris"));
        mResolver.insert(LocationTable.CONTENT_URI, row("louvre", "_group_type", 1, "_group_name", "Paris"));
        mResolver.insert(LocationTable.CONTENT_URI, row("colosseum", "_group_type", 2, "_group_name", "Rome"));

        MediaSet places = mApp.getDataManager().getMediaSet(
                FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_LOCATION));
        assertTrue(places instanceof LocationAlbumSet);
        places.reload();
        assertEquals(2, places.getSubMediaSetCount());
        // the most photos first
        MediaSet paris = places.getSubMediaSet(0);
        assertEquals("Paris", paris.getName());
        assertEquals(2, paris.getMediaItemCount());
        // Within the album the photo written later, louvre, is listed before eiffel.
        assertEquals("[louvre, eiffel]", titles(paris).toString());
        assertEquals("[colosseum]", titles(places.getSubMediaSet(1)).toString());
    }

    @Test
    public void scenesListTheShownSceneTypes() {
        // Scene rows store the numeric type value in _scene_type, not the scene's name.
        int food = SceneTag.SCENE_TYPE.FOOD.getTypeValue();
        int people = SceneTag.SCENE_TYPE.PEOPLE.getTypeValue();
        mResolver.insert(SceneTable.CONTENT_URI, row("eiffel", "_scene_type", food));
        mResolver.insert(SceneTable.CONTENT_URI, row("louvre", "_scene_type", food));
        // people are not among the shown scenes
        mResolver.insert(SceneTable.CONTENT_URI, row("colosseum", "_scene_type", people));

        MediaSet scenes = mApp.getDataManager().getMediaSet(
                FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_SCENE));
        scenes.reload();
        // With the people row left out, only the food scene remains, which makes one album.
        assertEquals(1, scenes.getSubMediaSetCount());
        MediaSet album = scenes.getSubMediaSet(0);
        assertEquals(SceneTag.getSceneName(mApp, food), album.getName());
        assertEquals(2, album.getMediaItemCount());
        assertEquals("[louvre, eiffel]", titles(album).toString());
    }

    @Test
    public void aPeopleAlbumHoldsTheFacesOfItsMergedLabels() {
        // One ContentValues is reused: the second insert keeps PRESENT_LABEL 5 and changes only
        // the original label and the name.
        ContentValues label = new ContentValues();
        label.put(SmartLabelTable.ORIGINAL_LABEL, 5);
        label.put(SmartLabelTable.PRESENT_LABEL, 5);
        label.put("label_name", "Anna");
        mResolver.insert(SmartLabelTable.CONTENT_URI, label);
        // label 6 was merged into 5
        label.put(SmartLabelTable.ORIGINAL_LABEL, 6);
        label.putNull("label_name");
        mResolver.insert(SmartLabelTable.CONTENT_URI, label);
        // extracted_id counts 1, 2, 3, giving each face row its own id.
        int extracted = 1;
        for (Object[] face : new Object[][] {{"eiffel", 5}, {"louvre", 5}, {"colosseum", 6}}) {
            ContentValues values = new ContentValues();
            ContentValues image = mRows.get((String) face[0]);
            values.put("image_id", image.getAsInteger("_id"));
            values.put("image_file_path", image.getAsString("_data"));
            values.put("title", (String) face[0]);
            values.put("datetaken", image.getAsLong("datetaken"));
            values.put("extracted_id", extracted++);
            values.put("feature_label", (Integer) face[1]);
            // The rectangle "1 1 4 4" is read back later as a rect whose width is 3.
            values.put("face_rect", "1 1 4 4");
            values.put("emotion_score", 0.5);
            mResolver.insert(SmartAlbumTable.CONTENT_URI, values);
        }

        // the people set lists the people whose faces stand in more than two images
        MediaSet people = mApp.getDataManager().getMediaSet(
                FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PEOPLE));
        people.reload();
        assertEquals(1, people.getSubMediaSetCount());
        SmartAlbum anna = (SmartAlbum) people.getSubMediaSet(0);
        // The album's path carries the present label 5, and the face stored under label 6 is
        // counted in this album too.
        assertEquals("/smart/album/5", anna.getPath().toString());
        assertEquals("Anna", anna.getName());
        assertEquals(3, anna.getMediaItemCount());
        // Holds three faces from labels 5 and 6, with the newest image first.
        assertEquals("[colosseum, louvre, eiffel]", titles(anna).toString());
        CoverItem cover = anna.getCoverMediaItem();
        // The cover is taken from the first listed face, colosseum, and its rect has the width of
        // the stored "1 1 4 4".
        assertEquals("colosseum", cover.getMediaItem().getName());
        assertEquals(3, cover.getFaceRect().width());

        // a label that nothing was grouped under is an empty album
        SmartAlbum nobody = (SmartAlbum) mApp.getDataManager().getMediaSet("/smart/album/9");
        // Label 9 has no rows in either table, yet its path still gives an album, with zero items
        // and a null cover.
        assertEquals(0, nobody.getMediaItemCount());
        assertNull(nobody.getCoverMediaItem());
    }

    @Test
    public void theEditedSetDropsTheSurveysOfPhotosThatAreGone() throws Exception {
        ContentValues survey = new ContentValues();
        // The survey names a file and media id 999 that exist in neither the temporary folder nor
        // the media store.
        survey.put(ImageEnhanceTable._DATA, new File(mFolder.getRoot(), "gone.jpg").getPath());
        survey.put(ImageEnhanceTable._MEDIA_ID, 999);
        survey.put(ImageEnhanceTable.DATETAKEN, 1000);
        survey.put(ImageEnhanceTable.IMAGE_TYPE, ImageEnhanceTable.IMAGE_TYPE_MOMENTS);
        survey.put(ImageEnhanceTable.USER_ACTION, ImageEnhanceTable.USER_ACTION_NONE);
        mResolver.insert(ImageEnhanceTable.CONTENT_URI, survey);

        MediaSet edited = mApp.getDataManager().getMediaSet(
                FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_EDITED));
        assertTrue(edited instanceof LocalEditEnhanceSet);
        edited.reload();
        // The set already shows nothing for the missing photo, before its row is deleted.
        assertEquals(0, edited.getSubMediaSetCount());
        // the row of the photo that is gone is deleted in the background
        for (int i = 0; i < 100; i++) {
            Cursor c = mResolver.query(ImageEnhanceTable.CONTENT_URI, null, null, null, null);
            int rows = c.getCount();
            c.close();
            if (rows == 0) return;
            Thread.sleep(20);
        }
        // Reached only if the survey row is still there after every poll.
        throw new AssertionError("the survey of the removed photo stays");
    }
}
