/*
 * Builds a notification from a twitter4j Status by copying its id, creation time, and the sender's
 * id, screen name and avatar URL into the inherited SNSNotification fields.
 */
package com.teltario.socialnetwork.twitter.data;

import com.teltario.socialnetwork.data.SNSNotification;

import twitter4j.Status;

public class TwitterNotification extends SNSNotification {

    public TwitterNotification() {
        super();
    }
    
    public TwitterNotification(Status status) {
        super();
        mNotificationId = String.valueOf(status.getId());
        mUpdatedTime = status.getCreatedAt();
        mSender.setUserId(String.valueOf(status.getUser().getId()));
        mSender.setUserName(status.getUser().getScreenName());
        mSender.setUserImageUrl(status.getUser().getProfileImageURL().toString());
        // Each CR and each LF becomes one space, so "a\r\nb" becomes "a  b", with two spaces.
        mBodyText = status.getText().replaceAll("[\r\n]", " ");
    }
    
}
