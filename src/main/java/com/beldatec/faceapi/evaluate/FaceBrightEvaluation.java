/*
 * Scores face brightness by passing a region of a pixel buffer to a native evaluator. All
 * overloads end in the version that takes explicit bounds. The Rect forms first shrink the face
 * rectangle about its centre and clamp it to the image. The float form then maps the native
 * brightness onto a 0 to 1 score.
 */
package com.beldatec.faceapi.evaluate;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.beldatec.faceapi.FaceLibrary;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceBrightEvaluation
{

    /**
     * getValue supplies the integer format code that the native evaluator receives.
     */
    public enum BrightEvaluationFormat
    {
        RGBA8888(0),
        BGRA8888(1),
        YUV(2),
        Gray_YUV(3),            //已经为灰度图的 YUV 图
        Gray_BGRA(4),
        Gray_RGBA(5),
        BGR888(6);
        private final int nativeInt;
        BrightEvaluationFormat(int ni) {
            nativeInt = ni;
        }
        public int getValue() {
            return nativeInt;
        }

    }

    /**
     * 获取人脸 bright 值，stride 取 width * 4
     * @param pData
     * @param format
     * @param width
     * @param height
     * @param rect
     * @return 0～1 取值范围
     */
    public static float faceBrightEvaluate(byte[] pData, BrightEvaluationFormat format, int width, int height, Rect rect){
        // The stride assumes four bytes per pixel with no padding, and height is also passed as
        // dataHeight.
        int re = faceBrightEvaluate(pData, format, width, width * 4, height, height, rect);
	    int bright_max = 220;
		int bright_min = 90;
        // Brightness outside 90 to 220 scores 0. Inside that range, the score falls linearly from
        // 1 at the midpoint of 155. For example, 187 gives 1 - 32/65, about 0.51, and 90 gives 0.
        if(bright_min > re || re > bright_max){
            return 0;
        }
        return 1f- Math.abs((bright_max + bright_min) / 2 - re) / ((float) (bright_max - bright_min) / 2);
    }

    /**
     * 获取人脸 bright 值
     * @param bitmap
     * @param rect
     */
    public static int faceBrightEvaluate(Bitmap bitmap,Rect rect){
        // A null or recycled bitmap yields 0 without calling native code.
        if(bitmap == null || bitmap.isRecycled()){
            return 0;
        }
        // The buffer is sized at four bytes per pixel to match the BGRA8888 format and width * 4
        // stride passed below.
        byte[] pData = new byte[bitmap.getWidth()*bitmap.getHeight()*4];
        ColorConvertUtil.getBGRFromBitmap(bitmap,pData);
        return faceBrightEvaluate(pData,BrightEvaluationFormat.BGRA8888,bitmap.getWidth(),bitmap.getWidth()*4,bitmap.getHeight(),bitmap.getHeight(),rect);
    }

    public static int faceBrightEvaluate(byte[] pData,int format,int width,int stride,int height,int dataHeight,int left, int top, int right, int bottom){
        return FaceLibrary.faceBrightEvaluate(pData,format,width,stride,height,dataHeight,left,top,right,bottom);
    }

    public static int faceBrightEvaluate(byte[] pData, BrightEvaluationFormat format, int width, int stride, int height, int dataHeight,Rect rect){

        Rect newFv = getScaleRect(rect,0.9f,0.9f,width,height);

        // The clamped rectangle's left, top, width and height are passed in that order.
        return faceBrightEvaluate(pData,format.getValue(),width,stride,height,dataHeight,(int)newFv.left,(int)newFv.top,newFv.width(),newFv.height());
    }


    private static Rect getScaleRect(Rect nv, float scaleWidth, float scaleHeight, int maxWidth,int maxHeight){
        Rect newFv = new Rect();
        // A scale below 1 moves each edge inward by half the shrink. For example, left 100 and
        // right 300 with a 0.9 scale become 110 and 290.
        int left = (int) (nv.left - nv.width() * (scaleWidth - 1f) / 2f);
        int right = (int) (nv.right + nv.width() * (scaleWidth - 1f) / 2f);
        int bottom = (int) (nv.bottom + nv.height() * (scaleHeight - 1f) / 2f);
        int top = (int) (nv.top - nv.height() * (scaleHeight - 1f) / 2f);

        // Edges are clamped to 0 and to maxWidth/maxHeight, so an enlarged rectangle cannot leave
        // the image.
        newFv.left = (left > 0) ? left : 0;
        newFv.right = (right <= maxWidth) ? right : maxWidth;
        newFv.bottom = (bottom <= maxHeight) ? bottom : maxHeight;
        newFv.top = (top > 0) ? top : 0;
        return newFv;
    }

}
