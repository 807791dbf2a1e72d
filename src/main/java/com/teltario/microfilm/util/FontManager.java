package com.teltario.microfilm.util;

import com.teltario.microfilm.item.FontItem;

import java.util.ArrayList;

public class FontManager {
    public FontItem getFont(long id) { throw null; }
    public ArrayList<Long> getFontsIdList() { throw null; }
}
