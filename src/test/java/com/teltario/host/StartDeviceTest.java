package com.teltario.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.app.SimpleVrVideoActivity;
import com.teltario.gallery.provider.PanoramaProviderHelper;
import com.teltario.photoclusteringservice.ImageClusteringService;
import com.teltario.photoclusteringservice.PhotoEventContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's device (./start gallery --media DIR): the folder is the device's external storage, its media
 * and the gallery's storage permissions are there before the gallery's Application starts.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDeviceTest {
    @ClassRule
    public static TemporaryFolder sMedia = new TemporaryFolder();

    @BeforeClass
    public static void startCommand() throws Exception {
        File camera = sMedia.newFolder("DCIM", "Camera");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "IMG_1.jpg"));
        // a 360° video: the clip with the spherical video box in its video track (PanoramaUtils.extractVideoMeta)
        File clip = new File(sMedia.getRoot(), "clip.mp4");
        Files.copy(StartDeviceTest.class.getResourceAsStream("/clip.mp4"), clip.toPath());
        try (IsoFile iso = new IsoFile(clip.getPath());
                FileOutputStream out = new FileOutputStream(new File(camera, "VID_360.mp4"))) {
            UserBox spherical = new UserBox(new byte[16]);
            spherical.setData(("<rdf:SphericalVideo><GSpherical:ProjectionType>equirectangular"
                    + "</GSpherical:ProjectionType></rdf:SphericalVideo>").getBytes(StandardCharsets.UTF_8));
            iso.getMovieBox().getBoxes(TrackBox.class).get(0).addBox(spherical);
            iso.getBox(out.getChannel());
        }
        clip.delete();
        System.setProperty("start.device", "true");
        System.setProperty("start.media", sMedia.getRoot().getPath());
    }

    @AfterClass
    public static void done() {
        System.clearProperty("start.device");
        System.clearProperty("start.media");
    }

    @Test
    public void theStartUpPanoramaScanLetsA360VideoOpenTheVrViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.waitFor(10000, () -> {
            try (Cursor c = PanoramaProviderHelper.queryPanorama(app.getContentResolver(), null)) {
                return c.getCount() == 1;
            }
        });
        long id;
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, null, null, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        Intent intent = new Intent().putExtra("media-path", "/local/all")
                .putExtra("action_target_state", PhotoPage.class.getName())
                .putExtra(PhotoPage.KEY_MEDIA_ITEM_PATH, "/local/video/item/" + id);
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        Host.settle();
        View page = activity.findViewById(R.id.gl_root_view);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, page.getWidth() / 2f, 300, 0));
        Host.settle();
        assertEquals(SimpleVrVideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCameraPhotosOfTheMediaMakeTheMoments() throws Exception {
        // the moments' clustering, as the job scheduler hands it its work
        ImageClusteringService service = Robolectric.buildService(ImageClusteringService.class).create().get();
        Method work = ImageClusteringService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent().putExtra("label-changed", false));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoEventContentProvider.EVENT_QUERY_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
