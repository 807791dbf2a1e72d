/*
 * Holds one event's id, name, creator, location, start and end times and a reply status, all
 * through setters and getters.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

public class SNSEvent {
	/**
	 * The four reply states an event can carry.
	 */
	public enum RSVP_STATUS {
		ATTENDING, UNSURE, DECLINED, NOT_REPLIED
	};

	private String mEventId;
	private SNSUser mCreator;
	private String mName;
	private Date mStartTime;
	private Date mEndTime;
	private String mLocation;
	/**
	 * Defaults to NOT_REPLIED, so getRsvpStatus stays non-null unless setRsvpStatus is given null.
	 */
	private RSVP_STATUS mRsvpStatus = RSVP_STATUS.NOT_REPLIED;

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Wraps epoch milliseconds in a new Date. setEndTime does the same, and neither one checks
	 * that the end comes after the start.
	 */
	public void setStartTime(long time) {
		mStartTime = new Date(time);
	}

	public Date getStartTime() {
		return mStartTime;
	}

	public void setEndTime(long time) {
		mEndTime = new Date(time);
	}

	public Date getEndTime() {
		return mEndTime;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setId(String id) {
		mEventId = id;
	}

	public String getId() {
		return mEventId;
	}

	public void setRsvpStatus(RSVP_STATUS status) {
		mRsvpStatus = status;
	}

	public RSVP_STATUS getRsvpStatus() {
		return mRsvpStatus;
	}

	public void setCreator(SNSUser creator) {
		mCreator = creator;
	}

	public SNSUser getCreator() {
		return mCreator;
	}
}
