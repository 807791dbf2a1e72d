/*
 * Describes one layer of a video show: the source texture it draws, an optional parent layer, its
 * timing and repeat settings, a filter, and keyframe arrays over time for opacity, position, scale
 * and rotation. Each keyframe array stays null when that property is not animated.
 */
package com.teltario.microfilm.script.video;

public class VideoLayer {

    private int layerIndex;

    // -1 means no parent layer
    private int parentLayerIndex;

    private int srcTextureIndex;

    public VideoLayer(int layerIndex, int parentLayerIndex, int srcTextureIndex) {
        this.layerIndex = layerIndex;
        this.parentLayerIndex = parentLayerIndex;
        this.srcTextureIndex = srcTextureIndex;
    }

    public int getParentLayerIndex() {
        return parentLayerIndex;
    }

    public int getSrcTextureIndex() {
        return srcTextureIndex;
    }

    /**
     * True only when the filter is still the string None and every keyframe array is null; timing,
     * solid color and scaleType are not checked. filter must not be null here, since equals is
     * called on it.
     */
    public boolean isStandardLayer() {
        return filter.equals("None")
            && alphaAtTimeMs == null
            && xPositionAtTimeMs == null
            && yPositionAtTimeMs == null
            && xScaleAtTimeMs == null
            && yScaleAtTimeMs == null
            && xRotationAtTimeMs == null
            && yRotationAtTimeMs == null
            && zRotationAtTimeMs == null;
    }

    public String nickname = "";

    // time code
    public long startTimeMs;
    public long durationMs;

    public boolean isRepeat;
    public long repeatDelayMs;
    public boolean isKeepComplete; // the last repeat not being trimmed

    // filter
    public String filter = "None";
    public double[] filterOptionalParameters;

    // for solid color
    public int solidColorARGB;

    // opacity
    public float[] alphaAtTimeMs;

    // offset
    public float[] xPositionAtTimeMs;
    public float[] yPositionAtTimeMs;

    // scale
    public float[] xScaleAtTimeMs;
    public float[] yScaleAtTimeMs;

    // rotation
    public float[] xRotationAtTimeMs;
    public float[] yRotationAtTimeMs;
    public float[] zRotationAtTimeMs;

    // for center -1, fit 0, fitY 1, fitX 2, crop 3, resize 4
    public int scaleType;
}
