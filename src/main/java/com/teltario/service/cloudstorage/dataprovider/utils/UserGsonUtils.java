/*
 * Turns any object into JSON with one shared Gson instance, and returns null instead of throwing
 * if Gson fails.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.util.Log;

import com.google.gson.Gson;

public class UserGsonUtils {
    private static Gson mGson = new Gson();

    public static String toJson(Object obj) {
        String temp = null;
        try {
            temp = mGson.toJson(obj);
        } catch (Exception e) {
            Log.e("JsonUtils", "toJson ex: " + e.getMessage());
        }
        return temp;
    }
}
