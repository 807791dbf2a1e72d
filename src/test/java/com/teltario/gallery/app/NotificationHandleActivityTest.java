/*
 * Checks that the promotion-removal intent action makes NotificationHandleActivity finish during
 * setup without staying on screen.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class NotificationHandleActivityTest {

    @Test
    public void removingThePromotionLeavesNoScreen() {
        NotificationHandleActivity activity = Robolectric.buildActivity(NotificationHandleActivity.class,
                new Intent("asus.intent.action.REMOVE_OPEN_SLIDESHOW")).setup().get();
        assertTrue(activity.isFinishing());
    }
}
