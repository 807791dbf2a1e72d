// Stand-in for the Yandex Disk client library (not served by any registry). It talks to the disk server that
// the setting "yandex_disk_url" (shared preferences "cloud_servers") names, by default http://127.0.0.1:18090/disk;
// the stubs' LocalCloudServer serves that protocol: list/info/file/preview/mkdir/delete/move/copy/usage with
// "Authorization: OAuth <token>", a JSON entry {path,name,dir,size,modified,created,type} per item.
package com.yandex.disk.client;

import android.content.Context;

import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportClient {
    public static final String PREFERENCES = "cloud_servers";
    public static final String KEY_URL = "yandex_disk_url";
    public static final String DEFAULT_URL = "http://127.0.0.1:18090/disk";

    private final String baseUrl;
    private final Credentials credentials;

    protected TransportClient(Context context, Credentials credentials) throws WebdavClientInitException {
        if (credentials == null || credentials.getToken() == null) {
            throw new WebdavClientInitException("no credentials");
        }
        String url = context == null ? DEFAULT_URL
                : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_URL, DEFAULT_URL);
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.credentials = credentials;
    }

    public static TransportClient getInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        return new TransportClient(context, credentials);
    }

    public static TransportClient getUploadInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        return new TransportClient(context, credentials);
    }

    public static void shutdown(TransportClient client) {
        if (client != null) {
            client.shutdown();
        }
    }

    /**
     * Does nothing in this stub, because every call opens and disconnects its own
     * HttpURLConnection; the library's shutdown releases the HTTP client it keeps between calls.
     */
    public void shutdown() {
    }

    public static String makePreviewPath(String path, int width, int height) {
        return path + "?preview&size=" + width + "x" + height;
    }

    public void getList(String path, int itemsPerPage, ListParsingHandler handler)
            throws IOException, WebdavException {
        int offset = 0;
        while (true) {
            if (handler.hasCancelled()) {
                throw new CancelledPropfindException();
            }
            JSONArray page = toArray(request("GET", "list", "path=" + enc(path) + "&offset=" + offset
                    + "&amount=" + itemsPerPage, null, null));
            int taken = 0;
            for (int i = 0; i < page.length(); i++) {
                if (handler.handleItem(new ListItem(page.optJSONObject(i)))) {
                    taken++;
                }
            }
            handler.onPageFinished(taken);
            // the page holds the folder itself and at most itemsPerPage entries
            if (page.length() - 1 < itemsPerPage) {
                break;
            }
            offset += itemsPerPage;
        }
    }

    public void getFileInfo(String path, ListParsingHandler handler) throws IOException, WebdavException {
        JSONObject json = toObject(request("GET", "info", "path=" + enc(path), null, null));
        int taken = handler.handleItem(new ListItem(json)) ? 1 : 0;
        handler.onPageFinished(taken);
    }

    public byte[] downloadPreview(String previewPath) throws IOException, WebdavException {
        String path = previewPath;
        String size = "";
        int q = previewPath.indexOf("?preview");
        if (q >= 0) {
            path = previewPath.substring(0, q);
            int s = previewPath.indexOf("size=", q);
            size = s >= 0 ? "&size=" + previewPath.substring(s + 5) : "";
        }
        return request("GET", "preview", "path=" + enc(path) + size, null, null);
    }

    public void downloadFile(String path, File saveTo, ProgressListener listener)
            throws IOException, WebdavException {
        HttpURLConnection connection = open("GET", "file", "path=" + enc(path));
        check(connection);
        long total = connection.getContentLengthLong();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(saveTo);
        try {
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (listener != null && listener.hasCancelled()) {
                    throw new CancelledDownloadException();
                }
                out.write(buffer, 0, n);
                loaded += n;
                if (listener != null) {
                    listener.updateProgress(loaded, total);
                }
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
    }

    /** Uploads the local file into the folder serverDir under its own name. */
    public void uploadFile(String localPath, String serverDir, ProgressListener listener)
            throws IOException, WebdavException {
        File file = new File(localPath);
        String dir = serverDir.endsWith("/") ? serverDir : serverDir + "/";
        HttpURLConnection connection = open("PUT", "file", "path=" + enc(dir + file.getName()));
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        InputStream in = new FileInputStream(file);
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (listener != null && listener.hasCancelled()) {
                    throw new CancelledUploadingException();
                }
                out.write(buffer, 0, n);
                loaded += n;
                if (listener != null) {
                    listener.updateProgress(loaded, file.length());
                }
            }
        } finally {
            in.close();
            out.close();
        }
        check(connection);
        connection.disconnect();
    }

    public void makeFolder(String path) throws IOException, WebdavException {
        request("POST", "mkdir", "path=" + enc(path), null, null);
    }

    public void delete(String path) throws IOException, WebdavException {
        request("POST", "delete", "path=" + enc(path), null, null);
    }

    public void move(String src, String dst) throws IOException, WebdavException {
        request("POST", "move", "from=" + enc(src) + "&to=" + enc(dst), null, null);
    }

    public void copy(String src, String dst) throws IOException, WebdavException {
        request("POST", "copy", "from=" + enc(src) + "&to=" + enc(dst), null, null);
    }

    /** {"used": bytes, "available": bytes} */
    public JSONObject getStorageUsage() throws IOException, WebdavException {
        return toObject(request("GET", "usage", "", null, null));
    }

    private HttpURLConnection open(String method, String op, String query) throws IOException {
        // Each operation here is a plain HTTP request to baseUrl/op with query parameters and a
        // JSON reply, where the library speaks WebDAV (PROPFIND, MKCOL, MOVE and the like) to the
        // Yandex Disk server.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + op + "?" + query).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "OAuth " + credentials.getToken());
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private byte[] request(String method, String op, String query, String type, byte[] body)
            throws IOException, WebdavException {
        HttpURLConnection connection = open(method, op, query);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            } else if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            check(connection);
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static void check(HttpURLConnection connection) throws IOException, WebdavException {
        int code = connection.getResponseCode();
        String message = connection.getResponseMessage();
        switch (code) {
            case 200:
            case 201:
                return;
            case 401:
                throw new WebdavNotAuthorizedException(message);
            case 403:
                throw new WebdavForbiddenException(message);
            case 404:
                throw new WebdavFileNotFoundException(message);
            case 405:
                throw new DuplicateFolderException(message);
            case 409:
                throw new IntermediateFolderNotExistException(message);
            case 503:
                throw new ServiceUnavailableWebdavException(message);
            case 507:
                throw new InsufficientStorageException(message);
            default:
                throw new UnknownServerWebdavException(code + " " + message);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static JSONArray toArray(byte[] bytes) throws IOException {
        try {
            return new JSONArray(new String(bytes, "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject toObject(byte[] bytes) throws IOException {
        try {
            return new JSONObject(new String(bytes, "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
