/*
 * Defines video filter items and the parallel tables that NvsPackageLoader reads to build them.
 * For each index there is a title string resource, a package id used in the package and license
 * file names, and an icon file name under the fx assets folder. Index 0 is the none entry, which
 * the loader builds but never installs. isVideoFilterClosing lets callers recognise one specific
 * filter by its package id.
 */
package com.teltario.videoeditor.nvs;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;

class NvsFilter extends NvsAssetsItem implements VideoContext.Filter {
    /**
     * All three tables are indexed together and must keep the same length and order. The loader
     * loops over this array's length, so a shorter FILTER_ID or FILTER_ICON would throw
     * ArrayIndexOutOfBoundsException while the list is built.
     */
    static final int[] FILTER_NAME_ID = new int[]{
            R.string.none,
            R.string.video_filter_flutter,
            R.string.video_filter_bright,
            R.string.video_filter_story,
            R.string.video_filter_heartbeat,
            R.string.video_filter_spotlight,
            R.string.video_filter_shock,
            R.string.video_filter_sakura,
            R.string.video_filter_explosion,
            R.string.video_filter_orange,
            R.string.video_filter_iceland,
            R.string.video_filter_cinema,
            R.string.video_filter_moon,
            R.string.video_filter_sunlight,
            R.string.video_filter_ocean,
            R.string.video_filter_opening,
            R.string.video_filter_closing,
            R.string.video_filter_rgb,
            R.string.video_filter_neon,
            R.string.video_filter_split,
            R.string.video_filter_light};

    /**
     * Each entry becomes part of paths such as /system/etc/videoeditor7/fx/<id>.videofx and
     * assets:/videoeditor7/fx/<id>.lic. The paths for "None" are built but never installed,
     * because installation starts at index 1.
     */
    static final String[] FILTER_ID = new String[]{
            "None",                                 //"无"
            "A8A4344D-45DA-460F-A18F-C0E2355FE864", //"颤抖"
            "2215EC1E-A9EE-4B5C-89CB-BF488178C910", //"抖光"
            "61B3A8B9-C843-450D-AB93-56FF082FF120", //"故事"
            "F17F414B-B1E2-4FB8-BD29-FEFDA43FCB98", //"心跳"
            "8615918E-FEB9-47F8-AEAA-B648E61E9314", //"聚光"
            "FE794398-0AA5-4A1C-8189-7A00B516CF0E", //"抖震"
            "7D8A1839-B7D3-4C91-AD7A-8FB920322818", //"樱花"
            "52AEDFE9-E76E-4AE5-91C5-6C6466F335E2", //"爆炸"
            "749C7148-F6C7-418A-B177-3493994A5F84", //"橙魔"
            "12FCD2E7-1F80-4DFC-A8FD-C820CF754855", //"冰岛"
            "B7F1F498-B310-4E2D-9A75-7D8AFBBC71D8", //"电影"
            "394EB525-1B7A-4AA1-BBAD-3FD75527A60C", //"月球"
            "12BB667E-32CC-4511-BB3E-07BE054A2896", //"日光"
            "6439CF7E-42D5-4239-8187-358323292FF4", //"海洋"
            "27C20D68-D75E-42F0-BD1A-0927D5B3A20C", //"开幕"
            "D71CB384-ECCA-48E6-B791-C15EDB326F56", //"闭幕"
            "BCD1FAAD-D5C5-468F-A4F2-1C2138F485C0", //"RGB"
            "576A09D7-766B-427F-AF19-E8BD6B6F2F1B", //"霓虹光"
            "89B2D082-5F47-4A6D-9FD0-9F1BB053F6A7", //"拆分"
            "FE91A908-A0C1-424D-A9FF-05386BA49316"  //"闪耀"
    };

    /**
     * Opened through getDrawable from the assets folder videoeditor7/fx/, so each name must match
     * an asset file exactly, including letter case as in the RGB entry.
     */
    static final String[] FILTER_ICON = new String[]{
            "gallery_video_editor_filter_none.png",
            "gallery_video_editor_filter_flutter.png",
            "gallery_video_editor_filter_bright.png",
            "gallery_video_editor_filter_story.png",
            "gallery_video_editor_filter_heartbeat.png",
            "gallery_video_editor_filter_spotlight.png",
            "gallery_video_editor_filter_shock.png",
            "gallery_video_editor_filter_sakura.png",
            "gallery_video_editor_filter_explosion.png",
            "gallery_video_editor_filter_orange.png",
            "gallery_video_editor_filter_iceland.png",
            "gallery_video_editor_filter_cinema.png",
            "gallery_video_editor_filter_moon.png",
            "gallery_video_editor_filter_sunlight.png",
            "gallery_video_editor_filter_ocean.png",
            "gallery_video_editor_filter_opening.png",
            "gallery_video_editor_filter_closing.png",
            "gallery_video_editor_filter_RGB.png",
            "gallery_video_editor_filter_neon.png",
            "gallery_video_editor_filter_split.png",
            "gallery_video_editor_filter_light.png"
    };

    public NvsFilter(int titleId, String drawablePath, String assetPath, String licensePath) {
        super(titleId, drawablePath, assetPath, licensePath);
    }

    /**
     * Compares against the literal id of the closing entry, index 16 in FILTER_ID, so both places
     * must change together. A null or any other id gives false because equals is called on the
     * literal.
     */
    public static boolean isVideoFilterClosing(String filterFxId) {
        if("D71CB384-ECCA-48E6-B791-C15EDB326F56".equals(filterFxId) /* close*/)
        {
          return true;
        }
          return false;
    }
}
