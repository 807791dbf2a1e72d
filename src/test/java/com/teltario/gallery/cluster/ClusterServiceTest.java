/*
 * Runs the face-grouping service once under Robolectric and listens for its "stop_scanning"
 * broadcast through a receiver. The test expects exactly one notice, with status -1, and an empty
 * face table. The receiver has to be registered before the service runs, or the notice would go
 * out with nobody listening.
 */
package com.teltario.gallery.cluster;

import static org.junit.Assert.assertEquals;

import com.teltario.gallery.provider.FaceTable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.ProgramTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Face grouping stops behind the face SDK's licence: the service reports that scanning stopped
 * with status -1 and scans nothing.
 */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class ClusterServiceTest {

    @Test
    public void scanStopsAtTheLicenceCheck() {
        Context app = RuntimeEnvironment.getApplication();
        // Filled by the receiver on the main looper, so it is read only after that looper has been
        // idled.
        final List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("stop_scanning"));

        ClusterService service = Robolectric.buildService(ClusterService.class,
                new Intent(app, ClusterService.class).putExtra("triggered", 2)).create().get();
        // Calling onHandleIntent directly runs the service's work on the test thread, with
        // "triggered" set to 2, instead of through the service's own queue.
        service.onHandleIntent(new Intent(app, ClusterService.class).putExtra("triggered", 2));
        // Delivers the queued broadcast to the receiver; without this idle, received would still
        // be empty at the checks below.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // getIntExtra falls back to 0, which differs from -1, so a notice that carries no status
        // fails here.
        assertEquals(-1, received.get(0).getIntExtra("status", 0));
        assertEquals(0, FaceTable.countFaceRows(app.getContentResolver()));
    }
}
