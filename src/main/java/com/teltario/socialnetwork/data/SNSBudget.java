/*
 * Public string fields for a page's budget and reach figures, with lower and upper reach bounds
 * grouped in the inner ReachInterval.
 */
package com.teltario.socialnetwork.data;

public class SNSBudget {
	private String mPageId;
	public String currency;
	public String value;

	public ReachInterval mReachInterval;
	public String fans_reach;
	public String reach;
	public String sponsored_stories_reach;

	public void setPageId(String pageId) {
		mPageId = pageId;
	}

	public class ReachInterval {
		public String lower;
		public String upper;
	}
	
}
