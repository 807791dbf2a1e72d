/*
 * Picks image enhancers and turns their values into edit filters. A saturation enhancer is chosen
 * from a media item's survey scene tag, and an edit enhancer from its enhanceable bits. The
 * saturation enhancers share one RenderScript pass, which reads its per-channel values back
 * through generateFilterRepresentation. init queues a warmup pass and loads the wide-angle assets,
 * and release frees them.
 */
package com.teltario.gallery.enhancement;

import android.graphics.Bitmap;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.filtershow.filters.FilterChanSatRepresentation;
import com.teltario.gallery.filtershow.filters.ImageFilterChanSat;
import com.teltario.gallery.filtershow.filters.ScriptC_saturation;
import com.teltario.gallery.filtershow.pipeline.ImagePreset;
import com.teltario.gallery.gtm.GoogleTagManagerUtils;
import com.teltario.gallery.imagesurvey.ImageSurveyUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.ImageEnhanceUtils;
import com.teltario.gallery.util.ThreadPool;

public class EnhancerFactory {

    /**
     * The warmup runs asynchronously on the decoder pool, so init returns before it finishes; a
     * 1x1 bitmap is enough to go through script creation once. The wide-angle setup runs on the
     * calling thread.
     */
    public static void init(EPhotoApp app) {
        app.getDecoderThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext context) {
                // dummy warmup
                new BasicEnhancer().enhance(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                return null;
            }
        });

        ArcSoftWideAngle.initialize(app.getAndroidContext().getAssets());
    }

    public static void release() {
        ArcSoftWideAngle.release();
    }

    public static Enhancer getEditEnhancer(MediaItem mediaItem) {
        // Only the first element of the enhanceable-info pair is used.
        return getEditEnhancer(mediaItem.getImageEnhanceableInfo(false).first);
    }

    public static Enhancer getEditEnhancer(ImageEnhanceableInfo info) {
        // Bit 8 wins over 0x10, which wins over 0x20; any other value, including 0 or 64, gives
        // null.
        int enhanceable = info.getPriorityEnhanceableBit();

        // brightness enhanceable bit
        if ((enhanceable & 8) > 0) {
            return new BrightnessEnhancer();
        }

        // appended wide angle bit
        if ((enhanceable & 0x10) > 0) {
            return new WideAngleCorrector();
        }

        // appended segment wide angle bit
        if ((enhanceable & 0x20) > 0) {
            return new StampedWideAngleCorrector();
        }

        return null;
    }

    public static Enhancer getEnhancer(MediaItem mediaItem, int boundIndicator) {
        ImageSurveyUtils.SurveyInfo surveyInfo = mediaItem.getSurveyInfo();

        int clusterIndicator = surveyInfo.displayType;
        int sceneTag = surveyInfo.sceneTag;

        // An enhancer is built when the display type equals the requested bound, or, for bound 2
        // only, whenever survey info exists. The scene tag's color code then picks all-channel,
        // green or blue saturation, and any other code gives null.
        if (clusterIndicator == boundIndicator || surveyInfo != ImageSurveyUtils.SURVEY_INFO_NONE &&
                boundIndicator == 2) {
            // 7: all channels, 2: green channel, 4: blue channel
            if (EnhanceUtils.getSatEnhancerColor(sceneTag) == 7) {
                return new BasicEnhancer();
            } else if (EnhanceUtils.getSatEnhancerColor(sceneTag) == 2) {
                return new GreenEnhancer();
            } else if (EnhanceUtils.getSatEnhancerColor(sceneTag) == 4) {
                return new BlueEnhancer();
            }
        }

        return null;
    }

    public static ImagePreset generateImagePreset(Enhancer enhancer) {
        FilterChanSatRepresentation fr = generateFilterRepresentation(enhancer);
        ImagePreset ip = new ImagePreset();
        ip.addFilter(fr);
        return ip;
    }

    public static FilterChanSatRepresentation generateFilterRepresentation(Enhancer enhancer) {
        FilterChanSatRepresentation fr = new FilterChanSatRepresentation();
        EnhanceUtils.EnhancedValues values = enhancer.getEnhancedValues();
        // Color code 7 sets slot 0, 1 sets slot 1, 2 sets slots 2 and 3, and 4 sets slots 4 and 5.
        // Only code 7 rounds: saturation 1.256 gives 26 there, but 25 elsewhere because the cast
        // truncates 25.6. Enhancers whose values are null cannot be passed here.
        switch (values.color) {
            case 7:
                fr.setValue(0,
                        (int) (100.0 * (values.saturation - 1.0) + 0.5));
                break;
            case 1:
                fr.setValue(1,
                        (int) (100.0 * (values.saturation - 1.0)));
                break;
            case 2:
                fr.setValue(2,
                        (int) (100.0 * (values.saturation - 1.0)));
                fr.setValue(3,
                        (int) (100.0 * (values.saturation - 1.0)));
                break;
            case 4:
                fr.setValue(4,
                        (int) (100.0 * (values.saturation - 1.0)));
                fr.setValue(5,
                        (int) (100.0 * (values.saturation - 1.0)));
                break;
        }
        return fr;
    }

    /**
     * Subclasses change only the color code and value, and enhance reads them back through
     * generateFilterRepresentation.
     */
    private static class BasicEnhancer implements Enhancer {

        @Override
        public Bitmap enhance(Bitmap original) {
            // Each call creates its own context and destroys it, together with both allocations,
            // before returning.
            RenderScript rs = RenderScript.create(EPhotoUtils.getContext());

            final ScriptC_saturation script = new ScriptC_saturation(rs);
            Allocation ain = Allocation.createFromBitmap(rs, original,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            Allocation aout = Allocation.createTyped(rs, ain.getType());
            // aout starts as a copy of the pixels and is passed to the kernel first; ain, passed
            // second, is what gets copied back.
            aout.copyFrom(original);

            FilterChanSatRepresentation fr = generateFilterRepresentation(this);
            // Seven slots cover every index, 0 to 5, that generateFilterRepresentation may set.
            int values[] = new int[7];
            for (int i = 0; i < values.length; i++) {
                values[i] = fr.getValue(i);
            }
            script.set_saturation(values);
            ImageFilterChanSat.setArray(script, values);

            int inX = aout.getType().getX();
            int inY = aout.getType().getY();
            final int STEP = 64;

            Script.LaunchOptions opt = new Script.LaunchOptions();
            opt.setX(0, inX);
            // The kernel runs in strips of 64 rows, and the last strip is clamped: a height of 150
            // gives rows 0-64, 64-128 and 128-150.
            for (int sy = 0; sy < inY; sy += STEP) {
                int y = sy + STEP;
                if (y > inY) {
                    y = inY;
                }
                opt.setY(sy, y);

                script.forEach_selectiveAdjust(aout, ain, opt);
            }
            // The result is written into the caller's bitmap, and that same object is returned.
            ain.copyTo(original);
            aout.destroy();
            ain.destroy();
            rs.destroy();

            return original;
        }

        @Override
        public EnhanceUtils.EnhancedValues getEnhancedValues() {
            // Saturation is the A/B test value for code 7, and the other three fields are zero.
            return new EnhanceUtils.EnhancedValues(7,
                    (float) GoogleTagManagerUtils.getAbtestSatEnhanceValue(7), 0.0, 0.0, 0.0);
        }
    }

    private static class GreenEnhancer extends BasicEnhancer {

        @Override
        public EnhanceUtils.EnhancedValues getEnhancedValues() {
            // Code 2 maps to slots 2 and 3.
            return new EnhanceUtils.EnhancedValues(2,
                    (float) GoogleTagManagerUtils.getAbtestSatEnhanceValue(2), 0.0, 0.0, 0.0);
        }
    }

    private static class BlueEnhancer extends BasicEnhancer {

        @Override
        public EnhanceUtils.EnhancedValues getEnhancedValues() {
            // Code 4 maps to slots 4 and 5.
            return new EnhanceUtils.EnhancedValues(4,
                    (float) GoogleTagManagerUtils.getAbtestSatEnhanceValue(4), 0.0, 0.0, 0.0);
        }
    }

    /**
     * Values are null, so this enhancer cannot become a filter representation or preset.
     */
    private static class WideAngleCorrector implements Enhancer {

        @Override
        public Bitmap enhance(Bitmap original) {
            return new ArcSoftWideAngle().distortionCorrect(original);
        }

        @Override
        public EnhanceUtils.EnhancedValues getEnhancedValues() {
            return null;
        }
    }

    private static class StampedWideAngleCorrector implements Enhancer {

        @Override
        public Bitmap enhance(Bitmap original) {
            // The input is returned untouched.
            return original;
        }

        @Override
        public EnhanceUtils.EnhancedValues getEnhancedValues() {
            return null;
        }
    }

    /**
     * Pixels are handled by ImageEnhanceUtils; values are null, so this enhancer is used only
     * through enhance.
     */
    private static class BrightnessEnhancer implements Enhancer {

        @Override
        public Bitmap enhance(Bitmap original) {
            return ImageEnhanceUtils.getEnhancedIsaacBitmap(original);
        }

        @Override
        public EnhanceUtils.EnhancedValues getEnhancedValues() {
            return null;
        }
    }

}
