package net.obmevia.aws.api.exception;

public abstract class APIException extends Exception {
	/** The status of an answer that went through. */
	public static final int GENERAL_SUCC = 0;
	public int status;
	public APIException(String message) {
		super(message);
		// Every subclass overwrites this default status after calling super.
		status = 999;
	}
	public String	captchaUri;
}
