/*
 * Declares the add and update handlers the wrap methods call for SocialNetworkFriendGroup objects,
 * each returning itself for chaining.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface FriendGroupOperations {
	public FriendGroupOperations addFriendGroup(SocialNetworkObject friendGroup);

	public FriendGroupOperations updateFriendGroup(
			SocialNetworkObject friendGroup);
}
