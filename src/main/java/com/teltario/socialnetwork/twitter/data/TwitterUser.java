/*
 * Adapts a twitter4j User to the shared SNSUser model and adds a bio, a cover image URL, and
 * following and follower counts. The constructor fills these from the User, and the setters let
 * TwitterTweet fill the same fields piece by piece.
 */
package com.teltario.socialnetwork.twitter.data;

import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;

import twitter4j.User;

public class TwitterUser extends SNSUser {

    private String coverUrl;
    private String bio;
    private int following;
    private int follower;
    
    public TwitterUser() {
        super();
    }
    
    public TwitterUser(User twitterUser) {
        super();
        mUserId = Long.toString(twitterUser.getId());
        String name = twitterUser.getScreenName();
        String nickName = twitterUser.getName();
        // The screen name is preferred; when it is absent, the display name is used, and if both
        // are absent the name becomes an empty string rather than null.
        if(name == null || name == ""){
        	if(nickName != null && nickName != ""){
        		name = nickName;
        	}else{
        		name = "";
        	}
        }
        mName =  name;
        if (!TextUtils.isEmpty(twitterUser.getLocation())) {
        	mCurrentLocation = new SNSPlace();
            // assign a 'Fake ID' for the SNSPlace
            final String twitterplaceID = "twitterloc-" + twitterUser.getLocation();
            mCurrentLocation.setPlaceId(twitterplaceID);
            mCurrentLocation.setName(twitterUser.getLocation());
        }
        bio = twitterUser.getDescription();
        following = twitterUser.getFriendsCount();
        follower = twitterUser.getFollowersCount();
        mUserImageUrl = twitterUser.getProfileImageURL();
        coverUrl = twitterUser.getProfileBannerMobileRetinaURL();

    }
    
    public void setDescription(String descript) {
        bio = descript;
    }

    public String getDescription() {
        return bio;
    }

    public void setFollowersCount(int count) {
        follower = count;
    }

    public int getFollowersCount() {
        return follower;
    }

    public void setFriendsCount(int count) {
        following = count;
    }

    public int getFriendsCount() {
        return following;
    }

    /**
     * Parses the string user id; any failure, such as a value of "abc", is swallowed and 0 is
     * returned.
     */
    public long getId() {
        try {
            return Long.valueOf(getUserId());
        } catch (Exception e) {
            // not a numeric id
        }
        return 0;
    }

}
