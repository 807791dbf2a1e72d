/*
 * Runs one HTTP request over HttpURLConnection and hands the answer back as an Apache HttpResponse
 * whose entity reads straight from the open connection. Each request URI first goes through
 * resolve, which may swap its scheme, host and port for a base URL registered per host in a
 * process-wide map. The connection is kept on the instance so that shutDown can close it once the
 * caller has read the body.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * One HTTP exchange with a cloud's API server. The server a host name stands for can be set
 * (setServerAddress), which points the clients at a server of this machine.
 */
public class HttpOperation {
    private static final String TAG = "HttpOperation";

    /**
     * Maps a host name to a base URL and is shared by every instance and thread, so each access
     * holds its lock.
     */
    private static final Map<String, String> sServerAddresses = new HashMap<String, String>();

    private HttpURLConnection mConnection;

    /**
     * Requests for https://host/... go to baseUrl/... instead, e.g. "http://127.0.0.1:8080".
     */
    public static void setServerAddress(String host, String baseUrl) {
        synchronized (sServerAddresses) {
            // A null base URL drops the host's mapping, so its requests go to the real server
            // again.
            if (baseUrl == null) {
                sServerAddresses.remove(host);
            } else {
                sServerAddresses.put(host, baseUrl);
            }
        }
    }

    public static String resolve(String uri) {
        URI parsed = URI.create(uri);
        String base;
        synchronized (sServerAddresses) {
            base = sServerAddresses.get(parsed.getHost());
        }
        if (base == null) {
            return uri;
        }
        String rest = parsed.getRawPath() + (parsed.getRawQuery() != null ? "?" + parsed.getRawQuery() : "");
        return base + rest;
    }

    public HttpResponse doGet(String uri, Map<String, String> headers) throws IOException {
        return execute("GET", uri, null, headers);
    }

    public HttpResponse doPost(String uri, String body) throws IOException {
        return doPost(uri, body, null);
    }

    public HttpResponse doPost(String uri, String body, Map<String, String> headers) throws IOException {
        return execute("POST", uri, body, headers);
    }

    /**
     * The answer as an org.apache.http response; its entity streams from the connection until
     * shutDown.
     */
    private HttpResponse execute(String method, String uri, String body, Map<String, String> headers)
            throws IOException {
        String url = resolve(uri);
        Log.d(TAG, method + " " + url);
        // Each call replaces the stored connection, so an instance serves one exchange at a time
        // and shutDown closes only the latest one.
        mConnection = (HttpURLConnection) new URL(url).openConnection();
        mConnection.setRequestMethod(method);
        mConnection.setConnectTimeout(30000);
        mConnection.setReadTimeout(60000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                mConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            // Output has to be enabled before getOutputStream is called; the body is sent as UTF-8
            // bytes.
            mConnection.setDoOutput(true);
            OutputStream out = mConnection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int code = mConnection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code,
                mConnection.getResponseMessage()));
        // A status of 400 or above is read from the error stream, which can be null and then
        // leaves the response without an entity.
        InputStream in = code < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
        if (in != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(in);
            // This is -1 when the server sent no length.
            entity.setContentLength(mConnection.getContentLengthLong());
            entity.setContentType(mConnection.getContentType());
            response.setEntity(entity);
        }
        return response;
    }

    public void shutDown() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
