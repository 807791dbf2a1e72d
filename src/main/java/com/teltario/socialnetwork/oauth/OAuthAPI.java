/*
 * Provider calls the login uses: auth URL, token exchange, cookie clearing.
 */
package com.teltario.socialnetwork.oauth;

import android.net.Uri;
import android.os.Bundle;

public interface OAuthAPI {
	Bundle getAuthUrl();

	Bundle getTokenAndVerifier(Uri uri);
	
	void clearCookies();
}
