/*
 * Adds no methods to the SocialNetworkOperation contract it extends.
 */
package com.teltario.socialnetwork;

public interface SylelinEngineInterface extends SocialNetworkOperation{
}
