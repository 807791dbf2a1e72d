/*
 * Signals an API failure whose status is 5 instead of the base default 999.
 */
package net.obmevia.aws.api.exception;

public class OAuthException extends APIException{

	public OAuthException(String message) {
		super(message);
		status = 5;
	}

}
