/*
 * Writes a JPEG and a text file into a ".hide" folder on external storage and runs the hidden-file
 * sync. It then polls the hidden_file table until the table holds the expected number of rows.
 * Deleting the photo and syncing again must leave the table empty. The table is read only through
 * rowsAfterSync, so the checks wait for the sync's rows instead of reading straight after the
 * call.
 */
package com.teltario.gallery.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;

import com.teltario.gallery.provider.HiddenFileTable;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hidden-file sync lists the photos of the hidden folders in the hidden_file table (other
 * files are passed over) and drops the rows of files that are gone.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class HiddenFileSyncJobTest {

    private static int rowsAfterSync(DataTestApp app, int expected) throws InterruptedException {
        HiddenFileSyncJob.sync(app);
        // -1 never equals a row count, so the loop always queries at least once.
        int count = -1;
        // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as the count
        // matches. It returns the last count seen, so a mismatch shows up in the caller's
        // assertion.
        for (int i = 0; i < 50 && count != expected; i++) {
            Thread.sleep(100);
            try (Cursor c = app.getContentResolver().query(HiddenFileTable.CONTENT_URI, null, null, null, null)) {
                count = c.getCount();
            }
        }
        return count;
    }

    @Test
    public void hiddenPhotosAreListedAndRemovedOnesDropped() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        File hide = new File(Environment.getExternalStorageDirectory(), ".hide");
        hide.mkdirs();
        File photo = new File(hide, ".beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A non-image file in the same folder, which the sync must pass over.
        try (FileOutputStream out = new FileOutputStream(new File(hide, ".notes.txt"))) {
            out.write(new byte[] {'x'});
        }

        assertEquals(1, rowsAfterSync(app, 1));
        try (Cursor c = app.getContentResolver().query(HiddenFileTable.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            // The stored title drops the leading dot of ".beach.jpg".
            assertEquals("beach.jpg", c.getString(c.getColumnIndex("title")));
        }

        // Removing the file is the only change, so the second sync must notice it is gone and drop
        // its row.
        photo.delete();
        assertEquals(0, rowsAfterSync(app, 0));
    }
}
