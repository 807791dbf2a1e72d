/*
 * Runs image recognition on bitmaps: recognizeImage first normalizes the input through
 * rotateIfNeeded, then hands the result to the subclass's recognize. The constructor creates a
 * RenderScript context, and a reused Matrix and output bitmap are shared across calls. release
 * destroys that context, so it belongs after the last recognition.
 */
package com.teltario.scenedetectlib.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.renderscript.RenderScript;

import com.teltario.scenedetectlib.AISceneDetectInterface.recognition.Recognition;
import com.teltario.scenedetectlib.RsYuv2ResizedBitmap;

import java.util.List;

public abstract class Detector {

    //RenderScript
    private RenderScript mRs;
    private RsYuv2ResizedBitmap mRsYuv2ResizedBitmap;

    private Matrix mMatrix;
    /**
     * Output buffer reused across calls; recognize may receive this same instance, whose pixels
     * the next call overwrites.
     */
    private Bitmap mBitmap;

    public Detector(Context context) {
        mRs = RenderScript.create(context);
        mMatrix = new Matrix();
    }

    public List<? extends Recognition> recognizeImage(Bitmap bitmap, int sensorOrientation) {
        Bitmap BitmapToRecognize = rotateIfNeeded(bitmap, sensorOrientation);
        final List<Recognition> results = recognize(BitmapToRecognize);

        return results;
    }

    public List<? extends Recognition> recognizeImage(Bitmap bitmap) {
        return recognizeImage(bitmap, 0);
    }

    protected abstract List<Recognition> recognize(Bitmap bitmap);

    public void release() {
        if (mRsYuv2ResizedBitmap != null) {
            mRsYuv2ResizedBitmap.onDispatch();
        }
        mRs.destroy();
    }

    // Scales the bitmap so that its shorter side becomes 360 and rotates it by the sensor orientation.
    private Bitmap rotateIfNeeded(Bitmap bitmap, int sensorOrientation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Taking the larger factor fits the shorter side: 1280x720 gives max(0.28, 0.5) = 0.5, so
        // 640x360.
        float ratio = Math.max((float) 360 / (float) width, (float) 360 / (float) height);
        int newWidth = 0;
        int newHeight = 0;

        // Because && binds before ||, the work is skipped only when orientation is 0 and one side
        // is already 360.
        if (width != 360 && height != 360 || (sensorOrientation != 0)) {
            if (sensorOrientation == 0 || sensorOrientation == 180) {
                newWidth = Math.round(width * ratio);
                newHeight = Math.round(height * ratio);
            } else {
                // For 90 or 270 degrees the output dimensions swap: 1280x720 becomes 360x640.
                newWidth = Math.round(height * ratio);
                newHeight = Math.round(width * ratio);
            }

            if (mBitmap == null || mBitmap.getWidth() != newWidth || mBitmap.getHeight() != newHeight) {
                mBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            }

            mMatrix.reset();
            // Order matters: center the source on the origin, scale, rotate about that center,
            // then move it to the output's center, so the rotated image lands inside the output
            // bitmap.
            mMatrix.postTranslate(-width / 2.0f, -height / 2.0f);
            mMatrix.postScale(ratio, ratio);
            mMatrix.postRotate(sensorOrientation);
            mMatrix.postTranslate(newWidth / 2.0f, newHeight / 2.0f);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawBitmap(bitmap, mMatrix, null);
            return mBitmap;
        } else
            return bitmap;
    }
}
