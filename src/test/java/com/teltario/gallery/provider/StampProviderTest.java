/*
 * Exercises the stamp manager and the favorites helper against the gallery database. The first
 * test writes a real JPEG and lets the media store and the image album set find it. It then uses
 * that item's path to mark the photo for face detection, make it its album's cover and delete it,
 * checking the state after each step. The second test shows that inserting the same favorite twice
 * leaves one row. The third shows that an unknown table path throws.
 */
package com.teltario.gallery.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.gallery.data.LocalAlbumSet;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** gallery.db behind EPhotoStampProvider: face scan rows, album covers and favorites. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class StampProviderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void faceScanRowsAndAlbumCoversOfAStoredPhoto() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        File photo = new File(mFolder.newFolder("Camera"), "me.jpg");
        // The 40x30 JPEG is encoded into memory first, then written to Camera/me.jpg in one go.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes.toByteArray());
        }
        Host.prepareMediaStore(mFolder.getRoot().getPath());
        MediaSet images = app.getDataManager().getMediaSet(LocalAlbumSet.getPathImage());
        // Reloaded after the store is prepared so the set sees the new folder. Camera/me.jpg is
        // the only picture under the root, so sub-set 0 is its album and item 0 is the photo.
        images.reload();
        MediaSet album = images.getSubMediaSet(0);
        MediaItem item = album.getMediaItem(0, 1).get(0);
        Path path = item.getPath();

        EPhotoStampManager manager = app.getEPhotoStampManager();
        // Before any scan row is written, the path is not in the face database.
        assertFalse(manager.isInFaceDBByPath(path, item.getFilePath()));
        // The two flags are passed as they stand. Afterwards the path is both in the face database
        // and marked as needing detection.
        manager.setDetectWithImagePath(path, true, false);
        assertTrue(manager.isInFaceDBByPath(path, item.getFilePath()));
        assertTrue(manager.isNeedDetectedByPath(path));

        manager.setCoverImage(album.getPath(), path);
        // The album's stored cover id must equal the item's own id.
        assertEquals(item.getItemId(), manager.getCoverImageID(album.getPath()));
        // Deleting the image also removes its face row, so the first check turns false again.
        manager.deleteImage(path);
        assertFalse(manager.isInFaceDBByPath(path, item.getFilePath()));
    }

    @Test
    public void favoritesHoldAnItemOnce() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        FavoritesProviderHelper.insert(resolver, 7, "/sdcard/a.jpg", "a", 1000L, 2);
        // The second insert repeats the same values, yet the count stays at 1. A lookup by file
        // path finds the row, and a delete by that path leaves 0.
        FavoritesProviderHelper.insert(resolver, 7, "/sdcard/a.jpg", "a", 1000L, 2);
        assertEquals(1, FavoritesProviderHelper.size(resolver));
        assertTrue(FavoritesProviderHelper.contains(resolver, "/sdcard/a.jpg"));
        FavoritesProviderHelper.delete(resolver, "/sdcard/a.jpg");
        assertEquals(0, FavoritesProviderHelper.size(resolver));
    }

    @Test
    public void anUnknownPathIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            // The stamp authority with a table it does not match: insert must throw SQLException,
            // and fail() runs if it returns.
            resolver.insert(Uri.parse("content://com.teltario.gallery.stamp.provider/nosuchtable"),
                    new ContentValues());
            fail();
        } catch (SQLException expected) {
        }
    }
}
