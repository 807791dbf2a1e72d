/*
 * Draws with a fragment shader read from a raw resource and passes it a glow color in the vec3
 * uniform uGlowColor. Colors arrive as 0–255 channels and are stored as 0–1 floats. They are
 * uploaded before every draw, so a setGlowColor call takes effect on the next draw.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class GlowFilter extends GPUImageFilter {

    private float[] mGlowColor;
    /**
     * Set only in onInit and 0 until then. GL returns -1 if the shader has no active uniform of
     * that name, and then ignores the upload.
     */
    private int mGlowColorHandle;

    public GlowFilter(Context context, int red, int green, int blue) {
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
                getShaderRaw(context, R.raw.glow_fragment_shader)
        );
        // Must be allocated before setGlowColor writes into it on the next line.
        mGlowColor = new float[] { 0.0f, 0.0f, 0.0f };
        setGlowColor(red, green, blue);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGlowColorHandle = GLES20.glGetUniformLocation(getProgram(), "uGlowColor");
    }

    @Override
    protected void onDrawArraysPre(int mode, FloatBuffer vertex, FloatBuffer texture) {
        super.onDrawArraysPre(mode, vertex, texture);
        GLES20.glUniform3f(mGlowColorHandle, mGlowColor[0], mGlowColor[1], mGlowColor[2]);
    }

    public void setGlowColor(int red, int green, int blue) {
        // Each channel is divided by 255 with no clamping. For example, 128 gives about 0.502 and
        // 255 gives 1.0.
        mGlowColor[0] = red / 255.0f;
        mGlowColor[1] = green / 255.0f;
        mGlowColor[2] = blue / 255.0f;
    }

}
