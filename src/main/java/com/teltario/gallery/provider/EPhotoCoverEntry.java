/*
 * Mutable holder for one album cover row: album id, cover id and cover image id, each zero until
 * set.
 */
package com.teltario.gallery.provider;

public class EPhotoCoverEntry {
	private long mAlbumId;
	private int mCoverId;
	private long mImageId;
	
	public EPhotoCoverEntry(){
	
	}
	
	public void setAlbumId(long albumId){
		mAlbumId = albumId;
	}
	
	public void setCoverId(int coverId){
		mCoverId = coverId;
	}
	
	public void setImageId(long imageId){
		mImageId = imageId;
	}
	
	public long getAlbumId(){
		return mAlbumId;
	}
	
	public int getCoverId(){
		return mCoverId;
	}
	
	public long getImageId(){
		return mImageId;
	}
}
