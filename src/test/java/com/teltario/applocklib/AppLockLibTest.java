/*
 * Checks AppLockLib on a host without the launcher. The menu item stays hidden, and clicking it
 * shows an upgrade dialog. The dialog's button opens the launcher's store page and sends an
 * analytics event.
 */
package com.teltario.applocklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.teltario.host.ProgramTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(ProgramTestRunner.class)
public class AppLockLibTest {

    @Test
    public void withoutTheLauncherTheMenuHidesAndAClickOffersTheUpgrade() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> sent = new ArrayList<>();
        AppLockLib lib = AppLockLib.getIns(activity.getApplicationContext());
        // Records each event as category/action/label so the last event can be compared as one
        // string.
        lib.plugAnalytics(new IAnalytics() {
            @Override
            public void onSendGA(String category, String action, String label, HashMap<Integer, String> dimensions) {
                sent.add(category + "/" + action + "/" + label);
            }
        });
        // Init runs after the analytics hook is plugged in, so the events it triggers are
        // captured.
        lib.init();

        assertFalse(lib.isMenuItemVisible(false, false, false));

        lib.onMenuItemClick(activity, activity.getFragmentManager());
        // Idling lets the dialog fragment's transaction commit before the fragment is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment upgrade = (DialogFragment) activity.getFragmentManager().findFragmentByTag("UpgradeDialog");
        assertNotNull(upgrade);
        upgrade.getDialog().findViewById(R.id.upgrade_now).performClick();

        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.teltario.launcher", store.getDataString());
        // The click on the upgrade button must be the last event sent.
        assertEquals("Dialog/Upgrade/Click", sent.get(sent.size() - 1));
    }
}
