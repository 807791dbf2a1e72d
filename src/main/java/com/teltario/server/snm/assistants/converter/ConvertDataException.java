/*
 * Signals a failure to convert data, carrying only a message up through SocialNetworkException.
 */
package com.teltario.server.snm.assistants.converter;

import com.teltario.socialnetwork.model.SocialNetworkException;

public class ConvertDataException extends SocialNetworkException{
	public ConvertDataException(String message){
		super(message);
	}
}
