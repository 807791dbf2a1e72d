/*
 * Maps between the display names of image filters and filter objects. The two name arrays are
 * joined into FILTER_LIST once, when the class loads, with the blend names first.
 * createFilterByName turns a name plus optional numeric parameters into a new filter, and uses
 * defaults when too few parameters are given. getFilterName maps an exact filter class back to its
 * name, so each of the 27 listed names comes back unchanged after a trip through both methods.
 */
package com.teltario.microfilm.engine.filter;

import android.content.Context;

import com.teltario.microfilm.gpuimage.GPUImageAddBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageBoxBlurFilter;
import com.teltario.microfilm.gpuimage.GPUImageColorBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageColorBurnBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageColorInvertFilter;
import com.teltario.microfilm.gpuimage.GPUImageDilationFilter;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageGaussianBlurFilter;
import com.teltario.microfilm.gpuimage.GPUImageGrayscaleFilter;
import com.teltario.microfilm.gpuimage.GPUImageHardLightBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageMultiplyBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageOverlayBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImagePixelationFilter;
import com.teltario.microfilm.gpuimage.GPUImageScreenBlendFilter;
import com.teltario.microfilm.gpuimage.GPUImageSepiaFilter;
import com.teltario.microfilm.gpuimage.GPUImageSharpenFilter;
import com.teltario.microfilm.gpuimage.GPUImageSketchFilter;
import com.teltario.microfilm.gpuimage.GPUImageSobelEdgeDetection;
import com.teltario.microfilm.gpuimage.GPUImageSoftLightBlendFilter;

public class GPUFilterUtils {

    /**
     * Names of filters that take one image. Each entry is a case label in createFilterByName, and
     * the match is exact and case-sensitive, so a spelling change here must also be made there and
     * in getFilterName.
     */
    public static final String[] FILTER_NORMAL_LIST = {
            "Custom",
            "Glow",
            "Virtual Clear Black",
            "Clear Color",
            "Solid Color",
            "Saturation",
            "Gray",
            "Sharpen",
            "Invert",
            "Pixel",
            "Sepia",
            "Sobel Edge",
            "Sketch",
            "Box Blur",
            "Gaussian Blur",
            "Dilation"};
    /**
     * Names of the blend and mask filters. "None" heads this list and maps to a plain
     * GPUImageFilter. Labels are compared case-sensitively, so "overlay blend" must keep its
     * lowercase spelling everywhere it appears.
     */
    public static final String[] FILTER_BLEND_LIST = {
            "None",
            "Clipping Mask",
            "Layer Mask",
            "Multiply Blend",
            "Color Burn Blend",
            "Screen Blend",
            "Add Blend",
            "overlay blend",
            "Soft Light Blend",
            "Hard Light Blend",
            "Color Blend"
            };

    /**
     * Sized to hold both lists, 11 + 16 = 27 entries, and filled by the static block below.
     */
    public static final String[] FILTER_LIST = new String[FILTER_NORMAL_LIST.length + FILTER_BLEND_LIST.length];

    static {
        // Blend names take indices 0 to 10 and the single-image names follow at 11 to 26. Any
        // index into FILTER_LIST depends on this copy order, so swapping the two copies would
        // shift every index.
        System.arraycopy(FILTER_BLEND_LIST, 0, FILTER_LIST, 0, FILTER_BLEND_LIST.length);
        System.arraycopy(FILTER_NORMAL_LIST, 0, FILTER_LIST, FILTER_BLEND_LIST.length, FILTER_NORMAL_LIST.length);
    }

    /**
     * Builds a new filter for the given name. The switch dereferences filterName, so a null name
     * throws NullPointerException. An unknown name yields a plain GPUImageFilter, the same result
     * as "None", and parameters beyond those a case reads are ignored. Parameters are doubles: an
     * int cast truncates toward zero, so 12.9 becomes 12.
     */
    public static GPUImageFilter createFilterByName(Context context, final String filterName, double... params) {
        switch (filterName) {
            case "None":
                return new GPUImageFilter();
            case "Gray":
                return new GPUImageGrayscaleFilter();
            case "Sharpen":
                return new GPUImageSharpenFilter();
            case "Invert":
                return new GPUImageColorInvertFilter();
            case "Pixel":
                return new GPUImagePixelationFilter();
            case "Sepia":
                return new GPUImageSepiaFilter();
            case "Sobel Edge":
                return new GPUImageSobelEdgeDetection();
            case "Sketch":
                return new GPUImageSketchFilter();
            case "Box Blur":
                return new GPUImageBoxBlurFilter();
            case "Gaussian Blur":
                // Only the first parameter is read. Without it, the filter's own constructor
                // default applies.
                if (params != null && params.length >= 1) {
                    return new GPUImageGaussianBlurFilter(context, (float) params[0]);
                }
                return new GPUImageGaussianBlurFilter(context);
            case "Dilation":
                return new GPUImageDilationFilter();
            case "Custom":
                return new CustomFilter(context);
            case "Clear Color":
                // Exactly three parameters give the color with a fixed 0.1 last argument, and four
                // or more take that argument from params[3]. Null or zero to two parameters fall
                // back to 0, 0, 0, 0.1. For example, {255, 0, 0} gives (255, 0, 0, 0.1f) and {255,
                // 0, 0, 0.5} gives (255, 0, 0, 0.5f).
                if (params != null && params.length == 3) {
                    return new ClearColorFilter(context, (int)params[0], (int)params[1], (int)params[2], 0.1f);
                } else if (params != null && params.length >= 4) {
                    return new ClearColorFilter(context, (int)params[0], (int)params[1], (int)params[2], (float) params[3]);
                }
                return new ClearColorFilter(context, 0, 0, 0, 0.1f);
            case "Glow":
                // With fewer than three parameters the color is 255, 255, 255, which GlowFilter
                // scales to 1.0 on each channel.
                if (params != null && params.length >= 3) {
                    return new GlowFilter(context, (int)params[0], (int)params[1], (int)params[2]);
                }
                return new GlowFilter(context, 255, 255, 255);
            case "Virtual Clear Black":
                if (params != null && params.length >= 1) {
                    return new VirtualClearBlackFilter(context, (float) params[0]);
                }
                return new VirtualClearBlackFilter(context, 1.0f);
            case "Solid Color":
                // The single parameter is cast to int and read as a packed ARGB color. The
                // fallback 0 therefore sets all four channels, alpha included, to zero.
                if (params != null && params.length >= 1) {
                    return new SolidColorFilter(context, (int) params[0]);
                }
                return new SolidColorFilter(context, 0);
            case "Saturation":
                if (params != null && params.length >= 1) {
                    return new SaturationFilter(context, (float) params[0]);
                }
                return new SaturationFilter(context, 0.0f);
            case "Clipping Mask":
                // Uses the same parameter rules as "Clear Color": exactly three, four or more, or
                // the 0, 0, 0, 0.1 fallback.
                if (params != null && params.length == 3) {
                    return new ClipMaskFilter(context, (int)params[0], (int)params[1], (int)params[2], 0.1f);
                } else if (params != null && params.length >= 4) {
                    return new ClipMaskFilter(context, (int)params[0], (int)params[1], (int)params[2], (float) params[3]);
                }
                return new ClipMaskFilter(context, 0, 0, 0, 0.1f);
            case "Layer Mask":
                return new LayerMaskFilter(context);
            case "Multiply Blend":
                return new GPUImageMultiplyBlendFilter();
            case "Color Burn Blend":
                return new GPUImageColorBurnBlendFilter();
            case "Screen Blend":
                return new GPUImageScreenBlendFilter();
            case "overlay blend":
                return new GPUImageOverlayBlendFilter();
            case "Soft Light Blend":
                return new GPUImageSoftLightBlendFilter();
            case "Hard Light Blend":
                return new GPUImageHardLightBlendFilter();
            case "Color Blend":
                return new GPUImageColorBlendFilter();
            case "Add Blend":
                return new GPUImageAddBlendFilter();
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * Matches the exact class with equals rather than instanceof. A subclass of a listed filter,
     * like any unlisted class, therefore returns null. The checks are independent, so their order
     * does not matter. Each returned string is a case label in createFilterByName. A null clazz
     * throws NullPointerException at the first check.
     */
    public static String getFilterName(Class<? extends GPUImageFilter> clazz) {
        if (clazz.equals(GPUImageFilter.class)) {
            return "None";
        } else if (clazz.equals(GPUImageGrayscaleFilter.class)) {
            return "Gray";
        } else if (clazz.equals(GPUImageSharpenFilter.class)) {
            return "Sharpen";
        } else if (clazz.equals(GPUImageColorInvertFilter.class)) {
            return "Invert";
        } else if (clazz.equals(GPUImagePixelationFilter.class)) {
            return "Pixel";
        } else if (clazz.equals(GPUImageSepiaFilter.class)) {
            return "Sepia";
        } else if (clazz.equals(GPUImageSobelEdgeDetection.class)) {
            return "Sobel Edge";
        } else if (clazz.equals(GPUImageSketchFilter.class)) {
            return "Sketch";
        } else if (clazz.equals(GPUImageBoxBlurFilter.class)) {
            return "Box Blur";
        } else if (clazz.equals(GPUImageGaussianBlurFilter.class)) {
            return "Gaussian Blur";
        } else if (clazz.equals(GPUImageDilationFilter.class)) {
            return "Dilation";
        } else if (clazz.equals(CustomFilter.class)) {
            return "Custom";
        } else if (clazz.equals(ClearColorFilter.class)) {
            return "Clear Color";
        } else if (clazz.equals(GlowFilter.class)) {
            return "Glow";
        } else if (clazz.equals(VirtualClearBlackFilter.class)) {
            return "Virtual Clear Black";
        } else if (clazz.equals(SolidColorFilter.class)) {
            return "Solid Color";
        } else if (clazz.equals(SaturationFilter.class)) {
            return "Saturation";
        } else if (clazz.equals(GPUImageSoftLightBlendFilter.class)) {
            return "Soft Light Blend";
        } else if (clazz.equals(GPUImageHardLightBlendFilter.class)) {
            return "Hard Light Blend";
        } else if (clazz.equals(GPUImageAddBlendFilter.class)) {
            return "Add Blend";
        } else if (clazz.equals(GPUImageMultiplyBlendFilter.class)) {
            return "Multiply Blend";
        } else if (clazz.equals(GPUImageColorBlendFilter.class)) {
            return "Color Blend";
        } else if (clazz.equals(GPUImageColorBurnBlendFilter.class)) {
            return "Color Burn Blend";
        } else if (clazz.equals(GPUImageOverlayBlendFilter.class)) {
            return "overlay blend";
        } else if (clazz.equals(LayerMaskFilter.class)) {
            return "Layer Mask";
        } else if (clazz.equals(ClipMaskFilter.class)) {
            return "Clipping Mask";
        } else if (clazz.equals(GPUImageScreenBlendFilter.class)) {
            return "Screen Blend";
        }
        // Reached only for classes that none of the 27 checks name. Callers must handle null,
        // because passing it to createFilterByName would throw.
        return null;
    }

}
