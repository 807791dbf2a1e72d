/*
 * Pairs the status of a file-information request with the file object returned, both set once in
 * the constructor and only read afterward.
 */
package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj;

public class AuCloudFileInfoResponse {

		
	private AuCloudSimplefieldResponse mStatus;
	private MsgObj.FileObj mFile;

	public AuCloudSimplefieldResponse getStatus() {
		return mStatus;
	}
	
	public MsgObj.FileObj getFile() {
		return mFile;
	}
	
	public AuCloudFileInfoResponse (AuCloudSimplefieldResponse status, MsgObj.FileObj file) {
		mStatus = status;
		mFile = file;
	}
}
