/*
 * Defines transition items and the parallel tables used to build them, index by index: a drawable
 * resource for the icon, a title string resource, and a package id used in the .videotransition
 * and .lic file names. Unlike filters and themes, every transition icon is a drawable resource, so
 * getDrawable never reads from assets for these items. Index 0 is the none entry, which the loader
 * never installs.
 */
package com.teltario.videoeditor.nvs;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;

class NvsTransition extends NvsAssetsItem implements VideoContext.Transition {
    /**
     * The three tables must stay the same length and order, because the loader loops over
     * TRANSITION_NAME_ID's length and reads this array and TRANSITION_ID at the same index.
     */
    static final int[] TRANSITION_ICON = new int[]{
            R.drawable.ic_none_transition_ic,
            R.drawable.ic_shift_left_transition_ic,
            R.drawable.ic_shift_right_transition_ic,
            R.drawable.ic_move_up_transition_ic,
            R.drawable.ic_move_down_transition_ic,
            R.drawable.ic_rotate_right_transition_ic,
            R.drawable.ic_rotate_left_transition_ic,
            R.drawable.ic_zoom_in_transition_ic,
            R.drawable.ic_zoom_out_transition_ic,
            R.drawable.ic_blur_transition_ic,
            R.drawable.ic_bounce_transition_ic,
            R.drawable.ic_erase_transition_ic,
            R.drawable.ic_stretch_transition_ic
    };

    static final int[] TRANSITION_NAME_ID = new int[]{
            R.string.none,
            R.string.video_transition_shift_left,
            R.string.video_transition_shift_right,
            R.string.video_transition_move_up,
            R.string.video_transition_move_down,
            R.string.video_transition_rotate_right,
            R.string.video_transition_rotate_left,
            R.string.video_transition_zoom_in,
            R.string.video_transition_zoom_out,
            R.string.video_transition_blur,
            R.string.video_transition_bounce,
            R.string.video_transition_erase,
            R.string.video_transition_stretch
    };

    /**
     * The loader installs entries from index 1 onward as package type 1, so "None" only fills in
     * the unused paths of the none item.
     */
    static final String[] TRANSITION_ID = new String[]{
            "None",
            "0F241EB7-BD8C-491F-BC46-8776FEDA4C97",
            "641DC0DC-FDF9-4DF7-A268-C5F5B0E3293E",
            "54C93F85-C026-4EBE-80CD-F51C31D5E07D",
            "FCC6384D-1459-4C44-B05F-496AFC472A83",
            "71EB679A-4B0F-4218-8F38-1B4BCBD48266",
            "EB2B0E57-C3BF-4361-802A-90620C5CCEDE",
            "ECE4B448-D61B-49CB-BD17-580582703061",
            "9CA48E0E-9523-4408-BEEA-DCCF7B5A4024",
            "D691C32F-D9E5-40B2-9718-C15224D6E121",
            "0499C962-9CDE-4B0C-A4DC-3F09C5A8D12E",
            "3DEFF9D6-C2A4-4A1E-A817-BA90565D1AD4",
            "8DD3F560-A587-4C09-9AEC-9DA38AA5D5C5"
    };

    public NvsTransition(int titleId, int drawableId, String assetPath, String licensePath) {
        super(titleId, drawableId, assetPath, licensePath);
    }
}
