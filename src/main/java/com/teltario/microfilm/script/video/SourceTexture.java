package com.teltario.microfilm.script.video;

/**
 * Plain data holder for one source of a video show: its path, trim window, subtitle styling and
 * repeat settings. Fields are public and are not checked.
 */
public class SourceTexture {

    /**
     * Stays -1 until a value is assigned.
     */
    public long id = -1;
    public int type;
    public String sourcePath;
    public long trimStartTimeMs = -1; // if return -1, means ignore
    public long trimEndTimeMs = -1; // if return -1, means ignore

    /**
     * if source contained 1-2 subtitle/timestamp (non-TTF), need to combine serial string
     */
    public String subtitle; // for 1-2 layer subtitle/timestamp (non-TTF)

    /**
     * for new subtitle (TTF font, variable layout) - start
     */
    public long typeface; // font id
    public String userCustomSubtitle; // user custom subtitle
    public int showTime; // show time on the screen
    public int align;
    public int fontSize;
    public int fontColor;
    public int shadowColor;
    public float shadowX;
    public float shadowY;
    public float shadowRadius;
    public boolean editable; // determine if this subtitle text is editable
    /**
     * for new subtitle (TTF font, variable layout) - end
     */

    // for repeat video
    public boolean isRepeatVideo = false;
    public long repeatVideoDelayMs;
    public boolean isKeepComplete = false; // the last repeat not being trimmed
    public boolean isKeepTheEnd = false;
    public long whenTimeVideoPlayMs; // at most time the video can be seen
}
