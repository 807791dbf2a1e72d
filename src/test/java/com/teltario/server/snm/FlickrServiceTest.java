package com.teltario.server.snm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.model.SocialNetworkListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The social network service's Flickr engine, with a Flickr account on the Flickr replacement. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class FlickrServiceTest {

    private static final int FLICKR = SocialNetworkHost.SOURCE_FLICKR;
    private static final String ACCOUNT = SocialNetworkHost.FLICKR_NAME;

    private Application mApp;
    private SocialNetworkManager mManager;
    private final List<String> mHeard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SocialNetworkHost.grantPermissions(mApp);
        SocialNetworkHost.signInFlickr(mApp);
        Intent intent = new Intent().setComponent(new ComponentName(mApp, SocialNetworkManagerService.class));
        IBinder binder = Robolectric.buildService(SocialNetworkManagerService.class, intent).create().get().onBind(intent);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        mManager = SocialNetworkManager.getInstance(mApp, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mManager.isServiceBound());
    }

    private SocialNetworkListener.OnUpdateListener updateListener() {
        return new SocialNetworkListener.OnUpdateListener() {
            public void onUpdateSuccess(int source, int type) {
                mHeard.add("success");
            }

            public void onUpdateFailure(int errorCode, int type, int source) {
                mHeard.add("failure:" + errorCode);
            }

            public void onFinishUpdate(int type, UpdateResponse response) {
                mHeard.add("finish");
            }
        };
    }

    private void waitFor(String last) throws InterruptedException {
        for (int i = 0; i < 300 && !mHeard.contains(last); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("heard " + mHeard, mHeard.contains(last));
    }

    private List<String> column(android.net.Uri uri, String column, String where, String arg) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = mApp.getContentResolver().query(uri, new String[] {column}, where,
                arg == null ? null : new String[] {arg}, column);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    @Test
    public void listsTheAlbumsAndTheirPhotos() throws Exception {
        String river = SocialNetworkHost.addFlickrAlbum("River", 2);
        // the replacement keeps what it was sent for the run: this test's albums stand beside others
        SocialNetworkHost.addFlickrAlbum("Bridges", 1);

        mManager.updateUserAlbums(FLICKR, ACCOUNT, SocialNetworkHost.FLICKR_ID, updateListener());
        waitFor("finish");
        mHeard.clear();
        mManager.updatePhotos(FLICKR, ACCOUNT, river, updateListener());
        waitFor("finish");

        assertTrue(SocialNetworkHost.albums(mApp).toString(),
                SocialNetworkHost.albums(mApp).containsAll(Arrays.asList("Bridges (1)", "River (2)")));
        assertEquals(Arrays.asList("River-0", "River-1"),
                column(SocialNetworkContract.Media.CONTENT_URI, "media_name", "media_name LIKE ?", "River-%"));
    }

    @Test
    public void aCommentPostsAndShows() throws Exception {
        String album = SocialNetworkHost.addFlickrAlbum("Harbour", 1);
        mManager.updateUserAlbums(FLICKR, ACCOUNT, SocialNetworkHost.FLICKR_ID, updateListener());
        waitFor("finish");
        mHeard.clear();
        mManager.updatePhotos(FLICKR, ACCOUNT, album, updateListener());
        waitFor("finish");
        List<String> photos = column(SocialNetworkContract.Media.CONTENT_URI, "media_id", "media_name = ?",
                "Harbour-0");
        assertEquals(1, photos.size());

        mHeard.clear();
        mManager.addPhotoComment(FLICKR, ACCOUNT, photos.get(0), "Calm water",
                new SocialNetworkListener.OnCommentAddListener() {
                    public void onCommentAddSuccess(int source, int kind) {
                        mHeard.add("added");
                    }

                    public void onCommentAddFalure(int source, int kind, int errorCode) {
                        mHeard.add("failure:" + errorCode);
                    }
                });
        waitFor("added");
        mHeard.clear();
        mManager.updatePhotoComments(FLICKR, ACCOUNT, photos.get(0), updateListener());
        waitFor("success");

        assertEquals(Arrays.asList("Calm water"), column(SocialNetworkContract.Comments.CONTENT_URI,
                "message", "parent_object_id = ?", photos.get(0)));
    }

    @Test
    public void anAlbumThatIsNotThereGetsNoPhotos() throws Exception {
        mManager.updatePhotos(FLICKR, ACCOUNT, "72157699999999999", updateListener());
        waitFor("finish");

        // the engine takes Flickr's "Photoset not found" for an album with no photos
        assertEquals(Arrays.asList("success", "finish"), mHeard);
        assertTrue(column(SocialNetworkContract.Media.CONTENT_URI, "media_id", null, null).isEmpty());
    }
}
