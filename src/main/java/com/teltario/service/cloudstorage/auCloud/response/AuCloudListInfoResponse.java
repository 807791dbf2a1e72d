/*
 * Holds one page of a listing: its status, the file objects on that page, and whether another page
 * follows, all fixed by the constructor and read through getters.
 */
package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj;

public class AuCloudListInfoResponse {

	private AuCloudSimplefieldResponse mStatus;
	private MsgObj.FileObj[] mList;
	private boolean mHasNextpage;

	
	public boolean getHasNextpage() {
		return mHasNextpage;
	}
	
	public AuCloudSimplefieldResponse getStatus() {
		return mStatus;
	}
	
	public MsgObj.FileObj[] getList() {
		return mList;
	}
	
	public AuCloudListInfoResponse (AuCloudSimplefieldResponse status, MsgObj.FileObj[] list, boolean hasNextpage) {
		mStatus = status;
		mList = list;
		mHasNextpage = hasNextpage;
	}
}
