/*
 * Posts URL-encoded form arguments to the regist path of sServiceHost and parses the XML answer,
 * storing the first result-code and result-description texts in static fields. fnIsSuccess and
 * fneGetRegistStatusDesc only read those fields, so they must be called after fnStart and always
 * reflect the most recent call.
 */
package com.teltario.service.asuscloud.client;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The portal's regist web service: the arguments (AppID, AppKey, ApiID, ParaJson) posted as a
 * form, the answer's ResultCode and ResultDesc kept for the caller.
 */
public class AAERegisteService extends AAEHttp {
    private static final String TAG = "AAERegisteService";

    public static String sServiceHost = "https://portal.vendor.example";

    private static String mResultCode = null;
    private static String mResultDesc = null;

    public static void fnStart(Map<String, String> args) {
        // Reset first, so any early return below leaves both fields null and fnIsSuccess then
        // reports -1.
        mResultCode = null;
        mResultDesc = null;
        HttpURLConnection connection = (HttpURLConnection) getHttpClient(sServiceHost, "/ws/regist");
        if (connection == null) {
            return;
        }
        // Replaces the text/xml Content-Type that getHttpClient set, because this body is a form.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        try {
            // Pairs are UTF-8 URL-encoded and joined with & in the map's iteration order; for
            // example AppID "a b" becomes AppID=a+b.
            for (Map.Entry<String, String> arg : args.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(arg.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "fnStart: " + e);
            return;
        }
        // A null answer means the post or the read failed, which tryConnect has already logged.
        String xml = tryConnect(connection, body.toString());
        if (xml == null) {
            return;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            NodeList code = getElementsByTag(doc, RESPONSE_REGIST_TAG_RESULTCODE);
            NodeList desc = getElementsByTag(doc, RESPONSE_REGIST_TAG_RESULTDESC);
            // Only the first matching element counts; a missing tag leaves its field null.
            if (code.getLength() > 0) {
                mResultCode = code.item(0).getTextContent();
            }
            if (desc.getLength() > 0) {
                mResultDesc = desc.item(0).getTextContent();
            }
        } catch (Exception e) {
            Log.e(TAG, "fnStart answer: " + e);
        }
    }

    public static int fnIsSuccess() {
        // The code text is trimmed and parsed, so " 0 " gives 0 for success, while a non-numeric
        // or null code gives -1.
        return IsResultSuccess(mResultCode);
    }

    public static String fneGetRegistStatusDesc() {
        return mResultDesc;
    }
}
