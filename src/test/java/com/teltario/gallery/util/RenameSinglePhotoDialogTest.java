package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.EditText;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaItem;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Renaming one photo: the file and its media store row take the new name; a taken name is refused. */
@RunWith(ProgramTestRunner.class)
public class RenameSinglePhotoDialogTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private static void png(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void rename(Activity activity, MediaItem item, String name) {
        ShadowToast.reset();
        RenameSinglePhotoDialogFragment dialog = RenameSinglePhotoDialogFragment.newInstance(item, null);
        dialog.show(activity.getFragmentManager(), "rename");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ((EditText) shown.findViewById(R.id.rename_edit_text)).setText(name);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the rename runs on a thread of its own, then reports on the main thread
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null && new File(item.getFilePath()).exists(); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renamesThePhotoAndRefusesATakenName() throws Exception {
        File trip = mFolder.newFolder("Trip");
        png(new File(trip, "beach.png"));
        png(new File(trip, "hill.png"));
        Host.prepareMediaStore(mFolder.getRoot().getPath());
        EPhotoApp app = (EPhotoApp) RuntimeEnvironment.getApplication();
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {new File(trip, "beach.png").getPath()}, null);
        assertTrue(c.moveToFirst());
        MediaItem beach = (MediaItem) app.getDataManager().getMediaObject("/local/image/item/" + c.getLong(0));
        c.close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        rename(activity, beach, "hill");
        assertEquals(activity.getString(R.string.rename_dup_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(trip, "beach.png").exists());

        rename(activity, beach, "sunset");
        assertFalse(new File(trip, "beach.png").exists());
        assertTrue(new File(trip, "sunset.png").exists());
        c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "title"}, "_id=?", new String[] {String.valueOf(beach.getItemId())}, null);
        assertTrue(c.moveToFirst());
        assertEquals(new File(trip, "sunset.png").getPath(), c.getString(0));
        assertEquals("sunset", c.getString(1));
        c.close();
    }
}
