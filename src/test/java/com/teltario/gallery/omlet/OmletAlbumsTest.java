/*
 * Opens the launcher straight onto the chat album set and checks it twice: once with no chat app
 * bound, and once with a content provider registered under the app's authority and a service bound
 * for its intent. The provider answers queries from in-memory SQLite tables and serves one JPEG
 * for every blob. The service reports every blob present and records feed sync requests. Before
 * each test, path objects and the binder's static service fields are reset so no earlier
 * connection is reused. Results are read through the album set page, the data manager's media set
 * and the album's contact counts.
 */
package com.teltario.gallery.omlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import mobisocial.osm.IOsmService;

/** The Omlet chats as albums: empty without the Omlet app, its feeds and pictures with it. */
@RunWith(ProgramTestRunner.class)
public class OmletAlbumsTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Before
    public void forgetObjectsOfEarlierTests() throws Exception {
        Host.forgetPathObjects();
        forgetOmletService();
    }

    /** The binder keeps the Omlet service of the process; each test binds its own. */
    static void forgetOmletService() throws Exception {
        // The binder keeps its service and connection in static fields. Both are nulled by
        // reflection and the binding flag is cleared, so the next open binds again.
        for (String name : new String[] {"sIOsmService", "sOsmServiceConnection"}) {
            java.lang.reflect.Field field = OmletServiceBinder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field binding = OmletServiceBinder.class.getDeclaredField("sIsBinding");
        binding.setAccessible(true);
        binding.set(null, false);
    }

    /**
     * Opens the launcher on the chat media path with the album set page as its target state. It
     * then polls for up to 8000 ms until the page is loaded and shows exactly the expected number
     * of albums.
     */
    private AlbumSetPage openOmletChats(final int albums) throws Exception {
        // The host is prepared over an empty folder, so the only albums come from the chat source.
        Host.prepare(RuntimeEnvironment.getApplication(), mTemp.newFolder("media").getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPhotoActivity.class)
                .putExtra("media-path", "/omlet/chat")
                .putExtra("action_target_state", AlbumSetPage.class.getName());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        final AlbumSetPage page = (AlbumSetPage) activity.getStateManager().getTopState();
        Host.waitFor(8000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isLoaded() && page.getAlbumCount() == albums;
            }
        });
        return page;
    }

    @Test
    public void withoutTheOmletAppTheChatsAreEmpty() throws Exception {
        // No service is registered for the bind intent here, so the page loads with no albums.
        AlbumSetPage page = openOmletChats(0);
        assertTrue(page.isLoaded());
        assertEquals(0, page.getAlbumCount());
    }

    @Test
    public void theAppsChatsAreAlbumsOfTheirPictures() throws Exception {
        File blob = mTemp.newFile("blob.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(blob)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the provider under the app's authority. The blob is set before any image is
        // requested, because openFile serves that file for every URI.
        FakeOmletProvider provider = Robolectric.setupContentProvider(FakeOmletProvider.class, OmletAPI.AUTHORITY);
        provider.blob = blob;
        // Two feeds are added, but only Family gets objects: pictures from senders 3, 4 and 3,
        // plus one text message.
        provider.addFeed(7, "Family", 1000);
        provider.addFeed(8, "Quiet chat", 900);
        provider.addObject(70, 7, "picture", 3, 500);
        provider.addObject(71, 7, "picture", 4, 600);
        provider.addObject(72, 7, "text", 3, 700);
        provider.addObject(73, 7, "picture", 3, 650);
        FakeOmletService service = new FakeOmletService();
        // The bind intent names the app's package, so the shadow hands over this service when the
        // gallery binds with that intent.
        Intent bind = new Intent("mobisocial.intent.action.BIND_SERVICE").setPackage("mobisocial.omlet");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("mobisocial.omlet", "mobisocial.omlet.OsmService"), service);

        AlbumSetPage page = openOmletChats(1);
        // a chat with no pictures is no album
        assertEquals(1, page.getAlbumCount());
        assertEquals("Family", page.getAlbumName(0));
        assertEquals("/omlet/chat/7", page.getAlbumPath(0));

        EPhotoApp app = (EPhotoApp) RuntimeEnvironment.getApplication();
        final MediaSet family = app.getDataManager().getMediaSet("/omlet/chat/7");
        // The text object is not counted, which leaves pictures 70, 71 and 73.
        assertEquals(3, family.getMediaItemCount());
        ArrayList<MediaItem> items = family.getMediaItem(0, 3);
        // newest first, each an Omlet item whose picture is the app's blob
        assertEquals("73", items.get(0).getPath().getSuffix());
        assertEquals("71", items.get(1).getPath().getSuffix());
        assertEquals(650, items.get(0).getDateInMs());
        assertEquals(3L, items.get(0).getSenderId());
        // Decoding runs on the app's thread pool; a width of 32 shows the blob JPEG itself was
        // decoded.
        Bitmap thumbnail = app.getThreadPool().submit(items.get(0).requestImage(MediaItem.TYPE_THUMBNAIL)).get();
        assertEquals(32, thumbnail.getWidth());
        // the people of the chat and how many pictures each posted
        int[][] people = ((OmletChatsAlbum) family).getContactIDsAndPublishNums();
        // people[0] holds sender ids and people[1] their picture counts: sender 3 posted 73 and
        // 70, and sender 4 posted 71.
        assertArrayEquals(new int[] {3, 4}, people[0]);
        assertArrayEquals(new int[] {2, 1}, people[1]);
        // when the service connected, the gallery asked it to sync each feed
        assertTrue(service.synced.contains(Uri.parse("content://mobisocial.osm/feeds/7")));
    }

    /** The Omlet app's provider, over a database of its feeds and objects. */
    public static class FakeOmletProvider extends ContentProvider {
        /**
         * The file returned for every openFile call; it is package-visible so the test can set it
         * after the provider is created.
         */
        File blob;
        /**
         * Created in onCreate; it holds the feeds, objects and identities tables that query reads
         * by name.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create(null) opens a database that lives only in memory, so each provider instance
            // starts empty.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE feeds (Id INTEGER, Name TEXT, Kind TEXT, MemberCount INTEGER,"
                    + " Identifier TEXT, NumUnread INTEGER, NumUnreadPictures INTEGER,"
                    + " NumUnreadVideos INTEGER, ThumbnailHash BLOB, Writable INTEGER, RenderableTime INTEGER)");
            mDb.execSQL("CREATE TABLE objects (Id INTEGER, FeedId INTEGER, type TEXT, senderId INTEGER,"
                    + " serverTimestamp INTEGER, thumbnailHash BLOB, fullsizeHash BLOB, fullsizeWidth INTEGER,"
                    + " fullsizeHeight INTEGER, latitude REAL, longitude REAL, LikeCount INTEGER, GifHash BLOB,"
                    + " Height INTEGER, Width INTEGER, EncodedLikes BLOB, FileHash BLOB)");
            mDb.execSQL("CREATE TABLE identities (Id INTEGER, Name TEXT, Owned INTEGER,"
                    + " LinkingTokenId INTEGER, ThumbnailHash BLOB)");
            return true;
        }

        /**
         * Adds a writable feed with two members, no unread counts, and the given time as
         * RenderableTime.
         */
        void addFeed(long id, String name, long time) {
            ContentValues v = new ContentValues();
            v.put("Id", id);
            v.put("Name", name);
            v.put("MemberCount", 2);
            v.put("Identifier", "feed" + id);
            v.put("NumUnread", 0);
            v.put("NumUnreadPictures", 0);
            v.put("NumUnreadVideos", 0);
            v.put("Writable", 1);
            v.put("RenderableTime", time);
            mDb.insert("feeds", null, v);
        }

        /**
         * Adds an object. Non-text objects get two-byte thumbnail and full-size hashes built from
         * the id, so id 70 gets {70, 1} and {70, 2}. Text objects keep both hashes null.
         */
        void addObject(long id, long feedId, String type, long sender, long time) {
            ContentValues v = new ContentValues();
            v.put("Id", id);
            v.put("FeedId", feedId);
            v.put("type", type);
            v.put("senderId", sender);
            v.put("serverTimestamp", time);
            if (!"text".equals(type)) {
                v.put("thumbnailHash", new byte[] {(byte) id, 1});
                v.put("fullsizeHash", new byte[] {(byte) id, 2});
            }
            v.put("fullsizeWidth", 32);
            v.put("fullsizeHeight", 24);
            v.put("LikeCount", 0);
            v.put("EncodedLikes", new byte[0]);
            mDb.insert("objects", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // The URI's last path segment is used as the table name, so a URI ending in objects
            // reads the objects table; no grouping is applied.
            return mDb.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null,
                    null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // Only URIs whose first path segment is blobs report a type: the JPEG type of the one
            // file served.
            return "blobs".equals(uri.getPathSegments().get(0)) ? "image/jpeg" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every URI and mode gets the same file opened read-only; a missing file gives
                // null instead of an exception.
                return ParcelFileDescriptor.open(blob, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The Omlet app's service: every blob is on the device; it records the feeds asked to sync. */
    static class FakeOmletService extends IOsmService.Stub {
        /**
         * Feed URIs passed to requestSyncLimit, in call order, for the test to inspect afterwards.
         */
        final ArrayList<Uri> synced = new ArrayList<Uri>();

        @Override
        public boolean[] isBlobAvailableMulti(Uri[] blobUris) {
            // Returns one true per requested URI, with the same length and order.
            boolean[] available = new boolean[blobUris.length];
            java.util.Arrays.fill(available, true);
            return available;
        }

        @Override
        public void requestBlobs(Uri[] blobUris, Messenger replyTo, Bundle[] datas) {
        }

        @Override
        public void requestBlob(Uri blobUri, Messenger replyTo, Bundle data) {
        }

        /**
         * Records the feed URI and ignores the limit.
         */
        @Override
        public void requestSyncLimit(Uri feedUri, int limit) {
            synced.add(feedUri);
        }

        @Override
        public Uri createFeed(String name, Uri thumbnail, long[] identities) {
            return null;
        }

        @Override
        public boolean isLoggedIn() {
            return true;
        }
    }
}
