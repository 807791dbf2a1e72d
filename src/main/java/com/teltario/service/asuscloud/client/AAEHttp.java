package com.teltario.service.asuscloud.client;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The AAE account server's HTTP: an XML body posted to a host and path, the XML answer read back,
 * its status turned into a number. The host goes through HttpOperation's host mapping.
 */
public class AAEHttp extends AAEConstData {
    private static final String TAG = "AAEHttp";

    protected static URLConnection getHttpClient(String host, String path) {
        try {
            URLConnection connection = new URL(HttpOperation.resolve(host + path)).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            return connection;
        } catch (Exception e) {
            Log.e(TAG, "getHttpClient " + host + path + ": " + e);
            return null;
        }
    }

    /**
     * Posts the body; returns the answer, or null when the server cannot be reached.
     */
    protected static String tryConnect(java.net.HttpURLConnection connection, String body) {
        try {
            connection.setRequestMethod("POST");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "tryConnect: " + e);
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the server's status (SERVER_STATUS_*, 0 is success), or -1 when there was no answer
     */
    protected static int IsResultSuccess(String status) {
        if (status == null) {
            return -1;
        }
        try {
            return Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    protected static NodeList getElementsByTag(Document doc, String tag) {
        return doc.getElementsByTagName(tag);
    }
}
