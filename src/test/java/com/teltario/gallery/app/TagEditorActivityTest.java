/*
 * Tests the tag editor of one photo and the tag list screen against the gallery's tag tables and
 * the tag album. Each test writes its own photos into the media store or adds tag rows, drives an
 * activity by clicks, and then reads TagTypeTable and TaggedItemTable through the content
 * resolver. The tag album is a LocalCategoryAlbum that the data manager returns for a tag-cluster
 * path; it must be told a tag with setDisplayTag and then tagChangeReload before its counts show
 * changes. Path objects made in one test would be reused by the next, so they are forgotten before
 * each test.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.LocalCategoryAlbum;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemProviderHelper;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The tag editor of one photo (PhotoPage's "Edit tags") and the tag album it fills. */
@RunWith(ProgramTestRunner.class)
public class TagEditorActivityTest {

    /** Paths hold their objects for the process: each test starts with none made yet. */
    @Before
    public void forgetObjectsOfEarlierTests() throws Exception {
        Host.forgetPathObjects();
    }

    /**
     * Makes the folder if it is missing, then writes a small 8x6 PNG; PNG is lossless, so the
     * quality argument of 100 has no effect.
     */
    private static void photo(File folder, String name) throws Exception {
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Gives the row count and closes the cursor; a null cursor gives -1, so an assertion expecting
     * 0 or 1 fails instead of throwing.
     */
    private static int count(Cursor c) {
        int n = c == null ? -1 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    @Test
    public void addsACustomTagToThePhotoAndTheTagAlbumListsIt() throws Exception {
        // Both photos go into the same Trip folder, and the media store is filled from the
        // Pictures folder above it.
        File media = new File(Environment.getExternalStorageDirectory(), "Pictures");
        photo(new File(media, "Trip"), "beach.png");
        photo(new File(media, "Trip"), "hill.png");
        Host.prepareMediaStore(media.getPath());
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Ordering by "_data" makes the first row ".../Trip/beach.png", because "beach" sorts
        // before "hill".
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "_data"},
                null, null, "_data");
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        String file = c.getString(1);
        c.close();

        // For example, a media store id of 1 gives "/local/image/item/1".
        Intent intent = new Intent().putExtra("media-item-path", "/local/image/item/" + id)
                .putExtra("current-content-type", "image/png");
        TagEditorActivity activity = Robolectric.buildActivity(TagEditorActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.edit_text_category)).setText("  Beach ");
        activity.findViewById(R.id.add_tag_button).performClick();
        // Runs the tasks queued on the main looper, so work the click posted there is done before
        // the tables are read.
        shadowOf(Looper.getMainLooper()).idle();

        // the suggested tags are the four default ones
        ViewGroup suggested = (ViewGroup) activity.findViewById(R.id.smart_tags_list_items);
        assertEquals(4, suggested.getChildCount());
        // The name was typed as "  Beach " but must be stored as "Beach" with used_count 1, so the
        // editor trims the input.
        Cursor tags = cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, "type=?", new String[] {"custom"}, null);
        assertEquals(1, tags.getCount());
        tags.moveToFirst();
        assertEquals("Beach", tags.getString(tags.getColumnIndex("name")));
        assertEquals("custom", tags.getString(tags.getColumnIndex("type")));
        assertEquals(1, tags.getInt(tags.getColumnIndex("used_count")));
        tags.close();
        // The link row ties the photo's file path to the tag name.
        assertEquals(1, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION,
                "_data=? AND _tag_name=?", new String[] {file, "Beach"}, null)));
        ViewGroup myTags = (ViewGroup) activity.findViewById(R.id.custom_tags_list_items);
        assertEquals(1, myTags.getChildCount());
        assertEquals("Beach", ((TextView) myTags.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

        // the tag album (the cluster set of the tag kind) shows the items of the chosen tag
        EPhotoApp app = (EPhotoApp) RuntimeEnvironment.getApplication();
        // Combines /local/all with clustering by tag; the test relies on the data manager
        // returning a LocalCategoryAlbum for this path.
        LocalCategoryAlbum album = (LocalCategoryAlbum) app.getDataManager()
                .getMediaSet(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_TAG));
        // The album shows no tag until it is given one, and its count is only read after
        // tagChangeReload.
        album.setDisplayTag("Beach", "custom");
        album.tagChangeReload();
        assertEquals(1, album.getMediaItemCount());
        MediaItem item = album.getMediaItem(0, 5).get(0);
        assertEquals(file, item.getFilePath());

        // adding the same tag again counts once; deleting it leaves no tag behind
        ((TextView) activity.findViewById(R.id.edit_text_category)).setText("Beach");
        activity.findViewById(R.id.add_tag_button).performClick();
        // Counts all link rows, not only Beach rows, so a duplicate link under any key would fail
        // here.
        assertEquals(1, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION, null, null, null)));
        // Deleting by the name and CUSTOM type key removes both the custom tag row and the photo's
        // link, as the next two checks require.
        activity.deleteItem(new TagTypeTable.UniqueKey("Beach", TagTypeTable.Type.CUSTOM), file);
        assertEquals(0, count(cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, "type=?", new String[] {"custom"}, null)));
        assertEquals(0, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION, null, null, null)));
        album.tagChangeReload();
        assertEquals(0, album.getMediaItemCount());

        // a tap on a suggested tag puts it on the photo, a second tap takes it off
        View pet = null;
        // Suggested rows carry their tag name as a view tag under the key R.id.textView; if no row
        // holds "Pet", the click below throws and the test fails.
        for (int i = 0; i < suggested.getChildCount(); i++) {
            if ("Pet".equals(suggested.getChildAt(i).getTag(R.id.textView))) pet = suggested.getChildAt(i);
        }
        pet.performClick();
        // A suggested tag is stored with the type "default", unlike the typed one.
        assertEquals(1, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION,
                "_data=? AND _tag_name=? AND _tag_type=?", new String[] {file, "Pet", "default"}, null)));
        pet.performClick();
        // The first tap added one link and the second removes it, leaving no links at all.
        assertEquals(0, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION, null, null, null)));
        // a default tag stays when no photo carries it
        assertEquals(4, count(cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, null, null, null)));
    }

    @Test
    public void theTagAlbumGivesThePageItIsAskedFor() throws Exception {
        File trip = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), "Trip");
        photo(trip, "beach.png");
        photo(trip, "hill.png");
        // trip.getParent() is the Pictures folder, so both photos enter the media store.
        Host.prepareMediaStore(trip.getParent());
        TagTypeTable.UniqueKey beach = new TagTypeTable.UniqueKey("Beach", TagTypeTable.Type.CUSTOM);
        // Links are added through the helper rather than the editor screen, so only the album's
        // paging is tested.
        TaggedItemProviderHelper.add(RuntimeEnvironment.getApplication(), beach, new File(trip, "beach.png").getPath());
        TaggedItemProviderHelper.add(RuntimeEnvironment.getApplication(), beach, new File(trip, "hill.png").getPath());

        LocalCategoryAlbum album = (LocalCategoryAlbum) ((EPhotoApp) RuntimeEnvironment.getApplication())
                .getDataManager().getMediaSet(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_TAG));
        album.setDisplayTag("Beach", "custom");
        album.tagChangeReload();
        assertEquals(2, album.getMediaItemCount());
        // Two items are tagged, but a request starting at 0 for a count of 1 must return exactly
        // one.
        assertEquals(1, album.getMediaItem(0, 1).size());
    }

    @Test
    public void withoutAnItemItOpensTheListOfTags() {
        // The intent has no "media-item-path", so the editor has no photo to tag; it must open the
        // tag list screen and finish itself.
        TagEditorActivity activity = Robolectric.buildActivity(TagEditorActivity.class,
                new Intent().putExtra("launch-from-camera", false)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagEditorActivityZenUI45.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTagListAddsACustomTagAndDeletesIt() {
        TagEditorActivityZenUI45 activity = Robolectric.buildActivity(TagEditorActivityZenUI45.class).setup().get();
        ((TextView) activity.findViewById(R.id.add_tag_edittext)).setText(" Trips ");
        activity.findViewById(R.id.add_tag_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.tag_list_view);
        // the list holds the custom tags only, not the four default ones
        Host.waitFor(2000, () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        Cursor tag = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Trips", tag.getString(tag.getColumnIndex("name")));

        // deleting the tag unlinks the items that carry it, and only those
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The new tag's _id; the first link below points at it.
        int id = tag.getInt(tag.getColumnIndex("_id"));
        // The two link rows share one ContentValues, and the second overwrites every key; a.jpg
        // carries Trips, and b.jpg carries tag id 1, "Food", of type default.
        ContentValues link = new ContentValues();
        link.put("_media_store_id", 50);
        link.put("_data", "/sdcard/a.jpg");
        link.put("_tag_id", id);
        link.put("_tag_name", "Trips");
        link.put("_tag_type", "custom");
        cr.insert(TaggedItemTable.CONTENT_URI, link);
        link.put("_media_store_id", id);
        link.put("_data", "/sdcard/b.jpg");
        link.put("_tag_id", 1);
        link.put("_tag_name", "Food");
        link.put("_tag_type", "default");
        cr.insert(TaggedItemTable.CONTENT_URI, link);
        // Deleting Trips must remove a.jpg's link and keep b.jpg's, so exactly one link row is
        // left.
        activity.deleteItem(id);
        // the list reloads without it: its loader's query ends in this test (a query after it would
        // make the gallery's provider again over this test's database for the next test)
        Host.waitFor(2000, () -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, count(cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, "type=?",
                new String[] {"custom"}, null)));
        assertEquals(0, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION, "_tag_id=?",
                new String[] {String.valueOf(id)}, null)));
        assertEquals(1, count(cr.query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION, null, null, null)));
    }

    @Test
    public void deleteConfirmedAfterTheListReloadsDeletesTheTagThatWasTapped() {
        org.robolectric.android.controller.ActivityController<TagEditorActivityZenUI45> screen =
                Robolectric.buildActivity(TagEditorActivityZenUI45.class).setup();
        TagEditorActivityZenUI45 activity = screen.get();
        ((TextView) activity.findViewById(R.id.add_tag_edittext)).setText("Trips");
        activity.findViewById(R.id.add_tag_button).performClick();
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.tag_list_view);
        // Waits for one row view, because the tap needs a laid-out row to click.
        Host.waitFor(2000, () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // The tap only asks for confirmation; the dialog is kept so that OK can be pressed after
        // the list has changed underneath it.
        row.findViewById(R.id.delete_tag).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();

        // while the dialog asks, another screen drops "Trips" and makes "Cars", and the list,
        // reloaded on resume, binds the tapped row to "Cars"
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // These provider calls change the table directly, bypassing the screen, as another screen
        // would.
        cr.delete(TagTypeTable.CONTENT_URI, "name=?", new String[] {"Trips"});
        ContentValues cars = new ContentValues();
        cars.put("type", "custom");
        cars.put("used_count", 1);
        cars.put("name", "Cars");
        cr.insert(TagTypeTable.CONTENT_URI, cars);
        // Pausing and resuming makes the list reload, so the same row view gets bound to "Cars".
        screen.pause().resume();
        Host.waitFor(2000, () -> "Cars".equals(((TextView) row.findViewById(R.id.tag_name)).getText().toString()));
        assertEquals("Cars", ((TextView) row.findViewById(R.id.tag_name)).getText().toString());
        // OK deletes "Trips", which is gone already, and the list reloads
        Cursor shown = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(2000, () -> ((android.widget.CursorAdapter) list.getAdapter()).getCursor() != shown);
        // OK acts on the tag that was tapped, not on the row's new binding, so "Cars" must
        // survive.
        assertEquals(1, count(cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, "type=? AND name=?",
                new String[] {"custom", "Cars"}, null)));
    }
}
