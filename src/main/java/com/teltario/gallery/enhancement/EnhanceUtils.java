package com.teltario.gallery.enhancement;

import com.teltario.gallery.provider.SceneTag;

/** The scenes whose photos get a saturation enhancement, and the colour band each one lifts. */
public class EnhanceUtils {
    // colour bands: 1 red, 2 green, 4 blue, 7 all
    public static final int COLOR_ALL = 7;
    public static final int COLOR_GREEN = 2;
    public static final int COLOR_BLUE = 4;

    /** The scenes the image survey asks about (ImageSurveyUtils' saturation list). */
    public static final SceneTag.SCENE_TYPE[] ENHANCED_SCENES = {
        SceneTag.SCENE_TYPE.SKY, SceneTag.SCENE_TYPE.OCEAN, SceneTag.SCENE_TYPE.GREEN_LAND,
        SceneTag.SCENE_TYPE.PLANT, SceneTag.SCENE_TYPE.FOOD
    };

    /** Sky and sea lift the blues, land and plants the greens, food every colour; 0 for other scenes. */
    public static int getSatEnhancerColor(int sceneTag) {
        if (sceneTag == SceneTag.SCENE_TYPE.SKY.getTypeValue()
                || sceneTag == SceneTag.SCENE_TYPE.OCEAN.getTypeValue()) {
            return COLOR_BLUE;
        } else if (sceneTag == SceneTag.SCENE_TYPE.GREEN_LAND.getTypeValue()
                || sceneTag == SceneTag.SCENE_TYPE.PLANT.getTypeValue()) {
            return COLOR_GREEN;
        } else if (sceneTag == SceneTag.SCENE_TYPE.FOOD.getTypeValue()) {
            return COLOR_ALL;
        }
        return 0;
    }

    /** What an enhancement applied, as the image_survey row stores it. */
    public static class EnhancedValues {
        public final int color;
        public final float saturation;
        public final double contrast;
        public final double sharpness;
        public final double hue;

        public EnhancedValues(int color, float saturation, double contrast, double sharpness, double hue) {
            this.color = color;
            this.saturation = saturation;
            this.contrast = contrast;
            this.sharpness = sharpness;
            this.hue = hue;
        }
    }
}
