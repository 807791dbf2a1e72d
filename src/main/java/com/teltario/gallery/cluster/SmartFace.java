/*
 * Holds one detected face read from a database row: the owning image, its face rectangle stored as
 * a flattened string, emotion and cover values, quality and a feature blob. getFaceInfoFromCursor
 * builds an instance from the cursor's current row, and getFaceRect turns the stored string back
 * into a Rect.
 */
package com.teltario.gallery.cluster;

import android.database.Cursor;
import android.graphics.Rect;

import com.sensetime.faceapi.model.FaceAttrInfo;

public class SmartFace {
    private int mImageId;
    private String mImageFilePath;
    private String mFaceRectString;
    private FaceAttrInfo mFaceAttrInfo;
    private int mEmotionType;
    private float mEmotionScore;
    private int mCoverScore;
    private float mFaceQuality;
    private byte[] mFeature;

    public SmartFace(int imageId, String imageFilePath, String faceRectString,
              FaceAttrInfo faceAttrInfo, int emotionType, float emotionScore, int coverScore,
              float faceQuality, byte[] feature) {
        mImageId = imageId;
        mImageFilePath = imageFilePath;
        mFaceRectString = faceRectString;
        mFaceAttrInfo = faceAttrInfo;
        mEmotionType = emotionType;
        mEmotionScore = emotionScore;
        mCoverScore = coverScore;
        mFaceQuality = faceQuality;
        mFeature = feature;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. A missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException, which is caught and
     * turned into a null return.
     */
    public static SmartFace getFaceInfoFromCursor(Cursor cursor) {
        SmartFace smartFace = null;
        try {
            int imageId = cursor.getInt(cursor.getColumnIndexOrThrow("image_id"));
            String imageFilePath = cursor.getString(cursor.getColumnIndexOrThrow("image_file_path"));
            String faceRectString = cursor.getString(cursor.getColumnIndexOrThrow("face_rect"));
            // Attribute info and emotion score are not read from the cursor; here they are always
            // null and 0.
            FaceAttrInfo faceAttrInfo = null;
            int emotionType = cursor.getInt(cursor.getColumnIndexOrThrow("emotion_type"));
            float emotionScore = 0;
            int coverScore = cursor.getInt(cursor.getColumnIndexOrThrow("cover"));
            float faceQuality = cursor.getFloat(cursor.getColumnIndexOrThrow("face_quality"));
            byte[] feature = cursor.getBlob(cursor.getColumnIndexOrThrow("feature"));
            smartFace = new SmartFace(imageId, imageFilePath, faceRectString, faceAttrInfo, emotionType, emotionScore, coverScore, faceQuality, feature);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return smartFace;
    }

    public int getImageId() {
        return mImageId;
    }

    public int getEmotionType() {
        return mEmotionType;
    }

    public int getCoverScore() {
        return mCoverScore;
    }

    /**
     * Parses on every call; the string must be in Rect.flattenToString form, such as "10 20 110
     * 140", or unflattenFromString returns null.
     */
    public Rect getFaceRect() {
        return Rect.unflattenFromString(mFaceRectString);
    }
}
