package com.sensetime.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.sensetime.faceapi.model.CvPixelFormat;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.utils.ColorConvertUtil;

/**
 * Every native call reports its status through mResultCode, and that status is checked right after
 * the call.
 */
public class FaceVerify extends FaceHandleBase {
    private static final String TAG = "FaceVerify";
    private static final boolean DEBUG = true;


    public FaceVerify(String model) {
        init(model);
    }

    private void init(String model) {
        // getVersion treats a handle of 0 as no handle.
        mCvFaceHandle = FaceLibrary.cvFaceCreateVerify(model);
        if (DEBUG) Log.d(TAG, "FaceVerify Create Handle:" + mCvFaceHandle);
    }

    public String getVersion() {
        // Without a handle, this returns an empty string instead of calling native code.
        if (mCvFaceHandle == 0) return "";
        return FaceLibrary.cvGetVersion(mCvFaceHandle);
    }

    /**
     *  人脸提取特征
     * @param image 输入图片
     * @param face  输入人脸框和人脸关键点
     */
    public byte[] getFeature(Bitmap image, FaceInfo face) {
        // A null buffer makes the next overload allocate one for each call.
        return getFeature(image, face, null);
    }

    /**
     *  人脸提取特征
     * @param image 输入图片
     * @param face  输入人脸框和人脸关键点
     */
    public byte[] getFeature(Bitmap image, FaceInfo face, byte[] tmpBuffer) {
        // Callers must handle a null result for a null or recycled bitmap.
        if (image == null || image.isRecycled()) {
            Log.w(TAG, "image is null or Recycled");
            return null;
        }

        // Other configs are converted into a copy, so the caller's bitmap is never changed.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        }

        if (tmpBuffer == null) {
            tmpBuffer = createBufferIfNeed(image.getWidth(), image.getHeight());
        } else {
            // A supplied buffer should hold width*height*4 bytes (640x480 gives 1,228,800). A
            // mismatch is only logged, and the buffer is still used.
            if (tmpBuffer.length != image.getWidth() * image.getHeight() * 4) {
                Log.e(TAG, "detect buffer is illegal !");
            }
        }

        byte[] detectBuffer = tmpBuffer;
        int bytesPerPixel = ColorConvertUtil.getBGRFromBitmap(image, detectBuffer);

        // ColorConvertUtil fills a buffer of 4 bytes per pixel, as createBufferIfNeed makes, with
        // BGRA8888 (row pitch width*4, e.g. 2560 bytes for a width of 640), and a smaller one with
        // BGR888 (row pitch width*3).
        return getFeature(detectBuffer, bytesPerPixel == 4 ? CvPixelFormat.BGRA8888 : CvPixelFormat.BGR888,
                image.getWidth(), image.getHeight(), image.getWidth() * bytesPerPixel, face);
    }

    /**
     *  人脸提取特征
     * @param imageData 输入图片
     * @param inputImageFormat 图片格式
     * @param widthInPixel 宽
     * @param heightInPiexl 高
     * @param faceInfo 人脸信息 人脸框和人脸关键点
     */
    public byte[] getFeature(
            int[] imageData, CvPixelFormat inputImageFormat,
            int widthInPixel, int heightInPiexl,
            int pitchInPixel,
            FaceInfo faceInfo
    ) {
        byte[] feature = FaceLibrary.cvFaceGetFeatureInts(mCvFaceHandle,
                imageData, inputImageFormat.getValue(),
                widthInPixel,heightInPiexl, pitchInPixel, faceInfo, mResultCode);
        // mResultCode belongs to this instance, so its status must be read before any other call
        // on the same instance.
        checkResultCode(mResultCode[0]);
        return feature;
    }

    /**
     *  人脸提取特征
     * @param imageData 输入图片
     * @param inputImageFormat 图片格式
     * @param widthInPixel 宽
     * @param heightInPiexl 高
     * @param pitchInPixel 跨度
     * @param faceInfo 人脸信息 人脸框和人脸关键点
     */
    public byte[] getFeature(
            byte[] imageData, CvPixelFormat inputImageFormat,
            int widthInPixel, int heightInPiexl,
            int pitchInPixel,
            FaceInfo faceInfo
    ) {
        byte[] feature = FaceLibrary.cvFaceGetFeatureBytes(mCvFaceHandle,
                imageData, inputImageFormat.getValue(),
                widthInPixel,heightInPiexl, pitchInPixel, faceInfo, mResultCode);
        checkResultCode(mResultCode[0]);
        return feature;
    }

    /**
     *  提取特征
     */
    public byte[] getFeature(byte[] imageData, CvPixelFormat inputImageFormat, int widthInPixel, int heightInPiexl,
                             FaceInfo faceInfo) {
        // Rows are packed: 4 bytes per pixel for BGRA8888, 3 for BGR888, and 1 for GRAY8 and for
        // the Y plane of the YUV formats.
        int pitch = inputImageFormat == CvPixelFormat.BGRA8888 ? widthInPixel * 4
                : inputImageFormat == CvPixelFormat.BGR888 ? widthInPixel * 3 : widthInPixel;
        byte[] feature = FaceLibrary.cvFaceGetFeatureBytes(mCvFaceHandle,
                imageData, inputImageFormat.getValue(),
                widthInPixel,heightInPiexl, pitch, faceInfo, mResultCode);
        checkResultCode(mResultCode[0]);
        return feature;
    }

    /**
     *  比对两个特征之间的相似度
     */
    public float compareFeature(byte[] feature1, byte[] feature2) {
        float result = FaceLibrary.cvFaceCompareFeature(mCvFaceHandle, feature1, feature2, mResultCode);
        checkResultCode(mResultCode[0]);
        return result;
    }


    @Override
    protected void releaseHandle() {
        if (DEBUG) Log.d(TAG, "release verify handle: " + mCvFaceHandle);
        // This frees the native verify handle created in init.
        FaceLibrary.cvFaceDestroyVerify(mCvFaceHandle);
    }
}
