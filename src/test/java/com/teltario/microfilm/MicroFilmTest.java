/*
 * Drives the photo-movie program through Robolectric. Each test writes solid-colour JPEGs into the
 * cache directory, hands them to the movie page as a share intent, and then checks the page's
 * text, its script and a renderer built on that script. Most tests open the page through start(),
 * which sleeps and drains the main looper in turns until the page reports its initial work done,
 * because loading finishes asynchronously. Rendering runs without a GL context: the test calls the
 * renderer's surface callbacks itself and asks it to draw at chosen times. Share-screen tests
 * register target activities with the shadow package manager first, then measure and lay out the
 * app grid by hand so its rows can be clicked.
 */
package com.teltario.microfilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.microfilm.preview.ShareManager;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.effects.Effect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** MicroFilm's jobs: the launcher, a movie made of the photos given, saving, and sharing a saved file. */
@RunWith(ProgramTestRunner.class)
@Program("microfilm")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroFilmTest {

    /**
     * The host's native graphics look their buffer classes up on first use; from a worker thread
     * that fails, so they are looked up on the main thread first (a device needs no such step).
     */
    @Before
    public void nativeGraphicsOnMainThread() {
        // A 1×1 ARGB_8888 bitmap holds exactly 4 bytes, so a 4-byte buffer is just large enough;
        // copyPixelsToBuffer throws if the buffer is smaller.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /**
     * Writes a width×height JPEG filled with one colour at quality 90 and returns its file. If a
     * file of that name already exists, it is overwritten, because FileOutputStream truncates.
     */
    private static File photo(File dir, String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(dir, name);
        // The stream is closed before the file is returned, so the page reads a complete JPEG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static MicroMovieActivity start(ArrayList<Uri> photos) throws Exception {
        // ACTION_SEND_MULTIPLE with a list under EXTRA_STREAM is how several images are shared. An
        // empty list still opens the page, with no photos.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
        return start(intent);
    }

    private static MicroMovieActivity start(Intent intent) throws Exception {
        ActivityController<MicroMovieActivity> controller =
                Robolectric.buildActivity(MicroMovieActivity.class, intent).setup();
        MicroMovieActivity activity = controller.get();
        // Polls at most 200 times with a 20 ms sleep each, about 4 s in all, idling the main
        // looper so posted results are delivered. The activity is returned even if checkInitial
        // never turned true, so each caller asserts the state it needs.
        for (int i = 0; i < 200 && !activity.checkInitial(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(MicroMovieActivity activity, int id) {
        // The id must name a TextView; any other view makes the cast throw.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherWithoutPhotosOffersTheSlideShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Later tests cast the page's application to MicroFilmImpl, which this assertion confirms.
        assertTrue(app instanceof MicroFilmImpl);
        MicroMovieActivity activity = start(new ArrayList<Uri>());

        assertTrue(activity.checkInitial());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_hint).getVisibility());
        assertTrue(text(activity, R.id.movie_info).startsWith("0 photos"));
        // five slide shows of the code and five read from the themes' assets
        assertEquals(10, ((GridView) activity.findViewById(R.id.slide_grid)).getAdapter().getCount());
    }

    @Test
    public void leavingTheMoviePageEndsIt() throws Exception {
        // Built without start(): the intent has no EXTRA_STREAM at all, and checkInitial must
        // already be true right after setup, with no polling.
        ActivityController<MicroMovieActivity> controller = Robolectric.buildActivity(MicroMovieActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")).setup();
        assertTrue(controller.get().checkInitial());

        // Steps the page through the rest of its lifecycle in the order a device uses.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void photosMakeAMovieThatIsDrawnFrameByFrame() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<Uri> photos = new ArrayList<Uri>();
        // Three photos of different sizes: landscape 640×480, portrait 480×640 and landscape
        // 800×600.
        photos.add(Uri.fromFile(photo(dir, "a.jpg", Color.RED, 640, 480)));
        photos.add(Uri.fromFile(photo(dir, "b.jpg", Color.GREEN, 480, 640)));
        photos.add(Uri.fromFile(photo(dir, "c.jpg", Color.BLUE, 800, 600)));
        MicroMovieActivity activity = start(photos);

        MicroFilmImpl app = (MicroFilmImpl) activity.getApplication();
        // Each readable photo gives one media entry, in the order sent, so index 2 is the blue
        // 800×600 photo.
        assertEquals(3, app.getMediaInfo().size());
        assertNotNull(app.getMediaInfo().get(2).getBitmap());
        assertTrue(text(activity, R.id.movie_info).startsWith("3 photos"));
        assertEquals(View.GONE, activity.findViewById(R.id.photo_hint).getVisibility());

        // the script lays one effect a photo after the first, each starting when the one before sleeps
        Script script = activity.mScriptManager.getScript(0);
        assertTrue(script.getEffects().size() >= 2);
        int sleeps = 0;
        for (Effect effect : script.getEffects()) {
            sleeps += effect.getSleep();
        }
        // The total duration is at least the sum of every effect's sleep.
        assertTrue(script.getTotalDuration() >= sleeps);

        // the drawing, followed without a GL context: every frame draws the effects shown then
        ProcessGL renderer = new ProcessGL(activity);
        renderer.setScript(script);
        // Created, then changed to a 1280×720 surface, as a GLSurfaceView would call them before
        // the first frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        // One drawable element for each effect in the script.
        assertEquals(script.getEffects().size(), renderer.getElementCount());
        // drawFrame returns how many elements it drew. At least one is drawn at 500 ms, and none
        // once the time is 1000 ms past the script's end.
        assertTrue(renderer.drawFrame(500) >= 1);
        assertEquals(0, renderer.drawFrame(script.getTotalDuration() + 1000));
        assertNotNull(app.mImageCache.get(0));
        // cut to the frame's 16:9 around its centre
        assertEquals(640, app.mImageCache.get(0).getWidth());
        assertEquals(360, app.mImageCache.get(0).getHeight());
    }

    @Test
    public void oneSharedPhotoIsTaken() throws Exception {
        File photo = photo(RuntimeEnvironment.getApplication().getCacheDir(), "k.jpg", Color.RED, 64, 48);
        // ACTION_SEND carries a single Uri under EXTRA_STREAM rather than a list, and it must
        // still give one photo.
        MicroMovieActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));

        MicroFilmImpl app = (MicroFilmImpl) activity.getApplication();
        assertEquals(1, app.getMediaInfo().size());
        // The media entry keeps the file's path, so its name identifies which photo was taken.
        assertTrue(app.getMediaInfo().get(0).getPath().endsWith("k.jpg"));
        assertTrue(text(activity, R.id.movie_info).startsWith("1 photos"));
    }

    @Test
    public void photosBeyondTheLimitAndUnreadableOnesAreLeftOut() throws Exception {
        MicroFilmImpl app = (MicroFilmImpl) RuntimeEnvironment.getApplication();
        // the photo limit follows the memory, and the photos' edge is even and at least 200
        assertTrue(app.mPickPhotosNumber == 50 || app.mPickPhotosNumber == 60);
        assertEquals(0, app.ImagemaxEdge % 2);
        assertTrue(app.ImagemaxEdge >= 200);
        // Set on the shared application before start(), so this page takes at most 2 of the four
        // Uris below.
        app.mPickPhotosNumber = 2;
        File dir = app.getCacheDir();
        ArrayList<Uri> photos = new ArrayList<Uri>();
        // This file is never written, so it cannot be read. The page taking h.jpg first shows the
        // missing photo is skipped without using up one of the 2 places.
        photos.add(Uri.fromFile(new File(dir, "missing.jpg")));
        photos.add(Uri.fromFile(photo(dir, "h.jpg", Color.RED, 64, 64)));
        photos.add(Uri.fromFile(photo(dir, "i.jpg", Color.GREEN, 64, 64)));
        photos.add(Uri.fromFile(photo(dir, "j.jpg", Color.BLUE, 64, 64)));

        MicroMovieActivity activity = start(photos);

        // h.jpg and i.jpg fill the limit of 2, and j.jpg is left out.
        assertEquals(2, app.getMediaInfo().size());
        assertTrue(app.getMediaInfo().get(0).getPath().endsWith("h.jpg"));
        assertTrue(text(activity, R.id.movie_info).startsWith("2 photos"));
    }

    @Test
    public void choosingAnotherSlideShowRemakesTheScript() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<Uri> photos = new ArrayList<Uri>();
        photos.add(Uri.fromFile(photo(dir, "d.jpg", Color.YELLOW, 320, 240)));
        photos.add(Uri.fromFile(photo(dir, "e.jpg", Color.CYAN, 320, 240)));
        MicroMovieActivity activity = start(photos);
        GridView grid = (GridView) activity.findViewById(R.id.slide_grid);
        // Measured and laid out by hand at 1080×2000 so the tile views exist for getChildAt to
        // return.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 2000);
        String before = text(activity, R.id.movie_info);

        // Clicks the fourth slide show. The movie text must change while the photo count stays at
        // 2.
        grid.getChildAt(3).performClick();
        // Runs the work the click posted before the text is read again.
        shadowOf(Looper.getMainLooper()).idle();

        String after = text(activity, R.id.movie_info);
        assertFalse(before.equals(after));
        assertTrue(after.startsWith("2 photos"));
    }

    @Test
    public void theSlogansWordsAreEditedAndDrawn() throws Exception {
        MicroMovieActivity activity = start(new ArrayList<Uri>());
        Script script = activity.mScriptManager.getScript(0);

        // The EditText is the dialog's own view and starts with the default slogan.
        activity.findViewById(R.id.edit_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("Your Life Made Awesome", edit.getText().toString());
        // The newline splits the slogan into two lines, and the script keeps the text exactly as
        // typed.
        edit.setText("Our trip\nSummer");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Our trip\nSummer", script.getSloganText());

        // with no photo, the movie is its slogans: they are drawn at their times
        ProcessGL renderer = new ProcessGL(activity);
        renderer.setScript(script);
        renderer.onSurfaceCreated(null, null);
        int drawn = 0;
        // Samples every 500 ms from 0 up to, but not including, the total duration. Only the
        // surface-created callback runs before these frames, and a total above zero means some
        // slogan frame was drawn.
        for (long time = 0; time < script.getTotalDuration(); time += 500) {
            drawn += renderer.drawFrame(time);
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void savingHandsTheMovieToTheShareScreen() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<Uri> photos = new ArrayList<Uri>();
        photos.add(Uri.fromFile(photo(dir, "f.jpg", Color.MAGENTA, 320, 240)));
        photos.add(Uri.fromFile(photo(dir, "g.jpg", Color.GRAY, 320, 240)));
        MicroMovieActivity activity = start(photos);

        // Save opens the share screen straight away, before any movie file exists.
        activity.findViewById(R.id.save_movie).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareManager.Mode.VIDEO_MODE, share.getSerializableExtra("SHARE_MODE"));
        // The default of true makes this check fail unless the extra is present and false.
        assertFalse(share.getBooleanExtra("fileIsSaved", true));
        assertEquals(2, share.getIntExtra("GA_MOV_PHOTO_COUNT", 0));
        // Granted before the share screen is built, which is when it would ask.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity shareScreen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // Waits up to 500 × 20 ms, about 10 s, for the save thread to end, idling the main looper
        // so its posts arrive.
        for (int i = 0; i < 500 && MicroMovieActivity.saveThreadExist(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the frames were drawn; the host's encoder gives no stream back, so nothing is kept
        assertFalse(MicroMovieActivity.saveThreadExist());
        // After the save thread ends, the progress reads -1.
        assertEquals(-1, MicroMovieActivity.getSavingDialogProgress());
        // listFiles returns null when the folder was never created, so a missing folder and an
        // empty one both pass.
        File[] saved = new File(MicroFilmImpl.mSavePath).listFiles();
        assertTrue(saved == null || saved.length == 0);
        // the share screen was told: it waits no more, and Back leaves without asking
        assertEquals(View.GONE, shareScreen.findViewById(R.id.circleProgressWrapperBottom).getVisibility());
        shareScreen.onBackPressed();
        assertTrue(shareScreen.isFinishing());
    }

    @Test
    public void homeOnTheShareScreenReturnsToTheMoviePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Uri names a file that is never written, and no fileIsSaved extra is given.
        Intent intent = new Intent(app, ShareActivity.class).setData(Uri.fromFile(new File(app.getCacheDir(), "m.mp4")))
                .putExtra("SHARE_MODE", ShareManager.Mode.VIDEO_MODE);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();

        activity.findViewById(R.id.action_goHome).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MicroMovieActivity.class.getName(), home.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing movie page is brought forward and the
        // activities above it are finished, rather than a new page being stacked.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareScreenSendsTheSavedFileToTheTopRankedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.example.mail", "com.whatsapp"}) {
            ComponentName target = new ComponentName(pkg, pkg + ".Send");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("video/*");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        }
        File movie = new File(app.getCacheDir(), "movie.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            // A few bytes, so the saved movie file exists and is not empty.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Intent intent = new Intent(app, ShareActivity.class);
        intent.setData(Uri.fromFile(movie));
        intent.putExtra("SHARE_MODE", ShareManager.Mode.VIDEO_MODE);
        intent.putExtra("fileIsSaved", true);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        RecyclerView apps = laidOutShareGrid(activity);
        // One row for each of the two registered apps.
        assertEquals(2, apps.getAdapter().getItemCount());

        apps.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The app at position 0 is the second one registered, so the grid is not simply in
        // registration order.
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        assertEquals(Uri.fromFile(movie), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The click records one use under the package's name in the video weight preferences,
        // which start at 0.
        assertEquals(1, app.getSharedPreferences("shared_pref_item_weight_video", 0).getInt("com.whatsapp", 0));
    }

    /** The share screen's grid of apps, measured and laid out so that its rows are bound. */
    private static RecyclerView laidOutShareGrid(ShareActivity activity) {
        RecyclerView apps = (RecyclerView) activity.findViewById(R.id.rv_share);
        // Exact 1080×600 specs, so the RecyclerView lays out and binds its rows and
        // findViewHolderForAdapterPosition finds them.
        apps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 1080, 600);
        return apps;
    }

    @Test
    public void theMoreTileAddsTheAppsPastTheEighthToTheGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Ten apps, each taking both images and video, so more apps match than the eight places
        // shown.
        for (int i = 0; i < 10; i++) {
            ComponentName target = new ComponentName("com.example.app" + i, "com.example.app" + i + ".Send");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            filter.addDataType("video/*");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        }
        Intent intent = new Intent(app, ShareActivity.class).setData(Uri.fromFile(new File(app.getCacheDir(), "m.mp4")))
                .putExtra("SHARE_MODE", ShareManager.Mode.VIDEO_MODE);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        RecyclerView apps = laidOutShareGrid(activity);
        // Eight items at first, the last of them being the More tile.
        assertEquals(8, apps.getAdapter().getItemCount());
        // The array lets the anonymous observer write results, since it may only capture
        // effectively final locals. It keeps the start of the last insert and adds up every
        // inserted count.
        final int[] inserted = new int[2];
        apps.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] += itemCount;
            }
        });

        // Position 7 is the eighth item, the More tile.
        apps.findViewHolderForAdapterPosition(7).itemView.performClick();

        // the two apps past the eighth are added after the tile, which becomes the eighth app
        assertEquals(10, apps.getAdapter().getItemCount());
        assertEquals(8, inserted[0]);
        assertEquals(2, inserted[1]);
    }
}
