package net.obmevia.aws.api.exception;

public abstract class APIException extends Exception {
	public int status;
	public APIException(String message) {
		super(message);
		// Every subclass overwrites this default status after calling super.
		status = 999;
	}
	public String	captchaUri;
}
