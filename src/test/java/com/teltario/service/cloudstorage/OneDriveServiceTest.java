/*
 * Exercises the OneDrive handler of the cloud storage service, type 4, with the Live client
 * pointed at a local server through a system property. Each test starts from a Photos folder of
 * two files and an account JSON built from the server's access token, with the service bound
 * directly. Tests either list folders by id through list or send upload, download and
 * picture-search requests. The upload and download tests also register the account with TokenUtils
 * and turn wifi on before sending.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.microsoft.live.LiveConnectClient;
import com.teltario.host.CloudRequest;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The hub's OneDrive handler (type 4) against the local server's Live calls. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class OneDriveServiceTest {
    private LocalCloudServer mServer;
    private String mToken;
    private String mAccount;
    private ServiceController<CloudStorageService> mController;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        // Sends LiveConnectClient calls to the local server. tearDown clears the property so it
        // does not carry into other tests.
        System.setProperty(LiveConnectClient.SERVER_PROPERTY, mServer.getLiveUrl());
        mToken = CloudRequest.accessToken(mServer, "amy@example.com", "secret");
        CloudRequest.put(mServer, mToken, "/Photos/", null);
        CloudRequest.put(mServer, mToken, "/Photos/a.jpg", new byte[] {1, 2, 3});
        CloudRequest.put(mServer, mToken, "/Photos/b.png", new byte[] {4, 5});
        // The account holds the token, an expiry in milliseconds one hour (3600000 ms) past now,
        // and a refresh value, under the JSON keys shown.
        mAccount = new JSONObject().put("ASUS_SKYDRIVER_TOKEN", mToken)
                .put("ASUS_SKYDRIVER_EXPIRES_IN", String.valueOf(System.currentTimeMillis() + 3600000))
                .put("ASUS_SKYDRIVER_REFRESH_TOKEN", "refresh").toString();
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        mController.destroy();
        mServer.stop();
        System.clearProperty(LiveConnectClient.SERVER_PROPERTY);
    }

    private MsgObj list(String folderId) throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(4, "amy@example.com", mAccount));
        // An unnamed directory FileObj; the folder to list is named by its id alone.
        MsgObj.FileObj folder = new MsgObj.FileObj("", "", true, 0, 0, "DWR", false);
        folder.setFileId(folderId);
        msgObj.setFileObjPath(folder);
        Message answer = CloudRequest.send(mBinder, 8, msgObj);
        assertNotNull("no answer", answer);
        assertEquals((int) CommandUtils.sSparseArrayResponse.get(8), answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    @Test
    public void listsTheTopFolderAndAFolderOfIt() throws Exception {
        // "root" lists the top folder, and each entry's id is then fed back to list that entry's
        // content.
        MsgObj top = list("root");
        assertEquals(1, top.getResultCode());
        assertEquals(1, top.getFileObjFiles().length);
        assertEquals("Photos", top.getFileObjFiles()[0].getFileName());
        assertEquals(true, top.getFileObjFiles()[0].getIsDirectory());

        MsgObj photos = list(top.getFileObjFiles()[0].getFileId());
        assertEquals(1, photos.getResultCode());
        List<String> names = new ArrayList<String>();
        for (MsgObj.FileObj file : photos.getFileObjFiles()) {
            names.add(file.getFileName() + " " + (long) file.getFileSize());
        }
        List<String> expected = new ArrayList<String>();
        expected.add("a.jpg 3");
        expected.add("b.png 2");
        assertEquals(expected, names);
    }

    @Test
    public void aFolderThatIsNotThereAnswersError201() throws Exception {
        // An id in the folder.-prefixed form for a path that was never stored. The answer is -1
        // with error 201.
        MsgObj reply = list("folder./Nowhere");
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
    }

    @Test
    public void uploadsAFileThroughTheTransferManager() throws Exception {
        // The account is also added through TokenUtils with the account JSON as its data, and wifi
        // is switched on before the upload is sent.
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("amy@example.com", "com.teltario.account.skydriver"),
                "com.teltario.service.authentication.sd", mAccount);
        Host.wifi(true);
        File local = new File(Files.createTempDirectory("local").toFile(), "c.jpg");
        Files.write(local.toPath(), new byte[] {7, 8, 9});
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(4, "amy@example.com", mAccount));
        // The target folder takes the id of Photos from a fresh listing. The local file's parent
        // path ends in a slash, and its size 3 matches the bytes written.
        MsgObj.FileObj photos = new MsgObj.FileObj("Photos", "/", true, 0, 0, "DWR", true);
        photos.setFileId(list("root").getFileObjFiles()[0].getFileId());
        msgObj.setFileObjPath(photos);
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {
                new MsgObj.FileObj("c.jpg", local.getParent() + "/", false, 3, 0, "-WR", false)});
        Message answer = CloudRequest.send(mBinder, 12, msgObj);
        assertNotNull("no answer", answer);
        // Request 12 answers 108 with result 1, and Photos then lists three files.
        assertEquals(108, answer.what);
        assertEquals(1, CloudRequest.msgObjOf(answer).getResultCode());
        assertEquals(3, list(photos.getFileId()).getFileObjFiles().length);
    }

    @Test
    public void downloadsAFileOfAFolderWhoseNameHasASpace() throws Exception {
        CloudRequest.put(mServer, mToken, "/Beach days/", null);
        CloudRequest.put(mServer, mToken, "/Beach days/sea.jpg", new byte[] {5, 6, 7});
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("amy@example.com", "com.teltario.account.skydriver"),
                "com.teltario.service.authentication.sd", mAccount);
        Host.wifi(true);
        File target = Files.createTempDirectory("download").toFile();
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(4, "amy@example.com", mAccount));
        // The download target is a local folder given by name and by a parent path ending in a
        // slash. The file is named by a hand-built id whose folder name has a space, and its bytes
        // must land in the target as sea.jpg.
        msgObj.setFileObjPath(new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR", true));
        MsgObj.FileObj sea = new MsgObj.FileObj("sea.jpg", "/Beach days", false, 3, 0, "-WR", false);
        sea.setFileId("file./Beach days/sea.jpg");
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {sea});
        Message answer = CloudRequest.send(mBinder, 13, msgObj);
        assertNotNull("no answer", answer);
        assertEquals(109, answer.what);
        assertEquals(1, CloudRequest.msgObjOf(answer).getResultCode());
        assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(new File(target, "sea.jpg").toPath()));
    }

    @Test
    public void findsThePicturesOfAFolderWhoseNameHasASpace() throws Exception {
        CloudRequest.put(mServer, mToken, "/Beach days/", null);
        CloudRequest.put(mServer, mToken, "/Beach days/sea.jpg", new byte[] {5, 6, 7});
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(4, "amy@example.com", mAccount));
        msgObj.setArgument("102");
        final List<String> found = new ArrayList<String>();
        // A one-element array lets the anonymous handler set a flag that the test reads.
        final boolean[] end = new boolean[1];
        Message request = Message.obtain(null, 24);
        request.setData(new Bundle());
        request.getData().putParcelable("bundle_key_msgobj", msgObj);
        // the answer comes in pages, one or more a file extension
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MsgObj page = CloudRequest.msgObjOf(msg);
                // A page without files counts as empty, so the loop never iterates over null.
                for (MsgObj.FileObj file : page.getFileObjFiles() == null ? new MsgObj.FileObj[0]
                        : page.getFileObjFiles()) {
                    found.add(file.getFileName() + " in " + file.getParentName());
                }
                // Each page overwrites the flag, so the wait ends only on a page marked last.
                end[0] = page.getEndPage();
            }
        });
        // The message is built by hand with its own replyTo, so every page reaches the handler
        // above rather than a single answer.
        new Messenger(mBinder).send(request);
        // Polls for up to 20000 ms for the last page. If the picture in the folder with a space is
        // missing, the failure message prints the found list.
        Host.waitFor(20000, () -> end[0]);
        assertTrue(found.toString(), found.contains("sea.jpg in Beach days"));
    }
}
