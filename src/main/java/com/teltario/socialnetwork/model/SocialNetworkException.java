package com.teltario.socialnetwork.model;

/**
 * Thrown by the client library and the service's helpers when a call can't be made or its data
 * can't be handled.
 */
public class SocialNetworkException extends Exception {

    public SocialNetworkException(String message) {
        super(message);
    }
}
