package com.teltario.socialnetwork.googleplus.type.media;

import org.w3c.dom.Element;

/**
 * Holds one thumbnail element's URL and its pixel area, parsed the same way as MediaContent. -1
 * marks a height, width or area that could not be read.
 */
public class MediaThumbnail {
        private String mAttrUrl;
        private int mAttrHeight = -1;
        private int mAttrWidth = -1;
        private long mAreaSize = -1;

        /**
         * Constructor - default
         */
        public MediaThumbnail() {

        }

        public MediaThumbnail(Element vItem) {
            mAttrUrl = vItem.getAttribute("url");

            try {
                // A missing or non-numeric attribute throws NumberFormatException, so the -1
                // marker stays.
                mAttrHeight = Integer.valueOf(vItem.getAttribute("height"));
            } catch (NumberFormatException e) {
                mAttrHeight = -1;
            }

            try {
                mAttrWidth = Integer.valueOf(vItem.getAttribute("width"));
            } catch (NumberFormatException e) {
                mAttrWidth = -1;
            }

            if (mAttrHeight != -1 && mAttrWidth != -1) {
                // Casting to long before multiplying stops int overflow for very large sizes. For
                // example, 50000 × 50000 gives 2,500,000,000.
                mAreaSize = (long) mAttrHeight * mAttrWidth;
            } else {
                mAreaSize = -1;
            }
        }

        public String getUrl() {
            return mAttrUrl;
        }

        public long getAreaSize() {
            return mAreaSize;
        }
}
