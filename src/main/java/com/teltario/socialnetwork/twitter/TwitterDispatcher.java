/*
 * Adapts the engine interface to a Twitter client by logging each call and forwarding it to the
 * TwitterApi singleton fetched in the constructor. Parameter objects are turned into API
 * arguments: string ids are parsed to long, and numeric type codes select the API call through a
 * switch. One process-wide instance keeps the Context from the first getInstance call along with
 * the API handle. Login returns nothing itself: it starts an activity, either the SSO activity
 * (which gets the listener through a static setter), the store or a dialog. Many photo, place,
 * comment and notification methods return null or false, and the open*Activity methods only log.
 */
package com.teltario.socialnetwork.twitter;


import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.socialnetwork.TwitterEngineInterface;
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
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.twitter.ui.DialogActivity;
import com.teltario.socialnetwork.twitter.ui.TwitterSSOActivity;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TwitterDispatcher implements TwitterEngineInterface {
    /**
     * Paired with the synchronized getInstance; the instance is only assigned while the class lock
     * is held.
     */
    private static volatile TwitterDispatcher instance;
    Context context;
    TwitterApi tapi;

    private TwitterDispatcher(Context context) {
        this.context = context;
        tapi = TwitterApi.getInstance(this.context);
    }

    /**
     * The lock lets only one caller create the instance. Only the first caller's context is
     * stored, and the context passed to any later call is ignored.
     */
    public static synchronized TwitterDispatcher getInstance(
            Context context) {
        if (instance == null) {
            instance = new TwitterDispatcher(context);
        }
        return instance;
    }

    /******************************************************************
     * Library related API (SSO)
     ******************************************************************/

    @Override
    public void release() {
        LogUtils.i("Twitter", "<API> release()");
    }

    @Override
    public void login(String engineState, LoginListener listener) {
        LogUtils.i("Twitter", "<API> login()");

        // The engineState argument plays no part; the check goes straight to the API's own login
        // state.
        if (isLogin(engineState)) {
            // already logged in: reported through onLoginFail
            if (listener != null) {
                // An existing session is reported through the failure callback with fixed codes
                // and an empty message, and no new sign-in is started.
                listener.onLoginFail(1, 57604, "");
            }

        } else {
            // Three outcomes are possible. With the official app installed and enabled, SSO
            // starts. With it installed but disabled, nothing happens and the listener is never
            // called. Without it, the user is sent to the store if a Google account exists, or
            // shown a dialog otherwise. The listener is not called on the store or dialog paths.
            if (TwitterUtils.isTwitterOfficialInstalled(context)) {
                if (TwitterUtils.isTwitterOfficialEnable(context)) {
                    LogUtils.i("Twitter", "<API> start single sign on");
                    // The API is told SSO is starting before the SSO activity is launched.
                    TwitterApi.startSSO();
                    singleSignOn(listener);
                }
            } else {
                if (TwitterUtils.isExistGoogleAccount(context)) {
                    LogUtils.i("Twitter", "<API> Go to play store.");
                    TwitterUtils.triggerGooglePlay(context);
                } else {
                    Intent intent = new Intent(context, DialogActivity.class);
                    // The stored context need not be an Activity, and starting an activity from a
                    // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws an
                    // AndroidRuntimeException.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    private void singleSignOn(LoginListener listener) {
        LogUtils.i("Twitter",
                "<API> singleSignOn(LoginListener listener)");
        // The listener is stored statically before the activity is started, so the activity can
        // reach it once it runs, since an Intent cannot carry the listener object.
        TwitterSSOActivity.setLoginListener(listener);
        Intent intent = new Intent(context, TwitterSSOActivity.class);
        // setFlags replaces every flag, where the dialog path uses addFlags; on a new Intent both
        // leave only NEW_TASK set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * Not part of the engine interface; it asks the API to rebuild its signed-in state.
     */
    public void restoreSignIn() {
        tapi.restoreSignin();
    }

    @Override
    public boolean isLogin(String engineState) {
        LogUtils.i("Twitter", "<API> isLogin()");
        return tapi.isLogin();
    }

    @Override
    public void logout(String engineState) {
        LogUtils.i("Twitter", "<API> logout()");
        tapi.Logout();
    }

    @Override
    public SNSUser getMyProfile(String engineState) throws SNSException {
        LogUtils.i("Twitter", "<API> getMyProfile()");
        return tapi.getMyProfile();
    }

    @Override
    public List<SNSUser> getFriendList() throws SNSException {
        LogUtils.i("Twitter", "<API> getFriendList()");
        return tapi.getFriendsList();
    }

    /******************************************************************
     * Stream
     ******************************************************************/
    @Override
    public HashMap<String, Object> getStream(StreamParameters streamParameters)
            throws SNSException {
        LogUtils.i("Twitter", "<API> getStream()");
        HashMap<String, Object> streams = new HashMap<String, Object>();
        // Starts as an empty list, so an unknown stream type still returns a map whose "post"
        // entry is an empty list rather than null.
        List<SNSPost> t = new ArrayList<SNSPost>();
        // An SNSException from the API is rethrown; every other failure ends in the catch and
        // returns null. This covers a non-numeric id, a null id for the user stream types and a
        // null streamParameters.
        try {
            int streamTypeResult = streamParameters.getStreamType();
            // The quantity caps the query, and the since/until bounds are set only for non-empty
            // ids. For example, beginId "100" sets since to 100L, while a null or "" endId leaves
            // until at its default.
            ArticleQueryLimit limit = new ArticleQueryLimit(
                    streamParameters.getQuantity());
            if (!TextUtils.isEmpty(streamParameters.getBeginId())) {
                limit.since = Long.valueOf(streamParameters.getBeginId());
            }
            if (!TextUtils.isEmpty(streamParameters.getEndId())) {
                limit.until = Long.valueOf(streamParameters.getEndId());
            }
            String userId = streamParameters.getId();
            // Types 36, 41 and 34 make the same user-timeline call with the parsed id and the
            // limit. Type 33 uses the limit but not the id. Types 39 and 42 use neither.
            switch (streamTypeResult) {
            case 33:
                LogUtils.i("Twitter",
                        "<API-TYPE> ParameterConstants.Stream.TYPE_NEWS_FEED");
                t = tapi.getHomeTimeline(limit);
                break;
            case 36:
                LogUtils.i("Twitter",
                        "<API-TYPE> ParameterConstants.Stream.TYPE_PAGE");
                t = tapi.getUserTweet(Long.valueOf(userId), limit);
                break;
            case 39:
                LogUtils.i("Twitter",
                        "<API-TYPE> ParameterConstants.Stream.TYPE_LIKE");
                t = tapi.getFavoriteTweet();
                break;
            case 41:
                LogUtils.i("Twitter",
                        "<API-TYPE> ParameterConstants.Stream.TYPE_USER_PUBLISHED");
                t = tapi.getUserTweet(Long.valueOf(userId), limit);
                break;
            case 42:
                LogUtils.i("Twitter",
                        "<API-TYPE> ParameterConstants.Stream.TYPE_FRIENDS_LATEST_PUBLISHED");
                t = tapi.getFriendsAndMyLatestTweet();
                break;
            case 34:
                LogUtils.i("Twitter",
                        "<API-TYPE> ParameterConstants.Stream.TYPE_USER_WALL");
                t = tapi.getUserTweet(Long.valueOf(userId), limit);
                break;

            default:
                break;
            }
            // Callers read the list under the "post" key.
            streams.put("post", t);
            return streams;
        } catch (SNSException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean addStreamComments(CommentParameters commentParameters)
            throws SNSException {
        // Unlike getStream, every exception here, including an SNSException thrown by reply, is
        // caught and reported as false.
        try {
            LogUtils.i("Twitter", "<API> addStreamComments()");
            String CommentId = commentParameters.getId();
            String message = commentParameters.getMessage();
            // The id is the tweet being replied to. For example, "123" becomes reply(message,
            // 123L), while "abc" throws NumberFormatException and the method returns false.
            return tapi.reply(message, Long.valueOf(CommentId));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public List<SNSComment> getStreamComments(
            CommentParameters commentparameters) throws SNSException {
        // Returns null without calling the API, so callers must handle a null list.
        return null;
    }

    @Override
    public boolean likeStream(LikeParameters likeParameters)
            throws SNSException {
        try {
            LogUtils.i("Twitter", "<API> likeStream()");
            String id = likeParameters.getId();
            // true adds the tweet as a favorite, false removes it, and both take the tweet id
            // parsed to long. A missing or non-numeric id ends in false.
            if (likeParameters.getIsLike()) {
                return tapi.addFavorite(Long.valueOf(id));
            } else {
                return tapi.removeFavorite(Long.valueOf(id));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*****************************
     *** Post ***
     *****************************/
    @Override
    public String post(PostParameters postParameters) throws SNSException {
        // No catch here, so an SNSException from the API reaches the caller, and a null
        // postParameters throws NullPointerException.
        LogUtils.i("Twitter", "<API> post()");
        String message = postParameters.getMessage();
        return tapi.Tweet(message);
    }

    @Override
    public String postPicture(PostParameters postParameters)
            throws SNSException {
        LogUtils.i("Twitter", "<API> postPicture()");
        String message = postParameters.getMessage();
        String localPictureUrl = postParameters.getLocalPictureUrl();
        // The API takes the local file path first and the message second, the reverse of how the
        // parameters are read.
        return tapi.UploadPicture(localPictureUrl, message);
    }

    @Override
    public List<SNSComment> getPhotoComments(CommentParameters commParameters)
            throws SNSException {
        return null;
    }

    @Override
    public boolean addPhotoComments(CommentParameters commParameters)
            throws SNSException {
        return false;
    }

    @Override
    public HashMap<String, Object> getNotifications() throws SNSException {
        LogUtils.i("Twitter", "<API> getNotifications()");
        // The mentions map is returned as the API builds it, with no changes.
        return tapi.getUserMentions();
    }

    @Override
    public boolean readNotification(NotificationParameters notiParameters)
            throws SNSException {
        return false;
    }

    /*****************************
     *** Photo ***
     *****************************/
    @Override
    public List<? extends SNSAlbum> getAlbums(PhotoParameters photoParameters)
            throws SNSException {
        return null;
    }

    @Override
    public SNSMedia getPhoto(PhotoParameters photoParameters)
            throws SNSException {
        return null;
    }

    @Override
    public List<SNSMedia> getPhotos(PhotoParameters photoParameters)
            throws SNSException {
        return null;
    }

    @Override
    public List<SNSUser> getUserList(UserParameters pParameters)
            throws SNSException {
        LogUtils.i("Twitter", "<API> getUserList()");
        // Only source 53 maps to an API call, and any other source returns null. A null
        // pParameters throws NullPointerException because there is no catch.
        switch (pParameters.getUserListSource()) {
        case 53:
            LogUtils.i("Twitter",
                    "<API-TYPE> ParameterConstants.UserListSource.SOURCE_FOLLOWING_AND_FOLLOWER");
            return tapi.getFollowersList();
        default:
            return null;
        }
    }

    @Override
    public List<SNSPhotoTag> getPhotoTags(PhotoParameters commParameters)
            throws SNSException {
        return null;
    }

    @Override
    public boolean likePhotos(LikeParameters likeParameters) throws SNSException {
        return false;
    }

    @Override
    public boolean likeComments(LikeParameters likeParameters)
            throws SNSException {
        return false;
    }

    @Override
    public String checkin(CheckinParameters checkInParms) throws SNSException {
        // Check-ins are not sent to the API, and null is returned.
        return null;
    }

    @Override
    public List<SNSPlace> nearPlace(PlaceParameters placeParameters)
            throws SNSException {
        // Returns null without any lookup.
        return null;
    }

    @Override
    public void openPostActivity(PostParameters parms) {
        // Only logs; no activity is started.
        LogUtils.i("Twitter", "<API> openPostActivity()");
    }

    @Override
    public void openEventActivity(EventParameters eventParameters) {
        // Only logs; no activity is started.
        LogUtils.i("Twitter", "<API> openEventActivity()");
    }

    @Override
    public void openAlbumActivity(AlbumParameters albumParameters) {
        // Only logs; no activity is started.
        LogUtils.i("Twitter", "<API> openAlbumActivity()");
    }

    @Override
    public void openProfileActivity(UserParameters userParameters) {
        // Only logs; no activity is started.
        LogUtils.i("Twitter", "<API> openProfileActivity()");
    }

}
