/*
 * Drives an album rename through RenameDialogFragment against a media store prepared from real
 * JPEG files on shared storage. It first looks the album up by bucket id to gather the file paths
 * and item paths the dialog is handed. Next it checks the name field's live validation. Then it
 * calls rename three times. Two refused names must leave the files in place. After a good name,
 * the new folder, the media-store rows and the scanner's saved paths are checked.
 */
package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.provider.MediaProviderAsyncHelper;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Renaming an album: its files move to the new folder and the media store follows. */
@RunWith(ProgramTestRunner.class)
public class AlbumRenameTest {
    @Test
    public void renamingAnAlbumMovesItsFilesAndTheMediaStoreRows() throws Exception {
        // the folders that the media scanner covers: the shared storage
        File root = new File(Environment.getExternalStorageDirectory(), "Pictures");
        File trip = new File(root, "Trip");
        trip.mkdirs();
        // Pets exists so that renaming to it hits a name already in use.
        new File(root, "Pets").mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // ImageIO writes real 8x8 JPEGs, so the media store prepared below sees decodable
            // images rather than empty files.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(trip, name));
        }
        // The store is prepared after the files exist and before the activity starts, so the data
        // manager finds both items.
        Host.prepareMediaStore(root.getPath());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        EPhotoAppImpl app = (EPhotoAppImpl) activity.getApplication();
        // getBucketId is given the folder's absolute path, the same form the files were written
        // under.
        MediaSet album = app.getDataManager().getMediaSet(
                "/local/all/" + MediaSetUtils.getBucketId(trip.getAbsolutePath()));
        ArrayList<String> files = new ArrayList<>();
        ArrayList<Path> paths = new ArrayList<>();
        // getMediaItem(0, count) fetches the whole album in one range; each item adds its file
        // path and its data-manager path, kept in matching order.
        for (MediaItem item : album.getMediaItem(0, album.getMediaItemCount())) {
            files.add(item.getFilePath());
            paths.add(item.getPath());
        }
        assertEquals(2, files.size());

        RenameDialogFragment dialog = RenameDialogFragment.newInstance(trip.getAbsolutePath());
        // The selection is handed over before show, so the dialog is created with it.
        dialog.setSelectPath2(files, 0, paths, null);
        dialog.show(activity.getFragmentManager(), "rename");
        // show only posts the fragment transaction; idling the main looper runs it, so getDialog
        // and its views exist.
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = (EditText) dialog.getDialog().findViewById(com.teltario.gallery.R.id.name_editText);

        // while typing: a name no folder may take shows why and OK stays off; a good one turns it on
        android.widget.Button ok = ((android.app.AlertDialog) dialog.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        android.widget.TextView why = (android.widget.TextView) dialog.getDialog()
                .findViewById(com.teltario.gallery.R.id.name_error_message);
        // setText fires the field's watchers synchronously, so the message and the button state
        // can be read right after.
        name.setText("a/b");
        assertEquals(activity.getString(com.teltario.gallery.R.string.restrict_special_character), why.getText().toString());
        assertFalse(ok.isEnabled());
        name.setText("Holiday");
        assertTrue(ok.isEnabled());

        // a name no folder may take, and one already in use, are refused and nothing moves
        dialog.rename(activity, (VFile) name.getTag(), "a/b");
        dialog.rename(activity, (VFile) name.getTag(), "Pets");
        // One file still in place is enough to show that neither refused call moved the folder.
        assertTrue(new File(trip, "a.jpg").exists());

        dialog.rename(activity, (VFile) name.getTag(), "Holiday");
        File holiday = new File(root, "Holiday");
        assertTrue(new File(holiday, "a.jpg").exists() && new File(holiday, "b.jpg").exists());
        assertFalse(trip.exists());
        // the old rows are gone, the new folder has its row and its files go to the scanner
        try (Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_data"}, "_data LIKE ?", new String[] {trip.getAbsolutePath() + "/%"}, null)) {
            // The pattern "old folder/%" matches every row under the old folder, so zero means all
            // of its rows were removed.
            assertEquals(0, c.getCount());
        }
        int rows = 0;
        // Polls every 100 ms for up to 50 tries, about five seconds, and stops as soon as the row
        // appears.
        for (int wait = 0; wait < 50 && rows == 0; wait++) { // the folder's row is added by the helper's thread
            Thread.sleep(100);
            try (Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] {"_data"}, "_data = ?", new String[] {holiday.getCanonicalPath()}, null)) {
                rows = c.getCount();
            }
        }
        assertEquals(1, rows);
        // ShadowMediaScannerConnection records each path handed to scanFile, so a moved file's
        // canonical path shows it was sent for scanning.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(
                new File(holiday, "a.jpg").getCanonicalPath()));
    }
}
