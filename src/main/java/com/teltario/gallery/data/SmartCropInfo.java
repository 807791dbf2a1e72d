package com.teltario.gallery.data;

import android.graphics.RectF;

/** An image the smart picker chose for the slideshow, with the crop it recommends. */
public class SmartCropInfo {
    private final int mImageId;
    private final String mContentUrl;
    private final RectF mRecommendation;

    public SmartCropInfo(int imageId, String contentUrl, RectF recommendation) {
        mImageId = imageId;
        mContentUrl = contentUrl;
        mRecommendation = recommendation;
    }

    public int getImageId() {
        return mImageId;
    }
}
