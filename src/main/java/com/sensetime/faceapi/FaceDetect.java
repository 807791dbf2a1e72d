package com.sensetime.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.sensetime.faceapi.model.CvPixelFormat;
import com.sensetime.faceapi.model.FaceConfig;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceOrientation;
import com.sensetime.faceapi.utils.ColorConvertUtil;

/**
 * Wraps a native detector handle, created in init and destroyed in releaseHandle.
 */
public class FaceDetect extends FaceHandleBase {

    private static final boolean DEBUG = true;
    private static final String TAG = "FaceDetect";

    /**
     * 构造函数
     * 调用这个函数的时候，其实传递三个null给完整的构造函数
     */
    public FaceDetect() {
        // The shorter constructors pass a null model path and null enums. The full constructor
        // replaces the null enums with defaults, but the null path goes to native create as it is.
        this(null,null,null);
    }

    public FaceDetect(FaceConfig.FaceImageResize configFlag) {
        this(null, configFlag, null);
    }

    /**
     * 构造函数
     * 调用这个函数的时候，其实传递一个null给完整的构造函数
     * @param configFlag 配置项标志
     * @param keyPointCount 特征点个数
     */
    public FaceDetect(FaceConfig.FaceImageResize configFlag,FaceConfig.FaceKeyPointCount keyPointCount) {
        this(null, configFlag, keyPointCount);
    }

    /**
     * 构造函数
     * @param modelPath 模型路径
     * @param configFlag 配置项标志
     * @param keyPointCount 特征点个数
     */
    public FaceDetect(String modelPath,FaceConfig.FaceImageResize configFlag,FaceConfig.FaceKeyPointCount keyPointCount) {
        // Resize mode and key point count travel in one int joined by bitwise OR. Null picks
        // DEFAULT_CONFIG and POINT_COUNT_21 respectively.
        int configFlagTmp = 0;
        if (configFlag != null) {
            configFlagTmp = configFlag.getValue();
        } else {
            configFlagTmp = FaceConfig.FaceImageResize.DEFAULT_CONFIG.getValue();
        }
        if (keyPointCount != null) {
            configFlagTmp |= keyPointCount.getValue();
        } else {
            configFlagTmp |= FaceConfig.FaceKeyPointCount.POINT_COUNT_21.getValue();
        }
        this.init(modelPath, configFlagTmp);
    }

    /**
     * 初始化方法
     * @param modelPath 模型路径
     * @param configFlag 配置项标志
     */
    private void init(String modelPath, int configFlag) {
        mCvFaceHandle = FaceLibrary.cvFaceCreateDetector(modelPath, configFlag);
        if (DEBUG) {
            Log.d(TAG, "FaceDetect Create Handle:" + mCvFaceHandle);
        }
    }

    /**
     * 获取判定为人脸的阈值
     * @return 阈值
     */
    public float getFaceThreshold() {
        float threshold = FaceLibrary.getDetectThreshold(mCvFaceHandle, mResultCode);
        checkResultCode(mResultCode[0]);
        return threshold;

    }

    /**
     * 设置判定为人脸的阈值
     * @param threshold 阈值
     */
    public void setFaceThreshold(float threshold) {
        FaceLibrary.setDetectThreshold(mCvFaceHandle, threshold, mResultCode);
        checkResultCode(mResultCode[0]);
    }

    /**
     * 人脸识别
     * @param image 图像
     * @return 人脸信息
     */
    public FaceInfo[] detect(Bitmap image) {
        return detect(image, FaceOrientation.UP);
    }

    /**
     * 人脸识别
     * @param image 图像
     * @param orientation 人脸的方向
     * @return 人脸信息
     */
    public FaceInfo[] detect(Bitmap image, FaceOrientation orientation) {
        return detect(image, orientation, null);
    }

    /**
     * 人脸识别
     * @param image 图像
     * @param orientation 人脸的方向
     * @return 人脸信息
     */
    public FaceInfo[] detect(Bitmap image, FaceOrientation orientation, byte[] buffer) {
        // A null or recycled bitmap returns null instead of throwing.
        if (image == null || image.isRecycled()) {
            Log.w(TAG, "detect image is null or Recycled");
            return null;
        }
        Bitmap in = image;

        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            in = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        byte[] bgr;
        // Unlike FaceAttribute, a caller buffer is not size-checked here. A buffer of 4 bytes per
        // pixel, as createBufferIfNeed makes, is read as BGRA8888 (width*4 bytes per row); a smaller
        // one as BGR888 (width*3, so 640x480 needs at least 921600 bytes).
        if (buffer == null) {
            bgr = createBufferIfNeed(in.getWidth(), in.getHeight());
        } else {
            bgr = buffer;
        }
        int bytesPerPixel = ColorConvertUtil.getBGRFromBitmap(in, bgr);

        // The format and stride follow the bytes per pixel that ColorConvertUtil filled.
        return detect(bgr, bytesPerPixel == 4 ? CvPixelFormat.BGRA8888 : CvPixelFormat.BGR888,
                in.getWidth(), in.getHeight(), in.getWidth() * bytesPerPixel, orientation);
    }

    /**
     * 人脸识别
     * @param image 像素信息
     * @param pixelFormat 像素点格式
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @param imageStride 图像宽度步长
     * @param orientation 人脸的方向
     * @return 人脸信息
     */
    public FaceInfo[] detect(int[] image, CvPixelFormat pixelFormat, int imageWidth, int imageHeight, int imageStride, FaceOrientation orientation) {
        // The native call writes its status to mResultCode, and checkResultCode runs before the
        // faces are returned.
        FaceInfo[] faces = FaceLibrary.cvFaceDetectInts(mCvFaceHandle, image, pixelFormat.getValue(), imageWidth, imageHeight, imageStride, orientation.getValue(), mResultCode);
        checkResultCode();
        return faces;
    }



    /**
     * 人脸识别
     * @param image 像素信息
     * @param pixelFormat 像素点格式
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @param imageStride 图像宽度步长
     * @param orientation 人脸的方向
     * @return 人脸信息
     */
    public FaceInfo[] detect(byte[] image, CvPixelFormat pixelFormat, int imageWidth, int imageHeight, int imageStride, FaceOrientation orientation) {
        FaceInfo[] faces = FaceLibrary.cvFaceDetectBytes(mCvFaceHandle, image, pixelFormat.getValue(), imageWidth, imageHeight, imageStride, orientation.getValue(), mResultCode);
        checkResultCode();
        return faces;
    }

    /**
     * 调试函数
     */
    public static void showInsideModel() {
        FaceLibrary.cvFaceShowInsideModel();
    }

    /**
     * 回收资源
     */
    @Override
    protected void releaseHandle() {
        if (DEBUG) {
            Log.d(TAG, "release detect handle: " + mCvFaceHandle);
        }
        FaceLibrary.cvFaceDestroyDetector(mCvFaceHandle);
    }
}
