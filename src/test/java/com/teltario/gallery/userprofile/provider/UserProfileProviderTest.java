/*
 * Checks that UserProfileProvider refuses a caller by returning null from insert and query, not by
 * throwing. Robolectric's shadow sets the calling package between calls. Two callers are tried:
 * one named off the allow-list, then the platform's settings package, which the class comment
 * takes as listed but lacking the required key.
 */
package com.teltario.gallery.userprofile.provider;

import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.net.Uri;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The user profile is kept from callers off its allow-list and from listed ones that carry
 * neither the gallery's nor the platform's key.
 */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class UserProfileProviderTest {
    /**
     * Both URIs are built from the provider's own authority; the last path segment picks the table
     * the call is aimed at.
     */
    private static final Uri MAIL = Uri.parse("content://" + UserProfileProvider.AUTHORITY + "/mail_address");
    private static final Uri PROFILE = Uri.parse("content://" + UserProfileProvider.AUTHORITY + "/user_profile");

    @Test
    public void callersWithoutAllowedPackageAndKeyAreRefused() {
        UserProfileProvider provider = Robolectric.buildContentProvider(UserProfileProvider.class).create().get();
        ContentValues mail = new ContentValues();
        mail.put("mail_address", "someone@example.com");

        // setCallingPackage changes what the provider sees as its caller, as a call from another
        // process would.
        Shadows.shadowOf(provider).setCallingPackage("com.example.other");
        assertNull(provider.insert(MAIL, mail));
        assertNull(provider.query(PROFILE, null, null, null, null));

        // A refusal here shows that being on the list is not enough on its own; the key is checked
        // too.
        Shadows.shadowOf(provider).setCallingPackage("com.android.settings");
        assertNull(provider.insert(MAIL, mail));
        assertNull(provider.query(MAIL, null, null, null, null));
    }
}
