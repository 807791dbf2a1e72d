/*
 * Signals an API failure whose status is 219 instead of the base default 999.
 */
package net.obmevia.aws.api.exception;

public class FileNotExistException extends APIException {

	public FileNotExistException(String message) {
		super(message);
		status = 219;
	}

}
