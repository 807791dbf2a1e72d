/*
 * Starts a local geocoding server on a free port, loads one place into it by HTTP PUT, and points
 * the reverse geocoder at it through a preference. It then checks the names returned near that
 * place and far from it. The server is stopped in finally even when an assert fails.
 */
package com.teltario.gallery.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.host.ProgramTestRunner;
import com.teltario.stubs.geocoder.GeocodingServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With the geocoder host setting, the places of the location job are named by the geocoding
 * server on this machine: the nearest place it was given, none for a point far from them all.
 */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class GeocodingServerTest {

    @Test
    public void placesAreNamedByTheServerTheSettingNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; getHost gives the base URL used for both the
        // PUT and the setting.
        GeocodingServer server = new GeocodingServer(0);
        try {
            HttpURLConnection put = (HttpURLConnection) new URL(server.getHost() + "/place?lat=25.03&lng=121.56")
                    .openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                // The body is key=value lines, one for each field of the address stored at that
                // point.
                out.write("locale=en-US\ncountryCode=TW\ncountryName=Taiwan\nadminArea=Taipei City\nlocality=Taipei\n"
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request and waits for its reply, so the place is
            // stored before the geocoder asks.
            put.getResponseCode();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(ReverseGeocoder.KEY_GEOCODER_HOST, server.getHost()).commit();

            ReverseGeocoder geocoder = new ReverseGeocoder(context);
            // A point 0.01 degrees off the stored one in each coordinate still gets its locality;
            // the older-version method returns the admin area instead.
            assertEquals("Taipei", geocoder.computeAddress(25.04, 121.55));
            assertEquals("Taipei City", geocoder.computeAddressForOldVersion(25.04, 121.55));
            // A point far from every stored place gets null.
            assertNull(geocoder.computeAddress(48.85, 2.35));
        } finally {
            server.stop();
        }
    }
}
