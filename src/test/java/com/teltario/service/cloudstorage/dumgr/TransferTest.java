package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;

import com.teltario.host.CloudRequest;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Copies to and from a cloud (12, 13) through the hub's transfer manager, against the local disk server. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class TransferTest {
    private LocalCloudServer mServer;
    private String mAccount;
    private ServiceController<CloudStorageService> mController;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        // the engines are singletons of the process: a fresh Yandex engine, no task left from another test
        java.lang.reflect.Field engine = CloudFactory.class.getDeclaredField("mYandex");
        engine.setAccessible(true);
        engine.set(null, new Yandex());
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        mAccount = CloudRequest.signIn(mServer, "user@example.com", "secret");
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("user@example.com", "com.teltario.account.ydcloud"), "com.teltario.service.authentication.yd",
                mAccount);
        CloudRequest.put(mServer, mAccount, "/Photos/", null);
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", new byte[] {1, 2, 3});
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        mController.destroy();
        mServer.stop();
    }

    private MsgObj transfer(int what, MsgObj.FileObj path, MsgObj.FileObj file) throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, "user@example.com", mAccount));
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {file});
        msgObj.setMsgId("m" + what);
        Message answer = CloudRequest.send(mBinder, what, msgObj);
        assertNotNull("no answer to " + what, answer);
        assertEquals(what == 12 ? 108 : 109, answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private MsgObj.FileObj photos() {
        MsgObj.FileObj dir = new MsgObj.FileObj("Photos", "/", true, 0, 0, "DWR", true);
        dir.setFileId("/Photos");
        return dir;
    }

    private static MsgObj.FileObj localFile(byte[] content) throws Exception {
        File local = new File(Files.createTempDirectory("local").toFile(), "c.jpg");
        Files.write(local.toPath(), content);
        return new MsgObj.FileObj("c.jpg", local.getParent() + "/", false, content.length, 0, "-WR", false);
    }

    @Test
    public void uploadWaitsForWifiAndSaysSo() throws Exception {
        wifi(false);
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, "user@example.com", mAccount));
        msgObj.setFileObjPath(photos());
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {localFile(new byte[] {7})});
        assertNull(CloudRequest.send(mBinder, 12, msgObj));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_wifi_when_wifionly),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
    }

    @Test
    public void uploadsAFileIntoACloudFolder() throws Exception {
        wifi(true);
        MsgObj reply = transfer(12, photos(), localFile(new byte[] {7, 8, 9, 10}));
        assertEquals(1, reply.getResultCode());
        assertTrue(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
        assertArrayEquals(new byte[] {7, 8, 9, 10},
                Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));
    }

    @Test
    public void downloadsAFileIntoALocalFolder() throws Exception {
        File target = Files.createTempDirectory("download").toFile();
        MsgObj.FileObj file = new MsgObj.FileObj("a.jpg", "/Photos", false, 3, 0, "-WR", false);
        file.setFileId("/Photos/a.jpg");
        MsgObj reply = transfer(13, new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR", true),
                file);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target, "a.jpg").toPath()));
    }
}
