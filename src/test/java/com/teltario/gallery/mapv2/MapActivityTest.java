/*
 * Two checks of the map screen opened on the /local/all media path. With two photos in the camera
 * folder, the host prepared and the batch service bound in-process, the screen stays open with a
 * filled drawer list. Built with none of that, it is already finishing after create.
 */
package com.teltario.gallery.mapv2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.BatchService;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Places on Google Maps: the screen opens on the album's photos with its drawer. The map itself
 * needs Play services, which the host lacks, so no marker is drawn here.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    @Test
    public void opensWithTheDrawerWhileTheMapLoads() throws Exception {
        // Two blank JPEGs in DCIM/Camera under external storage give the drawer something to list.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The host is prepared over DCIM, the parent of the Camera folder.
        Host.prepare(RuntimeEnvironment.getApplication(), camera.getParent());
        // The batch service is created in-process and registered with the shadow application, so a
        // bindService for it is answered with this service's own binder.
        BatchService batch = Robolectric.buildService(BatchService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BatchService.class), batch.onBind(null));

        Intent intent = new Intent().putExtra("media-path", "/local/all");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Lets background loading finish before the drawer's adapter is read.
        Host.settle();

        assertFalse(activity.isFinishing());
        ListView devices = (ListView) activity.findViewById(R.id.drawer_device_list);
        assertTrue(devices.getAdapter().getCount() > 0);
    }

    @Test
    public void withoutStorageAccessTheScreenCloses() {
        Intent intent = new Intent().putExtra("media-path", "/local/all");
        // Nothing is prepared and only create runs, yet the activity is already finishing.
        assertTrue(Robolectric.buildActivity(MapActivity.class, intent).create().get().isFinishing());
    }
}
