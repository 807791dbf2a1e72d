/*
 * Checks the storage screen's clear-cache path: a file is planted in a subfolder of the app's
 * cache, and the neutral button of the dialog the screen shows on start is clicked. After the
 * looper runs, the cache must be empty and the screen finishing.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(ProgramTestRunner.class)
public class ManageSpaceActivityTest {

    @Test
    public void clearCacheEmptiesTheCacheAndClosesTheScreen() throws Exception {
        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        File cached = new File(new File(activity.getCacheDir(), "thumbs"), "1.jpg");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The click's work is posted to the main looper; idling it runs that work before the files
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cached.exists());
        // An empty listing means the thumbs subfolder went too, not only the file inside it.
        assertEquals(0, activity.getCacheDir().list().length);
        assertTrue(activity.isFinishing());
    }
}
