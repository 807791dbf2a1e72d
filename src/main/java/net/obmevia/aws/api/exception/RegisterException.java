/*
 * Signals an API failure whose status is 234 instead of the base default 999.
 */
package net.obmevia.aws.api.exception;

public class RegisterException extends APIException {

	public RegisterException(String message) {
		super(message);
		status = 234;
	}

}
