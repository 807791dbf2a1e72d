/*
 * Draws with a fragment shader read from a raw resource and passes it a color in the vec4 uniform
 * solidColor. The color arrives as one packed ARGB int. It is split once, in the constructor, into
 * RGBA floats from 0 to 1, which are uploaded before every draw. There is no setter, so the color
 * is fixed per instance.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class SolidColorFilter extends GPUImageFilter {

    private float[] mSolidColor;
    private int mSolidColorHandle;

    public SolidColorFilter(Context context, int color) {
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
                getShaderRaw(context, R.raw.solid_color_fragment_shader)
        );

        // Holds red, green, blue, alpha in that order, the order glUniform4f sends them in below.
        mSolidColor = new float[] { 0.0f, 0.0f, 0.0f ,0.0f};
        // The shifts pick out red at bits 16–23, green at 8–15, blue at 0–7 and alpha at 24–31.
        // The 0xff mask also drops the sign bits that the arithmetic shift copies in for negative
        // colors. For example, 0x80FF0000 gives 1.0, 0, 0 and about 0.502.
        mSolidColor[0] = ((color >> 16) & 0xff) / 255.0f;
        mSolidColor[1] = ((color >> 8) & 0xff) / 255.0f;
        mSolidColor[2] = (color & 0xff) / 255.0f;
        mSolidColor[3] = ((color >> 24) & 0xff) / 255.0f;
    }

    @Override
    public void onInit() {
        super.onInit();
        // onDrawArraysPre depends on this location, and the handle is 0 until onInit runs.
        mSolidColorHandle = GLES20.glGetUniformLocation(getProgram(), "solidColor");
    }

    @Override
    protected void onDrawArraysPre(int mode, FloatBuffer vertex, FloatBuffer texture) {
        super.onDrawArraysPre(mode, vertex, texture);
        GLES20.glUniform4f(mSolidColorHandle, mSolidColor[0], mSolidColor[1], mSolidColor[2], mSolidColor[3]);
    }
}
