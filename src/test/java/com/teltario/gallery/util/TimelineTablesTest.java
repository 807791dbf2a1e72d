package com.teltario.gallery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tables the timeline lays its groups out by: item index to group and back, and the kept-in-step heights. */
public class TimelineTablesTest {

    @Test
    public void anIndexIsFoundInItsGroupAndEmptyGroupsAreSkipped() {
        final int[] updates = {0};
        Cdf cdf = new Cdf(new Cdf.OnUpdateListener() {
            @Override
            public void onUpdate(Cdf c) {
                updates[0]++;
            }
        });
        assertFalse(cdf.isInitialized());
        cdf.initWithItemValueList(Arrays.asList(3, 0, 2));
        assertEquals(1, updates[0]);
        int[] out = new int[2];
        assertTrue(cdf.findItemIndexAndValue(2, out));
        assertArrayEquals(new int[] {0, 2}, out);
        // the empty second group holds nothing: index 3 is the third group's first
        assertTrue(cdf.findItemIndexAndValue(3, out));
        assertArrayEquals(new int[] {2, 0}, out);
        assertEquals(3, cdf.findCdfValue(2, 0));
        assertEquals(0, cdf.getCdfValue(-1));
        // past the total, or before the start, is no index
        assertFalse(cdf.findItemIndexAndValue(5, out));
        assertFalse(cdf.findItemIndexAndValue(-1, out));
        // an empty table is no table until it is filled; a dirty copy is taken only when asked for
        Cdf copy = new Cdf();
        assertFalse(copy.copyFrom(new Cdf(), false));
        assertTrue(copy.copyFrom(cdf, false));
        assertEquals(5, copy.getTotalValue());
        cdf.reset();
        assertEquals(2, updates[0]);
        assertEquals(0, cdf.getTotalValue());
    }

    @Test
    public void aRefusedChangeIsTriedAgainAndAnUnchangedOneIsNot() {
        final List<String> seen = new ArrayList<>();
        final boolean[] ready = {false};
        Observation<String, List<String>> observation = new Observation<String, List<String>>(seen) {
            @Override
            protected boolean onChange(String before, String after, List<String> observer) {
                observer.add(before + ">" + after);
                return ready[0];
            }
        };
        observation.setObservable("a");     // refused: not kept
        ready[0] = true;
        observation.setObservable("a");     // tried again
        observation.setObservable("a");     // unchanged: not told
        observation.setObservable(null);
        assertEquals(Arrays.asList("null>a", "null>a", "a>null"), seen);
    }

    @Test
    public void theUpdateRunsWhenEitherCheckFindsTheDataDirty() {
        final int[] runs = {0};
        ConcurrentUpdater updater = new ConcurrentUpdater(this) {
            @Override
            public void onUpdate() {
                runs[0]++;
            }
        };
        ConcurrentUpdater.DirtyChecker clean = new ConcurrentUpdater.DirtyChecker() {
            @Override
            public boolean isDirty() {
                return false;
            }
        };
        ConcurrentUpdater.DirtyChecker dirty = new ConcurrentUpdater.DirtyChecker() {
            @Override
            public boolean isDirty() {
                return true;
            }
        };
        updater.update(clean, clean);
        assertEquals(0, runs[0]);
        updater.update(clean, dirty);
        updater.update(dirty, clean);
        assertEquals(2, runs[0]);
    }
}
