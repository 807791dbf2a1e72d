package com.teltario.gallery.util;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Scene prediction for the search index: runs the scene detector over the images that the scene
 * table doesn't hold yet, newest first, and stores their scenes.
 */
public class ScenePredictor {
    private static final String TAG = "ScenePredictor";

    private static InferenceTool sTool;

    public static synchronized void init(Application application) {
        if (sTool == null) {
            sTool = new InferenceTool(application);
        }
    }

    /**
     * Returns true when every untracked image (taken after since, when since is positive) got its
     * scenes, false when cancelled first.
     */
    public static synchronized boolean predict(Application application, BooleanSupplier cancelled,
            boolean foreground, long since, Object listener) {
        init(application);
        InferenceTool.isForegroundInferencing.set(foreground);
        try {
            List<InferenceMockImage> buffer = new ArrayList<>();
            for (InferenceMockImage image : sTool.getUntrackedImagesFromSceneTable()) {
                if (cancelled.getAsBoolean()) {
                    Log.d(TAG, "cancelled");
                    return false;
                }
                if (since > 0 && image.dateTaken < since) {
                    continue;
                }
                buffer.add(sTool.getInferencedImageUsingDetectService(image));
                if (buffer.size() >= InferenceTool.SCENE_INSERT_BATCH_SIZE) {
                    sTool.updateSceneTableInfo(buffer);
                    buffer.clear();
                }
            }
            if (!buffer.isEmpty()) {
                sTool.updateSceneTableInfo(buffer);
            }
            return true;
        } finally {
            InferenceTool.isForegroundInferencing.set(false);
            sTool.close();
            sTool = null;
        }
    }
}
