/*
 * Flickr user type that extends SNSUser with three independent relationship flags: friend, family
 * and contact. Each flag is a plain protected boolean with its own getter and setter.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSUser;

public class FlickrUser extends SNSUser {

	public boolean isFriend() {
		return mFriend;
	}

	public void setFriend(boolean friend) {
		mFriend = friend;
	}

	public boolean isFamily() {
		return mFamily;
	}

	public void setFamily(boolean family) {
		mFamily = family;
	}

	public boolean isContact() {
		return mContact;
	}

	public void setContact(boolean contact) {
		mContact = contact;
	}

	protected boolean mFriend;
	protected boolean mFamily;
	protected boolean mContact;
}
