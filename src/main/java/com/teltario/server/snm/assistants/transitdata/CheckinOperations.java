/*
 * Declares add and update handlers for check-ins and pages; the wrap methods in
 * TransitDataOperations route both SocialNetworkCheckin and SocialNetworkPage objects through this
 * one type.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface CheckinOperations {

	public CheckinOperations addCheckin(SocialNetworkObject checkin);

	public CheckinOperations updateCheckin(SocialNetworkObject checkin);
	
	public CheckinOperations addPage(SocialNetworkObject page);
	
	public CheckinOperations updatePage(SocialNetworkObject page);
	
}
