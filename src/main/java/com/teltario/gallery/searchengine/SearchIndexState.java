package com.teltario.gallery.searchengine;

import android.content.Context;

/**
 * Whether the search index has to be built again (its media tables were reset) or is up to date.
 */
public class SearchIndexState {
    private static final String PREFS = "search_index_state";
    private static final String KEY_DIRTY = "dirty";

    public static void setDirty(Context context, boolean dirty) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DIRTY, dirty).apply();
    }

    public static boolean isDirty(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DIRTY, true);
    }
}
