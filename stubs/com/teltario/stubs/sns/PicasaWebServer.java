/*
 * Stand-in server: a small working replacement, on this machine, for the Picasa Web Albums data
 * API (GData v2, Atom) that the social network service's Google engine talks to. It keeps, in
 * memory, the accounts it is given, the albums, photos and comments it is sent, and lists and
 * returns them in the feed form the engine reads. The setting "snm.server.picasa"
 * (ServerSettings) points the engine at it.
 *
 *   POST /data/feed/api/user/{user}                                 new album (Atom entry: title, summary)
 *   GET  /data/feed/api/user/{user}                                 the user's albums
 *   POST /data/feed/api/user/{user}/albumid/{album}                 new photo (the image bytes; Slug: file name)
 *   GET  /data/feed/api/user/{user}/albumid/{album}                 the album's photos (404 when there is no such album)
 *   GET  /data/entry/api/user/{user}/albumid/{album}/photoid/{id}   one photo
 *   POST /data/feed/api/user/{user}/albumid/{album}/photoid/{id}    new comment (Atom entry: content)
 *   GET  /data/feed/api/user/{user}/albumid/{album}/photoid/{id}?kind=comment   the photo's comments
 *   GET  /media/{photo}.{format}                                    the photo's bytes (its address ends with its format)
 *
 * Feeds take start-index (from 1) and max-results.
 *
 * Every /data request needs "Authorization: OAuth <token>" with a token the server was given for
 * an account (addAccount); others get 401.
 */
package com.teltario.stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PicasaWebServer {

    private static class User {
        String id;
        String nickname;
        final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    }

    private static class Album {
        String id;
        String title;
        String summary;
        long created;
        long updated;
        final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
    }

    private static class Photo {
        String id;
        String albumId;
        String title;
        String type;
        byte[] bytes;
        int width;
        int height;
        long created;
        final List<Comment> comments = new ArrayList<Comment>();
    }

    private static class Comment {
        String id;
        String photoId;
        String text;
        User author;
        long created;
    }

    private static final Pattern PATH = Pattern.compile(
            "/data/(feed|entry)/api/user/([^/?]+)(?:/albumid/([^/?]+))?(?:/photoid/([^/?]+))?");

    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final Map<String, User> mTokens = new LinkedHashMap<String, User>();
    private final AtomicLong mNextId = new AtomicLong(5000000000L);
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
                    } catch (RuntimeException e) {
                        reply(exchange, 500, "text/plain", String.valueOf(e));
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

    /** An account of the service: its numeric user id, its name, and the token it signs in with. */
    public synchronized void addAccount(String userId, String nickname, String token) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User();
            user.id = userId;
            mUsers.put(userId, user);
        }
        user.nickname = nickname;
        mTokens.put(token, user);
    }

    /** The network withdraws a token (expired, or the user revoked the app): it is refused from now on. */
    public synchronized void revokeToken(String token) {
        mTokens.remove(token);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/media/")) {
            Photo photo = findPhoto(path.substring("/media/".length()).split("\\.")[0]);
            if (photo == null) {
                reply(exchange, 404, "text/plain", "No such photo");
            } else {
                reply(exchange, 200, photo.type, photo.bytes);
            }
            return;
        }
        Matcher m = PATH.matcher(path);
        if (!m.matches()) {
            reply(exchange, 404, "text/plain", "Unknown address");
            return;
        }
        // Every /data request must carry a known token here, including reads of albums and photos
        // marked public, whereas the Picasa Web Albums API also serves public albums and photos to
        // callers who are not signed in.
        User caller = caller(exchange);
        if (caller == null) {
            reply(exchange, 401, "text/plain", "Token invalid");
            return;
        }
        // The user segment is looked up literally, so "default" is just another id here and gets
        // 404 unless an account was added under that name; the Picasa Web Albums API takes
        // "default" to mean the signed-in user.
        User user = mUsers.get(m.group(2));
        if (user == null) {
            reply(exchange, 404, "text/plain", "No such user");
            return;
        }
        String albumId = m.group(3);
        String photoId = m.group(4);
        byte[] body = read(exchange.getRequestBody());
        if (albumId == null) {
            if ("POST".equals(method)) {
                if (user != caller) {
                    reply(exchange, 403, "text/plain", "Not your account");
                    return;
                }
                Album album = new Album();
                album.id = String.valueOf(mNextId.incrementAndGet());
                String entry = new String(body, StandardCharsets.UTF_8);
                // Only title and summary are read from the posted entry; any gphoto:access or
                // other album setting in it is ignored, and every album is listed as public, while
                // the real API honours the access given on creation.
                album.title = element(entry, "title");
                album.summary = element(entry, "summary");
                album.created = System.currentTimeMillis();
                album.updated = album.created;
                user.albums.put(album.id, album);
                reply(exchange, 201, "application/atom+xml", doc(albumEntry(user, album)));
            } else {
                // Album feeds here carry no openSearch:totalResults, startIndex or itemsPerPage
                // elements, which GData feeds include. A kind parameter is also ignored on this
                // path, so kind=photo still lists albums instead of photos.
                StringBuilder sb = new StringBuilder(feedHead(user));
                for (Album album : page(new ArrayList<Album>(user.albums.values()), query)) {
                    sb.append(albumEntry(user, album));
                }
                reply(exchange, 200, "application/atom+xml", doc(sb.append("</feed>").toString()));
            }
            return;
        }
        Album album = user.albums.get(albumId);
        if (album == null) {
            reply(exchange, 404, "text/plain", "No album found.");
            return;
        }
        if (photoId == null) {
            if ("POST".equals(method)) {
                if (user != caller) {
                    reply(exchange, 403, "text/plain", "Not your album");
                    return;
                }
                Photo photo = new Photo();
                photo.id = String.valueOf(mNextId.incrementAndGet());
                photo.albumId = album.id;
                String slug = exchange.getRequestHeaders().getFirst("Slug");
                photo.title = slug != null ? slug : photo.id + ".jpg";
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                photo.type = type != null ? type : "image/jpeg";
                // The whole request body is stored as the image. The real API also accepts
                // multipart/related uploads that pair an Atom entry with the image; this stub
                // would store such a request, metadata and all, as the photo's bytes.
                photo.bytes = body;
                photo.created = System.currentTimeMillis();
                try {
                    java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
                    if (image != null) {
                        photo.width = image.getWidth();
                        photo.height = image.getHeight();
                    }
                } catch (IOException e) {
                    // an image the server can't read keeps no size
                }
                album.photos.put(photo.id, photo);
                album.updated = photo.created;
                reply(exchange, 201, "application/atom+xml", doc(photoEntry(user, album, photo)));
            } else {
                StringBuilder sb = new StringBuilder(feedHead(user));
                for (Photo photo : page(new ArrayList<Photo>(album.photos.values()), query)) {
                    sb.append(photoEntry(user, album, photo));
                }
                reply(exchange, 200, "application/atom+xml", doc(sb.append("</feed>").toString()));
            }
            return;
        }
        Photo photo = album.photos.get(photoId);
        if (photo == null) {
            reply(exchange, 404, "text/plain", "No photo found.");
            return;
        }
        if ("POST".equals(method)) {
            Comment comment = new Comment();
            comment.id = String.valueOf(mNextId.incrementAndGet());
            comment.photoId = photo.id;
            comment.text = element(new String(body, StandardCharsets.UTF_8), "content");
            comment.author = caller;
            comment.created = System.currentTimeMillis();
            photo.comments.add(comment);
            reply(exchange, 201, "application/atom+xml", doc(commentEntry(comment)));
        } else if ("entry".equals(m.group(1))) {
            reply(exchange, 200, "application/atom+xml", doc(photoEntry(user, album, photo)));
        } else if (query != null && query.contains("kind=comment")) {
            StringBuilder sb = new StringBuilder(feedHead(user));
            for (Comment comment : page(photo.comments, query)) {
                sb.append(commentEntry(comment));
            }
            reply(exchange, 200, "application/atom+xml", doc(sb.append("</feed>").toString()));
        } else {
            reply(exchange, 200, "application/atom+xml", doc(photoEntry(user, album, photo)));
        }
    }

    /** The part of a feed that start-index (from 1) and max-results ask for. */
    private static <T> List<T> page(List<T> all, String query) {
        int start = Math.max(1, number(query, "start-index", 1));
        int max = number(query, "max-results", Integer.MAX_VALUE);
        if (start > all.size()) {
            return new ArrayList<T>();
        }
        return all.subList(start - 1, (int) Math.min(all.size(), (long) start - 1 + max));
    }

    private static int number(String query, String name, int fallback) {
        if (query != null) {
            Matcher m = Pattern.compile("(?:^|&)" + name + "=(\\d+)").matcher(query);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return fallback;
    }

    private User caller(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return null;
        }
        return mTokens.get(auth.substring("OAuth ".length()).trim());
    }

    private Photo findPhoto(String id) {
        for (User user : mUsers.values()) {
            for (Album album : user.albums.values()) {
                if (album.photos.containsKey(id)) {
                    return album.photos.get(id);
                }
            }
        }
        return null;
    }

    private String feedHead(User user) {
        return "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'"
                + " xmlns:media='http://search.yahoo.com/mrss/' xmlns:app='http://www.w3.org/2007/app'"
                + " xmlns:georss='http://www.georss.org/georss' xmlns:gml='http://www.opengis.net/gml'>"
                + "<gphoto:user>" + user.id + "</gphoto:user>"
                + "<gphoto:nickname>" + esc(user.nickname) + "</gphoto:nickname>";
    }

    private String albumEntry(User user, Album album) {
        Photo cover = album.photos.isEmpty() ? null : album.photos.values().iterator().next();
        String coverUrl = cover != null ? address(cover) : mBase + "/media/none";
        return "<entry><id>" + mBase + "/data/entry/api/user/" + user.id + "/albumid/" + album.id + "</id>"
                + "<published>" + time(album.created) + "</published><updated>" + time(album.updated) + "</updated>"
                + "<title>" + esc(album.title) + "</title><summary>" + esc(album.summary) + "</summary>"
                + "<rights>public</rights>"
                + "<link rel='alternate' type='text/html' href='" + mBase + "/" + user.id + "/" + album.id + "'/>"
                + "<gphoto:id>" + album.id + "</gphoto:id><gphoto:user>" + user.id + "</gphoto:user>"
                + "<gphoto:nickname>" + esc(user.nickname) + "</gphoto:nickname>"
                + "<gphoto:access>public</gphoto:access><gphoto:timestamp>" + album.created + "</gphoto:timestamp>"
                + "<gphoto:numphotos>" + album.photos.size() + "</gphoto:numphotos>"
                + "<media:group><media:title>" + esc(album.title) + "</media:title>"
                + "<media:description>" + esc(album.summary) + "</media:description>"
                + "<media:content url='" + coverUrl + "' type='" + (cover != null ? cover.type : "image/jpeg") + "' medium='image'/>"
                + "<media:thumbnail url='" + coverUrl + "' height='512' width='512'/>"
                + "</media:group></entry>";
    }

    private String photoEntry(User user, Album album, Photo photo) {
        String url = address(photo);
        return "<entry><id>" + mBase + "/data/entry/api/user/" + user.id + "/albumid/" + album.id + "/photoid/" + photo.id + "</id>"
                + "<published>" + time(photo.created) + "</published><updated>" + time(photo.created) + "</updated>"
                + "<title>" + esc(photo.title) + "</title><summary></summary>"
                + "<content type='" + photo.type + "' src='" + url + "'/>"
                + "<link rel='alternate' type='text/html' href='" + mBase + "/" + user.id + "/" + album.id + "/" + photo.id + "'/>"
                + "<gphoto:id>" + photo.id + "</gphoto:id><gphoto:albumid>" + album.id + "</gphoto:albumid>"
                + "<gphoto:access>public</gphoto:access>"
                + "<gphoto:width>" + photo.width + "</gphoto:width><gphoto:height>" + photo.height + "</gphoto:height>"
                + "<gphoto:size>" + photo.bytes.length + "</gphoto:size><gphoto:timestamp>" + photo.created + "</gphoto:timestamp>"
                + "<gphoto:commentCount>" + photo.comments.size() + "</gphoto:commentCount>"
                + "<media:group><media:title>" + esc(photo.title) + "</media:title><media:description></media:description>"
                + "<media:content url='" + url + "' height='" + photo.height + "' width='" + photo.width
                + "' type='" + photo.type + "' medium='image' fileSize='" + photo.bytes.length + "'/>"
                + "<media:thumbnail url='" + url + "' height='" + photo.height + "' width='" + photo.width + "'/>"
                + "</media:group></entry>";
    }

    /** The photo's address: its id and its format (image/png: .png, image/jpeg: .jpg), as the service's end with. */
    private String address(Photo photo) {
        return mBase + "/media/" + photo.id + "." + FlickrWebServer.format(photo.type);
    }

    private String commentEntry(Comment comment) {
        return "<entry><id>" + comment.id + "</id><published>" + time(comment.created) + "</published>"
                + "<updated>" + time(comment.created) + "</updated><app:edited>" + time(comment.created) + "</app:edited>"
                + "<title>" + esc(comment.author.nickname) + "</title><content>" + esc(comment.text) + "</content>"
                + "<author><name>" + esc(comment.author.nickname) + "</name><uri>" + mBase + "/" + comment.author.id + "</uri>"
                + "<gphoto:user>" + comment.author.id + "</gphoto:user><gphoto:nickname>" + esc(comment.author.nickname)
                + "</gphoto:nickname><gphoto:thumbnail>" + mBase + "/media/none</gphoto:thumbnail></author>"
                + "<gphoto:id>" + comment.id + "</gphoto:id><gphoto:photoid>" + comment.photoId + "</gphoto:photoid></entry>";
    }

    private static String doc(String xml) {
        if (xml.startsWith("<entry>")) {
            xml = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'"
                    + " xmlns:media='http://search.yahoo.com/mrss/' xmlns:app='http://www.w3.org/2007/app'>"
                    + xml.substring("<entry>".length());
        }
        return "<?xml version='1.0' encoding='UTF-8'?>" + xml;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The text of the first element of that name in an Atom entry ("" when it has none). */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unesc(m.group(1).trim()) : "";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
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

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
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
