/*
 * Exercises the launcher's people views on three one-colour JPEGs in a temporary media folder.
 * writePeople fills the smart label, album and group tables with two people, a face of each in
 * every image the store lists, and one group of both; the tests then wait for the album-set page
 * to load before tapping. They follow the grouping progress giving way to the group list, the
 * People row leading to a person's or group's album and the group editor, and a merge of two
 * people with and without its undo, checking labels and group rows in the provider.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.gallery.R;
import com.teltario.gallery.provider.SmartAlbumTable;
import com.teltario.gallery.provider.SmartGroupTable;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The people as the launcher shows them: the virtual album row's People entry opens the people
 * page (the people of the SMART_* tables, the groups over them); a person opens their album, a
 * group its album; Merge people offers the undo.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleViewsTest {
    /**
     * A fresh folder for each test, deleted by the rule afterwards.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mMedia;

    @Before
    public void setUp() throws Exception {
        // Drops path objects left by an earlier test before new files are written.
        Host.forgetPathObjects();
        mMedia = mTemp.newFolder("media");
        // Writes IMG_0, IMG_1 and IMG_2 under Camera in red, green and blue, three images for the
        // faces below.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Host.writeJpeg(new File(mMedia, "Camera/IMG_" + i + ".jpg"), colors[i]);
        }
    }

    /**
     * Uses Host.waitFor with a 5000 limit until the top state is an instance of page; an
     * AlbumSetPage must also report isLoaded, so later taps land on loaded albums.
     */
    private static void waitForPage(final EPhotoActivity activity, final Class<?> page) {
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ActivityState top = activity.getStateManager().getTopState();
                return page.isInstance(top) && (!(top instanceof AlbumSetPage) || ((AlbumSetPage) top).isLoaded());
            }
        });
    }

    /** Anna (label 5) and Ben (label 7) in each photo; a group of the two. */
    private static void writePeople(ContentResolver resolver) {
        // Each label is stored with its present label equal to its original one, that is, merged
        // into no one.
        for (Object[] person : new Object[][] {{5, "Anna"}, {7, "Ben"}}) {
            ContentValues label = new ContentValues();
            label.put(SmartLabelTable.ORIGINAL_LABEL, (Integer) person[0]);
            label.put(SmartLabelTable.PRESENT_LABEL, (Integer) person[0]);
            label.put("label_name", (String) person[1]);
            resolver.insert(SmartLabelTable.CONTENT_URI, label);
        }
        // extracted_id runs on across all faces: with three images and two labels the faces get
        // ids 1 to 6.
        int extracted = 1;
        // The face rows come from the images the media store lists at the time of the call, so it
        // runs after Host.prepare.
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        try {
            while (c.moveToNext()) {
                for (int label : new int[] {5, 7}) {
                    ContentValues face = new ContentValues();
                    face.put("image_id", c.getInt(c.getColumnIndex("_id")));
                    face.put("image_file_path", c.getString(c.getColumnIndex("_data")));
                    face.put("title", c.getString(c.getColumnIndex("title")));
                    face.put("datetaken", c.getLong(c.getColumnIndex("datetaken")));
                    face.put("extracted_id", extracted++);
                    face.put("feature_label", label);
                    face.put("face_rect", label == 5 ? "0 0 20 20" : "30 10 50 30");
                    face.put("emotion_score", 0.5);
                    resolver.insert(SmartAlbumTable.CONTENT_URI, face);
                }
            }
        } finally {
            c.close();
        }
        ContentValues group = new ContentValues();
        // label_list holds a JSON object whose label_list array names the two people, 5 and 7.
        group.put("label_list", "{\"label_list\":[5,7]}");
        group.put("group_name", "Anna and Ben");
        resolver.insert(SmartGroupTable.CONTENT_URI, group);
    }

    /**
     * Returns the present label of the row with the given original label; after 7 is merged into 5
     * it gives 5 for original 7, and 7 again after the undo.
     */
    private static int presentLabel(ContentResolver resolver, int original) {
        Cursor c = resolver.query(SmartLabelTable.CONTENT_URI, null,
                SmartLabelTable.ORIGINAL_LABEL + "=?", new String[] {String.valueOf(original)}, null);
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex(SmartLabelTable.PRESENT_LABEL));
        } finally {
            c.close();
        }
    }

    /**
     * Counts the rows of the group table; the merge test expects 1 before and 0 after.
     */
    private static int groupCount(ContentResolver resolver) {
        Cursor c = resolver.query(SmartGroupTable.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The people page as the launcher's first page, the grouping finished or not. */
    private EPhotoActivity startPeoplePage(boolean clusterFinished) {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, mMedia.getPath());
        // cluster_finish decides what the people page shows first: false keeps the progress layout
        // up and the group list gone.
        app.getSharedPreferences("FaceClusteringPreferenceFile", Context.MODE_PRIVATE).edit()
                .putBoolean("cluster_finish", clusterFinished).apply();
        writePeople(app.getContentResolver());
        // The launcher opens straight on the people page: its media path is the people cluster of
        // the combined local set, and its target state AlbumSetPage.
        android.content.Intent intent = new android.content.Intent(app, EPhotoActivity.class)
                .putExtra(EPhotoActivity.KEY_MEDIA_PATH,
                        FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PEOPLE))
                .putExtra(EPhotoActivity.KEY_TARGET_STATE, AlbumSetPage.class.getName());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        waitForPage(activity, AlbumSetPage.class);
        return activity;
    }

    @Test
    public void theGroupingsProgressGivesWayToTheGroupsWhenItFinishes() {
        EPhotoActivity activity = startPeoplePage(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.group_scroll_view).getVisibility());

        // the scanner's count shows while it scans
        activity.sendBroadcast(new android.content.Intent("start_scanning").putExtra("image_remained", 3));
        // Settling before reading lets the broadcast reach the page and update the progress text.
        Host.settle();
        assertEquals("Scanning photos, 3 left",
                ((android.widget.TextView) activity.findViewById(R.id.progress_text)).getText().toString());

        // finish_scanning swaps the progress layout for the group list and the people title.
        activity.sendBroadcast(new android.content.Intent("finish_scanning"));
        Host.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_scroll_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smart_people_title_layout).getVisibility());
    }

    @Test
    public void aMergeThatIsNotUndoneRewritesTheGroupsAndDropsAGroupOfOne() {
        final EPhotoActivity activity = startPeoplePage(true);
        AlbumSetPage people = (AlbumSetPage) activity.getStateManager().getTopState();
        // The one group of both people exists before the merge.
        assertEquals(1, groupCount(activity.getContentResolver()));
        // A long tap on the first person starts selection, a tap on the second adds it, and the
        // merge item merges them and shows the undo bar.
        people.onLongTap(0);
        people.onSingleTapUp(1);
        people.onItemSelected(new RoboMenuItem(R.id.action_merge_people));
        assertTrue(activity.findViewById(R.id.undo_area).isShown());
        // a tap on the snack bar outside its undo goes on with the merge
        ((View) activity.findViewById(R.id.undo_area).getParent()).performClick();
        // The group row goes only once the merge goes on; with the two people merged, the group of
        // both would hold one person, so the test waits for the count to reach 0.
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groupCount(activity.getContentResolver()) == 0;
            }
        });
        assertEquals(0, groupCount(activity.getContentResolver()));
    }

    @Test
    public void peopleRowOpensThePeopleTheirAlbumsAndTheMergeUndo() {
        // Unlike startPeoplePage, the launcher opens on its default page and the people are
        // written after it is built, before waiting for the albums page.
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, mMedia.getPath());
        app.getSharedPreferences("FaceClusteringPreferenceFile", Context.MODE_PRIVATE).edit()
                .putBoolean("cluster_finish", true).apply();
        final EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        writePeople(resolver);
        waitForPage(activity, AlbumSetPage.class);

        // the virtual album row over the albums, the people first
        View row = activity.findViewById(R.id.virtual_album);
        assertEquals(View.VISIBLE, row.getVisibility());
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.virtual_album_linearLayoutTop);
        // The first child of the row is the People entry.
        assertTrue(Host.visibleTexts(items.getChildAt(0)).contains("People"));

        items.getChildAt(0).performClick();
        waitForPage(activity, AlbumSetPage.class);
        AlbumSetPage people = (AlbumSetPage) activity.getStateManager().getTopState();
        // Two states: the launcher's albums page below and the people page on top.
        assertEquals(2, activity.getStateManager().getStateCount());
        assertEquals(2, people.getAlbumCount());
        // The order of the two people isn't fixed, so anna holds Anna's index and 1 - anna Ben's;
        // with anna 1, Ben is at 0 and his path is /smart/album/7.
        final int anna = "Anna".equals(people.getAlbumName(0)) ? 0 : 1;
        assertEquals("Anna", people.getAlbumName(anna));
        assertEquals("/smart/album/7", people.getAlbumPath(1 - anna));
        // Opening the people page hides the virtual row but keeps its space: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row.getVisibility());

        // the groups over the people: the group's tap opens the photos of the two together
        final ViewGroup groups = (ViewGroup) activity.findViewById(R.id.listItems);
        // The group rows appear after the page loads, so the test waits for the single group's
        // row.
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getChildCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smart_group_list).getVisibility());
        assertTrue(Host.visibleTexts(groups).contains("Anna and Ben"));
        groups.getChildAt(0).performClick();
        waitForPage(activity, AlbumPage.class);
        assertEquals("Anna and Ben", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smart_group_album_list).getVisibility());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.smart_group_album_listItems)).getChildCount());
        // its edit opens the people with the group's selected
        activity.findViewById(R.id.edit_group_btn).performClick();
        waitForPage(activity, AlbumSetPage.class);
        AlbumSetPage edit = (AlbumSetPage) activity.getStateManager().getTopState();
        // Both people of the group start selected in the editor.
        assertEquals(2, edit.getSelectionManager().getSelectedCount());
        // Two backs leave the edit page for the group's album, as the wait for AlbumPage after
        // them shows; one more returns to the very people page object seen before.
        activity.onBackPressed();
        activity.onBackPressed();
        waitForPage(activity, AlbumPage.class);
        activity.onBackPressed();
        waitForPage(activity, AlbumSetPage.class);
        assertEquals(people, activity.getStateManager().getTopState());

        // a person's tap opens their album
        people.onSingleTapUp(1 - anna);
        waitForPage(activity, AlbumPage.class);
        assertEquals("Ben", activity.getTitle().toString());
        activity.onBackPressed();
        waitForPage(activity, AlbumSetPage.class);

        // merge the second shown into the first; the snack bar's undo gives them back
        final int first = anna == 0 ? 5 : 7;
        final int second = anna == 0 ? 7 : 5;
        people.onLongTap(0);
        people.onSingleTapUp(1);
        people.onItemSelected(new RoboMenuItem(R.id.action_merge_people));
        // The merge rewrites the present label at once: the second person's row now points at the
        // first.
        assertEquals(first, presentLabel(resolver, second));
        final View undo = activity.findViewById(R.id.undo_area);
        assertTrue(undo.isShown());
        undo.performClick();
        // The undo's restore is waited for, polling until the second person's present label is its
        // own again.
        Host.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return presentLabel(activity.getContentResolver(), second) == second;
            }
        });
        assertEquals(second, presentLabel(resolver, second));
    }
}
