package com.teltario.scenedetectlib.AISceneDetectInterface;

/**
 * The scenes the detector tells apart; the names are those of the gallery's scene tags.
 */
public enum SceneType {
    SKY,
    OCEAN,
    GREEN_LAND,
    SUNSET,
    FOOD,
    SNOW,
    TEXT,
    STAGE,
    DOG,
    CAT,
    PLANT,
    FLOWER,
    PEOPLE,
    OTHERS
}
