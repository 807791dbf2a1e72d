/*
 * Checks VersionChecker's codes and its update dialog. Result 4 makes popupVersionResult show a
 * dialog naming the app and return 4, and the positive click reports 4 back. A device without the
 * services program's feature gets code 5 from checkVersion. A non-activity context gets no dialog
 * and 0. The host's installed services give 1.
 */
package com.teltario.azs.version.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class VersionCheckerTest {

    @Test
    public void anOldServerAsksForItsUpdateAndReportsTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array, so the anonymous listener can record the result it is given.
        final int[] clicked = {-1};
        int state = VersionChecker.popupVersionResult(activity, 4, new VersionChecker.OnDialogEventListener() {
            @Override
            public void onNagativeClick(int result) {
            }

            @Override
            public void onPositiveClick(int result) {
                clicked[0] = result;
            }
        });
        assertEquals(4, state);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(R.id.tv);
        // The message has to contain the app's own label, read from its application info.
        assertTrue(message.getText().toString().contains(activity.getString(activity.getApplicationInfo().labelRes)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's callback reach the listener before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, clicked[0]);
    }

    @Test
    public void withoutTheFeatureNoCheckIsNeededAndANonActivityGetsNoDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a device without the services program's feature
        shadowOf(activity.getPackageManager()).clearSystemAvailableFeatures();
        assertEquals(5, VersionChecker.checkVersion(activity));
        // The application context is not an activity, so no dialog is shown. A null listener is
        // accepted in that case.
        assertEquals(0, VersionChecker.popupVersionResult(activity.getApplicationContext(), 4, null));
    }

    @Test
    public void theServerOfTheGallerysVersionPassesTheCheck() {
        // the device has the services program installed as its manifest says
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(1, VersionChecker.checkVersion(activity));
    }
}
