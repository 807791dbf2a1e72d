/*
 * Defines theme items and the parallel tables used to build them: title string resources, package
 * ids used in the theme package and license file names, icon file names under videoeditor7/theme,
 * and a per-theme title flag. The loader builds one NvsTheme per index and uses a drawable
 * resource instead of an icon file for index 0. Themes whose flag is false also go into the
 * separate list returned by getThemes(true).
 */
package com.teltario.videoeditor.nvs;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;

class NvsTheme extends NvsAssetsItem implements VideoContext.Theme {
    static final int[] THEME_NAME_ID = new int[]{
            R.string.none,
            R.string.video_theme_cat,//萌宠
            R.string.video_theme_pleasure,//愉悦
            R.string.video_theme_beach,//沙滩
            R.string.video_theme_japan,//日系
            R.string.video_theme_watercolor,//水彩
            R.string.video_theme_vacation,//假期
            R.string.video_theme_melody,//旋律
            R.string.video_theme_blossom,//盛开
            R.string.video_theme_memory,//记忆
            R.string.video_theme_campus};//校园

    static final String[] THEME_ID = new String[]{
            "None",
            "249B5FAC-CC0B-4745-AFE2-46B875C80CDA",
            "4923FF1B-6459-42C9-BC81-CC641C52F0C1",
            "BA915657-4E49-4EBA-970F-26DBF2E88D60",
            "F91F37A8-BD10-40B5-A476-56019566D015",
            "3F3E7A79-3D3B-4B0B-B6B5-414C4DB6A283",
            "FBDF22EE-8908-4736-BEA9-BC10D3C0574D",
            "0ABAAB00-D327-4650-A6C3-71252C6B752D",
            "D363C1F8-2D14-4D88-AB9D-1E8AEEF3AEFE",
            "F2969925-7BA9-4C6D-A91C-6DE327EB9B30",
            "D1DC85A4-3C8F-49D8-8EB4-6E30852EEC19"};

    /**
     * Entries mix .png and .jpg, so each name must match its asset file's extension. Entry 0 is
     * never opened.
     */
    static final String[] THEME_ICON = new String[]{
            "None",
            "249B5FAC-CC0B-4745-AFE2-46B875C80CDA.png",
            "4923FF1B-6459-42C9-BC81-CC641C52F0C1.jpg",
            "BA915657-4E49-4EBA-970F-26DBF2E88D60.png",
            "F91F37A8-BD10-40B5-A476-56019566D015.png",
            "3F3E7A79-3D3B-4B0B-B6B5-414C4DB6A283.jpg",
            "FBDF22EE-8908-4736-BEA9-BC10D3C0574D.jpg",
            "0ABAAB00-D327-4650-A6C3-71252C6B752D.png",
            "D363C1F8-2D14-4D88-AB9D-1E8AEEF3AEFE.jpg",
            "F2969925-7BA9-4C6D-A91C-6DE327EB9B30.jpg",
            "D1DC85A4-3C8F-49D8-8EB4-6E30852EEC19.png"
    };

    /**
     * Needs one entry per theme in the same order. The false entries, seven in this table counting
     * None, make up the list returned by getThemes(true).
     */
    static final boolean[] THEME_HAS_TITLE = new boolean[]{
            false,//None
            true,
            false,
            false,
            true,
            false,
            false,
            true,
            true,
            false,
            false
    };

    /**
     * The loader uses this constructor only for the none entry, whose icon is a drawable resource.
     */
    public NvsTheme(int titleId, int drawableId, String assetPath, String licensePath) {
        super(titleId, drawableId, assetPath, licensePath);
    }

    public NvsTheme(int titleId, String drawablePath, String assetPath, String licensePath) {
        super(titleId, drawablePath, assetPath, licensePath);
    }
}
