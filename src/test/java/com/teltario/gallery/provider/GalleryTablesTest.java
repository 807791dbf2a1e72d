/*
 * Writes rows into the gallery database through the provider helpers and raw inserts, then reads
 * them back through the provider's join and table URIs. One test links a face row, its feature
 * blob, a smart album row and a label through the face insert's returned id. The other checks that
 * scene rows are kept per scene type, that a delete by id removes all of them, and that an unknown
 * table path is refused. Every call goes through the application's content resolver, so each URI
 * must be one the provider matches.
 */
package com.teltario.gallery.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The face, scene and label tables of gallery.db as the helpers reach them through the provider. */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class GalleryTablesTest {

    @Test
    public void faceRowJoinsItsFeatureAndLabel() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues face = new ContentValues();
        face.put("image_id", 11);
        face.put("image_file_path", "/sdcard/DCIM/Camera/b.jpg");
        face.put("face_rect", "1 2 30 40");
        face.put("emotion_type", 1);
        // The returned id is stored as extracted_id in the feature row and the smart album row
        // below; the joined queries find those rows through it.
        long extractedId = SmartFaceProviderHelper.insert(resolver, face);
        ContentValues feature = new ContentValues();
        feature.put("extracted_id", extractedId);
        feature.put("feature", new byte[] {1, 2, 3});
        SmartFeatureProviderHelper.insert(resolver, feature);

        try (Cursor c = resolver.query(SmartFaceTable.CONTENT_URI_QUERY_WITH_FEATURE,
                SmartFaceTable.FACE_WITH_FEATURE_PROJECTION, null, null, null)) {
            // One face with one feature gives exactly one joined row, carrying the face's image_id
            // 11 and the feature bytes {1, 2, 3}.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(11, c.getInt(c.getColumnIndex("image_id")));
            assertArrayEquals(new byte[] {1, 2, 3}, c.getBlob(c.getColumnIndex("feature")));
        }

        ContentValues smart = new ContentValues();
        smart.put("image_id", 11);
        smart.put("extracted_id", extractedId);
        smart.put("feature_label", 5);
        resolver.insert(SmartAlbumTable.CONTENT_URI, smart);
        // The label 5 matches the smart row's feature_label 5, so the join yields one row whose
        // present_label is 5. Index 0 is present_label because it comes first in the projection.
        SmartLabelProviderHelper.insert(resolver, java.util.Collections.singletonList(5));
        try (Cursor c = resolver.query(SmartAlbumTable.CONTENT_URI_JOIN_QUERY,
                new String[] {"present_label", "image_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(5, c.getInt(0));
        }
    }

    @Test
    public void sceneRowsAreStoredPerSceneAndUnknownPathsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues scene = new ContentValues();
        // The same _id 3 is inserted twice with different scene types. Both rows are kept, so rows
        // are not unique by _id alone. The delete by _id then removes both and returns 2.
        scene.put("_id", 3);
        scene.put("_data", "/sdcard/DCIM/Camera/c.jpg");
        scene.put("datetaken", 5000L);
        scene.put("_scene_type", SceneTag.getSceneId("SKY"));
        resolver.insert(SceneTable.CONTENT_URI, scene);
        scene.put("_scene_type", SceneTag.getSceneId("FOOD"));
        resolver.insert(SceneTable.CONTENT_URI, scene);
        try (Cursor c = resolver.query(SceneTable.CONTENT_URI, new String[] {"_scene_type"},
                "_id=?", new String[] {"3"}, "_scene_type")) {
            assertEquals(2, c.getCount());
        }
        assertEquals(2, resolver.delete(SceneTable.CONTENT_URI, "_id=?", new String[] {"3"}));

        // The URI uses the stamp provider's authority with a table name it does not know. The
        // insert must throw SQLException; fail() catches the case where it returns instead.
        try {
            resolver.insert(Uri.parse("content://com.teltario.gallery.stamp.provider/no_such_table"),
                    new ContentValues());
            fail();
        } catch (SQLException expected) {
        }
    }
}
