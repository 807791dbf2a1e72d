/*
 * Checks the hub's data provider requests for a signed-in cloud account, against a local server
 * holding a Trip folder with a.jpg and b.jpg. setUp registers the token broker's binder before
 * creating the hub. signIn() stores the access token in CloudsProvider the way a sign-in without
 * an authenticator would. Each test sends a RequestModel through request(), which waits for the
 * answer numbered as the request plus 10000, then reads the tables through the content resolver to
 * see what the sync or download wrote. tearDown destroys the hub before stopping the server.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.teltario.host.CloudRequest;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import java.util.ArrayList;
import java.util.List;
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
 * The gallery's data provider protocol: an au Cloud (or Google Drive) account signed in at the local server, its photos synced
 * (10001) into the data provider's tables that the gallery's cloud albums read.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class CloudDataProviderTest {
    private LocalCloudServer mServer;
    private ServiceController<CloudStorageService> mController;

    @After
    public void tearDown() {
        mController.destroy();
        mServer.stop();
    }

    private Application mApp;
    private IBinder mBinder;
    /**
     * The server's access token for the login: signIn() wraps it in JSON, while the Google Drive
     * test stores it as it is.
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = CloudRequest.startServer(mApp);
        // Creates the Trip folder and two small files; the sync tests expect exactly a.jpg and
        // b.jpg back.
        mToken = CloudRequest.accessToken(mServer, "user@example.com", "secret");
        CloudRequest.put(mServer, mToken, "/Trip/", null);
        CloudRequest.put(mServer, mToken, "/Trip/a.jpg", new byte[] {1, 2, 3});
        CloudRequest.put(mServer, mToken, "/Trip/b.jpg", new byte[] {4, 5});
        // the token broker of this package, bound as a device binds it
        IBinder broker = Robolectric.buildService(TokenHelperService.class).create().get().onBind(new Intent());
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp.getPackageName(),
                TokenHelperService.class.getName()), broker);
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
    }

    /** What the au Cloud sign-in keeps when the device has no authenticator for the account type. */
    private void signIn() throws Exception {
        // Stored as JSON under access_token and keyed by the account and the token type that the
        // au Cloud requests use.
        CloudsProvider.getInstance(mApp).insertToken(new Account("user@example.com", "com.teltario.account.aucloud"),
                "com.teltario.service.authentication.auc", new JSONObject().put("access_token", mToken).toString());
    }

    /** Sends the gallery's request for the au Cloud account; returns the answer (request + 10000). */
    private ResponseModel request(int what) throws Exception {
        return request(what, new ArrayList<Integer>());
    }

    private ResponseModel request(int what, List<Integer> fileIds) throws Exception {
        // Fixes the au Cloud account type and token type; the Google Drive and Dropbox tests call
        // the four-argument form instead.
        return request(what, fileIds, "com.teltario.account.aucloud", "com.teltario.service.authentication.auc");
    }

    private ResponseModel request(int what, List<Integer> fileIds, String accountType, String tokenType)
            throws Exception {
        RequestModel request = new RequestModel();
        request.fileIdList = fileIds;
        request.accountType = accountType;
        request.authTokenType = tokenType;
        // The account name is the login created on the server; only the account type and token
        // type change between tests.
        request.accountName = "user@example.com";
        // Waits up to 20000 for the answer, and a null reference fails with the request number in
        // the message.
        AtomicReference<Message> answer = CloudRequest.sendRequestModel(mBinder, what, request, 20000);
        assertNotNull("no answer to " + what, answer.get());
        // The answer is numbered as the request plus 10000: for example, 10001 is answered by
        // 20001 and 10008 by 20008.
        assertEquals(what + 10000, answer.get().what);
        Bundle data = answer.get().getData();
        // The class loader lets the Bundle rebuild the ResponseModel parcelable.
        data.setClassLoader(ResponseModel.class.getClassLoader());
        return data.getParcelable("responsemodel");
    }

    @Test
    public void syncsTheImagesOfAnAuCloudAccountIntoTheDataProvider() throws Exception {
        signIn();
        // 1 means the sync succeeded; the rows are read back afterwards, ordered by name.
        assertEquals(1, request(10001).resultCode);

        List<String> names = new ArrayList<String>();
        Cursor files = mApp.getContentResolver().query(DataProviderConstants.ContentUri.FILE_LIST,
                new String[] {"name", "folder_cloud_id"}, "user_id = ?", new String[] {"user@example.com"}, "name");
        while (files.moveToNext()) {
            // Each row becomes the folder id and the name joined by "/", so the expected list also
            // checks which folder each photo was put in.
            names.add(files.getString(1) + "/" + files.getString(0));
        }
        files.close();
        List<String> expected = new ArrayList<String>();
        // people.getPhotos has no albums: the photos stand in the account's folder -100
        expected.add("-100/a.jpg");
        expected.add("-100/b.jpg");
        assertEquals(expected, names);
    }

    @Test
    public void anAccountIsSignedInOnceTheSignInKeptItsToken() throws Exception {
        ResponseModel before = request(10005);
        assertEquals(1, before.resultCode);
        // Before signIn() nothing is kept for the account, so the request still answers 1 but with
        // isLogin 0; after it, isLogin is 1.
        assertEquals(0, before.isLogin);
        signIn();
        assertEquals(1, request(10005).isLogin);
    }

    @Test
    public void downloadsThePicturesOfSyncedFilesForTheAlbums() throws Exception {
        // Overwrites a.jpg with an 8x6 JPEG encoded at quality 90, so the file the download
        // fetches is a decodable image.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        CloudRequest.put(mServer, mToken, "/Trip/a.jpg", jpeg.toByteArray());
        signIn();
        assertEquals(1, request(10001).resultCode);
        List<Integer> ids = new ArrayList<Integer>();
        // The sync gave each row its _id, and those ids are what request 10008 asks pictures for.
        Cursor files = mApp.getContentResolver().query(DataProviderConstants.ContentUri.FILE_LIST,
                new String[] {"_id"}, "name = ?", new String[] {"a.jpg"}, null);
        while (files.moveToNext()) {
            ids.add(files.getInt(0));
        }
        files.close();

        // 5: all the pictures asked for have come
        assertEquals(5, request(10008, ids).resultCode);
        files = mApp.getContentResolver().query(DataProviderConstants.ContentUri.FILE_LIST,
                new String[] {"thumbnail"}, "name = ?", new String[] {"a.jpg"}, null);
        // The thumbnail column holds a path; only its file name is used, and it is looked up in
        // the clouds download directory.
        files.moveToFirst();
        String thumbnail = files.getString(0);
        files.close();
        assertNotNull(thumbnail);
        java.io.File saved = new java.io.File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + "/clouds",
                new java.io.File(thumbnail).getName());
        // A non-empty file there shows that the picture was written to disk, not only recorded in
        // the table.
        assertEquals(true, saved.length() > 0);
    }

    @Test
    public void syncsTheImagesOfAGoogleDriveAccountIntoTheDataProvider() throws Exception {
        // For the Google account type, the token type is this scope string and the token is kept
        // as the bare access token, not as JSON.
        String driveScope = "oauth2: https://www.googleapis.com/auth/drive";
        CloudsProvider.getInstance(mApp).insertToken(new Account("user@example.com", "com.google"), driveScope, mToken);
        assertEquals(1, request(10001, new ArrayList<Integer>(), "com.google", driveScope).resultCode);

        List<String> names = new ArrayList<String>();
        Cursor files = mApp.getContentResolver().query(DataProviderConstants.ContentUri.FILE_LIST,
                new String[] {"name"}, "user_id = ?", new String[] {"user@example.com"}, "name");
        while (files.moveToNext()) {
            // Only the names are compared, so unlike the au Cloud test the folder is not checked.
            names.add(files.getString(0));
        }
        files.close();
        List<String> expected = new ArrayList<String>();
        expected.add("a.jpg");
        expected.add("b.jpg");
        assertEquals(expected, names);
    }

    @Test
    public void theSyncOfADropboxAccountEndsWithAnError() throws Exception {
        // the Dropbox app's account, and the token its sign-in kept; the hub has no Dropbox handler
        shadowOf(AccountManager.get(mApp)).addAuthenticator("com.dropbox.android.account");
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("user@example.com", "com.dropbox.android.account"));
        // The Dropbox account and token are kept in shared preferences under these keys, and
        // commit writes them before the request is sent.
        mApp.getSharedPreferences("MyPrefsFile", 0).edit().putString("dropbox_account", "user@example.com")
                .putString("dropbox_token", mToken).commit();
        // Only that the result code is not 1 is asserted, so any error code passes.
        assertEquals(false, request(10001, new ArrayList<Integer>(), "com.dropbox.android.account",
                "com.teltario.service.authentication.dbx").resultCode == 1);
    }
}
