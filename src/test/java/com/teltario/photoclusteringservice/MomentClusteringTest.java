package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Moments: the camera photos are grouped into photo events by time, each event with its cover and
 * its photos linked in clusteredimage; a photo that can't be decoded is grouped like the others.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class MomentClusteringTest {
    private static final long HOUR = 60L * 60 * 1000;

    private static void photo(File file, long time) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(time);
    }

    @Test
    public void cameraPhotosAreGroupedIntoEventsWithCovers() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        File camera = new File(PathUtils.getInternalCameraPath());
        assertTrue(camera.mkdirs() || camera.isDirectory());
        long day = 1700000000000L;
        photo(new File(camera, "breakfast.jpg"), day);
        photo(new File(camera, "coffee.jpg"), day + HOUR / 2);
        photo(new File(camera, "dinner.jpg"), day + 30 * HOUR);
        File broken = new File(camera, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        broken.setLastModified(day + HOUR);
        Host.prepareMediaStore(camera.getPath());

        ImageClusteringService service = Robolectric.buildService(ImageClusteringService.class).create().get();
        service.onHandleWork(new Intent().putExtra("label-changed", false));

        ContentResolver resolver = app.getContentResolver();
        int total = 0;
        try (Cursor c = resolver.query(PhotoEventContentProvider.EVENT_QUERY_URI, null, null, null, "start ASC")) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                total += c.getInt(c.getColumnIndex("count"));
                assertNotNull(c.getString(c.getColumnIndex("cover")));
                assertTrue(c.getString(c.getColumnIndex("cover")).startsWith("content://media/external/images/media/"));
            }
        }
        assertEquals(4, total);
        try (Cursor c = resolver.query(PhotoEventContentProvider.CLUSTERED_IMAGE_URI, null, null, null, null)) {
            assertEquals(4, c.getCount());
        }

        // A second run finds every photo linked and changes nothing.
        service.onHandleWork(new Intent());
        try (Cursor c = resolver.query(PhotoEventContentProvider.EVENT_QUERY_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void aNewPhotoReachesTheMomentsThroughTheContentTriggerJob() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        File camera = new File(PathUtils.getInternalCameraPath());
        assertTrue(camera.mkdirs() || camera.isDirectory());
        photo(new File(camera, "new.jpg"), 1700000000000L);
        Host.prepareMediaStore(camera.getPath());
        long id;
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, null, null, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }

        // JobIntentService keeps its enqueuer, with the job scheduler of the app that first queued work, for the
        // process: an earlier test's app here, one process an app on a device.
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();

        // The scheduler runs the content-trigger job with the changed item.
        Uri[] changed = {ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)};
        JobParameters params = null;
        for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors()) {
            if (c.getParameterCount() == 13) {
                params = (JobParameters) c.newInstance(null, null, 104, null, null, null, 0, false, false, false,
                        changed, new String[] {"media"}, null);
            }
        }
        Robolectric.buildService(PhotoClusterJob.class).create().get().onStartJob(params);
        Host.idle();

        // The moments' clustering work is queued; the scheduler runs it.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(ImageClusteringService.class.getName(), scheduler.getPendingJob(105).getService().getClassName());
        // and the face grouping counts the new pictures from now on
        assertEquals("com.teltario.gallery.cluster.NewPictureClusterJob", scheduler.getPendingJob(102).getService().getClassName());
        Robolectric.buildService(ImageClusteringService.class).create().get()
                .onHandleWork(new Intent().putExtra("label-changed", false));
        try (Cursor c = app.getContentResolver().query(PhotoEventContentProvider.CLUSTERED_IMAGE_URI,
                new String[] {"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getLong(0));
        }
    }
}
