package com.teltario.service.asuscloud.client;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebStorage token the account keeps: a JSON object with the token, the account's servers and
 * the encrypted password.
 */
public class AWSJsonToken {
    public static final String TOKEN = "token";
    public static final String PASSWORD = "password";
    public static final String WEB_RELAY = "webRelay";
    public static final String INFO_RELAY = "infoRelay";
    public static final String SEARCH_SERVER = "awssearchserver";
    public static final String SERVICE_GATEWAY = "serviceGateway";

    /**
     * The token's fields; null when it is no JSON object.
     */
    public static Map<String, Object> getToken(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> token = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                token.put(key, object.get(key));
            }
            return token;
        } catch (JSONException e) {
            Log.e("AWSJsonToken", "getToken: " + e);
            return null;
        }
    }
}
