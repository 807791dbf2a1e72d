package com.teltario.microfilm.item;

public class FontItem {

    /**
     * Always throws, so callers get no ID from this method.
     */
    public long getFontID() {
        throw new NullPointerException();
    }
}
