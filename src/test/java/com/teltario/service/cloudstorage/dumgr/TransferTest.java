/*
 * Drives the storage hub service through its binder with copy requests, then checks the result in
 * the local server's folder tree and in the device's download cache. setUp resets the process-wide
 * engines, starts the server, signs one account in and registers it, seeds /Photos/a.jpg, and only
 * then creates the service and keeps its binder. transfer sends a request and blocks for its
 * answer. post only enqueues a request, and idle pumps the main looper, so a held upload is
 * settled later by a connectivity broadcast, the progress screen or the account job. The
 * WebStorage test maps named hosts to the server and must reset them in its finally block.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.os.IBinder;
import android.os.Message;

import com.dropbox.client2.android.AndroidAuthSession;
import com.teltario.host.CloudRequest;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.CloudStorageAccountService;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Copies to and from a cloud (12, 13) through the hub's transfer manager, against the local disk server. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class TransferTest {
    private LocalCloudServer mServer;
    /**
     * The sign-in result, a JSON string with a token field; it is stored as the account's data and
     * also passed as the request credential.
     */
    private String mAccount;
    private ServiceController<CloudStorageService> mController;
    /**
     * Binder taken straight from onBind, so every request in a test reaches this one service
     * instance.
     */
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        // the engines are singletons of the process: fresh engines, no task left from another test
        CloudRequest.freshEngine("mYandex", new Yandex());
        CloudRequest.freshEngine("mDropBox", new DropBox());
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        mAccount = CloudRequest.signIn(mServer, "user@example.com", "secret");
        // Registers the signed-in account with the token store under its account type, with the
        // JSON sign-in result as its data, before the service is created.
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("user@example.com", "com.teltario.account.ydcloud"), "com.teltario.service.authentication.yd",
                mAccount);
        // Creates the folder before its file; a.jpg is what the download tests fetch, and they
        // overwrite its content first.
        CloudRequest.put(mServer, mAccount, "/Photos/", null);
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", new byte[] {1, 2, 3});
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, so the next setUp starts with neither.
        mController.destroy();
        mServer.stop();
    }

    /**
     * Builds a request for storage type 9 with the target folder and exactly one file, tags it "m"
     * plus the code (e.g. "m12"), and blocks for the answer. A what of 12 must be answered with
     * 108 and anything else with 109, so 13 gives 109. The reply's MsgObj is returned so callers
     * can read its result code.
     */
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

    /**
     * The cloud folder /Photos as a directory entry whose file id is its path, which is how the
     * disk server addresses it; the WebStorage test replaces that id with the server's numeric
     * one.
     */
    private MsgObj.FileObj photos() {
        MsgObj.FileObj dir = new MsgObj.FileObj("Photos", "/", true, 0, 0, "DWR", true);
        dir.setFileId("/Photos");
        return dir;
    }

    /**
     * Writes the content to c.jpg in a fresh temp directory and describes it by its parent path
     * ending in a slash and its length, e.g. 2 for {7, 8}. Every upload therefore lands at
     * Photos/c.jpg on the server.
     */
    private static MsgObj.FileObj localFile(byte[] content) throws Exception {
        File local = new File(Files.createTempDirectory("local").toFile(), "c.jpg");
        Files.write(local.toPath(), content);
        return new MsgObj.FileObj("c.jpg", local.getParent() + "/", false, content.length, 0, "-WR", false);
    }

    /** Sends the hub a request that gets no answer yet, and lets the main looper run a while. */
    private void post(int what, MsgObj msgObj) throws Exception {
        Message request = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        request.setData(bundle);
        // The reply goes to a plain main-looper handler with no callback, so whatever the hub
        // answers is ignored and the caller never waits for it.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        new Messenger(mBinder).send(request);
        idle();
    }

    /**
     * Runs 30 rounds, each advancing the paused main looper by 10 ms and sleeping 10 ms of real
     * time, about 300 ms of each in total. Looper messages and work on other threads can both
     * progress this way.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Turns wifi off and posts an upload of a one-byte c.jpg with net type 1. The first test shows
     * that the service holds it back and shows a no-wifi toast; the other tests release, pause,
     * cancel or drop it.
     */
    private MsgObj heldUpload() throws Exception {
        Host.wifi(false);
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, "user@example.com", mAccount));
        msgObj.setFileObjPath(photos());
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {localFile(new byte[] {7})});
        msgObj.setNetType(1);
        post(12, msgObj);
        return msgObj;
    }

    @Test
    public void uploadWaitsForWifiAndGoesWhenItComes() throws Exception {
        heldUpload();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_wifi_when_wifionly),
                ShadowToast.getTextOfLatestToast());
        // While held, nothing has reached the server.
        assertFalse(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
        Host.wifi(true);
        // Wifi is switched on and then the connectivity broadcast is sent; the held upload goes
        // out only after both.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
    }

    @Test
    public void anUploadOnAnyNetworkGoesOnMobileData() throws Exception {
        // No net type is set here, unlike heldUpload, so the upload goes straight through with
        // wifi off and answers 1 at once.
        Host.wifi(false);
        MsgObj reply = transfer(12, photos(), localFile(new byte[] {7, 8}));
        assertEquals(1, reply.getResultCode());
        assertArrayEquals(new byte[] {7, 8},
                Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));
    }

    @Test
    public void anUploadKeepsTheAccountsTokenOutOfTheLog() throws Exception {
        Host.wifi(true);
        assertEquals(1, transfer(12, photos(), localFile(new byte[] {7})).getResultCode());
        // Each captured log message is checked against the raw token taken from the account JSON.
        String token = new JSONObject(mAccount).getString("token");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(token));
        }
    }

    @Test
    public void progressScreenListsPausesAndResumesAnUpload() throws Exception {
        heldUpload();
        ActivityController<ProgressInfoActivity> screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup();
        idle();
        ListView list = (ListView) screen.get().findViewById(R.id.progressbarList);
        // The single held upload is the only row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("c.jpg", ((TextView) row.findViewById(R.id.fileNameText)).getText().toString());

        // The first click pauses the held upload; after wifi comes back, the second click resumes
        // it, and no connectivity broadcast is needed for it to run.
        row.findViewById(R.id.pause_or_resume_btn).performClick();
        idle();
        Host.wifi(true);
        row.findViewById(R.id.pause_or_resume_btn).performClick();
        idle();
        assertTrue(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
        // A finished transfer drops out of the list.
        assertEquals(0, list.getAdapter().getCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void progressScreenCancelsAnUpload() throws Exception {
        heldUpload();
        ActivityController<ProgressInfoActivity> screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup();
        idle();
        ListView list = (ListView) screen.get().findViewById(R.id.progressbarList);
        // Cancels the only row; the later wifi and broadcast then prove nothing is sent.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cancel_btn).performClick();
        idle();
        Host.wifi(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
        screen.pause().stop().destroy();
    }

    @Test
    public void aRemovedAccountLosesItsTransfers() throws Exception {
        heldUpload();
        // Deleting every row of the provider's authtokens table removes the stored account; the
        // accounts-changed broadcast makes the receiver queue exactly one job, counted below.
        RuntimeEnvironment.getApplication().getContentResolver()
                .delete(Uri.parse("content://com.teltario.service.account.clouds/raw_sql/authtokens"), null, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        idle();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // the job the receiver queued, as the job scheduler runs it
        CloudStorageAccountService service = Robolectric.buildService(CloudStorageAccountService.class).create().get();
        // The job body is reached through reflection with setAccessible and called with the action
        // string the receiver queues.
        java.lang.reflect.Method work = CloudStorageAccountService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent("asus.intent.action.UPADTE_ACCOUNTS"));
        idle();
        Host.wifi(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Wifi returns, yet no file appears, because the account's held upload was dropped.
        assertFalse(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
    }

    @Test
    public void uploadsAFileIntoACloudFolder() throws Exception {
        Host.wifi(true);
        MsgObj reply = transfer(12, photos(), localFile(new byte[] {7, 8, 9, 10}));
        assertEquals(1, reply.getResultCode());
        assertTrue(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").exists());
        assertArrayEquals(new byte[] {7, 8, 9, 10},
                Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));
    }

    @Test
    public void aCopyNamingNoStorageIsAnsweredWithAnError() throws Exception {
        // A MsgObj with no storage object; the hub still answers 108, with result code -1.
        MsgObj msgObj = new MsgObj();
        msgObj.setFileObjPath(photos());
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {localFile(new byte[] {7})});
        Message answer = CloudRequest.send(mBinder, 12, msgObj);
        assertNotNull(answer);
        assertEquals(108, answer.what);
        assertEquals(-1, CloudRequest.msgObjOf(answer).getResultCode());
    }

    @Test
    public void uploadsToDropbox() throws Exception {
        // Points the Dropbox client at the local server; the finally block clears the property so
        // later tests use the default.
        System.setProperty(AndroidAuthSession.SERVER_PROPERTY, mServer.getDropboxUrl());
        try {
            // Account data in the key/secret form the Dropbox path reads, reusing the sign-in
            // token as its key.
            String account = new JSONObject().put("ASUS_DROPBOX_TOKEN_KEY", new JSONObject(mAccount).getString("token"))
                    .put("ASUS_DROPBOX_TOKEN_SECRET", "secret").toString();
            TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                    new Account("user@example.com", "com.dropbox.android.account"), "",
                    account);
            Host.wifi(true);
            MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(3, "user@example.com", account));
            msgObj.setFileObjPath(photos());
            msgObj.setFileObjFiles(new MsgObj.FileObj[] {localFile(new byte[] {5, 6})});
            Message answer = CloudRequest.send(mBinder, 12, msgObj);
            assertNotNull(answer);
            assertEquals(1, CloudRequest.msgObjOf(answer).getResultCode());
            assertArrayEquals(new byte[] {5, 6},
                    Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));
        } finally {
            System.clearProperty(AndroidAuthSession.SERVER_PROPERTY);
        }
    }

    @Test
    public void downloadsAFileIntoALocalFolder() throws Exception {
        File target = Files.createTempDirectory("download").toFile();
        // 50 KiB of zero bytes (51200) replaces the seeded a.jpg, so the cached copy can be told
        // apart by its size.
        byte[] photo = new byte[50 * 1024];
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", photo);
        // The parent is given without a trailing slash and the id is the full path, as the disk
        // server addresses files.
        MsgObj.FileObj file = new MsgObj.FileObj("a.jpg", "/Photos", false, photo.length, 0, "-WR", false);
        file.setFileId("/Photos/a.jpg");
        MsgObj reply = transfer(13, new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR", true),
                file);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals(photo, Files.readAllBytes(new File(target, "a.jpg").toPath()));
        // the device keeps a photo's copy in its download cache, for the next copy, as its free space allows
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DownloadAndUploadCache");
        File[] kept = null;
        // Polls for up to 5 s, pumping the looper, until the cache holds a file at least 51200
        // bytes long, because the cached copy can still be growing when the reply arrives.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ((kept = cache.listFiles()) == null || kept.length == 0 || kept[0].length() < photo.length); ) {
            idle();
        }
        // Exactly one cached file is expected after one download.
        assertTrue("the download cache keeps no copy", kept != null && kept.length == 1);
        assertArrayEquals(photo, Files.readAllBytes(kept[0].toPath()));
    }

    @Test
    public void aCopyFromTheDownloadCacheLeavesTheCachedFile() throws Exception {
        byte[] photo = new byte[50 * 1024];
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", photo);
        MsgObj.FileObj file = new MsgObj.FileObj("a.jpg", "/Photos", false, photo.length, 0, "-WR", false);
        file.setFileId("/Photos/a.jpg");
        File first = Files.createTempDirectory("download").toFile();
        assertEquals(1, transfer(13, new MsgObj.FileObj(first.getName(), first.getParent() + "/", true, 0, 0, "DWR",
                true), file).getResultCode());
        // the second copy comes from the download cache
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DownloadAndUploadCache");
        File[] kept = null;
        // Waits the same way for the cached copy to be complete, so the second copy can come from
        // it.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ((kept = cache.listFiles()) == null || kept.length == 0 || kept[0].length() < photo.length); ) {
            idle();
        }
        File second = Files.createTempDirectory("download").toFile();
        assertEquals(1, transfer(13, new MsgObj.FileObj(second.getName(), second.getParent() + "/", true, 0, 0, "DWR",
                true), file).getResultCode());
        assertArrayEquals(photo, Files.readAllBytes(new File(second, "a.jpg").toPath()));
        // kept[0] is the same File object from before the second copy, so this checks that copying
        // out of the cache left it in place and unchanged.
        assertTrue("the download cache lost its copy", kept[0].exists());
        assertArrayEquals(photo, Files.readAllBytes(kept[0].toPath()));
    }

    /** Posts one WebStorage API call to the server; returns its XML answer. */
    private String aws(String path, String xml) throws Exception {
        // Posts the XML body to the server's plain base URL and returns the whole reply body
        // decoded as UTF-8.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(mServer.getBaseUrl() + path)
                .openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(xml.getBytes("UTF-8"));
        return new String(readAll(c.getInputStream()), "UTF-8");
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KiB chunks until read stops returning bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The id of the entry name in the folder folderId, as the server's browse lists it. */
    private String awsId(String token, String folderId, String name) throws Exception {
        // Lists page 1 of the folder; the pattern needs the <id> directly followed by a <display>
        // equal to name, and fails the test with the whole listing if no entry matches.
        String list = aws("/inforelay/browsefolder/", "<browse><token>" + token + "</token><folderid>" + folderId
                + "</folderid><pageno>1</pageno><pagesize>0</pagesize></browse>");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<id>(\\d+)</id><display>" + name + "</display>")
                .matcher(list);
        assertTrue(list, m.find());
        return m.group(1);
    }

    @Test
    public void webStorageUploadsOverTheTlsRelayAndDownloads() throws Exception {
        // the account's default relays and gateway; the upload relay answers over TLS only, and this device
        // trusts the server's certificate
        String secure = mServer.getSecureBaseUrl();
        AutoCloseable trust = CloudRequest.trustServer();
        // All three host mappings and the trust override are undone in the finally block, so other
        // tests reach the default addresses.
        HttpOperation.setServerAddress("w03.cloudhost.example", secure);
        HttpOperation.setServerAddress("ir03.cloudhost.example", mServer.getBaseUrl());
        HttpOperation.setServerAddress("sg03.cloudhost.example", mServer.getBaseUrl());
        try {
            Host.wifi(true);
            TokenUtils.getInstance(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                    new Account("user@example.com", "com.teltario.account.asusservice"), "com.teltario.asusservice.aws",
                    mAccount);
            String token = new JSONObject(mAccount).getString("token");
            // Asks for the sync home folder and strips the answer down to the digits inside its
            // <id>, which then serve as the folder id for browsing.
            String home = aws("/folder/getmysyncfolder/", "<getmysyncfolder><token>" + token
                    + "</token></getmysyncfolder>").replaceAll(".*<id>(\\d+)</id>.*", "$1");
            String photos = awsId(token, home, "Photos");
            MsgObj.FileObj dir = photos();
            // The upload target is addressed by the server's numeric id for Photos, not by its
            // path.
            dir.setFileId(photos);
            MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(5, "user@example.com", mAccount));
            msgObj.setFileObjPath(dir);
            msgObj.setFileObjFiles(new MsgObj.FileObj[] {localFile(new byte[] {4, 5, 6})});
            Message answer = CloudRequest.send(mBinder, 12, msgObj);
            assertNotNull(answer);
            assertEquals(1, CloudRequest.msgObjOf(answer).getResultCode());
            assertArrayEquals(new byte[] {4, 5, 6},
                    Files.readAllBytes(new File(mServer.getRoot(), "user@example.com/Photos/c.jpg").toPath()));

            File target = Files.createTempDirectory("download").toFile();
            // Size 3 matches the {1, 2, 3} content seeded in setUp; the download needs both the
            // file id and its parent id.
            MsgObj.FileObj file = new MsgObj.FileObj("a.jpg", "/Photos", false, 3, 0, "-WR", false);
            file.setFileId(awsId(token, photos, "a.jpg"));
            file.setParentId(photos);
            msgObj = new MsgObj(new MsgObj.StorageObj(5, "user@example.com", mAccount));
            msgObj.setFileObjPath(new MsgObj.FileObj(target.getName(), target.getParent() + "/", true, 0, 0, "DWR",
                    true));
            msgObj.setFileObjFiles(new MsgObj.FileObj[] {file});
            answer = CloudRequest.send(mBinder, 13, msgObj);
            assertNotNull(answer);
            assertEquals(109, answer.what);
            assertEquals(1, CloudRequest.msgObjOf(answer).getResultCode());
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target, "a.jpg").toPath()));
        } finally {
            trust.close();
            HttpOperation.setServerAddress("w03.cloudhost.example", null);
            HttpOperation.setServerAddress("ir03.cloudhost.example", null);
            HttpOperation.setServerAddress("sg03.cloudhost.example", null);
        }
    }
}
