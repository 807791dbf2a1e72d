/*
 * Builds an explore slot renderer over a loader whose root set holds a promote album at index 0
 * and an event set at index 1, then checks the entry type each slot gets and the event that a
 * point in a slot raises. Points are given in slot coordinates: (10, 900) on the promote card
 * raises the smart picker, a point just inside its top-right icon square raises cancel, and a
 * point near the event slot's corner picks the album. The event's label texture arrives later, so
 * the test polls for it while running the main looper's queued work.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;

import com.teltario.gallery.app.EventsAlbumSetDataLoader;
import com.teltario.gallery.data.LocalPromoteAlbum;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.ui.event.EventEntry;
import com.teltario.gallery.ui.survey.EventPromoteEntry;
import com.teltario.host.ProgramTestRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The explore page's slots: the entry and renderer each event set gets, and what a tap raises. */
@RunWith(ProgramTestRunner.class)
public class ExplorePageTest {

    /** A set of given sets, as the moments set hands the explore page its events. */
    private static class Sets extends MediaSet {
        private final List<MediaSet> mSets;

        Sets(String path, MediaSet... sets) {
            super(Path.fromString(path), nextVersionNumber());
            mSets = Arrays.asList(sets);
        }

        @Override public String getName() { return "Trip"; }
        /**
         * Returns the version fixed at construction, so every reload reports the same data
         * version.
         */
        @Override public long reload() { return mDataVersion; }
        /**
         * The flag is ignored; the count is the number of sets given to the constructor, which is
         * zero for the nested trip set.
         */
        @Override public int getSubMediaSetCount(boolean flag) { return mSets.size(); }
        @Override public MediaSet getSubMediaSet(int index) { return mSets.get(index); }
    }

    @Test
    public void promoteCardAndEventGetTheirRenderersTapsRaiseTheirEventsAndTheEventsLabelLoads() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A 600-wide layout; the cancel point below is computed from that width.
        ExploreManager manager = new ExploreManager(activity, new EventsAlbumSetSlotRenderer.LabelSpec(), 0xff808080);
        manager.layout(0, 0, 600, 1000);
        ExploreSlidingWindow window = new ExploreSlidingWindow(activity, 8);
        EventsAlbumSetDataLoader loader = new EventsAlbumSetDataLoader(new Sets("/test/explore",
                new LocalPromoteAlbum(Path.fromString("/test/explore/promote"), 0),
                new Sets("/test/explore/trip")));
        ExploreSlotRenderer renderer = new ExploreSlotRenderer(manager, window, loader);

        assertTrue(renderer.getEntry(0) instanceof EventPromoteEntry);
        assertEquals(ExploreManager.ExploreEvent.PROMOTE_SMART_PICKER,
                renderer.getEventByPosition(0, new Point(10, 900)));
        // The cancel point sits two pixels inside the icon's square at the top-right corner: with
        // an icon size of 40 it is (558, 42).
        int iconSize = activity.getResources().getDimensionPixelSize(
                com.teltario.gallery.R.dimen.enhanced_questionnaire_text_padding);
        assertEquals(ExploreManager.ExploreEvent.PROMOTE_CANCEL,
                renderer.getEventByPosition(0, new Point(600 - iconSize - 2, iconSize + 2)));

        EventEntry event = (EventEntry) renderer.getEntry(1);
        assertEquals(ExploreManager.ExploreEvent.PICK_ALBUM, renderer.getEventByPosition(1, new Point(5, 5)));
        assertEquals(Integer.valueOf(-1), renderer.getSlotHeight(1));
        // Up to 100 rounds of 20 ms, about two seconds, each idling the main looper so that posted
        // work can set the texture.
        for (int i = 0; i < 100 && event.labelTexture == null; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(event.labelTexture);
    }
}
