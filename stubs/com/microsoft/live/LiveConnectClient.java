// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live; no registry serves it): only the
// members the OneDrive handler and engine call, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /live/ calls).
package com.microsoft.live;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST calls of the Live API (v5.0): get, post, delete, move, copy, download, upload. Its server is
 * the system property "com.microsoft.live.server" (a base URL, e.g. http://127.0.0.1:PORT/live),
 * which points it at the local server replacement; by default http://127.0.0.1:18090/live.
 * An HTTP error answer is the operation's result (its "error" object), as the SDK gives it.
 */
public class LiveConnectClient {
    public static final String SERVER_PROPERTY = "com.microsoft.live.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:18090/live";

    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveConnectSession getSession() {
        return session;
    }

    public LiveOperation get(String path) throws LiveOperationException {
        return call("GET", path, null);
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        return call("DELETE", path, null);
    }

    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        return call("POST", path, body.toString());
    }

    public LiveOperation post(String path, String body) throws LiveOperationException {
        return call("POST", path, body);
    }

    public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
        return call("PUT", path, body.toString());
    }

    public LiveOperation move(String path, String destination) throws LiveOperationException {
        return call("MOVE", path, destinationBody(destination));
    }

    public LiveOperation copy(String path, String destination) throws LiveOperationException {
        return call("COPY", path, destinationBody(destination));
    }

    public LiveDownloadOperation download(String path) throws LiveOperationException {
        return download(path, 0);
    }

    /** The bytes from offset on. */
    public LiveDownloadOperation download(String path, long offset) throws LiveOperationException {
        try {
            HttpURLConnection connection = open("GET", path);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            if (connection.getResponseCode() >= 400) {
                throw new LiveOperationException(read(connection.getErrorStream()));
            }
            return new LiveDownloadOperation(path, connection);
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    public LiveOperation uploadAsync(String path, String filename, File file, OverwriteOption overwrite,
            LiveUploadOperationListener listener) {
        return uploadAsync(path, filename, file, overwrite, listener, null, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Uploads file as filename into the folder path on the executor. */
    public LiveOperation uploadAsync(final String path, final String filename, final File file,
            final OverwriteOption overwrite, final LiveUploadOperationListener listener, Object userState,
            java.util.concurrent.Executor executor) {
        final LiveOperation operation = new LiveOperation("PUT", path, null);
        new AsyncTask<Void, Integer, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = open("PUT", path + "/files/" + encode(filename)
                            + "?overwrite=" + overwrite.value());
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(file.length());
                    long total = file.length();
                    long sent = 0;
                    try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (operation.isCancelled()) {
                                connection.disconnect();
                                return null;
                            }
                            out.write(buffer, 0, n);
                            sent += n;
                            publishProgress((int) total, (int) (total - sent));
                        }
                    }
                    JSONObject result = answer(connection);
                    operation.setResult(result);
                    if (result.has("error")) {
                        return new LiveOperationException(result.optJSONObject("error").optString("message"));
                    }
                    return result;
                } catch (IOException e) {
                    return new LiveOperationException(e.getMessage(), e);
                } catch (LiveOperationException e) {
                    return e;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onUploadProgress(values[0], values[1], operation);
            }

            @Override
            protected void onPostExecute(Object result) {
                if (operation.isCancelled()) {
                    return;
                }
                if (result instanceof LiveOperationException) {
                    listener.onUploadFailed((LiveOperationException) result, operation);
                } else {
                    listener.onUploadCompleted(operation);
                }
            }
        }.executeOnExecutor(executor);
        return operation;
    }

    private static String destinationBody(String destination) {
        try {
            return new JSONObject().put("destination", destination).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private LiveOperation call(String method, String path, String body) throws LiveOperationException {
        try {
            // HttpURLConnection accepts only the standard method names, so MOVE and COPY go out as
            // POST with the real verb in X-HTTP-Method-Override, and the server has to honour that
            // header.
            HttpURLConnection connection = open(method.equals("MOVE") || method.equals("COPY") ? "POST" : method, path);
            if (!connection.getRequestMethod().equals(method)) {
                connection.setRequestProperty("X-HTTP-Method-Override", method);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            return new LiveOperation(method, path, answer(connection));
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        // The base is read from the system property on every request, so setting the property
        // between calls points later requests at another server; the SDK's own client always goes
        // to the Live service.
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        // a path is a Live id or call under the server's base; a file's "source" is a whole address
        URL url = new URL(path.startsWith("http://") || path.startsWith("https://") ? path
                : base + (path.startsWith("/") ? path : "/" + path));
        try {
            // ids are paths ("folder./Beach days"): quote what may not stand in an address, keep what is quoted
            url = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null).toURL();
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        if (session.getAccessToken() != null) {
            connection.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
        }
        return connection;
    }

    private static JSONObject answer(HttpURLConnection connection) throws IOException, LiveOperationException {
        int code = connection.getResponseCode();
        String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new LiveOperationException("bad answer: " + text, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String encode(String name) throws UnsupportedEncodingException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }
}
