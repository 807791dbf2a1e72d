package com.teltario.gallery.cloud.SNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.cloud.LoginListener;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaSet;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.provider.SocialNetworkContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The social albums as a user reaches them in the gallery, on a device with the services program
 * and Google, Flickr and Facebook accounts signed in to it (their networks on the replacements):
 * the user signs the network in from the gallery, its album set syncs its albums and their
 * photos through the service.
 */
@RunWith(ProgramTestRunner.class)
public class SocialAlbumsTest {
    private static final int WEB_FACEBOOK = 1;
    private static final int WEB_PICASA = 2;
    private static final int WEB_FLICKR = 5;

    private EPhotoAppImpl mApp;
    private DataManager mDataManager;

    @Before
    public void setUp() throws Exception {
        Host.forgetPathObjects();
        forgetTheServices();
        mApp = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        SocialNetworkHost.prepare(mApp);
        SocialNetworkHost.signInFlickr(mApp);
        SocialNetworkHost.signInFacebook(mApp);
        Host.prepare(mApp, null);
    }

    /** The launcher, which builds the gallery's data layer and binds the services (they connect later). */
    private EPhotoActivity launch() {
        EPhotoActivity launcher = Robolectric.buildActivity(EPhotoActivity.class, new Intent()).setup().get();
        mDataManager = mApp.getDataManager();
        Host.waitFor(10000, () -> mApp.isSNSServiceAvailable());
        return launcher;
    }

    @After
    public void tearDown() throws Exception {
        forgetTheServices();
    }

    /** The service's client, its sources and the gallery's list of them are kept for the process: made anew for this device. */
    private void forgetTheServices() throws Exception {
        for (Object[] kept : new Object[][] {{EPhotoAppImpl.class, "mSocialNetworkManager"},
                {EPhotoAppImpl.class, "mLoginStatusManager"}, {EPhotoAppImpl.class, "mCloudDataFactory"},
                {com.teltario.socialnetwork.SocialNetworkManager.class, "sInstance"}}) {
            java.lang.reflect.Field field = ((Class<?>) kept[0]).getDeclaredField((String) kept[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The user signs the network in from the gallery (the service already holds its sign-in). */
    private void signIn(int webSrc, String account) {
        final boolean[] signedIn = new boolean[1];
        SNSFunctionProxy.login(webSrc, account, mApp, new LoginListener(webSrc) {
            @Override
            public void onLogin() {
                signedIn[0] = true;
            }
        });
        Host.waitFor(20000, () -> signedIn[0]);
        assertTrue("signed in", signedIn[0]);
    }

    /** The set at the path, synced as its page asks: its albums, then their photos. */
    private MediaSet sync(String path) {
        MediaSet set = mDataManager.getMediaSet(path);
        final int[] result = {-1};
        set.requestSync((synced, code) -> result[0] = code);
        Host.waitFor(30000, () -> result[0] != -1);
        assertEquals(MediaSet.SYNC_RESULT_SUCCESS, result[0]);
        set.reload();
        return set;
    }

    private static MediaSet album(MediaSet set, String name) {
        for (int i = 0; i < set.getSubMediaSetCount(); i++) {
            MediaSet album = set.getSubMediaSet(i);
            if (name.equals(album.getName())) {
                album.reload();
                return album;
            }
        }
        throw new AssertionError(name + " not among the albums");
    }

    private static int index(AlbumSetPage page, String name) {
        for (int i = 0; i < page.getAlbumCount(); i++) {
            if (name.equals(page.getAlbumName(i))) {
                return i;
            }
        }
        return -1;
    }

    private long mediaRow(String name) {
        Cursor cursor = mApp.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI,
                new String[] {"_id"}, "media_name = ?", new String[] {name}, null);
        try {
            assertTrue(name, cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void theSocialSourcesComeInWhenTheServiceConnects() {
        launch();

        assertNotNull(mDataManager.getMediaSet("/facebook/all"));
        assertNotNull(mDataManager.getMediaSet("/flickr/all"));
    }

    /**
     * Flickr's pages: the set's page syncs and lists the one-photo album with its photo (the
     * gallery's null account), the album's page shows the photo, whose picture the service fetched.
     */
    @Test
    public void aFlickrAlbumsPageShowsItsPhoto() throws Exception {
        SocialNetworkHost.addFlickrAlbum("Lantern", 1);
        EPhotoActivity activity = launch();
        signIn(WEB_FLICKR, null);
        // the drawer lists Flickr once the gallery has the service's status and the account's profile is stored
        Host.waitFor(20000, () -> mApp.isSNSReady() && SNSFunctionProxy.isLogin(WEB_FLICKR, null, mApp));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(activity.findViewById(R.id.drawer_pane), false);
        Host.settle();
        ListView clouds = (ListView) activity.findViewById(R.id.drawer_cloud_list);
        for (int i = 0; i < clouds.getAdapter().getCount(); i++) {
            if ("Flickr".equals(((Map<?, ?>) clouds.getAdapter().getItem(i)).get("cloudname"))) {
                clouds.performItemClick(clouds.getChildAt(i), i, i);
            }
        }
        AlbumSetPage albums = (AlbumSetPage) activity.getStateManager().getTopState();
        assertEquals("/flickr/all", albums.getData().getString("media-path"));
        Host.waitFor(30000, () -> index(albums, "Lantern") >= 0
                && albums.getAlbumItemCount(index(albums, "Lantern")) == 1);
        assertEquals(1, albums.getAlbumItemCount(index(albums, "Lantern")));

        albums.onSingleTapUp(index(albums, "Lantern"));
        AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        Host.waitFor(10000, () -> album.isLoaded());
        assertEquals(1, album.getItemCount());
        long photo = mediaRow("Lantern-0");
        Host.waitFor(20000, () -> thumbnail(photo) != null);
        assertNotNull("no picture fetched", thumbnail(photo));
        assertTrue(new java.io.File(thumbnail(photo)).length() > 0);
    }

    /** A Flickr photo's page: Download has the device's download manager fetch it into Download, and the gallery tells the end. */
    @Test
    public void aFlickrPhotosDownloadLandsInTheDownloadFolder() throws Exception {
        SocialNetworkHost.addFlickrAlbum("Harbour", 1);
        EPhotoActivity activity = launch();
        signIn(WEB_FLICKR, null);
        sync("/flickr/all");
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, "/flickr/item/" + mediaRow("Harbour-0"));
        activity.getStateManager().startState(PhotoPage.class, data);
        Host.settle();

        ((PhotoPage) activity.getStateManager().getTopState())._onDownloadClick();
        String done = mApp.getString(R.string.cloud_download_done);
        Host.waitFor(20000, () -> done.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(done, ShadowToast.getTextOfLatestToast());
        File[] landed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((folder, name) -> name.startsWith("Harbour-0."));
        assertEquals(1, landed.length);
        assertTrue(landed[0].isFile() && landed[0].length() > 0);
    }

    /** Picasa: the gallery counts the Google account signed in once its profile is stored, and syncs by its name. */
    @Test
    public void aPicasaAccountSignsInAndItsAlbumsShow() throws Exception {
        SocialNetworkHost.addAlbum("Orchard", 2);
        launch();
        signIn(WEB_PICASA, SocialNetworkHost.ACCOUNT);
        assertTrue(SNSFunctionProxy.isLogin(WEB_PICASA, SocialNetworkHost.ACCOUNT, mApp));

        assertEquals(2, album(sync("/picasa/all"), "Orchard").getMediaItemCount());
    }

    /** A like on a Facebook photo: once Facebook answers, the photo shows as liked. */
    @Test
    public void aLikedFacebookPhotoShowsAsLiked() throws Exception {
        SocialNetworkHost.addFacebookAlbum("Pier", 1);
        launch();
        signIn(WEB_FACEBOOK, null);
        sync("/facebook/all");
        long photo = mediaRow("Pier-0");
        assertTrue(!SNSFunctionProxy.isUserLikeMedia(WEB_FACEBOOK, photo, mApp));

        final List<String> heard = new ArrayList<String>();
        SNSFunctionProxy.likeMedia(WEB_FACEBOOK, true, 2, photo, mApp, new SNSFunctionProxy.CommentCallback() {
            public void onGetComplete() {
            }

            public void onPostComplete() {
                heard.add("liked");
            }

            public void onError() {
                heard.add("error");
            }
        });
        Host.waitFor(20000, () -> !heard.isEmpty());

        assertEquals("[liked]", heard.toString());
        assertTrue(SNSFunctionProxy.isUserLikeMedia(WEB_FACEBOOK, photo, mApp));
    }

    /**
     * The photo page's download of a Facebook photo: the service fetches its picture (over HTTPS)
     * onto the device again (the album's sync fetched it once; here it is gone).
     */
    @Test
    public void aRequestedFacebookPhotoIsDownloaded() throws Exception {
        SocialNetworkHost.addFacebookAlbum("Gull", 1);
        launch();
        signIn(WEB_FACEBOOK, null);
        sync("/facebook/all");
        final long photo = mediaRow("Gull-0");
        Host.waitFor(20000, () -> thumbnail(photo) != null);
        assertNotNull("no picture downloaded", thumbnail(photo));
        final java.io.File picture = new java.io.File(thumbnail(photo));
        assertTrue(picture.delete());

        SNSFunctionProxy.requestDownloadImage(WEB_FACEBOOK, photo, null, mApp);
        Host.waitFor(20000, () -> picture.length() > 0);

        assertTrue(picture.length() > 0);
    }

    private String thumbnail(long photo) {
        Cursor cursor = mApp.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI,
                new String[] {"thumbnail_data"}, "_id = ?", new String[] {String.valueOf(photo)}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
