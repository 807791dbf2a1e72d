package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.teltario.gallery.R;
import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class MovieActivityTest {

    private ActivityController<MovieActivity> build(Uri uri) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                .setClassName(RuntimeEnvironment.getApplication(), MovieActivity.class.getName());
        return Robolectric.buildActivity(MovieActivity.class, intent);
    }

    @Test
    public void playsTheVideoItIsGiven() {
        Uri uri = Uri.parse("file:///sdcard/DCIM/clip1.mp4");
        MovieActivity activity = build(uri).setup().get();

        VideoView video = (VideoView) activity.findViewById(R.id.surface_view);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noUriClosesTheScreen() {
        // a finishing activity is not resumed: only onCreate runs
        assertTrue(build(null).create().get().isFinishing());
    }
}
