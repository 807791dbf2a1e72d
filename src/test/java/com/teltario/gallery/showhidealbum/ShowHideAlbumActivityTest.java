/*
 * Runs the show/hide album screen over folders of tiny PNGs. One test checks that it lists the
 * media store's albums. Another hides an album by checking it and confirming. The third covers a
 * hide folder that cannot be used. open() grants storage permissions, starts a new activity and
 * waits for the list's adapter, which is set only after the albums are read. album() finds an
 * entry by title. The last two tests place their folders under the real external storage Pictures
 * folder, and the third puts a plain .hide file at the storage root.
 */
package com.teltario.gallery.showhidealbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.teltario.gallery.R;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(ProgramTestRunner.class)
public class ShowHideAlbumActivityTest {

    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    /**
     * Writes an 8x6 PNG into the folder, creating the folder and its parents first.
     */
    private static void picture(File folder, String name) throws Exception {
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The screen, once its albums are read (on a thread of their own, then handed to the list on the main thread). */
    private static ListView open() {
        // Each call grants both storage permissions and builds a new activity, so a second call
        // re-reads the albums from scratch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShowHideAlbumActivity activity = Robolectric.buildActivity(ShowHideAlbumActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.album_item_list);
        // Waits up to 5000 ms for the adapter; the assertion then fails the test if the wait timed
        // out.
        Host.waitFor(5000, () -> list.getAdapter() != null);
        assertNotNull(list.getAdapter());
        return list;
    }

    /**
     * Returns null when no title matches. Callers call methods on the result, so a missing album
     * shows up as a NullPointerException.
     */
    private static ShowHideItem album(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ShowHideItem item = (ShowHideItem) list.getAdapter().getItem(i);
            if (item.getAlbumTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void listsTheAlbumsOfTheMediaStore() throws Exception {
        picture(new File(mMedia.getRoot(), "Trips"), "a.png");
        picture(new File(mMedia.getRoot(), "Pets"), "b.png");
        Host.prepareMediaStore(mMedia.getRoot().getPath());

        ListAdapter adapter = open().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ShowHideItem) adapter.getItem(i)).getAlbumTitle());
        }
        // The titles are sorted because the adapter's order is not what is being checked. With
        // only the two folders, the list must be exactly Pets and Trips.
        Collections.sort(titles);
        assertEquals("[Pets, Trips]", titles.toString());
    }

    /** Hiding moves the album under the hide folder; the media scanner's answer ends the wait; it is listed hidden. */
    @Test
    public void aHiddenAlbumIsListedAgainToBeShown() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        picture(new File(pictures, "Trips"), "a.png");
        picture(new File(pictures, "Pets"), "b.png");
        Host.prepareMediaStore(pictures.getPath());

        ListView list = open();
        // Searches back from the last index to find the position whose entry is the Trips item
        // found by title.
        int trips = list.getAdapter().getCount() - 1;
        while (!album(list, "Trips").equals(list.getAdapter().getItem(trips))) {
            trips--;
        }
        // Builds a fresh row view for that position and clicks its checkbox to select the album.
        list.getAdapter().getView(trips, null, list).findViewById(R.id.cb_album).performClick();
        Activity activity = (Activity) list.getContext();
        shadowOf(activity).clickMenuItem(R.id.asus_ok);
        // The wait ends once the latest dialog is no longer the progress dialog. That latest
        // dialog is then the summary, whose message must be the text for one album hidden.
        Host.waitFor(5000, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.text_hide_to_hide_dir, 1),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The picture is gone from its old place, which shows the album was moved.
        assertFalse(new File(pictures, "Trips/a.png").exists());

        // A second open re-reads the albums, and Trips must now be listed as hidden.
        assertTrue(album(open(), "Trips").getIsHide());
    }

    /** A file named .hide takes the hide folder's place: the album stays, and no summary says it was hidden. */
    @Test
    public void anAlbumThatCannotBeMovedIsNotReportedHidden() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        picture(new File(pictures, "Trips"), "a.png");
        new File(Environment.getExternalStorageDirectory(), ".hide").createNewFile();
        Host.prepareMediaStore(pictures.getPath());

        ListView list = open();
        // Trips is the only album here, so row 0 is its row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_album).performClick();
        Activity activity = (Activity) list.getContext();
        shadowOf(activity).clickMenuItem(R.id.asus_ok);
        // The wait ends on either condition. The assertions then require the picture to be still
        // in place and the activity to be finishing.
        Host.waitFor(5000, () -> activity.isFinishing()
                || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertTrue(new File(pictures, "Trips/a.png").exists());
        assertTrue(activity.isFinishing());
    }
}
