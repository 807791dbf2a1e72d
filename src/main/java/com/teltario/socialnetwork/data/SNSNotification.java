/*
 * Holds one notification's id, sender, time, unread flag and object id. setTitleHtml stores the
 * title markup and also collects the text of each anchor element into a tag list.
 */
package com.teltario.socialnetwork.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SNSNotification {

	protected int mSource;
	protected String mNotificationId;
	protected String mBodyText;
	protected Date mUpdatedTime;
	protected boolean mIsUnread = false;
	protected List<String> mTags = null;
	protected String mTitleHtml;
	protected String mObjectId;
	/**
	 * Created eagerly, so getSender is non-null until setSender is given null.
	 */
	protected SNSUser mSender = new SNSUser();

	public void setSource(int source) {
		mSource = source;
	}

	public void setNotificationId(String id) {
		mNotificationId = id;
	}

	public String getNotificationId() {
		return mNotificationId;
	}

	public void setSender(SNSUser user) {
		mSender = user;
	}

	public SNSUser getSender() {
		return mSender;
	}

	public void setUpdatedTime(long time) {
		mUpdatedTime = new Date(time);
	}

	public Date getUpdatedTime() {
		return mUpdatedTime;
	}

	public void setTitleHtml(String html) {
		// Null or empty input is ignored, and the stored title and tags keep their previous
		// values.
		if (!TextUtils.isEmpty(html)) {			
			// Lazy matching handles each anchor on its own: for <a href=x>One</a> and <a>Two</a>,
			// group 2 yields One and then Two. Tags are appended, so two calls collect names from
			// both titles.
			Pattern p = Pattern.compile("<a(.*?)>(.*?)</a>");
			Matcher m = p.matcher(html);
			while (m.find()) {
				MatchResult r = m.toMatchResult();
				String name = r.group(2);				
				// The list is created only on the first match, so mTags stays null for a title
				// with no anchors.
				if (mTags == null) {
					mTags = new ArrayList<String>();
				}
				mTags.add(name);
			}
			mTitleHtml = html;
		}
	}

	public String getBodyText() {
		return mBodyText;
	}

	public void setObjectId(String id) {
		mObjectId = id;
	}

	public void setIsUnread(boolean isUnread) {
		mIsUnread = isUnread;
	}
}
