package com.teltario.service.cloudstorage.common;

import android.content.Context;

/**
 * The data provider requests this service answers, for callers that check before they ask.
 */
public class HandlerCommand {

    private static final int[] FUNCTIONS = new int[] {
            10001, 10002, 10003, 10005, 10006, 10007, 10008, 10009, 10010, 10011, 10012, 10013, 10014,
            10015, 10016, 10017, 10018 };

    public static boolean isFunctionAvailable(int function, Context context) {
        for (int f : FUNCTIONS) {
            if (f == function) {
                return true;
            }
        }
        return false;
    }
}
