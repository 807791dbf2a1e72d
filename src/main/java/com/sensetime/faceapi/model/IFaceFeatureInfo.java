/*
 * Declares access to a face's group id, feature bytes, quality and feature score.
 */
package com.sensetime.faceapi.model;

public interface IFaceFeatureInfo {
    int getGroupId();

    void setGroupId(int groupId);

    byte[] getFeature();

    float getQuality();

    void setFeatureScore(float featureScore);
}
