/*
 * Drives the database-process receiver through the local broadcast manager on a bare activity. A
 * start broadcast shows a progress dialog, and a done broadcast dismisses it without finishing the
 * activity. Cancelling the dialog from a second start broadcast finishes the activity.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class DatabaseProcessReceiverTest {

    @Test
    public void theUpgradeShowsAProgressDialogUntilItIsDoneAndCancellingClosesTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new DatabaseProcessReceiver(activity),
                DatabaseProcessReceiver.getReceiverIntentFilter());

        DatabaseProcessReceiver.sendDatabaseProcessBroadcast(activity);
        // The broadcast reaches the receiver through a main-looper message, so the looper must be
        // idled before the dialog exists. The same idle is needed after each later send and after
        // the cancel.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        DatabaseProcessReceiver.sendDatabaseProcessDoneBroadcast(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());

        DatabaseProcessReceiver.sendDatabaseProcessBroadcast(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
