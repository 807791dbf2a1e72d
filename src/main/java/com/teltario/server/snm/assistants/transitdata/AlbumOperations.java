/*
 * Declares the album, photo and video handlers that TransitDataOperations casts to when it routes
 * album and media objects to an add or update.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.SocialNetworkObject;

public interface AlbumOperations {
	
	/**
	 * Each method returns AlbumOperations so calls can be chained; the wrap methods ignore the
	 * returned value.
	 */
	public AlbumOperations addAlbum(SocialNetworkObject album);
	
	public AlbumOperations addAlbumMedia(SocialNetworkObject albumMedia);
	
	public AlbumOperations addPhoto(SocialNetworkObject photo);
	
	public AlbumOperations addVideo(SocialNetworkObject video);
	
	public AlbumOperations updateAlbum(SocialNetworkObject album);
	
	public AlbumOperations updateAlbumMedia(SocialNetworkObject albumMedia);
	
	public AlbumOperations updatePhoto(SocialNetworkObject photo);
	
	public AlbumOperations updateVideo(SocialNetworkObject video);

}
