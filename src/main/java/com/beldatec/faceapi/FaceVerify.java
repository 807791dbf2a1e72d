/*
 * Wraps a native face-verification handle: the constructor creates it from a model path, the
 * getFeature overloads turn an image plus a detected face into a feature byte array, and
 * compareFeature scores two such arrays. Bitmap input is first brought to ARGB_8888, converted to
 * packed BGR bytes and then passed to the byte-array overload. The feature and compare calls write
 * their status into the inherited mResultCode[0], and checkResultCode inspects it before the
 * result is returned. releaseHandle destroys the handle through the native library.
 */
package com.beldatec.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.beldatec.faceapi.model.CvPixelFormat;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceVerify extends FaceHandleBase
{
    private static final String TAG = "FaceVerify";
    private static final boolean DEBUG = true;

    public FaceVerify(String modelPath) {
        init(modelPath);
    }

    private void init(String modelPath) {
        // The handle is kept in the inherited mCvFaceHandle field; the version getters treat a
        // value of 0 as no handle.
        mCvFaceHandle = FaceLibrary.cvFaceCreateVerify(modelPath);
        if(DEBUG)Log.v(TAG,"FaceVerify Create Handle:"+mCvFaceHandle);
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyVerify(mCvFaceHandle);
    }
    /**
     * 对比两个人脸特征的相似度
     *
     * @param feature1 特征1
     * @param feature2 特征2
     * @return 相似度
     */
    public float compareFeature(byte[] feature1, byte[] feature2) {
        // The status goes into the shared mResultCode array, so it is checked right after this
        // call, before another call on this instance can overwrite it.
        float sim = FaceLibrary.cvFaceCompareFeature(mCvFaceHandle, feature1, feature2, mResultCode);
        checkResultCode(mResultCode[0]);
        return sim;
    }


    public byte[] getFeature(Bitmap image,FaceInfo faceInfo) {
        // Passing null makes the three-argument overload allocate a BGR buffer on every call.
        return getFeature(image,faceInfo,null);
    }
    /**
     * 获取图像人脸的特征值
     * @param image 图片
     * @param faceInfo 人脸信息
     * @param buffer 缓冲数组大小为 width * height * 3。不可小于这个。
     */
    public byte[] getFeature(Bitmap image,FaceInfo faceInfo,byte[] buffer) {
        if(image == null || image.isRecycled()){
            Log.w(TAG,"image is null or Recycled");
            return null;
        }
        // The copy is made so that ColorConvertUtil always reads 4-byte pixels. The copy is
        // immutable, and the caller's bitmap is left unchanged.
        if(image.getConfig() != Bitmap.Config.ARGB_8888) {
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        if(buffer == null) {
            // The buffer needs width * height * 3 bytes. For example, a 640x480 image needs 921600
            // bytes.
            buffer = createBufferIfNeed(image.getWidth(), image.getHeight());
        }
        ColorConvertUtil.getBGRFromBitmap(image,buffer);
        // The stride is width * 3 because BGR888 uses three bytes per pixel. A 640-pixel-wide row
        // therefore spans 1920 bytes.
        return getFeature(buffer,CvPixelFormat.BGR888,image.getWidth(),image.getHeight(),image.getWidth()*3,faceInfo);
    }

    /**
     * 获取人脸特征值
     *
     * @param imageData 图片数据
     * @param width     宽度
     * @param height    高度
     * @param format    图片格式
     * @param faceInfo  人脸
     */
    public byte[] getFeature(byte[] imageData,CvPixelFormat format, int width, int height, int stride,
                             FaceInfo faceInfo) {
        byte[] feature = FaceLibrary.cvFaceGetFeatureBytes(mCvFaceHandle, imageData, format.getValue(), width, height,
                stride,faceInfo, mResultCode);
        checkResultCode(mResultCode[0]);
        return feature;
    }


    /**
     * 获取人脸特征值。自动把保存图像数据的buffer stride参数设置为width*3
     */
    public byte[] getFeature(byte[] imageData,CvPixelFormat format, int width, int height, FaceInfo faceInfo) {
        // The stride is fixed at width * 3, so it only matches rows with no padding in a
        // 3-byte-per-pixel format.
        byte[] feature = FaceLibrary.cvFaceGetFeatureBytes(mCvFaceHandle, imageData, format.getValue(), width, height,
                width*3,faceInfo, mResultCode);
        checkResultCode(mResultCode[0]);
        return feature;
    }

    /**
     * 获取人脸特征值
     *
     * @param imageData 图片数据
     * @param width     宽度
     * @param height    高度
     * @param format    图片格式
     * @param faceInfo  人脸
     */
    public byte[] getFeature(int[] imageData,CvPixelFormat format, int width, int height, int stride,
                             FaceInfo faceInfo) {
        byte[] feature = FaceLibrary.cvFaceGetFeatureInts(mCvFaceHandle, imageData, format.getValue(), width, height,
                stride,faceInfo, mResultCode);
        checkResultCode(mResultCode[0]);
        return feature;
    }


    /**
     * 获取模型版本信息
     */
    public String getModelVersion() {
        // With no native handle, this returns null instead of calling into the library.
        if (mCvFaceHandle == 0)
            return null;
        return FaceLibrary.cvGetModelVersion(mCvFaceHandle);
    }

    /**
     * 获取代码库版本信息
     */
    public String getVersion() {
        if (mCvFaceHandle == 0)
            return null;
        return FaceLibrary.cvGetVersion(mCvFaceHandle);
    }
}
