package com.teltario.host;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.MovieActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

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
    public void theMovieScreenPlaysTheFileItIsGiven() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/DCIM/clip.mp4"),
                "video/mp4");
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        Host.settle();
        assertTrue(((VideoView) activity.findViewById(R.id.surface_view)).isPlaying());
    }
}
