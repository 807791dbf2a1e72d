/*
 * Masks strings for display by replacing leading characters with stars.
 */
package com.teltario.socialnetwork.util;

import android.text.TextUtils;

import java.util.Arrays;

public class StringUtils {

    private static final String TAG = StringUtils.class.getSimpleName();

    /**
     * Keeps the last visible characters: "abcdef" with visible 2 gives masked 4 and "****ef".
     * Visible at or above the length returns data unchanged, and null, empty or negative input
     * returns "" after an error log.
     */
    public static String getMasked(String data, int visible) {
        if (TextUtils.isEmpty(data) || visible < 0) {
            LogUtils.e(TAG, "Incorrect pareameter to get masked.");
            return "";
        }

        StringBuilder b = new StringBuilder(data);
        int masked = Math.max(0, data.length() - visible);
        char[] replace = new char[masked];
        Arrays.fill(replace, '*');
        b.replace(0, masked, new String(replace));
        return b.toString();
    }

}
