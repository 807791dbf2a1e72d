package com.teltario.server.snm.assistants;

import com.teltario.socialnetwork.model.SocialNetworkException;

/**
 * This class is an exception class while wrapping account name.
 */
public class AccountWrapException extends SocialNetworkException {

    /**
     * Construct an account wrap exception with the specified detail message.
     * 
     * @param detailMessage
     *            The detail message for this exception.
     */
    public AccountWrapException(String detailMessage) {
        // Carries only a message. AccountWrapper throws it when the wrapped account name is the
        // "ACCOUNT_SINGLE" value.
        super(detailMessage);
    }

}
