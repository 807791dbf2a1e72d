/*
 * Public string fields for a page's hours, grouped by day prefix, with a private page id set
 * through setPageId.
 */
package com.teltario.socialnetwork.data;

public class SNSHour {
	private String mPageId;
	/**
	 * Each of the seven day prefixes has slots 1 and 2, each with an open and a close string,
	 * which makes 28 fields. None of them is parsed or checked here.
	 */
	public String mon_1_open;
	public String mon_1_close;
	public String mon_2_open;
	public String mon_2_close;
	public String tue_1_open;
	public String tue_1_close;
	public String tue_2_open;
	public String tue_2_close;
	public String wed_1_open;
	public String wed_1_close;
	public String wed_2_open;
	public String wed_2_close;
	public String thu_1_open;
	public String thu_1_close;
	public String thu_2_open;
	public String thu_2_close;
	public String fri_1_open;
	public String fri_1_close;
	public String fri_2_open;
	public String fri_2_close;
	public String sat_1_open;
	public String sat_1_close;
	public String sat_2_open;
	public String sat_2_close;
	public String sun_1_open;
	public String sun_1_close;
	public String sun_2_open;
	public String sun_2_close;

	public void setPageId(String pageId) {
		mPageId = pageId;
	}
}
