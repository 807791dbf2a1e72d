package com.teltario.microfilm.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.util.Pair;
import android.util.Size;

import com.teltario.microfilm.transcoder.format.ScaleDownEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

/** The resolutions a video can be exported at: its own short side and the tiers below it, largest first. */
@RunWith(com.teltario.host.ProgramTestRunner.class)
public class ScaleDownUtilsTest {

    private static void video(String path, int width, int height) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                String.valueOf(height));
    }

    @Test
    public void tiersKeepTheSourcesOrientationAndEvenSides() {
        video("/sdcard/DCIM/wide.mp4", 1920, 1080);
        Pair<ArrayList<ScaleDownEnum>, Boolean> wide = ScaleDownUtils.getAvailableScaleDownEnum("/sdcard/DCIM/wide.mp4");
        assertEquals(Arrays.asList(ScaleDownEnum.RES_1080P, ScaleDownEnum.RES_720P, ScaleDownEnum.RES_480P,
                ScaleDownEnum.RES_360P), wide.first);
        assertTrue(wide.second);
        assertEquals(new Size(1280, 720), ScaleDownEnum.RES_720P.getSize());

        // A portrait source with an odd scaled side: 480 * 1000 / 750 = 640, 360 * 1000 / 750 = 480.
        video("/sdcard/DCIM/tall.mp4", 750, 1000);
        Pair<ArrayList<ScaleDownEnum>, Boolean> tall = ScaleDownUtils.getAvailableScaleDownEnum("/sdcard/DCIM/tall.mp4");
        assertEquals(Arrays.asList(ScaleDownEnum.RES_720P, ScaleDownEnum.RES_480P, ScaleDownEnum.RES_360P), tall.first);
        assertTrue(!tall.second);
        assertEquals(new Size(720, 960), ScaleDownEnum.RES_720P.getSize());
        assertEquals("Portrait", ScaleDownEnum.RES_720P.getSizeString());
    }

    @Test
    public void aFileWithoutVideoSizeHasNoChoice() {
        assertNull(ScaleDownUtils.getAvailableScaleDownEnum("/sdcard/Music/song.mp3"));
        assertNull(ScaleDownUtils.getAvailableScaleDownEnum(""));
    }
}
