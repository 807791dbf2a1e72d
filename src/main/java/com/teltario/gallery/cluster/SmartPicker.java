/*
 * Chooses a screen-ratio crop for an image that keeps clear of its faces, or returns null when no
 * acceptable crop is found. getRecommendCrop reads only the stored pixel size and the EXIF
 * orientation, then maps the face rectangles into the upright frame a viewer sees. It asks
 * SmartCrop for a crop in that frame and maps the crop back into stored-pixel coordinates for the
 * result. The isGoodToPick overloads check, in the upright frame, that every face stays out of the
 * crop's upper-left zone and away from its edges.
 */
package com.teltario.gallery.cluster;

import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.util.SmartCrop;

import java.io.IOException;
import java.util.ArrayList;

public class SmartPicker {
    private static final String TAG = "SmartPicker";

    public static RectF getRecommendCrop(String filePath, ArrayList<RectF> faceList) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only: outWidth and outHeight give the stored size, before any EXIF
        // rotation, without allocating pixels.
        options.inJustDecodeBounds = true;
        DecodeUtils.decodeFile(filePath, options);
        Log.i(TAG, "path: " + filePath);
        SmartCrop s = new SmartCrop();
        // rotatedFaceList and rawCrop are in the upright frame; resCrop ends up in stored-pixel
        // coordinates, the same frame faceList arrives in.
        ArrayList<RectF> rotatedFaceList = new ArrayList<>();
        RectF resCrop = null;
        RectF rawCrop = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag reads as 1, which is ORIENTATION_NORMAL.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotatedFaceList.addAll(faceList);
                    resCrop = s.cropToFitScreenRatio(new RectF(0, 0, options.outWidth, options.outHeight), faceList);
                    rawCrop = new RectF(resCrop);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Log.w(TAG, "orientation 90");
                    for (RectF faceF : faceList) {
                        // The stored W x H frame becomes an upright H x W frame; with W 4000 and H
                        // 3000, a face (1000, 500, 1400, 900) maps to (2100, 1000, 2500, 1400).
                        rotatedFaceList.add(new RectF(options.outHeight - faceF.bottom, faceF.left, options.outHeight - faceF.top, faceF.right));
                    }
                    resCrop = s.cropToFitScreenRatio(new RectF(0, 0, options.outHeight, options.outWidth), rotatedFaceList);
                    // rawCrop keeps the upright copy because the face check below compares it with
                    // rotatedFaceList in that frame.
                    rawCrop = new RectF(resCrop);
                    if (resCrop != null) {
                        // Inverse of the face mapping: upright (l, t, r, b) becomes stored (t, H -
                        // r, b, H - l), so the example face returns to (1000, 500, 1400, 900).
                        resCrop = new RectF(
                                resCrop.top,
                                options.outHeight - resCrop.right,
                                resCrop.bottom,
                                options.outHeight - resCrop.left);
                    }
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Log.w(TAG, "orientation 180");
                    for (RectF faceF : faceList) {
                        // Rotating 180 keeps W x H and mirrors both axes, so the mapping is its
                        // own inverse and the crop goes back by the same formula; e.g. with W 4000
                        // and H 3000, (1000, 500, 1400, 900) becomes (2600, 2100, 3000, 2500).
                        rotatedFaceList.add(new RectF(options.outWidth - faceF.right, options.outHeight - faceF.bottom, options.outWidth - faceF.left, options.outHeight - faceF.top));
                    }
                    resCrop = s.cropToFitScreenRatio(new RectF(0, 0, options.outWidth, options.outHeight), rotatedFaceList);
                    rawCrop = new RectF(resCrop);
                    if (resCrop != null) {
                        resCrop = new RectF(
                                options.outWidth - resCrop.right,
                                options.outHeight - resCrop.bottom,
                                options.outWidth - resCrop.left,
                                options.outHeight - resCrop.top);
                    }
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Log.w(TAG, "orientation 270");
                    for (RectF faceF : faceList) {
                        // The upright frame is H x W; with W 4000 and H 3000, (1000, 500, 1400,
                        // 900) maps to (500, 2600, 900, 3000), and the crop mapping below turns
                        // that back into the original.
                        rotatedFaceList.add(new RectF(faceF.top, options.outWidth - faceF.right, faceF.bottom, options.outWidth - faceF.left));
                    }
                    resCrop = s.cropToFitScreenRatio(new RectF(0, 0, options.outHeight, options.outWidth), rotatedFaceList);
                    rawCrop = new RectF(resCrop);
                    if (resCrop != null) {
                        resCrop = new RectF(
                                options.outWidth - resCrop.bottom,
                                resCrop.left,
                                options.outWidth - resCrop.top,
                                resCrop.right);
                    }
                    break;
                // Any other value, including the mirrored and transposed orientations, is handled
                // like a normal one.
                default:
                    Log.w(TAG, "can't read exif orientation: " + orientation);
                    rotatedFaceList.addAll(faceList);
                    resCrop = s.cropToFitScreenRatio(new RectF(0, 0, options.outWidth, options.outHeight), faceList);
                    rawCrop = new RectF(resCrop);
                    break;
            }
            // A null crop from SmartCrop ends the search with no recommendation.
            if (resCrop == null) {
                return null;
            }
            if (isGoodToPick(rawCrop, rotatedFaceList)) {
                Log.i(TAG, resCrop.toShortString() + " picked");
                return resCrop;
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            Log.w(TAG, filePath + " cannot get image orientation");
            Log.w(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Every face must pass; an empty list passes.
     */
    private static boolean isGoodToPick(RectF widget, ArrayList<RectF> faceList) {
        for (RectF face : faceList) {
            if (!isGoodToPick(widget, face)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGoodToPick(RectF widget, RectF face) {
        return isGoodToPick(widget.left, widget.top, widget.right, widget.bottom, face.left, face.top, face.right, face.bottom);
    }

    /**
     * Face edges are normalised to the crop: 0 at its left or top edge and 1 at its right or
     * bottom edge, so values outside 0..1 mean the face reaches past the crop.
     */
    private static boolean isGoodToPick(float wLeft, float wTop, float wRight, float wBottom,
                                        float fLeft, float fTop, float fRight, float fBottom) {
        boolean rule1, rule2, rule3;
        rule1 = rule2 = rule3 = false;
        float width = wRight - wLeft;
        float fLeftNorm = (fLeft - wLeft) / width;
        float fRightNorm = (fRight - wLeft) / width;
        float height = wBottom - wTop;
        float fTopNorm = (fTop - wTop) / height;
        float fBottomNorm = (fBottom - wTop) / height;
        Log.d(TAG, "face portion: left = " + fLeftNorm + ", top = " + fTopNorm
                + ", right = " + fRightNorm + ", bottom = " + fBottomNorm);

        // Fraction of the face's width left of 45% of the crop width, and of its height above 35%
        // of the crop height; negative when the face starts beyond that line and above 1 when it
        // ends before it. E.g. a face spanning 0.3..0.5 across and 0.2..0.4 down gives 0.75 and
        // 0.75.
        float widthOverlap = (0.45f - fLeftNorm) / (fRightNorm - fLeftNorm);
        float heightOverlap = (0.35f - fTopNorm) / (fBottomNorm - fTopNorm);
        Log.d(TAG, "x overlap: " + widthOverlap + ", y overlap: " + heightOverlap);

        // This reduces to widthOverlap < 0.225 or heightOverlap < 0.1, and the next rule reduces
        // to heightOverlap < 0.175 or widthOverlap < 0.15; the 0.75/0.75 example fails both.
        if (widthOverlap < 0.225f || widthOverlap >= 0.225f && heightOverlap < 0.1f) {
            rule1 = true;
        } else {
            Log.w(TAG, "y-axis too close to widget");
        }
        if (heightOverlap < 0.175f || heightOverlap >= 0.175f && widthOverlap < 0.15f) {
            rule2 = true;
        } else {
            Log.w(TAG, "x-axis too close to widget");
        }
        //rule3: too close to margin
        if (fTopNorm < 0.1f
                || fLeftNorm < 0.05f
                || fBottomNorm > 0.9f
                || fRightNorm > 0.95f) {
            rule3 = true;
        }
        if (rule3) {
            Log.w(TAG, "too close to margin");
        }
        // A face passes when at least one overlap rule holds and it stays at least 5% inside the
        // left and right edges and 10% inside the top and bottom edges.
        return (rule1 || rule2) && !rule3;
    }
}
