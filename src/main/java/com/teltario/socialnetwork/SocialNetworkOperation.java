package com.teltario.socialnetwork;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.HashMap;
import java.util.List;

public interface SocialNetworkOperation {

  /**
   * Confirm user authorize.
   * @param accountID
   * @param listener
   */
    public void login(String accountID, LoginListener listener);
  /**
   * Release content after the task is done.
   * NOTE: release content doesn't mean "logout".
   */
  	public void release();

    /**
     * Finish the logout action of the SNS 
     * @param accountID
     */
    public void logout(String accountID);
    /**
     * Find device user is login Accounts of sns.
     */
    public boolean isLogin(String accountID);

	// common intent openActivity
	//intent open post activity
	public void openPostActivity(PostParameters postParameters);
	//intent open album activity
	public void openAlbumActivity(AlbumParameters albumParameters);
	//intent open event activity
	public void openEventActivity(EventParameters eventParmeters);
	//intent open profile activity
	public void openProfileActivity(UserParameters userParameters);
	
	// get stream
    public abstract HashMap<String, Object> getStream(StreamParameters streamParameters)
			throws SNSException;
	public abstract boolean likeStream(LikeParameters streamLParameters) throws SNSException;
	public abstract boolean addStreamComments(CommentParameters sCParameters) throws SNSException;
	public abstract List<SNSComment> getStreamComments(CommentParameters sCParameters) throws SNSException;
	
	// get photo
	public abstract List<SNSMedia> getPhotos(PhotoParameters photoParameters) throws SNSException;
	/**
	 * Fetching albums of authorized user or single user.
	 * @param photoParameters
	 * @throws SNSException
	 */
	public abstract List<? extends SNSAlbum> getAlbums(PhotoParameters photoParameters) throws SNSException;
	public abstract boolean likePhotos(LikeParameters photoLParameters) throws SNSException;

	public abstract boolean likeComments(LikeParameters commentLParameters) throws SNSException;
	public abstract boolean addPhotoComments(CommentParameters pCParameters) throws SNSException;
	public abstract List<SNSComment> getPhotoComments(CommentParameters pCParameters) throws SNSException;
	public abstract SNSMedia getPhoto(PhotoParameters photoParameters) throws SNSException;
	public abstract List<SNSPhotoTag> getPhotoTags(PhotoParameters photoParameters) throws SNSException;
	
	//get user
	public abstract SNSUser getMyProfile(String userId) throws SNSException;
	public abstract List<SNSUser> getFriendList() throws SNSException;
	public abstract List<SNSUser> getUserList(UserParameters userPara) throws SNSException;
	
	//get notification
	public abstract HashMap<String, Object> getNotifications() throws SNSException;
	public abstract boolean readNotification(NotificationParameters notificationPara) throws SNSException;
		
	//Post
	/**
	 * Post status message.
	 * @param postParameters
	 * @return post id
	 * @throws SNSException
	 */
	public abstract String post(PostParameters postParameters) throws SNSException;
	
	// postPicture
	/**
	 * Post a photo.
	 * @param postPictureParameters
	 * @throws SNSException
	 */
	public abstract String postPicture(PostParameters postPictureParameters) throws SNSException;
	
	/**
	 * Post a check-in event.
	 * @param checkinParameters
	 * @throws SNSException
	 */
	public abstract String checkin(CheckinParameters checkinParameters) throws SNSException;
	/**
	 * search nearest places.
	 * @param placeParameters
	 * @throws SNSException
	 */
	public abstract List<SNSPlace> nearPlace(PlaceParameters placeParameters) throws SNSException;
	
}
