/*
 * Caches one string resource per locale. setTranslated resolves the resource id through the given
 * Resources and stores the text under that locale. getTranslated returns the stored text, or null
 * for a locale that was never set.
 */
package com.teltario.gallery.util;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TranslatedString {
    private final Map<Locale, String> mTranslatedMapping = new HashMap<>();
    private final int mResId;

    public TranslatedString(final int stringResId) {
        this.mResId = stringResId;
    }

    public void setTranslated(final Locale locale, final Resources res) {
        mTranslatedMapping.put(locale, res.getString(mResId));
    }

    public String getTranslated(final Locale locale) {
        return mTranslatedMapping.get(locale);
    }
}
