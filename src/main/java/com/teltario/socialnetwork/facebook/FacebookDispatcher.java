/*
 * Implements the Facebook side of the engine interface as one shared instance. Each public call
 * logs its name, unpacks a parameter object and delegates to one shared FacebookApiWithGraphApi
 * object. Most methods catch the API's checked exceptions, print them and return an empty list or
 * map, false, an empty string or null, so most failures do not reach the caller as exceptions. Map
 * results from the stream, notification and photo calls pass through commonObjectTranslate before
 * they are returned. Login checks whether the official app is installed, up to date and enabled,
 * starts single sign-on through FBSSOActivity, and relays the result through an internal listener
 * that clears the mIsLoginProcessing flag read by loginFollowOfficial.
 */
package com.teltario.socialnetwork.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.FacebookEngineInterface;
import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.PhotoTag;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.facebook.ui.DialogActivity;
import com.teltario.socialnetwork.facebook.ui.FBSSOActivity;
import com.teltario.socialnetwork.facebook.ui.GreetingActivity;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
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
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.MsgUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.Session;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FacebookDispatcher implements FacebookEngineInterface {

	/**
	 * Created lazily by getInstance and kept in a volatile static, so every caller shares one
	 * dispatcher and, through it, one API object.
	 */
	private static volatile FacebookDispatcher instance;
	/**
	 * Context from the first getInstance call; later calls that pass another context do not
	 * replace it. Every activity start in this class adds FLAG_ACTIVITY_NEW_TASK, which Android
	 * requires when the context is not an Activity.
	 */
	Context c;
	/**
	 * Shared API object taken from that class's own getInstance. Every data call below delegates
	 * to it, and both a failed sign-on and localLogout clear its state through Logout.
	 */
	FacebookApiWithGraphApi fbapi;
	
	private 
	FacebookDispatcher(Context context) 
	{
		c = context;
		fbapi = FacebookApiWithGraphApi.getInstance(c);
	}
	
	public static synchronized FacebookDispatcher 
	getInstance(Context context)
	{
		// The method is synchronized, so two threads racing on the first call still create only
		// one dispatcher.
		if( instance == null )
			instance = new FacebookDispatcher(context);
		return instance;
	}
	
	public void singleSignOn(LoginListener loginListener) {
		LogUtils.i(
			"Facebook", 
			"<API> singleSignOn(LoginListener listener)"
		);
		
		// The listener reaches FBSSOActivity through a static setter before the activity starts,
		// so the activity can report back once it runs. login passes mEngineLoginListener here,
		// not the caller's listener.
		FBSSOActivity.setLoginListener(loginListener);
		Intent i = new Intent(c, FBSSOActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		c.startActivity(i);
	}
	
    // Step to prevent call login() continually.
    // When login and login success, dispatch show login success.
    // If still in process login, no to dispatch other login request.
    private boolean mIsLoginProcessing = false;
    /**
     * Caller's listener for the sign-on in progress. It is set just before single sign-on starts
     * and is not cleared afterwards, so the next such login replaces it.
     */
    private LoginListener mServiceLoginListener;
    /**
     * Given to FBSSOActivity in place of the caller's listener, so the dispatcher can reset
     * mIsLoginProcessing before relaying the result to mServiceLoginListener. Both callbacks reset
     * the flag before relaying, so a relayed listener that calls loginFollowOfficial again is not
     * turned away.
     */
    LoginListener mEngineLoginListener = new LoginListener() {

		@Override
		public void onLoginSuccess(
			int source, 
			String currentUserId
		) {
			LogUtils.d(
				"Facebook", 
				"onLoginSuccess source:%d, currentUserId:%s",
				source,
				currentUserId
			);
			
			mIsLoginProcessing = false;
			if (mServiceLoginListener != null) 
				mServiceLoginListener.onLoginSuccess(
					source, 
					currentUserId
				);
		}

		@Override
		public void onLoginFail(
			int source, 
			int errorCode, 
			String msg
		) {
			LogUtils.d(
				"Facebook", 
				"onLoginFail source:%d, errorCode:%d, msg:%s",
				source, 
				errorCode, 
				msg
			);
			
			mIsLoginProcessing = false;
			if (mServiceLoginListener != null) 
				mServiceLoginListener.onLoginFail(
					source, 
					errorCode, 
					msg
				);
			
			// Logout on the API object runs only after the caller has been told of the failure.
			fbapi.Logout();
		}

    };
    
    @Override
	public void login(
		String myId, 
		LoginListener loginListener
	) {
		LogUtils.i(
			"Facebook", 
			"<API> login(String accountName, LoginListener loginListener)"
		);
		
		// isLogin has side effects: it may force a local logout and it syncs the gallery database.
		// When a login already exists, no sign-on is started and the listener gets a failure.
		if (isLogin(""))
		{
			LogUtils.d(
				"Facebook", 
				"FB is already login!"
			);
			
			if (loginListener != null)
			{
				// This failure code differs from the one callbakcFail sends, so a caller can tell
				// an existing login apart from a problem with the official app.
				loginListener.onLoginFail(
					0,
		            57604,
		            ""
		        );
			}
			
			return;
		}
		
		// The official app is checked in order: installed, then up to date, then enabled. Only the
		// path where all three hold starts single sign-on, and its result arrives later through
		// mEngineLoginListener. Every other path opens a screen and at once reports failure
		// through callbakcFail, so the caller hears of the failure before the user acts on that
		// screen.
		if( FacebookUtils.isFBOfficialInstalled( c ) )
		{
		    if (FacebookUtils.isFBOfficialAvailable(c))
		    {
		    	if ( FacebookUtils.isFBOfficialEnable( c ) )
		    	{
		    		// Set before singleSignOn so that loginFollowOfficial drops further requests
		    		// until mEngineLoginListener reports a result. login itself never reads this
		    		// flag.
		    		mIsLoginProcessing = true;
		    		mServiceLoginListener = loginListener;
		    		singleSignOn(mEngineLoginListener);
		    	}
		    	else // disabled
		    	{
		    		// Opens the system settings page of the official app's package, then fails the
		    		// login at once.
		    		showInstalledFBAppDetails();
		    		callbakcFail( loginListener );
		    	}
		    }
		    else // official app is outdated, ask to update it
		    {
		    	// The dialog action depends on whether a Google account exists on the device:
		    	// UPDATE_FB with one, Login_Google_AND_UPDATE_FB without. Either way the failure
		    	// callback runs right after the dialog is started.
		    	if( FacebookUtils.isExistGoogleAccount( c ) )
		    	{
		    		Intent i = new Intent( c, DialogActivity.class );
		    		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		    		i.putExtra( 
		    			"DIALOG_ACTION_KEY", 
		    			"UPDATE_FB" 
	    			);
		    		c.startActivity(i);
		    	}
		    	else // no google account, should login google account
		    	{
		    		Intent i = new Intent( c, DialogActivity.class );
		    		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		    		i.putExtra( 
		    			"DIALOG_ACTION_KEY", 
		    			"Login_Google_AND_UPDATE_FB" 
	    			);
		    		c.startActivity(i);
		    	}
		    	callbakcFail( loginListener );
		    }
		}
	    else // not install official Facebook
	    {
	    	// With a Google account the store is opened directly through triggerGooglePlay.
	    	// Without one, a dialog with the install action is shown instead.
	    	if ( FacebookUtils.isExistGoogleAccount( c ) )
	    	{
	    		FacebookUtils.triggerGooglePlay( c );
	    	}
	    	else // no google account, should login google account
	    	{
	    		Intent i = new Intent( c, DialogActivity.class );
	    		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    		i.putExtra( 
	    			"DIALOG_ACTION_KEY", 
	    			"Login_Google_AND_INSTALL_FB" 
    			);
	    		c.startActivity(i);
	    	}
	    	callbakcFail( loginListener );
	    }
	}
	/**
	 * Sends the failure code used by every branch of login that does not start sign-on. The source
	 * argument is always 0 here.
	 */
	private void callbakcFail( LoginListener loginListener )
	{
		if (loginListener != null)
			loginListener.onLoginFail(
				0,
	            57603,
	            "Officail facebook error"
	        );
	}
	/**
	 * Builds a settings intent aimed at the official app's package, shaped by the running API
	 * level. The four open*Activity methods also use it as their fallback when the official app is
	 * not enabled.
	 */
	public void showInstalledFBAppDetails() 
	{
		LogUtils.i(
			"Facebook", 
			"<API> showInstalledFBAppDetails()"
		);
		
        String FB_PACKAGE = "com.facebook.katana";
        
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 9) 
        { // 2.3 and above
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", FB_PACKAGE, null);
            intent.setData(uri);
        } 
        else 
        { // below 2.3
            // Before API 9 there is no public app-details action. The settings app's
            // InstalledAppDetails component is therefore named directly, and the package goes in
            // an extra whose key is pkg on API 8 and the longer key on earlier levels.
            final String appPkgName = (apiLevel == 8 ? "pkg"
                    : "com.android.settings.ApplicationPkgName");

            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, FB_PACKAGE);
        }
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
    
    /**
     * Removes only the first system account of the Facebook login type; any further accounts of
     * that type stay. removeAccount gets no callback and no handler, so this returns without
     * waiting and its outcome is never checked.
     */
    private void logoutFBOfficial()
    {
        AccountManager accountManager = 
        	AccountManager.get( c );
        
        Account[] accounts = accountManager.getAccountsByType(
                "com.facebook.auth.login" );
                
        if( accounts!= null && accounts.length > 0 )
            accountManager.removeAccount
            (
        		accounts[0], 
        		null, 
        		null
    		);
        else
            LogUtils.d(
        		"Facebook", 
        		"No find FB account."
    		);
    }
    
	/**
	 * myId is not used. This removes only the system account and does not call localLogout, so the
	 * API object keeps its state until a later isLogin finds the account gone and calls
	 * localLogout.
	 */
	@Override
	public void logout(String myId) {
		LogUtils.i(
			"Facebook", 
			"<API> logout(String accountName)"
		);
		
		logoutFBOfficial();
	}
	
	/**
	 * Clears this app's side only. The API object is logged out first, then a broadcast goes out
	 * that only receivers holding the FB_LOGOUT permission receive.
	 */
	public void localLogout() {
		LogUtils.i(
			"Facebook", 
			"<API> localLogout()"
		);
    	
    	fbapi.Logout();
        
        Intent logoutIntent = new Intent();
        logoutIntent.setAction("com.teltario.socialnetwork.action.FB_LOGOUT");
        c.sendBroadcast(
    		logoutIntent, 
    		"com.teltario.socialnetwork.permission.FB_LOGOUT"
		);
    }
	
	/**
	 * myId is ignored. The result is the API object's login flag, forced to false when no system
	 * account of the Facebook type exists; in that case localLogout also runs. Example: the API
	 * reports a login, but the account has been removed in settings, so the method broadcasts a
	 * logout and returns false. syncGalleryDB then gets the final flag and the account, null or
	 * not.
	 */
	@Override
	public boolean isLogin(String myId) {
		LogUtils.i(
			"Facebook", 
			"<API> isLogin(String accountName)"
		);
		
		isSessionExpired();
		
		boolean bIsLogin = fbapi.isLogin();
		Account account = 
			AccountUtils.getAccount(
				c, 
				"com.facebook.auth.login"
			);
		
		if (bIsLogin && account == null)
		{
			bIsLogin = false;
			localLogout();
		}
		
		FacebookUtils.syncGalleryDB(c, bIsLogin, account);
		
		return bIsLogin;
	}

	@Override
	public SNSUser 
	getMyProfile(String uid) throws SNSException 
	{
		LogUtils.i(
			"Facebook", 
			"<API> getMyProfile(String uid)"
		);
		
		// Placeholder returned as is when the fetch throws one of the caught exceptions, so
		// callers get an empty User, not null.
		SNSUser user = new User();
				
		try 
		{			
			// An empty id and the ACCOUNT_SINGLE marker both become me(), so a caller can ask for
			// its own profile without knowing its id.
			if (uid == null || TextUtils.isEmpty(uid))
				uid = "me()";
			if (uid.equals("ACCOUNT_SINGLE"))
				uid = "me()";
			
			user = (SNSUser) fbapi.getUser(uid);
			
			// The relation value is set only after a successful fetch; the placeholder keeps its
			// default.
			user.setMyRelation(2);
			
		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		
		return user;
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters param) 
	throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getStream(StreamParameters param)"
		);
		
		// Most branches replace data with the API's map. If a fetch throws, data keeps the empty
		// map, and the caller gets an empty translated map, not an exception.
		HashMap<String, Object> data = new HashMap<String, Object>();
		List<Object> posts = new ArrayList<Object>();
		
		try 
		{
			int type = param.getStreamType();
			// The time window and count are built once and shared by the paged branches. The
			// single-post branch ignores them, and the friends-latest branch uses only the
			// quantity.
			ArticleQueryLimit artQuery = 
				new ArticleQueryLimit
				(
					param.getBeginTime(), 
					param.getEndTime(), 
					param.getQuantity()
				);
			String id = param.getId();
			
			// Type codes match the parameter constants named in each log line. An unknown code
			// leaves data empty.
			switch (type) {
			
				case 33:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream.TYPE_NEWS_FEED"
					);
					
					data = fbapi.getMyStream(artQuery);
					break;
		
				case 34:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream.TYPE_USER_WALL"
					);
					
					data = fbapi.getUserWall(id, artQuery);
					break;
		
				case 35:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream.TYPE_GROUP"
					);
					
					data = fbapi.getGroupPagePost(id, artQuery);
					break;
					
				// Page streams use the same API call as group streams; only the log line differs.
				case 36:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream.TYPE_PAGE"
					);
					
					data = fbapi.getGroupPagePost(id, artQuery);
					break;
		
				case 39:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream.TYPE_LIKE"
					);
					break;
					
				case 40:
					{
						LogUtils.i(
							"Facebook", 
							"<API-TYPE> " +
							"ParameterConstants.Stream.TYPE_POST_ID"
						);
						
						// The single post is wrapped in a one-element list under post, because
						// commonObjectTranslate copies post as a List. If getPostById throws, no
						// key is added.
						posts.add(fbapi.getPostById(id));
						data.put("post", posts);
					}
					break;
					
				case 41:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream.TYPE_USER_PUBLISHED"
					);
					
					data = fbapi.getUserPublishedPosts(id, artQuery);
					break;
					
				case 42:
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.Stream" +
						".TYPE_FRIENDS_LATEST_PUBLISHED"
					);
					
					// Only the quantity is passed; the begin and end times are not used for this
					// type.
					data = fbapi.getFriendsAndMyLatestPublishedPosts
					(
						artQuery.quantity
					);
					// Makes sure a post key exists even when the API returned none, so callers get
					// an empty list rather than a missing entry.
					if (!data.containsKey("post"))
						data.put("post", new ArrayList<Object>());
					break;
				default:
					break;
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		

		// Copies the known result lists into a fresh map; any other keys the API placed in data
		// are dropped here.
		data = commonObjectTranslate(data);
		return data;
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> post(PostParameters param)"
		);
		
		String msgId = "";
		String message = param.getMessage();
		// If the message contains a hyperlink, the first one is sent along with the full message
		// as a link post. Otherwise a plain wall post is made.
		String firstLink = MsgUtils.extractHyperLink(message);
		String targetId = param.getUserId();
		
		// A non-empty target that differs from the stored own user id opens GreetingActivity with
		// the target under to in a params bundle, and nothing is posted here. Example: target 42
		// with stored id 7 starts the activity and returns the empty string. An empty target, or
		// the user's own id, posts to the user's own wall.
		if (!TextUtils.isEmpty(targetId) && !SharedPrefUtils.AUTH_DATA.getUserID(c, "com.facebook.auth.login").equals(targetId) ) 
		{
			Intent i = new Intent(c, GreetingActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle b = new Bundle();
			b.putString("to", targetId);
			i.putExtra("params", b);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			c.startActivity(i);
		}
		else
		{
			if (firstLink != null)
				msgId = fbapi.wallPostWithLinks(firstLink,message);
			else
				msgId = fbapi.wallPost(message);
		}
		
		// Null and empty both become the empty string, so this method never returns null.
		if (msgId == null || TextUtils.isEmpty(msgId))
			msgId = "";
		
		return msgId;
	}

	/**
	 * Unlike post, this makes no check on the target user id and catches no exception. The id goes
	 * straight to the API together with the local picture path.
	 */
	@Override
	public String postPicture(PostParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> postPicture(PostParameters param)"
		);
		
		String result = "";
		String message = param.getMessage();
		String userId = param.getUserId();
		String localUrl = param.getLocalPictureUrl();
		
		result = fbapi.postPicture(message, localUrl, userId);
		if (result == null || TextUtils.isEmpty(result))
			result = "";
		
		return result;
	}

	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getNotifications()"
		);
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		List<Object> notifications = new ArrayList<Object>();
		
		try 
		{
			// The API list is copied into notification. On a caught failure the map stays empty,
			// and the translated result has no notification key.
			notifications.addAll(fbapi.getNotification());
			data.put("notification", notifications);
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		data = commonObjectTranslate(data);
		return data;
	}

	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getFriendList()"
		);
		
		List<SNSUser> friends = new ArrayList<SNSUser>();
		try {
			// A failing fetch throws before addAll runs, so the result is either the API's full
			// list or an empty one.
			friends.addAll(fbapi.getFriendList());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return friends;
	}

	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> likeStream(LikeParameters param)"
		);
		
		// isLike chooses between the like and unlike calls. false is returned both when the API
		// returns false and when an exception is caught.
		String id = param.getId();
		boolean isLike = param.getIsLike();
		try {
			if (isLike)
				return fbapi.setPostLike(id);
			else
				return fbapi.setPostUnLike(id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public List<SNSUser> getUserList(UserParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getUserList(UserParameters param)"
		);
		
		// The source code chooses which list is read. limit and offset go to the three like lists
		// but not to the groups-and-pages fetch. An unknown source returns an empty list.
		int userListSource = 
			param.getUserListSource();
		int limit = param.getLimit();
		int offset = param.getOffset();
		String id = param.getId();
		
		List<SNSUser> users = new ArrayList<SNSUser>();
		switch (userListSource) {
			case 49:
				try 
				{
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.UserListSource.SOURCE_POST"
					);
					
					users.addAll
					(
						fbapi.getPostLikeList(
							id, 
							limit, 
							offset
						)
					);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
				
			case 50:
				try {
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.UserListSource.SOURCE_COMMENT"
					);
					
					users.addAll(fbapi.getCommentLikeList(id, limit, offset));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
				
			case 51:
				try {
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.UserListSource.SOURCE_PHOTO"
					);
					
					users.addAll(fbapi.getPhotoLikeUser(id, limit, offset));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
				
			case 52:
				try {
					LogUtils.i(
						"Facebook", 
						"<API-TYPE> " +
						"ParameterConstants.UserListSource.SOURCE_GROUP_AND_PAGE"
					);
					
					users.addAll(fbapi.getGroupsAndPages());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
				
			default:
				break;
		}
	
		return users;
	}

	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getAlbums(PhotoParameters param)"
		);
		
		String uid = param.getId();
		// An album id is tried with the album request first. Any id type other than album or user
		// returns null, so callers must check for null.
		int type = param.getIdType();
		
		switch (type) {
			case 1:
			{
				LogUtils.i(
					"Facebook", 
					"<API-TYPE> " +
					"ParameterConstants.Id.TYPE_ALBUM"
				);
				
				try {
					return fbapi.getAlbum(uid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// on failure, falls through to the user albums
			case 8:
			{
				LogUtils.i(
					"Facebook", 
					"<API-TYPE> " +
					"ParameterConstants.Id.TYPE_USER"
				);
				
				// User albums and the video album are merged into one list, with the video album
				// last. A null video album is left out.
				List<SNSAlbum> data = new ArrayList<SNSAlbum>(); 
				List<Album> albums = fbapi.getUserAlbums(uid);
				Album videoAlbum = fbapi.getVideoAlbum(uid);
				if (albums.size() > 0)
					data.addAll(albums);
				
				if (videoAlbum != null)
					data.add(videoAlbum);
				
				return (List<? extends SNSAlbum>) data;
			}
		}
		return null;
	}

	@Override
	public List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getPhotos(PhotoParameters param)"
		);
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		
		String id = param.getId();
		// The id prefix chooses the source: myTag_ for photos the user is tagged in, video_ for
		// the user's videos, and anything else is treated as an album id. replace removes every
		// occurrence of the prefix text, so myTag_123 becomes 123.
		if (id.startsWith("myTag_"))
		{
			id = id.replace("myTag_", "");
			data = fbapi.getTaggedUserPhotos(id, false);
		}
		else
		{
			if (id.startsWith("video_"))
			{
				id = id.replace("video_", "");
				List<Video> videos = fbapi.getUserVideos(id);
				List<SNSMedia> videoList = new ArrayList<SNSMedia>();
				videoList.addAll(videos);
				
				// Videos are returned directly, without going through commonObjectTranslate.
				return videoList;
			}
			else
				data = fbapi.getPhotosFromAid(id, false);
		}
		
		data = commonObjectTranslate(data);
		// Only the media list of the translated map is returned. When the API result has no media
		// key, this is null.
		return (List<SNSMedia>) data.get("media");
	}

	@Override
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters param)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getPhotoTags(PhotoParameters param)"
		);
		
		List<SNSPhotoTag> tags = new ArrayList<SNSPhotoTag>();

		String pid = param.getId();
		List<String> pidList = new ArrayList<String>();
		// The API takes a list of photo ids, so the single id is wrapped in a one-element list.
		pidList.add(pid);
		List<PhotoTag> photoTags = fbapi.getPhotoTag(pidList);
		
		tags.addAll(photoTags);
		
		return tags;
	}

	@Override
	public List<SNSPlace> nearPlace(PlaceParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> nearPlace(PlaceParameters param)"
		);
		
		String keyword = param.getKeyword();
		double longitude = param.getLongitude();
		double latitude = param.getLatitude();
		int distance = param.getRange();
		int limit = param.getLimit();
		
		try {
			// The API takes latitude before longitude, the reverse of the order they are read
			// above. A caught failure returns an empty list.
			return fbapi.searchPlace(
				keyword, 
				latitude, 
				longitude, 
				distance, 
				limit
			);
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<SNSPlace>();
	}

	@Override
	public String checkin(CheckinParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> checkin(CheckinParameters param)"
		);
		
		String msg = param.getMessage();
		String placeID = param.getPlaceId();
		String[] taggedIDs = param.getUserIds();
		try {
			// A caught failure returns the empty string in place of the API's result.
			return fbapi.postCheckin(placeID, msg, taggedIDs);
		} catch (ConnectException e) {

			e.printStackTrace();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return "";
	}

	@Override
	public List<SNSComment> getStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getStreamComments(CommentParameters param)"
		);
		
		List<SNSComment> comments = new ArrayList<SNSComment>();
		// The post is read with getId, while the photo comment methods below use getObjectId.
		// count and offset are passed through as the paging window.
		String objectId = param.getId();
		int count = param.getTotalCount();
		int offset = param.getOffset();
		
		try {
			comments.addAll
			(
					fbapi.getCommentsFromPostId(objectId, count, offset)
			);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return comments;
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getPhotoComments(CommentParameters param)"
		);
		
		List<SNSComment> comments = new ArrayList<SNSComment>();
		// Reads getObjectId, not getId as getStreamComments does.
		String objectId = param.getObjectId();
		int count = param.getTotalCount();
		int offset = param.getOffset();
		// skip the request when no object id is given
		try {
			if(!TextUtils.isEmpty(objectId)){
				comments.addAll
				(
						fbapi.getCommentsOfPhoto(objectId, count, offset)
				);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return comments;
	}

	@Override
	public boolean addStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> addStreamComments(CommentParameters param)"
		);
		
		String objectId = param.getId();
		String comment = param.getMessage();
		boolean result = false;
		try {
			// result stays false when an exception is caught, so false covers both an API refusal
			// and a failure.
			result = fbapi.AddPostComment(objectId, comment);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public boolean addPhotoComments(CommentParameters param)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> addPhotoComments(CommentParameters param)"
		);
		
		// Uses getObjectId like getPhotoComments; an empty id returns false without a request.
		String objectId = param.getObjectId();
		String comment = param.getMessage();
		
		boolean result = false;
		try {
			// skip the request when no object id is given
			if(!TextUtils.isEmpty(objectId)){
				result = fbapi.AddPhotoComment(objectId, comment);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public boolean likeComments(LikeParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> likeComments(LikeParameters param)"
		);
		
		String id = param.getId();
		boolean isLike = param.getIsLike();
		try {
			if (isLike)
				return fbapi.setCommentLike(id);
			else
				return fbapi.setCommentUnLike(id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean likePhotos(LikeParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> likePhotos(LikeParameters param)"
		);
		
		String id = param.getId();
		boolean isLike = param.getIsLike();
		try {
			if (isLike)
				return fbapi.setPhotoLike(id);
			else
				return fbapi.setPhotoUnLike(id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Not an override, unlike likePhotos. The id type decides between the photo and video calls,
	 * and any other type returns false without a request.
	 */
	public boolean likeMedia(LikeParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> likeMedia(LikeParameters param)"
		);
		
		String mid = param.getId();
		boolean isLike = param.getIsLike();
		
		switch (param.getIdType()) {
		case 6: // photo
			try {
				if (isLike)
					return fbapi.setPhotoLike(mid);
				else
					return fbapi.setPhotoUnLike(mid);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 12: // video
			try {
				if (isLike)
					return fbapi.setVideoLike(mid);
				else
					return fbapi.setVideoUnLike(mid);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
		return false;
	}

	@Override
	public boolean readNotification(NotificationParameters param)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> readNotification(NotificationParameters param)"
		);
		
		String id = param.getId();
		try {
			// Caught failures return false, the same value the API may return.
			return fbapi.setNotificationReadMark(id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<SNSEvent> getEvents() throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getEvents()"
		);
		
		// Only JSONException is caught here; on it an empty list is returned.
		try {
			return fbapi.getEvents();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<SNSEvent>();
	}

	public Object getFunFacts() throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getFunFacts()"
		);
		
		// Always returns a new empty map; no request is made.
		return new HashMap<String, Object>();
	}

	public List<SNSFriendGroup> getGroupOfMyFriends() throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getGroupOfMyFriends()"
		);
		
		// Returns null, not an empty list, when parsing fails, so callers must check for null.
		try {
			return fbapi.getGroupOfFriends();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<SNSMedia> 
	getUserNewestPhoto(String[] uids) throws SNSException 
	{
		LogUtils.i(
			"Facebook", 
			"<API> getUserNewestPhoto(String[] uids)"
		);
		
		List<SNSMedia> photoList = new ArrayList<SNSMedia>();
		
		try 
		{
			// The whole id array goes to the API in one call. The results are copied into a new
			// list, which stays empty on a parse failure.
			photoList.addAll(fbapi.getUserNewestPhoto(uids));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return photoList;
	}

	public List<SNSMedia> getRecentPhotos() throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getRecentPhotos()"
		);
		
		List<SNSMedia> photoList = new ArrayList<SNSMedia>();
		
		try 
		{
			photoList.addAll(fbapi.getRecentPhotos());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return photoList;
	}

	public String createAlbum(AlbumParameters ap) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> createAlbum(AlbumParameters ap)"
		);
		
		String aName = ap.getName();
		String aDes = ap.getMessage();
		// Name and description pass straight through. The result is returned as is, with no
		// exception handling and no empty-string normalising.
		return fbapi.createAlbum(aName, aDes);
	}

	public String uploadVideo(VideoParameters vp)
			throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> uploadVideo(VideoParameters vp)"
		);
		
		String title = vp.getTitle();
		String message = vp.getMessage();
		String filePath = vp.getPath();
		
		// The API takes the file path first, then the title and the message.
		return fbapi.uploadVideo(filePath, title, message);
	}

	@Override
	public void openPostActivity(PostParameters param) {
		LogUtils.i(
			"Facebook", 
			"<API> openPostActivity(PostParameters param)"
		);
		
		try
		{
			if ( FacebookUtils.isFBOfficialEnable( c ) )
			{
				Uri uri = Uri.parse
				(
					"fb://post/" + 
					param.getPostId() + 
					"?owner=" + 
                    param.getUserId()
				);
				
				Intent i = new Intent( Intent.ACTION_VIEW, uri );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				c.startActivity( i );
			}
			else 
			{
				showInstalledFBAppDetails();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void openEventActivity(EventParameters param) {
		LogUtils.i(
			"Facebook", 
			"<API> openEventActivity(EventParameters param)"
		);
		
		try 
		{
			// Same pattern as openPostActivity, with the viewer id as owner.
			if ( FacebookUtils.isFBOfficialEnable( c ) )
			{
				Uri uri = Uri.parse
				(
					"fb://event/" + 
					param.getId() + 
					"?owner=" + 
                    param.getViewerId()
				);
				
				Intent i = new Intent( Intent.ACTION_VIEW, uri );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				c.startActivity( i );
			}
			else 
			{
				showInstalledFBAppDetails();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void openAlbumActivity(AlbumParameters param) {
		LogUtils.i(
			"Facebook", 
			"<API> openAlbumActivity(AlbumParameters param)"
		);
		
		try 
		{
			// Same pattern again, with the album's user id as owner.
			if ( FacebookUtils.isFBOfficialEnable( c ) )
			{
				Uri uri = Uri.parse
				(
					"fb://album/" + 
					param.getAlbumId() + 
					"?owner=" + 
                    param.getUserId()
				);
				
				Intent i = new Intent( Intent.ACTION_VIEW, uri );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				c.startActivity( i );
			}
			else 
			{
				showInstalledFBAppDetails();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openProfileActivity(UserParameters param) {
		LogUtils.i(
			"Facebook", 
			"<API> openProfileActivity(UserParameters param)"
		);
		
		try 
		{
			if ( FacebookUtils.isFBOfficialEnable( c ) )
			{
				// Profile links carry only the profile id, with no owner parameter.
				Uri uri = Uri.parse
				(
					"fb://profile/" + 
					param.getId()
				);
				
				Intent i = new Intent( Intent.ACTION_VIEW, uri );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				c.startActivity( i );
			}
			else 
			{
				showInstalledFBAppDetails();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public List<SNSCheckinPage> 
	getFreindsCheckinPlaceInfo(CheckinParameters params) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getFreindsCheckinPlaceInfo(CheckinParameters params)"
		);
		
		try {
			// The timestamp from the parameters is the only filter passed on. A parse failure
			// returns an empty list.
			return fbapi.getFriendsCheckinPageInfo(params.getTimestamp());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<SNSCheckinPage>();
	}

	public SNSMedia getVideo(VideoParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getVideo(VideoParameters param)"
		);
		
		Video v = null;
		String id = param.getId();
		try {
			// Returns null when parsing fails; otherwise the Video is returned as its SNSMedia
			// supertype.
			v = fbapi.getVideo(id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;
	}
	
	/* Copies the known result lists into a new map under the same keys */
	private HashMap<String, Object> commonObjectTranslate(
		HashMap<String, Object> data 
	)
    {
        // Only the seven keys checked below are carried over, and a key whose value is null is
        // left out too. Example: a map holding post and paging yields a map holding only post. The
        // casts are unchecked, so a value that is not a List fails here with ClassCastException.
        HashMap<String, Object> newdata = new HashMap<String, Object>();

        List<Object> post = new ArrayList<Object>();
        List<SNSAlbum> album = new ArrayList<SNSAlbum>();
        List<SNSMedia> media = new ArrayList<SNSMedia>();
        List<SNSUser> user = new ArrayList<SNSUser>();
        List<SNSPhotoTag> photoTag = new ArrayList<SNSPhotoTag>();
        List<SNSPlace> place = new ArrayList<SNSPlace>();
        List<Object> notification = new ArrayList<Object>();

        Object value;


        value = data.get("post");
        if (value != null) 
        {
            post.addAll((List<Object>) value);
            newdata.put("post", post);
        }

        value = data.get("album");
        if (value != null) 
        {
            album.addAll((List<SNSAlbum>) value);
            newdata.put("album", album);
        }

        value = data.get("media");
        if (value != null) 
        {
            media.addAll((List<SNSMedia>) value);
            newdata.put("media", media);
        }

        value = data.get("user");
        if (value != null) 
        {
            user.addAll((List<SNSUser>) value);
            newdata.put("user", user);
        }

        value = data.get("photo_tag");
        if (value != null) 
        {
            photoTag.addAll((List<SNSPhotoTag>) value);
            newdata.put("photo_tag", photoTag);
        }

        value = data.get("place");
        if (value != null) 
        {
            place.addAll((List<SNSPlace>) value);
            newdata.put("place", place);
        }

        value = data.get("notification");
        if (value != null) 
        {
            notification.addAll((List<Object>) value);
            newdata.put("notification", notification);
        }

        return newdata;
    }

	/**
	 * Checks whether the active session is missing or expired.
	 */
	private boolean isSessionExpired(){
		// Uses the SDK's static active session; no session counts as expired.
		Session session = Session.getActiveSession();
		if(session == null){
			LogUtils.d(
				"Facebook", 
				"Session is null..."
			);
			return true;
		}
		
		Date expiredDate = session.getExpirationDate();
		LogUtils.d(
			"Facebook", 
			"expired time : " + expiredDate
		);
		// An expiration time equal to the current time already counts as expired.
		return expiredDate.getTime() <= System.currentTimeMillis();
	}

	@Override
	public SNSMedia getPhoto(PhotoParameters param) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getPhoto(PhotoParameters param)"
		);
		
		Photo p = null;
		String id = param.getId();
		try {
			// Returns null when parsing fails.
			p = fbapi.getPhoto(id);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Overload of getUserList that fetches the given ids directly instead of reading a like or
	 * group list. Caught failures return an empty list.
	 */
	public List<SNSUser> getUserList(List<String> uidList) throws SNSException {
		LogUtils.i(
			"Facebook", 
			"<API> getUserList(List<String>uids)"
		);
		
		List<SNSUser> users = new ArrayList<SNSUser>();
		try 
		{
			users.addAll(fbapi.fetchUsers(uidList));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return users;
	}

	public void loginFollowOfficial(
		String myId, 
		LoginListener loginListener
	) {
		// The only place that reads mIsLoginProcessing. While a sign-on started by login is
		// pending, the request is dropped and the listener is never called. myId is not used;
		// login receives an empty string.
		if (mIsLoginProcessing)
		{
			LogUtils.d(
				"Facebook", 
				"Still process FB login."
			);
			return;
		}
		login("", loginListener);
	}
	
	@Override
	public void release() {
		// Only logs; the singleton, the listeners and the login flag are left as they are.
		LogUtils.i(
			"Facebook", 
			"<API> release()"
		);
	}

}
