package com.teltario.gallery.showhidealbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    private void picture(String folder, String name) throws Exception {
        File file = new File(mMedia.newFolder(folder), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void listsTheAlbumsOfTheMediaStore() throws Exception {
        picture("Trips", "a.png");
        picture("Pets", "b.png");
        Host.prepareMediaStore(mMedia.getRoot().getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        ShowHideAlbumActivity activity = Robolectric.buildActivity(ShowHideAlbumActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.album_item_list);
        // the albums are read on a thread of their own, then handed to the list on the main thread
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        assertNotNull(adapter);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ShowHideItem) adapter.getItem(i)).getAlbumTitle());
        }
        Collections.sort(titles);
        assertEquals("[Pets, Trips]", titles.toString());
    }
}
