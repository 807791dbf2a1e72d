/*
 * Clears the home cloud's two singletons, serves sign-in and device listing from one local server
 * mapped to three host names, and binds the storage hub. Tests sign in through the authenticator
 * and reuse the returned token, whose fields are joined by "@@", in hub requests and on the sync
 * folder screen. The singletons are cleared before the hub is bound, so they are rebuilt around
 * this test's hub.
 */
package com.teltario.service.cloudstorage.homecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.teltario.host.CloudRequest;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.autoupload.AutoUploadService;
import com.teltario.service.cloudstorage.autoupload.AutoUploadSetSyncFolder;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.stubs.aae.AaeAccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home cloud (storage type 6): its account signed in at the account server's replacement, the device list
 * of the device manager's stand-in through the hub and the sync folder screen, and a device that can't be reached.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class HomeCloudTest {
    private static final String LOGIN = "user@example.com";
    private AaeAccountServer mServer;
    private IBinder mHub;

    @Before
    public void setUp() throws Exception {
        // the home cloud's handler and manager are singletons of the process holding the hub they were made with
        for (String[] singleton : new String[][] {{"HomeCloudService", "mHomeCloudService"}, {"HomeCloudManager", "manager"}}) {
            java.lang.reflect.Field instance = Class.forName("com.teltario.service.cloudstorage.homecloud." + singleton[0])
                    .getDeclaredField(singleton[1]);
            instance.setAccessible(true);
            // Setting the static field to null makes the next use build a new instance.
            instance.set(null, null);
        }
        mServer = new AaeAccountServer(0, "aae-area.example", "aae-devicemanager.example");
        for (String host : new String[] {"aae-spweb.asuscloud.com", "aae-area.example", "aae-devicemanager.example"}) {
            // Every host the sign-in and device calls may use is routed to the same local server.
            HttpOperation.setServerAddress(host, mServer.getBaseUrl());
        }
        mServer.addAccount(LOGIN, "secret");
        mServer.addDevice(LOGIN, "nas-1", "Living room", 0);
        mServer.addDevice(LOGIN, "nas-2", "Office", 0);
        mHub = bound(CloudStorageService.class);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Creates the service and takes its binder, then registers it with the shadow application, so
     * a later bindService for this intent receives that binder. The sync folder screen needs this
     * for AutoUploadService.
     */
    private static IBinder bound(Class<? extends android.app.Service> cls) {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), binder);
        return binder;
    }

    private static String signIn(String password) {
        // Returns only the token string stored under the service's key in the authenticator's
        // result bundle.
        return new AAEAuthenticator(RuntimeEnvironment.getApplication()).AAEAuthentication(LOGIN, password, 0)
                .getString("com.teltario.asusservice.aae");
    }

    /**
     * Sends a storage type 6 request for the given device and the /Photos folder. The answer must
     * be 120 for a what of 21 and 104 for anything else, so 8 gives 104.
     */
    private MsgObj request(int what, String token, String deviceId) throws Exception {
        MsgObj.StorageObj storage = new MsgObj.StorageObj(6, LOGIN, token);
        storage.setDeviceId(deviceId);
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjPath(new MsgObj.FileObj("Photos", "/", true, 0, 0, "DWR", false));
        Message answer = CloudRequest.send(mHub, what, msgObj);
        assertNotNull("no answer to " + what, answer);
        assertEquals(what == 21 ? 120 : 104, answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    @Test
    public void signInRefusesAWrongPasswordAndAcceptsTheRightOne() {
        Bundle refused = new AAEAuthenticator(RuntimeEnvironment.getApplication())
                .AAEAuthentication(LOGIN, "wrong", 0);
        assertEquals(1, refused.getInt("errorCode"));
        assertEquals(null, refused.getString("authAccount"));

        Bundle accepted = new AAEAuthenticator(RuntimeEnvironment.getApplication())
                .AAEAuthentication(LOGIN, "secret", 0);
        // A successful sign-in carries no error code, so the default 0 is read.
        assertEquals(0, accepted.getInt("errorCode", 0));
        assertEquals(LOGIN, accepted.getString("authAccount"));
        assertEquals("0,1", accepted.getString("ssoflag"));
        AppToken token = AppToken.parse(accepted.getString("com.teltario.asusservice.aae"));
        assertTrue(token.isValid());
        assertNotNull(token.getUserTicket());
        // Sign-in also stores the area server's HTTPS address in the authenticator's preferences.
        assertEquals("https://aae-area.example", RuntimeEnvironment.getApplication()
                .getSharedPreferences("pref.asus.account.authenticator", 0).getString("ServerArea", null));
    }

    @Test
    public void theTokenCarriesNoPlainHashOfThePassword() {
        String token = signIn("secret");
        assertTrue(AppToken.parse(token).isValid());
        // The token must not contain the MD5 hex digest of the password.
        assertFalse(token.contains(AESEncryptor.convertToMD5("secret")));
    }

    @Test
    public void theSyncFolderScreenShowsTheAccountsDevices() throws Exception {
        bound(AutoUploadService.class);
        Intent intent = new Intent().putExtra("userid", LOGIN).putExtra("token", signIn("secret"));
        ActivityController<AutoUploadSetSyncFolder> screen =
                Robolectric.buildActivity(AutoUploadSetSyncFolder.class, intent).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.device_list);
        long end = System.currentTimeMillis() + 20000;
        // The adapter is set only once the device list has loaded, so the test pumps the looper
        // for up to 20 s and waits for it.
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertNotNull(list.getAdapter());
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep the order in which setUp added the devices.
        assertEquals("Living room", list.getAdapter().getItem(0));
        assertEquals("Office", list.getAdapter().getItem(1));
        screen.pause().stop().destroy();
    }

    @Test
    public void aRequestOnAnOfflineDeviceAnswersThatItIsOffline() throws Exception {
        MsgObj reply = request(8, signIn("secret"), "nas-1");
        assertEquals(-1, reply.getResultCode());
        assertEquals(6990, reply.getErrMsg());
    }

    @Test
    public void aTicketTheServerNeverGaveAnswersError2() throws Exception {
        String token = signIn("secret");
        String[] fields = token.split("@@");
        // Replaces the fifth "@@"-separated field of a valid token with a ticket the server never
        // issued; request 21 must then be answered 120 with error 2.
        fields[4] = "not-a-ticket";
        MsgObj reply = request(21, android.text.TextUtils.join("@@", fields), null);
        assertEquals(-1, reply.getResultCode());
        assertEquals(2, reply.getErrMsg());
    }
}
