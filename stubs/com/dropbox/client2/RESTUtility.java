// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds request URLs, runs requests and turns JSON bodies into plain Maps, Lists and values;
 * DropboxAPI chains buildURL, execute and parseAsJSON for each of its calls.
 */
public class RESTUtility {

    public static HttpResponse execute(Session session, HttpUriRequest req) throws DropboxException {
        return execute(session, req, 30000);
    }

    @SuppressWarnings("unchecked")
    /** Runs the request; an HTTP error answer becomes a DropboxServerException. */
    public static HttpResponse execute(Session session, HttpUriRequest req, int socketTimeoutOverrideMs)
            throws DropboxException {
        // A new client is made for every call, and the session argument is not used to run the
        // request; the SDK takes its HTTP client from the session instead.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(client.getParams(), socketTimeoutOverrideMs);
        HttpResponse response;
        try {
            response = client.execute(req);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        int code = response.getStatusLine().getStatusCode();
        if (code != 200 && code != 206) {
            String reason = response.getStatusLine().getReasonPhrase();
            java.util.Map<String, Object> fields = null;
            try {
                if (response.getEntity() != null) {
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Object parsed = toPlain(new JSONTokener(body).nextValue());
                    if (parsed instanceof java.util.Map) {
                        fields = (java.util.Map<String, Object>) parsed;
                    }
                }
            } catch (IOException | JSONException e) {
                // keep the status line's reason
            }
            throw new DropboxServerException(code, reason, fields);
        }
        return response;
    }

    /** host is a base URL (scheme, host, port and path) or a bare host name, served over https. */
    public static String buildURL(String host, int apiVersion, String target, String[] params) {
        if (!target.startsWith("/")) {
            target = "/" + target;
        }
        String base = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
        StringBuilder url = new StringBuilder(base).append('/').append(apiVersion);
        try {
            for (String part : target.split("/", -1)) {
                if (url.charAt(url.length() - 1) != '/' || part.length() > 0) {
                    url.append(part.length() > 0 ? URLEncoder.encode(part, "UTF-8").replace("+", "%20") : "");
                }
                url.append('/');
            }
            url.setLength(url.length() - 1);
            if (params != null && params.length > 0) {
                char sep = '?';
                for (int i = 0; i + 1 < params.length; i += 2) {
                    if (params[i + 1] != null) {
                        url.append(sep).append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                                .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                        sep = '&';
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    /** The JSON body as Maps, Lists, Strings, Numbers and Booleans. */
    public static Object parseAsJSON(HttpResponse response) throws DropboxException {
        try {
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            return toPlain(new JSONTokener(body).nextValue());
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } catch (JSONException e) {
            throw new DropboxException(e);
        }
    }

    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toPlain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            java.util.List<Object> list = new java.util.ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toPlain(array.get(i)));
            }
            return list;
        }
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The date form of the API, "Sat, 21 Aug 2010 22:31:20 +0000". */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
