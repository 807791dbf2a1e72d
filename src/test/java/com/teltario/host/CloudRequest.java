package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dumgr.CloudFactory;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.yandex.disk.client.TransportClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalCloudServer;

import org.json.JSONObject;

/**
 * The cloud storage service's part of the host: a local disk server (stubs' LocalCloudServer) that the setting
 * points the service at, an account signed in there, and one request to the bound service with its answer.
 */
public final class CloudRequest {
    private CloudRequest() {
    }

    /**
     * Starts a disk server over a fresh folder and points the Yandex client's setting at it. The cloud handlers
     * are singletons of the process holding the context they were made with; a test is a fresh process.
     */
    public static LocalCloudServer startServer(Context context) throws Exception {
        for (String[] singleton : new String[][] {
                {"com.teltario.service.cloudstorage.yandex.YandexDiskService", "mYandexDiskService"},
                {"com.teltario.service.cloudstorage.auCloud.AuCloudService", "mAuCloudService"},
                {"com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageService", "mAsusWebStorageService"},
                {"com.teltario.service.cloudstorage.googleDrive.GoogleDriveService", "mGoogleDriveService"},
                {"com.teltario.service.AccountAuthenticator.helper.CloudsProvider", "mThis"},
                {"com.teltario.service.AccountAuthenticator.helper.TokenUtils", "tokenUtilInstance"},
                {"com.teltario.service.cloudstorage.dataprovider.database.DataBaseHelper", "sInstance"}}) {
            java.lang.reflect.Field instance = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the data provider's requests under way, by tag: an earlier test's sync would hold up this one's
        java.lang.reflect.Field tags = Class.forName(
                "com.teltario.service.cloudstorage.dataprovider.DataProviderManager").getDeclaredField("sCmdTags");
        tags.setAccessible(true);
        ((java.util.Map<?, ?>) tags.get(null)).clear();
        File root = Files.createTempDirectory("cloudserver").toFile();
        LocalCloudServer server = new LocalCloudServer(root, 10L * 1024 * 1024);
        context.getSharedPreferences(TransportClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(TransportClient.KEY_URL, server.getDiskUrl()).commit();
        HttpOperation.setServerAddress("au-cloud-api.auone.jp", server.getBaseUrl());
        System.setProperty("com.google.api.services.drive.server", server.getDriveRootUrl());
        // the WebStorage account's default relays
        HttpOperation.setServerAddress("ir03.asuswebstorage.com", server.getBaseUrl());
        HttpOperation.setServerAddress("w03.asuswebstorage.com", server.getBaseUrl());
        return server;
    }

    /** The transfer engines are singletons of the process (CloudFactory's field): puts a fresh one in, no task left. */
    public static void freshEngine(String field, Object engine) throws Exception {
        java.lang.reflect.Field instance = CloudFactory.class.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, engine);
    }

    /** Signs the login in at the server; returns the account as the services keep it ({"token": ...}). */
    public static String signIn(LocalCloudServer server, String login, String password) throws Exception {
        return new JSONObject().put("token", accessToken(server, login, password)).toString();
    }

    /** Signs the login in at the server; returns its access token. */
    public static String accessToken(LocalCloudServer server, String login, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getTokenUrl() + "?login="
                + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(readAll(in), "UTF-8"));
            return reply.getString("access_token");
        }
    }

    /** Sends the server what a user put there: a folder (path ending in "/") or a file. */
    public static void put(LocalCloudServer server, String account, String path, byte[] content) throws Exception {
        String token = account.startsWith("{") ? new JSONObject(account).getString("token") : account;
        boolean folder = content == null;
        HttpURLConnection c = (HttpURLConnection) new URL(server.getDiskUrl() + (folder ? "/mkdir" : "/file")
                + "?path=" + URLEncoder.encode(path, "UTF-8")).openConnection();
        c.setRequestMethod(folder ? "POST" : "PUT");
        c.setRequestProperty("Authorization", "OAuth " + token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            if (!folder) {
                out.write(content);
            }
        }
        if (c.getResponseCode() >= 300) {
            throw new IllegalStateException("server refused " + path + ": " + c.getResponseCode());
        }
    }

    /** Sends the bound service one request and waits (running the main looper) for its answer. */
    public static Message send(IBinder binder, int what, MsgObj msgObj) throws Exception {
        final AtomicReference<Message> answer = new AtomicReference<Message>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain(msg);
                answer.set(copy);
            }
        });
        Message request = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        request.setData(bundle);
        request.replyTo = replyTo;
        new Messenger(binder).send(request);
        long end = System.currentTimeMillis() + 20000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // the task that answered ends on the main looper after its answer
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return answer.get();
    }

    /**
     * Sends the bound service a data provider request (the RequestModel under "requestdmodel") and runs the main
     * looper up to waitMillis for its answer (0: returns at once); the answer comes into the returned reference.
     */
    public static AtomicReference<Message> sendRequestModel(IBinder binder, int what, RequestModel request,
            long waitMillis) throws Exception {
        final AtomicReference<Message> answer = new AtomicReference<Message>();
        Message msg = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("requestdmodel", request);
        msg.setData(bundle);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                answer.set(Message.obtain(m));
            }
        });
        new Messenger(binder).send(msg);
        for (long end = System.currentTimeMillis() + waitMillis; answer.get() == null
                && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    public static MsgObj msgObjOf(Message answer) {
        Bundle bundle = answer.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        return bundle.getParcelable("bundle_key_msgobj");
    }

    /**
     * The start command's request: an account with the folders Photos (two pictures) and "Beach days" (one), and one
     * request of the hub as the start's extras name it: type, the storage type (9 Yandex Disk, the default; 5
     * WebStorage, 8 au Cloud, 4 OneDrive, 3 Dropbox), request (8, a folder's listing, the default; 17 delete, 13 copy
     * into a local folder, 24 the pictures of all folders, 29 all albums) and path, the entry it is about ("Photos",
     * the default, or e.g. "Photos/beach.jpg"), found by listing its folders from the top.
     */
    public static void request(IBinder binder, Context context) throws Exception {
        android.content.Intent given = new android.content.Intent();
        Host.putExtras(given, System.getProperty("start.extras"));
        int type = given.getIntExtra("type", 9);
        int what = given.getIntExtra("request", 8);
        String path = given.hasExtra("path") ? given.getStringExtra("path") : "Photos";
        LocalCloudServer server = startServer(context);
        System.setProperty(com.microsoft.live.LiveConnectClient.SERVER_PROPERTY, server.getLiveUrl());
        try {
            String token = accessToken(server, "user@example.com", "secret");
            String account = type == 4 ? new JSONObject().put("ASUS_SKYDRIVER_TOKEN", token)
                    .put("ASUS_SKYDRIVER_EXPIRES_IN", String.valueOf(System.currentTimeMillis() + 3600000))
                    .put("ASUS_SKYDRIVER_REFRESH_TOKEN", "refresh").toString()
                    : type == 5 ? new JSONObject().put("token", token).put("infoRelay", "ir03.asuswebstorage.com")
                    .put("webRelay", "w03.asuswebstorage.com").put("awssearchserver", "ss03.asuswebstorage.com")
                    .toString()
                    : new JSONObject().put(type == 8 ? "access_token" : "token", token).toString();
            if (type == 5) {
                // the WebStorage search server (request 24) answers over TLS only
                HttpOperation.setServerAddress("ss03.asuswebstorage.com", server.getSecureBaseUrl());
                trustServer();
            }
            System.out.println("[start] signed in at " + server.getDiskUrl() + ", storage type " + type);
            put(server, token, "/Photos/", null);
            put(server, token, "/Photos/beach.jpg", new byte[] {1, 2, 3});
            put(server, token, "/Photos/hills.jpg", new byte[] {4, 5, 6, 7});
            put(server, token, "/Beach days/", null);
            put(server, token, "/Beach days/sea.jpg", new byte[] {8, 9});
            MsgObj.FileObj entry = new MsgObj.FileObj("/", "", true, 0, 0, "DWR", false);
            entry.setFileId(type == 4 ? "root" : null);
            for (String name : path.isEmpty() ? new String[0] : path.split("/")) {
                MsgObj.FileObj[] listed = startRequest(binder, 8, type, account, entry, null).getFileObjFiles();
                entry = null;
                for (int i = 0; listed != null && i < listed.length; i++) {
                    entry = name.equals(listed[i].getFileName()) ? listed[i] : entry;
                }
                if (entry == null) {
                    System.out.println("[start] no " + name + " in the listing");
                    return;
                }
            }
            MsgObj.FileObj target = new MsgObj.FileObj("download", Files.createTempDirectory("start").toString() + "/",
                    true, 0, 0, "DWR", true);
            new File(target.getFullPath()).mkdirs();
            Host.wifi(true);
            // a transfer engine takes the account's token from the device's account of the type
            for (String[] kind : new String[][] {{"4", "com.teltario.account.skydriver",
                    "com.teltario.service.authentication.sd"}, {"9", "com.teltario.account.ydcloud",
                    "com.teltario.service.authentication.yd"}, {"5", "com.teltario.account.asusservice",
                    "com.teltario.asusservice.aws"}}) {
                if (what == 13 && kind[0].equals(String.valueOf(type))) {
                    com.teltario.service.AccountAuthenticator.helper.TokenUtils.getInstance(context)
                            .addAccountExplicitly(new android.accounts.Account("user@example.com", kind[1]), kind[2],
                                    account);
                }
            }
            MsgObj reply = what == 17 ? startRequest(binder, what, type, account, null, entry)
                    : what == 13 ? startRequest(binder, what, type, account, target, entry)
                    : startRequest(binder, what, type, account, entry, null);
            if (reply != null && reply.getFileObjFiles() != null) {
                for (MsgObj.FileObj file : reply.getFileObjFiles()) {
                    System.out.println("[start]   " + file.getFullPath() + (file.getIsDirectory() ? " (folder)"
                            : " " + (long) file.getFileSize() + " bytes " + file.getMimeType())
                            + (file.getParentName() != null ? ", album " + file.getParentName() : ""));
                }
            }
            Files.walk(new File(server.getRoot(), "user@example.com").toPath()).skip(1).forEach(
                    f -> System.out.println("[start] on the server: " + server.getRoot().toPath().relativize(f)));
            if (what == 13) {
                Files.walk(new File(target.getFullPath()).toPath()).skip(1).forEach(
                        f -> System.out.println("[start] copied here: " + f.getFileName() + " " + f.toFile().length()
                                + " bytes"));
            }
            for (android.app.Notification n : shadowOf((android.app.NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                System.out.println("[start] notification: " + n.extras.get(android.app.Notification.EXTRA_TITLE)
                        + " / " + n.extras.get(android.app.Notification.EXTRA_TEXT));
            }
        } finally {
            server.stop();
            System.clearProperty(com.microsoft.live.LiveConnectClient.SERVER_PROPERTY);
        }
    }

    /** One request of the start command, its answer printed; an answer in pages (24) is given as one. */
    private static MsgObj startRequest(IBinder binder, int what, int type, String account, MsgObj.FileObj path,
            MsgObj.FileObj file) throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(type, "user@example.com", account));
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(file == null ? null : new MsgObj.FileObj[] {file});
        // WebStorage's search takes the data provider's argument (the picture extensions)
        msgObj.setArgument(what == 24 && type == 5
                ? AWSMsgObjHelper.createSearchAllMediaFileMsgObj(null, 102).getArgument() : "102");
        msgObj.setMsgId("start");
        final java.util.List<Message> answers = new java.util.concurrent.CopyOnWriteArrayList<Message>();
        Message request = Message.obtain(null, what);
        request.setData(new Bundle());
        request.getData().putParcelable("bundle_key_msgobj", msgObj);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        });
        new Messenger(binder).send(request);
        // until the end page, or a second without another page
        long quiet = System.currentTimeMillis();
        for (int seen = 0; System.currentTimeMillis() - quiet < (seen == 0 ? 20000 : 1000); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (answers.size() > seen) {
                seen = answers.size();
                quiet = System.currentTimeMillis();
                if (msgObjOf(answers.get(seen - 1)).getEndPage()) {
                    break;
                }
            }
        }
        if (answers.isEmpty()) {
            System.out.println("[start] request " + what + ": no answer");
            return null;
        }
        MsgObj reply = msgObjOf(answers.get(answers.size() - 1));
        java.util.List<MsgObj.FileObj> files = new java.util.ArrayList<MsgObj.FileObj>();
        for (Message answer : answers) {
            if (msgObjOf(answer).getFileObjFiles() != null) {
                files.addAll(java.util.Arrays.asList(msgObjOf(answer).getFileObjFiles()));
            }
        }
        reply.setFileObjFiles(files.toArray(new MsgObj.FileObj[0]));
        System.out.println("[start] request " + what + " on " + (file != null ? file : path).getFullPath()
                + ": answer " + answers.get(0).what + " result " + reply.getResultCode() + " error "
                + reply.getErrMsg());
        return reply;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The device trusts the server's TLS front (its certificate in the trust store); closing forgets it. */
    public static AutoCloseable trustServer() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", LocalCloudServer.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", LocalCloudServer.TRUST_STORE_PASSWORD);
        // the TLS library keeps the device's trust as it first read it: it reads it afresh with the store above
        final java.lang.reflect.Field defaultTrust = Class.forName("org.conscrypt.SSLParametersImpl")
                .getDeclaredField("defaultX509TrustManager");
        defaultTrust.setAccessible(true);
        defaultTrust.set(null, null);
        final javax.net.ssl.SSLSocketFactory factory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(LocalCloudServer.getTrustStore())) {
            trusted.load(in, LocalCloudServer.TRUST_STORE_PASSWORD.toCharArray());
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return () -> {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            defaultTrust.set(null, null);
        };
    }
}
