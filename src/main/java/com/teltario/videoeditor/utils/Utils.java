/*
 * Formats a millisecond time as h:mm:ss, or as mm:ss under an hour: 3725000 gives 1:02:05 and
 * 65000 gives 01:05.
 */
package com.teltario.videoeditor.utils;

public class Utils {

  public static String getStringForTime(long timeMs) {
    int totalSeconds = (int) timeMs / 1000;

    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;

    if (hours > 0) {
      return String.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return String.format("%02d:%02d", minutes, seconds).toString();
    }
  }
}
