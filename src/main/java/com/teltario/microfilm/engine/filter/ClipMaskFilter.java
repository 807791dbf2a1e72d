/*
 * Two-input filter whose fragment shader, loaded from a raw resource, receives a shadow color and
 * a difference value as uniforms. GlDrawableGroup checks for this type and clears the target to
 * transparent before a child using it draws.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;

import java.nio.FloatBuffer;

public class ClipMaskFilter extends GPUImageTwoInputFilter {

    private int mShadowColorHandle;
    private int mDifferenceHandle;

    private float[] mShadowColor;
    private float mDifference;

    public ClipMaskFilter(Context context, int red, int green, int blue, float difference) {
        super(getShaderRaw(context, R.raw.clipping_mask_fragment_shader));
        // The array must exist before setShadowColor writes into it.
        mShadowColor = new float[]{0f, 0f, 0f};
        setShadowColor(red, green, blue);
        mDifference = difference;
    }

    @Override
    public void onInit() {
        super.onInit();
        mShadowColorHandle = GLES20.glGetUniformLocation(getProgram(), "uShadowColor");
        mDifferenceHandle = GLES20.glGetUniformLocation(getProgram(), "uDifference");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform3f(mShadowColorHandle, mShadowColor[0], mShadowColor[1], mShadowColor[2]);
        GLES20.glUniform1f(mDifferenceHandle, mDifference);
    }

    /**
     * Can be called after construction. The new color reaches the shader at the next draw, with
     * each channel scaled from 0-255 to 0-1.
     */
    public void setShadowColor(int red, int green, int blue) {
        mShadowColor[0] = red / 255f;
        mShadowColor[1] = green / 255f;
        mShadowColor[2] = blue / 255f;
    }

}
