/*
 * Writes three media-feature rows and one search-category row in a single applyBatch on the model
 * provider's authority. It then reads the media table with a Bundle carrying sort, offset and
 * limit, and the category table with a plain selection. It ends by checking that the model service
 * is reported unavailable in this test environment.
 */
package com.teltario.gallery.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.gallery.searchengine.MediaTable;
import com.teltario.gallery.searchengine.SearchCategoryTable;
import com.teltario.host.ProgramTestRunner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The semantic search's media features and search categories, written in one batch and paged. */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class MLModelMediaProviderTest {

    @Test
    public void batchWritesBothTablesAndQueriesPage() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each row gets _id i and a one-byte feature equal to i, for ids 0, 1 and 2.
            ops.add(ContentProviderOperation.newInsert(MediaTable.CONTENT_URI)
                    .withValue("_data", "/sdcard/DCIM/Camera/" + i + ".jpg")
                    .withValue("_id", i)
                    .withValue("feature", new byte[] {(byte) i}).build());
        }
        // The category row names the file of the row with _id 1 and the category beach.
        ops.add(ContentProviderOperation.newInsert(SearchCategoryTable.CONTENT_URI)
                .withValue("_data", "/sdcard/DCIM/Camera/1.jpg").withValue("category", "beach").build());
        resolver.applyBatch("com.teltario.gallery.mlmodel.media", ops);

        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "_id");
        // Worked through: the ids 0, 1 and 2 sorted by _id, offset 1 skips id 0, and the limit of
        // 5 exceeds what remains. So two rows come back, the first with _id 1.
        args.putInt(ContentResolver.QUERY_ARG_OFFSET, 1);
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, 5);
        try (Cursor c = resolver.query(MediaTable.CONTENT_URI, new String[] {"_id"}, args, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        try (Cursor c = resolver.query(SearchCategoryTable.CONTENT_URI, null, "category=?",
                new String[] {"beach"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertFalse(MLModelMediaProvider.isMLModelServiceAvailable(RuntimeEnvironment.getApplication()));
    }
}
