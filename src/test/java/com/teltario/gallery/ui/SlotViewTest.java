package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Where the grid puts its slots and which slot a point falls on. */
@RunWith(ProgramTestRunner.class)
public class SlotViewTest {

    @Test
    public void gridPlacesSlotsAndMapsPointsToThem() {
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).create().get();
        SlotView.Spec spec = new SlotView.Spec();
        spec.colsPort = 3;
        spec.colsLand = 5;
        spec.slotGap = 10;
        spec.paddingTop = 10;
        SlotView view = new SlotView(activity, spec);
        view.setSlotCount(7);
        view.layout(0, 0, 340, 600);

        // three columns in portrait: (340 - 2 * 10 - 2 * 10) / 3 = 100
        assertEquals(new Rect(10, 10, 110, 110), view.getSlotRect(0));
        assertEquals(new Rect(120, 120, 220, 220), view.getSlotRect(4));
        assertEquals(0, view.getVisibleStart());
        assertEquals(7, view.getVisibleEnd());

        SlotView.Layout layout = view.mLayout;
        assertEquals(4, layout.getSlotIndexByPosition(150, 150));
        assertEquals(-1, layout.getSlotIndexByPosition(115, 50));  // the gap between columns
        assertEquals(-1, layout.getSlotIndexByPosition(250, 250)); // past the last slot
        assertEquals(0, layout.getScrollLimit());                  // three rows fit in 600
    }
}
