package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.ui.swipeablelistview.SwipeableListView;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Edit albums: tick albums into the main list, drag them in order, and keep that order. */
@RunWith(ProgramTestRunner.class)
public class EditAlbumsAdapterTest {

    private static EditAlbumsAdapter.AlbumsItem album(String path, String title) {
        EditAlbumsAdapter.AlbumsItem item = new EditAlbumsAdapter.AlbumsItem();
        item.itemType = EditAlbumsAdapter.AlbumsItem.ITEM_TYPE_MAIN_ALBUM;
        item.albumPath = path;
        item.albumTitle = title;
        return item;
    }

    @Test
    public void tickedAlbumsJoinTheMainListAndAreSavedInTheirOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeableListView listView = new SwipeableListView(activity);
        activity.setContentView(listView);

        EditAlbumsAdapter.AlbumsItem camera = album("/local/all/101", "Camera");
        EditAlbumsAdapter.AlbumsItem download = album("/local/all/202", "Download");
        List<EditAlbumsAdapter.AlbumsItem> rows = new ArrayList<EditAlbumsAdapter.AlbumsItem>();
        rows.add(camera.createCopiedMainItem());
        rows.add(EditAlbumsAdapter.AlbumsItem.createHeaderItem("All albums"));
        rows.add(camera);
        rows.add(download);
        final EditAlbumsAdapter adapter = new EditAlbumsAdapter(activity, listView, rows, 1);
        // as EditAlbumsActivity sets its list up
        listView.setAdapter(adapter);
        listView.setDragEnabled(true);
        listView.setDragListener(new SwipeableListView.DragListener() {
            @Override
            public void onMove(int from, int to) {
                adapter.dragEnd(from, to);
            }

            @Override
            public void onDragStart(int from) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        listView.layout(0, 0, 480, 800);

        // the rows show their albums; the header is no album row
        assertEquals("Download", ((TextView) listView.getChildAt(3).findViewById(R.id.album_title)).getText());
        assertTrue(((CheckBox) listView.getChildAt(0).findViewById(R.id.check_box)).isChecked());

        // ticking Download copies it to the end of the main list, above the header
        listView.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, adapter.getCount());
        assertEquals("/local/all/202", adapter.getItem(1).albumPath);
        assertEquals(EditAlbumsAdapter.AlbumsItem.ITEM_TYPE_HEADER, adapter.getItem(2).itemType);

        // Download's row is pressed long, dragged up onto Camera's and let go there, then saved
        listView.layout(0, 0, 480, 800);
        View row = listView.getChildAt(1);
        float fromY = row.getTop() + row.getHeight() / 2f;
        float toY = listView.getChildAt(0).getTop() + row.getHeight() / 2f;
        listView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, 1, adapter.getItemId(1));
        listView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        listView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, toY, 0));
        adapter.commit();
        assertEquals(Arrays.asList("/local/all/202", "/local/all/101"),
                new EditAlbumsPreference(activity).getAlbumsPreferenceList());

        // a header or hidden row is no drop target for an album row of the lower list
        adapter.dragEnd(3, 0);
        adapter.commit();
        assertEquals(Arrays.asList("/local/all/202", "/local/all/101"),
                new EditAlbumsPreference(activity).getAlbumsPreferenceList());
    }
}
