/*
 * Holds one detected SceneType with its confidence, both fixed at construction; getName and
 * toString derive their text from the enum constant's name, so SUNSET at 87.5 prints as "SUNSET
 * (87.5)", and a null type makes both throw.
 */
package com.teltario.scenedetectlib.AISceneDetectInterface.recognition;

import com.teltario.scenedetectlib.AISceneDetectInterface.SceneType;

/**
 * One scene found in an image, with the detector's confidence (0..100).
 */
public class SceneRecognition extends Recognition {
    private final SceneType mType;
    private final float mConfidence;

    public SceneRecognition(SceneType type, float confidence) {
        mType = type;
        mConfidence = confidence;
    }

    public SceneType getType() {
        return mType;
    }

    public String getName() {
        return mType.name();
    }

    public float getConfidence() {
        return mConfidence;
    }

    @Override
    public String toString() {
        return getName() + " (" + mConfidence + ")";
    }
}
