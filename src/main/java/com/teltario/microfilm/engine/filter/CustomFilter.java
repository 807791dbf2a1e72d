/*
 * Single-input filter that pairs a vertex shader with a fragment shader loaded from a raw
 * resource. The vertex shader transforms each vertex by uMatrix and passes texture coordinates
 * through. The filter adds no uniforms of its own.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

public class CustomFilter extends GPUImageFilter {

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

    public CustomFilter(Context context) {
        super(VERTEX_SHADER, getShaderRaw(context, R.raw.custom_fragment_shader));
    }
}
