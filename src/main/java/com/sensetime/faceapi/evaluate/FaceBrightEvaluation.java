/*
 * Estimates how bright a face region is by passing image bytes, buffer geometry and a face
 * rectangle to FaceLibrary.faceBrightEvaluate. The Bitmap overload converts the image into a
 * 4-byte-per-pixel buffer, and like the five-argument overload it goes through the seven-argument
 * one, which shrinks the face bound with getScaleRect before the native call. The ten-argument
 * overload forwards raw values unchanged. The five-argument overload also turns the raw brightness
 * into a 0 to 1 score.
 */
package com.sensetime.faceapi.evaluate;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sensetime.faceapi.FaceLibrary;
import com.sensetime.faceapi.utils.ColorConvertUtil;

public class FaceBrightEvaluation {

    /**
     * Returns 0 when the bitmap is null or recycled, without calling native code.
     */
    public static int faceBrightEvaluate(Bitmap bitmap, Rect bound) {
        int brightValue = 0;
        if (bitmap != null && !bitmap.isRecycled()) {
            // A buffer of width*height*4 bytes makes ColorConvertUtil write BGRA8888, which
            // matches the format and the width*4 stride passed below.
            byte[] brightBuffer = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
            ColorConvertUtil.getBGRFromBitmap(bitmap, brightBuffer);
            // The height is passed both as heightInPixel and as heightInPixel2.
            brightValue = faceBrightEvaluate(brightBuffer, BrightEvaluationFormat.BGRA8888, bitmap.getWidth(), bitmap.getWidth() * 4, bitmap.getHeight(), bitmap.getHeight(), bound);
        }
        return brightValue;
    }

    public static float faceBrightEvaluate(byte[] bufferSrc, BrightEvaluationFormat format, int widthInPixel, int heightInPixel, Rect bound) {
        // The stride is always width*4, whatever format is given.
        int brightValue = faceBrightEvaluate(bufferSrc, format, widthInPixel, widthInPixel * 4, heightInPixel, heightInPixel, bound);
        float brightRes = 0;
        // Brightness inside 90..220 maps linearly to a score that peaks at 155; for example 155
        // gives 1.0, 120 gives 1 - 35/65 ≈ 0.46, and 90 or 220 give 0, while anything outside the
        // range stays 0.
        if (220 >= brightValue && brightValue >= 90) {
            brightRes = 1.0f - (float) Math.abs(155 - brightValue) / 65;
        }
        return brightRes;
    }

    public static int faceBrightEvaluate(byte[] bufferSrc, BrightEvaluationFormat format, int widthInPixel, int strideSrc, int heightInPixel, int heightInPixel2, Rect bound) {
        // With a ratio of 0.9, the face bound shrinks by about 5% of its size on each side before
        // it is measured.
        Rect rect = getScaleRect(bound, 0.9f, 0.9f, widthInPixel, heightInPixel);
        return FaceLibrary.faceBrightEvaluate(bufferSrc, format.getValue(), widthInPixel, strideSrc, heightInPixel, heightInPixel2, rect.left, rect.top, rect.width(), rect.height());
    }


    /*
    * @param bufferSrc: image data
    * @param format:    BrightEvaluationFormat value
    * @param widthInPixel
    * @param strideSrc
    * @param heightInPixel
    * @param heightInPixel2
    * @param left,top,wi,hi: face Rect
    * @return
    * */
    public static int faceBrightEvaluate(byte[] bufferSrc, int format, int widthInPixel, int strideSrc, int heightInPixel, int heightInPixel2,int left, int top, int wi, int hi) {
        return FaceLibrary.faceBrightEvaluate(bufferSrc, format, widthInPixel, strideSrc, heightInPixel, heightInPixel2, left, top, wi, hi);
    }

    /**
     * Ratios below 1 move each edge inward and ratios above 1 move them outward; for example, a
     * bound from 100 to 300 with ratio 0.9 gives 110 to 290, and the result is then clamped to the
     * image.
     */
    private static Rect getScaleRect(Rect bound, float extraWidthRatio, float extraHeightRatio, int wPic, int hPic) {
        Rect rect = new Rect();
        int left = (int) (bound.left - bound.width() * (extraWidthRatio - 1) / 2);
        int right = (int) (bound.right + bound.width() * (extraWidthRatio - 1) / 2);
        int bottom = (int) (bound.bottom + bound.height() * (extraHeightRatio - 1) / 2);
        int top = (int) (bound.top - bound.height() * (extraHeightRatio - 1) / 2);
        rect.left = left <= 0 ? 0 : left;
        rect.right = right > wPic ? wPic : right;
        rect.bottom = bottom <= hPic ? bottom : hPic;
        rect.top = top <= 0 ? 0 : top;
        return rect;
    }

    public enum BrightEvaluationFormat {
        RGBA8888(0),
        BGRA8888(1),
        YUV(2),
        Gray_YUV(3),
        Gray_BGRA(4),
        Gray_RGBA(5);

        /**
         * The int that is sent as the format argument to the native brightness call.
         */
        private final int nativeInt;

        BrightEvaluationFormat(final int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getValue() {
            return nativeInt;
        }
    }
}
