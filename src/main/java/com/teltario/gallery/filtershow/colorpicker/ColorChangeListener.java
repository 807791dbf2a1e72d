package com.teltario.gallery.filtershow.colorpicker;

/**
 * One part of the colour picker (hue/saturation square, value slider): it takes the colour the
 * others set (hue, saturation, value, alpha) and tells its own listeners of changes.
 */
public interface ColorChangeListener {
    void setColor(float[] hsva);

    void addListener(ColorChangeListener listener);
}
