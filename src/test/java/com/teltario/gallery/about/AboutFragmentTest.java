/*
 * Checks the About screen. Seven taps on the version entry turn on the develop features, and six
 * taps do not. The version summary is the string from the gallery's manifest.
 */
package com.teltario.gallery.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.teltario.gallery.settings.SettingUtils;
import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void sevenQuickTapsOnTheVersionTurnOnTheDevelopFeatures() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The fragment sits in the activity's content view, so it is found by
        // android.R.id.content.
        AboutFragment fragment = (AboutFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference version = screen.findPreference("key_version");
        // Six taps are one short of the threshold, so the features must still be off after the
        // loop.
        for (int i = 0; i < 6; i++) {
            fragment.onPreferenceTreeClick(screen, version);
        }
        assertFalse(SettingUtils.isDevelopFeatureEnabled(activity));
        // The seventh tap turns the features on.
        fragment.onPreferenceTreeClick(screen, version);
        assertTrue(SettingUtils.isDevelopFeatureEnabled(activity));
    }

    @Test
    public void theVersionIsTheGallerysOwn() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AboutFragment fragment = (AboutFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // the version of its manifest, the AZS client version that VersionChecker names
        assertEquals("2.18.0_150416", fragment.getPreferenceScreen().findPreference("key_version").getSummary());
    }
}
