package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.util.ServerSettings;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.teltario.stubs.sns.FacebookWebServer;
import com.teltario.stubs.sns.FlickrWebServer;
import com.teltario.stubs.sns.PicasaWebServer;
import com.teltario.stubs.sns.SylelinWebServer;
import com.teltario.stubs.sns.TwitterWebServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device around the social network service: a Google account signed in to the service (as
 * the sign-in screen leaves it) whose albums live on the Picasa replacement on this machine.
 */
public final class SocialNetworkHost {
    public static final String ACCOUNT = "photographer@example.com";
    public static final String USER_ID = "107215903468837052145";
    public static final String TOKEN = "ya29.local-replacement-token";
    public static final int SOURCE_GOOGLE = 128;

    public static final String SYLELIN_ID = "5230117";
    public static final String SYLELIN_TOKEN = "sylelin-token";
    public static final String SYLELIN_SECRET = "sylelin-secret";

    public static final int SOURCE_FLICKR = 2;
    public static final String FLICKR_ID = "48213690@N05";
    public static final String FLICKR_NAME = "riverwalker";
    public static final String FLICKR_TOKEN = "72157700000000001-flickrtoken";

    private static PicasaWebServer sServer;
    private static FlickrWebServer sFlickr;
    private static String sFlickrHost;
    private static SylelinWebServer sSylelin;
    private static TwitterWebServer sTwitter;

    public static final int SOURCE_TWITTER = 16;
    public static final long TWITTER_ID = 2244994945L;
    public static final String TWITTER_NAME = "tidewatcher";
    public static final String TWITTER_TOKEN = TWITTER_ID + "-twittertoken";
    private static String sBase;

    public static final int SOURCE_FACEBOOK = 1;
    public static final String FACEBOOK_ID = "100004837215562";
    public static final String FACEBOOK_NAME = "Lighthouse Keeper";
    public static final String FACEBOOK_EMAIL = "keeper@example.com";
    public static final String FACEBOOK_TOKEN = "CAAFacebookReplacementToken";
    private static FacebookWebServer sFacebook;
    private static int sFacebookFriends;
    private static final List<java.security.cert.Certificate> sTrusted = new ArrayList<java.security.cert.Certificate>();

    private SocialNetworkHost() {
    }

    /**
     * The permissions the service asks the user for at its first start, granted. Each test is a
     * new start of the program, so the engines' and the provider's process-wide instances (kept
     * with the context and database of the run that made them) begin anew.
     */
    public static void grantPermissions(Application app) {
        String[][] singletons = {
            {"com.teltario.socialnetwork.googleplus.GooglePlusApi", "mGooglePlusApi"},
            {"com.teltario.socialnetwork.googleplus.account.AccountSet", "mAccountSet"},
            {"com.teltario.socialnetwork.flickr.api.FlickrApi", "instance"},
            {"com.teltario.socialnetwork.flickr.FlickrDispatcher", "instance"},
            {"com.teltario.socialnetwork.sylelin.api.SylelinApi", "sInstance"},
            {"com.teltario.socialnetwork.sylelin.SylelinDispatcher", "instance"},
            {"com.teltario.socialnetwork.twitter.api.TwitterApi", "instance"},
            {"com.teltario.socialnetwork.twitter.TwitterDispatcher", "instance"},
            {"com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi", "instance"},
            {"com.teltario.socialnetwork.facebook.api.FacebookApi", "mInstance"},
            {"com.teltario.socialnetwork.facebook.FacebookDispatcher", "instance"},
            {"com.teltario.provider.socialnetwork.DatabaseHelper", "sInstance"},
        };
        for (String[] singleton : singletons) {
            try {
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // the service's provider as this start creates it, over this start's database
        org.robolectric.Robolectric.setupContentProvider(
                com.teltario.provider.socialnetwork.SocialNetworkProvider.class, SocialNetworkContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The replacement server, the signed-in account and the permissions the user granted. */
    public static String prepare(Application app) throws Exception {
        grantPermissions(app);
        return signIn(app);
    }

    /**
     * The replacement server with the account on it, and the account signed in on the device as
     * the Google sign-in screen leaves it (device account with its token, the service's account list).
     */
    public static String signIn(Application app) throws Exception {
        if (sServer == null) {
            sServer = new PicasaWebServer();
            sBase = sServer.start();
        }
        System.setProperty(ServerSettings.KEY_PICASA, sBase);
        sServer.addAccount(USER_ID, "Photographer", TOKEN);

        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // the account's Google user id, as Google's sign-in keeps it on the device (the Plus stand-in reads it)
        AccountManager.get(app).setUserData(account, "GoogleUserId", USER_ID);
        AccountManager.get(app).setAuthToken(account, "oauth2:http://picasaweb.google.com/data/", TOKEN);
        SharedPreferences pref = app.getSharedPreferences("com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE);
        Set<String> names = new HashSet<String>();
        names.add(ACCOUNT);
        pref.edit().putStringSet("com.google@account_name_list", names)
                .putString("com.google@name_to_id[" + ACCOUNT + "]", USER_ID).commit();
        return sBase;
    }

    /**
     * A Twitter account on the Twitter replacement (twitter4j's base URLs point at it), signed in
     * as the Twitter app's hand-off leaves it: the token, secret, screen name and user id.
     */
    public static void signInTwitter(Application app) throws Exception {
        if (sTwitter == null) {
            sTwitter = new TwitterWebServer();
            TwitterWebServer.pointAt(sTwitter.start());
        }
        sTwitter.addAccount(TWITTER_ID, TWITTER_NAME, TWITTER_TOKEN);
        SharedPrefUtils.AUTH_DATA.storeAuthData(app, "com.teltario.zenui.account.twitter", TWITTER_TOKEN,
                "twitter-secret", TWITTER_NAME, String.valueOf(TWITTER_ID), null);
    }

    /** A Sylelin account on the Sylelin replacement, signed in as the Sylelin app's hand-off leaves it. */
    public static void signInSylelin(Application app) throws Exception {
        sylelinAccount();
        SharedPrefUtils.AUTH_DATA.storeAuthData(app, "com.teltario.zenui.account.sylelin", SYLELIN_TOKEN,
                SYLELIN_SECRET, "beachcomber", SYLELIN_ID, null);
    }

    /** The Sylelin replacement with the account on it. */
    public static void sylelinAccount() throws Exception {
        if (sSylelin == null) {
            sSylelin = new SylelinWebServer();
            System.setProperty(ServerSettings.KEY_SYLELIN, sSylelin.start());
        }
        sSylelin.addAccount(SYLELIN_ID, "beachcomber", SYLELIN_TOKEN, SYLELIN_SECRET);
    }

    /**
     * Someone the Sylelin account has as a friend (kind "Friends"), follows ("Following") or is
     * followed by ("Fans"), as the user's other devices would make them.
     */
    public static void addSylelinContact(String kind, String id, String name) {
        sSylelin.addContact(SYLELIN_ID, kind, id, name);
    }

    /**
     * A Flickr account on the Flickr replacement (which this device trusts), signed in as the
     * Flickr sign-in screen leaves it: the service's accounts row with the OAuth token and secret, and
     * the gallery's row of the signed-in cloud (FlickrLoginActivity.syncGalleryDB).
     */
    public static void signInFlickr(Application app) throws Exception {
        if (sFlickr == null) {
            AndroidHttp.install();
            sFlickr = new FlickrWebServer();
            sFlickrHost = sFlickr.start();
            trust(sFlickr.certificate());
        }
        System.setProperty(ServerSettings.KEY_FLICKR, sFlickrHost);
        sFlickr.addAccount(FLICKR_ID, FLICKR_NAME, FLICKR_TOKEN);
        ContentValues account = new ContentValues();
        account.put("account_type", "com.teltario.zenui.account.flickr");
        account.put("user_name", FLICKR_NAME);
        account.put("user_id", FLICKR_ID);
        account.put("user_token", FLICKR_TOKEN);
        account.put("user_secret", "flickr-secret");
        app.getContentResolver().insert(SocialNetworkContract.Accounts.CONTENT_URI_FOR_GALLERY, account);
        ContentValues state = new ContentValues();
        state.put("cloud_type", "com.teltario.zenui.account.flickr");
        state.put("account_name", FLICKR_NAME);
        app.getContentResolver().insert(
                android.net.Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table"), state);
    }

    /** The device trusts the replacement's certificate (beside those of the other replacements). */
    private static void trust(java.security.cert.Certificate certificate) throws Exception {
        sTrusted.add(certificate);
        java.security.KeyStore store = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        store.load(null, null);
        for (int i = 0; i < sTrusted.size(); i++) {
            store.setCertificateEntry("replacement" + i, sTrusted.get(i));
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // the platform's HttpClient keeps for the process the default it first read (maybe in an earlier test): this one
        java.lang.reflect.Field holder = Class.forName("org.apache.http.conn.ssl.SSLSocketFactory$NoPreloadHolder")
                .getDeclaredField("DEFAULT_FACTORY");
        java.lang.reflect.Field factory = org.apache.http.conn.ssl.SSLSocketFactory.class.getDeclaredField("socketfactory");
        holder.setAccessible(true);
        factory.setAccessible(true);
        factory.set(holder.get(null), context.getSocketFactory());
    }

    /**
     * A Facebook account on the Facebook replacement (graph.facebook.test, which this device resolves
     * to itself and trusts), signed in as the Facebook sign-in screen leaves it: the device's
     * Facebook account, the session opened with the token the Facebook app handed over, the user id.
     */
    public static void signInFacebook(Application app) throws Exception {
        facebookAccount();
        facebookDeviceAccount(app);
        android.os.Bundle handOff = new android.os.Bundle();
        handOff.putString("com.facebook.platform.extra.ACCESS_TOKEN", FACEBOOK_TOKEN);
        handOff.putLong("com.facebook.platform.extra.EXPIRES_SECONDS_SINCE_EPOCH",
                System.currentTimeMillis() / 1000 + 60 * 24 * 3600);
        handOff.putStringArrayList("com.facebook.platform.extra.PERMISSIONS", new ArrayList<String>(
                java.util.Arrays.asList(com.teltario.socialnetwork.facebook.FacebookEngineInfo.PERMISSIONS_ALL)));
        com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi.createSessionTokenFromService(app, handOff);
        SharedPrefUtils.AUTH_DATA.storeUserID(app, "com.facebook.auth.login", FACEBOOK_ID);
    }

    /**
     * The device's Facebook account as the Facebook app's sign-in leaves it: its token and the permissions the
     * token carries, which the app's token hand-off (FacebookApp) answers.
     */
    public static void facebookDeviceAccount(Application app) {
        Account account = new Account(FACEBOOK_NAME, FacebookApp.ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, FacebookApp.ACCOUNT_TYPE, FACEBOOK_TOKEN);
        accounts.setUserData(account, FacebookApp.PERMISSIONS,
                android.text.TextUtils.join(",", com.teltario.socialnetwork.facebook.FacebookEngineInfo.PERMISSIONS_ALL));
    }

    /** The Facebook replacement (graph.facebook.test, resolved to this machine and trusted) with the account on it. */
    public static void facebookAccount() throws Exception {
        if (sFacebook == null) {
            AndroidHttp.install();
            sFacebook = new FacebookWebServer();
            System.setProperty(ServerSettings.KEY_FACEBOOK, sFacebook.start());
            trust(sFacebook.certificate());
        }
        sFacebook.addAccount(FACEBOOK_ID, FACEBOOK_NAME, FACEBOOK_EMAIL, FACEBOOK_TOKEN);
    }

    /** A place on the Facebook replacement, as Facebook's own places are (a page with a location); returns its id. */
    public static String addFacebookPlace(String name, double latitude, double longitude) {
        return sFacebook.addPlace(name, latitude, longitude);
    }

    /**
     * The device's HTTP stack for the Facebook domain. The SDK puts every connection in chunked
     * streaming mode, which Android's stack ignores for a request without a body (GET) but the JDK's
     * refuses ("cannot write to a URLConnection if doOutput=false"); here the mode applies only
     * to a request that writes a body, as on the device. It also leads flickrj's uploads to the Flickr
     * replacement (flickrUpload). Set once for the JVM.
     */
    static final class AndroidHttp extends HttpURLConnection {
        private static java.net.URLStreamHandler sJdk;
        private final HttpURLConnection mReal;
        private int mChunk = -1;

        static synchronized void install() throws Exception {
            if (sJdk != null) {
                return;
            }
            java.lang.reflect.Field handler = URL.class.getDeclaredField("handler");
            handler.setAccessible(true);
            sJdk = (java.net.URLStreamHandler) handler.get(new URL("https://graph." + FacebookWebServer.DOMAIN + "/"));
            try {
                URL.setURLStreamHandlerFactory(new java.net.URLStreamHandlerFactory() {
                    public java.net.URLStreamHandler createURLStreamHandler(String protocol) {
                        if (!"https".equals(protocol)) {
                            return null;
                        }
                        return new java.net.URLStreamHandler() {
                            protected java.net.URLConnection openConnection(URL u) throws java.io.IOException {
                                java.net.URLConnection real = new URL(null, flickrUpload(u), sJdk).openConnection();
                                return u.getHost().endsWith(FacebookWebServer.DOMAIN)
                                        ? new AndroidHttp(u, (HttpURLConnection) real) : real;
                            }
                        };
                    }
                });
            } catch (Error alreadySet) {
                // an earlier test of this JVM installed it
            }
        }

        /** flickrj's uploads go to api.flickr.com at the https port (resolved to this machine): the Flickr replacement's port. */
        private static String flickrUpload(URL u) {
            return FlickrWebServer.UPLOAD_HOST.equals(u.getHost()) && sFlickrHost != null
                    ? "https://" + u.getHost() + sFlickrHost.substring(sFlickrHost.indexOf(':')) + u.getFile()
                    : u.toExternalForm();
        }

        AndroidHttp(URL url, HttpURLConnection real) {
            super(url);
            mReal = real;
        }

        @Override public void setChunkedStreamingMode(int chunk) { mChunk = chunk; }
        @Override public void setDoOutput(boolean out) { mReal.setDoOutput(out); }
        @Override public boolean getDoOutput() { return mReal.getDoOutput(); }
        @Override public java.io.OutputStream getOutputStream() throws java.io.IOException {
            if (mChunk >= 0) {
                mReal.setChunkedStreamingMode(mChunk);
            }
            return mReal.getOutputStream();
        }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { mReal.setRequestMethod(method); }
        @Override public String getRequestMethod() { return mReal.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { mReal.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { mReal.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return mReal.getRequestProperty(key); }
        @Override public java.util.Map<String, List<String>> getRequestProperties() { return mReal.getRequestProperties(); }
        @Override public void setConnectTimeout(int timeout) { mReal.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { mReal.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean use) { mReal.setUseCaches(use); }
        @Override public void setInstanceFollowRedirects(boolean follow) { mReal.setInstanceFollowRedirects(follow); }
        @Override public void connect() throws java.io.IOException { mReal.connect(); }
        @Override public void disconnect() { mReal.disconnect(); }
        @Override public boolean usingProxy() { return mReal.usingProxy(); }
        @Override public java.io.InputStream getInputStream() throws java.io.IOException { return mReal.getInputStream(); }
        @Override public java.io.InputStream getErrorStream() { return mReal.getErrorStream(); }
        @Override public int getResponseCode() throws java.io.IOException { return mReal.getResponseCode(); }
        @Override public String getResponseMessage() throws java.io.IOException { return mReal.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return mReal.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return mReal.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return mReal.getHeaderFieldKey(n); }
        @Override public java.util.Map<String, List<String>> getHeaderFields() { return mReal.getHeaderFields(); }
        @Override public String getContentType() { return mReal.getContentType(); }
        @Override public String getContentEncoding() { return mReal.getContentEncoding(); }
        @Override public int getContentLength() { return mReal.getContentLength(); }
    }

    /** Makes a Facebook album with photos in it, as the user's other devices would; returns its id. */
    public static String addFacebookAlbum(String title, int photos) throws Exception {
        String album = graph("/me/albums", "name", title, null)
                .replaceAll("(?s).*\"id\":\"([^\"]+)\".*", "$1");
        for (int i = 0; i < photos; i++) {
            graph("/" + album + "/photos", "message", title + "-" + i, png(i % 2 == 0 ? Color.CYAN : Color.MAGENTA));
        }
        return album;
    }

    /** A friend of the user's: another account of the Facebook replacement, with its own token; returns its id. */
    public static String addFacebookFriend(String name) {
        String id = String.valueOf(Long.parseLong(FACEBOOK_ID) + ++sFacebookFriends);
        sFacebook.addFriend(FACEBOOK_ID, id, name, FACEBOOK_TOKEN + id);
        return id;
    }

    /**
     * What an account (the user or a friend) does on its own devices: a Graph POST with its token and
     * the given fields (a post, a check-in, a comment, a like; to a "photos" edge with a picture); returns the answer.
     */
    public static String facebookAs(String userId, String path, String... fields) throws Exception {
        return graph(userId.equals(FACEBOOK_ID) ? FACEBOOK_TOKEN : FACEBOOK_TOKEN + userId, path,
                path.endsWith("/photos") ? png(Color.GREEN) : null, fields);
    }

    /** The user's unread notifications on the Facebook replacement, each by the id the service marks it with. */
    public static List<String> facebookUnreadNotifications() {
        List<String> ids = new ArrayList<String>();
        for (String id : sFacebook.unreadNotifications(FACEBOOK_ID)) {
            ids.add(id.substring(("notif_" + FACEBOOK_ID + "_").length()));
        }
        return ids;
    }

    private static String graph(String path, String name, String value, byte[] file) throws Exception {
        return graph(FACEBOOK_TOKEN, path, file, name, value);
    }

    private static String graph(String token, String path, byte[] file, String... fields) throws Exception {
        String boundary = "replacement-boundary";
        HttpURLConnection connection = (HttpURLConnection) new URL("https://graph."
                + System.getProperty(ServerSettings.KEY_FACEBOOK) + "/v2.2" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        java.io.OutputStream out = connection.getOutputStream();
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n"
                + token + "\r\n";
        for (int i = 0; i + 1 < fields.length; i += 2) {
            head += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                    + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
        }
        out.write(head.getBytes("UTF-8"));
        if (file != null) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"p.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
            out.write(file);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return new String(drain(connection.getInputStream()), "UTF-8");
    }

    /** Uploads photos to Flickr and makes an album (photoset) of them, as the user's other devices would. */
    public static String addFlickrAlbum(String title, int photos) throws Exception {
        String first = null;
        String album = null;
        for (int i = 0; i < photos; i++) {
            String photo = flickr("/services/upload/?title=" + title + "-" + i, png(i % 2 == 0 ? Color.RED : Color.YELLOW))
                    .replaceAll("(?s).*<photoid>([^<]+)</photoid>.*", "$1");
            if (first == null) {
                first = photo;
                album = flickr("/services/rest/?method=flickr.photosets.create&title=" + title
                        + "&primary_photo_id=" + photo, null).replaceAll("(?s).*\"id\":\"([^\"]+)\".*", "$1");
            } else {
                flickr("/services/rest/?method=flickr.photosets.addPhoto&photoset_id=" + album
                        + "&photo_id=" + photo, null);
            }
        }
        return album;
    }

    /** Another Flickr account, added to the signed-in one's contacts, as the user's other devices would. */
    public static void addFlickrContact(String id, String name) {
        sFlickr.addAccount(id, name, id + "-flickrtoken");
        sFlickr.addContact(FLICKR_ID, id);
    }

    private static String flickr(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + sFlickrHost + path
                + "&format=json&nojsoncallback=1&api_key=host&oauth_token=" + FLICKR_TOKEN).openConnection();
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        return new String(drain(connection.getInputStream()), "UTF-8");
    }

    private static byte[] drain(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The network refuses the account's token from now on. */
    public static void revokeToken() {
        sServer.revokeToken(TOKEN);
    }

    public static void revokeTwitterToken() {
        sTwitter.revokeToken(TWITTER_TOKEN);
    }

    /**
     * Another account of the Twitter replacement, as it signed up on its own devices: one the user
     * follows (friend) or one that follows the user; from its devices it tweets the given texts, in order.
     */
    public static void addTwitterAccount(long id, String screenName, boolean friend, String... tweets) throws Exception {
        sTwitter.addAccount(id, screenName, id + "-twittertoken");
        if (friend) {
            sTwitter.follow(TWITTER_ID, id);
        } else {
            sTwitter.follow(id, TWITTER_ID);
        }
        for (String tweet : tweets) {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("twitter4j.restBaseURL") + "statuses/update.json").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + id + "-twittertoken\"");
            connection.getOutputStream().write(("status=" + java.net.URLEncoder.encode(tweet, "UTF-8")).getBytes("UTF-8"));
            drain(connection.getInputStream());
        }
    }

    /** Puts an album with the given number of photos on the server, as the user's other devices would. */
    public static String addAlbum(String title, int photos) throws Exception {
        String entry = "<entry xmlns='http://www.w3.org/2005/Atom'><title>" + title + "</title><summary>"
                + title + " pictures</summary></entry>";
        String response = post("/data/feed/api/user/" + USER_ID, "application/atom+xml", entry.getBytes("UTF-8"), null);
        String albumId = response.replaceAll("(?s).*<gphoto:id>([^<]+)</gphoto:id>.*", "$1");
        for (int i = 0; i < photos; i++) {
            post("/data/feed/api/user/" + USER_ID + "/albumid/" + albumId, "image/png", png(i % 2 == 0 ? Color.BLUE : Color.GREEN),
                    title + "-" + i + ".png");
        }
        return albumId;
    }

    /** A 64 x 48 picture of one colour, as a PNG file's bytes. */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static String post(String path, String type, byte[] body, String slug) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(sBase + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "OAuth " + TOKEN);
        connection.setRequestProperty("Content-Type", type);
        if (slug != null) {
            connection.setRequestProperty("Slug", slug);
        }
        connection.getOutputStream().write(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        java.io.InputStream in = connection.getInputStream();
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Waits for the summary callback (source 407) of one update request, or for a login's, near-places', check-in's or like's answer. */
    public static class Waiter extends ISocialNetworkManagerCallback.Stub {
        public static final int LOGIN = 1;
        /** A near-places answer (kind PLACES) and a check-in's (kind CHECKIN). */
        public static final int PLACES = 6;
        public static final int CHECKIN = 8;
        public final List<String> results = new ArrayList<String>();
        /** The ids the posts and check-ins answered, and the places near-places answered. */
        public final List<String> ids = new ArrayList<String>();
        public final List<SocialNetworkLocation> places = new ArrayList<SocialNetworkLocation>();
        private CountDownLatch mLatch = new CountDownLatch(1);
        private int mKind;
        private int mSource = 407;

        public void expect(int kind) {
            expect(kind, 407);
        }

        /** For an update that sends no summary: its answer from the one source. */
        public void expect(int kind, int source) {
            mKind = kind;
            mSource = source;
            mLatch = new CountDownLatch(1);
        }

        public void await() throws InterruptedException {
            if (!mLatch.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("no answer from the service");
            }
        }

        private void done(int kind) {
            if (kind == mKind) {
                mLatch.countDown();
            }
        }

        /** A login's answer: kind LOGIN. */
        @Override
        public void onSocialCB00000001(int source, String account, int error) {
            results.add(LOGIN + ":" + source + ":" + error);
            done(LOGIN);
        }

        @Override
        public void onSocialCB00000002(int source, String account, int error) {
        }

        @Override
        public void onSocialCB00000003(int source, int type, int error, UpdateResponse response) {
            results.add(type + ":" + source + ":" + error);
            if (source == mSource) {
                done(type);
            }
        }

        @Override
        public void onSocialCB00000004(int source, int flag, String id, int error, PostResponse response) {
            results.add(flag + ":" + source + ":" + error);
            ids.add(id);
            if (source == mSource) {
                done(flag);
            }
        }

        @Override
        public void onSocialCB00000005(int source, int idType, String id, int flag, int error, boolean response) {
            results.add(flag + ":" + source + ":" + error + ":" + response);
            done(flag);
        }

        @Override
        public void onSocialCB00000006(int source, int error, double latitude, double longitude,
                List<SocialNetworkLocation> response) {
            results.add(PLACES + ":" + source + ":" + error);
            places.addAll(response);
            done(PLACES);
        }

        @Override
        public void onSocialCB00000008(int source, int error, String postId) {
            results.add(CHECKIN + ":" + source + ":" + error);
            ids.add(postId);
            done(CHECKIN);
        }

        @Override
        public void onSocialCB00000009(int source, int kind, int result) {
            results.add(kind + ":" + source + ":" + result);
            done(kind);
        }

        @Override
        public void onSocialCB00000011(boolean status, int imageType, String path) {
        }
    }

    /** The one request of ./start: lists the account's albums through the service and prints them. */
    public static void request(IBinder binder) throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        signIn(app);
        // What the sign-in screen (GoogleLoginActivity) records for the running service.
        AccountSet.get(app).addNewAccount(ACCOUNT, USER_ID, null);
        addAlbum("Holidays", 2);
        addAlbum("Garden", 1);
        ISocialNetworkManager service = ISocialNetworkManager.Stub.asInterface(binder);
        Waiter waiter = new Waiter();
        service.social00000060(waiter);
        waiter.expect(264);
        service.social00000033(SOURCE_GOOGLE, ACCOUNT, USER_ID);
        waiter.await();
        System.out.println("[request] updateUserAlbums answered " + waiter.results);
        for (String album : albums(org.robolectric.RuntimeEnvironment.getApplication())) {
            System.out.println("[screen] album " + album);
        }
    }

    /** The albums the service stored: "name (count)". */
    public static List<String> albums(Context context) {
        List<String> albums = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI,
                new String[] {"album_name", "media_count"}, null, null, "album_name");
        try {
            while (cursor.moveToNext()) {
                albums.add(cursor.getString(0) + " (" + cursor.getInt(1) + ")");
            }
        } finally {
            cursor.close();
        }
        return albums;
    }
}
