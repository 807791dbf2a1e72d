/*
 * Declares insert and update builders for users and their avatars, each returning the builder for
 * chaining.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface UserOperations {
	UserOperations addUser(SocialNetworkObject acc);
	UserOperations updateUser(SocialNetworkObject acc);
	UserOperations addUserAvator(SocialNetworkObject acc);
	UserOperations updateUserAvator(SocialNetworkObject acc);
}
