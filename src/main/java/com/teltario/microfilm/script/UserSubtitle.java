/*
 * Keeps a user's own subtitle: its lines, when it starts and how long it lasts, its position and
 * angle, and its font size, typeface and colour, black by default.
 */
package com.teltario.microfilm.script;

import android.graphics.Color;

import java.util.ArrayList;

public class UserSubtitle {
    public ArrayList<String> mUserString = new ArrayList<String>();

    /**
     * Both stay -1 until set.
     */
    public int mDuration = -1;
    public int mStartTime = -1;

    public float mPosX = 0.0f;
    public float mPosY = 0.0f;
    public float mAngle = 0.0f;

    public int mFontSize = 50;
    public long mTypeface = 5114090135389L;
    public int mFontColor = Color.BLACK;

    /**
     * The lines are copied into a new list and every other field is a primitive, so the clone
     * shares nothing with its source.
     */
    public UserSubtitle clone() {
        UserSubtitle subtitle = new UserSubtitle();

        for (int index = 0; index < mUserString.size(); index++)
            subtitle.mUserString.add(mUserString.get(index));

        subtitle.mDuration = mDuration;
        subtitle.mStartTime = mStartTime;
        subtitle.mPosX = mPosX;
        subtitle.mPosY = mPosY;
        subtitle.mAngle = mAngle;
        subtitle.mFontSize = mFontSize;
        subtitle.mTypeface = mTypeface;
        subtitle.mFontColor = mFontColor;

        return subtitle;
    }
}
