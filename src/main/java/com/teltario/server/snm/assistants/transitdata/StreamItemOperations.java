/*
 * Declares stream item handlers; addStreamItem and updateStreamItem are the two that the
 * TransitDataOperations wrap methods call for SocialNetworkStreamItem objects.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface StreamItemOperations {

	public StreamItemOperations addStreamItem(SocialNetworkObject streamItem);

	public StreamItemOperations addStreamItemData(SocialNetworkObject streamItem);

	public StreamItemOperations updateStreamItem(SocialNetworkObject streamItem);

	public StreamItemOperations updateStreamItemData(SocialNetworkObject streamItem);
}
