/*
 * One detected face, or a faceless image, with the image's MediaStore id, path, title and date. A
 * face also carries its feature bytes, its rect in full-image pixels as a flattened string, a
 * group id, a score, a cover and qualities. One constructor builds a faceless marker, one a fresh
 * detection from FaceSDK, and one a record rebuilt with its extracted id and group. Besides
 * setFeature, only setGroupId and setFeatureScore change it after construction.
 */
package com.teltario.gallery.cluster;

import android.graphics.Rect;

import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;

import java.io.Serializable;

public class ImageFeature implements Serializable, IFaceFeatureInfo {
    private byte[] mFeature = null;
    private int mGroupId = 0;
    private final int mMediaStoreID;
    private int mExtractedId;
    private final String mImagePath;
    private final String mTitle;
    private final long mDateTaken;
    private float mFeatureScore;
    private String mFaceRect = null;
    private boolean mFaceless = false;
    private int mBestCover = 0;
    private float mFeatureQuality;
    private float mFaceQuality = 0;

    /**
     * Only the identity fields are set. The feature and rect stay null, and the group id is 0.
     */
    public ImageFeature( int mediaStoreID, String imagePath, String title, long dateTaken) {
        mMediaStoreID = mediaStoreID;
        mImagePath = imagePath;
        mTitle = title;
        mDateTaken = dateTaken;
        mFaceless = true;
    }

    public ImageFeature( int mediaStoreID, String imagePath, String title, long dateTaken, byte[] feature, int inSampleSize, FaceInfo faceInfo, float qual, int bestCover, float faceQuality) {
        mMediaStoreID = mediaStoreID;
        mImagePath = imagePath;
        mTitle = title;
        mDateTaken = dateTaken;
        mFeature = feature;
        Rect rect = faceInfo.faceRect;
        // Detection ran on a bitmap decoded at inSampleSize, so the rect is scaled up to the
        // original image. At size 4, (10,20,50,60) becomes (40,80,200,240) and is stored as "40 80
        // 200 240".
        rect = rescaleRect(rect, inSampleSize);
        mFaceRect = rect.flattenToString();
        mFeatureQuality = qual;
        mBestCover = bestCover;
        mFaceQuality = faceQuality;
    }

    /**
     * Takes the rect as an already flattened string, and keeps the given extracted id, group id
     * and feature score.
     */
    public ImageFeature(int extractId, int mediaStoreID, String imagePath, String title,
                        long dateTaken, byte[] feature, String faceRect, int groupId, float feature_score, int bestCover, float faceQuality) {
        mExtractedId = extractId;
        mMediaStoreID = mediaStoreID;
        mImagePath = imagePath;
        mTitle = title;
        mDateTaken = dateTaken;
        mFeature = feature;
        mFaceRect = faceRect;
        mGroupId = groupId;
        mFeatureScore = feature_score;
        mBestCover = bestCover;
        mFaceQuality = faceQuality;
    }

    public int getExtractedId() {
        return mExtractedId;
    }

    public int getImageID() {
        return mMediaStoreID;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public float getFeatureScore() { return mFeatureScore; }

    /**
     * Returns the qual given to the detection constructor (0 from extractImageFeatures, 0 for the
     * other constructors), not mFaceQuality, which getQuality returns.
     */
    public float getFaceQuality() { return mFeatureQuality; }

    public String getFaceRectString() {
        return mFaceRect;
    }

    public boolean isFaceless() {  return mFaceless; }

    public int getCover() {
        return mBestCover;
    }

    private Rect rescaleRect(Rect rect, final int inSampleSize) {
        // Changes the passed Rect in place, so the FaceInfo's faceRect is altered too.
        rect.left = rect.left * inSampleSize;
        rect.top = rect.top * inSampleSize;
        rect.right = rect.right * inSampleSize;
        rect.bottom = rect.bottom * inSampleSize;
        return rect;
    }

    @Override
    public byte[] getFeature() {
        return mFeature;
    }

    @Override
    public float getQuality() { return mFaceQuality; }

    public String getTitle() {
        return mTitle;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    @Override
    public int getGroupId() {
        return mGroupId;
    }

    public void setFeature(byte[] feature) {
        mFeature = feature;
    }

    @Override
    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    @Override
    public void setFeatureScore(float score) {
        mFeatureScore = score;
    }
}
