package com.teltario.service.yandex.client;

public interface YandexAuthListener {
    /**
	 * Called when login completed
	 * 
	 * @param mAccessTokenAuthenticator
	 *            JSON text holding the access token returned by the
	 *            authorization service
	 */
	 public abstract void AucAuthComplete(String mAccessTokenAuthenticator);

	/**
	 * Called when Authenticator Failed
	 * 
	 * @param errorMsg
	 */
	 public abstract void AucAuthError(String errorMsg);
	 
	 /**
	 * Called when Authenticator cancel
	 */
	 public abstract void AucAuthCancel();
}
