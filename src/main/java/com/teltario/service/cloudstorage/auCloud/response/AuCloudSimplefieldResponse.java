/*
 * Carries an error code and a message, both fixed at construction.
 */
package com.teltario.service.cloudstorage.auCloud.response;

public class AuCloudSimplefieldResponse {

	private int errorCode;
	private String message;
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public AuCloudSimplefieldResponse (int errCode, String msg){
		errorCode = errCode;
		message = msg;
	}
}
