package com.teltario.gallery.filtershow.filters;

/** The channel-saturation filter's hand-over of its seven amounts to the kernel. */
public class ImageFilterChanSat {
    public static void setArray(ScriptC_saturation script, int[] values) {
        script.set_saturation(values);
    }
}
