/*
 * Facebook album type whose only addition is an update flag defaulting to false.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSAlbum;

public class Album extends SNSAlbum {
	private boolean mNeedUpdate = false;

	public Album(){
		
	}
	
	
}
