/*
 * Stand-in for the DLNA app (package com.teltario.DLNA, service com.teltario.DLNA.DMC.DMCService)
 * that the gallery binds for "Play from": outside code, not in the repo. It is one media server
 * on this machine serving a folder (the system property com.teltario.dlna.folder), spoken to with
 * the gallery's Messenger codes: 1 registers the reply Messenger, 2 frees it, 51 refreshes the
 * server list (reply 201 to every registered client), 101 searches the server's photos, videos
 * or music (reply 204 with one page of items, or 720 for an unknown server). As a real media server,
 * it serves its items over HTTP (127.0.0.1, a free port, while the service runs): an item's address
 * is http://127.0.0.1:PORT/ and its path in the folder, so it ends with the file's name.
 */
package com.teltario.stubs.dlna;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DlnaMediaServerService extends Service {
    private static final String TAG = "DlnaMediaServer";
    public static final String KEY_FOLDER = "com.teltario.dlna.folder";

    private static final String[] PHOTO = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] VIDEO = {"mp4", "3gp", "mkv", "webm", "avi", "mov"};
    private static final String[] MUSIC = {"mp3", "m4a", "aac", "ogg", "wav", "flac"};

    private final List<Messenger> mClients = new ArrayList<Messenger>();
    private Messenger mMessenger;
    private HttpServer mServer;

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        });
        try {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        serve(exchange);
                    } finally {
                        exchange.close();
                    }
                }
            });
            mServer.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot serve the items", e);
        }
    }

    @Override
    public void onDestroy() {
        mServer.stop(0);
        super.onDestroy();
    }

    /** GET /path: the bytes of the served folder's file at that path (404 for none). */
    private static void serve(HttpExchange exchange) throws IOException {
        File folder = servedFolder();
        File file = folder == null ? null : new File(folder, exchange.getRequestURI().getPath());
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** The served folder, or null when the setting names none. */
    static File servedFolder() {
        String path = System.getProperty(KEY_FOLDER);
        File folder = path == null ? null : new File(path);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    static String uuidOf(File folder) {
        return "uuid:" + UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes());
    }

    private void handle(Message msg) {
        switch (msg.what) {
            case 1:
                if (msg.replyTo != null && !mClients.contains(msg.replyTo)) {
                    mClients.add(msg.replyTo);
                }
                break;
            case 2:
                mClients.remove(msg.replyTo);
                break;
            case 51:
                Bundle list = new Bundle();
                ArrayList<String> names = new ArrayList<String>();
                ArrayList<String> uuids = new ArrayList<String>();
                File folder = servedFolder();
                if (folder != null) {
                    names.add(folder.getName());
                    uuids.add(uuidOf(folder));
                }
                list.putStringArrayList("key_dms_friendlyname_list", names);
                list.putStringArrayList("key_dms_uuid_list", uuids);
                for (Messenger client : new ArrayList<Messenger>(mClients)) {
                    send(client, 201, list);
                }
                break;
            case 101:
                send(msg.replyTo, search(msg.getData()));
                break;
            default:
                Log.w(TAG, "unknown code " + msg.what);
        }
    }

    private Message search(Bundle query) {
        String uuid = query.getString("key_device_uuid");
        File folder = servedFolder();
        if (folder == null || !uuidOf(folder).equals(uuid)) {
            Bundle error = new Bundle();
            error.putInt("key_error_code", 404);
            error.putString("key_error_message", "no media server " + uuid);
            error.putString("key_device_uuid", uuid);
            return message(720, error);
        }
        String tag = query.getString("key_dms_media_content_tag", "");
        String[] extensions = tag.startsWith("dlna.photo") ? PHOTO
                : tag.startsWith("dlna.video") ? VIDEO : MUSIC;
        List<File> files = new ArrayList<File>();
        collect(folder, Arrays.asList(extensions), files);
        final boolean descending = query.getString("key_content_sort_by", "").startsWith("-");
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byName = a.getName().compareToIgnoreCase(b.getName());
                return descending ? -byName : byName;
            }
        });
        int start = Math.max(0, query.getInt("key_query_para_start_index", 0));
        int max = query.getInt("key_query_para_max_result", files.size());
        int end = Math.min(files.size(), start + Math.max(0, max));
        ArrayList<Bundle> items = new ArrayList<Bundle>();
        for (int i = start; i < end; i++) {
            File file = files.get(i);
            Bundle item = new Bundle();
            item.putString("key_dataitem_id", String.valueOf(i));
            // as a media server's title (dc:title), the file's name without its extension
            item.putString("key_dataitem_title", file.getName().substring(0, file.getName().lastIndexOf('.')));
            item.putString("key_dataitem_uri", addressOf(folder, file));
            item.putLong("key_dataitem_size", file.length());
            item.putString("key_dataitem_lastmodifydate", String.valueOf(file.lastModified()));
            items.add(item);
        }
        Bundle result = new Bundle();
        result.putInt("key_content_start_index", start);
        result.putInt("key_content_result_count", items.size());
        result.putInt("key_content_total_matches", files.size());
        result.putParcelableArrayList("key_content_itemlist", items);
        return message(204, result);
    }

    /** The item's address on this server: http://127.0.0.1:PORT/ and its path in the folder. */
    private String addressOf(File folder, File file) {
        Uri.Builder address = new Uri.Builder().scheme("http")
                .encodedAuthority("127.0.0.1:" + mServer.getAddress().getPort());
        for (String part : folder.toURI().relativize(file.toURI()).getPath().split("/")) {
            address.appendPath(part);
        }
        return address.build().toString();
    }

    private static void collect(File dir, List<String> extensions, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, extensions, out);
            } else {
                String name = child.getName();
                int dot = name.lastIndexOf('.');
                if (dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                    out.add(child);
                }
            }
        }
    }

    private static Message message(int what, Bundle data) {
        Message reply = Message.obtain();
        reply.what = what;
        reply.setData(data);
        return reply;
    }

    private static void send(Messenger to, int what, Bundle data) {
        send(to, message(what, data));
    }

    private static void send(Messenger to, Message message) {
        if (to == null) {
            return;
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
            Log.w(TAG, "client gone: " + e);
        }
    }
}
