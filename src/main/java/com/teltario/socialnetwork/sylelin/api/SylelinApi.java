/*
 * Sends requests to the Sylelin server over HttpURLConnection and turns the JSON answers into
 * SNSUser, SNSPost and SNSComment objects. Each public method builds a parameter map and passes it
 * to call, which sends a query-string GET, or to upload, which sends a raw POST body. Both first
 * check isLogin, which reloads the token and secret from stored auth data when the token is empty.
 * read then maps 401 and 403 to UNAUTHORIZATION and other codes of 400 and up to UNKNOW_ERROR. The
 * one shared instance holds the credentials and the current user id.
 */
package com.teltario.socialnetwork.sylelin.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.sylelin.data.Reply;
import com.teltario.socialnetwork.sylelin.data.Sylelin;
import com.teltario.socialnetwork.sylelin.data.SylelinNotification;
import com.teltario.socialnetwork.sylelin.data.SylelinUser;
import com.teltario.socialnetwork.sylelin.paser.JsonParser;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.ServerSettings;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Client of the Sylelin API (a Plurk-style JSON API under /APP/...). Calls are signed with the
 * token and secret the Sylelin app handed over at sign-in (stored in AUTH_DATA under
 * "com.teltario.zenui.account.sylelin"). The server is the one the setting names.
 */
public class SylelinApi {
    private static final String TAG = "SylelinApi";
    /**
     * Key the sign-in activity stores the credentials under. restoreSignin, Logout and that
     * activity must all use this same string.
     */
    private static final String ACCOUNT_TYPE = "com.teltario.zenui.account.sylelin";

    /**
     * Created by the first getInstance call and reused after that. Only getInstance writes it, and
     * it holds the class lock while doing so.
     */
    private static SylelinApi sInstance;

    /**
     * Holds the application context whenever one is available, so the shared instance does not
     * keep an activity alive.
     */
    private Context mContext;
    private final JsonParser mParser = new JsonParser();
    /**
     * Empty until restoreSignin runs, which isLogin triggers lazily. Logout sets them back to
     * null.
     */
    private String mToken;
    private String mSecret;
    /**
     * Loaded from stored data by restoreSignin and replaced by the id the server returns in
     * getMyProfile. It is sent as user_id for the friends and fans lists and is also passed to the
     * post parser.
     */
    private String mUserId;

    private SylelinApi(Context context) {
        setContext(context);
    }

    private void setContext(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The one client; the sign-in it restores is the one stored for the given context. */
    public static synchronized SylelinApi getInstance(Context context) {
        // Later calls keep the same instance and its credentials but switch to the newer context.
        if (sInstance == null) {
            sInstance = new SylelinApi(context);
        } else {
            sInstance.setContext(context);
        }
        return sInstance;
    }

    /** Reads the stored credentials again (after a sign-in or at start). */
    public void restoreSignin() {
        // The stored array holds the token at index 0 and the secret at index 1.
        String[] authData = SharedPrefUtils.AUTH_DATA.getAuthData(mContext, ACCOUNT_TYPE);
        mToken = authData[0];
        mSecret = authData[1];
        mUserId = SharedPrefUtils.AUTH_DATA.getUserID(mContext, ACCOUNT_TYPE);
    }

    public boolean isLogin() {
        // Only an empty token causes a reload. A stored token with an empty secret is not reloaded
        // and still reports false.
        if (TextUtils.isEmpty(mToken)) {
            restoreSignin();
        }
        return !TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mSecret);
    }

    public void Logout() {
        mToken = null;
        mSecret = null;
        mUserId = null;
        // Clearing the stored data as well means the next isLogin cannot bring the old sign-in
        // back.
        SharedPrefUtils.AUTH_DATA.clearAuthData(mContext, ACCOUNT_TYPE);
    }

    public SNSUser getMyProfile() throws SNSException {
        try {
            SylelinUser user = mParser.getUserInfo(call("/APP/Profile/getOwnProfile", null));
            if (user != null) {
                // Keeps the id the server reports, so later friends and fans queries send it.
                mUserId = user.getUserId();
                // 2: the signed-in user's own profile.
                user.setMyRelation(2);
            }
            return user;
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public List<SNSPost> getPlurks(long until, int quantity) throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        // Values of zero or less are left out of the query. For example, getPlurks(0, 20) sends
        // only limit=20.
        if (until > 0) {
            params.put("offset", String.valueOf(until));
        }
        if (quantity > 0) {
            params.put("limit", String.valueOf(quantity));
        }
        // The same quantity is also passed to the parser as its maximum. The favorite, friends and
        // unread calls pass -1 instead.
        return toPosts(call("/APP/Timeline/getPlurks", params), quantity, false);
    }

    public List<SNSPost> getUserProfileAndSylelin(String userId, int quantity) throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        return toPosts(call("/APP/Profile/getPublicProfile", params), quantity, true);
    }

    public List<SNSPost> getFavoritePlurks() throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filter", "favorite");
        return toPosts(call("/APP/Timeline/getPlurks", params), -1, false);
    }

    public List<SNSPost> getFriendsPublishedSylelin() throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filter", "only_friends");
        return toPosts(call("/APP/Timeline/getPlurks", params), -1, false);
    }

    public String sylelinAdd(String message) throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", message);
        // The qualifier ':' is sent with every new post and every reply.
        params.put("qualifier", ":");
        try {
            // The new post's id is read from sylelin_id and turned into a string whatever its JSON
            // type. A missing key throws JSONException, which becomes UNKNOW_ERROR.
            return String.valueOf(new JSONObject(call("/APP/Timeline/plurkAdd", params)).get("sylelin_id"));
        } catch (JSONException e) {
            throw error(e);
        }
    }

    /** Uploads the picture, then posts the message with the picture's address. */
    public String uploadPicture(String message, String picturePath) throws SNSException {
        try {
            // Makes two requests, and no post is made if the upload fails. The upload answer's
            // full field comes first in the post, followed by a space and the message, or it is
            // posted alone when the message is empty.
            String full = new JSONObject(upload("/APP/Timeline/uploadPicture", picturePath)).getString("full");
            return sylelinAdd(TextUtils.isEmpty(message) ? full : full + " " + message);
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public HashMap<String, Object> getNotifications() throws SNSException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        List<SylelinNotification> notifications = new ArrayList<SylelinNotification>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filter", "unread");
        // Each unread post is cast to Sylelin, so the parser must return that type here.
        for (SNSPost post : toPosts(call("/APP/Timeline/getUnreadPlurks", params), -1, false)) {
            notifications.add(new SylelinNotification((Sylelin) post));
        }
        // Callers read the list under the key notification.
        map.put("notification", notifications);
        return map;
    }

    public List<SNSUser> getFriendsList() throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        // The id is taken before call runs isLogin. On a fresh instance it can still be null here,
        // and call then leaves user_id out of the query.
        params.put("user_id", mUserId);
        try {
            return users(call("/APP/FriendsFans/getFriendsByOffset", params), 1);
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public List<SNSUser> getFollowingAndFansList() throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", mUserId);
        try {
            List<SNSUser> users = new ArrayList<SNSUser>();
            // Following users are tagged with relation 6 and fans with 7, while getFriendsList
            // uses 1. Both answers are appended in that order and duplicates are kept.
            users.addAll(users(call("/APP/FriendsFans/getFollowingByOffset", params), 6));
            users.addAll(users(call("/APP/FriendsFans/getFansByOffset", params), 7));
            return users;
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public List<SNSComment> getResponsesByOffset(String plurkId, int expectedCount, int offset) throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sylelin_id", plurkId);
        params.put("from_response", String.valueOf(offset));
        try {
            List<SNSComment> comments = new ArrayList<SNSComment>();
            for (Reply reply : mParser.getReplyList(call("/APP/Responses/get", params))) {
                // Stops once expectedCount replies have been kept, and a value of zero or less
                // keeps them all. Each kept reply gets the post id as its source.
                if (expectedCount > 0 && comments.size() >= expectedCount) {
                    break;
                }
                reply.setSourceId(plurkId);
                comments.add(reply);
            }
            return comments;
        } catch (JSONException e) {
            throw error(e);
        } catch (ParseException e) {
            throw error(e);
        }
    }

    /** Returns 0 when the reply is stored, as SylelinDispatcher reads it. */
    public int addReply(String plurkId, String message) throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sylelin_id", plurkId);
        params.put("content", message);
        params.put("qualifier", ":");
        try {
            // Any answer that carries an id counts as stored and returns 0. Any other answer
            // returns -1.
            return new JSONObject(call("/APP/Responses/responseAdd", params)).has("id") ? 0 : -1;
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public boolean addFavoritePlurks(String id) throws SNSException {
        // The single-id actions below all wrap the id as a JSON array, so id 42 is sent as
        // ids=[42].
        return success("/APP/Timeline/favoritePlurks", "ids", "[" + id + "]");
    }

    public boolean removeFavoritePlurks(String id) throws SNSException {
        return success("/APP/Timeline/unfavoritePlurks", "ids", "[" + id + "]");
    }

    public boolean mute(String id) throws SNSException {
        return success("/APP/Timeline/mutePlurks", "ids", "[" + id + "]");
    }

    public boolean unmute(String id) throws SNSException {
        return success("/APP/Timeline/unmutePlurks", "ids", "[" + id + "]");
    }

    public boolean replurk(String id) throws SNSException {
        return success("/APP/Timeline/replurk", "ids", "[" + id + "]");
    }

    public boolean unreplurk(String id) throws SNSException {
        return success("/APP/Timeline/unreplurk", "ids", "[" + id + "]");
    }

    public boolean markAsRead(String id) throws SNSException {
        return success("/APP/Timeline/markAsRead", "ids", "[" + id + "]");
    }

    private boolean success(String path, String key, String value) throws SNSException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        try {
            // Returns true only when success_text is exactly ok. optString gives an empty string
            // for a missing key, so that case returns false instead of throwing.
            return "ok".equals(new JSONObject(call(path, params)).optString("success_text"));
        } catch (JSONException e) {
            throw error(e);
        }
    }

    private List<SNSUser> users(String response, int relation) throws JSONException {
        // Copies the parser's list into a list of SNSUser, then gives every user the same
        // relation.
        List<SNSUser> users = new ArrayList<SNSUser>(mParser.getUserListFromFriendList(response));
        for (SNSUser user : users) {
            user.setMyRelation(relation);
        }
        return users;
    }

    private List<SNSPost> toPosts(String response, int max, boolean isProfileUser) throws SNSException {
        try {
            return new ArrayList<SNSPost>(mParser.getSylelinList(response, mUserId, max, isProfileUser));
        } catch (JSONException e) {
            throw error(e);
        } catch (ParseException e) {
            throw error(e);
        }
    }

    private SNSException error(Exception e) {
        // Logs the cause and returns the exception without throwing it, so callers write throw
        // error(e).
        LogUtils.e(TAG, "Sylelin response can't be read: " + e);
        return new SNSException(ERROR_CODE.UNKNOW_ERROR, e.toString());
    }

    private String call(String path, HashMap<String, String> params) throws SNSException {
        // Checked before the URL is built, so no request is sent without a token.
        if (!isLogin()) {
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, "Not signed in to Sylelin");
        }
        Uri.Builder builder = Uri.parse(ServerSettings.getSylelinBase() + path).buildUpon();
        // Token and secret go into the query string of every request, ahead of the caller's
        // parameters.
        builder.appendQueryParameter("oauth_token", mToken);
        builder.appendQueryParameter("oauth_token_secret", mSecret);
        if (params != null) {
            for (String key : params.keySet()) {
                // Null values are skipped instead of being sent as empty parameters.
                if (params.get(key) != null) {
                    builder.appendQueryParameter(key, params.get(key));
                }
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            // Connecting and reading each time out after ten seconds. The timeout surfaces as an
            // IOException, which becomes UNKNOW_ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            return read(connection);
        } catch (IOException e) {
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.toString());
        } finally {
            // Runs in every outcome, including when read throws an SNSException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String upload(String path, String filePath) throws SNSException {
        if (!isLogin()) {
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, "Not signed in to Sylelin");
        }
        Uri uri = Uri.parse(ServerSettings.getSylelinBase() + path).buildUpon()
                .appendQueryParameter("oauth_token", mToken)
                .appendQueryParameter("oauth_token_secret", mSecret).build();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The file is sent as the raw POST body, not as a multipart form.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(new File(filePath));
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies the file in 8 KB chunks, and the finally block closes the file even if a
                // write fails.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Closing the stream ends the body, and the response is read only after that.
            out.close();
            return read(connection);
        } catch (IOException e) {
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String read(HttpURLConnection connection) throws IOException, SNSException {
        int code = connection.getResponseCode();
        // A refused token is reported as UNAUTHORIZATION without reading the body, so callers can
        // tell it apart from other failures.
        if (code == 401 || code == 403) {
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, "Sylelin refused the token (" + code + ")");
        }
        // For codes of 400 and up the body comes from the error stream, which can be null. That
        // stream is drained before the error is thrown.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        if (code >= 400) {
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, "Sylelin answered " + code);
        }
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
