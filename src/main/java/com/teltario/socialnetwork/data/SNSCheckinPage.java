/*
 * Records one check-in: the user id, the check-in id, the page checked into and a creation time,
 * through plain setters and getters.
 */
package com.teltario.socialnetwork.data;

public class SNSCheckinPage {
	private String mUid;
	private String mCheckinId;
	private SNSPage mPage;
	/**
	 * Kept as a raw long rather than a Date, and 0 until setCreatedTime is called.
	 */
	private long mCreatedTime;
	
	public void setUid(String uid){
		mUid = uid;
	}
	
	public String getUid() {
		return mUid;
	}
	
	public void setCheckinId(String checkinId) {
		mCheckinId = checkinId;
	}
	
	public String getCheckinId() {
		return mCheckinId;
	}
	
	public void setPage(SNSPage page) {
		mPage = page;
	}
	
	public SNSPage getPage() {
		return mPage;
	}
	
	public void setCreatedTime(long time) {
		mCreatedTime = time;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
}
