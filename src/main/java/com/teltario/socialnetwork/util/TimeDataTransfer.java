package com.teltario.socialnetwork.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the time stamps the networks send.
 */
public class TimeDataTransfer {

    /**
     * Facebook's "2014-05-01T10:20:30+0000"; an empty or unreadable stamp gives the epoch.
     */
    public static Date parserFacebookTimeStamp(String timeStamp) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            return format.parse(timeStamp);
        } catch (ParseException e) {
            return new Date(0);
        } catch (NullPointerException e) {
            return new Date(0);
        }
    }

    /**
     * Event times come with a time ("2014-05-01T10:20:30-0700") or as a bare date ("2014-05-01").
     */
    public static Date parserFacebookTimeStampForEvent(String timeStamp) {
        if (timeStamp != null && timeStamp.length() == 10) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return format.parse(timeStamp);
            } catch (ParseException e) {
                return new Date(0);
            }
        }
        return parserFacebookTimeStamp(timeStamp);
    }

    /**
     * Sylelin's RFC 1123 stamp ("Fri, 05 Jun 2009 23:07:13 GMT"); an unreadable one gives null.
     */
    public static Date parserSylelinTimeStampForAndroid8(String timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(timeStamp);
        } catch (ParseException e) {
            return null;
        }
    }
}
