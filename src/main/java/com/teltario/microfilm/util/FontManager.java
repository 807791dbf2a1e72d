/*
 * Thread-safe registry of FontItems by id that keeps insertion order; adding an existing id
 * replaces its item in place, and the id list returned is a fresh copy.
 */
package com.teltario.microfilm.util;

import com.teltario.microfilm.item.FontItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FontManager {
    private final LinkedHashMap<Long, FontItem> mFonts = new LinkedHashMap<Long, FontItem>();

    public synchronized void addFont(long id, FontItem item) {
        mFonts.put(id, item);
    }

    public synchronized FontItem getFont(long id) {
        return mFonts.get(id);
    }

    public synchronized ArrayList<Long> getFontsIdList() {
        return new ArrayList<Long>(mFonts.keySet());
    }
}
