/*
 * Stand-in server: a small working replacement, on this machine (plain HTTP on 127.0.0.1), for
 * the Twitter REST API 1.1 and OAuth 1.0a endpoints that twitter4j 4.0.7 calls for the social
 * network service's Twitter engine (socialnetwork.twitter.api.TwitterApi). It keeps, in memory,
 * the accounts it is given and the tweets, pictures, replies and favourites it is sent, and
 * returns them in Twitter's JSON form. twitter4j reads its base URLs from system properties;
 * pointAt(base) sets them (twitter4j.restBaseURL and twitter4j.oauth.*URL).
 *
 *   /1.1/statuses/update.json (status, in_reply_to_status_id)     a new tweet or reply
 *   /1.1/statuses/update_with_media.json (multipart status, media[])   a tweet with a picture;
 *                                                                 /pic/{id} returns the picture
 *   /1.1/statuses/home_timeline.json, user_timeline.json?user_id=, mentions_timeline.json
 *                                                                 (count, since_id, max_id)
 *   /1.1/favorites/create.json, destroy.json (id), favorites/list.json
 *   /1.1/users/lookup.json?user_id=a,b                            users, each with its latest tweet
 *   /1.1/friends/ids.json, followers/ids.json?user_id=            whom a user follows / is followed by
 *                                                                 (an unknown user: 404, code 34)
 *   /oauth/request_token, /oauth/authorize?oauth_token=&user_id=, /oauth/access_token (oauth_verifier)
 *
 * Every /1.1 call must be signed with the access token of an account (addAccount); others get 401.
 */
package com.teltario.stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterWebServer {

    private static class User {
        long id;
        String screenName;
        final Set<Long> following = new LinkedHashSet<Long>();
    }

    private static class Tweet {
        long id;
        User owner;
        String text;
        long created;
        long inReplyTo = -1;
        String picture;
        final Set<Long> favoriters = new LinkedHashSet<Long>();
    }

    private final Map<String, User> mTokens = new HashMap<String, User>();
    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final List<Tweet> mTweets = new ArrayList<Tweet>();
    private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();
    /** request token -> the user who approved it (null until approved) */
    private final Map<String, User> mRequests = new HashMap<String, User>();
    private final AtomicLong mNextId = new AtomicLong(1000000000000000000L);
    private HttpServer mServer;
    private String mBase;

    /** Starts on 127.0.0.1, on a free port; returns the base address ("http://127.0.0.1:port"). */
    public synchronized String start() throws IOException {
        if (mServer == null) {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        serve(exchange);
                    } catch (JSONException | RuntimeException e) {
                        reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    }
                }
            });
            mServer.start();
            mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        }
        return mBase;
    }

    /** Points twitter4j (its settings are system properties) at this server. */
    public static void pointAt(String base) {
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** An account: its numeric user id, its screen name, and the access token it signs its calls with. */
    public synchronized void addAccount(long userId, String screenName, String token) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User();
            user.id = userId;
            mUsers.put(userId, user);
        }
        user.screenName = screenName;
        mTokens.put(token, user);
    }

    /** The account signs out everywhere: its token stops working. */
    public synchronized void revokeToken(String token) {
        mTokens.remove(token);
    }

    /** A user follows another (both accounts). */
    public synchronized void follow(long userId, long followeeId) {
        mUsers.get(userId).following.add(followeeId);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        if (type != null && type.startsWith("multipart/form-data")) {
            parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                q.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            q.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));

        if (path.startsWith("/pic/")) {
            byte[] picture = mPictures.get(path.substring("/pic/".length()));
            reply(exchange, picture == null ? 404 : 200, "image/jpeg", picture == null ? new byte[0] : picture);
            return;
        }
        if (path.equals("/oauth/request_token")) {
            String token = "req-" + mNextId.incrementAndGet();
            mRequests.put(token, null);
            form(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token
                    + "-secret&oauth_callback_confirmed=true");
            return;
        }
        // Approval here comes from a user_id in the query and is answered at once with the token
        // and verifier as a form, unlike Twitter, where authorize is a sign-in page the user
        // approves in a browser.
        if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
            User user = q.get("user_id") == null ? null : mUsers.get(Long.valueOf(q.get("user_id")));
            if (user == null || !mRequests.containsKey(q.get("oauth_token"))) {
                form(exchange, 401, "error=unknown request token or user");
                return;
            }
            mRequests.put(q.get("oauth_token"), user);
            // The verifier is built from the request token as "v-" plus the token, unlike Twitter,
            // which issues an unrelated random verifier.
            form(exchange, 200, "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=v-" + q.get("oauth_token"));
            return;
        }
        if (path.equals("/oauth/access_token")) {
            String request = oauth.get("oauth_token");
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : q.get("oauth_verifier");
            User user = mRequests.get(request);
            if (user == null || !("v-" + request).equals(verifier)) {
                form(exchange, 401, "error=request token not approved");
                return;
            }
            mRequests.remove(request);
            String token = user.id + "-" + mNextId.incrementAndGet();
            mTokens.put(token, user);
            form(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "-secret&user_id="
                    + user.id + "&screen_name=" + user.screenName);
            return;
        }

        // Only the oauth_token is looked up here and the request's OAuth signature, timestamp and
        // nonce are never checked, unlike Twitter, which rejects a call whose signature does not
        // verify.
        User me = mTokens.get(oauth.get("oauth_token"));
        if (me == null) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        // Any text is accepted, with no length limit and no duplicate check, unlike Twitter, which
        // refuses an over-long status and a status repeating the user's last one.
        if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            Tweet tweet = new Tweet();
            // Tweet ids, picture ids and request and access tokens all draw on one counter, so ids
            // simply count up from 10^18 + 1, unlike Twitter's ids, which carry the creation time.
            tweet.id = mNextId.incrementAndGet();
            tweet.owner = me;
            tweet.text = q.get("status");
            tweet.created = System.currentTimeMillis();
            if (q.get("in_reply_to_status_id") != null) {
                tweet.inReplyTo = Long.parseLong(q.get("in_reply_to_status_id"));
                if (find(tweet.inReplyTo) == null) {
                    error(exchange, 404, 144, "No status found with that ID.");
                    return;
                }
            }
            if (parts.containsKey("media[]")) {
                tweet.picture = String.valueOf(mNextId.incrementAndGet());
                mPictures.put(tweet.picture, parts.get("media[]"));
            }
            mTweets.add(0, tweet);
            json(exchange, 200, tweet(tweet, me));
        } else if (path.equals("/1.1/statuses/home_timeline.json")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : mTweets) {
                if (tweet.owner == me || me.following.contains(tweet.owner.id)) list.add(tweet);
            }
            json(exchange, 200, page(list, q, me));
        } else if (path.equals("/1.1/statuses/user_timeline.json")) {
            User user = q.get("user_id") != null ? mUsers.get(Long.valueOf(q.get("user_id"))) : me;
            if (user == null) {
                error(exchange, 404, 34, "Sorry, that page does not exist.");
                return;
            }
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : mTweets) {
                if (tweet.owner == user) list.add(tweet);
            }
            json(exchange, 200, page(list, q, me));
        } else if (path.equals("/1.1/statuses/mentions_timeline.json")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : mTweets) {
                // A mention is any text containing "@" plus the screen name, so a longer name that
                // starts with it also matches, unlike Twitter, which matches whole mention
                // entities. Every tweet's user_mentions list here stays empty.
                if (tweet.text != null && tweet.text.contains("@" + me.screenName)) list.add(tweet);
            }
            json(exchange, 200, page(list, q, me));
        } else if (path.equals("/1.1/favorites/list.json")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : mTweets) {
                if (tweet.favoriters.contains(me.id)) list.add(tweet);
            }
            json(exchange, 200, page(list, q, me));
        } else if (path.equals("/1.1/favorites/create.json") || path.equals("/1.1/favorites/destroy.json")) {
            Tweet tweet = find(Long.parseLong(q.get("id")));
            if (tweet == null) {
                error(exchange, 404, 144, "No status found with that ID.");
                return;
            }
            if (path.endsWith("create.json")) {
                // Favouriting a tweet a second time simply succeeds here, unlike Twitter, which
                // answers 403 with code 139.
                tweet.favoriters.add(me.id);
            } else {
                tweet.favoriters.remove(me.id);
            }
            json(exchange, 200, tweet(tweet, me));
        } else if (path.equals("/1.1/users/lookup.json")) {
            JSONArray users = new JSONArray();
            for (String id : q.get("user_id").split(",")) {
                User user = mUsers.get(Long.valueOf(id));
                if (user == null) continue;
                JSONObject json = user(user);
                for (Tweet tweet : mTweets) {
                    if (tweet.owner != user) continue;
                    // the user's latest tweet, without its user, as Twitter embeds it
                    JSONObject status = tweet(tweet, me);
                    status.remove("user");
                    json.put("status", status);
                    break;
                }
                users.put(json);
            }
            if (users.length() == 0) {
                error(exchange, 404, 17, "No user matches for specified terms.");
                return;
            }
            json(exchange, 200, users);
        } else if (path.equals("/1.1/friends/ids.json") || path.equals("/1.1/followers/ids.json")) {
            User user = q.get("user_id") != null ? mUsers.get(Long.valueOf(q.get("user_id"))) : me;
            if (user == null) {
                error(exchange, 404, 34, "Sorry, that page does not exist.");
                return;
            }
            JSONArray ids = new JSONArray();
            if (path.startsWith("/1.1/friends/")) {
                for (long id : user.following) ids.put(id);
            } else {
                for (User other : mUsers.values()) {
                    if (other.following.contains(user.id)) ids.put(other.id);
                }
            }
            // All ids come back in one response with both cursors 0, unlike Twitter, which pages
            // these lists 5000 ids at a time.
            json(exchange, 200, new JSONObject().put("ids", ids).put("next_cursor", 0).put("previous_cursor", 0));
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private Tweet find(long id) {
        for (Tweet tweet : mTweets) {
            if (tweet.id == id) return tweet;
        }
        return null;
    }

    /** Newest first, within since_id/max_id, at most count (Twitter's default 20). */
    private JSONArray page(List<Tweet> list, Map<String, String> q, User me) throws JSONException {
        long since = q.get("since_id") == null ? Long.MIN_VALUE : Long.parseLong(q.get("since_id"));
        long max = q.get("max_id") == null ? Long.MAX_VALUE : Long.parseLong(q.get("max_id"));
        // Any count is honoured, unlike Twitter, which returns at most 200 tweets per timeline
        // call.
        int count = q.get("count") == null ? 20 : Integer.parseInt(q.get("count"));
        JSONArray out = new JSONArray();
        for (Tweet tweet : list) {
            if (tweet.id > since && tweet.id <= max && out.length() < count) out.put(tweet(tweet, me));
        }
        return out;
    }

    private JSONObject tweet(Tweet tweet, User me) throws JSONException {
        JSONObject entities = new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray())
                .put("user_mentions", new JSONArray()).put("symbols", new JSONArray());
        if (tweet.picture != null) {
            String url = mBase + "/pic/" + tweet.picture;
            // The media entity has empty sizes and indices of 0 and 0, and no link is added to the
            // tweet's text, unlike Twitter, which appends a t.co link and reports sizes and the
            // link's position.
            entities.put("media", new JSONArray().put(new JSONObject().put("id", Long.parseLong(tweet.picture))
                    .put("id_str", tweet.picture).put("media_url", url).put("media_url_https", url)
                    .put("url", url).put("display_url", url).put("expanded_url", url).put("type", "photo")
                    .put("sizes", new JSONObject()).put("indices", new JSONArray().put(0).put(0))));
        }
        // source is always "web", lang always "en", and retweet_count always 0 with retweeted
        // false, unlike Twitter, which reports the posting client, the detected language and real
        // retweets.
        return new JSONObject().put("id", tweet.id).put("id_str", String.valueOf(tweet.id))
                .put("created_at", time(tweet.created)).put("text", tweet.text).put("source", "web")
                .put("truncated", false).put("in_reply_to_status_id", tweet.inReplyTo == -1 ? JSONObject.NULL : tweet.inReplyTo)
                .put("user", user(tweet.owner)).put("entities", entities)
                .put("favorited", tweet.favoriters.contains(me.id)).put("favorite_count", tweet.favoriters.size())
                .put("retweeted", false).put("retweet_count", 0).put("lang", "en");
    }

    private JSONObject user(User user) throws JSONException {
        int followers = 0;
        for (User other : mUsers.values()) {
            if (other.following.contains(user.id)) followers++;
        }
        int statuses = 0;
        for (Tweet tweet : mTweets) {
            if (tweet.owner == user) statuses++;
        }
        // The display name is always the screen name and created_at is always the epoch, unlike
        // Twitter, which keeps a separate display name and the account's real creation time.
        return new JSONObject().put("id", user.id).put("id_str", String.valueOf(user.id))
                .put("name", user.screenName).put("screen_name", user.screenName)
                .put("created_at", time(0)).put("followers_count", followers)
                .put("friends_count", user.following.size()).put("statuses_count", statuses)
                .put("profile_image_url", mBase + "/avatar/" + user.id)
                .put("profile_image_url_https", mBase + "/avatar/" + user.id);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Map<String, String> oauthHeader(String header) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (header == null) return out;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            out.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return out;
    }

    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int code, int twitterCode, String message)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("code", twitterCode).put("message", message)));
        reply(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, int code, Object body) throws IOException {
        reply(exchange, code, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void form(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
