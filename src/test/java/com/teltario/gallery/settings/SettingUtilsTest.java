/*
 * Points the terms host preference at a local stub page server and checks the links the two
 * settings helpers open. The use notice goes to the US page. The privacy policy goes to the German
 * page once that page has been put on the server. The de-rDE qualifier supplies the DE country
 * code. waitForStarted polls instead of reading once, so an intent started after a helper returns
 * is still caught.
 */
package com.teltario.gallery.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.teltario.host.ProgramTestRunner;
import com.teltario.stubs.terms.TermsPageServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(ProgramTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingUtilsTest {

    @Test
    public void thePrivacyLinkOpensTheCountrysPageWhereItExistsElseTheUsOne() throws Exception {
        TermsPageServer server = new TermsPageServer(0);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // commit() writes the preference synchronously, so the helpers read the stub host on
            // their first call.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(SettingUtils.KEY_TERMS_HOST, server.getHost()).commit();

            SettingUtils.openUseNotice(activity);
            assertEquals(server.getHost() + "/us/Terms_of_Use_Notice_Privacy_Policy/Official-Site/",
                    waitForStarted(activity).getDataString());

            // The German privacy page is uploaded with an HTTP PUT before openPrivacyPolicy runs,
            // so the page exists when the helper looks for it.
            String page = "/DE/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
            HttpURLConnection put = (HttpURLConnection) new URL(server.getHost() + page).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            OutputStream out = put.getOutputStream();
            out.write("<html>Datenschutz</html>".getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request and waits for the reply, so the upload is finished
            // before the helper is called.
            put.getResponseCode();

            SettingUtils.openPrivacyPolicy(activity);
            assertEquals(server.getHost() + page, waitForStarted(activity).getDataString());
        } finally {
            server.stop();
        }
    }

    /**
     * Polls the shadow activity for a started intent for up to 5000 ms of uptime. It fails if
     * nothing was started or if the intent's action is not ACTION_VIEW, and returns the intent so
     * the caller can check its data.
     */
    private static Intent waitForStarted(Activity activity) {
        long end = SystemClock.uptimeMillis() + 5000;
        Intent started = null;
        while (started == null && SystemClock.uptimeMillis() < end) {
            started = shadowOf(activity).getNextStartedActivity();
            Thread.yield();
        }
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started;
    }
}
