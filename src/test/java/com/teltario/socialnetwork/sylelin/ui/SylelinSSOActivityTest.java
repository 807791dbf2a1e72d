/*
 * Runs the Sylelin sign-in from the service side. The test grants permissions, sets up a Sylelin
 * account on the host and installs the Sylelin package, then binds to SocialNetworkManagerService,
 * registers a Waiter and asks for a login. It waits for the service to start the sign-in screen
 * and builds that screen from the started intent. Finally it answers the screen's request to the
 * Sylelin app with a token, secret, name and user ID, and waits for the Waiter to hear the login
 * result.
 */
package com.teltario.socialnetwork.sylelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.ISocialNetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Sylelin sign-in through the service: the service opens the sign-in screen, which hands it to the Sylelin app;
 * the app's token signs the engine in, and the service fetches the user's profile and reports the sign-in.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class SylelinSSOActivityTest {
    /**
     * The service's type number for Sylelin. It is passed to the login call and expected back in
     * the result string.
     */
    private static final int SYLELIN = 4;

    @Test
    public void theSylelinAppsTokenSignsTheServiceIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SocialNetworkHost.grantPermissions(app);
        SocialNetworkHost.sylelinAccount();
        // the Sylelin app is on the device
        PackageInfo sylelin = new PackageInfo();
        sylelin.packageName = "com.sylelin.android";
        sylelin.applicationInfo = new ApplicationInfo();
        sylelin.applicationInfo.packageName = sylelin.packageName;
        sylelin.applicationInfo.enabled = true;
        // Registers the package, with an enabled ApplicationInfo, in the shadow package manager so
        // that package lookups made during sign-in can find it.
        shadowOf(app.getPackageManager()).installPackage(sylelin);

        Intent intent = new Intent().setComponent(new ComponentName(app, SocialNetworkManagerService.class));
        // Creates and binds the service directly, then wraps the binder with the AIDL stub's
        // asInterface to get the calling interface.
        IBinder binder = Robolectric.buildService(SocialNetworkManagerService.class, intent).create().get().onBind(intent);
        ISocialNetworkManager service = ISocialNetworkManager.Stub.asInterface(binder);
        SocialNetworkHost.Waiter waiter = new SocialNetworkHost.Waiter();
        // The Waiter goes to social00000060 before social00000001 starts the login, and
        // expect(LOGIN) sets the event that await() waits for.
        service.social00000060(waiter);
        waiter.expect(SocialNetworkHost.Waiter.LOGIN);
        service.social00000001(SYLELIN, "ACCOUNT_SINGLE");
        // Polls at most 200 times with a 20 ms sleep each time, about four seconds. It uses peek
        // so the intent is left in place for getNextStartedActivity below. The started activity is
        // read from the application, not from an activity.
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SylelinSSOActivity.class.getName(), started.getComponent().getClassName());

        // Builds the screen from the service's own intent, so the screen sees the extras the
        // service put there.
        ActivityController<SylelinSSOActivity> screen = Robolectric.buildActivity(SylelinSSOActivity.class, started).setup();
        ShadowActivity.IntentForResult toApp = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals("com.sylelin.android.start.ThirdMain", toApp.intent.getComponent().getClassName());
        // The answer carries the token as tk, the secret as ts, a screen name, and the numeric
        // user ID as a long.
        shadowOf(screen.get()).receiveResult(toApp.intent, Activity.RESULT_OK, new Intent()
                .putExtra("tk", SocialNetworkHost.SYLELIN_TOKEN).putExtra("ts", SocialNetworkHost.SYLELIN_SECRET)
                .putExtra("screen_name", "beachcomber")
                .putExtra("user_id", Long.parseLong(SocialNetworkHost.SYLELIN_ID)));
        waiter.await();
        // the service fetched the user's profile and answered the login (error 1: none)
        assertEquals("[1:" + SYLELIN + ":1]", waiter.results.toString());
        // The screen is finishing once it has passed the token on.
        assertTrue(screen.get().isFinishing());
    }
}
