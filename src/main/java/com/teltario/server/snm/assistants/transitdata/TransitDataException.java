/*
 * Reports data the transit operations cannot handle, such as an unrecognised or null object passed
 * to a wrap method.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkException;

public class TransitDataException extends SocialNetworkException{
	
	public TransitDataException(String message){
		super(message);
	}

}
