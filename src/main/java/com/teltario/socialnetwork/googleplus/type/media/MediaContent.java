/*
 * Holds the attributes of one media content XML element: URL, type, medium, and the pixel height
 * and width. It also works out a pixel area from the height and width. Each value is read once in
 * the element constructor, and the getters only return it.
 */
package com.teltario.socialnetwork.googleplus.type.media;

import org.w3c.dom.Element;

public class MediaContent {
    /**
     * Holds the attribute text exactly as read; getAttribute does not parse it.
     */
    private String mAttrUrl;
    private String mAttrType;
    private String mAttrMedium;
    private String mAttrFileSize;
    /**
     * -1 means the height attribute was missing or not numeric. It stays -1 when the object is
     * built with the no-argument constructor.
     */
    private int mAttrHeight = -1;
    private int mAttrWidth = -1;
    private long mAreaSize = -1;

    public MediaContent() {

    }

    public MediaContent(Element vItem) {
        mAttrUrl = vItem.getAttribute("url");
        mAttrType = vItem.getAttribute("type");
        mAttrMedium = vItem.getAttribute("medium");
        mAttrFileSize = vItem.getAttribute("fileSize");

        try {
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric attribute,
            // and that leaves the -1 marker in place.
            mAttrHeight = Integer.valueOf(vItem.getAttribute("height"));
        } catch (NumberFormatException e) {
            mAttrHeight = -1;
        }

        try {
            mAttrWidth = Integer.valueOf(vItem.getAttribute("width"));
        } catch (NumberFormatException e) {
            mAttrWidth = -1;
        }

        // The area is only known when both sizes parsed. Widening to long before multiplying keeps
        // large products exact: 50000 × 50000 = 2,500,000,000, which is more than int can hold.
        if (mAttrHeight != -1 && mAttrWidth != -1) {
            mAreaSize = (long) mAttrHeight * mAttrWidth;
        } else {
            mAreaSize = -1;
        }
    }

    public String getUrl() {
        return mAttrUrl;
    }

    public String getType() {
        return mAttrType;
    }

    public String getMedium() {
        return mAttrMedium;
    }

    public int getHeight() {
        return mAttrHeight;
    }

    public int getWidth() {
        return mAttrWidth;
    }

    public long getAreaSize() {
        return mAreaSize;
    }
}
