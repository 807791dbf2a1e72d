/*
 * Adds no methods to the SocialNetworkOperation contract it extends.
 */
package com.teltario.socialnetwork;

public interface GooglePlusEngineInterface extends SocialNetworkOperation{
}
