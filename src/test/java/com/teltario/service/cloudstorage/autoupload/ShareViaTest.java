/*
 * Tests for sharing files into the home cloud. The share helper resolves an intent against the
 * manifest, starts ShareViaReceiveActivity with it, and waits until either the next activity
 * starts or a toast appears. Paths arrive in "share_path_list" as filesystem paths; a non-file URI
 * is refused. The later tests reset the home cloud singletons by reflection, sign an account with
 * two devices in against a local account server, and bind the hub and the auto upload service.
 * They then check the share folder screen's device list and its offline toast, and follow a share
 * upload command through a messenger placed between the auto upload and the hub that records each
 * request and answer.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;

import com.teltario.host.CloudRequest;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.HomeCloud;
import com.teltario.stubs.aae.AaeAccountServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * "Share via" the home cloud: another app's share reaches ShareViaReceiveActivity through its intent filter,
 * which hands the shared files' paths to the share folder screen (AutoUploadSetShareFolder).
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class ShareViaTest {

    /**
     * Writes three bytes into the app's files directory so the share carries a real file URI;
     * reusing a name overwrites the earlier file.
     */
    private static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** Resolves the share as the system does, starts the activity it names and waits for the screen it opens. */
    private static Intent share(Intent intent) throws Exception {
        // queryIntentActivities matches the intent against the manifest's intent filters, so these
        // asserts require exactly one activity to take the share and that it is the receiver.
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, targets.size());
        assertEquals(ShareViaReceiveActivity.class.getName(), targets.get(0).activityInfo.name);
        Robolectric.buildActivity(ShareViaReceiveActivity.class, intent).setup();
        Intent next = null;
        // Polls for up to 5 seconds and stops as soon as an activity start is recorded or any
        // toast is shown. Sleeping lets other threads progress, and idling runs what they posted
        // to the main looper.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && next == null
                && ShadowToast.getLatestToast() == null;) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Null means a toast ended the wait or the time ran out without any start.
        return next;
    }

    @Test
    public void aSharedPictureOpensTheShareFolderScreenWithItsPath() throws Exception {
        File file = picture("a.jpg");
        Intent next = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        assertNotNull(next);
        assertEquals(AutoUploadSetShareFolder.class.getName(), next.getComponent().getClassName());
        // The screen receives the file's filesystem path, not its URI string.
        assertEquals(Arrays.asList(file.getPath()), next.getStringArrayListExtra("share_path_list"));
    }

    @Test
    public void severalSharedFilesGoTogether() throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(picture("a.jpg")));
        uris.add(Uri.fromFile(picture("b.mp4")));
        // Several URIs travel together as a parcelable list under EXTRA_STREAM; the type is a
        // wildcard because a picture and a video are mixed.
        Intent next = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The path list keeps the order of the shared URIs.
        assertEquals(Arrays.asList(uris.get(0).getPath(), uris.get(1).getPath()),
                next.getStringArrayListExtra("share_path_list"));
    }

    @Test
    public void aShareOfAWebAddressIsRefused() throws Exception {
        // An http URI names no local file, so no screen opens and the unsupported-share toast is
        // shown instead.
        Intent next = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("http://example.com/a.jpg")));
        assertNull(next);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sharevia_unsupport),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers the binder for this exact intent, not only its component, and returns the auto
     * upload service through its LocalBinder; for any other binder, such as the hub's, it returns
     * null.
     */
    private static AutoUploadService bound(Class<? extends android.app.Service> cls) {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), binder);
        return binder instanceof AutoUploadService.LocalBinder ? ((AutoUploadService.LocalBinder) binder).getService() : null;
    }

    /** The account server's replacement with the account and its two devices; the account signed in on the device. */
    private static AaeAccountServer homeCloud() throws Exception {
        // the home cloud's handler and manager are singletons of the process holding the hub they were made with
        for (String[] singleton : new String[][] {{"HomeCloudService", "mHomeCloudService"}, {"HomeCloudManager", "manager"}}) {
            // Both fields are static, so set(null, null) clears them and the next use builds new
            // ones with this test's hub; renaming either field makes getDeclaredField throw
            // NoSuchFieldException.
            java.lang.reflect.Field instance = Class.forName("com.teltario.service.cloudstorage.homecloud." + singleton[0])
                    .getDeclaredField(singleton[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Puts a new HomeCloud in place under the name mHomeCloud, as the transfer tests do for
        // their own engines.
        CloudRequest.freshEngine("mHomeCloud", new HomeCloud());
        AaeAccountServer server = new AaeAccountServer(0, "aae-area.example", "aae-devicemanager.example");
        // Requests to any of these three hosts go to the local server's base URL.
        for (String host : new String[] {"aae-spweb.asuscloud.com", "aae-area.example", "aae-devicemanager.example"}) {
            HttpOperation.setServerAddress(host, server.getBaseUrl());
        }
        server.addAccount("user@example.com", "secret");
        // Devices are given an id and a display name; the share folder screen is expected to list
        // the display names in the order they are added here.
        server.addDevice("user@example.com", "nas-1", "Living room", 0);
        server.addDevice("user@example.com", "nas-2", "Office", 0);
        // Signs in through the authenticator against the local server and takes the token from the
        // returned bundle under that key.
        String token = new AAEAuthenticator(RuntimeEnvironment.getApplication())
                .AAEAuthentication("user@example.com", "secret", 0).getString("com.teltario.asusservice.aae");
        // the home cloud sign-in keeps the account in the device's accounts
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.teltario.account.asusservice");
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("user@example.com", "com.teltario.account.asusservice"), "com.teltario.asusservice.aae", token);
        // The hub is bound last, after the engine, the server addresses and the account are in
        // place.
        bound(CloudStorageService.class);
        return server;
    }

    @Test
    public void theShareFolderScreenListsTheHomeCloudDevicesAndTellsOfAnOfflineOne() throws Exception {
        AaeAccountServer server = homeCloud();
        // The server is stopped in finally, so it does not outlive a failed assertion.
        try {
            bound(AutoUploadService.class);

            File file = picture("a.jpg");
            ArrayList<String> paths = new ArrayList<String>(Arrays.asList(file.getPath()));
            ActivityController<AutoUploadSetShareFolder> screen = Robolectric.buildActivity(AutoUploadSetShareFolder.class,
                    new Intent().putStringArrayListExtra("share_path_list", paths)).setup();
            ListView list = (ListView) screen.get().findViewById(R.id.device_list);
            // Waits up to 20 seconds while the list still holds the screen's own
            // folderListAdapter; the loop ends once another adapter, the device list, replaces it.
            for (long end = System.currentTimeMillis() + 20000; list.getAdapter() instanceof AutoUploadSetShareFolder.folderListAdapter
                    && System.currentTimeMillis() < end;) {
                // idleFor moves the looper clock ahead 10 ms and runs messages that fall due
                // within it.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
            }
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Living room", list.getAdapter().getItem(0));
            assertEquals("Office", list.getAdapter().getItem(1));

            // the device's folders: the device can't be reached here
            list.performItemClick(null, 0, 0);
            String offline = RuntimeEnvironment.getApplication().getString(R.string.homecloud_offline);
            // Waits for this exact toast text, so any other toast shown earlier does not end the
            // wait.
            for (long end = System.currentTimeMillis() + 20000; !offline.equals(ShadowToast.getTextOfLatestToast())
                    && System.currentTimeMillis() < end;) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
            }
            assertEquals(offline, ShadowToast.getTextOfLatestToast());
            screen.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSharedFileGoesToTheShareFoldersDeviceWhichCantBeReachedHere() throws Exception {
        AaeAccountServer server = homeCloud();
        try {
            // the hub as the auto upload binds it, with what passes between them kept
            Intent hub = new Intent().setClassName(CloudStorageService.GALLERY_PACKAGE_NAME, CloudStorageService.class.getName());
            final Messenger real = new Messenger(Robolectric.buildService(CloudStorageService.class, hub).create().get().onBind(hub));
            // Requests and answers are all handled on the main looper, so this list keeps their
            // arrival order and needs no locking.
            final List<Message> passed = new ArrayList<Message>();
            final Messenger answers = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A copy is stored because the original Message is recycled once handleMessage
                    // returns.
                    passed.add(Message.obtain(msg));
                }
            });
            // Records each request, then forwards a copy to the real hub with its own replyTo,
            // which records every answer and relays it to the original client.
            Messenger watched = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    passed.add(Message.obtain(msg));
                    final Messenger client = msg.replyTo;
                    // The copy gets a new replyTo so the client's message is left unchanged.
                    Message request = Message.obtain(msg);
                    request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message answer) {
                            try {
                                answers.send(Message.obtain(answer));
                                client.send(Message.obtain(answer));
                            } catch (android.os.RemoteException e) {
                                // A failed send fails the test immediately rather than being lost
                                // on the looper.
                                throw new AssertionError(e);
                            }
                        }
                    });
                    try {
                        real.send(request);
                    } catch (android.os.RemoteException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            // Registered before the auto upload service is built, so its bind is answered by the
            // watched messenger.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    hub, hub.getComponent(), watched.getBinder());
            AutoUploadService service = bound(AutoUploadService.class);
            Host.wifi(true);
            // the folder the share folder screen's apply sets, then the command it sends
            service.setShareFolder(new HcFolder("user@example.com", "nas-1", "Living room", "7", "Photos"));
            File file = picture("a.jpg");
            // A share task names the home cloud as its cloud type, "share" as its app type, and
            // the files' real paths.
            service.onStartCommand(new Intent().putExtra("data_key_command", "command_add_task")
                    .putExtra("cloudtype", "homecloud").putExtra("app_type", "share")
                    .putStringArrayListExtra("real_path", new ArrayList<String>(Arrays.asList(file.getPath()))), 0, 1);
            MsgObj answer = null;
            // Polls up to 20 seconds, rescanning every recorded message each round for a 108
            // answer with result code -1; the last match found wins.
            for (long end = System.currentTimeMillis() + 20000; answer == null && System.currentTimeMillis() < end;) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
                for (Message m : passed) {
                    if (m.what == 108 && CloudRequest.msgObjOf(m).getResultCode() == -1) {
                        answer = CloudRequest.msgObjOf(m);
                    }
                }
            }
            // The first recorded message must be the auto upload's request 12, so nothing else
            // reaches the hub before the upload.
            assertEquals(12, passed.get(0).what);
            MsgObj upload = CloudRequest.msgObjOf(passed.get(0));
            // The request carries storage type 6, the chosen device's id, the folder id "7" as the
            // target path, and the shared file's full path as its only file.
            assertEquals(6, upload.getStorageObj().getStorageType());
            assertEquals("nas-1", upload.getStorageObj().getDeviceId());
            assertEquals("7", upload.getFileObjPath().getFileId());
            assertEquals(file.getPath(), upload.getFileObjFiles()[0].getFullPath());
            // the device has no stand-in: the home cloud answers that it is offline
            assertNotNull(answer);
            assertEquals(6990, answer.getErrMsg());
        } finally {
            server.stop();
        }
    }
}
