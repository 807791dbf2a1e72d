package com.sensetime.faceapi;

import android.util.Log;

import com.sensetime.faceapi.model.ResultCode;

/**
 * Base of the classes that wrap a native handle of the face library: it keeps the handle, the
 * status array the native calls write into, and the BGR buffer that the bitmap calls reuse.
 */
public abstract class FaceHandleBase {
    private static final String TAG = "FaceHandleBase";

    protected long mCvFaceHandle = 0;
    protected int[] mResultCode = new int[1];
    private byte[] mBuffer;

    public boolean isHandleInitialized() {
        return mCvFaceHandle != 0;
    }

    protected byte[] createBufferIfNeed(int width, int height) {
        int size = width * height * 4;
        if (mBuffer == null || mBuffer.length != size) {
            mBuffer = new byte[size];
        }
        return mBuffer;
    }

    protected void checkResultCode() {
        checkResultCode(mResultCode[0]);
    }

    protected void checkResultCode(int resultCode) {
        if (resultCode != ResultCode.OK.getValue()) {
            Log.e(TAG, getClass().getSimpleName() + " result: " + ResultCode.getDescription(resultCode));
        }
    }

    public void release() {
        if (mCvFaceHandle != 0) {
            releaseHandle();
            mCvFaceHandle = 0;
        }
        mBuffer = null;
    }

    protected abstract void releaseHandle();
}
