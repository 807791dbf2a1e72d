package com.sensetime.faceapi.model;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One face found by the detector: its rect, key points, confidence and head pose.
 */
public class FaceInfo {
    public int ID;
    public Rect faceRect;
    public PointF[] facePoints;
    public float score;
    public float yaw;
    public float pitch;
    public float roll;

    public FaceInfo() {
        faceRect = new Rect();
        facePoints = new PointF[0];
    }

    public FaceInfo(int id, Rect faceRect, PointF[] facePoints, float score, float yaw, float pitch, float roll) {
        this.ID = id;
        this.faceRect = faceRect;
        this.facePoints = facePoints;
        this.score = score;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
