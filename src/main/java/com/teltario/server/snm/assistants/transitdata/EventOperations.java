/*
 * Declares the add and update handlers the wrap methods call for SocialNetworkEvent objects.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface EventOperations {
	
	public EventOperations addEvent(SocialNetworkObject event);

	public EventOperations updateEvent(SocialNetworkObject event);

}
