/*
 * Unpacks each message whose obj is an ObjectDownloadRequest and passes it to one abstract
 * callback chosen by the request's image type, so a subclass only implements the eight callbacks.
 * Messages with no obj, and types outside the eight cases, reach only the base handleMessage.
 */
package com.teltario.server.snm.download;

import android.os.Handler;
import android.os.Message;

/**
 * Dispatches download results to one callback per image type: user avatar and cover,
 * media thumbnail and tiny thumbnail, stream content, stream user avatar and cover,
 * stream photo thumbnail.
 *
 * See {@link com.teltario.server.snm.download.ObjectDownloadRequest}
 *
 */
public abstract class ObjectDownloadHandler extends Handler {
	
	/**
	 * Holds the last request handled and is overwritten on every message that has an obj.
	 */
	private ObjectDownloadRequest mDownloadRequest = null;
	
	public ObjectDownloadHandler(){
		
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		if (msg != null && msg.obj != null) {
			// The cast throws ClassCastException if a sender puts any other object in msg.obj.
			mDownloadRequest = (ObjectDownloadRequest)msg.obj;
			switch(mDownloadRequest.getGetImageType()) {
				
				case 17:
					msgUserAvator(mDownloadRequest);
					break;
				case 18:
					msgUserCover(mDownloadRequest);
					break;
				case 34:
					msgMediaTinyThumbnail(mDownloadRequest);
					break;
				case 33:
					msgMediaThumbnail(mDownloadRequest);
					break;
				case 50:
					msgStreamUserAvator(mDownloadRequest);
					break;
				case 51:
					msgStreamUserCover(mDownloadRequest);
					break;
				case 52:
					msgStreamPhotoThumbnail(mDownloadRequest);
					break;
				case 49:
					msgStreamContent(mDownloadRequest);
					break;
				
			}
		}
		// Runs for every message, after the callback if one matched.
		super.handleMessage(msg);
	}
	
	
	public abstract void msgUserAvator(ObjectDownloadRequest request);
	
	public abstract void msgUserCover(ObjectDownloadRequest request);
	
	public abstract void msgStreamPhotoThumbnail(ObjectDownloadRequest request);
	
	public abstract void msgStreamUserAvator(ObjectDownloadRequest request);
	
	public abstract void msgStreamUserCover(ObjectDownloadRequest request);
	
	public abstract void msgStreamContent(ObjectDownloadRequest request);
	
	public abstract void msgMediaThumbnail(ObjectDownloadRequest request);
	
	public abstract void msgMediaTinyThumbnail(ObjectDownloadRequest request);
	
}
