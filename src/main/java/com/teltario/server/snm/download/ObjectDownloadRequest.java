package com.teltario.server.snm.download;

/**
 * Result of an image download request
 *
 * Values:
 * {@link #getIsSuccess()} boolean
 * {@link #getGetImageType()} int
 * {@link #getUrl()} String
 */
public class ObjectDownloadRequest {

	private boolean mIsSuccess = false;
	private int mImageType = 0;
	private String mUrl = null;
	private String mUrlStorage = null;

	/**
	 * This constructor marks the request successful and keeps the local storage location.
	 */
	public ObjectDownloadRequest(int imageType, String url, String urlStorage) {
		mIsSuccess = true;
		mImageType = imageType;
		mUrl = url;
		mUrlStorage = urlStorage;
	}
	
	/**
	 * This constructor marks the request failed. The storage location stays null.
	 */
	public ObjectDownloadRequest(int imageType, String url) {
		mIsSuccess = false;
		mImageType = imageType;
		mUrl = url;
	}

	/**
	 * return whether download success
	 */
	public boolean getIsSuccess() {
		return mIsSuccess;
	}

	/**
	 * return the image type
	 */
	public int getGetImageType() {
		return mImageType;
	}

	/**
	 * return the url of the image
	 */
	public String getUrl() {
		return mUrl;
	}
}
