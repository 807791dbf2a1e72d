/*
 * Result callbacks the login activity implements for its OAuth steps and failures.
 */
package com.teltario.socialnetwork.oauth;

import android.os.Bundle;

public interface OAuthListener {
	public void onSuccessRequestUrl(Bundle result);
	public void onSuccessGetAccessToken(Bundle result);
	public void onFail(String msg);
}
