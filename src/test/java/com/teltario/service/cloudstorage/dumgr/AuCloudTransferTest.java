/*
 * Tests uploads, downloads, listing and album adds through the storage hub against a local cloud
 * server reached over TLS. setUp installs a new engine, starts the server and trusts it, and
 * points the API host at the server's secure URL. It then gets an access token, stores it as a
 * JSON account in the device's accounts, seeds a Photos folder holding a.jpg, and creates and
 * binds the hub. tearDown undoes those steps. The request helper sends a MsgObj through the hub
 * binder, checks the answer's message code and returns its parsed MsgObj; the auto upload test
 * drives the service with commands instead.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;

import com.teltario.host.CloudRequest;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.autoupload.AutoUploadService;
import com.teltario.service.cloudstorage.CommandUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * au Cloud copies to and from the cloud (12, 13) through the hub's transfer manager and the auto upload, against the
 * local photo API.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class AuCloudTransferTest {
    /**
     * The tests read the server's root directory to see what was stored, under the account's user
     * name.
     */
    private LocalCloudServer mServer;
    /**
     * A JSON object holding only the access token, which is how every request names the account.
     */
    private String mAccount;
    /**
     * Kept so tearDown can destroy the hub.
     */
    private ServiceController<CloudStorageService> mController;
    private IBinder mBinder;
    /**
     * The handle trustServer returns, closed in tearDown.
     */
    private AutoCloseable mTrust;

    @Before
    public void setUp() throws Exception {
        CloudRequest.freshEngine("mAuCloud", new AuCloud());
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        mTrust = CloudRequest.trustServer();
        // the engine's upload connects over TLS only: the API host stands for the server's TLS front
        HttpOperation.setServerAddress("au-cloud-api.auone.jp", mServer.getSecureBaseUrl());
        // The token comes from the server itself, so it is known there and requests made with it
        // succeed.
        String token = CloudRequest.accessToken(mServer, "user@example.com", "secret");
        mAccount = new JSONObject().put("access_token", token).toString();
        // au's own sign-in keeps the account in the device's accounts
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.teltario.account.aucloud");
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("auCloud", "com.teltario.account.aucloud"), "com.teltario.service.authentication.auc",
                mAccount);
        // Null content with a path ending in a slash seeds the folder; the next call puts three
        // bytes in it.
        CloudRequest.put(mServer, token, "/Photos/", null);
        CloudRequest.put(mServer, token, "/Photos/a.jpg", new byte[] {1, 2, 3});
        Intent bind = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                CloudStorageService.class));
        // The hub is created but never started; its binder is registered below so binds by its
        // component reach this instance.
        mController = Robolectric.buildService(CloudStorageService.class, bind).create();
        mBinder = mController.get().onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                mBinder);
    }

    @After
    public void tearDown() throws Exception {
        mController.destroy();
        mServer.stop();
        mTrust.close();
        // The host's address is reset after the server has stopped.
        HttpOperation.setServerAddress("au-cloud-api.auone.jp", null);
    }

    /**
     * Builds a request with storage type 8, the name "auCloud" and the given account. It sets
     * files only when any are passed, and the message id "m" plus the code. The expected answer
     * code is 108 for 12 and 109 for 13, and any other code is looked up in
     * CommandUtils.sSparseArrayResponse.
     */
    private MsgObj request(int what, String account, MsgObj.FileObj path, MsgObj.FileObj... files) throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(8, "auCloud", account));
        msgObj.setFileObjPath(path);
        if (files.length > 0) {
            msgObj.setFileObjFiles(files);
        }
        msgObj.setMsgId("m" + what);
        // The file's own comment ties argument 102 to the photos listing; it is sent with every
        // request.
        msgObj.setArgument("102");
        // A null answer fails with a message naming the request code.
        Message answer = CloudRequest.send(mBinder, what, msgObj);
        assertNotNull("no answer to " + what, answer);
        assertEquals(what == 12 ? 108 : what == 13 ? 109 : (int) CommandUtils.sSparseArrayResponse.get(what),
                answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    /** Runs the main looper n times 10 ms while the server and the engine's threads work. */
    private static void idle(int n) throws Exception {
        // Each round advances the main looper clock by 10 ms and also sleeps 10 ms of real time,
        // so idle(50) gives threads about half a second.
        for (int i = 0; i < n; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * An album is a folder FileObj whose name and file id are both the given id; album("") names
     * no album, as uploads do.
     */
    private static MsgObj.FileObj album(String id) {
        MsgObj.FileObj album = new MsgObj.FileObj(id, "", true, 0, 0, "DWR", false);
        album.setFileId(id);
        return album;
    }

    private static MsgObj.FileObj localFile(byte[] content) throws Exception {
        // Each call makes a new temporary directory, so files of the same name never collide; the
        // FileObj's path is the parent with a trailing slash and its size is the content's length.
        File local = new File(Files.createTempDirectory("local").toFile(), "c.jpg");
        Files.write(local.toPath(), content);
        return new MsgObj.FileObj("c.jpg", local.getParent() + "/", false, content.length, 0, "-WR", false);
    }

    @Test
    public void uploadsAPictureAndAddsItToAnAlbum() throws Exception {
        // Four bytes are uploaded with album "" as the target.
        MsgObj uploaded = request(12, mAccount, album(""), localFile(new byte[] {7, 8, 9, 10}));
        assertEquals(1, uploaded.getResultCode());
        // the upload names no album: the media is the account's, in no album yet
        File media = new File(mServer.getRoot(), "user@example.com/c.jpg");
        assertArrayEquals(new byte[] {7, 8, 9, 10}, Files.readAllBytes(media.toPath()));

        // all the account's photos list it (argument 102: photos)
        MsgObj photos = request(24, mAccount, null);
        // The listing holds two entries, the seeded a.jpg and the uploaded c.jpg, and c.jpg is
        // expected second.
        assertEquals(2, photos.getFileObjFiles().length);
        MsgObj.FileObj file = photos.getFileObjFiles()[1];
        assertEquals("c.jpg", file.getFileName());
        // Request 14 adds the listed media to the Photos album; a result code of 1 means it
        // succeeded.
        assertEquals(1, request(14, mAccount, album("Photos"), file).getResultCode());
        MsgObj listed = request(8, mAccount, album("Photos"));
        assertEquals(2, listed.getFileObjFiles().length);
        // In the album listing the file id is the album name, a slash, and the file name.
        assertEquals("Photos/c.jpg", listed.getFileObjFiles()[1].getFileId());
        assertArrayEquals(new byte[] {7, 8, 9, 10},
                Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));
    }

    @Test
    public void autoUploadSendsANewCameraPicture() throws Exception {
        Host.wifi(true);
        // The picture sits in a Camera folder inside a temporary DCIM directory.
        File camera = new File(Files.createTempDirectory("DCIM").toFile(), "Camera");
        camera.mkdir();
        File picture = new File(camera, "IMG_1.jpg");
        Files.write(picture.toPath(), new byte[] {5, 6, 7});
        // Built and created without a controller or a bind; idle(50) gives its start-up work time
        // before any command arrives.
        AutoUploadService service = Robolectric.buildService(AutoUploadService.class).create().get();
        idle(50);
        // Auto upload is turned on for this cloud type first, then the picture is handed over as
        // the data URI of an add-task command.
        service.onStartCommand(new Intent().putExtra("data_key_command", "command_turn_on")
                .putExtra("cloudtype", "aucloud"), 0, 1);
        service.onStartCommand(new Intent().putExtra("data_key_command", "command_add_task")
                .putExtra("cloudtype", "aucloud").setData(Uri.fromFile(picture)), 0, 2);
        File uploaded = new File(mServer.getRoot(), "user@example.com/IMG_1.jpg");
        // Waits at most 200 rounds for the file to appear; the following idle(50) lets the write
        // finish and the answer be handled before the bytes are read.
        for (int i = 0; i < 200 && !uploaded.exists(); i++) {
            idle(1);
        }
        idle(50);
        assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(uploaded.toPath()));
        // the answer 108 ended the task; an automatic upload is no share, so no share toast
        assertNull(ShadowToast.getTextOfLatestToast());
        // Called directly because the service was built without a controller to destroy it.
        service.onDestroy();
    }

    @Test
    public void downloadsAMediaIntoALocalFolder() throws Exception {
        File target = Files.createTempDirectory("download").toFile();
        // The media is found by its file id, the album plus the name; the download target is a
        // folder FileObj for the temporary directory.
        MsgObj.FileObj media = new MsgObj.FileObj("a.jpg", "", false, 0, 0, "-WR", false);
        media.setFileId("Photos/a.jpg");
        MsgObj reply = request(13, mAccount,
                new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR", true), media);
        assertEquals(1, reply.getResultCode());
        // The file lands in the target folder under the media's name.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target, "a.jpg").toPath()));
    }

    @Test
    public void anUnknownTokenAnswersError2AndStoresNothing() throws Exception {
        // A token the server never issued.
        String unknown = new JSONObject().put("access_token", "expired").toString();
        MsgObj reply = request(12, unknown, album(""), localFile(new byte[] {7}));
        assertEquals(-1, reply.getResultCode());
        // With result code -1 the reply carries the error 2 for the rejected token.
        assertEquals(2, reply.getErrMsg());
        assertFalse(new File(mServer.getRoot(), "user@example.com/c.jpg").exists());
    }

    @Test
    public void aMediaThatIsNotThereDownloadsNothing() throws Exception {
        File target = Files.createTempDirectory("download").toFile();
        // A file id that was never seeded: the download fails with -1 and leaves no partial file
        // in the target.
        MsgObj.FileObj media = new MsgObj.FileObj("z.jpg", "", false, 0, 0, "-WR", false);
        media.setFileId("Photos/z.jpg");
        MsgObj reply = request(13, mAccount,
                new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR", true), media);
        assertEquals(-1, reply.getResultCode());
        assertTrue(target.list().length == 0);
    }
}
