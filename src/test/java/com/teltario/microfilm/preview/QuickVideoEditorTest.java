/*
 * Exercises the gallery's video editor, its encoding service and the share converter under
 * Robolectric. The host fills the media store, and the media shadows answer for the files. Fake
 * videos are 4096-byte files whose length, size, colours and tracks are registered with the shadow
 * retriever and extractor. Real clips are copied from test resources whenever the written output
 * must be read back. Tests reach an activity either as a user would, through the gallery's album
 * pages and selection menu, or by building it from an intent with a FilePath extra, a data Uri or
 * share extras. Work runs on other threads, so await() polls a condition while idling the host,
 * and tearDown destroys whichever activity a test left in controller and clears the trim range
 * property.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.host.Host;
import com.teltario.host.TrimEditorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The quick video editor and the HDR share converter, started the way the gallery's selection mode starts them. */
@RunWith(com.teltario.host.ProgramTestRunner.class)
public class QuickVideoEditorTest {

    private Context context;
    private File media;
    /**
     * Set by tests that open an editor or converter so tearDown can destroy it. It stays null for
     * tests that only run the service.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        // paths are interned for the process and hold the objects of the earlier tests' apps
        Host.forgetPathObjects();
        context = RuntimeEnvironment.getApplication();
        // Every test file lives under this folder, which Host.prepare is pointed at.
        media = new File(context.getCacheDir(), "media");
        // Granted before each test, so the gallery, editor and service see both permissions as
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void tearDown() {
        // System properties last for the whole process, so a trim range left here would reach the
        // next test's trim editor.
        System.clearProperty(TrimEditorActivity.RANGE);
        if (controller != null) {
            // Destroys the activity in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** One video in the media store: the media framework knows its length, size, colours and tracks. */
    private Uri video(String name, int colorStandard, int colorTransfer) throws Exception {
        // Videos go in a Movies subfolder, created with any missing parents, and hold 4096 zero
        // bytes.
        File file = new File(media, "Movies/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        // The query below expects a row for the file after this call, and fails at moveToFirst if
        // there is none.
        Host.prepare(RuntimeEnvironment.getApplication(), media.getPath());
        Uri uri;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[] {file.getPath()}, null)) {
            assertTrue(cursor.moveToFirst());
            // The content Uri is the store's video collection with the row's id appended.
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        }
        // The metadata is registered under both the content Uri and the plain path, so the video
        // has the same facts whichever way it is opened.
        for (DataSource source : Arrays.asList(DataSource.toDataSource(context, uri),
                DataSource.toDataSource(file.getPath()))) {
            // 5000 ms long, 1280×720, no rotation and 4,000,000 bit/s, plus the caller's colour
            // values. Keys are written as strings here and parsed back to ints when added.
            String[][] metadata = {
                    {"" + MediaMetadataRetriever.METADATA_KEY_DURATION, "5000"},
                    {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280"},
                    {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720"},
                    {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0"},
                    {"" + MediaMetadataRetriever.METADATA_KEY_BITRATE, "4000000"},
                    {"" + MediaMetadataRetriever.METADATA_KEY_COLOR_STANDARD, "" + colorStandard},
                    {"" + MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER, "" + colorTransfer}};
            for (String[] m : metadata) {
                ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(m[0]), m[1]);
            }
        }
        // The extractor knows the file by path only. It holds an AVC picture track of 3000 bytes
        // carrying the same colour values and two codec-config buffers, and a 1000-byte AAC stereo
        // track at 44.1 kHz.
        MediaFormat picture = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        picture.setInteger(MediaFormat.KEY_COLOR_STANDARD, colorStandard);
        picture.setInteger(MediaFormat.KEY_COLOR_TRANSFER, colorTransfer);
        picture.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x64, 0, 0x1f}));
        picture.setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xee}));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), picture, new byte[3000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[1000]);
        return uri;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 5 s from the first call. A condition that is already true returns at
        // once, and otherwise the loop idles the host every 10 ms until the condition holds or the
        // timeout assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            Host.idle();
        }
    }

    /** The gallery's album of the video, its first items selected, and the selection menu's item clicked. */
    private Intent fromSelection(int menuItem, int items) throws Exception {
        // The gallery opens on the album set. Tapping the first album pushes that album's page,
        // the long tap selects its first item, and the taps that follow add items 1 to items - 1.
        EPhotoActivity gallery = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        AlbumSetPage albums = (AlbumSetPage) gallery.getStateManager().getTopState();
        await(albums::isLoaded);
        albums.onSingleTapUp(0);
        AlbumPage album = (AlbumPage) gallery.getStateManager().getTopState();
        await(album::isLoaded);
        album.onLongTap(0);
        for (int i = 1; i < items; i++) {
            album.onSingleTapUp(i);
        }
        assertEquals(items, album.getSelectionManager().getSelectedCount());
        // clickMenuItem returns true only if the menu handled the item. The activity it starts is
        // the intent under test.
        assertTrue(shadowOf(gallery).clickMenuItem(menuItem));
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void selectedVideoIsMutedAndExportedAtTheChosenResolution() throws Exception {
        Uri uri = video("clip.mp4", 1, 3);
        Intent intent = fromSelection(R.id.action_edit_video, 1);
        assertEquals(VideoEditorActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is handed the media store Uri that video() returned.
        assertEquals(uri, intent.getData());

        ActivityController<VideoEditorActivity> c = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup();
        controller = c;
        VideoEditorActivity activity = c.get();
        Host.idle();
        // A single tap on Sound sets the trim info's volume to 0.
        activity.findViewById(R.id.tv_vid_editor_func_sound).performClick();
        assertEquals(0f, VideoEditorActivity.getTrimInfo(activity).volume, 0f);

        shadowOf(activity).clickMenuItem(R.id.video_editor_export);
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The name offered is the clip's name with a _1 suffix.
        assertEquals("clip_1", ((EditText) dialog.findViewById(R.id.et_video_name)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Skips any other services the editor started until the encoder's start intent is found.
        Intent start = shadowOf(activity).getNextStartedService();
        while (start != null && !EncodeVideoService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(activity).getNextStartedService();
        }
        assertEquals("com.teltario.gallery.videditor.ACTN_START", start.getAction());
        // The volume of 0 goes to the service, and the output width is the source's 1280.
        assertEquals(0f, start.getFloatExtra("VIDEO_VOLUME", 1f), 0f);
        assertEquals(1280, start.getIntExtra("OUTPUT_WIDTH", 0));
        // Robolectric only records startService, so the service is created and its command run by
        // hand.
        ServiceController<EncodeVideoService> service = Robolectric.buildService(EncodeVideoService.class, start)
                .create().startCommand(0, 1);
        File saved = new File(media, "Movies/clip_1.mp4");
        // The new file sits beside the source as clip_1.mp4, and its path reaching the media
        // scanner means it was written.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        // the clip's picture without its sound
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(saved.getPath());
        // Only the picture track is left, because the volume was 0.
        assertEquals(1, extractor.getTrackCount());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // the media scanner's answer: the service reports success, and the editor returns the new video
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the media store Uri of the new file, looked up by its path.
        assertEquals(mediastore.MediaStoreUris.queryUri(context.getContentResolver(), saved.getPath()),
                shadowOf(activity).getResultIntent().getData());
    }

    /** A real clip (test data made with ffmpeg, turned a quarter): the media framework reads its facts from the file. */
    @Test
    public void aRealClipOpensWithItsLengthSizeAndRotation() throws Exception {
        File clip = new File(media, "Movies/real.mp4");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        // Opened by file path through the FilePath extra, with no media store Uri.
        controller = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(context, VideoEditorActivity.class).putExtra("FilePath", clip.getPath())).setup();
        VideoEditorActivity activity = (VideoEditorActivity) controller.get();
        Host.idle();

        assertTrue(!activity.isFinishing());
        // The total time is shown as minutes:seconds.
        assertEquals("00:01", ((android.widget.TextView) activity.findViewById(R.id.tv_vid_editor_total_time))
                .getText().toString());
        // The player view's ConstraintLayout ratio is given as a width:height string.
        assertEquals("48:64", ((androidx.constraintlayout.widget.ConstraintLayout.LayoutParams)
                activity.findViewById(R.id.vv_vid_editor_main).getLayoutParams()).dimensionRatio);
    }

    /** An HDR clip is converted on export, so its own size, with no edits, can't be saved: Save starts disabled. */
    @Test
    public void exportOfAnHdrClipWithNoEditsOpensTheDialogWithSaveDisabled() throws Exception {
        // BT2020 colour with the ST2084 transfer marks this clip as HDR.
        video("hdr.mp4", MediaFormat.COLOR_STANDARD_BT2020, MediaFormat.COLOR_TRANSFER_ST2084);
        controller = Robolectric.buildActivity(VideoEditorActivity.class, new Intent(context, VideoEditorActivity.class)
                .putExtra("FilePath", new File(media, "Movies/hdr.mp4").getPath())).setup();
        Host.idle();
        shadowOf(controller.get()).clickMenuItem(R.id.video_editor_export);
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        // A second idle lets the dialog finish setting up before the Save button's state is read.
        Host.idle();
        assertTrue(!((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .isEnabled());
    }

    @Test
    public void aSecondTapOnSoundTurnsTheSoundOnAgain() throws Exception {
        video("clip.mp4", 1, 3);
        ActivityController<VideoEditorActivity> c = Robolectric.buildActivity(VideoEditorActivity.class,
                fromSelection(R.id.action_edit_video, 1)).setup();
        controller = c;
        VideoEditorActivity activity = c.get();
        Host.idle();
        // This first tap mutes the clip.
        activity.findViewById(R.id.tv_vid_editor_func_sound).performClick();
        // the player takes the change on a thread of its own, then tells the editor
        Host.waitFor(5000, () -> !activity.processing);
        activity.findViewById(R.id.tv_vid_editor_func_sound).performClick();
        // The second tap brings the volume back to 1.
        assertEquals(1f, VideoEditorActivity.getTrimInfo(activity).volume, 0f);
    }

    @Test
    public void aFileThatIsNoVideoClosesTheEditor() throws Exception {
        File picture = new File(media, "Pictures/pic.jpg");
        picture.getParentFile().mkdirs();
        // An empty file under Pictures, which the editor is given as its video.
        new FileOutputStream(picture).close();
        // an activity that finishes in onCreate is not started or resumed
        VideoEditorActivity activity = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(context, VideoEditorActivity.class).putExtra("FilePath", picture.getPath())).create().get();
        assertTrue(activity.isFinishing());
        // The toast reads the unsupported-format string.
        assertEquals(context.getString(R.string.multi_video_unsupported_format_resolution),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportServiceRefusesAJobWithoutOutputSize() throws Exception {
        video("clip.mp4", 1, 3);
        File out = new File(media, "Movies/out.mp4");
        // The job gives the source and output paths but no OUTPUT_WIDTH, OUTPUT_HEIGHT or
        // OUTPUT_BITRATE.
        Robolectric.buildService(EncodeVideoService.class, new Intent(context, EncodeVideoService.class)
                .setAction("com.teltario.gallery.videditor.ACTN_START")
                .putExtra("VIDEO_PATH", new File(media, "Movies/clip.mp4").getPath())
                .putExtra("OUTPUT_PATH", out.getPath())).create().startCommand(0, 1);
        // With no event to await, the test sleeps briefly and idles the host, then checks that no
        // output was written.
        Thread.sleep(100);
        Host.idle();
        assertTrue(!out.exists());
    }

    @Test
    public void exportKeepsTheTrimmedRangeAndPutsTheMusicInPlaceOfTheClipsSound() throws Exception {
        // real clips (test data made with ffmpeg, 1 s, with sound, turned a quarter by exiftool: its matrix with a
        // translation): the clip and the music
        File clip = new File(media, "Movies/clip.mp4");
        File music = new File(media, "Music/song.m4a");
        // The same test resource is copied in as both the clip and the music.
        for (File file : new File[] {clip, music}) {
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(getClass().getResourceAsStream("/turned.mp4"), file.toPath());
        }
        // Prepared after both copies, so the store knows both files.
        Host.prepare(RuntimeEnvironment.getApplication(), media.getPath());
        File out = new File(media, "Movies/clip_1.mp4");
        Intent start = new Intent(context, EncodeVideoService.class)
                .setAction("com.teltario.gallery.videditor.ACTN_START")
                .putExtra("VIDEO_PATH", clip.getPath())
                .putExtra("VIDEO_TRIM_START", 200L).putExtra("VIDEO_TRIM_END", 800L)
                .putExtra("VIDEO_VOLUME", 1f).putExtra("MUSIC_PATH", music.getPath())
                .putExtra("OUTPUT_PATH", out.getPath()).putExtra("OUTPUT_WIDTH", 48)
                .putExtra("OUTPUT_HEIGHT", 64).putExtra("OUTPUT_BITRATE", 5000000);
        Robolectric.buildService(EncodeVideoService.class, start).create().startCommand(0, 1);
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
        // an MP4 of the clip's picture, turned as the clip, and the music; the clip's sound is left out
        MediaExtractor saved = new MediaExtractor();
        saved.setDataSource(out.getPath());
        // Two tracks: the picture and the music.
        assertEquals(2, saved.getTrackCount());
        // the picture from its sync sample at 0 s, each frame at its time, with the B-frames before the end and the
        // picture past the end that they refer to
        MediaExtractor source = new MediaExtractor();
        source.setDataSource(clip.getPath());
        // Both files are read from track 0, comparing each sample's time in microseconds. Both
        // advance() calls must run out together, so the output holds exactly the source's picture
        // samples.
        source.selectTrack(0);
        saved.selectTrack(0);
        boolean more;
        do {
            assertEquals(source.getSampleTime(), saved.getSampleTime());
            more = source.advance();
            assertEquals(more, saved.advance());
        } while (more);
        // The picture keeps the source's quarter turn, as a rotation of 270.
        assertEquals(270, saved.getTrackFormat(0).getInteger(MediaFormat.KEY_ROTATION));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, saved.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
        // the picture's track header says its length, the clip's 1 s here (it has B frames: an edit list), as players
        // elsewhere read it
        try (IsoFile file = new IsoFile(out.getPath())) {
            // Turns the track header's duration, counted in the movie's timescale, into
            // milliseconds. For example, a duration of 600 at a timescale of 600 gives 600 × 1000
            // / 600 = 1000. The product is a long, so it cannot overflow an int.
            assertEquals(1000, file.getMovieBox().getBoxes(TrackBox.class).get(0).getTrackHeaderBox().getDuration()
                    * 1000 / file.getMovieBox().getMovieHeaderBox().getTimescale());
        }
    }

    /** Trim opens the companion app's trim editor; an export of the trimmed clip with its sound is that app's cut. */
    @Test
    public void theTrimmedClipWithItsSoundIsCutByTheCompanionApp() throws Exception {
        File clip = new File(media, "Movies/clip.mp4");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        Host.prepare(RuntimeEnvironment.getApplication(), media.getPath());
        // the trim editor's user keeps 0.2 s to 0.8 s (./start --trim 200-800)
        System.setProperty(TrimEditorActivity.RANGE, "200-800");
        // Opened through the copied clip's media store Uri.
        ActivityController<VideoEditorActivity> c = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(context, VideoEditorActivity.class)
                        .setData(mediastore.MediaStoreUris.queryUri(context.getContentResolver(), clip.getPath())))
                .setup();
        controller = c;
        VideoEditorActivity activity = c.get();
        Host.idle();
        // Trim opens the trim editor. Once idled, the range it returned is in the trim info as 200
        // and 800 ms.
        activity.findViewById(R.id.tv_vid_editor_func_trim).performClick();
        Host.idle();
        assertEquals(200, VideoEditorActivity.getTrimInfo(activity).startMs);
        assertEquals(800, VideoEditorActivity.getTrimInfo(activity).endMs);

        shadowOf(activity).clickMenuItem(R.id.video_editor_export);
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        // the cut from the picture's sync sample at 0 s: 0.8 s of picture, with the clip's sound
        File saved = new File(media, "Movies/clip_1.mp4");
        assertEquals(mediastore.MediaStoreUris.queryUri(context.getContentResolver(), saved.getPath()),
                shadowOf(activity).getResultIntent().getData());
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(saved.getPath());
        assertEquals(2, extractor.getTrackCount());
        // KEY_DURATION is in microseconds: 800000 µs is the 0.8 s kept.
        assertEquals(800000L, extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, extractor.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
    }

    /** The companion app can't cut the clip (it answers trim.error): the editor says that the export failed. */
    @Test
    public void aTrimThatTheCompanionAppCannotCutIsAFailedExport() throws Exception {
        // The same range as the previous test, but on a registered 4096-byte file rather than a
        // real clip.
        Uri uri = video("clip.mp4", 1, 3);
        System.setProperty(TrimEditorActivity.RANGE, "200-800");
        ActivityController<VideoEditorActivity> c = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(context, VideoEditorActivity.class).setData(uri)).setup();
        controller = c;
        VideoEditorActivity activity = c.get();
        Host.idle();
        activity.findViewById(R.id.tv_vid_editor_func_trim).performClick();
        Host.idle();

        shadowOf(activity).clickMenuItem(R.id.video_editor_export);
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the export-failed toast, and the editor must stay open.
        await(() -> context.getString(R.string.vid_edit_toast_export_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void theHdrVideoAmongTheSharedOnesIsConvertedThroughTheCodecs() throws Exception {
        video("clip.mp4", 1, 3);
        Uri hdr = video("hdr.mp4", MediaFormat.COLOR_STANDARD_BT2020, MediaFormat.COLOR_TRANSFER_ST2084);
        // the camera's XMP in the clip's XMP box (uuid BE7ACFCB-...), which the media store's scan reads
        byte[] xmp = "<x AsusCamera:HDR10Plus=\"True\"/>".getBytes();
        // The box is a 4-byte size, the type "uuid", the 16 UUID bytes and then the payload, so
        // the size is 24 + payload length. Files.write truncates, so this box becomes the whole of
        // hdr.mp4.
        java.util.UUID box = java.util.UUID.fromString("be7acfcb-97a9-42e8-9c71-999491e3afac");
        java.nio.file.Files.write(new File(media, "Movies/hdr.mp4").toPath(),
                java.nio.ByteBuffer.allocate(24 + xmp.length).putInt(24 + xmp.length).put("uuid".getBytes())
                        .putLong(box.getMostSignificantBits()).putLong(box.getLeastSignificantBits()).put(xmp).array());
        // the HDR clip was taken before the other: the album shows it second
        new File(media, "Movies/hdr.mp4").setLastModified(System.currentTimeMillis() - 60000);
        // Prepared again after the rewrite and the date change, so the store scans the file as it
        // is now.
        Host.prepare(RuntimeEnvironment.getApplication(), media.getPath());

        Intent intent = fromSelection(R.id.action_share, 2);
        assertEquals(TranscodeActivity.class.getName(), intent.getComponent().getClassName());
        // The HDR video is second in the shared list, and KEY_HDR_INDEX gives its index, 1.
        assertEquals(hdr, intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(1));
        assertEquals(1, intent.getIntExtra("KEY_HDR_INDEX", -1));
        controller = Robolectric.buildActivity(TranscodeActivity.class, intent).setup();
        Activity activity = controller.get();
        // the picture is decoded in SDR onto the encoder's surface; the host's codecs give no stream
        await(activity::isFinishing);
        Host.idle();
        // The converter ends with the cancel-converting toast.
        assertEquals(context.getString(R.string.cancel_converting_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAtASmallerSizeGoesThroughTheCodecs() throws Exception {
        // a real clip (test data made with ffmpeg, its first picture larger than Robolectric's codec buffers)
        File clip = new File(media, "Movies/clip.mp4");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        File out = new File(media, "Movies/clip_360.mp4");
        // Asks for a 24×32 output at 1,000,000 bit/s from the real clip.
        Robolectric.buildService(EncodeVideoService.class, new Intent(context, EncodeVideoService.class)
                .setAction("com.teltario.gallery.videditor.ACTN_START")
                .putExtra("VIDEO_PATH", clip.getPath())
                .putExtra("OUTPUT_PATH", out.getPath()).putExtra("OUTPUT_WIDTH", 24)
                .putExtra("OUTPUT_HEIGHT", 32).putExtra("OUTPUT_BITRATE", 1000000)).create().startCommand(0, 1);
        // the decoder takes the clip's samples, the encoder gives no stream: the export fails, as the editor hears it
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> "com.teltario.gallery.videditor.ACTN_FAILED".equals(i.getAction())));
        assertTrue(!out.exists());
        // The message comes from the first ERROR log under the VideoEncoder tag. get() throws if
        // no such log exists.
        assertEquals("the codecs gave no stream", ShadowLog.getLogsForTag("VideoEncoder").stream()
                .filter(log -> log.type == android.util.Log.ERROR).findFirst().get().throwable.getMessage());
    }

    @Test
    public void sharedVideoThatIsNoHdrIsSharedAsItIs() throws Exception {
        Uri uri = video("clip.mp4", 1, 3);
        Intent intent = fromSelection(R.id.action_share, 1);
        controller = Robolectric.buildActivity(TranscodeActivity.class, intent).setup();
        Activity activity = controller.get();
        // peekNextStartedActivity waits without consuming the intent. The started intent carries
        // the send intent under EXTRA_INTENT.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // No transcode folder is made in the cache for a clip that is not HDR.
        assertTrue(!new File(context.getCacheDir(), "transcode").exists());
    }

    @Test
    public void sharedFileThatIsNoVideoIsSharedAsItIs() throws Exception {
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // KEY_HDR_INDEX points at this picture, yet it is still shared unchanged.
        controller = Robolectric.buildActivity(TranscodeActivity.class, new Intent(context, TranscodeActivity.class)
                .setType("image/*").putExtra(Intent.EXTRA_STREAM, picture).putExtra("KEY_HDR_INDEX", 0)).setup();
        Activity activity = controller.get();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
