/*
 * Public boolean flags for accepted payment kinds, all false by default, plus a private page id.
 */
package com.teltario.socialnetwork.data;

public class SNSPaymentOptions {
	private String mPageId;
	public boolean cash_only;
	public boolean amex;
	public boolean discover;
	public boolean mastercard;
	public boolean visa;

	public void setPageId(String pageId) {
		mPageId = pageId;
	}
}
