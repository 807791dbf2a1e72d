/*
 * Holds one MediaStore image's id, path, date taken and the row values to insert into the scene
 * table, plus the recognitions added during inference.
 */
package com.teltario.gallery.util;

import android.content.ContentValues;

import com.teltario.scenedetectlib.AISceneDetectInterface.recognition.SceneRecognition;

import java.util.ArrayList;
import java.util.List;

/**
 * Mock up object to store image and mark "inference pending"
 */
public class InferenceMockImage {
    int id;
    String path;
    long dateTaken;
    ContentValues map;

    List<SceneRecognition> sceneRecognitions = new ArrayList<>();

    public InferenceMockImage(int id, String path, long dateTaken, ContentValues map) {
        this.id = id;
        this.path = path;
        this.map = map;
        this.dateTaken = dateTaken;
    }

}
