package com.teltario.gallery.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.CNPlaceActivity;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.ui.PhotoPageButtonView;
import com.teltario.host.CloudRequest;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity;
import com.microsoft.live.LiveConnectClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import localserver.LocalCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The gallery's cloud albums, started as a user would: on a device with the AZS server, the
 * launcher binds the cloud service, the user signs a cloud account in, the Places drawer lists the
 * cloud, its album set page syncs the account's folder through the service and lists it as an
 * album, and the album lists the folder's pictures.
 */
@RunWith(ProgramTestRunner.class)
public class CloudAlbumsTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private EPhotoAppImpl mApp;
    private LocalCloudServer mServer;
    private String mToken;

    @Before
    public void setUp() throws Exception {
        Host.forgetPathObjects();
        mApp = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        mServer = CloudRequest.startServer(mApp);
        System.setProperty(LiveConnectClient.SERVER_PROPERTY, mServer.getLiveUrl());
        mToken = CloudRequest.accessToken(mServer, "amy@example.com", "secret");
        CloudRequest.put(mServer, mToken, "/Trip/", null);
        CloudRequest.put(mServer, mToken, "/Trip/a.jpg", jpeg());
        CloudRequest.put(mServer, mToken, "/Trip/b.jpg", jpeg());

        // a device with Google's sign-in (where the clouds provider offers Drive); the AZS server of the
        // gallery's version is on it (the host's device)
        PackageInfo login = new PackageInfo();
        login.packageName = "com.google.android.gsf.login";
        login.versionName = "5.1";
        login.applicationInfo = new ApplicationInfo();
        login.applicationInfo.packageName = login.packageName;
        login.applicationInfo.enabled = true;
        shadowOf(mApp.getPackageManager()).installPackage(login);
        Host.prepare(mApp, mTemp.newFolder("media").getPath());
        forgetTheClouds();
    }

    /**
     * The clouds offered, the cloud list and the data layer over them are kept for the process (the
     * earlier tests' devices too): they are made afresh for this device, and forgotten after it.
     */
    private void forgetTheClouds() throws Exception {
        for (Object[] kept : new Object[][] {{CFSFunctionProxy.class, null, "mSupportList"},
                {EPhotoAppImpl.class, null, "mCloudDataFactory"}, {EPhotoAppImpl.class, mApp, "mDataManager"}}) {
            java.lang.reflect.Field field = ((Class<?>) kept[0]).getDeclaredField((String) kept[2]);
            field.setAccessible(true);
            field.set(kept[1], null);
        }
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        System.clearProperty(LiveConnectClient.SERVER_PROPERTY);
        forgetTheClouds();
    }

    private static byte[] jpeg() {
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The launcher, which binds the cloud service, on a device where the account's sign-in kept its token. */
    private EPhotoActivity launch(Account account, String tokenType, String token) throws Exception {
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        CloudsProvider.getInstance(mApp).insertToken(account, tokenType, token);
        EPhotoActivity launcher = Robolectric.buildActivity(EPhotoActivity.class, new Intent()).setup().get();
        Host.settle();
        return launcher;
    }

    /** The user adds the cloud's account in the gallery (the service's sign-in finds its token). */
    private void signIn(String webName, Account account, String tokenType, String token) throws Exception {
        EPhotoActivity launcher = launch(account, tokenType, token);
        final boolean[] signedIn = new boolean[1];
        LogFunction.login(webName, launcher, account.name, new LoginListener(CloudUtils.getSourceByTitle(webName)) {
            @Override
            public void onLogin() {
                signedIn[0] = true;
            }
        });
        Host.waitFor(20000, () -> signedIn[0]);
        assertTrue(LogFunction.isSyncable(webName, mApp, account.name));
    }

    /**
     * The user adds an account the device doesn't have: the services program's hub and its token broker, each
     * created when bound (as on a device, in that program), open the account helper's sign-in screen.
     */
    @Test
    public void addingANewAccountOpensTheServicesSignInScreen() throws Exception {
        EPhotoActivity launcher = Robolectric.buildActivity(EPhotoActivity.class, new Intent()).setup().get();
        Host.settle();
        LogFunction.login(CloudUtils.STR_ASUS_WEB, launcher, null, new LoginListener(0) {
            @Override
            public void onLogin() {
            }
        });
        Host.waitFor(20000, () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(new ComponentName("com.teltario.server.azs", TokenHelperActivity.class.getName()),
                shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    /** The cloud names that the Places drawer lists. */
    private ArrayList<String> drawerClouds() throws Exception {
        CNPlaceActivity places = Robolectric.buildActivity(CNPlaceActivity.class,
                new Intent().putExtra("media-path", "/local/all")).setup().get();
        Host.settle();
        ListView clouds = (ListView) places.findViewById(2131493221);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < clouds.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((Map<?, ?>) clouds.getAdapter().getItem(i)).get("cloudname")));
        }
        return names;
    }

    /** The launcher's drawer row of the cloud: the path of the album set it opens. */
    private String openFromTheLaunchersDrawer(String cloud) throws Exception {
        EPhotoActivity launcher = Robolectric.buildActivity(EPhotoActivity.class, new Intent()).setup().get();
        ((androidx.drawerlayout.widget.DrawerLayout) launcher.findViewById(R.id.drawer_layout))
                .openDrawer(launcher.findViewById(R.id.drawer_pane), false);
        Host.settle();
        ListView clouds = (ListView) launcher.findViewById(R.id.drawer_cloud_list);
        for (int i = 0; i < clouds.getAdapter().getCount(); i++) {
            if (cloud.equals(((Map<?, ?>) clouds.getAdapter().getItem(i)).get("cloudname"))) {
                clouds.performItemClick(clouds.getChildAt(i), i, i);
            }
        }
        return launcher.getStateManager().getTopState().getData().getString("media-path");
    }

    /** The album set page of the path, once it lists an album. */
    private AlbumSetPage openAlbumSet(String path) throws Exception {
        Intent intent = new Intent(mApp, EPhotoActivity.class).putExtra("media-path", path)
                .putExtra("action_target_state", AlbumSetPage.class.getName());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        final AlbumSetPage page = (AlbumSetPage) activity.getStateManager().getTopState();
        Host.waitFor(20000, () -> page.isLoaded() && page.getAlbumCount() > 0);
        return page;
    }

    private void assertTheAlbumListsTheFolder(AlbumSetPage page) {
        assertEquals(1, page.getAlbumCount());
        assertEquals("Trip", page.getAlbumName(0));
        MediaSet album = mApp.getDataManager().getMediaSet(page.getAlbumPath(0));
        ArrayList<MediaItem> items = album.getMediaItem(0, 10);
        assertEquals(2, items.size());
        ArrayList<String> names = new ArrayList<String>();
        for (MediaItem item : items) {
            names.add(item.getName());
        }
        assertTrue(names.toString(), names.contains("a.jpg") && names.contains("b.jpg"));
    }

    /**
     * OneDrive and WebStorage: their album sets are the folder sets' shared body (CFSFolderAlbumSet,
     * which the home cloud's also is) with their own service type and cloud_type; the service finds
     * the pictures through the Live search and the WebStorage search server. A WebStorage photo's page downloads it.
     */
    @Test
    public void signedInFolderCloudsAreListedAndTheirFoldersAreAlbums() throws Exception {
        signIn(CloudUtils.STR_SKYDRIVE, new Account("amy@example.com", "com.teltario.account.skydriver"),
                "com.teltario.service.authentication.sd", new JSONObject().put("ASUS_SKYDRIVER_TOKEN", mToken)
                        .put("ASUS_SKYDRIVER_EXPIRES_IN", String.valueOf(System.currentTimeMillis() + 3600000))
                        .put("ASUS_SKYDRIVER_REFRESH_TOKEN", "refresh").toString());
        // the WebStorage search server answers over TLS only
        HttpOperation.setServerAddress("search03.cloudhost.example", mServer.getSecureBaseUrl());
        try (AutoCloseable trust = CloudRequest.trustServer()) {
            signIn(CloudUtils.STR_ASUS_WEB, new Account("amy@example.com", "com.teltario.account.asusservice"),
                    "com.teltario.asusservice.aws", new JSONObject().put("token", mToken)
                            .put("infoRelay", "ir03.asuswebstorage.com").put("webRelay", "w03.asuswebstorage.com")
                            .put("awssearchserver", "search03.cloudhost.example").toString());
            ArrayList<String> clouds = drawerClouds();
            assertTrue(clouds.toString(), clouds.contains("OneDrive") && clouds.contains("WebStorage"));

            assertTheAlbumListsTheFolder(openAlbumSet("/skydrive/all"));
            AlbumSetPage asus = openAlbumSet("/asus/all");
            assertTheAlbumListsTheFolder(asus);
            downloadFromThePhotoPage(asus.getAlbumPath(0));
            assertEquals("/skydrive/all", openFromTheLaunchersDrawer("OneDrive"));
        } finally {
            HttpOperation.setServerAddress("search03.cloudhost.example", null);
        }
    }

    /** The album's photo page offers Download: a tap copies the photo into Download, and the gallery says it's done. */
    private void downloadFromThePhotoPage(String album) throws Exception {
        Intent intent = new Intent(mApp, EPhotoActivity.class).putExtra("media-path", album)
                .putExtra("action_target_state", PhotoPage.class.getName()).putExtra(PhotoPage.KEY_MEDIA_SET_PATH, album);
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        Host.settle();
        PhotoPage page = (PhotoPage) activity.getStateManager().getTopState();
        java.lang.reflect.Field field = PhotoPageButtonView.class.getDeclaredField("mDownloadBtn");
        field.setAccessible(true);
        GLView button = (GLView) field.get(page.getButtonView());
        assertEquals(GLView.VISIBLE, button.getVisibility());
        float x = page.getButtonView().bounds().left + button.bounds().centerX();
        float y = page.getButtonView().bounds().top + button.bounds().centerY();
        long t = SystemClock.uptimeMillis();
        View root = activity.findViewById(R.id.gl_root_view);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        String done = mApp.getString(R.string.cloud_download_done);
        Host.waitFor(20000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        String name = page.getCurrentItem().getName();
        File downloaded = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        assertArrayEquals(Files.readAllBytes(new File(mServer.getRoot(), "amy@example.com/Trip/" + name).toPath()),
                Files.readAllBytes(downloaded.toPath()));
        // DownloadReceiver's scan broadcast: the device's media scanner gives the file its media store row
        Callable<Boolean> scanned = () -> {
            try (Cursor c = mApp.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                    "_data = ?", new String[] {downloaded.getPath()}, null)) {
                return c.moveToFirst();
            }
        };
        Host.waitFor(20000, scanned);
        assertTrue(scanned.call());
    }

    /** A token the server no longer knows: the set's sync ends with an error and the set lists no album. */
    @Test
    public void aFolderCloudWhoseTokenTheServerRefusesListsNoAlbum() throws Exception {
        launch(new Account("amy@example.com", "com.teltario.account.skydriver"), "com.teltario.service.authentication.sd",
                new JSONObject().put("ASUS_SKYDRIVER_TOKEN", "expired")
                        .put("ASUS_SKYDRIVER_EXPIRES_IN", String.valueOf(System.currentTimeMillis() + 3600000))
                        .put("ASUS_SKYDRIVER_REFRESH_TOKEN", "refresh").toString());
        MediaSet albums = mApp.getDataManager().getMediaSet("/skydrive/all");
        final int[] result = {-1};
        albums.requestSync((set, resultCode) -> result[0] = resultCode);
        Host.waitFor(20000, () -> result[0] != -1);
        assertEquals(MediaSet.SYNC_RESULT_ERROR, result[0]);
        albums.reload();
        assertEquals(0, albums.getSubMediaSetCount());
    }

    /**
     * Google Drive: one album set per account (GoogleDriveAlbumSet at /googledrive/all/ACCOUNT),
     * which hands the proxy its account before the sync; the service walks the drive's folders for
     * the pictures. (Its sign-in from the gallery runs Google's own, which this device lacks, so the
     * drawer does not list it.)
     */
    @Test
    public void aGoogleDriveAccountsFolderListsAsAnAlbumOfItsSet() throws Exception {
        launch(new Account("amy@example.com", "com.google"), "oauth2: https://www.googleapis.com/auth/drive", mToken);

        assertTheAlbumListsTheFolder(openAlbumSet("/googledrive/all/" + CloudUtils.Encrytor("amy@example.com")));
    }
}
