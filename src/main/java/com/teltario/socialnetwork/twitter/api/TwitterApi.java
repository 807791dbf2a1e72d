/*
 * Wraps a single twitter4j client, shared by the whole process, that runs the OAuth login flow and
 * then reads and writes tweets, favorites, mentions, friends and followers for the signed-in
 * account. Stored credentials live in SharedPrefUtils under the account key. The constructor and
 * finishSSO rebuild the shared client from those credentials. getAuthUrl replaces the client with
 * one that holds only the consumer key and keeps a request token, which getTokenAndVerifier then
 * exchanges, so those two must run in that order on this instance. Data methods wrap results in
 * TwitterTweet, TwitterUser or TwitterNotification, return null or false on failure when nothing
 * was gathered, and raise SNSException only through handleErrorMessage.
 */
package com.teltario.socialnetwork.twitter.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.twitter.data.TwitterNotification;
import com.teltario.socialnetwork.twitter.data.TwitterTweet;
import com.teltario.socialnetwork.twitter.data.TwitterUser;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterApi implements OAuthAPI {
    /**
     * Read twice around the lock (double-checked locking); volatile makes a thread that skips the
     * lock see a fully constructed object.
     */
    private static volatile TwitterApi instance;
    /**
     * Set by startSSO and cleared by finishSSO and Logout; static, so it is shared across the
     * process rather than per instance.
     */
    private static boolean isLoginProcessing = false;

    /**
     * The Context from the first call is kept for the life of the singleton; later calls ignore
     * their argument. The inner null check stops two threads that both saw null from building two
     * instances.
     */
    public static TwitterApi getInstance(Context context) {
        if (instance == null) {
            synchronized (TwitterApi.class) {
                if (instance == null) {
                    instance = new TwitterApi(context);
                }
            }
        }
        return instance;
    }

    final String Access_Token = "YOUR_ACCESS_TOKEN";
    final String Access_Token_Secret = "YOUR_ACCESS_TOKEN_SECRET";

    /**
     * Restoring at construction lets an account that signed in earlier be used without a new
     * login.
     */
    private TwitterApi(Context context) {
        mContext = context;
        restoreSignin();
    }

    /**
     * Null until a session is restored or getAuthUrl runs. Methods that don't test it hit a
     * NullPointerException, which lands in their generic catch and yields null or false.
     */
    Twitter twitter;
    Context mContext;
    /**
     * Set by getAuthUrl and consumed by getTokenAndVerifier; it has to come from the same client
     * that later makes the exchange.
     */
    RequestToken requestToken;

    /**
     * The client gets both the app consumer key and secret (via getConfiguration) and the user's
     * access token, so it can sign user requests.
     */
    private void restoreSignIn(String token, String secret) {
        AccessToken AT = new AccessToken(token, secret);
        Configuration conf = getConfiguration(token, secret);
        twitter = new TwitterFactory(conf).getInstance(AT);
    }

    public void restoreSignin() {
        // Index 0 is used as the token and index 1 as the secret.
        String[] tmpArray = SharedPrefUtils.AUTH_DATA.getAuthData(mContext, "com.teltario.zenui.account.twitter");
        // Both parts must be non-empty; otherwise the current client is left as it is, which may
        // still be null.
        if (!TextUtils.isEmpty(tmpArray[0]) && !TextUtils.isEmpty(tmpArray[1])) {
            restoreSignIn(tmpArray[0], tmpArray[1]);
        }
    }

    /**
     * Only sets the in-progress flag; finishSSO clears it after reloading the credentials.
     */
    public static void startSSO() {
        isLoginProcessing = true;
    }

    /**
     * Reads credentials back from SharedPrefUtils, so a new login takes effect here only once its
     * token and secret have been stored there.
     */
    public void finishSSO() {
        restoreSignin();
        isLoginProcessing = false;
    }

    private Configuration getConfiguration(String accessToken, String accessTokenSecret) {
        Configuration conf = new ConfigurationBuilder()
                .setOAuthAccessToken(accessToken)
                .setOAuthAccessTokenSecret(accessTokenSecret)
                .setOAuthConsumerKey(TwitterUtils.getAppKey())
                .setOAuthConsumerSecret(TwitterUtils.getAppSecret())
                .build();
        return conf;
    }

    @Override
    public Bundle getAuthUrl() {
        Bundle b = new Bundle();
        // Discards any signed-in client in favour of one holding only consumer credentials. Data
        // methods called after this run without the user's token until restoreSignin rebuilds the
        // client.
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TwitterUtils.getAppKey(), TwitterUtils.getAppSecret());
        try {
            requestToken = twitter.getOAuthRequestToken();
            // The bundle holds either AUTH_URL on success or AUTH_FAIL with the exception message,
            // never both, so callers branch on which key is present.
            b.putString("AUTH_URL", requestToken.getAuthenticationURL());
        } catch (TwitterException e) {
            e.printStackTrace();
            b.putString("AUTH_FAIL", e.getMessage());
        }
        return b;
    }

    @Override
    public Bundle getTokenAndVerifier(Uri intent) {
        Bundle resultData = new Bundle();
        // The verifier comes from the callback Uri's query; if the parameter is missing, null is
        // passed to the exchange below.
        String verifier = intent.getQueryParameter("oauth_verifier");
        try {
            // Exchanges the request token kept by getAuthUrl for the user's access token.
            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
            String id = Long.toString(twitter.getId());
            String name = twitter.getScreenName();
            resultData.putString(
                    "com.teltario.socialnetwork.data.USER_ID",
                    id);
            resultData.putString(
                    "com.teltario.socialnetwork.data.USER_NAME",
                    name);
            resultData.putString(
                    "com.teltario.socialnetwork.data.TOKEN_SECRET",
                    accessToken.getTokenSecret());
            resultData.putString(
                    "com.teltario.socialnetwork.data.ACCESS_TOKEN",
                    accessToken.getToken());

            // An empty token or secret is only logged; no LOGIN_FAIL is added, so callers must
            // still check the values before storing them.
            if (TextUtils.isEmpty(resultData.getString("com.teltario.socialnetwork.data.TOKEN_SECRET")) || TextUtils.isEmpty(resultData.getString("com.teltario.socialnetwork.data.ACCESS_TOKEN"))) {
                LogUtils.d("Twitter", "Twitter secret or token is null.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Every put happens after the network calls, so a failed exchange returns a bundle
            // holding only LOGIN_FAIL.
            resultData.putString("LOGIN_FAIL", e.getMessage());
        }
        return resultData;
    }

    /**
     * Drops the client (twitter4j 4 has no shutdown; the client holds no connection), then removes the stored credentials and cookies, so isLogin reports
     * false afterwards.
     */
    public void Logout() {
        // After this, isLogin returns false because it reads only the cleared preferences; the
        // data methods fail until a new login restores a client.
        isLoginProcessing = false;
        twitter = null;
        SharedPrefUtils.AUTH_DATA.clearAuthData(mContext, "com.teltario.zenui.account.twitter");
        clearCookies();
    }

    @Override
    public void clearCookies() {
        // Clears the API host, the parent domain and both scheme forms of the authorize URL, so a
        // later login page starts without cookies left from earlier sessions.
        CookieUtils.clearCookiesForDomain(mContext, "api.twitter.com");
        CookieUtils.clearCookiesForDomain(mContext, ".twitter.com");
        CookieUtils.clearCookiesForDomain(mContext, "http://api.twitter.com/oauth/authorize");
        CookieUtils.clearCookiesForDomain(mContext, "https://api.twitter.com/oauth/authorize");
    }

    /**
     * Login state depends only on stored credentials, not on whether a client exists; both token
     * and secret must be non-empty.
     */
    public boolean isLogin() {
        if (!SharedPrefUtils.AUTH_DATA.getToken(mContext, "com.teltario.zenui.account.twitter").isEmpty() && !SharedPrefUtils.AUTH_DATA.getSecret(mContext, "com.teltario.zenui.account.twitter").isEmpty())
            return true;
        else {
            return false;
        }
    }

    private String getUserId(){
        return SharedPrefUtils.AUTH_DATA.getUserID(mContext, "com.teltario.zenui.account.twitter");
    }

    private String getUserScreenName(){
        return SharedPrefUtils.AUTH_DATA.getName(mContext, "com.teltario.zenui.account.twitter");
    }

    /**
     * Starts from the stored id and screen name, so a failed lookup still returns a minimal
     * profile; a successful lookup replaces that object entirely. A non-numeric stored id throws
     * NumberFormatException, which is caught and leaves the minimal profile.
     */
    public SNSUser getMyProfile() throws SNSException {
        SNSUser user = new TwitterUser();
        String uid = getUserId();
        user.setUserId(uid);
        user.setUserName(getUserScreenName());
        try {
            long[] userIds = {Long.parseLong(uid)};
            ResponseList<User> users = twitter.lookupUsers(userIds);
            if (users != null && users.size() > 0) {
                user = new TwitterUser(users.get(0));
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Applied on both paths. The relation codes used in this class are 2 for self, 1 for
        // friends and 7 for followers.
        user.setMyRelation(2);
        return user;
    }

    public List<SNSPost> getUserTweet(long id, ArticleQueryLimit limit) throws SNSException {
        Paging paging = new Paging();
        // Long.MIN_VALUE and Long.MAX_VALUE mean no bound, and non-positive values also skip the
        // bound; a quantity of 0 or less leaves the server's default count.
        if (limit.since != Long.MIN_VALUE && limit.since > 0) {
            paging.setSinceId(limit.since);
        }
        if (limit.until != Long.MAX_VALUE && limit.until > 0) {
            paging.setMaxId(limit.until);
        }
        if (limit.quantity > 0) {
            paging.setCount(limit.quantity);
        }
        List<SNSPost> mAllTweet = new ArrayList<>();
        try {
            ResponseList<Status> timeline = twitter.getUserTimeline(id, paging);
            if (timeline != null && !timeline.isEmpty()) {
                for (Status status : timeline) {
                    TwitterTweet tt = new TwitterTweet(status);
                    mAllTweet.add(tt);
                }
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            // Returns null when nothing was gathered, otherwise whatever was added before the
            // failure.
            if(mAllTweet.size() == 0){
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mAllTweet.size() == 0) {
                return null;
            }
        }
        return mAllTweet;
    }

    public List<SNSPost> getFriendsAndMyLatestTweet() throws SNSException {
        String id = getUserId();
        List<SNSPost> mAllTweet = new ArrayList<>();
        try {
            // Cursor -1 requests the first page of friend ids, and only that page is used.
            IDs ids = twitter.getFriendsIDs(Long.parseLong(id), -1);
            int totalFriends = ids.getIDs().length;
            if(totalFriends == 0){
                return new ArrayList<SNSPost>();
            }

            // Users are looked up in batches of at most 100 ids
            int start = 0;
            // Users are looked up in chunks of up to 100 ids. Example: 250 ids gives ceil(2.5) = 3
            // rounds covering [0,100), [100,200) and [200,250); end is clamped to the total on the
            // last round.
            for (int i = 1; i <= Math.ceil(totalFriends / 100.0); i++) {
                int end = i * 100 >= totalFriends ? totalFriends : i * 100;
                long[] ArrayIds = Arrays.copyOfRange(ids.getIDs(), start, end);
                ResponseList<User> users = twitter.lookupUsers(ArrayIds);
                if (users != null && !users.isEmpty()) {
                    for (User user : users) {
                        // Each friend contributes only their latest status, paired with the user
                        // object, so the result holds at most one post per looked-up friend.
                        Status s = user.getStatus();
                        TwitterTweet tt = new TwitterTweet(s, user);
                        mAllTweet.add(tt);
                    }
                }
                // The next chunk starts where this one ended, so chunks neither overlap nor skip
                // ids.
                start = end;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (mAllTweet.size() == 0) {
                return null;
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (mAllTweet.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mAllTweet.size() == 0) {
                return null;
            }
        }
        return mAllTweet;
    }

    public List<SNSPost> getFavoriteTweet() throws SNSException {
        List<SNSPost> baseTweetList = new ArrayList<>();
        try {
            // The no-argument form returns the authenticating user's favorites, one page at the
            // server's default size.
            ResponseList<Status> favorList = twitter.getFavorites();
            if (favorList != null && !favorList.isEmpty()) {
                for (Status status : favorList) {
                    TwitterTweet tt = new TwitterTweet(status);
                    baseTweetList.add(tt);
                }
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if(baseTweetList.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (baseTweetList.size() == 0) {
                return null;
            }
        }
        return baseTweetList;
    }

    /**
     * Returns the new tweet's id as a string, or null on any failure.
     */
    public String Tweet(String string) throws SNSException {
        try {
            Status status = twitter.updateStatus(string);
            return String.valueOf(status.getId());
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean reply(String string, long id) throws SNSException {
        try {
            StatusUpdate reply = new StatusUpdate(string);
            // Links the new status to the tweet with this id; the result carries no id, only true
            // once the update succeeded.
            reply.setInReplyToStatusId(id);
            twitter.updateStatus(reply);
            return true;
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean addFavorite(long id) throws SNSException {
        try {
            twitter.createFavorite(id);
            return true;
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public boolean removeFavorite(long id) throws SNSException {
        try {
            twitter.destroyFavorite(id);
            return true;
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pages through the home timeline. Each pass asks for the remaining count, capped at 200, then
     * moves limit.until below the oldest id received so the next pass fetches older tweets. The
     * caller's limit object is changed by this. Example: quantity 450 gives passes requesting 200,
     * 200 and 50. The last pass returns 50, which ends the loop with 450 tweets.
     */
    public List<SNSPost> getHomeTimeline(ArticleQueryLimit limit) throws SNSException {
        ResponseList<Status> timeline;
        List<SNSPost> mAllTweet = new ArrayList<>();
        do{
            Paging paging = new Paging();
            if (limit.since != Long.MIN_VALUE && limit.since > 0) {
                paging.setSinceId(limit.since);
            }

            if (limit.until != Long.MAX_VALUE && limit.until > 0) {
                paging.setMaxId(limit.until);
            }

            if (limit.quantity > 0) {
                // With quantity 0 or less no count is set, and the loop condition size < quantity
                // is false, so exactly one page is fetched.
                int latestRequestSize = limit.quantity - mAllTweet.size();
                if( latestRequestSize > 200 ){
                    paging.setCount( 200);
                } else {
                    paging.setCount(latestRequestSize);
                }
            }
            try {
                timeline = twitter.getHomeTimeline(paging);
                if (timeline != null && timeline.size() > 0) {
                    for (Status status : timeline) {
                        TwitterTweet tt = new TwitterTweet(status);
                        mAllTweet.add(tt);
                    }
                    // Subtracting 1 keeps the oldest tweet out of the next page, because a max id
                    // bound includes that id itself.
                    limit.until = timeline.get(timeline.size() - 1).getId() - 1;
                }else {
                    // An empty page ends paging with whatever was gathered so far.
                    return mAllTweet;
                }
            } catch (TwitterException e) {
                e.printStackTrace();
                handleErrorMessage(e);
                // A failure after earlier pages returns those pages rather than null.
                if (mAllTweet.size() == 0) {
                    return null;
                }
                return mAllTweet;
            } catch (Exception e) {
                e.printStackTrace();
                if (mAllTweet.size() == 0) {
                    return null;
                }
                return mAllTweet;
            }
        }while( (timeline.size() == 200 || timeline.size() == 199 ) && mAllTweet.size() < limit.quantity);
        return mAllTweet;
    }

    public HashMap<String, Object> getUserMentions() throws SNSException {
        // With no client, returns an empty map rather than null, so callers can tell "not signed
        // in" from a failure.
        if(twitter == null){
            return new HashMap<>();
        }
        HashMap<String, Object> result = new HashMap<>();
        try {
            ResponseList<Status> StatusList = twitter.getMentionsTimeline();
            if (StatusList != null) {
                List<TwitterNotification> tml = new ArrayList<>();
                List<SNSPost> tm = new ArrayList<>();

                for (Status item : StatusList) {
                    TwitterNotification getTN = new TwitterNotification(item);
                    TwitterTweet tt = new TwitterTweet(item);

                    tml.add(getTN);
                    tm.add(tt);
                }
                // Both lists are built from the same statuses in the same order, so entry i of
                // "notification" matches entry i of "post".
                result.put("notification", tml);
                result.put("post", tm);
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            // The map is filled only after the loop, so any exception leaves it empty and null is
            // returned; a null status list instead yields an empty map.
            if (result.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (result.size() == 0) {
                return null;
            }
        }
        return result;
    }

    public List<SNSUser> getFriendsList() throws SNSException {
        String id = getUserId();
        // An empty list means no client or no stored id; null below means a lookup failed with
        // nothing gathered.
        if(twitter == null || TextUtils.isEmpty(id)){
            return new ArrayList<SNSUser>();
        }
        List<SNSUser> tfu = new ArrayList<>();
        try {
            // Same first-page cursor and 100-id chunking as getFriendsAndMyLatestTweet, but it
            // returns the users themselves.
            IDs ids = twitter.getFriendsIDs(Long.parseLong(id), -1);
            int totalFriends = ids.getIDs().length;
            if(totalFriends == 0){
                return new ArrayList<SNSUser>();
            }

            int start = 0;
            for (int i = 1; i <= Math.ceil(totalFriends / 100.0); i++) {
                int end = i * 100 >= totalFriends ? totalFriends : i * 100;
                long[] ArrayIds = Arrays.copyOfRange(ids.getIDs(), start, end);

                ResponseList<User> users = twitter.lookupUsers(ArrayIds);
                if (users != null && !users.isEmpty()) {
                    for (User user : users) {
                        SNSUser tu = new TwitterUser(user);
                        // Relation code 1 marks accounts the user follows.
                        tu.setMyRelation(1);
                        tfu.add(tu);
                    }
                }
                start = end;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (tfu.size() == 0) {
                return null;
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (tfu.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (tfu.size() == 0) {
                return null;
            }
        }
        return tfu;
    }

    public List<SNSUser> getFollowersList() throws SNSException {
        String id = getUserId();
        if(twitter == null || TextUtils.isEmpty(id)){
            return new ArrayList<SNSUser>();
        }
        List<SNSUser> tfu = new ArrayList<>();
        try {
            // Uses follower ids instead of friend ids; the chunking and error rules are the same
            // as in getFriendsList.
            IDs ids = twitter.getFollowersIDs(Long.parseLong(id), -1);
            int totalFriends = ids.getIDs().length;
            if(totalFriends == 0){
                return new ArrayList<SNSUser>();
            }
            int start = 0;
            for (int i = 1; i <= Math.ceil(totalFriends / 100.0); i++) {
                int end = i * 100 >= totalFriends ? totalFriends : i * 100;
                long[] ArrayIds = Arrays.copyOfRange(ids.getIDs(), start, end);
                ResponseList<User> users = twitter.lookupUsers(ArrayIds);
                if (users != null && !users.isEmpty()) {
                    for (User user : users) {
                        SNSUser tu = new TwitterUser(user);
                        // Relation code 7 marks accounts that follow the user.
                        tu.setMyRelation(7);
                        tfu.add(tu);
                    }
                }
                start = end;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (tfu.size() == 0) {
                return null;
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (tfu.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (tfu.size() == 0) {
                return null;
            }
        }
        return tfu;
    }

    public String UploadPicture(String picPath, String msg) throws SNSException {
        try {
            StatusUpdate status = new StatusUpdate(msg);
            // The file at picPath is attached to the status; a failure while attaching it or
            // uploading it returns null, like any other failure.
            status.setMedia(new File(picPath));
            Status newTweet = twitter.updateStatus(status);
            // Returns the new tweet's id as a string.
            return String.valueOf(newTweet.getId());
        } catch (TwitterException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void handleErrorMessage(TwitterException e) throws SNSException {
        // Only a message containing this text is turned into an UNAUTHORIZATION SNSException that
        // reaches the caller. Every other TwitterException returns normally, so the calling method
        // falls back to its null or false result.
        if(e.getMessage().contains("No authentication challenges found")){
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, e.getMessage());
        }
    }
}
