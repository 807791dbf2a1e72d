/*
 * Stand-in server: a small working replacement, on this machine, for the Sylelin API (a
 * Plurk-style JSON API under /APP/...) that the social network service's Sylelin client
 * (socialnetwork.sylelin.api.SylelinApi) talks to. It keeps, in memory, the accounts it is given
 * and the posts, replies and marks it is sent, and returns them in the JSON form the client's
 * parser reads. The setting "snm.server.sylelin" (ServerSettings) points the client at it.
 *
 *   /APP/Profile/getOwnProfile                    the signed-in user
 *   /APP/Profile/getPublicProfile?user_id=        a user and the user's posts
 *   /APP/Timeline/plurkAdd?content=&qualifier=    a new post
 *   /APP/Timeline/getPlurks[?filter=favorite|only_friends][&offset=&limit=]   the timeline
 *   /APP/Timeline/getUnreadPlurks                 the posts not marked read
 *   /APP/Timeline/uploadPicture (POST, bytes)     a picture; /pic/{id} returns it
 *   /APP/Responses/get?sylelin_id=&from_response=   a post's replies (all when from_response < 0)
 *   /APP/Responses/responseAdd?sylelin_id=&content=&qualifier=   a new reply
 *   /APP/Timeline/{favorite,unfavorite,mute,unmute}Plurks, replurk, unreplurk, markAsRead ?ids=[id]
 *   /APP/FriendsFans/get{Friends,Following,Fans}ByOffset?user_id=   the user's friends, the users
 *                                                 the user follows, the user's fans (addContact)
 *
 * Every /APP call needs the oauth_token and oauth_token_secret of an account (addAccount); others
 * get 401.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class SylelinWebServer {

    private static class User {
        String id;
        String nickName;
        String displayName;
        final Map<String, List<User>> contacts = new HashMap<String, List<User>>();

        List<User> contacts(String kind) {
            if (!contacts.containsKey(kind)) {
                contacts.put(kind, new ArrayList<User>());
            }
            return contacts.get(kind);
        }
    }

    private static class Post {
        String id;
        User owner;
        String content;
        String qualifier;
        long posted;
        boolean unread = true;
        boolean muted;
        final List<String> favorers = new ArrayList<String>();
        final List<String> replurkers = new ArrayList<String>();
        final List<Post> responses = new ArrayList<Post>();
    }

    private final Map<String, User> mTokens = new HashMap<String, User>();
    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final List<Post> mPosts = new ArrayList<Post>();
    private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();
    private final AtomicLong mNextId = new AtomicLong(1000);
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
                    } catch (JSONException e) {
                        reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    } catch (RuntimeException e) {
                        reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    }
                }
            });
            mServer.start();
            mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        }
        return mBase;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** An account: its user id, its nick name, and the token and secret it signs its calls with. */
    public synchronized void addAccount(String userId, String nickName, String token, String secret) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User();
            user.id = userId;
            mUsers.put(userId, user);
        }
        user.nickName = nickName;
        user.displayName = nickName;
        mTokens.put(token + "\n" + secret, user);
    }

    /** Someone the user has as a friend (kind "Friends"), follows ("Following") or is followed by ("Fans"). */
    public synchronized void addContact(String userId, String kind, String contactId, String nickName) {
        User contact = mUsers.get(contactId);
        if (contact == null) {
            contact = new User();
            contact.id = contactId;
            contact.nickName = nickName;
            contact.displayName = nickName;
            mUsers.put(contactId, contact);
        }
        if (!mUsers.get(userId).contacts(kind).contains(contact)) {
            mUsers.get(userId).contacts(kind).add(contact);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        if (path.startsWith("/pic/")) {
            byte[] picture = mPictures.get(path.substring("/pic/".length()));
            if (picture == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                reply(exchange, 200, "image/jpeg", picture);
            }
            return;
        }
        User me = mTokens.get(q.get("oauth_token") + "\n" + q.get("oauth_token_secret"));
        if (me == null) {
            json(exchange, 401, new JSONObject().put("error_text", "invalid access token"));
            return;
        }
        JSONObject out;
        if (path.equals("/APP/Profile/getOwnProfile")) {
            out = new JSONObject().put("user_info", user(me)).put("fans_count", 0).put("friends_count", 0);
        } else if (path.equals("/APP/Profile/getPublicProfile")) {
            User user = mUsers.get(q.get("user_id"));
            if (user == null) {
                json(exchange, 400, new JSONObject().put("error_text", "User not found"));
                return;
            }
            List<Post> posts = new ArrayList<Post>();
            for (Post post : mPosts) {
                if (post.owner == user) {
                    posts.add(post);
                }
            }
            out = timeline(posts, q).put("user_info", user(user));
        } else if (path.equals("/APP/Timeline/plurkAdd")) {
            Post post = newPost(me, q.get("content"), q.get("qualifier"));
            mPosts.add(0, post);
            out = post(post);
        } else if (path.equals("/APP/Timeline/getPlurks")) {
            List<Post> posts = new ArrayList<Post>();
            String filter = q.get("filter");
            for (Post post : mPosts) {
                if ("favorite".equals(filter) && !post.favorers.contains(me.id)) {
                    continue;
                }
                if ("only_friends".equals(filter) && post.owner == me) {
                    continue;
                }
                posts.add(post);
            }
            out = timeline(posts, q);
        } else if (path.equals("/APP/Timeline/getUnreadPlurks")) {
            List<Post> posts = new ArrayList<Post>();
            for (Post post : mPosts) {
                if (post.unread && !post.muted && post.owner != me) {
                    posts.add(post);
                }
            }
            out = timeline(posts, q);
        } else if (path.equals("/APP/Timeline/uploadPicture")) {
            String id = String.valueOf(mNextId.incrementAndGet());
            mPictures.put(id, body);
            out = new JSONObject().put("full", mBase + "/pic/" + id).put("thumbnail", mBase + "/pic/" + id);
        } else if (path.equals("/APP/Responses/get")) {
            Post post = find(q.get("sylelin_id"));
            if (post == null) {
                json(exchange, 400, new JSONObject().put("error_text", "Plurk not found"));
                return;
            }
            JSONArray responses = new JSONArray();
            int from = Math.max(0, number(q.get("from_response"), 0));
            for (int i = from; i < post.responses.size(); i++) {
                responses.put(post(post.responses.get(i)).put("sylelin_id", post.id));
            }
            out = new JSONObject().put("responses", responses).put("response_count", post.responses.size());
        } else if (path.equals("/APP/Responses/responseAdd")) {
            Post post = find(q.get("sylelin_id"));
            if (post == null) {
                json(exchange, 400, new JSONObject().put("error_text", "Plurk not found"));
                return;
            }
            Post response = newPost(me, q.get("content"), q.get("qualifier"));
            post.responses.add(response);
            out = post(response).put("sylelin_id", post.id);
        } else if (path.startsWith("/APP/Timeline/")) {
            Post post = find(q.get("ids") == null ? null : q.get("ids").replaceAll("[\\[\\]\\s]", ""));
            if (post == null) {
                json(exchange, 400, new JSONObject().put("error_text", "Plurk not found"));
                return;
            }
            String action = path.substring("/APP/Timeline/".length());
            if (action.equals("favoritePlurks")) {
                if (!post.favorers.contains(me.id)) {
                    post.favorers.add(me.id);
                }
            } else if (action.equals("unfavoritePlurks")) {
                post.favorers.remove(me.id);
            } else if (action.equals("mutePlurks")) {
                post.muted = true;
            } else if (action.equals("unmutePlurks")) {
                post.muted = false;
            } else if (action.equals("replurk")) {
                if (!post.replurkers.contains(me.id)) {
                    post.replurkers.add(me.id);
                }
            } else if (action.equals("unreplurk")) {
                post.replurkers.remove(me.id);
            } else if (action.equals("markAsRead")) {
                post.unread = false;
            } else {
                json(exchange, 404, new JSONObject().put("error_text", "Unknown call"));
                return;
            }
            out = new JSONObject().put("success_text", "ok");
        } else if (path.matches("/APP/FriendsFans/get(Friends|Following|Fans)ByOffset")) {
            User user = mUsers.get(q.get("user_id"));
            if (user == null) {
                json(exchange, 400, new JSONObject().put("error_text", "User not found"));
                return;
            }
            JSONArray users = new JSONArray();
            for (User contact : user.contacts(path.replaceAll(".*/get(\\w+)ByOffset", "$1"))) {
                users.put(user(contact));
            }
            out = new JSONObject().put("sylelin_users", users);
        } else {
            json(exchange, 404, new JSONObject().put("error_text", "Unknown call"));
            return;
        }
        json(exchange, 200, out);
    }

    private Post newPost(User owner, String content, String qualifier) {
        Post post = new Post();
        post.id = String.valueOf(mNextId.incrementAndGet());
        post.owner = owner;
        post.content = content == null ? "" : content;
        post.qualifier = qualifier == null ? ":" : qualifier;
        post.posted = System.currentTimeMillis();
        return post;
    }

    private Post find(String id) {
        for (Post post : mPosts) {
            if (post.id.equals(id)) {
                return post;
            }
        }
        return null;
    }

    private JSONObject timeline(List<Post> posts, Map<String, String> q) throws JSONException {
        int offset = number(q.get("offset"), 0);
        int limit = number(q.get("limit"), Integer.MAX_VALUE);
        JSONArray array = new JSONArray();
        JSONObject users = new JSONObject();
        for (int i = offset; i < posts.size() && array.length() < limit; i++) {
            Post post = posts.get(i);
            array.put(post(post));
            users.put(post.owner.id, user(post.owner));
        }
        return new JSONObject().put("plurks", array).put("plurk_users", users);
    }

    private JSONObject post(Post post) throws JSONException {
        JSONArray favorers = new JSONArray();
        for (String id : post.favorers) {
            favorers.put(id);
        }
        return new JSONObject().put("sylelin_id", post.id).put("id", post.id)
                .put("owner_id", post.owner.id).put("user_id", post.owner.id)
                .put("content", post.content).put("content_raw", post.content)
                .put("qualifier", post.qualifier).put("qualifier_translated", "")
                .put("lang", "en").put("posted", time(post.posted))
                .put("response_count", post.responses.size()).put("responses_seen", 0)
                .put("is_unread", post.unread ? 1 : 0).put("favorers", favorers).put("limited_to", "");
    }

    private JSONObject user(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("nick_name", user.nickName)
                .put("display_name", user.displayName).put("full_name", user.displayName)
                .put("has_profile_image", 0).put("gender", 2).put("karma", 0.0).put("location", "");
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        reply(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
