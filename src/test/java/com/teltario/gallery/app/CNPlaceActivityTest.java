/*
 * Checks the CN places screen over four camera photos. Two are taken near Taipei, one in Paris,
 * and one has no GPS tags. The photos near each other must form a group of 2, and Paris a group of
 * 1. The untagged photo falls in no group. Clicking the Taipei group opens the gallery on a place
 * set holding its two photos.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import com.teltario.gallery.R;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Places (CN): the photos with a place are grouped by where they were taken, and a group opens
 * the album page of its photos; a photo without a place is left out.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CNPlaceActivityTest {

    /**
     * Writes a 32 by 24 JPEG. GPS tags are added only when lat is not 0, so a lat of 0 yields a
     * photo without a place.
     */
    private static void photo(File dir, String name, double lat, double lng) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (lat != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setLatLong(lat, lng);
            exif.saveAttributes();
        }
    }

    /**
     * Without this, the next test would see path objects left over from this test's album.
     */
    @After
    public void tearDown() throws Exception {
        // the album's items' paths outlive the test's app
        Host.forgetPathObjects();
    }

    @Test
    public void photosAreGroupedByPlaceAndAGroupOpensItsPhotos() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        photo(camera, "taipei1.jpg", 25.0330, 121.5654);
        photo(camera, "taipei2.jpg", 25.0340, 121.5640);
        photo(camera, "paris.jpg", 48.8566, 2.3522);
        photo(camera, "nowhere.jpg", 0, 0);
        // Points the gallery at DCIM, the parent of the Camera folder, so the photos are scanned
        // as local media.
        Host.prepare(RuntimeEnvironment.getApplication(), camera.getParent());
        // The places page needs the phone-state permission, so it is granted before the page
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the page binds its batch service, as on a device
        BatchService batch = Robolectric.buildService(BatchService.class).create().get();
        // Makes a bind to BatchService return this instance's binder, so the page's bind connects
        // under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), BatchService.class),
                batch.onBind(null));

        // Opens the places screen on all local photos.
        Intent intent = new Intent().putExtra("media-path", "/local/all").putExtra("all_photos", true);
        CNPlaceActivity activity = Robolectric.buildActivity(CNPlaceActivity.class, intent).setup().get();
        Host.settle();

        ListView groups = (ListView) activity.findViewById(R.id.place_group_list);
        // Exactly two groups are expected: Taipei and Paris. The untagged photo forms none.
        assertEquals(2, groups.getAdapter().getCount());
        // the two Taipei photos make one group, Paris the other
        int taipei = groups.getAdapter().getItem(0).toString().endsWith("(2)") ? 0 : 1;
        assertTrue(groups.getAdapter().getItem(taipei).toString().endsWith("(2)"));
        assertTrue(groups.getAdapter().getItem(1 - taipei).toString().endsWith("(1)"));

        groups.performItemClick(groups.getChildAt(taipei), taipei, taipei);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(EPhotoActivity.class.getName(), album.getComponent().getClassName());
        // The started album's path is a place set: /place/1/ followed by two numbers separated by
        // a comma.
        assertTrue(album.getStringExtra("media-path"), album.getStringExtra("media-path").matches("/place/1/\\d+,\\d+"));

        // the place album holds the group's two photos
        EPhotoActivity gallery = Robolectric.buildActivity(EPhotoActivity.class, album).setup().get();
        final AlbumPage page = (AlbumPage) gallery.getStateManager().getTopState();
        Host.waitFor(5000, page::isLoaded);
        // The place album holds only the group's two photos.
        assertEquals(2, page.getItemCount());
    }
}
