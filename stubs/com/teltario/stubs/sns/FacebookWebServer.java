/*
 * Stand-in server: a small working replacement, on this machine, for the Facebook Graph API that
 * the social network service's Facebook engine (FacebookApiWithGraphApi, and the older FacebookApi
 * of the FBSSOWebActivity sign-in) reaches through Facebook SDK 3.23.1. The SDK always calls "https://graph." + its domain setting, so this one answers over
 * TLS on 127.0.0.1 under the host name graph.facebook.test (the test JVM resolves it to 127.0.0.1
 * through src/test/resources/hosts, jdk.net.hosts.file), with a certificate it makes for itself at
 * its first start (keytool); certificate() is what a device that trusts it is given. The setting
 * "snm.server.facebook" (ServerSettings, "facebook.test:PORT") points the engine at it.
 *
 * It keeps, in memory, the accounts it is given (addAccount: user id, name, email, access token; addFriend:
 * another account, a friend of the user's), and the albums, photos, comments, likes and posts it is sent,
 * and a notification for a user when another account comments on or likes the user's post or photo,
 * and returns them as the Graph JSON the SDK
 * and the engine read ({"data":[...]} for edges, the object for an id, {"id":...} for a write):
 *
 *   GET  /{user}, /me, /{album}, /{photo}, /{post}       the object
 *   GET  /{user}/albums                                    the user's albums (with their cover photo)
 *   GET  /{album}/photos  offset, limit                    the album's photos, newest last
 *   GET  /{object}/comments, /{object}/likes               what was posted on it
 *   GET  /{user}/feed                                      the user's posts
 *   GET  /{user}?fields=locations.since(S)...              the user, with their check-ins since S (their
 *                                                          posts with a place)
 *   GET  /{user}/friends                                   the user's friends
 *   GET  /{user}/photos  offset, limit                     the user's photos across their albums, newest first
 *   GET  /{user}/notifications                             the user's unread notifications, newest first
 *   GET  /{user}/{other edge}                              an empty list
 *   GET  /search?type=place  q, center, distance           the places whose name holds q, within
 *                                                          distance metres of center (offset, limit)
 *   POST /{user}/albums   name, message                    a new album
 *   POST /{user or album}/photos  source (file), message   a new photo (into the album, or the user's
 *                                                          "Mobile Uploads")
 *   POST /{object}/comments  message                       a comment of the caller
 *   POST /{object}/likes, DELETE /{object}/likes           the caller likes / no longer likes it
 *   POST /{user}/feed, /{user}/links  message, link        a post on the wall (a check-in with place;
 *                                                          /links answers the post's id without its owner)
 *   POST /{user}/videos  (file), title, description        a new video, shown on the wall (graph-video.)
 *   GET  /image/{photo}, /video/{video}                    the photo's or video's bytes
 *   POST /  batch=[{method, relative_url, body}...]        each request, answered as [{code, body}]
 *   POST /notif_{user}_{n}  unread=false                   the user's notification is read
 *
 * A version prefix (/v2.2/) is ignored. Parameters come in the query, a form or a multipart body
 * (gzipped, as the SDK sends a batch).
 * Every Graph call needs an access_token the server was given, else OAuthException 190. An id it
 * doesn't hold is GraphMethodException 100 ("Unsupported get request"), as Facebook has it.
 */
package com.teltario.stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;
import com.teltario.stubs.tls.ServerKeys;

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
import java.security.KeyStore;
import java.security.cert.Certificate;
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


public class FacebookWebServer {
    public static final String DOMAIN = "facebook.test";
    private static final char[] PASSWORD = "localfacebook".toCharArray();

    /** Anything the graph holds: a user, an album, a photo, a post or a comment. */
    private static class Node {
        String id;
        String kind;
        String name;
        String email;
        String message;
        String from;
        String parent;
        long created;
        byte[] bytes;
        /** A place's location; a post's place and video. */
        double latitude;
        double longitude;
        String place;
        String video;
        final List<String> comments = new ArrayList<String>();
        final List<String> likes = new ArrayList<String>();
        final List<String> children = new ArrayList<String>();
        /** A user's friends and unread notifications. */
        final List<String> friends = new ArrayList<String>();
        final List<String> notifications = new ArrayList<String>();
    }

    private final Map<String, Node> mNodes = new LinkedHashMap<String, Node>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final AtomicLong mNextId = new AtomicLong(10150000000000000L);
    private HttpsServer mServer;
    private KeyStore mKeys;
    private String mHost;
    /** The user of the request being answered (a likes summary tells whether they like the object). */
    private String mCaller;

    /** Starts on a free port of 127.0.0.1; returns the domain setting ("facebook.test:PORT"). */
    public synchronized String start() throws Exception {
        mKeys = ServerKeys.load(ServerKeys.file("facebook-replacement-" + DOMAIN + ".p12", new String(PASSWORD),
                "CN=graph." + DOMAIN, "dns:graph." + DOMAIN + ",dns:graph-video." + DOMAIN + ",ip:127.0.0.1"),
                PASSWORD);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(ServerKeys.configurator(mKeys, PASSWORD));
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        mHost = "graph." + DOMAIN + ":" + mServer.getAddress().getPort();
        return DOMAIN + ":" + mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The server's certificate, for a device that is to trust it. */
    public synchronized Certificate certificate() throws Exception {
        return mKeys.getCertificate("server");
    }

    /** A place (a page with a location) as Facebook holds them; returns its id. */
    public synchronized String addPlace(String name, double latitude, double longitude) {
        Node place = node("place", null, null);
        place.name = name;
        place.latitude = latitude;
        place.longitude = longitude;
        return place.id;
    }

    public synchronized void addAccount(String userId, String name, String email, String token) {
        Node user = mNodes.get(userId);
        if (user == null) {
            user = node("user", userId, null);
        }
        user.name = name;
        user.email = email;
        mTokens.put(token, userId);
    }

    /** Another account (its id, name and token), a friend of the user's: each has the other among their friends. */
    public synchronized void addFriend(String userId, String friendId, String name, String token) {
        addAccount(friendId, name, null, token);
        if (!mNodes.get(userId).friends.contains(friendId)) {
            mNodes.get(userId).friends.add(friendId);
            mNodes.get(friendId).friends.add(userId);
        }
    }

    /** The ids of the user's unread notifications, newest first. */
    public synchronized List<String> unreadNotifications(String userId) {
        return new ArrayList<String>(mNodes.get(userId).notifications);
    }

    private static byte[] drain(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void parse(String query, Map<String, Object> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(name, value);
        }
    }

    /** The parts of a multipart/form-data body: text values as strings, files as bytes. */
    private static void multipart(byte[] body, String boundary, Map<String, Object> into) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) {
                continue;
            }
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            into.put(m.group(1), headers.contains("filename=") ? (Object) bytes
                    : new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = drain(exchange.getRequestBody());
        if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = drain(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), params);
        } else if (body.length > 0) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        String method = exchange.getRequestMethod();
        if (params.containsKey("method")) {
            method = ((String) params.get("method")).toUpperCase(Locale.US);
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/image/") || path.startsWith("/video/")) {
            Node photo;
            synchronized (this) {
                photo = mNodes.get(path.substring(7));
            }
            if (photo == null || photo.bytes == null) {
                send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, photo.kind.equals("video") ? "video/mp4" : "image/png", photo.bytes);
            }
            return;
        }
        String[] answer;
        try {
            if (params.containsKey("batch") && (path.equals("/") || path.isEmpty())) {
                answer = batch(params);
            } else {
                answer = answer(method, path, params);
            }
        } catch (JSONException e) {
            answer = new String[] {"400", error("Invalid batch: " + e.getMessage(), "OAuthException", 100)};
        }
        send(exchange, Integer.parseInt(answer[0]), "application/json",
                answer[1].getBytes(StandardCharsets.UTF_8));
    }

    /** A batch: each request answered in turn, with the batch's token where it has none. */
    private String[] batch(Map<String, Object> params) throws JSONException, IOException {
        JSONArray requests = new JSONArray((String) params.get("batch"));
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String url = request.getString("relative_url");
            Map<String, Object> own = new HashMap<String, Object>();
            int q = url.indexOf('?');
            parse(q < 0 ? null : url.substring(q + 1), own);
            parse(request.optString("body", null), own);
            if (!own.containsKey("access_token") && params.containsKey("access_token")) {
                own.put("access_token", params.get("access_token"));
            }
            String path = "/" + (q < 0 ? url : url.substring(0, q));
            String[] answer = answer(request.optString("method", "GET").toUpperCase(Locale.US), path, own);
            out.append(i == 0 ? "" : ",").append("{\"code\":").append(answer[0])
                    .append(",\"headers\":[],\"body\":").append(JSONObject.quote(answer[1])).append("}");
        }
        return new String[] {"200", out.append("]").toString()};
    }

    private synchronized String[] answer(String method, String path, Map<String, Object> params) {
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty() && !segment.matches("v\\d+\\.\\d+")) {
                segments.add(segment);
            }
        }
        String me = mTokens.get(params.get("access_token"));
        mCaller = me;
        if (me == null) {
            return new String[] {"400", error("Invalid OAuth access token.", "OAuthException", 190)};
        }
        if (segments.isEmpty()) {
            return notFound();
        }
        if (segments.get(0).equals("search") && "place".equals(text(params, "type"))) {
            List<String> places = places(params);
            return places == null ? notFound() : ok(list(places, params));
        }
        Node object = mNodes.get(segments.get(0).equals("me") ? me : segments.get(0));
        if (object == null) {
            return notFound();
        }
        String edge = segments.size() > 1 ? segments.get(1) : null;
        boolean write = method.equals("POST");
        if (edge == null && write && object.kind.equals("notification") && "false".equals(text(params, "unread"))
                && me.equals(mNodes.get(object.parent).from)) {
            mNodes.get(me).notifications.remove(object.id);
            return ok("true");
        }
        if (edge == null && method.equals("GET") && object.kind.equals("user")
                && String.valueOf(params.get("fields")).contains("locations")) {
            return ok(checkins(object, (String) params.get("fields")));
        }
        if (edge == null) {
            return method.equals("GET") ? ok(json(object)) : notFound();
        }
        if (edge.equals("comments")) {
            if (write) {
                Node comment = node("comment", null, me);
                comment.message = text(params, "message");
                comment.parent = object.id;
                object.comments.add(comment.id);
                notify(object, me, "commented on");
                return ok("{\"id\":" + JSONObject.quote(comment.id) + "}");
            }
            return ok(list(object.comments, params));
        }
        if (edge.equals("likes")) {
            if (write) {
                if (!object.likes.contains(me)) {
                    object.likes.add(me);
                    notify(object, me, "likes");
                }
                return ok("true");
            }
            if (method.equals("DELETE")) {
                object.likes.remove(me);
                return ok("true");
            }
            return ok(list(object.likes, params));
        }
        if (!object.kind.equals("user") && !(object.kind.equals("album") && edge.equals("photos"))) {
            return notFound();
        }
        if (edge.equals("albums") && write) {
            if (!object.id.equals(me)) {
                return new String[] {"403", error("(#200) Permissions error", "OAuthException", 200)};
            }
            Node album = node("album", null, me);
            album.name = text(params, "name");
            album.message = text(params, "message");
            album.parent = me;
            object.children.add(album.id);
            return ok("{\"id\":" + JSONObject.quote(album.id) + "}");
        }
        if (edge.equals("photos") && segments.size() == 2 && write) {
            Node album = object;
            if (object.kind.equals("user")) {
                album = uploadsOf(object);
            }
            Node photo = node("photo", null, me);
            photo.name = text(params, "message");
            photo.parent = album.id;
            Object source = params.get("source");
            photo.bytes = source instanceof byte[] ? (byte[]) source : null;
            album.children.add(photo.id);
            Node post = post(mNodes.get(me), me, photo.name);
            return ok("{\"id\":" + JSONObject.quote(photo.id) + ",\"post_id\":" + JSONObject.quote(post.id) + "}");
        }
        if ((edge.equals("feed") || edge.equals("links")) && write) {
            Node place = mNodes.get(text(params, "place"));
            if (params.containsKey("place") && (place == null || !place.kind.equals("place"))) {
                return notFound();
            }
            Node post = post(object, me, text(params, "message"));
            post.name = text(params, "link");
            post.place = text(params, "place");
            String id = edge.equals("links") ? post.id.substring(object.id.length() + 1) : post.id;
            return ok("{\"id\":" + JSONObject.quote(id) + "}");
        }
        if (edge.equals("videos") && segments.size() == 2 && write) {
            Node video = node("video", null, me);
            video.name = text(params, "title");
            video.message = text(params, "description");
            video.parent = object.id;
            // the file comes under its own name
            for (Object value : params.values()) {
                if (value instanceof byte[]) {
                    video.bytes = (byte[]) value;
                }
            }
            object.children.add(video.id);
            post(object, me, video.message).video = video.id;
            return ok("{\"id\":" + JSONObject.quote(video.id) + "}");
        }
        if (write) {
            return notFound();
        }
        if (edge.equals("albums")) {
            List<String> albums = new ArrayList<String>();
            for (String id : object.children) {
                if (mNodes.get(id).kind.equals("album")) {
                    albums.add(id);
                }
            }
            return ok(list(albums, params));
        }
        if (edge.equals("photos") && object.kind.equals("album") && segments.size() == 2) {
            return ok(list(object.children, params));
        }
        if (edge.equals("feed")) {
            List<String> posts = new ArrayList<String>();
            for (String id : object.children) {
                if (mNodes.get(id).kind.equals("post")) {
                    posts.add(0, id);
                }
            }
            return ok(list(posts, params));
        }
        if (edge.equals("friends")) {
            return ok(list(object.friends, params));
        }
        if (edge.equals("photos") && segments.size() == 2) {
            return ok(list(photosOf(object), params));
        }
        if (edge.equals("notifications")) {
            return ok(list(object.notifications, params));
        }
        return ok("{\"data\":[]}");
    }

    /** The photos in the user's albums, newest first. */
    private List<String> photosOf(Node user) {
        List<String> photos = new ArrayList<String>();
        for (String album : user.children) {
            if (mNodes.get(album).kind.equals("album")) {
                photos.addAll(mNodes.get(album).children);
            }
        }
        java.util.Collections.sort(photos, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                long ta = mNodes.get(a).created;
                long tb = mNodes.get(b).created;
                return ta != tb ? Long.compare(tb, ta) : Long.compare(Long.parseLong(b), Long.parseLong(a));
            }
        });
        return photos;
    }

    /** The owner of a post or photo hears that another account commented on or likes it. */
    private void notify(Node object, String from, String what) {
        Node owner = mNodes.get(object.from);
        if (owner == null || owner.id.equals(from) || !(object.kind.equals("post") || object.kind.equals("photo"))) {
            return;
        }
        Node notification = node("notification", "notif_" + owner.id + "_" + mNextId.incrementAndGet(), from);
        notification.name = mNodes.get(from).name + " " + what + " your " + object.kind + ".";
        notification.parent = object.id;
        owner.notifications.add(0, notification.id);
    }

    /** The user with their check-ins (posts with a place) since the time the fields name. */
    private String checkins(Node user, String fields) {
        java.util.regex.Matcher since = java.util.regex.Pattern.compile("since\\((\\d+)\\)").matcher(fields);
        long from = since.find() ? Long.parseLong(since.group(1)) * 1000L : 0L;
        StringBuilder out = new StringBuilder("{\"id\":").append(JSONObject.quote(user.id))
                .append(",\"locations\":{\"data\":[");
        boolean first = true;
        for (String id : user.children) {
            Node post = mNodes.get(id);
            if (post.kind.equals("post") && post.place != null && post.created >= from) {
                out.append(first ? "" : ",").append("{\"id\":").append(JSONObject.quote(post.id))
                        .append(",\"created_time\":").append(JSONObject.quote(time(post.created)))
                        .append(",\"place\":{\"id\":").append(JSONObject.quote(post.place)).append("}}");
                first = false;
            }
        }
        return out.append("]}}").toString();
    }

    /** The places whose name holds q within distance metres of center; null for a center or distance that isn't one. */
    private List<String> places(Map<String, Object> params) {
        String q = text(params, "q") == null ? "" : text(params, "q").toLowerCase(Locale.US);
        List<String> places = new ArrayList<String>();
        try {
            String[] center = text(params, "center").split(",");
            double lat = Math.toRadians(Double.parseDouble(center[0]));
            double lon = Math.toRadians(Double.parseDouble(center[1]));
            double distance = Double.parseDouble(text(params, "distance"));
            for (Node node : mNodes.values()) {
                if (!node.kind.equals("place") || !node.name.toLowerCase(Locale.US).contains(q)) {
                    continue;
                }
                double a = Math.pow(Math.sin((Math.toRadians(node.latitude) - lat) / 2), 2) + Math.cos(lat)
                        * Math.cos(Math.toRadians(node.latitude)) * Math.pow(Math.sin((Math.toRadians(node.longitude) - lon) / 2), 2);
                if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= distance) {
                    places.add(node.id);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return places;
    }

    private Node uploadsOf(Node user) {
        for (String id : user.children) {
            Node child = mNodes.get(id);
            if (child.kind.equals("album") && "Mobile Uploads".equals(child.name)) {
                return child;
            }
        }
        Node album = node("album", null, user.id);
        album.name = "Mobile Uploads";
        album.parent = user.id;
        user.children.add(album.id);
        return album;
    }

    private Node post(Node wall, String from, String message) {
        Node post = node("post", wall.id + "_" + mNextId.incrementAndGet(), from);
        post.message = message;
        post.parent = wall.id;
        wall.children.add(post.id);
        return post;
    }

    private Node node(String kind, String id, String from) {
        Node node = new Node();
        node.id = id != null ? id : String.valueOf(mNextId.incrementAndGet());
        node.kind = kind;
        node.from = from;
        node.created = System.currentTimeMillis();
        mNodes.put(node.id, node);
        return node;
    }

    private static String text(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value instanceof String ? (String) value : null;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A page of objects, by offset and limit. */
    private String list(List<String> ids, Map<String, Object> params) {
        int offset = number(params, "offset", 0);
        int limit = number(params, "limit", 25);
        // a limit below one (the service's wall refresh asks for -1) takes the default page
        limit = limit < 1 ? 25 : limit;
        StringBuilder out = new StringBuilder("{\"data\":[");
        for (int i = offset; i < ids.size() && i < offset + limit; i++) {
            Node node = mNodes.get(ids.get(i));
            out.append(i == offset ? "" : ",").append(node == null ? "{}" : json(node));
        }
        return out.append("]}").toString();
    }

    private static int number(Map<String, Object> params, String name, int fallback) {
        try {
            return Integer.parseInt(text(params, name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String from(String id) {
        Node user = mNodes.get(id);
        return "{\"id\":" + JSONObject.quote(id) + ",\"name\":" + JSONObject.quote(user == null ? "" : user.name) + "}";
    }

    private String summary(List<String> ids) {
        return "{\"data\":[],\"summary\":{\"total_count\":" + ids.size() + ",\"has_liked\":"
                + ids.contains(mCaller) + "}}";
    }

    private String json(Node node) {
        StringBuilder out = new StringBuilder("{\"id\":").append(JSONObject.quote(node.id));
        if (node.kind.equals("place")) {
            out.append(",\"name\":").append(JSONObject.quote(node.name));
            // a check-in's page: the engine reads the page's id as page_id
            out.append(",\"page_id\":").append(JSONObject.quote(node.id));
            out.append(",\"location\":{\"latitude\":").append(node.latitude)
                    .append(",\"longitude\":").append(node.longitude).append("}");
            return out.append("}").toString();
        }
        if (node.kind.equals("user")) {
            out.append(",\"name\":").append(JSONObject.quote(node.name));
            out.append(",\"email\":").append(JSONObject.quote(node.email));
            out.append(",\"link\":").append(JSONObject.quote("https://www." + DOMAIN + "/" + node.id));
            return out.append("}").toString();
        }
        out.append(",\"from\":").append(from(node.from));
        out.append(",\"created_time\":").append(JSONObject.quote(time(node.created)));
        out.append(",\"updated_time\":").append(JSONObject.quote(time(node.created)));
        if (node.kind.equals("album")) {
            out.append(",\"name\":").append(JSONObject.quote(node.name));
            out.append(",\"description\":").append(JSONObject.quote(node.message == null ? "" : node.message));
            out.append(",\"count\":").append(node.children.size());
            out.append(",\"type\":\"normal\",\"can_upload\":true");
            out.append(",\"link\":").append(JSONObject.quote("https://www." + DOMAIN + "/album/" + node.id));
            if (!node.children.isEmpty()) {
                out.append(",\"cover_photo\":").append(json(mNodes.get(node.children.get(0))));
            }
        } else if (node.kind.equals("photo")) {
            String image = "https://" + mHost + "/image/" + node.id;
            out.append(",\"name\":").append(JSONObject.quote(node.name == null ? "" : node.name));
            out.append(",\"album\":{\"id\":").append(JSONObject.quote(node.parent)).append("}");
            out.append(",\"source\":").append(JSONObject.quote(image));
            out.append(",\"picture\":").append(JSONObject.quote(image));
            out.append(",\"images\":[{\"source\":").append(JSONObject.quote(image)).append("}]");
            out.append(",\"link\":").append(JSONObject.quote("https://www." + DOMAIN + "/photo/" + node.id));
            out.append(",\"likes\":").append(summary(node.likes));
            out.append(",\"comments\":").append(summary(node.comments));
        } else if (node.kind.equals("comment")) {
            out.append(",\"message\":").append(JSONObject.quote(node.message == null ? "" : node.message));
            out.append(",\"like_count\":").append(node.likes.size());
            out.append(",\"can_like\":true,\"user_likes\":false");
        } else if (node.kind.equals("notification")) {
            String owner = mNodes.get(node.parent).from;
            out.append(",\"to\":").append(from(owner));
            out.append(",\"title\":").append(JSONObject.quote(node.name));
            out.append(",\"unread\":").append(mNodes.get(owner).notifications.contains(node.id));
            out.append(",\"object\":{\"id\":").append(JSONObject.quote(node.parent)).append("}");
        } else if (node.kind.equals("video")) {
            out.append(",\"name\":").append(JSONObject.quote(node.name == null ? "" : node.name));
            out.append(",\"description\":").append(JSONObject.quote(node.message == null ? "" : node.message));
            out.append(",\"source\":").append(JSONObject.quote("https://" + mHost + "/video/" + node.id));
            out.append(",\"likes\":").append(summary(node.likes));
            out.append(",\"comments\":").append(summary(node.comments));
        } else {
            out.append(",\"type\":").append(JSONObject.quote(node.video == null ? "status" : "video"));
            if (node.video != null) {
                out.append(",\"object_id\":").append(JSONObject.quote(node.video));
                out.append(",\"source\":").append(JSONObject.quote("https://" + mHost + "/video/" + node.video));
            }
            if (node.place != null) {
                out.append(",\"place\":").append(json(mNodes.get(node.place)));
            }
            out.append(",\"message\":").append(JSONObject.quote(node.message == null ? "" : node.message));
            out.append(",\"likes\":").append(summary(node.likes));
            out.append(",\"comments\":").append(summary(node.comments));
        }
        return out.append("}").toString();
    }

    private static String[] ok(String body) {
        return new String[] {"200", body};
    }

    private static String[] notFound() {
        return new String[] {"400", error("Unsupported get request. Object does not exist, cannot be loaded due to"
                + " missing permissions, or does not support this operation", "GraphMethodException", 100)};
    }

    private static String error(String message, String type, int code) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":" + JSONObject.quote(type)
                + ",\"code\":" + code + "}}";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
