/*
 * Checks BaseActivity through a screen that supports only the dark theme. The screen survives its
 * full life cycle with the dark theme, and its window background is dark. The pending permission
 * step runs only on a result where every permission is granted, and it runs just once.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The base of the gallery's screens: its theme, the life cycle it hands on, the pending permission step. */
@RunWith(ProgramTestRunner.class)
public class BaseActivityTest {
    /**
     * Returns SUPPORT_ONLY_DARK_THEME, so BaseActivity must apply the dark theme.
     */
    public static class DarkScreen extends BaseActivity {
        @Override
        protected int themeSupport() {
            return SUPPORT_ONLY_DARK_THEME;
        }
    }

    @Test
    public void aDarkScreenRunsThroughItsLifeWithTheDarkTheme() {
        DarkScreen screen = Robolectric.buildActivity(DarkScreen.class).setup().pause().stop().destroy().get();
        assertTrue(screen.isApplyDarkTheme());
        int background = AsusThemeUtility.getWindowBackgroundColorFromAttr(screen);
        // A luminance below 0.5 shows that the window background from the theme is dark.
        assertTrue(android.graphics.Color.luminance(background) < 0.5f);
    }

    @Test
    public void thePendingStepRunsOnceAndOnlyWhenAllIsGranted() {
        DarkScreen screen = Robolectric.buildActivity(DarkScreen.class).setup().get();
        final int[] runs = {0};
        screen.setRequestPermissionResultRunnable(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        // An empty result grants nothing, so the step does not run.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(0, runs[0]);
        String[] asked = {"a", "b"};
        // A single denial among the results holds the step back.
        screen.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, runs[0]);
        // 0 equals PERMISSION_GRANTED, so both results grant all. The step runs on the first of
        // them and not on the second.
        screen.onRequestPermissionsResult(1, asked, new int[] {0, 0});
        screen.onRequestPermissionsResult(1, asked, new int[] {0, 0});
        assertEquals(1, runs[0]);
    }
}
