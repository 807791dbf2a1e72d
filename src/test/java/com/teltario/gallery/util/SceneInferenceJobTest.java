/*
 * Writes two real JPEGs and one four-byte broken file under the app's files directory and
 * registers them in the media store. It then runs BackgroundInferenceJob's inference task once on
 * the test thread. Afterwards the scene table must hold one row per image, the broken file
 * included, and InferenceTool must find no untracked image left.
 */
package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.gallery.provider.SceneTable;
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
 * Scene inference: the background job runs the scene detector over the images the scene table
 * doesn't track yet, one row each (an image that can't be decoded too), and a second run finds
 * nothing left.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class SceneInferenceJobTest {

    @Test
    public void untrackedImagesGetSceneRows() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        dir.mkdirs();
        for (String name : new String[] {"sea.jpg", "hill.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // NATIVE graphics mode makes compress produce real JPEG bytes that a decoder can
                // read.
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "broken.jpg"))) {
            // Four arbitrary bytes under a .jpg name make an image that can't be decoded.
            out.write(new byte[] {1, 2, 3, 4});
        }
        Host.prepareMediaStore(dir.getPath());

        // The service is created through Robolectric so it has its context; its inference task is
        // then run directly, not through the scheduler.
        BackgroundInferenceJob job = Robolectric.buildService(BackgroundInferenceJob.class).create().get();
        job.inferenceTask().run();

        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SceneTable.CONTENT_URI, null, null, null, null)) {
            // Three rows: the two decodable images and the broken one.
            assertEquals(3, c.getCount());
        }
        assertEquals(0, new InferenceTool(RuntimeEnvironment.getApplication()).getUntrackedImagesFromSceneTable().size());
    }
}
