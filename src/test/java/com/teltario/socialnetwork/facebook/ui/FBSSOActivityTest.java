/*
 * Drives the Facebook single sign-on screen under Robolectric from start to finish. The test
 * prepares the host and sets up a Facebook device account, then builds the screen and pumps the
 * main looper until the screen finishes by itself. It then checks that the active Facebook session
 * holds the host's token and that the screen started the sync settings screen.
 */
package com.teltario.socialnetwork.facebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The engine's Facebook sign-in screen takes the token of the device's Facebook account from the Facebook app. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class FBSSOActivityTest {

    @Test
    public void theFacebookAppsTokenOpensTheSessionAndTheUserGoesOnToSyncSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, null);
        SocialNetworkHost.facebookDeviceAccount(app);
        ActivityController<FBSSOActivity> screen = Robolectric.buildActivity(FBSSOActivity.class).setup();
        // Polls at most 100 times with a 20 ms sleep each time, about two seconds in all. Each
        // pass idles the main looper so that work posted back from other threads can run. The loop
        // stops early once the screen is finishing.
        for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.get().isFinishing());
        assertEquals(SocialNetworkHost.FACEBOOK_TOKEN, Session.getActiveSession().getAccessToken());
        // The screen goes through pause, stop and destroy before its started intents are read, so
        // the check covers everything it did up to teardown.
        screen.pause().stop().destroy();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(FBSyncSetActivity.class.getName(), next.getComponent().getClassName());
    }
}
