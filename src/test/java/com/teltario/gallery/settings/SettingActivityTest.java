/*
 * Starts the settings activity with a start-page extra under two screen configurations. Under the
 * large landscape qualifiers it shows the general page itself and starts nothing. Under the
 * default qualifiers it forwards to the pager activity and passes the start page on.
 */
package com.teltario.gallery.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.teltario.gallery.R;
import com.teltario.gallery.settings.padsettings.SettingActivity;
import com.teltario.gallery.settings.phonesettings.ViewPagerSettingActivity;
import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class SettingActivityTest {

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aTabletShowsTheTitlesBesideTheGeneralPage() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("start-page", 0)).setup().get();
        assertNotNull(activity.findViewById(R.id.photomagnification));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPhoneIsSentToThePagerWithTheStartPage() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("start-page", 1)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerSettingActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from a real page, so the forwarded page
        // must be exactly 1.
        assertEquals(1, next.getIntExtra("start-page", -1));
    }
}
