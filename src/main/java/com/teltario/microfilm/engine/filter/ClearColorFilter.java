/*
 * Single-input filter. Its vertex shader moves each vertex by uMatrix and passes the texture
 * coordinate through, while the fragment shader from a raw resource receives a color and a
 * difference value as uniforms. Uniform locations are looked up in onInit, after the program
 * exists, and the values are uploaded before each draw.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class ClearColorFilter extends GPUImageFilter {

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uMatrix; \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private int mCleanColorHandle;
    private int mDifferenceHandle;

    private float[] mCleanColor = new float[]{0f, 0f, 0f};
    private float mDifference;

    public ClearColorFilter(Context context, int red, int green, int blue, float difference) {
        super(VERTEX_SHADER, getShaderRaw(context, R.raw.clear_color_fragment_shader));
        // Channels in the range 0-255 become 0-1 for the shader: 255 gives 1.0 and 128 gives about
        // 0.502.
        mCleanColor[0] = red / 255f;
        mCleanColor[1] = green / 255f;
        mCleanColor[2] = blue / 255f;

        // Passed to uDifference unchanged.
        mDifference = difference;
    }

    @Override
    public void onInit() {
        super.onInit();
        mCleanColorHandle = GLES20.glGetUniformLocation(getProgram(), "uCleanColor");
        mDifferenceHandle = GLES20.glGetUniformLocation(getProgram(), "uDifference");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        // Both values are uploaded on every draw, after the parent's setup for that draw.
        GLES20.glUniform3f(mCleanColorHandle, mCleanColor[0], mCleanColor[1], mCleanColor[2]);
        GLES20.glUniform1f(mDifferenceHandle, mDifference);
    }
}
