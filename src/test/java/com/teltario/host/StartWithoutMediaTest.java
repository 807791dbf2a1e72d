package com.teltario.host;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.MovieActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start command's device without --media (README's examples): the gallery was granted its storage permissions. */
@RunWith(ProgramTestRunner.class)
public class StartWithoutMediaTest {
    @BeforeClass
    public static void startCommand() {
        System.setProperty("start.device", "true");
    }

    @AfterClass
    public static void done() {
        System.clearProperty("start.device");
    }

    @Test
    public void theMovieScreenPlaysTheFileItIsGiven() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4");
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        Host.settle();
        assertTrue(((VideoView) activity.findViewById(R.id.surface_view)).isPlaying());
    }
}
