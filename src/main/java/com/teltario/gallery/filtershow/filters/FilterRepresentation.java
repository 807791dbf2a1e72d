package com.teltario.gallery.filtershow.filters;

/**
 * What an editor filter is: its type, the string resource of its label and the name it is
 * saved under.
 */
public class FilterRepresentation {
    private final String mSerializationName;
    private int mFilterType;
    private int mTextId;

    public FilterRepresentation(String serializationName, int filterType, int textId) {
        mSerializationName = serializationName;
        mFilterType = filterType;
        mTextId = textId;
    }

    public int getFilterType() {
        return mFilterType;
    }

    public int getTextId() {
        return mTextId;
    }

    public String getSerializationName() {
        return mSerializationName;
    }
}
