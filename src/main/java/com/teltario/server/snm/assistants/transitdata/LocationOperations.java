/*
 * Declares the add and update handlers the wrap methods call for SocialNetworkLocation objects.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface LocationOperations {

	public LocationOperations addLocation(SocialNetworkObject location);

	public LocationOperations updateLocation(SocialNetworkObject location);
}
