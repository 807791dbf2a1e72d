/*
 * Holds a status together with the used and total quota amounts, all set once at construction and
 * exposed only through getters.
 */
package com.teltario.service.cloudstorage.auCloud.response;

public class AuCloudQuotaInfoResponse {
	
	private AuCloudSimplefieldResponse mStatus;	
	private long mQuotaUsed;
	private long mQuotaTotal;
	
	public AuCloudSimplefieldResponse getStatus() {
		return mStatus;
	}
	
	public long getQuotaUsed() {
		return mQuotaUsed;
	}
	
	public long getQuotaTotal() {
		return mQuotaTotal;
	}
	
	public AuCloudQuotaInfoResponse (AuCloudSimplefieldResponse status, long quotaUsed, long quotaTotal) {
		mStatus = status;
		mQuotaUsed = quotaUsed;
		mQuotaTotal = quotaTotal;
	}
}
