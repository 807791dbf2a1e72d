/*
 * Drives the cloud storage service through the binder its onBind returns, against a local server.
 * Each test starts that server, signs a user in and stores a Photos folder holding a 3-byte a.jpg
 * and a 2-byte b.png. Most calls go through request, which builds a MsgObj naming a storage type
 * and the account and sends it with a request code. It then checks that the reply code is the one
 * CommandUtils pairs with that request before the test reads the result, error and paging fields.
 * The tests cover listing, creating, renaming, deleting, album and thumbnail calls across several
 * storage types, plus the Drive consent screen.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.teltario.host.CloudRequest;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveAuthentication;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cloud storage hub bound as the gallery binds it, against the local disk server (Yandex Disk, type 9). */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class CloudStorageServiceTest {
    /**
     * Lives for one test: setUp starts it and tearDown stops it.
     */
    private LocalCloudServer mServer;
    /**
     * Account string returned on sign-in. It is JSON with a token field, which auAccount reads,
     * and request sends it unchanged.
     */
    private String mAccount;
    private ServiceController<CloudStorageService> mController;
    /**
     * Every request is sent through this binder, which belongs to the service the controller
     * destroys after each test.
     */
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        mAccount = CloudRequest.signIn(mServer, "user@example.com", "secret");
        // The trailing slash and null body make a folder, which lists as a directory. The next two
        // puts add files whose 3 and 2 bytes come back as sizes in the listing tests.
        CloudRequest.put(mServer, mAccount, "/Photos/", null);
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", new byte[] {1, 2, 3});
        CloudRequest.put(mServer, mAccount, "/Photos/b.png", new byte[] {4, 5});
        mController = Robolectric.buildService(CloudStorageService.class).create();
        // onBind is called directly with an empty intent, so the test holds the binder without
        // binding through the application.
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        mController.destroy();
        mServer.stop();
    }

    private MsgObj request(int what, String account, MsgObj.FileObj path, MsgObj.FileObj... files)
            throws Exception {
        // Defaults the storage type to 9, the Yandex Disk type, for tests that pass only a request
        // code.
        return request(9, what, account, path, files);
    }

    private MsgObj request(int type, int what, String account, MsgObj.FileObj path, MsgObj.FileObj... files)
            throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(type, "user@example.com", account));
        msgObj.setFileObjPath(path);
        // Files are set only when given, so a request without them leaves that field as the
        // constructor made it.
        if (files.length > 0) {
            msgObj.setFileObjFiles(files);
        }
        Message answer = CloudRequest.send(mBinder, what, msgObj);
        assertNotNull("no answer to " + what, answer);
        // The expected reply code is looked up from the request code in
        // CommandUtils.sSparseArrayResponse and unboxed to int. A reply of another kind fails
        // here, before any field is read.
        assertEquals((int) CommandUtils.sSparseArrayResponse.get(what), answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    private String auAccount() throws Exception {
        // Moves the token into the access_token form that type 8 is sent, e.g. an account
        // {"token":"t1"} becomes {"access_token":"t1"}.
        return new org.json.JSONObject().put("access_token", new org.json.JSONObject(mAccount).getString("token"))
                .toString();
    }

    private static MsgObj.FileObj album(String id) {
        // An album is a directory FileObj whose name and file id are both the album id, with an
        // empty parent.
        MsgObj.FileObj album = new MsgObj.FileObj(id, "", true, 0, 0, "DWR", false);
        album.setFileId(id);
        return album;
    }

    private static MsgObj.FileObj folder(String parent, String name) {
        // Name and parent stay separate here, and the reply joins them, so folder("/", "Photos")
        // lists as /Photos.
        return new MsgObj.FileObj(name, parent, true, 0, 0, "DWR", false);
    }

    private static List<String> names(MsgObj reply) {
        List<String> names = new ArrayList<String>();
        for (MsgObj.FileObj file : reply.getFileObjFiles()) {
            // Each entry reads as its path plus " dir", or plus its size cast to long, e.g.
            // "/Photos/a.jpg 3".
            names.add(file.getFullPath() + (file.getIsDirectory() ? " dir" : " " + (long) file.getFileSize()));
        }
        return names;
    }

    @Test
    public void listsAFolder() throws Exception {
        // Request code 8 with a folder as path lists it. The answer has result 1, a single last
        // page, a.jpg before b.png, and image/jpeg as the first entry's type.
        MsgObj reply = request(8, mAccount, folder("/", "Photos"));
        assertEquals(1, reply.getResultCode());
        assertEquals(true, reply.getEndPage());
        List<String> expected = new ArrayList<String>();
        expected.add("/Photos/a.jpg 3");
        expected.add("/Photos/b.png 2");
        assertEquals(expected, names(reply));
        assertEquals("image/jpeg", reply.getFileObjFiles()[0].getMimeType());
    }

    @Test
    public void aFolderThatIsNotThereAnswersError201() throws Exception {
        MsgObj reply = request(8, mAccount, folder("/", "Nowhere"));
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
        assertEquals(true, reply.getEndPage());
    }

    @Test
    public void anAccountWithoutTokenAnswersError4() throws Exception {
        // An empty JSON account carries no token, and the answer is -1 with error 4.
        MsgObj reply = request(8, "{}", folder("/", "Photos"));
        assertEquals(-1, reply.getResultCode());
        assertEquals(4, reply.getErrMsg());
    }

    @Test
    public void createsRenamesAndDeletesAFolder() throws Exception {
        // Create, rename and delete use request codes 16, 18 and 17. A second create of the same
        // name answers error 105. A rename takes the old folder as path and the new one as its
        // single file.
        assertEquals(1, request(16, mAccount, null, folder("/", "Trip")).getResultCode());
        assertEquals(105, request(16, mAccount, null, folder("/", "Trip")).getErrMsg());
        assertEquals(1, request(18, mAccount, folder("/", "Trip"), folder("/", "Holiday")).getResultCode());
        assertEquals(1, request(17, mAccount, null, folder("/", "Holiday")).getResultCode());
        List<String> expected = new ArrayList<String>();
        expected.add("/Photos dir");
        // folder("", "/") stands for the root. After the rename and the delete, only Photos is
        // left in it.
        assertEquals(expected, names(request(8, mAccount, folder("", "/"))));
    }

    @Test
    public void auCloudListsAlbumsAndTheMediaOfAnAlbum() throws Exception {
        // Type 8 with code 29 and no path lists albums. The single album is Photos, and its cover
        // id is the path of a.jpg without a leading slash.
        MsgObj albums = request(8, 29, auAccount(), null);
        assertEquals(1, albums.getResultCode());
        assertEquals(1, albums.getFileObjFiles().length);
        assertEquals("Photos", albums.getFileObjFiles()[0].getFileName());
        assertEquals("Photos/a.jpg", albums.getFileObjFiles()[0].getCoverId());

        // Code 8 with an album as path lists its media. Names are bare file names, while ids are
        // paths from the root.
        MsgObj media = request(8, 8, auAccount(), album("Photos"));
        assertEquals(1, media.getResultCode());
        assertEquals(2, media.getFileObjFiles().length);
        assertEquals("a.jpg", media.getFileObjFiles()[0].getFileName());
        assertEquals("Photos/b.png", media.getFileObjFiles()[1].getFileId());
    }

    @Test
    public void anAuCloudAlbumThatIsNotThereAnswersError5() throws Exception {
        MsgObj reply = request(8, 8, auAccount(), album("Nowhere"));
        assertEquals(-1, reply.getResultCode());
        assertEquals(5, reply.getErrMsg());
    }

    @Test
    public void auCloudDownloadsThePictureOfAMedia() throws Exception {
        // A real 8x6 JPEG is stored because the reply carries a decoded thumbnail, whose width
        // must come back as 8.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        CloudRequest.put(mServer, mAccount, "/Photos/c.jpg", jpeg.toByteArray());
        // The media FileObj is not a directory and is named by its id, Photos/c.jpg, which the
        // reply repeats in its path.
        MsgObj.FileObj media = new MsgObj.FileObj("c.jpg", "", false, 0, 0, "-WR", false);
        media.setFileId("Photos/c.jpg");

        MsgObj reply = request(8, 11, auAccount(), media);
        assertEquals(1, reply.getResultCode());
        assertEquals("Photos/c.jpg", reply.getFileObjPath().getFileId());
        assertNotNull(reply.getFileObjPath().getThumbnail());
        assertEquals(8, reply.getFileObjPath().getThumbnail().getWidth());
    }

    @Test
    public void webStorageListsMySyncFolderAndAFolderInIt() throws Exception {
        // Type 5 lists a root holding only Photos. That entry's id is set on the next request,
        // because this type is given folders by id.
        MsgObj root = request(5, 8, mAccount, folder("", "/"));
        assertEquals(1, root.getResultCode());
        assertEquals(1, root.getFileObjFiles().length);
        assertEquals("Photos", root.getFileObjFiles()[0].getFileName());

        MsgObj.FileObj photos = folder("/", "Photos");
        photos.setFileId(root.getFileObjFiles()[0].getFileId());
        List<String> expected = new ArrayList<String>();
        expected.add("a.jpg");
        expected.add("b.png");
        List<String> names = new ArrayList<String>();
        for (MsgObj.FileObj file : request(5, 8, mAccount, photos).getFileObjFiles()) {
            names.add(file.getFileName());
        }
        assertEquals(expected, names);
    }

    @Test
    public void aWebStorageFolderThatIsNotThereAnswersItsStatus() throws Exception {
        MsgObj.FileObj nowhere = folder("/", "Nowhere");
        // An id the server does not know; the reply is -1 with error 103.
        nowhere.setFileId("4711");
        MsgObj reply = request(5, 8, mAccount, nowhere);
        assertEquals(-1, reply.getResultCode());
        assertEquals(103, reply.getErrMsg());
    }

    @Test
    public void webStorageCreatesAFolderOnce() throws Exception {
        MsgObj root = request(5, 8, mAccount, folder("", "/"));
        MsgObj.FileObj parent = folder("", "/");
        // The parent takes the root's own id from the listing reply. Trip can be created under it
        // once; the second create answers -1, and the root then lists two entries.
        parent.setFileId(root.getFileObjPath().getFileId());
        assertEquals(1, request(5, 16, mAccount, parent, folder("/", "Trip")).getResultCode());
        assertEquals(-1, request(5, 16, mAccount, parent, folder("/", "Trip")).getResultCode());
        assertEquals(2, request(5, 8, mAccount, folder("", "/")).getFileObjFiles().length);
    }

    @Test
    public void webStorageDeletesAFileAndAFullFolder() throws Exception {
        MsgObj.FileObj photos = request(5, 8, mAccount, folder("", "/")).getFileObjFiles()[0];
        // The first listed file of Photos is deleted, then the folder itself while b.png is still
        // in it. Both removals are checked on the server's disk under the user's directory.
        MsgObj.FileObj a = request(5, 8, mAccount, photos).getFileObjFiles()[0];
        assertEquals(1, request(5, 17, mAccount, null, a).getResultCode());
        assertEquals(false, new java.io.File(mServer.getRoot(), "user@example.com/Photos/a.jpg").exists());
        assertEquals(1, request(5, 17, mAccount, null, photos).getResultCode());
        assertEquals(false, new java.io.File(mServer.getRoot(), "user@example.com/Photos").exists());
    }

    @Test
    public void aRequestThatTheHandlerHasNoCallForAnswersError1() throws Exception {
        // Yandex has no call for all albums (29)
        MsgObj reply = request(29, mAccount, null);
        assertEquals(-1, reply.getResultCode());
        assertEquals(1, reply.getErrMsg());
    }

    @Test
    public void aHomeCloudDeviceThatCannotBeReachedAnswersAnError() throws Exception {
        // Type 6 names a device called box. The request goes straight through send because its
        // reply code, 104, is checked by hand rather than against the CommandUtils table.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(6, "box", "user@example.com"));
        msgObj.setFileObjPath(folder("/", "Photos"));
        Message answer = CloudRequest.send(mBinder, 8, msgObj);
        assertNotNull(answer);
        assertEquals(104, answer.what);
        assertEquals(-1, CloudRequest.msgObjOf(answer).getResultCode());
    }

    private static MsgObj.FileObj driveFolder(String parent, String name, String id) {
        // Sets the id on a plain folder; "root" is the id these tests use for the top Drive
        // folder.
        MsgObj.FileObj folder = folder(parent, name);
        folder.setFileId(id);
        return folder;
    }

    @Test
    public void driveListsItsRootAndAFolderAndCreatesAFolder() throws Exception {
        MsgObj root = request(2, 8, mAccount, driveFolder("", "/", "root"));
        assertEquals(1, root.getResultCode());
        List<String> expected = new ArrayList<String>();
        expected.add("/Photos dir");
        assertEquals(expected, names(root));
        // The Photos entry from the root reply is passed back unchanged, so its id names the
        // folder to list.
        MsgObj photos = request(2, 8, mAccount, root.getFileObjFiles()[0]);
        expected.clear();
        expected.add("/Photos/a.jpg 3");
        expected.add("/Photos/b.png 2");
        assertEquals(expected, names(photos));
        // Creating Trip under the root answers a new file id and leaves a real directory in the
        // user's folder on the server.
        MsgObj created = request(2, 16, mAccount, driveFolder("", "/", "root"), folder("/", "Trip"));
        assertEquals(1, created.getResultCode());
        assertNotNull(created.getFileObjFiles()[0].getFileId());
        assertEquals(true, new java.io.File(mServer.getRoot(), "user@example.com/Trip").isDirectory());
    }

    @Test
    public void driveRenamesAndDeletesAFolder() throws Exception {
        MsgObj.FileObj photos = request(2, 8, mAccount, driveFolder("", "/", "root")).getFileObjFiles()[0];
        // The rename takes the listed Photos entry as path and Holiday as the new name. That same
        // entry, still named Photos, then deletes the folder, after which the root lists nothing.
        assertEquals(1, request(2, 18, mAccount, photos, folder("/", "Holiday")).getResultCode());
        List<String> expected = new ArrayList<String>();
        expected.add("/Holiday dir");
        assertEquals(expected, names(request(2, 8, mAccount, driveFolder("", "/", "root"))));
        assertEquals(1, request(2, 17, mAccount, null, photos).getResultCode());
        assertEquals(0, request(2, 8, mAccount, driveFolder("", "/", "root")).getFileObjFiles().length);
    }

    @Test
    public void aDriveFolderThatIsNotThereAnswersError201() throws Exception {
        // An unknown id answers -1, error 201 and a last page, as type 9 does for an unknown path.
        MsgObj reply = request(2, 8, mAccount, driveFolder("/", "Nowhere", "424242"));
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
        assertEquals(true, reply.getEndPage());
    }

    @Test
    public void driveFindsThePicturesOfEveryFolder() throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(2, "user@example.com", mAccount));
        // Code 24 with argument 102 answers 119. Both pictures arrive in one last page, each
        // naming its parent folder, and the second has type image/png.
        msgObj.setArgument("102");
        Message answer = CloudRequest.send(mBinder, 24, msgObj);
        assertEquals(119, answer.what);
        MsgObj reply = CloudRequest.msgObjOf(answer);
        assertEquals(1, reply.getResultCode());
        assertEquals(true, reply.getEndPage());
        assertEquals(2, reply.getFileObjFiles().length);
        assertEquals("a.jpg", reply.getFileObjFiles()[0].getFileName());
        assertEquals("Photos", reply.getFileObjFiles()[0].getParentName());
        assertEquals("image/png", reply.getFileObjFiles()[1].getMimeType());
    }

    @Test
    public void aDriveRequestWithoutADriveCallAnswersError1() throws Exception {
        // Drive has no call for code 19, so the answer is -1 with error 1.
        MsgObj msgObj = request(2, 19, mAccount, null);
        assertEquals(-1, msgObj.getResultCode());
        assertEquals(1, msgObj.getErrMsg());
    }

    @Test
    public void theDriveConsentScreenRunsGooglesConsentAndFinishesWithItsResult() throws Exception {
        // the screen talks to the Drive handler the hub made
        request(2, 8, mAccount, driveFolder("", "/", "root"));
        android.content.ComponentName google = new android.content.ComponentName("com.google.android.gms",
                "com.google.android.gms.auth.ConsentActivity");
        // Registers the consent activity with the package manager so the intent resolves. The
        // screen gets it as the auth_intent extra with a read-grant flag set.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(google);
        Intent consent = new Intent().setComponent(google).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        org.robolectric.android.controller.ActivityController<GoogleDriveAuthentication> screen =
                Robolectric.buildActivity(GoogleDriveAuthentication.class,
                        new Intent().putExtra("auth_intent", consent)).create();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivityForResult();
        assertNotNull(started);
        // The screen starts the consent for a result with request code 2 and the read-grant flag
        // cleared. A RESULT_OK result carrying authAccount makes it finish.
        assertEquals(2, started.requestCode);
        assertEquals(google, started.intent.getComponent());
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        org.robolectric.Shadows.shadowOf(screen.get()).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("authAccount", "user@example.com"));
        assertEquals(true, screen.get().isFinishing());
        screen.destroy();

        // a consent of its own package is not run
        Intent own = new Intent().setComponent(new android.content.ComponentName(RuntimeEnvironment.getApplication(),
                GoogleDriveAuthentication.class));
        screen = Robolectric.buildActivity(GoogleDriveAuthentication.class, new Intent().putExtra("auth_intent", own))
                .create();
        // A consent intent pointing at the app's own screen starts nothing, and the screen
        // finishes at once.
        assertEquals(null, org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivityForResult());
        assertEquals(true, screen.get().isFinishing());
        screen.destroy();
    }
}
