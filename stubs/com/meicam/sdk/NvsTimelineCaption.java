// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

public class NvsTimelineCaption {
    private String mText;
    private final int mRoleInTheme;

    NvsTimelineCaption(String text, int roleInTheme) {
        mText = text;
        mRoleInTheme = roleInTheme;
    }

    public String getText() {
        return mText;
    }

    void setText(String text) {
        mText = text;
    }

    /** 0: a general caption, 1: the theme's title. */
    public int getRoleInTheme() {
        return mRoleInTheme;
    }
}
