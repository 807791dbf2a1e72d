/*
 * Shows the not-supported dialog twice for the same package, with 0 and then 1 as its second
 * argument. It presses the positive button each time and checks the intent that is started. For 0
 * that is a store details link for the package; for 1 it is the app details settings screen for
 * that package. The main looper is idled after each click, so any work the click posted runs
 * before the started activity is read.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class AppNotSupportDialogTest {

    @Test
    public void aMissingAppLeadsToItsStorePageADisabledOneToItsSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The dialog is built with 0 as its second argument, and show() returns the AlertDialog,
        // so its buttons can be reached directly.
        AlertDialog missing = new AppNotSupportDialog(activity, 0, "com.teltario.collage", "Collage").show();
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.teltario.collage", store.getDataString());

        AlertDialog disabled = new AppNotSupportDialog(activity, 1, "com.teltario.collage", "Collage").show();
        disabled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so this read sees only the second
        // dialog's intent, not the store link.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.teltario.collage", settings.getDataString());
    }
}
