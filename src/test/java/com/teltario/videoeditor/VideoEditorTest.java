/*
 * Drives the video editor activities on clips seeded into the device's media store. videos()
 * writes dummy files, has the host index them, and registers their mime type, size and duration
 * with the metadata retriever. start() builds an editor and records it for teardown, and await()
 * polls a condition while idling the host. The tests follow the single editor from the gallery's
 * edit item through save, a clip it refuses, and added background music. They also cover the multi
 * editor with a per-clip editor whose trim goes back into the project, and a picked item that no
 * longer exists.
 */
package com.teltario.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.host.Host;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.ui.MultiVideoEditorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The Meishe-based editors, started the way the gallery starts them, on videos of the device's media store. */
@RunWith(com.teltario.host.ProgramTestRunner.class)
public class VideoEditorTest {

    private Context context;
    /**
     * The editor most recently started through start(). tearDown takes it through pause, stop and
     * destroy, and it stays null when a test starts none.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * The cache subfolder that holds the seeded videos and is handed to the host's media store.
     */
    private File media;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        media = new File(context.getCacheDir(), "media");
        // the user has let the gallery use the storage (the gallery asks for write access)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Videos the user has: the media store lists them, the media framework reads their length and size. */
    private Uri[] videos(Object... specs) throws Exception {
        // specs is read in groups of five: name, mime type, width, height and duration in ms. For
        // example, 10 entries give 2 files, and a trailing partial group is dropped by the integer
        // division.
        media.mkdirs();
        File[] files = new File[specs.length / 5];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(media, (String) specs[i * 5]);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // Each file is 100 KiB of zeros; the save test expects its saved copy to have this
                // same length.
                out.write(new byte[100 * 1024]);
            }
        }
        // The host indexes the folder only after every file is written, so each file has a store
        // row before the queries below.
        Host.prepareMediaStore(media.getPath());
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            // Looks up each file's store ID by its absolute path and builds the content URI from
            // that ID. A missing row fails the assertion.
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                    new String[] {files[i].getAbsolutePath()}, null)) {
                assertTrue(cursor.moveToFirst());
                uris[i] = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            // Metadata is registered under both the content URI and the file path, so the clip
            // reports the same values however it is opened.
            for (DataSource source : Arrays.asList(DataSource.toDataSource(context, uris[i]),
                    DataSource.toDataSource(files[i].getAbsolutePath()))) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                        (String) specs[i * 5 + 1]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        String.valueOf(specs[i * 5 + 2]));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        String.valueOf(specs[i * 5 + 3]));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(specs[i * 5 + 4]));
            }
        }
        return uris;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to five seconds. The condition is checked first, so a condition that is
        // already true returns without idling; otherwise each pass fails if time is up, then
        // sleeps 10 ms and lets the host run pending work.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            Host.idle();
        }
    }

    private <T extends BasicVideoEditorActivity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // The controller is recorded before idling, so tearDown still closes the editor if idling
        // throws.
        controller = c;
        Host.idle();
        return c.get();
    }

    /** The gallery's photo page on the video: its edit item starts the single-video editor on it. */
    private Intent editFromPhotoPage(Uri uri) {
        // Builds a real gallery activity, so the edit item goes through the gallery's own menu
        // handling.
        EPhotoActivity gallery = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        Host.idle();
        Bundle data = new Bundle();
        // Opens the photo page on the item's local video path, built from the ID at the end of the
        // URI; an ID of 7 gives "/local/video/item/7".
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, "/local/video/item/" + ContentUris.parseId(uri));
        gallery.getStateManager().startState(PhotoPage.class, data);
        Host.idle();
        shadowOf(gallery).clickMenuItem(R.id.action_edit_video);
        // The edit item must start the single editor with the clip's URI as its data, and that
        // intent is returned for start() to use.
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SingleVideoEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uri, intent.getData());
        return intent;
    }

    @Test
    public void singleEditorSavesTheVideoAndReturnsIt() throws Exception {
        Uri uri = videos("clip.mp4", "video/mp4", 1920, 1080, 5000)[0];
        SingleVideoEditorActivity activity = start(SingleVideoEditorActivity.class, editFromPhotoPage(uri));
        VideoContext videoContext = activity.getVideoContext();
        // Waits until the one clip is loaded; its duration is the 5000 ms passed to videos().
        await(() -> videoContext.getVideos().size() == 1);
        assertEquals(5000, videoContext.getDurationMs());

        // Save opens a dialog that asks for a name, and the name "trip" gives trip.mp4 in the
        // editor's save folder.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Saved, then handed to the media scanner, whose answer returns the new video to the caller.
        File saved = new File(VideoContext.getVideoSavedPath(), "trip.mp4");
        // The save counts as done once the media scanner shadow has been asked to scan the new
        // path. The file must then have the source's 100 KiB length and saving must be over.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertTrue(saved.isFile());
        assertEquals(100 * 1024, saved.length());
        assertTrue(!videoContext.isSaving());
    }

    @Test
    public void aFileThatIsNoVideoClosesTheEditor() throws Exception {
        Uri uri = videos("clip.3gp", "video/3gpp", 640, 480, 3000)[0];
        // Starts the editor straight from an EDIT intent, without going through the gallery.
        SingleVideoEditorActivity activity = start(SingleVideoEditorActivity.class,
                new Intent(Intent.ACTION_EDIT, uri).setClass(context, SingleVideoEditorActivity.class));
        // The editor refuses this clip: it shows the unsupported format or resolution message and
        // loads no clip.
        await(() -> ShadowAlertDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.multi_video_unsupported_format_resolution),
                shadowOf(dialog).getMessage().toString());
        assertTrue(activity.getVideoContext().getVideos().isEmpty());
        // Confirming the dialog finishes the editor after one idle.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiEditorTakesThePickedClipsAndEditsOneOfThem() throws Exception {
        Uri[] clips = videos("a.mp4", "video/mp4", 1920, 1080, 4000, "b.mp4", "video/mp4", 1920, 1080, 6000);
        // The picker passes the clips as URI strings, in order, in the multi-select-picker extra.
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(clips[0].toString(), clips[1].toString()));
        MultiVideoEditorActivity activity = start(MultiVideoEditorActivity.class,
                new Intent(context, MultiVideoEditorActivity.class).putStringArrayListExtra("multi-select-picker", picked));
        VideoContext videoContext = activity.getVideoContext();
        await(() -> videoContext.getVideos().size() == 2);
        // The project length is the sum of the clip lengths, 4000 + 6000 = 10000 ms, and a freshly
        // built multi project counts as modified.
        assertEquals(10000, videoContext.getDurationMs());
        assertTrue(videoContext.hasModifications());

        // One clip in its own editor: it sees that clip alone, and its trim goes back into the project.
        ActivityController<SingleVideoArgsChooserActivity> chooser = Robolectric.buildActivity(
                SingleVideoArgsChooserActivity.class,
                new Intent(context, SingleVideoArgsChooserActivity.class).putExtra("KEY_SELECTED_VIDEO", 1)).setup();
        // KEY_SELECTED_VIDEO 1 selects the second clip, and while the chooser is open the shared
        // VideoContext holds only that clip.
        assertEquals(1, videoContext.getVideos().size());
        // Trims index 0 of this one-clip view, which is the second clip, to run from 1000 ms to
        // 5000 ms.
        videoContext.trim(0, 1000, 5000);
        shadowOf(chooser.get()).clickMenuItem(R.id.action_apply);
        chooser.pause().stop().destroy();

        // After apply and the chooser's teardown, the project holds both clips again, and the
        // second one starts at 1000 ms.
        assertEquals(2, videoContext.getVideos().size());
        assertEquals(1000, videoContext.getVideos().get(1).getStartTime());
        // 4000 ms for the first clip plus 5000 - 1000 = 4000 ms for the trimmed second gives 8000
        // ms.
        assertEquals(8000, videoContext.getDurationMs());
    }

    @Test
    public void aPickedImageThatIsGoneSkipsOnlyThatItem() throws Exception {
        Uri clip = videos("d.mp4", "video/mp4", 1920, 1080, 4000)[0];
        // An image URI whose ID has no row in the store, placed before the real clip in the picked
        // list.
        Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999999);
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(gone.toString(), clip.toString()));
        MultiVideoEditorActivity activity = start(MultiVideoEditorActivity.class,
                new Intent(context, MultiVideoEditorActivity.class).putStringArrayListExtra("multi-select-picker", picked));
        VideoContext videoContext = activity.getVideoContext();
        // Only the real clip loads, so the bad entry is skipped without dropping the rest.
        await(() -> videoContext.getVideos().size() == 1);
        assertEquals(clip, videoContext.getVideos().get(0).getUri());
    }

    @Test
    public void musicPickedThroughTheProviderBecomesTheBackgroundMusic() throws Exception {
        Uri uri = videos("c.mp4", "video/mp4", 1280, 720, 4000)[0];
        SingleVideoEditorActivity activity = start(SingleVideoEditorActivity.class,
                new Intent(Intent.ACTION_EDIT, uri).setClass(context, SingleVideoEditorActivity.class));
        VideoContext videoContext = activity.getVideoContext();
        await(() -> videoContext.getVideos().size() == 1);

        File song = new File(context.getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[10]);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The provider is registered after the editor has started and before any of its URIs are
        // used.
        Robolectric.buildContentProvider(MusicProvider.class).create("com.teltario.videoeditor.MusicProvider");

        // A 10-byte file with a registered 3000 ms duration is accepted as music.
        assertTrue(videoContext.addAudioTrack(context, MusicProvider.getUriForFile(song)));
        // Cuts the track path after the parent folder and its separator, leaving only the bare
        // file name.
        assertEquals("song.mp3", videoContext.getAudioTrack().getPath().substring(song.getParent().length() + 1));
        assertTrue(videoContext.hasAudioTrack());

        File text = new File(context.getFilesDir(), "notes.txt");
        text.createNewFile();
        // An empty text file with no registered duration is refused, and the earlier track remains
        // in place.
        assertTrue(!videoContext.addAudioTrack(context, MusicProvider.getUriForFile(text)));
        assertNotNull(videoContext.getAudioTrack());
        // A null URI is accepted and clears the track.
        assertTrue(videoContext.addAudioTrack(context, null));
        assertNull(videoContext.getAudioTrack());
    }
}
