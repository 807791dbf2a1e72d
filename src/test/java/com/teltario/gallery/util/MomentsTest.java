/*
 * Checks how EventViewUtils and PKGGalleryUtility read moment albums from a media store prepared
 * over a temporary folder. The device has neither a photo event provider nor the graph. The first
 * test makes a folder with two dated photos and an empty one. It checks the folder's entry and
 * event path, and that every graph-backed lookup comes back empty. The second test checks that a
 * moment URI is escaped inside the query text.
 */
package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.data.BucketHelper.BucketEntry;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The moment (event) albums' entries as EventViewUtils and PKGGalleryUtility read them. */
@RunWith(ProgramTestRunner.class)
public class MomentsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a real 8x8 JPEG and sets its modification time, so the two photos carry distinct,
     * ordered times.
     */
    private static void file(File file, long time) throws Exception {
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(time);
    }

    @Test
    public void aFoldersMomentIsItsNewestItemAndNoMomentProviderGivesNoCameraMoments() throws Exception {
        File trip = mFolder.newFolder("Trip");
        File empty = mFolder.newFolder("Empty");
        file(new File(trip, "a.jpg"), 1000000L);
        file(new File(trip, "b.jpg"), 2000000L);
        Host.prepareMediaStore(mFolder.getRoot().getPath());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        EventViewUtils.initialize(activity);
        ContentResolver resolver = activity.getContentResolver();

        // The bucket id is taken as the hash code of the lower-cased absolute path, the key
        // loadAlbumSingletEntry is asked for.
        int tripId = trip.getAbsolutePath().toLowerCase().hashCode();
        BucketEntry entry = EventViewUtils.loadAlbumSingletEntry(resolver, activity, tripId, true);
        assertEquals("Trip", entry.bucketName);
        // The expected path joins the bucket id and, after "~", the hash id of the entry's date
        // followed by the text 0.00.0; the 6 is passed as it stands.
        assertEquals("/event/album/all/" + tripId + "~"
                + EventViewUtils.getStringHashId(entry.dateTakenMs + "0.00.0"),
                EventViewUtils.getEventAlbumPath(entry, 6).toString());
        // A folder with no media yields null rather than an empty entry.
        assertNull(EventViewUtils.loadAlbumSingletEntry(resolver, activity,
                empty.getAbsolutePath().toLowerCase().hashCode(), true));

        // neither photo event provider nor the PKG graph is on this device
        assertEquals(0, EventViewUtils.loadBucketEntriesFromPKG(
                ThreadPool.JOB_CONTEXT_STUB, resolver, activity).length);
        // Without the graph, the answer is still a JSON object with isConnected false and an empty
        // photoEvent, not null.
        JSONObject link = PKGGalleryUtility.findBucketConnection(resolver, String.valueOf(tripId));
        assertFalse(link.getBoolean("isConnected"));
        assertEquals("", link.getString("photoEvent"));
        assertFalse(EventViewUtils.isConnectToCal(tripId));
    }

    @Test
    public void aMomentsUriCannotCloseItsReferenceInTheGraphQuery() {
        // The space and the closing angle bracket become %20 and %3E, so the URI cannot end its
        // <...> reference early and add text to the query.
        String query = PKGGalleryUtility.getSPARQLForQueryPhotoEvent("urn:moment 1>");
        assertTrue(query.contains("<urn:moment%201%3E> a echo:PhotoEvent"));
        assertFalse(query.contains("PHOTOEVENT"));
    }
}
