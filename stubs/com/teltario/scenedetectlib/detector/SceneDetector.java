/*
 * Stand-in for the scene detection engine (the vendor's SceneDetector with its model and
 * RenderScript pipeline), which is not available: it recognizes no scene in any image, so the
 * callers tag each image as OTHERS.
 */
package com.teltario.scenedetectlib.detector;

import android.content.Context;
import android.graphics.Bitmap;

import com.teltario.scenedetectlib.AISceneDetectInterface.recognition.SceneRecognition;

import java.util.ArrayList;
import java.util.List;

public class SceneDetector {

    public SceneDetector(Context context) {
    }

    public List<SceneRecognition> recognizeImage(Bitmap bitmap) {
        return new ArrayList<SceneRecognition>();
    }

    public List<SceneRecognition> recognizeImage(Bitmap bitmap, int sensorOrientation) {
        return recognizeImage(bitmap);
    }

    public void release() {
    }
}
