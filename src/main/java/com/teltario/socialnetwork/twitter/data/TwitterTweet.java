/*
 * Turns a twitter4j Status into an SNSPost for display. Each constructor copies the ids, time,
 * retweet and favorite flags, flattens the text into a TwitterContent, picks a post type from the
 * attached media or links, and fills a TwitterUser for the poster. The one-argument form takes the
 * poster from the status's own user, while the two-argument form takes it from the given logged-in
 * user. The getters return the same TwitterContent and TwitterUser objects the constructors
 * filled.
 */
package com.teltario.socialnetwork.twitter.data;

import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;

import java.util.Date;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

public class TwitterTweet extends SNSPost {
	
    public boolean isRead = true;
	/**
	 * The Twitter post is Retweet by current Twitter owner. 
	 */
	protected boolean isRetweetByMe = false;
	protected boolean isFavorite = false;
	/**
	 * Stays null unless this status is a retweet by the current user and carries its retweeted
	 * status; it then holds the original tweet's id.
	 */
	public Long _reTweet;
	int retweetCount = 0;
	protected TwitterContent Content = new TwitterContent();
	protected TwitterUser From = new TwitterUser();
	/**
	 * Only these four prefixes mark a URL as video; any other expanded URL is treated as a plain
	 * link.
	 */
	final String[] VIDEO_TAG = {"http://goo.gl/", "https://goo.gl/", "http://www.youtube.com/", "https://www.youtube.com/"};
	final String[] PHOTO_TAG = {"pic.twitter.com/"};
	final String[] LINK_TAG = {"http://", "https://"};



	/**
	 * Leaves the poster as an empty TwitterUser and every content field unset.
	 */
	public TwitterTweet() {
		super();
		// initial sub-field data of this post
		Content = new TwitterContent();
	}
	
	/* From Status */
	public TwitterTweet(Status status) {
		// mType starts as "status" and is only replaced when the tweet has media or URL entities.
		super();
		mPostId = String.valueOf(status.getId());
		mCreatedTime = status.getCreatedAt();
		mPosterId = Long.toString(status.getUser().getId());
		mProfileImageUrl = status.getUser().getProfileImageURL().toString();
		isRetweetByMe = status.isRetweetedByMe();
		if (isRetweetByMe && status.getRetweetedStatus() != null) {
			_reTweet = status.getRetweetedStatus().getId();
		}
		isFavorite = status.isFavorited();
		retweetCount = status.getRetweetCount();
		mType = "status";
		
		String fullMessage;
		MediaEntity[] mediaEntities;
		URLEntity[] urlEntities;
		// For a retweet, the text and entities come from the original tweet, not the wrapping
		// status.
		if (status.getRetweetedStatus() != null) {
			Status retweet = status.getRetweetedStatus();
			fullMessage = retweet.getText();
			mediaEntities = retweet.getMediaEntities();
			urlEntities = retweet.getURLEntities();
		} else {
			fullMessage = status.getText();
			urlEntities = status.getURLEntities();
			mediaEntities = status.getMediaEntities();
		}
		String mMessage = fullMessage.replaceAll("[\r\n]", " ");
		Content.setMessage(mMessage);

		// Media takes priority over URLs, and only the last entity counts: with two photos, the
		// second one's HTTPS URL is used and the type is "photo".
		if (mediaEntities != null && mediaEntities.length > 0) { // check media entity first.
			String mediaStr = mediaEntities[mediaEntities.length - 1].getMediaURLHttps();
			mType = "photo";
			Content.setImgSrc(mediaStr);
		} else if (urlEntities != null && urlEntities.length > 0) { // check url entities
			String url = urlEntities[urlEntities.length - 1].getExpandedURL();
			if ((url.startsWith(VIDEO_TAG[0]) || url.startsWith(VIDEO_TAG[1]) ||
					url.startsWith(VIDEO_TAG[2]) || url.startsWith(VIDEO_TAG[3]))) { // check if the url is a link of youtube
				mType = "video";
				Content.setYouTubeSrc(url);
			} else {
				mType = "link";
				Content.setLinkSrc(url);
			}
		}
		
		// fill info of poster
		if (!TextUtils.isEmpty(status.getUser().getLocation())) {
			// The place id is built from the free-text location, so "Paris" becomes
			// "twitterloc-Paris"; an empty or null location sets no place.
			SNSPlace place = new SNSPlace();
			// assign a 'Fake ID' for the SNSPlace
			final String twitterplaceID = "twitterloc-" + status.getUser().getLocation();
			place.setPlaceId(twitterplaceID);
			place.setName(status.getUser().getLocation());
			From.setUserCurrentLocation(place);
		}
		From.setDescription(status.getUser().getDescription());
		From.setUserName(status.getUser().getScreenName());
		From.setUserId(Long.toString(status.getUser().getId()));
		From.setUserImageUrl(status.getUser().getProfileImageURL().toString());

		From.setFriendsCount(status.getUser().getFriendsCount());
		From.setFollowersCount(status.getUser().getFollowersCount());
	}
	
	/* From TweetStatus */
	public TwitterTweet(Status status, User currentLoginUser) {
		// The same steps as the single-argument constructor, except the poster id, avatar and
		// every From field come from currentLoginUser instead of the status's user.
		super();
		mPostId = String.valueOf(status.getId());
		mCreatedTime = status.getCreatedAt();
		mPosterId = String.valueOf(currentLoginUser.getId());
		mProfileImageUrl = currentLoginUser.getProfileImageURL().toString();
		isRetweetByMe = status.isRetweetedByMe();
		if (isRetweetByMe && status.getRetweetedStatus() != null) {
			_reTweet = status.getRetweetedStatus().getId();
		}
		isFavorite = status.isFavorited();
		retweetCount = status.getRetweetCount();
		mType = "status";
		
		String fullMessage;
		MediaEntity[] mediaEntities;
		URLEntity[] urlEntities;
		if (status.getRetweetedStatus() != null) {
			Status retweet = status.getRetweetedStatus();
			fullMessage = retweet.getText();
			mediaEntities = retweet.getMediaEntities();
			urlEntities = retweet.getURLEntities();
		} else {
			fullMessage = status.getText();
			urlEntities = status.getURLEntities();
			mediaEntities = status.getMediaEntities();
		}
		String mMessage = fullMessage.replaceAll("[\r\n]", " ");
		Content.setMessage(mMessage);

		if (mediaEntities != null && mediaEntities.length > 0) { // check media entity first.
			String mediaStr = mediaEntities[mediaEntities.length - 1].getMediaURLHttps();
			mType = "photo";
			Content.setImgSrc(mediaStr);
		} else if (urlEntities != null && urlEntities.length > 0) { // check url entities
			String url = urlEntities[urlEntities.length - 1].getExpandedURL();
			if ((url.startsWith(VIDEO_TAG[0]) || url.startsWith(VIDEO_TAG[1]) ||
					url.startsWith(VIDEO_TAG[2]) || url.startsWith(VIDEO_TAG[3]))) { // check if the url is a link of youtube
				mType = "video";
				Content.setYouTubeSrc(url);
			} else {
				mType = "link";
				Content.setLinkSrc(url);
			}
		}
		
		// fill info of poster
		if (!TextUtils.isEmpty(currentLoginUser.getLocation())) {
			SNSPlace place = new SNSPlace();
			// assign a 'Fake ID' for the SNSPlace
			final String twitterplaceID = "twitterloc-" + currentLoginUser.getLocation();
			place.setPlaceId(twitterplaceID);
			place.setName(currentLoginUser.getLocation());
			From.setUserCurrentLocation(place);
		}
		From.setDescription(currentLoginUser.getDescription());
		From.setUserName(currentLoginUser.getScreenName());
		From.setUserId(Long.toString(currentLoginUser.getId()));
		From.setUserImageUrl(currentLoginUser.getProfileImageURL().toString());

		From.setFriendsCount(currentLoginUser.getFriendsCount());
		From.setFollowersCount(currentLoginUser.getFollowersCount());
	}
	
	public boolean IsRetweetByMe(){
    	return isRetweetByMe;
    }
    public TwitterContent getContent() {
        return Content;
    }

    public TwitterUser getPoster() {
        return From;
    }
    
    @Override
    public Date getCreatedTime() {
        return mCreatedTime;
    }
    
    @Override
    public String getPosterId() {
        // The id comes from the poster object, not from mPosterId; if the stored user id does not
        // parse as a number, TwitterUser.getId yields 0 and this returns "0".
        return String.valueOf(From.getId());
    }
}
