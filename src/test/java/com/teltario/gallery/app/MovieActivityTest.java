package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.teltario.gallery.R;
import com.teltario.gallery.util.RemoteMediaUtils;
import com.teltario.host.Host;
import com.teltario.host.PlayToApp;
import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class MovieActivityTest {

    @After
    public void tearDown() {
        System.clearProperty(PlayToApp.CONNECTED);
    }

    private ActivityController<MovieActivity> build(Uri uri) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                .setClassName(RuntimeEnvironment.getApplication(), MovieActivity.class.getName());
        return Robolectric.buildActivity(MovieActivity.class, intent);
    }

    /** The PlayTo app is installed, but its user chose no renderer: the movie screen plays the video itself. */
    @Test
    public void playsTheVideoItIsGiven() throws Exception {
        java.io.File clip = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "clip1.mp4");
        java.nio.file.Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        Uri uri = Uri.fromFile(clip);
        MovieActivity activity = build(uri).setup().get();
        Host.settle();

        VideoView video = (VideoView) activity.findViewById(R.id.surface_view);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        assertFalse(RemoteMediaUtils.isRemoteMediaWay());
        assertTrue(video.isPlaying());
        assertFalse(activity.isFinishing());
    }

    /** A file that the device can't read (a clip cut half-way through its moov box): the screen says so and closes. */
    @Test
    public void aVideoThatCannotBeReadIsTold() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.mp4");
        java.nio.file.Files.copy(getClass().getResourceAsStream("/clip.mp4"), file.toPath());
        try (java.io.RandomAccessFile cut = new java.io.RandomAccessFile(file, "rw")) {
            cut.setLength(3300); // its moov box is at 2545..4174
        }
        MovieActivity activity = build(Uri.fromFile(file)).setup().get();
        Host.settle();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.movie_cannot_play), ShadowToast.getTextOfLatestToast());
    }

    /** With the PlayTo app connected to a renderer, the movie screen hands the video to it, which plays it. */
    @Test
    public void aVideoIsPlayedOnThePlayToRenderer() throws Exception {
        // its user chose the renderer (./start --playto)
        System.setProperty(PlayToApp.CONNECTED, "true");
        java.io.File clip = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "media/clip.mp4");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        Host.prepare(RuntimeEnvironment.getApplication(), clip.getParent());
        ActivityController<MovieActivity> controller = build(Uri.fromFile(clip)).setup();
        Host.settle();

        assertTrue(RemoteMediaUtils.isRemoteMediaWay());
        RemoteMediaPlayer renderer = RemoteMediaUtils.getRemoteMediaPlayer();
        assertTrue(renderer.isPlaying());
        // the clip's length, its longest track (the sound)
        assertEquals(1128, renderer.getDuration());
        controller.pause().stop().destroy();
    }

    /** A file that the renderer can't play: the movie screen says so and closes, as when the device can't play it. */
    @Test
    public void aVideoThatTheRendererCannotPlayIsTold() throws Exception {
        System.setProperty(PlayToApp.CONNECTED, "true");
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "media/text.mp4");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "no video".getBytes());
        Host.prepare(RuntimeEnvironment.getApplication(), file.getParent());
        MovieActivity activity = build(Uri.fromFile(file)).setup().get();
        Host.waitFor(5000, activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.movie_cannot_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noUriClosesTheScreen() {
        // a finishing activity is not resumed: only onCreate runs
        assertTrue(build(null).create().get().isFinishing());
    }
}
