package com.teltario.gallery.data;

import android.text.format.DateFormat;

import com.teltario.gallery.app.EPhotoApp;

import java.util.Date;

/**
 * A date shown in the details list, written in the device's date and time format.
 */
public class MediaDateTime {
    private final EPhotoApp mApplication;
    private final long mTimeInMs;

    public MediaDateTime(EPhotoApp application, long timeInMs) {
        mApplication = application;
        mTimeInMs = timeInMs;
    }

    @Override
    public String toString() {
        Date date = new Date(mTimeInMs);
        return DateFormat.getDateFormat(mApplication.getAndroidContext()).format(date) + " "
                + DateFormat.getTimeFormat(mApplication.getAndroidContext()).format(date);
    }
}
