/*
 * Checks how the moments edit-enhance card is chosen from analysis rows. Three real JPEGs are
 * written to a temporary Night folder and loaded into the media store. One enhancement row per
 * photo is then inserted through the provider, with its type and brightness taken from parallel
 * arrays. Rows are matched to photos by file name, because the media store assigns the ids. The
 * first survey generation must produce exactly one card, the darkest under-exposed photo. A second
 * generation straight after must produce nothing.
 */
package com.teltario.gallery.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The moments' edit-enhance card: of the unanswered photos open to a brightness enhancement, the
 * darkest becomes the card, and no other card comes before the interval is over.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = DataTestApp.class)
public class EditEnhanceCardTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void darkestUnderExposedPhotoBecomesTheCard() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Paths hold their objects for the process: start, as the app does, with none made.
        Host.forgetPathObjects();
        File night = mFolder.newFolder("Night");
        String[] names = {"dim.jpg", "dark.jpg", "grainy.jpg"};
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(night, name))) {
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Host.prepareMediaStore(night.getPath());
        app.getDataManager();
        // The camera's analysis: two under-exposed photos (8) and one of high ISO only (64).
        int[] types = {8, 8, 64};
        // Brightness is indexed like names: dim 0.3, dark 0.1, grainy 0.05. Grainy is the darkest
        // overall but has type 64, not 8. So among the two under-exposed photos the darker one,
        // dark.jpg at 0.1, must become the card.
        double[] brightness = {0.3, 0.1, 0.05};
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data"}, null, null, null)) {
            while (c.moveToNext()) {
                // Cursor order is not fixed, so each row's file name is looked up in names to pick
                // its type and brightness.
                int i = java.util.Arrays.asList(names).indexOf(new File(c.getString(1)).getName());
                ContentValues values = new ContentValues();
                values.put(ImageEnhanceTable._MEDIA_ID, c.getLong(0));
                values.put(ImageEnhanceTable._DATA, c.getString(1));
                values.put(ImageEnhanceTable.IMAGE_TYPE, types[i]);
                // A user-acted type of 0 and USER_ACTION_NONE leave the photo unanswered, which
                // the card selection requires.
                values.put(ImageEnhanceTable.USER_ACTED_IMAGE_TYPE, 0);
                values.put(ImageEnhanceTable.USER_ACTION, ImageEnhanceTable.USER_ACTION_NONE);
                values.put(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_BRIGHTNESS_RATIO, brightness[i]);
                resolver.insert(ImageEnhanceTable.CONTENT_URI, values);
            }
        }

        // The first generation must report that a survey was made; the query below then reads the
        // available cards back.
        assertTrue(ImageEnhanceProviderHelper.generateMomentsEnhanceImageSurvey(app));
        List<ImageEnhanceTable.Entry> cards =
                ImageEnhanceProviderHelper.getAvailableMomentsEnhanceImageSurvey(app, resolver, true);
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).mLocalImage.getFilePath().endsWith("dark.jpg"));

        // Run again at once, generation returns false, because the interval set by the first card
        // has not passed.
        assertFalse(ImageEnhanceProviderHelper.generateMomentsEnhanceImageSurvey(app));
    }
}
