package com.teltario.gallery.filtershow.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sensetime.faceapi.model.FaceInfo;

/**
 * Face crops for the classifiers: the main face of several, and the square around a detected face
 * that the gender and age model takes.
 */
public class CropUtils {
    private static final float DEFAULT_FACE_SCALE = 1.5f;
    private static final int MODEL_SIZE = 224;

    /**
     * The index of the largest face.
     */
    public static int chooseMainFace(FaceInfo[] faces) {
        int main = 0;
        long largest = -1;
        for (int i = 0; i < faces.length; i++) {
            Rect r = faces[i].faceRect;
            long area = (long) r.width() * r.height();
            if (area > largest) {
                largest = area;
                main = i;
            }
        }
        return main;
    }

    /**
     * The square of 1.5 times the face's longer side around its centre, clipped to the bitmap and
     * scaled to the model's 224x224 input.
     */
    public static Bitmap cropSenseTimeDefaultFace(Bitmap bitmap, FaceInfo face) {
        Rect r = face.faceRect;
        int side = Math.round(Math.max(r.width(), r.height()) * DEFAULT_FACE_SCALE);
        int left = Math.max(0, r.centerX() - side / 2);
        int top = Math.max(0, r.centerY() - side / 2);
        int right = Math.min(bitmap.getWidth(), left + side);
        int bottom = Math.min(bitmap.getHeight(), top + side);
        if (right <= left || bottom <= top) {
            return Bitmap.createScaledBitmap(bitmap, MODEL_SIZE, MODEL_SIZE, true);
        }
        Bitmap crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        return Bitmap.createScaledBitmap(crop, MODEL_SIZE, MODEL_SIZE, true);
    }
}
