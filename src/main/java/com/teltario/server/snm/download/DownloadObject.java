/*
 * Carries one queued object together with the source and account name used to find it again when
 * an account is deleted. Apart from the download mask, its fields are set once in the constructor.
 */
package com.teltario.server.snm.download;

import com.teltario.socialnetwork.model.SocialNetworkObject;

class DownloadObject {
	
	private int mSource;
	private String mAccountName;
	private SocialNetworkObject mObject;
	private int mDownloadMask;
	
	public DownloadObject(int source, String accountName, SocialNetworkObject object, int downloadMask) {
		mSource = source;
		mAccountName = accountName;
		mObject = object;
		mDownloadMask = downloadMask;
	}
	
	
	public int getSource() {
		return mSource;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	public SocialNetworkObject getSocialNetworkObject() {
		return mObject;
	}
	
	/**
	 * The only setter, used to OR new bits into a photo that is already queued.
	 */
	public void setDownloadMask(int downloadMask) {
		mDownloadMask = downloadMask;
	}
	
	public int getDownloadMask() {
		return mDownloadMask;
	}
}
