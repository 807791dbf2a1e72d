/*
 * Public boolean flags for services a restaurant page offers, each false until set, plus a private
 * page id.
 */
package com.teltario.socialnetwork.data;

public class SNSRestaurantServices {
	private String mPageId;
	public boolean delivery;
	public boolean catering;
	public boolean waiter;
	public boolean outdoor;
	public boolean groups;
	public boolean reserve;
	public boolean walkins;
	public boolean takeout;
	public boolean kids;

	public void setPageId(String pageId) {
		mPageId = pageId;
	}
}
