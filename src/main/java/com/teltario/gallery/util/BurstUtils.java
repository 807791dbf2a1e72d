/*
 * Maps a burst type code to a label: 1 gives "Burst", 2 gives "AEB", anything else null.
 */
package com.teltario.gallery.util;

public class BurstUtils {

    public static String getGALabel(int burstType) {
        if (1 == burstType) {
            return "Burst";
        } else if (2 == burstType) {
            return "AEB";
        } else {
            return null;
        }
    }
}
