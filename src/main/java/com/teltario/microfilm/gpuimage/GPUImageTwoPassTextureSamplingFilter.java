/*
 * Renders in two passes, a horizontal-sampling child filter and then a vertical-sampling one, each
 * built from its own shader pair and added to this group in that order. Both programs have
 * texelWidthOffset and texelHeightOffset uniforms. After initialization and after every output
 * size change, the filter writes a step along one axis and zero along the other, scaled from the
 * texture size.
 */
package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import com.teltario.microfilm.script.video.VideoShow;

/**
 * 双遍纹理采样滤镜. 首次渲染方向为水平方向，二次渲染方向为垂直方向.
 * 2-pass texture sampling filter.
 * samples in horizontal direction on first pass, in vertical direction on second pass.
 */
public class GPUImageTwoPassTextureSamplingFilter extends GPUImageFilterGroup {

    private int mTexelWidthOffsetLocation1, mTexelHeightOffsetLocation1;
    private int mTexelWidthOffsetLocation2, mTexelHeightOffsetLocation2;

    public GPUImageTwoPassTextureSamplingFilter(String vertexShader1, String fragmentShader1,
                                                String vertexShader2, String fragmentShader2) {
        super(null);
        GPUImageFilter horizontalBlur;
        horizontalBlur = new GPUImageFilter(vertexShader1, fragmentShader1);
        addFilter(horizontalBlur);

        GPUImageFilter verticalBlur = new GPUImageFilter(vertexShader2, fragmentShader2);
        addFilter(verticalBlur);
    }

    /**
     * Child 0 is the horizontal pass and child 1 the vertical pass, matching the order the
     * constructor added them. The uniform locations are read only after super.onInit() and are
     * then used to push the first offsets.
     */
    @Override
    public void onInit() {
        super.onInit();
        mTexelWidthOffsetLocation1 = GLES20.glGetUniformLocation(mFilters.get(0).getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation1 = GLES20.glGetUniformLocation(mFilters.get(0)
                .getProgram(), "texelHeightOffset");
        mTexelWidthOffsetLocation2 = GLES20.glGetUniformLocation(mFilters.get(1).getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation2 = GLES20.glGetUniformLocation(mFilters.get(1)
                .getProgram(), "texelHeightOffset");
        initTexelOffsets();
    }

    protected void initTexelOffsets() {

        // Each step is the base ratio over the texture size, times the larger texture side over
        // VideoShow.outputVideoHeight. For a 1920x1080 texture and an output height of 1080, ratio
        // is about 1.78, so the horizontal step is 1/1920*1.78 = 1/1080 and the vertical step is
        // 1/1080*1.78, about 0.00165.
        float ratio = (float) Math.max(mTextureWidth, mTextureHeight) /
                VideoShow.outputVideoHeight;

        GPUImageFilter horizontal = mFilters.get(0);
        // A zero width would divide to infinity, so the step is 0 until a size is known.
        if (mTextureWidth == 0) {
            horizontal.setFloat(mTexelWidthOffsetLocation1, 0.0f);
        } else {
            horizontal.setFloat(mTexelWidthOffsetLocation1, (getHorizontalTexelOffsetRatio()
                    / (float) mTextureWidth) * ratio);
        }
        horizontal.setFloat(mTexelHeightOffsetLocation1, 0.0f);

        GPUImageFilter vertical = mFilters.get(1);
        vertical.setFloat(mTexelWidthOffsetLocation2, 0.0f);
        if (mTextureHeight == 0) {
            vertical.setFloat(mTexelHeightOffsetLocation2, 0.0f);
        } else {
            vertical.setFloat(mTexelHeightOffsetLocation2, (getVerticalTexelOffsetRatio()
                    / (float) mTextureHeight) * ratio);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height, int degree, int flip) {
        super.onOutputSizeChanged(width, height, degree, flip);
        // The offsets depend on the texture size, so they are recomputed after each size change.
        initTexelOffsets();
    }

    /**
     * @return horizontal texel offset ratio. 水平方向偏移按比例缩放
     */
    public float getHorizontalTexelOffsetRatio() {
        return 1.0f;
    }

    /**
     * @return vertical texel offset ratio. 垂直方向偏移按比例缩放
     */
    public float getVerticalTexelOffsetRatio() {
        return 1.0f;
    }
}
