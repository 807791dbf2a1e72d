/*
 * Tests Drive uploads, folder downloads, cancelling a held upload, and how engine errors are
 * reported, all through the storage hub against a local server. setUp installs a fresh Drive
 * engine and starts the server, then gets a token and seeds Photos/a.jpg. It stores a Google
 * account holding that token for the Drive scope in AccountManager, and creates the hub and takes
 * its binder from an empty intent. Helpers build an upload request, send a request and wait for
 * its 108 or 109 answer, or post one without waiting. Tests switch Host.wifi to hold or release
 * transfers.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.host.CloudRequest;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.nio.file.Files;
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
 * Copies to and from Google Drive (12, 13, cancel 15) through the hub's transfer manager and the Drive engine, whose
 * account signs in through Play services (the host's stand-in) against the local server's Drive calls.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class GoogleDriveTransferTest {
    /**
     * The token type the account's token is stored under; invalidating it is what the error test
     * uses to get error 2.
     */
    private static final String DRIVE_SCOPE = "oauth2: https://www.googleapis.com/auth/drive";

    private LocalCloudServer mServer;
    private String mToken;
    private String mAccount;
    private ServiceController<CloudStorageService> mController;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        // the engine is a singleton of the process: a fresh one, no task left from another test
        CloudRequest.freshEngine("mGoogleDrive", new GoogleDrive());
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        mToken = CloudRequest.accessToken(mServer, "user@example.com", "secret");
        // Accounts here are JSON with a "token" key, and the seeding calls below name the account
        // by this JSON.
        mAccount = new JSONObject().put("token", mToken).toString();
        CloudRequest.put(mServer, mAccount, "/Photos/", null);
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", new byte[] {1, 2, 3});
        // the device's Google account as its sign-in leaves it: the account and its token for the Drive scope
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account google = new Account("user@example.com", "com.google");
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(google);
        // setAuthToken caches the token for this account and token type, so a later token request
        // can be answered without a prompt.
        accounts.setAuthToken(google, DRIVE_SCOPE, mToken);
        mController = Robolectric.buildService(CloudStorageService.class).create();
        // The binder is used directly through a Messenger; nothing is registered for bindService.
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        mController.destroy();
        mServer.stop();
    }

    private static void idle() throws Exception {
        // 30 rounds of 10 ms on the looper clock and in real time, about 0.3 seconds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The Drive folder "Photos" as the hub lists the account's root (8, answer 104). */
    private MsgObj.FileObj photos() throws Exception {
        // Lists the root, whose file id is "root", and takes the first entry, which must be Photos
        // as it is the only folder seeded.
        MsgObj list = new MsgObj(new MsgObj.StorageObj(2, "user@example.com", mAccount));
        MsgObj.FileObj root = new MsgObj.FileObj("", "/", true, 0, 0, "DWR", true);
        root.setFileId("root");
        list.setFileObjPath(root);
        Message answer = CloudRequest.send(mBinder, 8, list);
        assertNotNull(answer);
        return CloudRequest.msgObjOf(answer).getFileObjFiles()[0];
    }

    /**
     * Only builds the request; its message id "upload" is what a cancel names to find it.
     */
    private MsgObj upload(MsgObj.FileObj folder, byte[] content) throws Exception {
        File local = new File(Files.createTempDirectory("local").toFile(), "c.jpg");
        Files.write(local.toPath(), content);
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(2, "user@example.com", mAccount));
        msgObj.setFileObjPath(folder);
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {
                new MsgObj.FileObj("c.jpg", local.getParent() + "/", false, content.length, 0, "-WR", false)});
        msgObj.setMsgId("upload");
        return msgObj;
    }

    /** Sends the hub a request and the answer to it (12: 108, 13: 109). */
    private MsgObj answer(int what, MsgObj msgObj) throws Exception {
        Message answer = CloudRequest.send(mBinder, what, msgObj);
        assertNotNull("no answer to " + what, answer);
        // Every code other than 12 is expected to be answered with 109.
        assertEquals(what == 12 ? 108 : 109, answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    /** Sends the hub a request without waiting for an answer, and lets the main looper run a while. */
    private void post(int what, MsgObj msgObj, Messenger replyTo) throws Exception {
        // The MsgObj travels in the data bundle under "bundle_key_msgobj", and answers go to
        // replyTo; idle() then gives the hub time to act.
        Message request = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        request.setData(bundle);
        request.replyTo = replyTo;
        new Messenger(mBinder).send(request);
        idle();
    }

    @Test
    public void uploadsIntoADriveFolderAndDownloadsTheFolderBack() throws Exception {
        Host.wifi(true);
        MsgObj.FileObj photos = photos();
        assertEquals(1, answer(12, upload(photos, new byte[] {7, 8, 9, 10})).getResultCode());
        assertArrayEquals(new byte[] {7, 8, 9, 10},
                Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));

        File target = Files.createTempDirectory("download").toFile();
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(2, "user@example.com", mAccount));
        msgObj.setFileObjPath(new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR", true));
        // Downloading the folder FileObj itself copies the whole folder, so the target gets
        // Photos/ with both a.jpg and c.jpg.
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {photos});
        assertEquals(1, answer(13, msgObj).getResultCode());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target, "Photos/a.jpg").toPath()));
        assertArrayEquals(new byte[] {7, 8, 9, 10}, Files.readAllBytes(new File(target, "Photos/c.jpg").toPath()));
    }

    @Test
    public void cancelDropsAHeldDriveUpload() throws Exception {
        Host.wifi(true);
        MsgObj msgObj = upload(photos(), new byte[] {7});
        // With net type 1 set and Wi-Fi then reported off, posting the upload gets no answer,
        // which the next assertion checks.
        msgObj.setNetType(1);
        Host.wifi(false);
        final AtomicReference<Message> answer = new AtomicReference<Message>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer.set(Message.obtain(msg));
            }
        });
        post(12, msgObj, replyTo);
        assertEquals(null, answer.get());
        MsgObj cancel = new MsgObj(new MsgObj.StorageObj(2, "user@example.com", mAccount));
        cancel.setMsgId("upload");
        // the hub answers a cancel to the transfer's requester
        post(15, cancel, new Messenger(new Handler(Looper.getMainLooper())));
        assertNotNull(answer.get());
        assertEquals(108, answer.get().what);
        // The cancelled upload is answered with 108 and result code -1.
        assertEquals(-1, CloudRequest.msgObjOf(answer.get()).getResultCode());
        Host.wifi(true);
        // Wi-Fi is back and a connectivity broadcast is sent, yet c.jpg never appears, so the
        // cancel removed the held upload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
    }

    @Test
    public void aDriveUploadFailsAsTheEngineSays() throws Exception {
        Host.wifi(true);
        // a folder that isn't there: Drive's 404, error 201
        MsgObj.FileObj nowhere = new MsgObj.FileObj("Nowhere", "/", true, 0, 0, "DWR", true);
        // A file id never created on the server.
        nowhere.setFileId("424242");
        MsgObj reply = answer(12, upload(nowhere, new byte[] {1}));
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());

        // an account whose sign-in left no token for the Drive scope: Play services asks for consent, error 2
        MsgObj.FileObj photos = photos();
        // Drops the cached token, so the account has no token for the Drive scope.
        AccountManager.get(RuntimeEnvironment.getApplication()).invalidateAuthToken("com.google", mToken);
        reply = answer(12, upload(photos, new byte[] {1}));
        assertEquals(-1, reply.getResultCode());
        assertEquals(2, reply.getErrMsg());
        // Neither failed upload stored c.jpg.
        assertFalse(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
    }
}
