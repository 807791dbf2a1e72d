/*
 * Stand-in for the DLNA app (package com.teltario.DLNA, service com.teltario.DLNA.DMC.DMCService)
 * that the gallery binds for "Play from": outside code, not in the repo. It is one media server
 * on this machine serving a folder (the system property com.teltario.dlna.folder), spoken to with
 * the gallery's Messenger codes: 1 registers the reply Messenger, 2 frees it, 51 refreshes the
 * server list (reply 201 to every registered client), 101 searches the server's photos, videos
 * or music (reply 204 with one page of items, or 720 for an unknown server).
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

import java.io.File;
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

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        });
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
            item.putString("key_dataitem_title", file.getName());
            item.putString("key_dataitem_uri", Uri.fromFile(file).toString());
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
