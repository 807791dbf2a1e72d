/*
 * Implements the social-network engine interface for the Sylelin service as a process-wide
 * singleton that passes supported calls to the SylelinApi bound to its context. Login runs single
 * sign-on through the official app when it is installed and enabled, and otherwise opens the Play
 * Store or a dialog activity. The mIsLoginProcessing flag, set when sign-on starts, makes
 * loginFollowOfficial do nothing until restoreSignin clears it. Data calls read fields from the
 * parameter objects and pick an API method: getStream chooses by numeric stream type and
 * getUserList acts only for source 53. Some calls return the API result directly, while others
 * turn failures into false or null.
 */
package com.teltario.socialnetwork.sylelin;


import android.content.Context;
import android.content.Intent;

import com.teltario.socialnetwork.SylelinEngineInterface;
import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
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
import com.teltario.socialnetwork.sylelin.api.SylelinApi;
import com.teltario.socialnetwork.sylelin.ui.DialogActivity;
import com.teltario.socialnetwork.sylelin.ui.SylelinSSOActivity;
import com.teltario.socialnetwork.sylelin.util.SylelinUtils;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the engine interface onto SylelinApi. Operations the service lacks return null or false, or
 * only log.
 */
public class SylelinDispatcher implements SylelinEngineInterface{
	/**
	 * Context from the first getInstance call; it builds every intent and answers the
	 * installed-app and account checks in login.
	 */
	Context context;
	SylelinApi sylelinApi;
	/**
	 * The volatile field and the synchronized getInstance together keep a single dispatcher, and
	 * each thread sees it once it is built.
	 */
	private volatile static SylelinDispatcher instance;
	
	/**
	 * True from the moment single sign-on starts until restoreSignin runs, and no other code
	 * resets it. While it is true, loginFollowOfficial returns at once.
	 */
	private boolean mIsLoginProcessing = false;
	
	/**
	 * Private, so instances are created only by getInstance; the SylelinApi for this context is
	 * looked up once and kept.
	 */
	private SylelinDispatcher(Context context){
		super();
		this.context = context;
		this.sylelinApi = SylelinApi.getInstance(this.context);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one dispatcher. Later calls do not
	 * replace the stored context; they only re-run restoreSignin on the SylelinApi for the given
	 * context.
	 */
	public static synchronized SylelinDispatcher getInstance(Context context){
		if (instance == null) {
			instance = new SylelinDispatcher(context);
		} else {
			// This path refreshes the sign-in of the API for the caller's context but leaves
			// mIsLoginProcessing unchanged, unlike this class's own restoreSignin.
			SylelinApi.getInstance(context).restoreSignin();
		}
		return instance;
	}
	
	@Override
	public void openEventActivity(EventParameters parameters) {
		// no functionality
		LogUtils.i("Sylelin", "<API> openEventActivity()");
	}
	
	@Override
	public void openProfileActivity(UserParameters parameters) {
		// no functionality
		LogUtils.i("Sylelin", "<API> openProfileActivity()");
	}

	/**
	 * The listener hears back only through single sign-on or the already-signed-in case; the store
	 * and dialog branches, and the branch where the app is installed but disabled, never call it.
	 */
	@Override
	public void login(String appId_need_not, LoginListener listener) {
		LogUtils.i("Sylelin", "<API> login()");
		// A session that is already signed in is reported through onLoginFail with codes 2 and
		// 57604 and an empty message, and no sign-on starts.
		if (isLogin(appId_need_not)) {
			LogUtils.d("Sylelin", "Sylelin is already login!");
			if (listener != null) {
				listener.onLoginFail(2, 57604, "");
			}
			return;
		}
		if (SylelinUtils.isSylelinOfficialInstalled(context)) {
			// If the official app is installed but not enabled, the method ends here without
			// starting anything.
			if(SylelinUtils.isSylelinOfficialEnable(context)){
				LogUtils.i("Sylelin", "<API> start single sign on");
				mIsLoginProcessing = true;
				singleSignOn(listener);
			}
		} else {
			// Without the official app, a device that has a Google account is sent to the Play
			// Store to get it; otherwise DialogActivity is shown.
			if (SylelinUtils.isExistGoogleAccount(context)) {
				LogUtils.i("Sylelin", "<API> Go to play store.");
				SylelinUtils.triggerGooglePlay(context);
			} else {
				Intent intent = new Intent(context, DialogActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
				// Activity, and Android requires this flag to start an activity from such a
				// context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Ignores the call while a sign-on started by login is still pending. Otherwise it hands off
	 * to login with an empty app id, which neither login nor isLogin reads.
	 */
	public void loginFollowOfficial(String appId_need_not, LoginListener listener) {
		if(mIsLoginProcessing){
			LogUtils.d("Sylelin", "Still process Sylelin login.");
			return;
		}
		login("", listener);
	}

	private void singleSignOn(LoginListener listener) {
		LogUtils.i("Sylelin", "<API> singleSignOn(LoginListener listener)");
		// The listener is stored before the launch so SylelinSSOActivity can report the result.
		SylelinSSOActivity.setLoginListener(listener);
		Intent intent = new Intent(context,SylelinSSOActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		context.startActivity(intent);
	}
	
	
	/**
	 * Reloads the saved sign-in on the API and clears mIsLoginProcessing, so that a later
	 * loginFollowOfficial call can start login again.
	 */
	public void restoreSignin() {
		sylelinApi.restoreSignin();
		mIsLoginProcessing = false;
	}

	@Override
	public void logout(String appId_need_not) {
		LogUtils.i("Sylelin", "<API> logout()");
		sylelinApi.Logout();
	}

	@Override
	public boolean isLogin(String appId_need_not) {
		LogUtils.i("Sylelin", "<API> isLogin()");
		return sylelinApi.isLogin();
	}

	@Override
	public SNSUser getMyProfile(String appId_need_not) throws SNSException {
		SNSUser user = null;
		LogUtils.i("Sylelin", "<API> getMyProfile()");
		// Restores the saved sign-in first, so the profile request runs with whatever session the
		// API has stored.
		sylelinApi.restoreSignin();
		user = sylelinApi.getMyProfile();
		return user;
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> getStream()");
		// The result always holds one key, "post". Stream type 0, or any type not listed below,
		// keeps this empty list, so callers get an empty list rather than null.
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<SNSPost> listPosts = new ArrayList<SNSPost>();
		int streamType = parameters.getStreamType();
		// Only until and quantity of this limit are read below.
		ArticleQueryLimit queryLimit = new ArticleQueryLimit(parameters.getBeginTime(),
				parameters.getEndTime(), parameters.getQuantity());
		String userId = parameters.getId();
		if (0 != streamType) {
			// Type 33 passes until and quantity to getPlurks. Types 34, 37, 38 and 41 all make the
			// same call, getUserProfileAndSylelin with userId and quantity. Types 39 and 42 take
			// no arguments. For example, type 37 with quantity 20 asks for 20 posts of that user.
			switch (streamType) {
			case 33:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_NEWS_FEED");
				listPosts = sylelinApi.getPlurks(queryLimit.until, queryLimit.quantity);
				break;
			case 34:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_WALL");
				listPosts = sylelinApi.getUserProfileAndSylelin(userId, queryLimit.quantity);
				break;
			case 37:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_FOLLOWING");
				listPosts = sylelinApi.getUserProfileAndSylelin(userId, queryLimit.quantity);
				break;
			case 38:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_FOLLOWER");
				listPosts = sylelinApi.getUserProfileAndSylelin(userId, queryLimit.quantity);
				break;
			case 39:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_LIKE");
				listPosts = sylelinApi.getFavoritePlurks();
				break;
			case 41:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_PUBLISHED");
				listPosts = sylelinApi.getUserProfileAndSylelin(userId, queryLimit.quantity);
				break;	
			case 42:
				LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.Stream.TYPE_FRIENDS_LATEST_PUBLISHED");
				listPosts = sylelinApi.getFriendsPublishedSylelin();
				break;	
			default:
				break;
			}
		}
		map.put("post", listPosts);
		return map;
	}

	@Override
	public String post(PostParameters parameters) throws SNSException {
		String stream_id = null;
		LogUtils.i("Sylelin", "<API> post()");
				String message = parameters.getMessage();
				// Only the message is read from parameters, and the id string from sylelinAdd is
				// returned as it is.
				stream_id = sylelinApi.sylelinAdd(message);
		return stream_id;
	}

	@Override
	public String postPicture(PostParameters parameters) throws SNSException {
		String stream_id = null;
		LogUtils.i("Sylelin", "<API> postPicture()");
				String message = parameters.getMessage();
				String picture = parameters.getLocalPictureUrl();
				// Sends the message and the local picture path together in one upload, and returns
				// the id it gives back.
				stream_id = sylelinApi.uploadPicture(message , picture);
		return stream_id;
	}

	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		LogUtils.i("Sylelin", "<API> getNotifications()");
		return sylelinApi.getNotifications();
	}

	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		LogUtils.i("Sylelin", "<API> getFriendList()");
		return sylelinApi.getFriendsList();
	}
	
	@Override
	public boolean likeStream(LikeParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> likeStream()");
		boolean focus = false;
		String id = parameters.getId();
		Boolean isLike = (Boolean) parameters.getIsLike();
		// Any exception from SylelinApi is printed and reported as false. A null isLike is unboxed
		// inside the try, so it also ends as false.
		try {
			if (isLike) {
				focus = sylelinApi.addFavoritePlurks(id);
			} else {
				focus = sylelinApi.removeFavoritePlurks(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return focus;
	}

	@Override
	public List<SNSUser> getUserList(UserParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> getUserList()");
		int type = parameters.getUserListSource();
		if (type == 53) {
			LogUtils.i("Sylelin", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_FOLLOWING_AND_FOLLOWER");
			return sylelinApi.getFollowingAndFansList();
		}else {
			return null;
		}
	}

	@Override
	public List<SNSComment> getStreamComments(CommentParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> getStreamComments()");
		String stream_id = parameters.getId();
		// totalCount and offset must be non-null, because they are unboxed outside the try. An
		// SNSException inside the try reaches the caller; any other failure returns null.
		int expectedCnt = (Integer) parameters.getTotalCount();
		int offset = (Integer) parameters.getOffset();
		try {
			return sylelinApi.getResponsesByOffset(stream_id, expectedCnt, offset);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof SNSException) {
				throw (SNSException) e;
			}
		}
		return null;
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters parameters) throws SNSException {
		// sylelin doesn't support get photo comments
		return null;
	}

	@Override
	public boolean addStreamComments(CommentParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> addStreamComments()");
		boolean isAdd = false;
		String stream_id = parameters.getId();
		String message = parameters.getMessage();
		try {
			// Only a return code of 0 counts as added. Any other code, or any exception,
			// SNSException included, gives false, so this method never throws.
			int ret = sylelinApi.addReply(stream_id, message);
			if (0 == ret) {
				isAdd = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAdd;
	}

	@Override
	public boolean addPhotoComments(CommentParameters parameters) throws SNSException {
		// sylelin doesn't support add photo comments
		return false;
	}
	
	@Override
	public boolean likePhotos(LikeParameters parameters) throws SNSException {
		// sylelin doesn't support like photos
		return false;
	}

	@Override
	public boolean likeComments(LikeParameters parameters) throws SNSException {
		// sylelin doesn't support like comments
		return false;
	}

	@Override
	public boolean readNotification(NotificationParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> readNotification()");
		String id = parameters.getId();
		// Returns the result of markAsRead directly; exceptions from it are not caught here and
		// reach the caller.
		return sylelinApi.markAsRead(id);
	}

	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters parameters) throws SNSException {
		// sylelin doesn't support get photo albums
		return null;
	}

	@Override
	public SNSMedia getPhoto(PhotoParameters parameters) throws SNSException {
		// sylelin doesn't support get photo
		return null;
	}

	@Override
	public List<SNSMedia> getPhotos(PhotoParameters parameters) throws SNSException {
		// sylelin doesn't support get photos
		return null;
	}

	@Override
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters parameters) throws SNSException {
		// sylelin doesn't support photo tags
		return null;
	}
	
	@Override
	public List<SNSPlace> nearPlace(PlaceParameters parameters) throws SNSException {
		// sylelin doesn't support near place
		return null;
	}
	
	@Override
	public String checkin(CheckinParameters parameters) throws SNSException {
		// sylelin doesn't support checkin
		return null;
	}

	@Override
	public void openAlbumActivity(AlbumParameters parameters) {
		LogUtils.i("Sylelin", "<API> openAlbumActivity()");
		// sylelin doesn't support album
	}

	@Override
	public void openPostActivity(PostParameters parameters) {
		LogUtils.i("Sylelin", "<API> openPostActivity()");
	}

	/**
	 * Follows the pattern of likeStream: a true flag calls mute and a false one calls unmute. Any
	 * exception gives false, including the one from unboxing a null flag inside the try.
	 */
	public boolean muteStream(StreamParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> muteStream()");
		boolean isSuccess = false;
		String id = parameters.getId();
		Boolean mute = (Boolean) parameters.isMute();
		try {
			if (mute) {
				isSuccess = sylelinApi.mute(id);
			} else {
				isSuccess = sylelinApi.unmute(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * A true isReplurk flag calls replurk and a false one calls unreplurk. Exceptions, including a
	 * null flag unboxed inside the try, end as false.
	 */
	public boolean replurk(StreamParameters parameters) throws SNSException {
		LogUtils.i("Sylelin", "<API> replurk()");
		boolean isSuccess = false;
		String id = parameters.getId();
		Boolean isSylelin = (Boolean) parameters.isReplurk();
		try {
			if (isSylelin) {
				isSuccess = sylelinApi.replurk(id);
			} else {
				isSuccess = sylelinApi.unreplurk(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * Only logs. The singleton and its API stay in place, so later getInstance calls return this
	 * same dispatcher.
	 */
	@Override
	public void release() {
		LogUtils.i("Sylelin", "<API> release()");
	}
}
