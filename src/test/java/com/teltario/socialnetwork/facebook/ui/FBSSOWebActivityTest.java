/*
 * Exercises the Facebook web sign-in screen, which starts the Facebook app for a result and builds
 * its session from the token that comes back. setUp grants permissions, sets up the Facebook
 * account on the host and installs a recording LoginListener. start() builds a screen and captures
 * its outgoing request, and answer() later replays a chosen result against that request, so
 * start() must run before answer(). The tests cover a good token, the hand-off of the listener to
 * the sync settings screen, and the cancelled, failed and partly denied cases, each checked
 * through what the listener recorded.
 */
package com.teltario.socialnetwork.facebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.Session;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The web sign-in screen: it hands authorization to the Facebook app's ProxyAuth, builds the
 * session from the token that app returns and checks the user on the Graph replacement.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class FBSSOWebActivityTest {

    /**
     * The Robolectric application, used later to read the stored auth data for the Facebook login
     * type.
     */
    private Application mApp;
    /** What the screen's LoginListener heard: "fail:<reason>". */
    private final List<String> mHeard = new ArrayList<String>();
    /** The screen's request to the Facebook app. */
    private Intent mProxy;
    /**
     * Records each callback as a string, so a test can compare the whole ordered history with a
     * single toString. A success keeps the account ID and a failure keeps only the reason code;
     * for example, reason 57602 is recorded as "fail:57602".
     */
    private final LoginListener mListener = new LoginListener() {
        public void onLoginSuccess(int snsType, String accountID) {
            mHeard.add("success:" + accountID);
        }

        public void onLoginFail(int snsType, int reason, String accountID) {
            mHeard.add("fail:" + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SocialNetworkHost.grantPermissions(mApp);
        SocialNetworkHost.facebookAccount();
        // The listener is set through a static setter, so it also reaches every screen built later
        // in the same test, including each one that start() builds again.
        FBSSOWebActivity.setLoginListener(mListener);
    }

    /** The screen asks the Facebook app's ProxyAuth for a token for the engine's app and permissions. */
    private ActivityController<FBSSOWebActivity> start() {
        ActivityController<FBSSOWebActivity> controller = Robolectric.buildActivity(FBSSOWebActivity.class).setup();
        // Takes the request the screen made during setup and pins its request code, the target
        // component, the engine's app ID and the comma-joined permission list.
        ShadowActivity.IntentForResult proxy = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(64206, proxy.requestCode);
        assertEquals("com.facebook.katana", proxy.intent.getComponent().getPackageName());
        assertEquals("com.facebook.katana.ProxyAuth", proxy.intent.getComponent().getClassName());
        assertEquals(FacebookUtils.getAppID(), proxy.intent.getStringExtra("client_id"));
        assertEquals(TextUtils.join(",", FacebookEngineInfo.PERMISSIONS_ALL), proxy.intent.getStringExtra("scope"));
        // The intent is kept so that answer() can route a result back to this same request.
        mProxy = proxy.intent;
        return controller;
    }

    /** The Facebook app's result. */
    private void answer(ActivityController<FBSSOWebActivity> controller, int resultCode, Intent data) {
        // Robolectric matches mProxy against the intents the screen started for a result, recovers
        // their request code and then calls the screen's onActivityResult.
        shadowOf(controller.get()).receiveResult(mProxy, resultCode, data);
    }

    private static void waitForFinish(Activity screen) throws Exception {
        // Gives the screen up to 20 seconds to finish. Each pass runs the main looper's pending
        // tasks and then sleeps 20 ms, so background work such as the user check can post back.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails if the deadline has passed and the screen is still open.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTokenTheFacebookAppReturnsOpensTheSessionAndTheUserGoesOnToSyncSettings() throws Exception {
        ActivityController<FBSSOWebActivity> controller = start();
        // expires_in is sent as a string of seconds: 60 * 24 * 3600 = 5,184,000, which is sixty
        // days.
        answer(controller, Activity.RESULT_OK, new Intent().putExtra("access_token", SocialNetworkHost.FACEBOOK_TOKEN)
                .putExtra("expires_in", String.valueOf(60 * 24 * 3600)));
        // No looper idling happens between the result and this check, so the screen must open the
        // session while it handles the result itself.
        assertEquals(SocialNetworkHost.FACEBOOK_TOKEN, Session.getActiveSession().getAccessToken());
        assertTrue(Session.getActiveSession().isOpened());

        waitForFinish(controller.get());
        controller.pause().stop().destroy();
        // The user ID stored under the Facebook auth type is read only after the screen has
        // finished, once the user check has completed.
        assertEquals(SocialNetworkHost.FACEBOOK_ID,
                SharedPrefUtils.AUTH_DATA.getUserID(mApp, "com.facebook.auth.login"));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FBSyncSetActivity.class.getName(), next.getComponent().getClassName());
        // The sync settings screen receives the user as a bundle extra keyed by USER_INFO, with
        // the ID stored under USER_ID.
        Bundle userInfo = next.getBundleExtra("com.teltario.socialnetwork.data.USER_INFO");
        assertEquals(SocialNetworkHost.FACEBOOK_ID, userInfo.getString("com.teltario.socialnetwork.data.USER_ID"));
        // the sync settings screen reports the sign-in to the listener the screen handed on
        java.lang.reflect.Field handedOn = FBSyncSetActivity.class.getDeclaredField("mLoginListener");
        // The field is read through reflection with a null receiver, which means it is static; it
        // must hold the same listener object the web screen was given.
        handedOn.setAccessible(true);
        assertEquals(mListener, handedOn.get(null));
        // No callback has arrived yet, because the sign-in is reported from the sync settings
        // screen. The assertion message shows what was heard if this fails.
        assertTrue(mHeard.toString(), mHeard.isEmpty());
        assertTrue(Session.getActiveSession().isOpened());
    }

    /** Turning the sync settings screen ends no sign-in: it is reported once, when the user is done. */
    @Test
    public void theSyncSettingsScreenReportsTheSignInOnceWhenTheUserIsDone() throws Exception {
        // Sets up a Facebook device account and hands the listener straight to the sync settings
        // screen, with no web sign-in before it.
        SocialNetworkHost.facebookDeviceAccount(mApp);
        FBSyncSetActivity.setLoginListener(mListener);
        ActivityController<FBSyncSetActivity> controller = Robolectric.buildActivity(FBSyncSetActivity.class).setup();
        // recreate() destroys the activity and creates it again, as happens on rotation. No
        // callback may come out of that cycle.
        controller.recreate();
        assertTrue(mHeard.toString(), mHeard.isEmpty());

        // Pressing Done is what reports the sign-in. Afterward the listener holds exactly one
        // success, whose account ID is empty, so it prints as "success:".
        shadowOf(controller.get()).clickMenuItem(R.id.action_done);
        controller.pause().stop().destroy();
        assertEquals("[success:]", mHeard.toString());
    }

    /**
     * Backed out of the Facebook app (no result data): "cancelled"; an error it returns: shown and
     * reported as a failure; a token without all the permissions asked for: "permission denied".
     * Each closes the session.
     */
    @Test
    public void aCancelledOrFailedSignInIsReportedAsAFailureWithItsReason() throws Exception {
        ActivityController<FBSSOWebActivity> controller = start();
        // A cancelled result with no data is the back-out case, and the dialog shows the cancel
        // message.
        answer(controller, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("User canceled operation", shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog and idling the looper lets the screen report the failure and
        // finish.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        waitForFinish(controller.get());
        controller.pause().stop().destroy();
        assertEquals("[fail:57602]", mHeard.toString());

        // Each case uses a fresh screen. mHeard keeps growing across them, so every later check
        // includes the earlier entries.
        controller = start();
        // The dialog message joins the error and error_type extras: "access_denied: " followed by
        // "OAuthAccessDeniedException".
        answer(controller, Activity.RESULT_CANCELED, new Intent().putExtra("error", "access_denied: ")
                .putExtra("error_type", "OAuthAccessDeniedException"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("access_denied: OAuthAccessDeniedException", shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        waitForFinish(controller.get());
        controller.pause().stop().destroy();
        assertEquals("[fail:57602, fail:57603]", mHeard.toString());

        controller = start();
        // An OK result that carries a token but whose denied_scopes names a requested permission.
        // No dialog is checked for this case.
        answer(controller, Activity.RESULT_OK, new Intent().putExtra("access_token", SocialNetworkHost.FACEBOOK_TOKEN)
                .putExtra("expires_in", String.valueOf(3600)).putExtra("denied_scopes", "user_photos"));
        waitForFinish(controller.get());
        controller.pause().stop().destroy();
        assertEquals("[fail:57602, fail:57603, fail:57601]", mHeard.toString());
        // The session object is still present, but it is closed and its token is cleared.
        assertNotNull(Session.getActiveSession());
        assertFalse(Session.getActiveSession().isOpened());
        assertTrue(TextUtils.isEmpty(Session.getActiveSession().getAccessToken()));
    }
}
