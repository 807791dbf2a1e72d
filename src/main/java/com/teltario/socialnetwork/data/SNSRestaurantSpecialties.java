/*
 * Public boolean flags for the meals and drinks a page lists, false by default, plus a private
 * page id.
 */
package com.teltario.socialnetwork.data;

public class SNSRestaurantSpecialties {
	private String mPageId;
	public boolean breakfast;
	public boolean coffee;
	public boolean dinner;
	public boolean drinks;
	public boolean lunch;

	public void setPageId(String pageId) {
		mPageId = pageId;
	}
}
