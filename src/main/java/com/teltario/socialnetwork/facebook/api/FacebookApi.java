/*
 * Process-wide singleton that points the Facebook SDK at the configured domain and keeps its
 * active Session, recording login data in shared preferences. Construction sets the domain and
 * then restores or creates the session. createSessionTokenFromWeb turns a web-login bundle into a
 * token, stores its expiry and then opens it through bulidSession. The cached UserId starts as
 * "LOGOUT". It is replaced only when a cached token is loaded, using the stored id, or by the "me"
 * request in checkPermissionAndGetUserInfo. The FQL prefixes and batch sizes are constant instance
 * settings.
 */
package com.teltario.socialnetwork.facebook.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.paser.JacksonParser;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.ServerSettings;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdkAccess;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class FacebookApi {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile FacebookApi mInstance = null;
    final int batch = 100;
    final int limit = 100;
    final int photo_batch_size = 800;
    final int user_batch_size = 200;
    final int comment_batch_size = 1000;
    final int max_photo_size = 10000;

    /**
     * Most FQL prefixes end with "WHERE ", so the condition is appended, for example userFql +
     * "uid = me()". friendlistFql is already a complete query.
     */
    final String placeFql = "SELECT name, page_id, latitude, longitude,"
            + "checkin_count,display_subtext FROM place WHERE ";
    final String streamFql = "SELECT post_id, created_time, message, likes, comment_info, attachment, place, tagged_ids, actor_id ,target_id, source_id FROM stream WHERE ";
    final String userFql = "SELECT uid, name, pic_big, birthday, birthday_date, pic_cover.source, relationship_status, " +
    		"significant_other_id, sex, email, hometown_location, current_location, about_me, interests, activities FROM user WHERE ";
    final String profileFql = "SELECT id, name, pic_crop.uri FROM profile WHERE ";
    final String albumFql = "SELECT aid, cover_pid, name, created , modified, description, link, owner, photo_count FROM album WHERE ";
    final String photoFql = "SELECT pid, aid, object_id, src_big, src_big_width, src_big_height, created, modified, caption, owner, comment_info, like_info FROM photo WHERE ";
    final String phototagFql = "SELECT pid, subject, text, xcoord, ycoord, object_id FROM photo_tag WHERE ";
    final String notificationFql = "SELECT notification_id, sender_id, recipient_id, created_time, updated_time, title_html, title_text, body_html, body_text, is_unread, object_id, href FROM notification WHERE ";
    final String pageFql = "SELECT name, page_id, pic, description, categories, fan_count FROM page WHERE ";

    /**
     * This one already filters on size and ends with "AND ", so appended text becomes a second
     * condition.
     */
    final String photoSrcFql = "SELECT src, photo_id FROM photo_src WHERE size = '320X320' AND ";
    final String friendlistFql = "SELECT uid2 FROM friend where uid1 = me()";
    final String likeFql = "SELECT user_id FROM like WHERE ";
    final String commentFql = "SELECT id, time, text, likes, user_likes, fromid FROM comment WHERE ";
    /**
     * This query is complete with a %s inside IN (...). It is filled with String.format and a
     * comma-separated id list, not by appending.
     */
    final String pageFql2 = "SELECT about, bio, booking_agent, budget_recs, categories, checkins, culinary_team, current_location, general_manager,location, "
            + "name, page_id, page_url, price_range, fan_count, features, food_styles, general_info, hours, phone, pic_cover.source, pic_large, payment_options, "
            + "restaurant_services, restaurant_specialties, type, website, description FROM page WHERE page_id IN (%s)";
    final String videoFql0 = "SELECT album_id,  created_time, description, length, owner, src_hq, thumbnail_link, title, updated_time, vid FROM video WHERE ";

    JacksonParser mainJsonParser = new JacksonParser();
    /**
     * A Handler built with no looper argument binds to the constructing thread's looper. The first
     * getInstance call must therefore come from a thread that has a looper, or construction
     * throws.
     */
    Handler mHandler = new Handler();
    /**
     * "LOGOUT" stands for no known user until a stored or fetched id replaces it.
     */
    String UserId = "LOGOUT";
    /**
     * Only the context from the first getInstance call is kept; contexts passed to later calls are
     * ignored.
     */
    Context mContext;

    /**
     * The unsynchronized check skips locking once the instance exists. The second check inside the
     * lock stops two racing threads from each building an instance.
     */
    public static FacebookApi getInstance(Context context) {
        if (mInstance == null) {
            synchronized (FacebookApi.class) {
                if (mInstance == null) {
                    mInstance = new FacebookApi(context);
                }
            }
        }
        return mInstance;

    }

    public String getUserId() {
        return UserId;
    }

    private FacebookApi(Context context) {
        mContext = context;
        // The domain is set before createSession, so the SDK has it before any session is restored
        // or built.
        Settings.setFacebookDomain(ServerSettings.getFacebookDomain());
        createSession();
    }

    /**
     * Builds a token from the web-login result bundle, carrying every scope in PERMISSIONS_ALL.
     * Its expiry is stored before the session is opened.
     */
    public void createSessionTokenFromWeb(Bundle data) {
        LogUtils.d("Facebook", "createSessionTokenFromWeb");

        AccessToken token = FacebookSdkAccess.createFromWebBundle(Arrays.asList(FacebookEngineInfo.PERMISSIONS_ALL), data,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB);

        LogUtils.d("Facebook", "Service get token, expired = " + token.getExpires());

        storeExpire(token.getExpires());

        bulidSession(token);

    }

    /**
     * Stores the expiry as decimal milliseconds since the epoch under the
     * "com.facebook.auth.login" key. For example, a Date at 1,000,000 ms is stored as "1000000".
     */
    private void storeExpire(Date date) {
        long dateTime = date.getTime();
        SharedPrefUtils.AUTH_DATA.storeExpire(mContext, "com.facebook.auth.login", String.valueOf(dateTime));
    }

    /**
     * Opens the token as the active session through the SDK helper. The status callback only logs
     * state changes.
     */
    public void bulidSession(AccessToken token) {
        LogUtils.d("Facebook", "bulidSession");

        FacebookSdkAccess.openActiveSessionWithAccessToken(mContext, token, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                LogUtils.d("Facebook", "state.toString(): " + state.toString());

            }
        }, FacebookUtils.getAppID());
        // Logs only whether a token is present, never the token itself.
        LogUtils.d("Facebook",
                "session.getAccessToken() is " + (TextUtils.isEmpty(Session.getActiveSession().getAccessToken()) ? "empty." : "exist."));

    }

    /**
     * Keeps an active session that is not closed. Otherwise it builds a new one for the app ID,
     * and the SDK may load a cached token into it.
     */
    private void createSession() {
        Session session = Session.getActiveSession();

        if (null == session || session.getState().isClosed()) {
            session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID()).build();

            // CREATED_TOKEN_LOADED means a saved token was found, so the session is opened for
            // read with no extra request and the stored user id is restored. Without a cached
            // token the session stays unopened and UserId keeps its value.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(null);
                UserId = SharedPrefUtils.AUTH_DATA.getUserID(mContext, "com.facebook.auth.login");
            }
            // The new session becomes active whether or not it was opened, so later
            // Session.getActiveSession calls see it.
            Session.setActiveSession(session);
        }

    }

    @Deprecated
    public String checkPermissionAndGetUserInfo() {
        String returnVal = "LOGIN_FAIL";
        try {
            Session session = Session.getActiveSession();
            Request request = new Request(session, "me", null, HttpMethod.GET);
            Response response = request.executeAndWait();
            FacebookRequestError error = response.getError();

            if (error == null) {
                JSONObject object = response.getGraphObject().getInnerJSONObject();
                UserId = object.getString("id");
                String userAccount = object.getString("email");

                // The id and expiry are stored before the permission check, so they persist even
                // when the method returns "PERMISSION_DENY".
                SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login", UserId);
                SharedPrefUtils.AUTH_DATA.storeExpire(mContext, "com.facebook.auth.login", String.valueOf(session
                        .getExpirationDate().getTime()));

                if (!FacebookUtils.AreAllPermissionsAgreed())
                    return "PERMISSION_DENY";

                returnVal = userAccount;
            } else {
                String errorType = error.getErrorType();
                // Errors that need the session reopened return the error type; every other
                // category returns the error message.
                if (error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                    returnVal = errorType;
                } else {
                    returnVal = error.getErrorMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnVal;

    }

}
