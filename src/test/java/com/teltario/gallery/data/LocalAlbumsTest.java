/*
 * Builds Trip and Pets folders holding solid blue JPEGs and an eight-byte dog.mp4, plus an Empty
 * folder. Every file gets a fixed modification time. The folders are scanned into the media store,
 * and albums, items and thumbnails are read through EPhotoAppImpl's DataManager. albums keys each
 * sub-set by name, so it depends on folder names being distinct. The tests cover grouping by
 * folder, newest-first order, thumbnail caching, lookup by path and by uri, the change notice
 * after an insert, deletion of an item together with its file, and that unknown paths and empty
 * folders give nothing.
 */
package com.teltario.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.annotation.GraphicsMode;

/** The device's albums, grouped by folder, as the pages read them through the DataManager. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private EPhotoAppImpl mApp;
    /**
     * Kept so that tests can add files to Trip, or check them, after setUp.
     */
    private File mTrip;

    @Before
    public void setUp() throws Exception {
        mApp = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        Host.forgetPathObjects();
        mTrip = mFolder.newFolder("Trip");
        File pets = mFolder.newFolder("Pets");
        mFolder.newFolder("Empty");
        photo(new File(mTrip, "beach.jpg"), 640, 480, 1000);
        photo(new File(mTrip, "hill.jpg"), 320, 240, 2000);
        photo(new File(pets, "cat.jpg"), 200, 300, 3000);
        try (FileOutputStream out = new FileOutputStream(new File(pets, "dog.mp4"))) {
            // An eight-byte stub written as dog.mp4; the first test expects it listed as a video.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Setting it to 4000 makes the video the newest file, ahead of cat at 3000.
        new File(pets, "dog.mp4").setLastModified(4000);
        Host.prepareMediaStore(mFolder.getRoot().getPath());
    }

    private static void photo(File file, int width, int height, long time) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bitmap is compressed into memory first, and the file is written in one step
        // afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        // The time is set after writing, because writing the file updates its modification time.
        file.setLastModified(time);
    }

    private Map<String, MediaSet> albums(MediaSet set) {
        // If two sub-sets had the same name, only the last would stay in the map.
        Map<String, MediaSet> albums = new HashMap<>();
        for (int i = 0; i < set.getSubMediaSetCount(); i++) {
            albums.put(set.getSubMediaSet(i).getName(), set.getSubMediaSet(i));
        }
        return albums;
    }

    @Test
    public void albumsByFolderWithTheirItemsAndThumbnails() {
        DataManager manager = mApp.getDataManager();
        MediaSet all = manager.getMediaSet("/local/all");
        all.reload();

        Map<String, MediaSet> albums = albums(all);
        // Empty holds no media, so only Trip and Pets count as albums.
        assertEquals(2, albums.size());
        // the nearby-devices source stands beside the local one
        assertNotNull(manager.getMediaObject(com.teltario.DLNA.DMC.DmcSource.PATH_ALL_NEARBY_DEVICES));
        MediaSet trip = albums.get("Trip");
        MediaSet pets = albums.get("Pets");
        assertEquals(2, trip.getMediaItemCount());
        assertEquals(2, pets.getMediaItemCount());
        // the newest first: the video of Pets, then the cat
        ArrayList<MediaItem> items = pets.getMediaItem(0, 10);
        assertEquals(MediaObject.MEDIA_TYPE_VIDEO, items.get(0).getMediaType());
        assertEquals("cat", items.get(1).getName());

        // Index 1 is beach, the older of Trip's two photos (1000 against hill's 2000).
        MediaItem beach = trip.getMediaItem(0, 10).get(1);
        assertEquals("beach", beach.getName());
        assertEquals(640, beach.getWidth());
        Bitmap thumbnail = beach.requestImage(MediaItem.TYPE_THUMBNAIL)
                .run(ThreadPool.JOB_CONTEXT_STUB);
        assertNotNull(thumbnail);
        // The thumbnail is at most twice the target size, and it keeps the 640 by 480 aspect of
        // about 1.333 to within 0.05.
        assertTrue(thumbnail.getWidth() <= MediaItem.sThumbnailTargetSize * 2);
        assertEquals(640f / 480f, (float) thumbnail.getWidth() / thumbnail.getHeight(), 0.05f);
        // the thumbnail is kept for the next request
        assertNotNull(mApp.getImageCacheService().getImageData(beach.getPath(),
                ((LocalImage) beach).dateModifiedInSec, MediaItem.TYPE_THUMBNAIL));

        // path to object and back, and the content uri to the path
        assertSame(beach, manager.getMediaObject(beach.getPath().toString()));
        assertSame(beach.getPath(), manager.findPathByUri(beach.getContentUri(), null));
    }

    @Test
    public void aNewPhotoMarksTheAlbumsDirty() throws Exception {
        MediaSet all = mApp.getDataManager().getMediaSet("/local/all");
        // Keeps the version from the first reload, to compare against after the insert.
        long version = all.reload();
        File added = new File(mTrip, "night.jpg");
        photo(added, 100, 100, 5000);
        ContentValues values = new ContentValues();
        values.put("_data", added.getPath());
        mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Lets the insert's change notice reach the album set before the next reload.
        Host.idle();

        // The insert changed the data, so reload reports a new version and Trip now counts three
        // items.
        assertNotSame(version, all.reload());
        assertEquals(3, albums(all).get("Trip").getMediaItemCount());
    }

    /** As on a device, a deleted photo goes with its file: the next scan of the folder doesn't bring it back. */
    @Test
    public void aDeletedPhotoGoesWithItsFile() {
        MediaSet all = mApp.getDataManager().getMediaSet("/local/all");
        all.reload();
        // Deletes beach, the second item of Trip.
        albums(all).get("Trip").getMediaItem(0, 10).get(1).delete();

        assertFalse(new File(mTrip, "beach.jpg").exists());
        // Scanning the folder again finds only hill in Trip, because beach.jpg is gone from disk.
        Host.prepareMediaStore(mFolder.getRoot().getPath());
        all.reload();
        assertEquals(1, albums(all).get("Trip").getMediaItemCount());
    }

    @Test
    public void aPathThatNamesNothingGivesNoObject() {
        DataManager manager = mApp.getDataManager();
        // An unknown item id and an unknown source both give null rather than an object.
        assertNull(manager.getMediaObject("/local/image/item/999"));
        assertNull(manager.getMediaObject("/nosuchsource/all"));
        // an empty folder is no album
        MediaSet images = manager.getMediaSet("/local/image");
        images.reload();
        // Only folders holding images count here: Trip, and Pets because of cat; Empty is left
        // out.
        assertEquals(2, images.getSubMediaSetCount());
    }
}
