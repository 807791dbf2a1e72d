/*
 * Builds a notification from a parsed post, copying its id, last replier, creation time, message
 * and unread flag; source 2 marks Sylelin.
 */
package com.teltario.socialnetwork.sylelin.data;

import com.teltario.socialnetwork.data.SNSNotification;

import java.sql.Date;

public class SylelinNotification extends SNSNotification {
    public SylelinNotification() {
    }

    public SylelinNotification(Sylelin newSylelin) {
        mNotificationId = newSylelin.getPostId();
        mSource = 2; // Sylelin source
        mSender = newSylelin.getLastReplierData();
        mUpdatedTime = new Date(newSylelin.getCreatedTime().getTime());
        mBodyText = newSylelin.getContent().getMessage();

        mIsUnread = newSylelin.getIsUnread();
    }
}
