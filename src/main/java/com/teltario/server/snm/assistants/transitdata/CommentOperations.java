/*
 * Declares the add and update handlers the wrap methods call for SocialNetworkComment objects.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface CommentOperations {

	public CommentOperations addComment(SocialNetworkObject comment);

	public CommentOperations updateComment(SocialNetworkObject comment);
}
