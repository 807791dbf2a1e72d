/*
 * Builds a two-input filter whose fragment shader is read from a raw resource. The filter has no
 * parameters or uniforms of its own.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;

import com.teltario.gallery.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;

public class LayerMaskFilter extends GPUImageTwoInputFilter {
    public LayerMaskFilter(Context context) {
        super(GPUImageFilter.getShaderRaw(context, R.raw.layer_mask_fragment_shader));
    }
}
