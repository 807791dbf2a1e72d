/*
 * Converts date strings from one SimpleDateFormat pattern to another, and the birthday helpers
 * choose the patterns from the shape of the input; a parse failure prints its stack trace and
 * returns null.
 */
package com.teltario.server.snm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static String changeDateFormat(String time, String fromPattern, String toPattern){
        // Parses with English month and day names whatever the device locale is, while the output
        // uses the default locale.
        SimpleDateFormat format = new SimpleDateFormat(fromPattern, Locale.ENGLISH);
        try {
            Date date = format.parse(time);
            SimpleDateFormat LaterFormat = new SimpleDateFormat(toPattern);
            return LaterFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    public static String changeFacebookBirthdayFormat(String facebookBirthday){
        if(facebookBirthday != null) {
            String[] date = facebookBirthday.split("/");
            // Two slash-separated parts mean there is no year, so 03/15 becomes --03-15; otherwise
            // 03/15/1990 becomes 1990-03-15.
            if (date.length == 2) {
                return changeDateFormat(facebookBirthday, "MM/dd", "--MM-dd");
            } else {
                return changeDateFormat(facebookBirthday, "MM/dd/yyyy", "yyyy-MM-dd");
            }
        }else {
            return null;
        }
    }
    public static String changeSylelinBirthdayFormat(String sylelinBirthday){
        if(sylelinBirthday != null) {
            // Input containing GMT is read as a full date with a time zone and gives yyyy-MM-dd;
            // any other input is read for day and month only and gives --MM-dd.
            if (sylelinBirthday.contains("GMT")) {
                return changeDateFormat(sylelinBirthday, "EEE, dd MMM yyyy HH:mm:ss z", "yyyy-MM-dd");
            } else {
                return changeDateFormat(sylelinBirthday, "EEE, dd MMM ", "--MM-dd");
            }
        }else{
            return null;
        }
    }
}
