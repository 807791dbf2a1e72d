package com.sensetime.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.sensetime.faceapi.model.CvPixelFormat;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceConfig;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.utils.ColorConvertUtil;

/**
 * Wraps a native attribute handle, created in init and destroyed in releaseHandle.
 */
public class FaceAttribute extends FaceHandleBase {

    private static final boolean DEBUG = true;
    private static final String TAG = "FaceAttribute";

    /**
     * 构造函数
     * @param modelPath 模型路径
     */
    public FaceAttribute(String modelPath) {
        this.init(modelPath);
    }

    /**
     * 构造函数
     * @param modelPath 模型路径
     * @param configFlag 配置项
     */
    public FaceAttribute(String modelPath, FaceConfig.FaceImageResize configFlag) {
        this.init(modelPath, configFlag.getValue());
    }

    /**
     * 初始化方法
     * @param modelPath 模型路径
     */
    private void init(String modelPath) {
        this.init(modelPath, FaceConfig.FaceImageResize.DEFAULT_CONFIG.getValue());
    }

    /**
     * 初始化方法
     * @param modelPath 模型路径
     * @param configFlag 配置项
     */
    private void init(String modelPath, int configFlag) {
        // mCvFaceHandle holds whatever the native create call returns; every analysis call passes
        // it back.
        mCvFaceHandle = FaceLibrary.cvFaceCreateAttribute(modelPath, configFlag);
        if (DEBUG) {
            Log.i(TAG, "FaceAttribute handle: " + mCvFaceHandle);
        }
    }

    public FaceAttrInfo attribute(Bitmap image, FaceInfo element) {
        return attribute(image, element, null);
    }

    /**
     * Bitmap属性分析
     * @param image 图像
     * @param element 人脸信息
     * @return 属性信息
     */
    public FaceAttrInfo attribute(Bitmap image, FaceInfo element, byte[] buffer) {
        // A null or recycled bitmap returns null instead of throwing.
        if (image == null || image.isRecycled()) {
            Log.w(TAG, "image is null or Recycled");
            return null;
        }
        Bitmap in = image;

        // Only ARGB_8888 goes to the conversion; other configs are copied first, which costs a
        // second bitmap.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            in = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        byte[] bgr;
        if (buffer == null) {
            bgr = createBufferIfNeed(in.getWidth(), in.getHeight());
        } else {
            // A caller buffer must be exactly width*height*4 bytes, e.g. 640x480 needs 1228800;
            // any other length throws.
            int needSize = in.getWidth() * in.getHeight() * 4;
            if (buffer.length != needSize) {
                throw new RuntimeException("detect buffer is illegal !");
            }

            bgr = buffer;
        }
        ColorConvertUtil.getBGRFromBitmap(in, bgr);

        // BGRA8888 with a stride of width*4 matches the 4-bytes-per-pixel buffer filled above.
        return attribute(bgr, CvPixelFormat.BGRA8888, in.getWidth(), in.getHeight(), in.getWidth() * 4, element);
    }

    /**
     * 属性分析
     * @param image 图像
     * @param pixelFormat 像素点格式
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @param imageStride 图像步长(每行的数据所占的空间)
     * @param element 人脸检测返回的信息
     * @return 属性信息
     */
    public FaceAttrInfo attribute(int[] image, CvPixelFormat pixelFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo element) {
        // The native call reports its status in mResultCode[0], which is checked before the result
        // is returned.
        FaceAttrInfo ret = FaceLibrary.cvFaceAttributeInts(mCvFaceHandle, image, pixelFormat.getValue(), imageWidth, imageHeight, imageStride, element, mResultCode);
        checkResultCode(mResultCode[0]);
        return ret;
    }

    /**
     * 属性分析
     * @param image 图像
     * @param pixelFormat 像素点格式
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @param imageStride 图像步长(每行的数据所占的空间)
     * @param element 人脸检测返回的信息
     * @return 属性信息
     */
    public FaceAttrInfo attribute(byte[] image, CvPixelFormat pixelFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo element) {
        FaceAttrInfo ret = FaceLibrary.cvFaceAttributeBytes(mCvFaceHandle, image, pixelFormat.getValue(), imageWidth, imageHeight, imageStride, element, mResultCode);
        checkResultCode(mResultCode[0]);
        return ret;
    }

    /**
     * 资源回收函数
     */
    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyAttribute(mCvFaceHandle);
    }
}
