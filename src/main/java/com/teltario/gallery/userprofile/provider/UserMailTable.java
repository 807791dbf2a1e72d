/*
 * Content URI of the provider's mail_address path.
 */
package com.teltario.gallery.userprofile.provider;

import android.net.Uri;

class UserMailTable {

    static final Uri CONTENT_URI = Uri.parse("content://" + UserProfileProvider.AUTHORITY + "/mail_address");
}
