/*
 * Renders a depth-of-field effect on a photo from a matching depth map. The constructor turns the
 * depth bitmap into an OpenCV matrix and splits its min..max range into ten evenly spaced layer
 * starts, with the step kept in mScale. doBlur snaps the chosen subject depth to one of those
 * starts. It then builds the result band by band: each depth band gets a depth mask and a copy of
 * the source, sharp inside the focus band and stack-blurred more strongly the farther the band
 * lies from the subject. Each masked copy is summed into an all-zero image, which is then written
 * to the output bitmap.
 */
package com.teltario.gallery.refocus;

import android.graphics.Bitmap;
import android.util.Log;

import com.enrique.stackblur.StackBlurManager;

import java.util.Arrays;
import java.util.Date;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LayeredBlurFilter {
    private static final String TAG = "LayeredBlurFilter";
    Bitmap mSrcBitmap;
    Mat mDepthMat;
    private int[] mLayersDepth;
    private int mLayerCount = 10;
    private int mScale;

    static {
        // Runs once when the class loads; a failed OpenCV init is only logged and construction
        // still goes ahead.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "initDebug failed", new Throwable());
        }
    }

    LayeredBlurFilter(Bitmap bitmap, Bitmap depthBitmap) {
        mSrcBitmap = bitmap;
        Log.d(TAG, "size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // The depth matrix is converted in place and kept until release(); every mask is later
        // thresholded against it.
        mDepthMat = new Mat();
        Utils.bitmapToMat(depthBitmap, mDepthMat);
        Imgproc.cvtColor(mDepthMat, mDepthMat, 7);
        mDepthMat.convertTo(mDepthMat, 0);

        // The layer starts span only the depth values actually present, not the full 0..255 scale.
        Core.MinMaxLocResult locResult = Core.minMaxLoc(mDepthMat);
        mLayersDepth = range((int) locResult.minVal, (int) locResult.maxVal);
        Log.d(TAG, "Min: " + locResult.minVal + ", Max: " + locResult.maxVal + ", mLayersDepth: " + Arrays.toString(mLayersDepth));
    }

    public static LayeredBlurFilter getInstance(Bitmap bitmap, Bitmap depthBitmap) {
        return new LayeredBlurFilter(bitmap, depthBitmap);
    }

    /**
     * Sets mScale as a side effect, and doBlur and normalizeDoF depend on it; e.g. start 20, end
     * 219 gives ceil(200/10) = 20 and starts 20, 40, ..., 200, while start equal to end gives step
     * 1.
     */
    private int[] range(int start, int end) {
        mScale = (int) Math.ceil((double) (end - start + 1) / mLayerCount);
        int[] result = new int[mLayerCount];
        for (int i = 0; i < mLayerCount; i++) {
            result[i] = start + i * mScale;
        }
        return result;
    }

    /**
     * The first two thresholds keep values with rangeMin < d <= rangeMax and the third turns them
     * into 255, so adjacent bands (a, b] and (b, c] never overlap.
     */
    private void getMaskByDepth(Mat mat, Mat mask, int rangeMin, int rangeMax) {
        Imgproc.threshold(mat, mask, rangeMin, 255, Imgproc.THRESH_TOZERO);
        Imgproc.threshold(mask, mask, rangeMax, 255, Imgproc.THRESH_TOZERO_INV);
        Imgproc.threshold(mask, mask, 0, 255, Imgproc.THRESH_BINARY);

        // Depth 0 fails the strict lower bound, so the lowest band also adds a mask of zero-depth
        // pixels.
        if (rangeMin == 0) {
            Mat maskInv = new Mat();
            Imgproc.threshold(mat, maskInv, 0, 255, Imgproc.THRESH_BINARY_INV);
            Core.add(mask, maskInv, mask, maskInv);
            maskInv.release();
        }
    }

    public int doBlur(Bitmap bitmap, int depth, int maxDoF, float focalRatio) {
        long sTime = new Date().getTime();

        int maxApertureSize = 70;
        int minApertureSize = 40;
        // A larger maxDoF narrows the in-focus band, e.g. maxDoF 80 gives 70 - 40 = 30 and maxDoF
        // 40 gives 70 - 20 = 50.
        int depthOfField = maxApertureSize - (int) Math.ceil(maxDoF / 80.0 * minApertureSize);
        int subjectDistance = normalizeDoF(depth);
        int kernelSize = (int) (maxDoF * focalRatio);

        Log.d(TAG, "doBlur, kernel size: " + kernelSize + ", subject distance: " + subjectDistance + ", depth of field: " + depthOfField + ", scale: " + mScale);

        // Starts at zero because layers are combined with Core.add; a pixel in no band stays zero.
        Mat result = new Mat(mSrcBitmap.getHeight(), mSrcBitmap.getWidth(), CvType.CV_8UC(4), new Scalar(0, 0, 0));

        // The last argument to addBlurLayer is a band width, not an end value; e.g. subject 40 and
        // depth of field 30 give the sharp band (25, 55].
        int rangeMin = Math.max(0, subjectDistance - depthOfField / 2);
        int rangeMax = subjectDistance + depthOfField / 2;
        addBlurLayer(subjectDistance, kernelSize, depthOfField, result, rangeMin, rangeMax - rangeMin);

        // Walks down in mScale steps with half the kernel; e.g. from 25 with step 20 it adds (5,
        // 25], then (0, 5] with zero-depth pixels, then stops because 5 is below the first layer
        // start.
        if (rangeMin > 0) {
            int depth2 = rangeMin;
            while (depth2 > 0) {
                addBlurLayer(subjectDistance, kernelSize / 2, depthOfField, result, depth2 < mScale ? 0 : depth2 - mScale, depth2 < mScale ? depth2 : mScale);
                if (depth2 < mLayersDepth[0]) {
                    break;
                }
                depth2 -= mScale;
            }
        }

        // Walks up in mScale steps until one band starts above the last layer start, e.g. from 55
        // up to the band (215, 235] when the last start is 200.
        if (rangeMax < 255) {
            int depth3;
            for (depth3 = rangeMax; depth3 <= 255; depth3 += mScale) {
                addBlurLayer(subjectDistance, kernelSize, depthOfField, result, depth3, mScale);
                if (depth3 > mLayersDepth[mLayerCount - 1]) {
                    break;
                }
            }
        }
        Log.d(TAG, "doBlur duration: " + (new Date().getTime() - sTime));

        Utils.matToBitmap(result, bitmap);
        result.release();
        return subjectDistance;
    }

    private void addBlurLayer(int subjectDistance, int kernelSize, int depthOfField, Mat finalLayer, int rangeMin, int rangeMax) {
        Log.d(TAG, "addBlurLayer: " + rangeMin + "-" + (rangeMin + rangeMax));
        int maxKernel = 255;
        int layerKernelSize;
        // Only the band's start is tested, so a band starting inside the focus range stays sharp.
        if (rangeMin >= subjectDistance - depthOfField / 2 && rangeMin <= subjectDistance + depthOfField / 2) {
            layerKernelSize = 1;
        } else {
            // kernel grows with the distance from the subject and is kept odd
            int size = (int) (Math.abs(rangeMin - subjectDistance) * (kernelSize / 10f) / 10f);
            // E.g. a band starting at 75 with subject 40 and kernel 40 gives 35 * 4 / 10 = 14, so
            // the kernel becomes 15.
            if (size % 2 == 0) {
                size++;
            } else {
                size += 2;
            }
            layerKernelSize = Math.min(size, maxKernel);
            Log.d(TAG, "layerKernelSize: " + layerKernelSize);
        }

        Mat blurImage = new Mat();
        Mat mask = new Mat();
        StackBlurManager blurManager = new StackBlurManager(mSrcBitmap);
        // StackBlur takes a radius, so the kernel is halved; each blurred layer starts again from
        // the full source image.
        Bitmap blurBitmap = (layerKernelSize == 1 ? mSrcBitmap : blurManager.processNatively(layerKernelSize / 2));
        Utils.bitmapToMat(blurBitmap, blurImage);
        getMaskByDepth(mDepthMat, mask, rangeMin, rangeMin + rangeMax);
        // Adds the layer only where the mask is set, so each pixel takes its colour from the one
        // band holding its depth.
        Core.add(finalLayer, blurImage, finalLayer, mask);
        blurImage.release();
        mask.release();
    }

    public int doBlur(Bitmap bitmap, int px, int py, int maxDoF, float focalRatio) {
        // Mat.get takes the row first, so py comes before px; the first channel gives the depth.
        double[] data = mDepthMat.get(py, px);
        return doBlur(bitmap, (int) data[0], maxDoF, focalRatio);
    }

    /**
     * Returns the first layer start whose step covers value, e.g. 57 with starts 20, 40, 60 and
     * step 20 gives 40; values at or above the last start plus mScale come back unchanged.
     */
    private int normalizeDoF(int value) {
        int newValue = value;
        for (int scaledDepth : mLayersDepth) {
            if (value < scaledDepth + mScale) {
                return scaledDepth;
            }
        }
        return newValue;
    }

    /**
     * Call only after the last doBlur, since the depth matrix is released and set to null.
     */
    public void release() {
        if (mDepthMat != null) {
            mDepthMat.release();
        }
        mDepthMat = null;
    }
}
