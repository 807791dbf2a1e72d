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
            {"com.teltario.socialnetwork.twitter.api.TwitterApi", "instance"},
            {"com.teltario.socialnetwork.twitter.TwitterDispatcher", "instance"},
            {"com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi", "instance"},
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
        if (sSylelin == null) {
            sSylelin = new SylelinWebServer();
            System.setProperty(ServerSettings.KEY_SYLELIN, sSylelin.start());
        }
        sSylelin.addAccount(SYLELIN_ID, "beachcomber", SYLELIN_TOKEN, SYLELIN_SECRET);
        SharedPrefUtils.AUTH_DATA.storeAuthData(app, "com.teltario.zenui.account.sylelin", SYLELIN_TOKEN,
                SYLELIN_SECRET, "beachcomber", SYLELIN_ID, null);
    }

    /**
     * A Flickr account on the Flickr replacement (which this device trusts), signed in as the
     * Flickr sign-in screen leaves it: the service's accounts row with the OAuth token and secret.
     */
    public static void signInFlickr(Application app) throws Exception {
        if (sFlickr == null) {
            sFlickr = new FlickrWebServer();
            sFlickrHost = sFlickr.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(sFlickr.clientContext().getSocketFactory());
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
    }

    /** Uploads photos to Flickr and makes an album (photoset) of them, as the user's other devices would. */
    public static String addFlickrAlbum(String title, int photos) throws Exception {
        String first = null;
        String album = null;
        for (int i = 0; i < photos; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(i % 2 == 0 ? Color.RED : Color.YELLOW);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            String photo = flickr("/services/upload/?title=" + title + "-" + i, png.toByteArray())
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

    /** Puts an album with the given number of photos on the server, as the user's other devices would. */
    public static String addAlbum(String title, int photos) throws Exception {
        String entry = "<entry xmlns='http://www.w3.org/2005/Atom'><title>" + title + "</title><summary>"
                + title + " pictures</summary></entry>";
        String response = post("/data/feed/api/user/" + USER_ID, "application/atom+xml", entry.getBytes("UTF-8"), null);
        String albumId = response.replaceAll("(?s).*<gphoto:id>([^<]+)</gphoto:id>.*", "$1");
        for (int i = 0; i < photos; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(i % 2 == 0 ? Color.BLUE : Color.GREEN);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            post("/data/feed/api/user/" + USER_ID + "/albumid/" + albumId, "image/png", png.toByteArray(),
                    title + "-" + i + ".png");
        }
        return albumId;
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

    /** Waits for the summary callback (source 407) of one update request. */
    public static class Waiter extends ISocialNetworkManagerCallback.Stub {
        public final List<String> results = new ArrayList<String>();
        private CountDownLatch mLatch = new CountDownLatch(1);
        private int mKind;

        public void expect(int kind) {
            mKind = kind;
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

        @Override
        public void onSocialCB00000001(int source, String account, int error) {
        }

        @Override
        public void onSocialCB00000002(int source, String account, int error) {
        }

        @Override
        public void onSocialCB00000003(int source, int type, int error, UpdateResponse response) {
            results.add(type + ":" + source + ":" + error);
            if (source == 407) {
                done(type);
            }
        }

        @Override
        public void onSocialCB00000004(int source, int flag, String id, int error, PostResponse response) {
            results.add(flag + ":" + source + ":" + error);
            if (source == 407) {
                done(flag);
            }
        }

        @Override
        public void onSocialCB00000005(int source, int idType, String id, int flag, int error, boolean response) {
        }

        @Override
        public void onSocialCB00000006(int source, int error, double latitude, double longitude,
                List<SocialNetworkLocation> response) {
        }

        @Override
        public void onSocialCB00000008(int source, int error, String postId) {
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
