/*
 * Judges exposure and colour balance from the darkness, medium, brightness and per-channel pixel
 * figures in an ImageDiagramInfo, and brightens a bitmap with ALTMRetinex.enhance. The enhance
 * path copies the bitmap into an OpenCV Mat and recycles the input. It then enhances the Mat,
 * converts it to 8-bit depth and copies it into a new ARGB_8888 bitmap.
 */
package com.teltario.gallery.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.gallery.isaac.models.ALTMRetinex;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ImageEnhanceUtils {
    private static final String TAG = ImageEnhanceUtils.class.getSimpleName();

    public static boolean isImageUnderExposure(ImageDiagramInfo imageDiagramInfo) {
        double darkness = imageDiagramInfo.getDarkness();
        double medium = imageDiagramInfo.getMedium();
        double brightness = imageDiagramInfo.getBrightness();
        // Darkness share of the three figures, e.g. 60/(60+30+10) = 0.6 counts as underexposed,
        // while 85/(85+10+5) = 0.85 does not.
        double ratio = darkness / (darkness + medium + brightness);
        // A zero brightness figure returns false whatever the ratio.
        if (imageDiagramInfo.getBrightness() == 0.0) return false;
        return ratio > 0.55 && ratio < 0.8;
    }

    public static Bitmap getEnhancedIsaacBitmap(Bitmap originBitmap) {
        Mat matFinal = null;
        Mat matSrc = null;
        try {
            long starttime = System.currentTimeMillis();
            matSrc = new Mat();
            Utils.bitmapToMat(originBitmap, matSrc);
            // The caller's bitmap is recycled as soon as it is copied, so it cannot be used
            // afterwards, even when this method returns null.
            originBitmap.recycle();

            matFinal = ALTMRetinex.enhance(matSrc, 10, 0.01, 36.0, 10.0, 0.01);
            // convertTo keeps the channel count and only changes depth to 8-bit, which matToBitmap
            // needs.
            matFinal.convertTo(matFinal, CvType.CV_8UC1);
            
            Bitmap resultBitmap = Bitmap.createBitmap(matFinal.cols(), matFinal.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(matFinal, resultBitmap);

            matFinal.release();
            matSrc.release();
            

            Log.d(TAG, "EnhancedIsaacBitmap cost:"
                + String.valueOf(System.currentTimeMillis() - starttime)
                + ", size: " + resultBitmap.getWidth() + "x" + resultBitmap.getHeight());
            return resultBitmap;
        } catch (CvException e) {
            // A failed Mat allocation is rethrown as OutOfMemoryError so callers treat it as
            // memory pressure. Other CvExceptions return null.
            if (e.getMessage().contains("cv::Mat::create(int, const int*, int)")) {
                throw new OutOfMemoryError(e.getMessage());
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            // The finally block releases both Mats on every exit path, including the exception
            // paths.
            if (matSrc != null) {
                matSrc.release();
            }
            if (matFinal != null) {
                matFinal.release();
            }
        }
    }

    public static boolean ignoreImageByColorJudgement(ImageDiagramInfo imageDiagramInfo) {
        // Any channel below a quarter of the total marks the image as ignored, e.g. R 50, G 30, B
        // 20 gives B 0.2, so it returns true. If the sum is 0, every share is NaN, each comparison
        // is false, and the method returns false.
        int sum = imageDiagramInfo.getPixelsR() + imageDiagramInfo.getPixelsG() + imageDiagramInfo.getPixelsB();
        double rOccupy = imageDiagramInfo.getPixelsR() / (double)sum;
        double gOccupy = imageDiagramInfo.getPixelsG() / (double)sum;
        double bOccupy = imageDiagramInfo.getPixelsB() / (double)sum;
        return rOccupy < 0.25 || bOccupy < 0.25 || gOccupy < 0.25;
    }
}
