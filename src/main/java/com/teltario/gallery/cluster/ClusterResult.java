/*
 * Holds one cluster: a group id and the face features assigned to it. FaceSDK.faceCluster fills it
 * one feature at a time.
 */
package com.teltario.gallery.cluster;

import java.util.ArrayList;
import java.util.List;

public class ClusterResult {

    private int mGroupId;

    private List<ImageFeature> mFaceFeatures;

    public ClusterResult(int groupId) {
        mFaceFeatures = new ArrayList<ImageFeature> ();
        mGroupId = groupId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public List<ImageFeature> getFaceFeatures() {
        return mFaceFeatures;
    }

    public void addFaceFeature(ImageFeature imageFeature) {
        // Features keep the order in which they were added, and duplicates are not checked.
        mFaceFeatures.add(imageFeature);
    }

    /**
     * 1 for a group of a single face, 0 otherwise.
     */
    public int getFlag() {
        return getCount() == 1 ? 1 : 0;
    }

    public int getCount() {
        return mFaceFeatures == null ? 0 : mFaceFeatures.size();
    }

}
