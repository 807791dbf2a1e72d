/*
 * Draws with a fragment shader read from a raw resource and passes it one float, the uniform
 * uDifference. The value is fixed at construction. onInit finds the uniform location after the
 * base setup, and every draw uploads the value after the base class's pre-draw step.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class VirtualClearBlackFilter extends GPUImageFilter {

    /**
     * Has no setter. The factory passes 1.0 when given no parameter.
     */
    private float mDifference;
    /**
     * Stays 0 until onInit runs.
     */
    private int mDifferenceHandle;

    public VirtualClearBlackFilter(Context context, float difference) {
        super(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "uniform mat4 uMatrix; \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = uMatrix * position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                getShaderRaw(context, R.raw.virtual_clear_black_fragment_shader)
        );
        mDifference = difference;
    }

    @Override
    public void onInit() {
        super.onInit();
        mDifferenceHandle = GLES20.glGetUniformLocation(getProgram(), "uDifference");
    }

    @Override
    protected void onDrawArraysPre(int mode, FloatBuffer vertex, FloatBuffer texture) {
        super.onDrawArraysPre(mode, vertex, texture);
        GLES20.glUniform1f(mDifferenceHandle, mDifference);
    }

}
