package com.teltario.socialnetwork.util;

import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Helpers for the text of messages.
 */
public class MsgUtils {

    /**
     * Returns the first web link in the message, or null when it has none.
     */
    public static String extractHyperLink(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(message);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }
}
