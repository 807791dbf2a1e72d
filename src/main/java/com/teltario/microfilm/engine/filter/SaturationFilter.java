/*
 * Draws with a fragment shader read from a raw resource and passes it one float, the uniform
 * uRange. The vertex shader multiplies each position by uMatrix and hands the texture coordinate's
 * xy to the fragment stage. onInit looks up the uniform location, and each draw uploads the stored
 * value after the base class's pre-draw step.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class SaturationFilter extends GPUImageFilter {

    /**
     * Set only by the constructor, with no setter, so a different value needs a new filter. The
     * factory passes 0.0 when given no parameter.
     */
    private float mRange;
    /**
     * Stays 0 until onInit runs.
     */
    private int mRangeHandle;

    public SaturationFilter(Context context, float range) {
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
                getShaderRaw(context, R.raw.saturation_fragment_shader)
        );
        mRange = range;
    }

    @Override
    public void onInit() {
        super.onInit();
        mRangeHandle = GLES20.glGetUniformLocation(getProgram(), "uRange");
    }

    @Override
    protected void onDrawArraysPre(int mode, FloatBuffer vertex, FloatBuffer texture) {
        super.onDrawArraysPre(mode, vertex, texture);
        GLES20.glUniform1f(mRangeHandle, mRange);
    }

}
