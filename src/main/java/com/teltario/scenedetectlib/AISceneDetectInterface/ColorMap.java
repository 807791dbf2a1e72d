/*
 * Maps between color constants and their declaration ordinals, falling back to NONE or 0 when
 * nothing matches.
 */
package com.teltario.scenedetectlib.AISceneDetectInterface;

public enum ColorMap {
    NONE, RED, YELLOW, PURPLE, ORANGE, BLUE;

    public static ColorMap getFromOrdinal(int ordinal) {
        for (ColorMap colorMap : ColorMap.values()) {
            if (colorMap.ordinal() == ordinal) {
                return colorMap;
            }
        }
        return NONE;
    }

    public static int getOrdinalFromColorMap(ColorMap colorMap) {
        for (ColorMap colorMapInList : ColorMap.values()) {
            if (colorMapInList == colorMap) {
                return colorMapInList.ordinal();
            }
        }
        // Reached only for null input, since every constant matches itself.
        return 0;
    }
}
