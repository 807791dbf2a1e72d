package com.sensetime.faceapi;

import com.sensetime.faceapi.model.CvPixelFormat;
import com.sensetime.faceapi.model.FaceOrientation;

public class FaceSegment extends FaceHandleBase {
    private static final String TAG = "FaceSegment";
    private static final boolean DEBUG = true;

    /**
     * The model argument is not used, and this constructor creates no handle.
     */
    public FaceSegment(String model) {
    }

    /**
     * 人脸分割
     * @param imageData 输入图片
     * @param inputImageFormat 图片格式
     * @param widthInPixel 宽
     * @param heightInPiexl 高
     * @param faceOrientation 人脸方向
     */
    public void trackFace(byte[] imageData, CvPixelFormat inputImageFormat,
                          int widthInPixel, int heightInPiexl,
                          FaceOrientation faceOrientation,
                          byte[] result
    ) {
    }

    @Override
    protected void releaseHandle() {
    }
}
