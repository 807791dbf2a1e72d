package com.teltario.gallery.util;

import android.content.Context;
import android.text.BidiFormatter;

import com.teltario.gallery.R;

/**
 * The labels of the settings and about screens.
 */
public class StringUtils {
    public static String getStringSetting(Context context) {
        return context.getString(R.string.settings_title);
    }

    /**
     * Ends with a separator, which the two-pane about page cuts off.
     */
    public static String getStringVersion(Context context) {
        return context.getString(R.string.about_version_label);
    }

    public static String getStringOpenSourceLicenses(Context context) {
        return context.getString(R.string.about_open_source);
    }

    public static String getStringEndUserLicenseAgreement(Context context) {
        return context.getString(R.string.about_eula);
    }

    public static String getStringPrivacyPolicy(Context context) {
        return context.getString(R.string.about_privacy_policy);
    }

    public static String getStringTermsOfUseNotice(Context context) {
        return context.getString(R.string.about_terms_of_service);
    }

    /** A text to show as it reads in the device's language direction (the video editor's exit question). */
    public static CharSequence setCarSequence(String text) {
        return BidiFormatter.getInstance().unicodeWrap(text);
    }

    /** The values joined by the separator (the scene types of a SQL IN list). */
    public static String join(String separator, int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
