/*
 * Builds a folder with one geotagged and one untagged JPEG, indexes it into the media store, and
 * gives the device geocoder a fixed answer for the tagged photo's place. It then starts the
 * location job and polls the location table until a row appears. The geocoder answer is set and
 * looked up once before the job runs; the job's single row is expected to carry that place's name.
 */
package com.teltario.gallery.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import androidx.exifinterface.media.ExifInterface;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.gallery.provider.LocationTable;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The location job puts the geotagged photos into the location table, grouped by place. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class LocationJobTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a blank 32x24 JPEG and, when coordinates are given, stores them in its EXIF GPS tags;
     * null leaves the photo with no location.
     */
    private File photo(File dir, String name, double[] latLng) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (latLng != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setLatLong(latLng[0], latLng[1]);
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void geotaggedPhotosAreTaggedWithTheirPlace() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        File trip = mFolder.newFolder("Trip");
        photo(trip, "harbour.jpg", new double[] {25.03, 121.56});
        photo(trip, "home.jpg", null);
        Host.prepareMediaStore(trip.getPath());
        Address taipei = new Address(Locale.US);
        taipei.setLocality("Taipei");
        taipei.setCountryName("Taiwan");

        // The device's geocoder answers for the photo's place (the reverse geocoder keeps answers).
        double lat;
        double lng;
        try (Cursor c = app.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"latitude", "longitude"}, "latitude != 0", null, null)) {
            c.moveToFirst();
            lat = c.getDouble(0);
            lng = c.getDouble(1);
        }
        ReverseGeocoder geocoder = new ReverseGeocoder(app);
        // The geocoder field is private, so reflection reaches it and its shadow is given a
        // one-address answer list.
        Field field = ReverseGeocoder.class.getDeclaredField("mGeocoder");
        field.setAccessible(true);
        Shadows.shadowOf((Geocoder) field.get(geocoder)).setFromLocation(Collections.singletonList(taipei));
        // The lookup is made here, with the shadowed answer, before the job starts.
        geocoder.lookupAddress(lat, lng, false);

        LocationJob job = Robolectric.buildService(LocationJob.class).create().get();
        // A true return means the job's work goes on in the background; null parameters are passed
        // and the call still returns true.
        assertTrue(job.onStartJob(null));

        ContentResolver resolver = app.getContentResolver();
        int rows = 0;
        // Polls every 50 ms, at most 100 times, until the background work has written a row.
        for (int i = 0; i < 100 && rows == 0; i++) {
            Thread.sleep(50);
            try (Cursor c = resolver.query(LocationTable.CONTENT_URI, null, null, null, null)) {
                rows = c.getCount();
            }
        }
        try (Cursor c = resolver.query(LocationTable.CONTENT_URI, new String[] {"_data", "_group_name"},
                null, null, null)) {
            // Only the geotagged photo gets a row; the untagged one is left out.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(0).endsWith("harbour.jpg"));
            assertEquals("Taipei", c.getString(1));
        }
    }
}
