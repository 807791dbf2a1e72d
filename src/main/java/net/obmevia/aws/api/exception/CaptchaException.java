/*
 * Signals an API failure whose status is 508 and which carries a captcha URI.
 */
package net.obmevia.aws.api.exception;

public class CaptchaException extends APIException{

	public CaptchaException(String message, String captchaUri) {
		super(message);
		status = 508;
		this.captchaUri = captchaUri;
	}

}
