/*
 * Wraps the Facebook Android SDK's Session and Request classes in one shared object that signs the
 * user in, reads Graph API data and publishes posts, photos, comments, likes and videos. Each call
 * builds a Request on the active Session and runs it synchronously, alone through graphRequest or
 * grouped through graphBatchRequest. Every Response passes through ResponseToString, which either
 * throws an SNSException carrying an ERROR_CODE or returns JSON text, the "data" member when there
 * is one. The shared JacksonParserWithGraphApi turns that text into User, Post, Photo, Album and
 * other model objects. Larger jobs split friend or page id lists into slices, send one batch per
 * slice and join the results. The UserId field and the user id stored under
 * "com.facebook.auth.login" are the shared state that sign-in calls write and that later calls
 * read to match or prefix ids.
 */
package com.teltario.socialnetwork.facebook.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSPage;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Comment;
import com.teltario.socialnetwork.facebook.data.FbNotification;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.PhotoTag;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.facebook.paser.JacksonParserWithGraphApi;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdkAccess;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.teltario.socialnetwork.util.ServerSettings;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade whose methods block until Facebook answers. Most read methods throw
 * SNSException for Graph errors and JSONException for unexpected bodies, while several write
 * methods catch JSON errors and return an empty or null id instead.
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class FacebookApiWithGraphApi {

	// One parser instance is reused by every call, so any state it keeps is shared across calls.
	JacksonParserWithGraphApi mainJsonParser = new JacksonParserWithGraphApi();
	Context mContext;
	Handler mHandler = new Handler();

	// Holds "LOGOUT" until a sign-in path sets the real id: createSession with a cached token,
	// checkPermissionAndGetUserInfo, or getUser("me()"). Logout puts "LOGOUT" back, and
	// postPicture compares target ids against this value.
	String UserId = "LOGOUT";

	// Page size for album and tagged-photo paging, and the number of friends per batch in
	// getRecentPhotos.
	final int photo_batch_size = 100;
	// Number of page ids fetched per batch in getFriendsCheckinPageInfo.
	final int user_batch_size = 200;
	// Divisor that sets how many comment pages getCommentsFromPostId fetches. Each page itself
	// asks for 500 comments.
	final int comment_batch_size = 1000;
	// Upper offset for photo paging. Divided by photo_batch_size it gives the last loop index,
	// 100.
	final int max_photo_size = 10000;

	// volatile makes the double-checked locking in getInstance publish a fully built object to
	// other threads.
	private static volatile FacebookApiWithGraphApi instance = null;

	// Only the first call builds the instance, so the Context given then is kept for the life of
	// the process and ctx on later calls is ignored.
	public static FacebookApiWithGraphApi getInstance(Context ctx) {
		if (instance == null) {
			synchronized (FacebookApiWithGraphApi.class) {
				if (instance == null) {
					instance = new FacebookApiWithGraphApi(ctx);
				}
			}
		}

		return instance;
	}

	// Sets the Facebook domain before createSession, so the session and every later request use
	// the domain from ServerSettings.
	private FacebookApiWithGraphApi(Context ctx) {
		mContext = ctx;
		Settings.setFacebookDomain(ServerSettings.getFacebookDomain());
		createSession();
	}

	public String getUserId() {
		return UserId;
	}

	// Turns the result bundle of a web login dialog into an AccessToken granted all permissions in
	// PERMISSIONS_ALL. An empty token string returns false and stores nothing. Otherwise the
	// expiry is saved and a new active session is opened with the token.
	public static boolean createSessionTokenFromDialog(Context ctx,
			Bundle extras) {
		LogUtils.d("Facebook", "createSessionTokenFromDialog");
		AccessToken token = FacebookSdkAccess.createFromWebBundle(
				Arrays.asList(FacebookEngineInfo.PERMISSIONS_ALL), extras,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		LogUtils.d("Facebook",
				"Facebook token expired = " + token.getExpires());
		if (TextUtils.isEmpty(token.getToken())) {
			return false;
		}
		storeExpire(ctx, token.getExpires());
		bulidSession(ctx, token);
		return true;
	}

	// Same as createSessionTokenFromDialog, except the token comes from a native-login bundle and
	// no permission list is passed.
	public static boolean createSessionTokenFromService(Context ctx,
			Bundle extras) {
		LogUtils.d("Facebook", "createSessionTokenFromDialog");
		AccessToken token = FacebookSdkAccess.createFromNativeLogin(extras,
				AccessTokenSource.FACEBOOK_APPLICATION_SERVICE);
		if (TextUtils.isEmpty(token.getToken())) {
			return false;
		}
		storeExpire(ctx, token.getExpires());
		bulidSession(ctx, token);
		return true;
	}

	// Saves the expiry as milliseconds since the epoch, written as a decimal string under the
	// Facebook auth key.
	private static void storeExpire(Context ctx, Date expires) {
		SharedPrefUtils.AUTH_DATA.storeExpire(ctx,
				"com.facebook.auth.login",
				String.valueOf(expires.getTime()));
	}

	// Opens the active session directly from an existing token, using the app id from
	// FacebookUtils. The status callback only logs, so callers learn nothing from it. The final
	// log reads the token of whatever session is active after the open call.
	public static void bulidSession(final Context ctx, final AccessToken token) {
		LogUtils.d("Facebook", "bulidSession");

		FacebookSdkAccess.openActiveSessionWithAccessToken(ctx, token,
				new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						LogUtils.d("Facebook",
								"state.toString(): " + state.toString());
					}
				}, FacebookUtils.getAppID());

		LogUtils.d(
				"Facebook",
				"session.getAccessToken() is "
						+ (TextUtils.isEmpty(Session.getActiveSession()
								.getAccessToken()) ? "empty." : "exist."));
	}

	// Called once from the constructor. An existing session that is not closed is left alone.
	// Otherwise a new one is built; if the SDK loaded a cached token (CREATED_TOKEN_LOADED), it is
	// opened for read without UI and UserId is restored from preferences. Either way the session
	// becomes the active one.
	private void createSession() {
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(mContext).setApplicationId(
					FacebookUtils.getAppID()).build();
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(null);
				UserId = SharedPrefUtils.AUTH_DATA.getUserID(mContext,
						"com.facebook.auth.login");
			}
			Session.setActiveSession(session);
		}
	}

	// Acts only when session is null; a non-null session is returned unchanged. Saved instance
	// state is tried first, then a fresh build from the app id. The result is made active, and if
	// a cached token was loaded it is opened through openSession, which needs the activity to show
	// login UI.
	public Session initSession(Activity activity, Session session,
			Bundle savedInstanceState, Session.StatusCallback statusCallback) {
		if (session == null) {
			if (savedInstanceState != null) {
				LogUtils.d("Facebook", "savedInstanceState != null");

				session = Session.restoreSession(mContext, null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {

				LogUtils.d("Facebook", "build session by APP ID");
				session = new Session.Builder(mContext).setApplicationId(
						FacebookUtils.getAppID()).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				LogUtils.d("Facebook",
						"state : SessionState.CREATED_TOKEN_LOADED");
				openSession(activity, session, statusCallback);
			}

		}
		return session;
	}

	// Three cases, chosen by the active session's state. A session neither opened nor closed, such
	// as one just built, is opened directly. An opened or a closed session first has its token
	// cleared and a new session built by initSession, and that new session is then opened. Either
	// way the user goes through login again.
	public void startSession(Activity activity, Session.StatusCallback statusCallback) {
		LogUtils.d("Facebook", "start login fb");
		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			LogUtils.d("Facebook", "start open session ...");
			openSession(activity, session, statusCallback);
		} else if (session.isOpened()) {
			LogUtils.d("Facebook",
					"clear & init & start open session ...");
			session.closeAndClearTokenInformation();
			session = initSession(activity, null, null, statusCallback);
			openSession(activity, session, statusCallback);
		} else if (session.isClosed()) {
			LogUtils.d("Facebook", "init & start open session ...");
			session.closeAndClearTokenInformation();
			session = initSession(activity, null, null, statusCallback);
			openSession(activity, session, statusCallback);
		}
	}

	// Whether the Facebook app package is installed decides the open mode. If it is, the session
	// opens for read with PERMISSIONS_READ. If not, it opens for publish with PERMISSIONS_ALL.
	private void openSession(Activity activity, Session session,
			Session.StatusCallback statusCallback) {

		if (AppUtils.checkAppIsInstalled(mContext,
				"com.facebook.katana")) {
			// Is Facebook app installed
			session.openForRead(new Session.OpenRequest(activity)
					.setCallback(statusCallback).setPermissions(
							Arrays.asList(FacebookEngineInfo.PERMISSIONS_READ)));
		} else {
			// Not be installed
			session.openForPublish(new Session.OpenRequest(activity)
					.setCallback(statusCallback).setPermissions(
							Arrays.asList(FacebookEngineInfo.PERMISSIONS_ALL)));
		}
	}

	// Fetches "me" and stores its id and the session expiry. Returns the email when FacebookUtils
	// reports every permission agreed, "PERMISSION_DENY" when not, the error type for errors that
	// need the session reopened, the error message for other Graph errors, and "LOGIN_FAIL" if
	// anything throws. A reply without "email" throws after UserId is already set, so that case
	// gives "LOGIN_FAIL" while keeping the new id.
	@Deprecated
	public String checkPermissionAndGetUserInfo() {
		Session session = Session.getActiveSession();

		try {
			Request user_info = new Request(session, "me", null,
					HttpMethod.GET);
			Response res = user_info.executeAndWait();
			FacebookRequestError error = res.getError();
			if (error == null) {
				JSONObject jobj = res.getGraphObject().getInnerJSONObject();
				UserId = jobj.getString("id");
				String email = jobj.getString("email");
				SharedPrefUtils.AUTH_DATA.storeUserID(mContext,
						"com.facebook.auth.login", UserId);

				SharedPrefUtils.AUTH_DATA.storeExpire(mContext,
						"com.facebook.auth.login",
						String.valueOf(session.getExpirationDate().getTime()));

				if (FacebookUtils.AreAllPermissionsAgreed() == false) {
					return "PERMISSION_DENY";

				} else {

					return email;
				}

			} else {
				String errortype = error.getErrorType();
				if (error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
					return errortype;

				} else {

					return error.getErrorMessage();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "LOGIN_FAIL";
	}

	// Signed in means all three hold: the active session exists with a non-empty token, it is
	// opened, and all permissions are agreed.
	public boolean isLogin() {
		Session session = Session.getActiveSession();
		if (session == null || session.getAccessToken() == null
				|| session.getAccessToken().isEmpty()) {
			LogUtils.d("Facebook",
					"Facebook is not login with SNM...");
			return false;
		} else {
			boolean result = Session.getActiveSession().isOpened()
					&& FacebookUtils.AreAllPermissionsAgreed();
			LogUtils.d("Facebook", "isLogin() result:" + result);
			return result;
		}

	}

	// Sync settings are cleared first, then the cached token is wiped and the active session
	// unset. The in-memory id goes back to "LOGOUT" and the stored id becomes an empty string.
	public void Logout() {

		SharedPrefUtils.SYNC_SET.clearSyncSettings(mContext,
				"com.facebook.auth.login");

		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
		UserId = "LOGOUT";
		SharedPrefUtils.AUTH_DATA.storeUserID(mContext,
				"com.facebook.auth.login", "");
	}

	// A null or empty id, or the literal text "null", returns an empty User without a request.
	// "me()" is sent as "me", and the returned id is then saved as the current user's id both in
	// UserId and in preferences. Any other id is fetched and returned without saving anything.
	public User getUser(String userId) throws MalformedURLException,
			IOException, JSONException, SNSException {

		String response = "";
		boolean need_save = false;
		if (!(TextUtils.isEmpty(userId) || userId.equals("null"))) {
			if (userId.equals("me()")) {
				userId = "me";
				need_save = true;
			}
			response = graphRequest(GRAPH_METHOD.USER.getPath(userId),
					GRAPH_METHOD.USER.getParams(), HttpMethod.GET);
			JSONObject o = new JSONObject(response);
			User user = mainJsonParser.getUser(o);
			if (need_save) {
				UserId = user.getUserId();
				SharedPrefUtils.AUTH_DATA.storeUserID(mContext,
						"com.facebook.auth.login", UserId);
			}
			return user;
		} else {
			return new User();
		}
	}

	// Wraps a single id in a list so the batch builder can be reused.
	private RequestBatch getUserRequestBarch(String userId) {
		List<String> userIds = new ArrayList<String>();
		userIds.add(userId);
		return getUsersRequestBarch(userIds);
	}

	// Builds one USER request per id, with the same field params for each, in list order, so
	// responses can be matched to ids by index.
	private RequestBatch getUsersRequestBarch(List<String> userIds) {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < userIds.size(); i++) {

			Request request = new Request(Session.getActiveSession(),
					GRAPH_METHOD.USER.getPath(userIds.get(i)),
					GRAPH_METHOD.USER.getParams(), HttpMethod.GET);
			requestBatch.add(request);
		}
		return requestBatch;
	}

	// Re-fetches full profiles for the given users, keyed only by their ids, in one batch. Results
	// keep request order. Any error response or bad JSON ends the whole call through the
	// exception.
	private List<User> getUsers(List<User> users) throws MalformedURLException,
			IOException, SNSException, JSONException {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < users.size(); i++) {
			requestBatch.addAll(getUserRequestBarch(users.get(i).getUserId()));
		}
		List<String> responses = graphBatchRequest(requestBatch);
		List<User> returnlist = new ArrayList<User>();

		for (int i = 0; i < responses.size(); i++) {
			returnlist.add(mainJsonParser.getUser(new JSONObject(responses
					.get(i))));
		}
		return returnlist;
	}

	// Public form of getUsers that takes bare ids. An empty list sends no request and returns an
	// empty list.
	public List<User> fetchUsers(List<String> userIds)
			throws MalformedURLException, IOException, SNSException,
			JSONException {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < userIds.size(); i++) {
			requestBatch.addAll(getUserRequestBarch(userIds.get(i)));
		}
		List<String> responses = graphBatchRequest(requestBatch);
		List<User> returnlist = new ArrayList<User>();

		for (int i = 0; i < responses.size(); i++) {
			returnlist.add(mainJsonParser.getUser(new JSONObject(responses
					.get(i))));
		}
		return returnlist;
	}

	// Reads the home feed of "me" with since, until and quantity from the limit object and offset
	// 0. The "data" array is parsed and returned under the key "post".
	public HashMap<String, Object> getMyStream(ArticleQueryLimit jsonParamArray)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {

		String response = graphRequest(GRAPH_METHOD.HOME.getPath("me"),
				GRAPH_METHOD.HOME.getParams(jsonParamArray.since,
						jsonParamArray.until, 0, jsonParamArray.quantity),
				HttpMethod.GET);

		JSONArray jsonArray = new JSONArray(response);

		List<Post> posts = mainJsonParser.getPosts(jsonArray);

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("post", posts);

		return result;
	}

	// Shared by every like-list method. limit is clamped so 0, negatives and values of 200 or more
	// become 200; for example 50 stays 50 and 500 becomes 200. A negative offset becomes 0.
	private List<User> getObjectLikeList(String postId, int limit, int offset)
			throws JSONException, SNSException {
		if (limit <= 0 || limit >= 200) {
			limit = 200;
		}
		if (offset < 0) {
			offset = 0;
		}
		String response = graphRequest(GRAPH_METHOD.OBJECT_LIKES.getPath(postId),
				GRAPH_METHOD.OBJECT_LIKES.getParams(offset, limit), HttpMethod.GET);
		List<User> likers = mainJsonParser.getUserList(new JSONArray(response));

		return likers;
	}

	// Delegates to the shared like-list fetch; post ids and comment ids use the same likes edge.
	public List<User> getPostLikeList(String postId, int limit, int offset)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {

		return getObjectLikeList(postId, limit, offset);

	}

	public List<User> getCommentLikeList(String commentId, int limit, int offset)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {

		return getObjectLikeList(commentId, limit, offset);
	}

	// A negative limit fetches one page of up to 500 comments from offset. Otherwise the number of
	// fetches is (limit - offset) / 1000 + 1, with a negative difference treated as 0. For example
	// limit 2500 and offset 0 give 3 fetches of up to 500 each, so up to 1500 comments, while
	// limit 10 gives one fetch that can return 500. The count returned is not cut down to limit.
	public List<Comment> getCommentsFromPostId(String postId, int limit,
			int offset) throws MalformedURLException, IOException,
			JSONException, ParseException, SNSException {
		if (offset < 0) {
			offset = 0;
		}
		if (limit < 0) {
			return getComments(postId, offset);
		} else {

			int max_size = limit - offset;
			if (max_size <= 0) {
				max_size = 0;
			}

			int fetchTime = max_size / comment_batch_size + 1;
			List<Comment> comments = new ArrayList<Comment>();

			for (int i = 0; i < fetchTime; i++) {

				// The next offset is the start offset plus the comments collected so far, so each
				// fetch continues where the last ended. An empty page does not stop the loop, so
				// later fetches ask for the same offset again.
				comments.addAll(getComments(postId, offset + comments.size()));
			}

			return comments;
		}
	}

	// Asks for 500 comments from offset. The post id is passed to the parser along with the array
	// so each Comment can be tied to its parent.
	private List<Comment> getComments(String postId, int offset)
			throws SNSException, JSONException {
		String response = graphRequest(GRAPH_METHOD.COMMENTS.getPath(postId),
				GRAPH_METHOD.COMMENTS.getParams(offset, 500), HttpMethod.GET);
		List<Comment> commentList = mainJsonParser.getCommentList(
				new JSONArray(response), postId);
		return commentList;
	}

	// Posts a link with a message to /me/links. Returns an empty string when the reply has no id
	// or its JSON cannot be read, while SNSException from the request still reaches the caller.
	public String wallPostWithLinks(String link_url, String post_message)
			throws SNSException {
		String returnStr = "";

		Bundle params = new Bundle();
		params.putString("message", post_message);
		params.putString("link", link_url);

		try {
			String response = graphRequest("/me/links", params,
					HttpMethod.POST);
			returnStr = mainJsonParser.getKeyValue(response, "id");

			// the returned post id is prefixed with the owner's user id
			if (returnStr != null && returnStr.length() > 0) {
				returnStr = SharedPrefUtils.AUTH_DATA.getUserID(mContext,
						"com.facebook.auth.login")
						+ "_" + returnStr;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnStr;
	}

	// An empty path, or a file BitmapFactory cannot decode, returns "" before any request. The
	// bitmap goes in as the "picture" parcelable. target_id must be non-null. Which reply key is
	// read depends on the target: "post_id" for "me" and for other ids, "id" when target_id equals
	// the current UserId. For other targets an empty reply returns "" before parsing.
	public String postPicture(String post_message, String photoPath,
			String target_id) throws SNSException {

		String returnStr = "";
		if (TextUtils.isEmpty(photoPath)) {
			return returnStr;
		}
		Bitmap photo = BitmapFactory.decodeFile(photoPath);
		if (photo == null) {
			return returnStr;
		}

		Bundle params = new Bundle();
		params.putParcelable("picture", photo);
		params.putString("message", post_message);

		try {

			if (target_id.equals("me")) {
				String response = graphRequest("/" + target_id + "/photos",
						params, HttpMethod.POST);
				returnStr = mainJsonParser.getKeyValue(response, "post_id");
			} else if (target_id.equals(UserId)) {
				String response = graphRequest("/" + target_id + "/photos",
						params, HttpMethod.POST);
				returnStr = mainJsonParser.getKeyValue(response, "id");
			} else {
				String response = graphRequest("/" + target_id + "/photos",
						params, HttpMethod.POST);
				if (TextUtils.isEmpty(response)) {
					return "";
				}
				returnStr = mainJsonParser.getKeyValue(response, "post_id");
			}

			if (returnStr != null && returnStr.length() > 0) {
				return returnStr;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnStr;
	}

	// Posts a plain text message to /me/feed and returns the new id, or "" when the reply has no
	// id or cannot be parsed.
	public String wallPost(String post_message) throws SNSException {
		String returnStr = "";

		Bundle params = new Bundle();
		params.putString("message", post_message);
		try {
			String response = graphRequest("/me/feed", params, HttpMethod.POST);
			returnStr = mainJsonParser.getKeyValue(response, "id");

			if (returnStr != null && returnStr.length() > 0) {
				return returnStr;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnStr;
	}

	// Reads the NOTIFICATIONS edge of "me" and parses its "data" array into notifications.
	public List<FbNotification> getNotification() throws ConnectException,
			FileNotFoundException, MalformedURLException, IOException,
			JSONException, SNSException {
		String response = graphRequest(
				GRAPH_METHOD.NOTIFICATIONS.getPath("me"),
				GRAPH_METHOD.NOTIFICATIONS.getParams(), HttpMethod.GET);
		JSONArray jarr = new JSONArray(response);
		List<FbNotification> datalist = new ArrayList<FbNotification>();
		datalist = mainJsonParser.getNotificationList(jarr);
		return datalist;

	}

	// A negative radius becomes 10000 and a negative limit becomes 50; zero is kept as given.
	public List<SNSPlace> searchPlace(String keyword, double lat, double lon,
			int raidus, int limit) throws ConnectException,
			FileNotFoundException, MalformedURLException, IOException,
			SNSException, JSONException {

		if (raidus < 0) {
			raidus = 10000;

		}

		if (limit < 0) {
			limit = 50;
		}

		Bundle params = new Bundle();

		if (!TextUtils.isEmpty(keyword)) {
			params.putString("q", keyword);
		}

		params.putString("type", "place");
		params.putString("center", String.valueOf(lat) + "," + String.valueOf(lon));
		params.putString("distance", String.valueOf(raidus));
		params.putString("limit", String.valueOf(limit));

		// The request uses the params from GRAPH_METHOD.getSearchPlaceParams, built from the
		// keyword, the centre point, the radius, offset 0 and the limit, on the search path built
		// from an empty id.
		String response = graphRequest(
				GRAPH_METHOD.SEARCH_PLACE.getPath(""),
				GRAPH_METHOD.getSearchPlaceParams(keyword, lat, lon, raidus, 0,
						limit), HttpMethod.GET);

		JSONArray jarr = new JSONArray(response);
		return mainJsonParser.getPlaceListForSearch(jarr);

	}

	// Builds a list of friends' check-ins, each with full page data. Friend ids are fetched, their
	// locations since timeStart are read in batches of 50 friends, the page id of each check-in is
	// collected, and full pages are loaded in batches of user_batch_size. Each check-in's page
	// stub is then swapped for the loaded page with the same id. A negative timeStart becomes 0.
	public List<SNSCheckinPage> getFriendsCheckinPageInfo(long timeStart)
			throws SNSException, JSONException {
		if (timeStart < 0) {
			timeStart = 0;
		}
		List<String> friendsList = getFriendUids();
		List<SNSCheckinPage> collectionCheckinPage = new ArrayList<SNSCheckinPage>();
		// The loop runs size / 50 + 1 times. For 120 friends it runs 3 times over [0,50), [50,100)
		// and [100,120). For exactly 100 friends the third slice is [100,100); graphBatchRequest
		// returns an empty list for an empty batch, so no request is sent.
		for (int i = 0; i <= friendsList.size() / 50; i++) {
			RequestBatch res_batch = getLocationRequestBatch(friendsList
					.subList(i * 50, Math.min(
							(i + 1) * 50, friendsList.size())),
					timeStart);
			List<String> response_array = graphBatchRequest(res_batch);
			List<SNSCheckinPage> result = parseRawCheckinPage(response_array);
			collectionCheckinPage.addAll(result);
		}

		List<String> page_ids = getPageIds(collectionCheckinPage);

		List<SNSPage> collectionPage = new ArrayList<SNSPage>();

		// Same slicing, 200 ids per batch. page_ids is not deduplicated, so a place checked into
		// several times is requested once per check-in.
		for (int i = 0; i <= page_ids.size() / user_batch_size; i++) {

			collectionPage.addAll(fatchPage(page_ids.subList(i
					* user_batch_size, Math.min((i + 1) * user_batch_size,
					page_ids.size()))));

		}

		// Keeps the first loaded page for each id, so check-ins that share a place all point to
		// the same SNSPage object.
		HashMap<String, SNSPage> tempHash = new HashMap<String, SNSPage>();

		for (int i = 0; i < collectionPage.size(); i++) {
			SNSPage tempPage = collectionPage.get(i);
			String pageId = tempPage.getId();
			if (!tempHash.containsKey(pageId)) {
				tempHash.put(pageId, tempPage);
			}

		}

		for (int i = 0; i < collectionCheckinPage.size(); i++) {

			SNSCheckinPage checkinPageT = collectionCheckinPage.get(i);
			// "--" stays as the key when a check-in has no page or getPage throws, so that
			// check-in keeps whatever page it had.
			String pageID = "--";
			try {
				pageID = checkinPageT.getPage().getId();
			} catch (Exception e) {
			}
			if (tempHash.containsKey(pageID)) {
				checkinPageT.setPage(tempHash.get(pageID));
			}

		}

		LogUtils.w("Facebook", "collectionCheckinPage total size =  "
				+ collectionCheckinPage.size());

		return collectionCheckinPage;
	}

	// Each response is one friend object. Its "id" is read before parsing and passed to the parser
	// as the owner of its check-ins. A string that is not valid JSON is logged and skipped. A
	// friend without "locations" adds nothing. A "locations" object without a "data" array throws
	// and ends the whole call.
	private List<SNSCheckinPage> parseRawCheckinPage(List<String> response_array)
			throws JSONException {
		List<SNSCheckinPage> checkinPageList = new ArrayList<SNSCheckinPage>();
		JSONObject jobj;
		for (int i = 0; i < response_array.size(); i++) {
			String str = response_array.get(i);
			String tmpid = mainJsonParser.getKeyValue(str, "id");

			try {
				jobj = new JSONObject(str);
			} catch (JSONException e) {
				LogUtils.e("Facebook", "Str = " + str);
				e.printStackTrace();
				continue;
			}
			if (jobj.has("locations")) {
				JSONObject jobj_locations = jobj.getJSONObject("locations");
				JSONArray jarr_data = jobj_locations.getJSONArray("data");
				List<SNSCheckinPage> checkinPageTemp = mainJsonParser
						.getCheckinPage(jarr_data, tmpid);

				checkinPageList.addAll(checkinPageTemp);
			}

		}
		return checkinPageList;

	}

	// Collects one page id per check-in in the same order, keeping duplicates. A check-in whose
	// page lookup throws is logged and left out.
	private List<String> getPageIds(List<SNSCheckinPage> collectionCheckinPage) {
		List<String> ids = new ArrayList<String>();

		for (int i = 0; i < collectionCheckinPage.size(); i++) {

			try {
				String id = collectionCheckinPage.get(i).getPage().getId();
				ids.add(id);
			} catch (Exception e) {
				LogUtils.e("Facebook", "got err at " + i);
				e.printStackTrace();
			}
		}

		return ids;

	}

	// One PAGE request per id, in list order, so the parsed pages come back in the same order.
	private RequestBatch getPageRequestBatch(List<String> ids) {

		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < ids.size(); i++) {

			Request request = new Request(Session.getActiveSession(),
					GRAPH_METHOD.PAGE.getPath(ids.get(i)),
					GRAPH_METHOD.PAGE.getParams(), HttpMethod.GET);
			requestBatch.add(request);

		}
		return requestBatch;

	}

	// Sends one batch for the given ids and parses every response as a page. Bad JSON in any
	// response ends the call.
	private List<SNSPage> fatchPage(List<String> subList) throws SNSException, JSONException {
		List<SNSPage> collectionPage = new ArrayList<SNSPage>();

		List<String> responses = graphBatchRequest(getPageRequestBatch(subList));
		for (int i = 0; i < responses.size(); i++) {
			SNSPage temp = mainJsonParser.getPage(new JSONObject(responses
					.get(i)));
			collectionPage.add(temp);
		}

		return collectionPage;
	}

	// Joins non-empty tag ids with commas; for example ["a", "", null, "b"] gives "a,b". The
	// "tags" param is sent only if at least one id is left. The post goes to /me/feed with page_id
	// as "place", and the new post id is returned.
	public String postCheckin(String page_id, String message, String[] tagsIdsT)
			throws JSONException, ConnectException, FileNotFoundException,
			MalformedURLException, IOException, SNSException {

		String tagsIds = "";

		if (tagsIdsT != null && tagsIdsT.length > 0) {

			for (int i = 0; i < tagsIdsT.length; i++) {

				String temsStr = tagsIdsT[i];
				if (!TextUtils.isEmpty(temsStr)) {
					if (tagsIds.length() > 0) {
						tagsIds = tagsIds + ",";
					}
					tagsIds = tagsIds + temsStr;
				}
			}
		}

		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("place", page_id);
		if (!TextUtils.isEmpty(tagsIds)) {
			params.putString("tags", tagsIds);
		}
		String response = graphRequest("/me/feed", params, HttpMethod.POST);
		return mainJsonParser.getKeyValue(response, "id");

	}

	// Marks each friend with relation 2 if its id equals the stored current user id and 1
	// otherwise. Significant others that carry an id are then reloaded as full profiles and merged
	// back into the friends. The result lists these partner profiles first, then all friends. If
	// the partner reload throws SNSException it is logged and only the friends are returned; a
	// JSONException still propagates.
	public List<User> getFriendList() throws ConnectException,
			FileNotFoundException, MalformedURLException, IOException,
			JSONException, ParseException, SNSException {

		String response = graphRequest(
				GRAPH_METHOD.FRIENDS_INFO.getPath(""),
				GRAPH_METHOD.FRIENDS_INFO.getParams(), HttpMethod.GET);
		JSONArray jarr = new JSONArray(response);

		List<User> friendsList = new ArrayList<User>();

		friendsList = mainJsonParser.getUserList(jarr);

		for (int i = 0; i < friendsList.size(); i++) {

			if (SharedPrefUtils.AUTH_DATA.getUserID(mContext,
					"com.facebook.auth.login").equals(
					friendsList.get(i).getUserId())) {
				friendsList.get(i).setMyRelation(2);

			} else {

				friendsList.get(i).setMyRelation(1);

			}

		}

		List<User> relationShipList = new ArrayList<User>();
		for (User eUser : friendsList) {
			User significant = eUser.getSignificant();
			if (significant != null
					&& !TextUtils.isEmpty(significant.getUserId())) {
				relationShipList.add(significant);
			}

		}

		List<User> finallist = new ArrayList<User>();

		if (relationShipList.size() > 0) {

			try {
				relationShipList = getUsers(relationShipList);
				fillPatnerData(friendsList, relationShipList);
				finallist.addAll(relationShipList);
			} catch (SNSException e) {
				e.printStackTrace();
			}
		}

		finallist.addAll(friendsList);

		return finallist;
	}

	// Replaces each friend's significant-other stub with the reloaded profile that has the same
	// id. There is no break, so if several entries match, the last one wins. Returns the same list
	// it was given, changed in place.
	private List<User> fillPatnerData(List<User> friendsList,
			List<User> relationShipList) throws ConnectException,
			FileNotFoundException, MalformedURLException, IOException,
			JSONException, SNSException {
		for (int i = 0; i < friendsList.size(); i++) {
			for (int j = 0; j < relationShipList.size(); j++) {
				User friend = friendsList.get(i);
				User tmpUser = relationShipList.get(j);
				if (friend != null
						&& friend.getSignificant() != null
						&& tmpUser.getUserId().equals(
								friend.getSignificant().getUserId())) {

					friend.setSignificant(tmpUser);
				}
			}
		}
		return friendsList;

	}

	// Sends the PAGES and GROUPS requests for "me" in one batch, so the response index identifies
	// the kind. Pages are marked with relation 5 and groups with relation 4, and both lists are
	// joined in that order.
	public List<User> getGroupsAndPages() throws MalformedURLException,
			IOException, JSONException, SNSException, ParseException {

		List<User> userList = new ArrayList<User>();

		RequestBatch requestBatch = new RequestBatch();

		Request request = new Request(Session.getActiveSession(),
				GRAPH_METHOD.PAGES.getPath("me"),
				GRAPH_METHOD.PAGES.getParams(), HttpMethod.GET);
		requestBatch.add(request);

		request = new Request(Session.getActiveSession(),
				GRAPH_METHOD.GROUPS.getPath("me"),
				GRAPH_METHOD.GROUPS.getParams(), HttpMethod.GET);
		requestBatch.add(request);

		List<String> response = graphBatchRequest(requestBatch);

		for (int i = 0; i < response.size(); i++) {
			JSONArray jarr = new JSONArray(response.get(i));

			List<User> tmp = mainJsonParser.getUserList(jarr);

			// first response holds the pages, second the groups
			if (i == 0) {

				setRelation(tmp, 5);

			} else {
				setRelation(tmp, 4);
			}

			userList.addAll(tmp);

		}

		return userList;
	}

	// Changes the given users in place; nothing is copied.
	private void setRelation(List<User> src, int relation) {
		for (int i = 0; i < src.size(); i++) {

			src.get(i).setMyRelation(relation);

		}

	}

	// Groups and pages are read through the same feed edge as users.
	public HashMap<String, Object> getGroupPagePost(String id,
			ArticleQueryLimit param)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {

		return getUserWall(id, param);

	}

	// Reads the FEED edge of the given id with since, until and quantity and offset 0, and returns
	// the parsed posts under "post".
	public HashMap<String, Object> getUserWall(String userId,
			ArticleQueryLimit params) throws MalformedURLException, IOException,
			JSONException, ParseException, SNSException {

		String response = graphRequest(GRAPH_METHOD.FEED.getPath(userId),
				GRAPH_METHOD.FEED.getParams(params.since, params.until, 0,
						params.quantity), HttpMethod.GET);
		JSONArray jsonArray = new JSONArray(response);
		List<Post> posts = mainJsonParser.getPosts(jsonArray);
		HashMap<String, Object> list = new HashMap<String, Object>();
		list.put("post", posts);

		return list;
	}

	// One FEED request per user with since and until 0, offset 0 and count items, so only the
	// newest count posts of each user are asked for.
	private RequestBatch getUsersPublishedRequestBarch(List<String> userIds,
			int count) {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < userIds.size(); i++) {
			Request request = new Request(Session.getActiveSession(),
					GRAPH_METHOD.FEED.getPath(userIds.get(i)),
					GRAPH_METHOD.FEED.getParams(0L, 0L, 0, count), HttpMethod.GET);
			requestBatch.add(request);
		}
		return requestBatch;
	}

	public HashMap<String, Object> getUserPublishedPosts(String userId,
			ArticleQueryLimit jsonParamArray)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {

		return getUserWall(userId, jsonParamArray);
	}

	// count 0 returns an empty map with no "post" key and sends no request. Negative counts and
	// counts above 5 become 5; for example 8 becomes 5 and 3 stays 3. All ids from getFriendUids
	// go into one batch, and the posts of every friend are joined in response order.
	public HashMap<String, Object> getFriendsAndMyLatestPublishedPosts(int count)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {
		HashMap<String, Object> newPostsMap = new HashMap<String, Object>();
		if (count == 0) {
			return newPostsMap;
		}

		if (count < 0) {
			count = 5;
		} else if (count > 5) {
			count = 5;
		}
		RequestBatch requestBatch = getUsersPublishedRequestBarch(
				getFriendUids(), count);
		List<String> response_array = graphBatchRequest(requestBatch);

		List<Post> postStream = new ArrayList<Post>();
		for (int i = 0; i < response_array.size(); i++) {

			List<Post> tempStream = mainJsonParser.getPosts(new JSONArray(
					response_array.get(i)));
			postStream.addAll(tempStream);
		}

		newPostsMap.put("post", postStream);
		return newPostsMap;
	}

	// Returns photos under "media" and their tags under "photo_tag".
	public HashMap<String, Object> getPhotosFromAid(String aid, boolean fullDetail)
			throws SNSException {

		HashMap<String, Object> result = new HashMap<String, Object>();
		List<Photo> photoList = new ArrayList<Photo>();
		List<PhotoTag> photoTags = new ArrayList<PhotoTag>();

		// Pages through the album 100 photos at a time. With max_photo_size 10000 the loop runs at
		// most 101 times, covering offsets 0 to 10000, and stops at the first empty page. A sign-in
		// SNSException (unauthorized, password changed, token expired) ends the whole call; a page
		// Facebook refuses otherwise (an album that isn't there) ends the paging with what came.
		// Any other exception on a page is logged, and the loop moves on to the next offset.
		for (int i = 0; i <= max_photo_size / photo_batch_size; i++) {
			String response;
			try {
				response = graphRequest(GRAPH_METHOD.PHOTOS.getPath(aid),
						GRAPH_METHOD.PHOTOS.getParams(photo_batch_size
								* i, photo_batch_size), HttpMethod.GET);

				JSONArray jarr = new JSONArray(response);
				List<Photo> alist = mainJsonParser.getPhotoDetail(jarr, true);
				List<PhotoTag> PhotoTags = mainJsonParser.getTags(jarr);

				// An empty page ends paging before its tags are added, so nothing from that page
				// is kept.
				if (alist.size() == 0) {
					break;
				}

				photoList.addAll(alist);
				photoTags.addAll(PhotoTags);
			} catch (SNSException e) {
				if (e.getCode() != ERROR_CODE.UNKNOW_ERROR) {
					throw e;
				}
				e.printStackTrace();
				break;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		result.put("media", photoList);
		result.put("photo_tag", photoTags);
		return result;
	}

	// A batch of one ALBUMS request, so the caller reads its only response at index 0.
	private RequestBatch getUserAlbumsRequestBarch(String userId) {
		RequestBatch requestBatch = new RequestBatch();

		Request request = new Request(Session.getActiveSession(),
				GRAPH_METHOD.ALBUMS.getPath(userId),
				GRAPH_METHOD.ALBUMS.getParams(), HttpMethod.GET);
		requestBatch.add(request);

		return requestBatch;
	}

	// Only albums that have a cover stub get a request, so the responses do not line up with the
	// album list by index; mergeAlbumsAndCovers matches them by id instead.
	private RequestBatch getAlbumsCoverRequestBarch(List<Album> album) {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < album.size(); i++) {

			if (album.get(i).getCover() != null) {
				Request request = new Request(Session.getActiveSession(),
						GRAPH_METHOD.ALBUM_COVER.getPath(album.get(i).getCover()
								.getMediaId()),
						GRAPH_METHOD.ALBUM_COVER.getParams(), HttpMethod.GET);
				requestBatch.add(request);
			}

		}
		return requestBatch;
	}

	// First loads the user's albums, then loads each album's cover photo in a second batch and
	// merges the covers in. Bad JSON or a parse error returns what was built so far, which may be
	// albums without their full covers or an empty list. SNSException from either batch reaches
	// the caller.
	public List<Album> getUserAlbums(String userId) throws SNSException {

		List<Album> returnList = new ArrayList<Album>();

		List<Photo> photoList = new ArrayList<Photo>();
		try {
			List<String> albumsResponses = graphBatchRequest(getUserAlbumsRequestBarch(userId));

			returnList = mainJsonParser.getAlbums(new JSONArray(
					albumsResponses.get(0)));

			List<String> coverResponses = graphBatchRequest(getAlbumsCoverRequestBarch(returnList));

			for (int i = 0; i < coverResponses.size(); i++) {

				photoList.add(mainJsonParser.getPhotoDetail(new JSONObject(
						coverResponses.get(i))));
			}

			returnList = mergeAlbumsAndCovers(returnList, photoList);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return returnList;
	}

	// Builds a synthetic "Videos" album from the user's videos, or returns null when there are
	// none. The first video gives the created time, album id and cover thumbnail, and the photo
	// count is the number of videos.
	public Album getVideoAlbum(String userId) throws SNSException {
		Album returnAlbum = null;

		List<Video> videoList = getUserVideos(userId);
		if (videoList.size() > 0) {
			returnAlbum = new Album();
			returnAlbum.setAlbumCreatedTime(videoList.get(0).getCreatedTime());
			// The updated time is twice the first video's created time; for example a created time
			// of 1000 gives 2000.
			returnAlbum.setAlbumUpdatedTime(2L * videoList.get(0)
					.getCreatedTime());
			returnAlbum.setAlbumFromId(userId);
			returnAlbum.setAlbumPhotoCount(videoList.size());
			returnAlbum.setAlbumName("Videos");
			returnAlbum.setAlbumId(videoList.get(0).getAlbumId());
			Photo cover = new Photo();
			cover.setThumbnailUrl(videoList.get(0).getThumbnailUrl());
			returnAlbum.setCover(cover);

		}

		return returnAlbum;

	}

	// Pages like getPhotosFromAid, 100 at a time up to 101 pages, stopping at the first empty
	// page. Here only JSONException is caught, so the loop moves on to the next offset after it,
	// while any SNSException ends the call.
	public HashMap<String, Object> getTaggedUserPhotos(String userId,
			boolean fullDeatil) throws SNSException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<Photo> photoList = new ArrayList<Photo>();
		List<PhotoTag> photoTags = new ArrayList<PhotoTag>();

		for (int i = 0; i <= max_photo_size / photo_batch_size; i++) {
			String response;
			try {
				response = graphRequest(
						GRAPH_METHOD.TAGGEDPHOTOS.getPath(userId),
						GRAPH_METHOD.TAGGEDPHOTOS.getParams(photo_batch_size
								* i, photo_batch_size), HttpMethod.GET);

				JSONArray jarr = new JSONArray(response);
				List<Photo> alist = mainJsonParser.getPhotoDetail(jarr, true);
				List<PhotoTag> PhotoTags = mainJsonParser.getTags(jarr);

				if (alist.size() == 0) {
					break;
				}
				photoList.addAll(alist);
				photoTags.addAll(PhotoTags);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		result.put("photo_tag", photoTags);
		result.put("media", photoList);
		return result;
	}

	// POSTs the message to "<post_id>/comments" with no leading slash. Returns true only when the
	// reply carries a non-empty "id".
	public boolean AddPostComment(String post_id, String message)
			throws FileNotFoundException, MalformedURLException, IOException,
			JSONException, SNSException {
		Bundle params = new Bundle();

		String endpoint = post_id + "/comments";
		String response = "";

		params.putString("message", message);

		response = graphRequest(endpoint, params, HttpMethod.POST);

		String id = mainJsonParser.getKeyValue(response, "id");

		if (id != null && id.length() > 0) {

			return true;
		}

		return false;
	}

	// Same as AddPostComment, but on a photo's comments edge.
	public boolean AddPhotoComment(String photo_id, String message)
			throws FileNotFoundException, MalformedURLException, IOException,
			JSONException, SNSException {
		Bundle params = new Bundle();

		String endpoint = photo_id + "/comments";
		String response = "";

		params.putString("message", message);

		response = graphRequest(endpoint, params, HttpMethod.POST);

		String id = mainJsonParser.getKeyValue(response, "id");

		if (id != null && id.length() > 0) {

			return true;
		}

		return false;

	}

	// POST to the likes edge with empty params. Success is read as the reply text containing the
	// substring "true" anywhere.
	public boolean setCommentLike(String comment_id)
			throws MalformedURLException, IOException, SNSException, JSONException {
		Bundle params = new Bundle();
		String str = graphRequest(("/" + comment_id + "/likes"), params,
				HttpMethod.POST);

		if (str.contains("true")) {
			return true;
		}

		return false;
	}

	// Same check as setCommentLike, but the DELETE method removes the like.
	public boolean setCommentUnLike(String comment_id)
			throws MalformedURLException, IOException, SNSException, JSONException {
		Bundle params = new Bundle();
		String str = graphRequest(("/" + comment_id + "/likes"), params,
				HttpMethod.DELETE);

		if (str.contains("true")) {
			return true;
		}

		return false;
	}

	// Post likes use the same edge and the same check for "true" as comment likes.
	public boolean setPostLike(String post_id) throws MalformedURLException,
			IOException, SNSException, JSONException {
		Bundle params = new Bundle();
		String str = graphRequest(("/" + post_id + "/likes"), params,
				HttpMethod.POST);
		if (str.contains("true")) {
			return true;
		}

		return false;

	}

	// DELETE on the post's likes edge, true when the reply text contains "true".
	public boolean setPostUnLike(String post_id) throws MalformedURLException,
			IOException, SNSException, JSONException {
		Bundle params = new Bundle();

		String str = graphRequest(("/" + post_id + "/likes"), params,
				HttpMethod.DELETE);

		if (str.contains("true")) {
			return true;
		}

		return false;

	}

	// Video likes follow the same POST pattern with the check for "true".
	public boolean setVideoLike(String video_id) throws MalformedURLException,
			IOException, SNSException, JSONException {
		Bundle params = new Bundle();

		String str = graphRequest(("/" + video_id + "/likes"), params,
				HttpMethod.POST);

		if (str.contains("true")) {
			return true;
		}

		return false;
	}

	// DELETE on the video's likes edge, read the same way.
	public boolean setVideoUnLike(String video_id)
			throws MalformedURLException, IOException, SNSException, JSONException {
		Bundle params = new Bundle();
		String str = graphRequest(("/" + video_id + "/likes"), params,
				HttpMethod.DELETE);

		if (str.contains("true")) {
			return true;
		}

		return false;

	}

	// Fetches one post object, which has no "data" wrapper, so the whole object text is parsed.
	public Post getPostById(String postId) throws MalformedURLException,
			IOException, JSONException, ParseException, SNSException {

		String response = graphRequest(GRAPH_METHOD.POST.getPath(postId),
				GRAPH_METHOD.POST.getParams(), HttpMethod.GET);

		JSONObject jsonObject = new JSONObject(response);
		return mainJsonParser.getPost(jsonObject);
	}

	// Photos use the same comment paging as posts, including the rule that the number of fetches
	// comes from limit - offset.
	public List<Comment> getCommentsOfPhoto(String photoId, int limit, int offset)
			throws MalformedURLException, IOException, JSONException,
			ParseException, SNSException {
		return getCommentsFromPostId(photoId, limit, offset);
	}

	// Applies the same clamps as getObjectLikeList, which applies them again with the same result.
	public List<User> getPhotoLikeUser(String photoId, int limit, int offset)
			throws ConnectException, FileNotFoundException,
			MalformedURLException, IOException, JSONException, SNSException, ParseException {
		if (limit <= 0 || limit >= 200) {
			limit = 200;
		}
		if (offset < 0) {
			offset = 0;
		}
		return getObjectLikeList(photoId, limit, offset);
	}

	// One PHOTO request per id, in list order.
	private RequestBatch getPhotoRequestBatch(List<String> ids) {

		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < ids.size(); i++) {

			Request request = new Request(Session.getActiveSession(),
					GRAPH_METHOD.PHOTO.getPath(ids.get(i)),
					GRAPH_METHOD.PHOTO.getParams(), HttpMethod.GET);
			requestBatch.add(request);

		}
		return requestBatch;

	}

	// Fetches all ids in one batch and collects every photo's tags. Null tag lists are skipped.
	// Bad JSON stops the parsing and returns the tags gathered so far.
	public List<PhotoTag> getPhotoTag(List<String> ids) throws SNSException {

		List<PhotoTag> collectionPhotoTag = new ArrayList<PhotoTag>();
		RequestBatch res_batch = getPhotoRequestBatch(ids);
		try {
			List<String> response_array = graphBatchRequest(res_batch);
			for (int i = 0; i < response_array.size(); i++) {
				String str = response_array.get(i);
				JSONObject jobj = new JSONObject(str);
				List<PhotoTag> tmp = mainJsonParser.getTags(jobj);
				if (tmp != null) {
					collectionPhotoTag.addAll(tmp);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return collectionPhotoTag;
	}

	// Splits friend ids into slices of photo_batch_size, one batch per slice. For example 250
	// friends give slices of 100, 100 and 50; an exact multiple adds a final empty slice, which
	// sends no request.
	public List<Photo> getRecentPhotos() throws SNSException, JSONException {
		List<Photo> collectionRecentPhotos = new ArrayList<Photo>();
		List<String> friendsList = getFriendUids();

		for (int i = 0; i <= friendsList.size() / photo_batch_size; i++) {

			List<Photo> tmp = fetchRecentPhotos(getRecentPhotosRequestBatch(friendsList
					.subList(i * photo_batch_size, Math.min((i + 1)
							* photo_batch_size, friendsList.size()))));
			collectionRecentPhotos.addAll(tmp);
		}

		return collectionRecentPhotos;
	}

	// Asks for the first 30 items of each id's PHOTOS edge, offset 0.
	private RequestBatch getRecentPhotosRequestBatch(List<String> subList) {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < subList.size(); i++) {

			Request request = getRequest(

			GRAPH_METHOD.PHOTOS.getPath(subList.get(i)),
					GRAPH_METHOD.PHOTOS.getParams(0, 30), HttpMethod.GET);
			requestBatch.add(request);

		}
		return requestBatch;
	}

	// Parses each response with the detail flag set to false, the opposite of the album paging
	// calls.
	private List<Photo> fetchRecentPhotos(RequestBatch requestBatch)
			throws SNSException, JSONException {
		List<Photo> photos = new ArrayList<Photo>();

		List<String> responses = graphBatchRequest(requestBatch);

		for (int i = 0; i < responses.size(); i++) {
			List<Photo> alist = mainJsonParser.getPhotoDetail(new JSONArray(
					responses.get(i)), false);
			photos.addAll(alist);
		}

		return photos;
	}

	public boolean setPhotoLike(String photo_id) throws MalformedURLException,
			IOException, SNSException, JSONException {
		Bundle params = new Bundle();

		String str = graphRequest(("/" + photo_id + "/likes"), params,
				HttpMethod.POST);

		if (str.contains("true")) {
			return true;
		}

		return false;
	}

	public boolean setPhotoUnLike(String photo_id)
			throws MalformedURLException, IOException, SNSException, JSONException {
		Bundle params = new Bundle();

		String str = graphRequest(("/" + photo_id + "/likes"), params,
				HttpMethod.DELETE);

		if (str.contains("true")) {
			return true;
		}

		return false;
	}

	// Two requests in a fixed order: the EVENTS edge and the EVENTS_DECLIENED edge of "me". Both
	// use the EVENTS params.
	private RequestBatch getEventRequestBatch() {
		RequestBatch requestBatch = new RequestBatch();
		Request request = getRequest(GRAPH_METHOD.EVENTS.getPath("me"),
				GRAPH_METHOD.EVENTS.getParams(), HttpMethod.GET);
		requestBatch.add(request);

		request = getRequest(GRAPH_METHOD.EVENTS_DECLIENED.getPath("me"),
				GRAPH_METHOD.EVENTS.getParams(), HttpMethod.GET);
		requestBatch.add(request);

		return requestBatch;
	}

	// Joins the events of both edges in batch order without removing duplicates.
	public List<SNSEvent> getEvents() throws SNSException, JSONException {
		List<SNSEvent> finalEventsList = new ArrayList<SNSEvent>();

		RequestBatch requestBatch = getEventRequestBatch();

		List<String> responses = graphBatchRequest(requestBatch);

		List<SNSEvent> comingEventList = new ArrayList<SNSEvent>();

		for (int i = 0; i < responses.size(); i++) {
			JSONArray jarr = new JSONArray(responses.get(i));
			List<SNSEvent> alist = mainJsonParser.getEvents(jarr);
			comingEventList.addAll(alist);
		}

		finalEventsList.addAll(comingEventList);

		return finalEventsList;
	}

	// Marks the notification as read by POSTing unread=false. The id is built from the stored user
	// id; for example user 123 and notification 456 give "notif_123_456". Returns true when the
	// reply text contains "true".
	public boolean setNotificationReadMark(String notification_id)
			throws MalformedURLException, IOException, JSONException,
			SNSException {

		Bundle params = new Bundle();

		params.putString("unread", "false");

		// notification object id has the form notif_<userId>_<notificationId>
		String prefix = "notif_";

		String str = graphRequest(prefix
				+ SharedPrefUtils.AUTH_DATA.getUserID(mContext,
						"com.facebook.auth.login") + "_"
				+ notification_id, params, HttpMethod.POST);

		if (str.contains("true")) {
			return true;
		}

		return false;
	}

	// Reads the GROUPS_MEMBERS edge of "me" and parses groups along with their members.
	public List<SNSFriendGroup> getGroupOfFriends() throws SNSException,
			JSONException {
		List<SNSFriendGroup> groupList = new ArrayList<SNSFriendGroup>();
		String response = graphRequest(
				GRAPH_METHOD.GROUPS_MEMBERS.getPath("me"),
				GRAPH_METHOD.GROUPS_MEMBERS.getParams(), HttpMethod.GET);

		JSONArray jarr = new JSONArray(response);

		groupList = mainJsonParser.getGroupsAndMembers(jarr);
		return groupList;
	}

	// Unlike getRecentPhotos, all ids go into a single batch whatever their number. An empty array
	// sends no request and returns an empty list.
	public List<Photo> getUserNewestPhoto(String[] userId) throws SNSException,
			JSONException {
		List<String> idlist = new ArrayList<String>();

		for (int i = 0; i < userId.length; i++) {
			idlist.add(userId[i]);
		}

		return fetchRecentPhotos(getRecentPhotosRequestBatch(idlist));
	}

	// Fetches one album and wraps it in a one-item list.
	public List<Album> getAlbum(String albumId) throws SNSException,
			JSONException {
		String response = graphRequest(GRAPH_METHOD.ALBUM.getPath(albumId),
				GRAPH_METHOD.ALBUM.getParams(), HttpMethod.GET);
		Album album = mainJsonParser.getAlbum(new JSONObject(response));
		List<Album> resultList = new ArrayList<Album>();
		resultList.add(album);
		return resultList;
	}

	// A null list on either side returns the albums unchanged. An album with no cover takes the
	// first loaded photo whose album id matches its own. An album with a cover stub is matched on
	// the stub's media id; the stub is cleared first, so if no photo matches the cover ends up
	// null.
	private List<Album> mergeAlbumsAndCovers(List<Album> resultList,
			List<Photo> details) {

		if (resultList == null || details == null) {

			return resultList;
		}

		for (Album album : resultList) {

			if (album.getCover() == null) {
				for (Photo detailtmp : details) {
					if (detailtmp.getAlbumId().equals(album.getAlbumId())) {
						album.setCover(detailtmp);
						break;
					}
				}
			} else {
				String mediaId = album.getCover().getMediaId();
				album.setCover(null);
				for (Photo detailtmp : details) {
					if (detailtmp.getMediaId().equals(mediaId)) {
						album.setCover(detailtmp);
						break;
					}
				}

			}

		}

		return resultList;
	}

	// Creates an album on /me/albums with the description sent as "message". Returns the new id,
	// or null when the reply has no id or its JSON cannot be read.
	public String createAlbum(String name, String description)
			throws SNSException {

		String albumIdString = null;

		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("message", description);

		try {
			String response = graphRequest("/me/albums", params,
					HttpMethod.POST);
			albumIdString = mainJsonParser.getKeyValue(response, "id");
			if (albumIdString == null || albumIdString.length() <= 0) {
				albumIdString = null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return albumIdString;

	}

	// Only prepares a feed dialog builder on the active session with the given params and
	// listener; nothing is shown until the caller builds the dialog from it.
	public WebDialog.FeedDialogBuilder publishGreetingToFriend(Activity context,
			Bundle post, WebDialog.OnCompleteListener postCallBack) {

		WebDialog.FeedDialogBuilder facebookPostBuilder = new WebDialog.FeedDialogBuilder(
				context, Session.getActiveSession(), post)
				.setOnCompleteListener(postCallBack);

		return facebookPostBuilder;

	}

	// Opens the file read-only and attaches the descriptor under the file's own name, for example
	// "clip.mp4", next to the title and description. Returns the new video id, or "" when the file
	// is missing, the reply has no id or its JSON cannot be read.
	public String uploadVideo(String videoPath, String videoTitle,
			String description) throws SNSException {

		ParcelFileDescriptor videoFile = null;
		try {
			File file = new File(videoPath);
			videoFile = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);

			Bundle params = new Bundle();

			params.putString("title", videoTitle);
			params.putString("description", description);

			params.putParcelable(file.getName(), videoFile);
			String response = graphRequest("/me/videos", params,
					HttpMethod.POST);
			String videoId = mainJsonParser.getKeyValue(response, "id");
			if (!TextUtils.isEmpty(videoId)) {

				return videoId;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";

	}

	// Fetches a single photo object and parses it with full detail.
	public Photo getPhoto(String photoId) throws SNSException, JSONException {

		String response = graphRequest(GRAPH_METHOD.PHOTO.getPath(photoId),
				GRAPH_METHOD.PHOTO.getParams(), HttpMethod.GET);
		JSONObject jsonObject = new JSONObject(response);
		Photo photo = mainJsonParser.getPhotoDetail(jsonObject);

		return photo;

	}

	// Fetches a single video object; the whole object text is parsed.
	public Video getVideo(String videoId) throws SNSException, JSONException {

		String response = graphRequest(GRAPH_METHOD.VIDEO.getPath(videoId),
				GRAPH_METHOD.VIDEO.getParams(), HttpMethod.GET);
		JSONObject jsonObject = new JSONObject(response);
		return mainJsonParser.getVideo(jsonObject);

	}

	// Reads the user's VIDEOS edge. Bad JSON returns an empty list, while SNSException reaches the
	// caller.
	public List<Video> getUserVideos(String userId) throws SNSException {

		List<Video> returnList = new ArrayList<Video>();

		try {
			JSONArray jsonArray = null;

			String response = graphRequest(GRAPH_METHOD.VIDEOS.getPath(userId),
					GRAPH_METHOD.VIDEOS.getParams(), HttpMethod.GET);

			jsonArray = new JSONArray(response);
			returnList = mainJsonParser.getVideos(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnList;
	}

	// Reads the FRIENDS_ID edge of "me" and returns just the "id" of each entry, in response
	// order.
	private List<String> getFriendUids() throws SNSException, JSONException {
		String response = graphRequest(
				GRAPH_METHOD.FRIENDS_ID.getPath("me"),
				GRAPH_METHOD.FRIENDS_ID.getParams(), HttpMethod.GET);
		JSONArray jarr = new JSONArray(response);
		return mainJsonParser.getStrings(jarr, "id");

	}

	// Builds one request per friend, using the bare friend id as the graph path and a field
	// expansion asking for up to 200 locations with their created time and place id. For example
	// timeStart 1500000 ms becomes since(1500). The same params Bundle is shared by every request
	// in the batch.
	private RequestBatch getLocationRequestBatch(List<String> subList,
			long timeStart) {
		// since() takes unix seconds, timeStart is in milliseconds
		String fields = String.format(
				"locations.since(%s).limit(%d).fields(created_time,place.id)",

				timeStart / 1000L,
				200);
		Bundle params = new Bundle();
		params.putString("fields", fields);
		params.putString("format", "json");

		RequestBatch requestBatch = new RequestBatch();

		for (int i = 0; i < subList.size(); i++) {
			Request request = getRequest(subList.get(i), params, HttpMethod.GET);
			requestBatch.add(request);
		}

		return requestBatch;

	}

	// The hub every request passes through. On an error, a missing result body throws
	// UNKNOW_ERROR. Otherwise the "error" message is matched by substring to UNAUTHORIZATION,
	// PASSWORD_CHANGED or TOKEN_EXPIRED, and any other message throws UNKNOW_ERROR carrying that
	// message. On success, a "data" object or array is returned as text, for example
	// {"data":[{...}]} gives "[{...}]" for callers to parse as a JSONArray. A body without "data"
	// is returned whole, which is what getKeyValue reads ids from.
	private String ResponseToString(Response response) throws SNSException,
			JSONException {
		GraphObject go = response.getGraphObject();
		FacebookRequestError fbException = response.getError();
		if (fbException != null) {
			JSONObject everything = fbException.getRequestResultBody();

			if (everything == null) {
				SNSException ex = new SNSException();
				ex.setCode(ERROR_CODE.UNKNOW_ERROR);
				ex.setMessage("unknow error");
				throw ex;
			}
			JSONObject error = everything.getJSONObject("error");
			if (error != null) {
				if (error.has("message")) {
					String message = "";
					if (error.isNull("message")) {
						message = "";
					} else {
						message = error.getString("message");
					}

					SNSException ex = new SNSException();

					// Each match throws at once, so the first matching phrase decides the code,
					// and the order of these checks only matters if a message contains more than
					// one phrase.
					if (message
							.contains("has not authorized application")) {
						ex.setCode(ERROR_CODE.UNAUTHORIZATION);
						ex.setMessage(message);
						throw ex;
					}

					if (message
							.contains("The session has been invalidated because the user has changed the password")) {
						ex.setCode(ERROR_CODE.PASSWORD_CHANGED);
						ex.setMessage(message);
						throw ex;
					}

					if (message.contains("Session has expired at unix time")) {
						ex.setCode(ERROR_CODE.TOKEN_EXPIRED);
						ex.setMessage(message);
						throw ex;
					}

					ex.setCode(ERROR_CODE.UNKNOW_ERROR);
					ex.setMessage(message);
					throw ex;
				}
			} else {
				SNSException ex = new SNSException();
				ex.setCode(ERROR_CODE.UNKNOW_ERROR);
				ex.setMessage("unknow error");
				throw ex;
			}

		} else if (go != null) {
			JSONObject jobj = go.getInnerJSONObject();
			if (jobj.has("data")) {
				Object obj = jobj.get("data");
				if (obj instanceof JSONObject) {

					return jobj.getJSONObject("data").toString();

				} else if (obj instanceof JSONArray) {
					return jobj.getJSONArray("data").toString();

				}
			} else {
				return jobj.toString();

			}
		}

		// Reached when there is neither an error nor a graph object, when "data" is neither an
		// object nor an array, or when the error object has no "message" key; callers then receive
		// an empty string instead of an exception.
		return "";

	}

	// Sends one request on whatever session is active at call time and blocks until the reply
	// arrives.
	private String graphRequest(String graphPath, Bundle params,
			HttpMethod httpMethod) throws SNSException, JSONException {

		Request request = new Request(Session.getActiveSession(), graphPath,
				params, httpMethod);
		Response response = Request.executeAndWait(request);
		return ResponseToString(response);
	}

	// An empty batch returns an empty list without touching the network. Otherwise responses are
	// converted in request order, and the first error response throws, dropping the results
	// already converted.
	private List<String> graphBatchRequest(RequestBatch res_batch)
			throws SNSException, JSONException {
		List<String> event_string_array = new ArrayList<String>();

		if (res_batch.isEmpty()) {
			return event_string_array;
		}
		List<Response> responses = Request.executeBatchAndWait(res_batch);

		for (int i = 0; i < responses.size(); i++) {

			String tempStr = ResponseToString(responses.get(i));
			event_string_array.add(tempStr);

		}

		return event_string_array;

	}

	// postId is used as any graph path, for example a friend id or a PHOTOS path, on the active
	// session.
	private Request getRequest(String postId, Bundle params, HttpMethod httpMethod) {
		Request request = new Request(Session.getActiveSession(), postId,
				params, httpMethod);
		return request;
	}

}
