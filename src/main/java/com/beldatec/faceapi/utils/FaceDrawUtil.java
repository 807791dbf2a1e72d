/*
 * Draws detected faces onto an Android Canvas. drawFaces passes each FaceInfo to drawFace, which
 * draws its bounding rectangle and then its landmark points, all with one Paint. A null canvas or
 * face input is logged and skipped.
 */
package com.beldatec.faceapi.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.beldatec.faceapi.model.FaceInfo;

public class FaceDrawUtil {

    public static final String TAG = "FaceDrawUtil";

    /**
     * Gates the null-input warnings, so while it is true they are always logged.
     */
    public static final boolean DEBUG = true;

    public static void drawFaces(Canvas canvas, FaceInfo[] faceInfos, Paint paint) {
        if (canvas == null || faceInfos == null) {
            if (DEBUG) Log.w(TAG, "drawFaces canvas or faces is null !");
            return;
        }

        int count = faceInfos.length;
        // Faces are drawn in array order, so later faces paint over earlier ones where they
        // overlap.
        for (int i = 0; i < count; i++) {
            drawFace(canvas, faceInfos[i], paint);
        }
    }

    public static void drawFace(Canvas canvas, FaceInfo faceInfo, Paint paint) {
        if (canvas == null || faceInfo == null) {
            if (DEBUG) Log.w(TAG, "drawFace canvas or faces is null !");
            return;
        }
        // The rectangle is drawn before the points, so the points land on top of it.
        drawFaceRect(canvas, faceInfo.faceRect, paint);
        drawPoints(canvas, faceInfo.facePoints, paint);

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

        for (PointF point : points) {
            // Each point's size comes from the paint's stroke width.
            canvas.drawPoint(point.x, point.y, paint);
        }
    }
}
