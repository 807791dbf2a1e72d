/*
 * Tests the au Cloud album source against a local cloud server. Before each test, the setup starts
 * the server, gets an access token, and uploads a Trip folder with two JPEGs. It then registers
 * the cloud storage data provider, binds the token broker, creates the storage service, and stores
 * the account's token, in that order, before any request is sent. syncImages sends the gallery's
 * sync request through the service's binder. Each test then builds /aucloud/all through
 * AuCloudSource, reloads it, and reads its single album page by page.
 */
package com.teltario.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Message;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudSource;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.host.CloudRequest;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.dataprovider.database.DataBaseProvider;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The gallery's au Cloud album: a signed-in account's folder on the local cloud server, synced by
 * the cloud storage service into its data provider, lists as an album with its photos.
 */
@RunWith(ProgramTestRunner.class)
public class AuCloudAlbumTest {
    private LocalCloudServer mServer;
    /**
     * Kept so tearDown can destroy the service that setUp created.
     */
    private ServiceController<CloudStorageService> mController;
    private EPhotoAppImpl mApp;
    /**
     * The storage service's binder; every sync request goes through it.
     */
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        mApp = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        mServer = CloudRequest.startServer(mApp);
        String token = CloudRequest.accessToken(mServer, "user@example.com", "secret");
        // Putting "/Trip/" with no body makes the folder before its two files are uploaded.
        CloudRequest.put(mServer, token, "/Trip/", null);
        CloudRequest.put(mServer, token, "/Trip/a.jpg", jpeg());
        CloudRequest.put(mServer, token, "/Trip/b.jpg", jpeg());
        // Registers the provider under the authority the service's data layer uses, so the synced
        // rows land where the album source reads them.
        Robolectric.buildContentProvider(DataBaseProvider.class)
                .create("com.teltario.service.cloudstorage.dataprovider");
        IBinder broker = Robolectric.buildService(TokenHelperService.class).create().get()
                .onBind(new Intent());
        // Any bindService to the TokenHelperService component now receives this binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(
                mApp.getPackageName(), TokenHelperService.class.getName()), broker);
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
        // The token is stored as JSON under "access_token" for the au Cloud account and token type
        // that syncImages names.
        CloudsProvider.getInstance(mApp).insertToken(
                new Account("user@example.com", "com.teltario.account.aucloud"),
                "com.teltario.service.authentication.auc",
                new JSONObject().put("access_token", token).toString());
    }

    @After
    public void tearDown() {
        // The service is destroyed first, then the server it talks to is stopped.
        mController.destroy();
        mServer.stop();
    }

    private static byte[] jpeg() {
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The gallery's sync request for the au Cloud account (CFSFunctionProxy's 10001). */
    private void syncImages() throws Exception {
        // The file id list is empty, and the account fields match the token stored in setUp.
        RequestModel request = new RequestModel();
        request.fileIdList = new ArrayList<Integer>();
        request.accountType = "com.teltario.account.aucloud";
        request.authTokenType = "com.teltario.service.authentication.auc";
        request.accountName = "user@example.com";
        AtomicReference<Message> answer = CloudRequest.sendRequestModel(mBinder, 10001, request, 20000);
        // A null message means the service never answered the request.
        assertNotNull(answer.get());
    }

    @Test
    public void theSyncedFolderOfASignedInAccountListsAsAnAlbum() throws Exception {
        syncImages();

        MediaSet albums = (MediaSet) new AuCloudSource(mApp)
                .createMediaObject(Path.fromString("/aucloud/all"));
        albums.reload();
        assertEquals("au Cloud", albums.getName());
        // The single sub-set is the Trip folder, which holds a.jpg and b.jpg in that order.
        assertEquals(1, albums.getSubMediaSetCount());
        MediaSet album = albums.getSubMediaSet(0);
        assertEquals(2, album.getMediaItemCount());
        ArrayList<MediaItem> items = album.getMediaItem(0, 10, 20);
        assertEquals(2, items.size());
        assertEquals("a.jpg", items.get(0).getName());
        assertEquals("b.jpg", items.get(1).getName());
        assertEquals("image/jpeg", items.get(0).getMimeType());
    }

    @Test
    public void aLaterPageOfTheAlbumStartsAtItsStartAndHoldsItsCount() throws Exception {
        // A third file makes the album a.jpg, b.jpg and c.jpg.
        CloudRequest.put(mServer, CloudRequest.accessToken(mServer, "user@example.com", "secret"),
                "/Trip/c.jpg", jpeg());
        syncImages();

        MediaSet albums = (MediaSet) new AuCloudSource(mApp)
                .createMediaObject(Path.fromString("/aucloud/all"));
        albums.reload();
        // Starting at index 1 with a count of 2 must skip a.jpg and return b.jpg and c.jpg.
        ArrayList<MediaItem> items = albums.getSubMediaSet(0).getMediaItem(1, 2, 20);
        assertEquals(2, items.size());
        assertEquals("b.jpg", items.get(0).getName());
        assertEquals("c.jpg", items.get(1).getName());
    }

    @Test
    public void longJapaneseMediaNamesListWhole() throws Exception {
        // each name holds 240 bytes of UTF-8, so the media list's answer is read in 4096-byte pieces that cut one
        String token = CloudRequest.accessToken(mServer, "user@example.com", "secret");
        StringBuilder trip = new StringBuilder();
        // The character takes three bytes in UTF-8, so 80 of them give 240 bytes.
        for (int i = 0; i < 80; i++) {
            trip.append('\u65c5');
        }
        ArrayList<String> names = new ArrayList<String>();
        // Sixteen names, "c0" through "c15", each followed by the 240-byte run, add 3840 bytes of
        // repeated text alone.
        for (int i = 0; i < 16; i++) {
            names.add("c" + i + trip + ".jpg");
            CloudRequest.put(mServer, token, "/Trip/" + names.get(i), jpeg());
        }
        syncImages();

        MediaSet albums = (MediaSet) new AuCloudSource(mApp)
                .createMediaObject(Path.fromString("/aucloud/all"));
        albums.reload();
        ArrayList<String> listed = new ArrayList<String>();
        // Asks for up to 30 items, more than the 18 present (a.jpg, b.jpg and the 16 new ones).
        for (MediaItem item : albums.getSubMediaSet(0).getMediaItem(0, 30, 20)) {
            listed.add(item.getName());
        }
        // Only membership is checked, not order; on failure, the message shows the names that were
        // listed.
        assertTrue(listed.toString(), listed.containsAll(names));
    }
}
