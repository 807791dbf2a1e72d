/*
 * Draws face detection results onto an Android Canvas: drawFaces walks the array, and drawFace
 * draws each face's rectangle and then its landmark points with the caller's Paint.
 */
package com.sensetime.faceapi.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.sensetime.faceapi.model.FaceInfo;

/**
 * @Description 人脸检测结果绘制工具类
 */
public class FaceDrawUtil {
    public static final String TAG = "FaceDrawUtil";
    public static final boolean DEBUG = true;

    /**
     * A null entry in faces is logged and skipped by drawFace, so the remaining faces still draw.
     */
    public static void drawFaces(Canvas canvas, FaceInfo[] faces, Paint paint) {
        if (canvas == null || faces == null) {
            Log.w(TAG, "drawFaces canvas or faces is null !");
            return;
        }
        for (FaceInfo face : faces) {
            drawFace(canvas, face, paint);
        }
    }

    public static void drawFace(Canvas canvas, FaceInfo face, Paint paint) {
        if (canvas == null || face == null) {
            Log.w(TAG, "drawFace canvas or faces is null !");
            return;
        }
        // The rectangle is drawn before the points, so the points appear on top of its edges.
        drawFaceRect(canvas, face.faceRect, paint);
        drawPoints(canvas, face.facePoints, paint);
    }

    public static void drawFaceRect(Canvas canvas, Rect rect, Paint paint) {
        if (canvas == null) {
            return;
        }
        canvas.drawRect(rect, paint);
    }

    public static void drawPoints(Canvas canvas, PointF[] points, Paint paint) {
        if (canvas == null) {
            return;
        }
        // The points array is iterated directly, so it must be non-null; each dot's size follows
        // the paint's stroke width.
        for (PointF point : points) {
            canvas.drawPoint(point.x, point.y, paint);
        }
    }
}
