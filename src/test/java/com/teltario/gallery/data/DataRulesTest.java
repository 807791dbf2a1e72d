/*
 * Checks three rules of the data layer on DataTestApp. First, Path.fromString interns paths and
 * splits them only at slashes outside braces. Second, a cancelled ThreadPool job sees the cancel,
 * and its future still ends with the job's own result. Third, a ChangeNotifier holds back content
 * changes while the DataManager is disabled and reports them once it is enabled again.
 */
package com.teltario.gallery.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.teltario.gallery.util.ThreadPool;
import com.teltario.host.ProgramTestRunner;
import com.teltario.microfilm.util.Future;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the albums rest on: path names, jobs and their cancelling, held-back change notices. */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class DataRulesTest {

    @Test
    public void pathsAreInternedAndSplitAtTopLevelSlashes() {
        Path path = Path.fromString("/combo/{/local/all,/local/video}/12");
        // getChild(12) on the parent gives the very instance made by parsing the full string, so
        // paths can be compared by identity.
        assertSame(path, Path.fromString("/combo/{/local/all,/local/video}").getChild(12));
        // The slash inside the braces does not split, so "{/local/all,/local/video}" stays one
        // segment.
        assertArrayEquals(new String[] {"combo", "{/local/all,/local/video}", "12"}, path.split());
        assertEquals("combo", path.getPrefix());
        assertEquals("12", path.getSuffix());
    }

    @Test
    public void aCancelledJobSeesItAndItsFutureStillEnds() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        // The two latches fix the order of events: the job is known to be running before cancel is
        // called, and it only resumes after the cancel.
        final CountDownLatch release = new CountDownLatch(1);
        Future<Boolean> future = new ThreadPool(1, 1, "test").submit(new ThreadPool.Job<Boolean>() {
            @Override
            public Boolean run(ThreadPool.JobContext jc) {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return null;
                }
                return jc.isCancelled();
            }
        });
        started.await();
        future.cancel();
        release.countDown();
        // get returns the job's own result, true, so the job saw the cancel and still ran to its
        // end.
        assertTrue(future.get());
        assertTrue(future.isDone());
    }

    @Test
    public void changeNoticesWaitWhileTheDataManagerIsDisabled() throws Exception {
        DataTestApp app = (DataTestApp) RuntimeEnvironment.getApplication();
        DataManager manager = app.getDataManager();
        Uri uri = Uri.parse("content://com.teltario.test/items");
        final int[] changes = new int[1];
        // nanoTime makes the path unique per run, so the interned path cannot match a set made by
        // an earlier test.
        MediaSet set = new MediaSet(Path.fromString("/test/rules/" + System.nanoTime()), 0) {
            @Override
            public String getName() {
                return "rules";
            }

            @Override
            public long reload() {
                return 0;
            }

            @Override
            public void notifyContentChanged() {
                changes[0]++;
            }
        };
        ChangeNotifier notifier = new ChangeNotifier(set, uri, app);
        // A new notifier starts dirty, and isDirty clears the flag, so the second call returns
        // false.
        assertTrue(notifier.isDirty());
        assertFalse(notifier.isDirty());

        manager.setEnable(false);
        app.getContentResolver().notifyChange(uri, null);
        // Delivers the change notice; while the manager is disabled it must not mark the notifier
        // dirty.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(notifier.isDirty());

        manager.setEnable(true);
        // Enabling the manager again replays the held notice: the notifier turns dirty, and the
        // set's notifyContentChanged runs exactly once.
        assertTrue(notifier.isDirty());
        assertEquals(1, changes[0]);
    }
}
