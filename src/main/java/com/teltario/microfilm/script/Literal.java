/*
 * Holds one piece of on-screen text and its style: the strings to draw, the user's own strings,
 * font size, typeface, alignment, horizontal scale, two colours and rotation. When mIsDateString
 * is set, BasicScript.setDateLiteral replaces mString with the photo dates in the format chosen by
 * mDateStringType.
 */
package com.teltario.microfilm.script;

import android.app.Activity;

import java.util.ArrayList;

public class Literal {
    public ArrayList<String> mString = new ArrayList<String>();
    public ArrayList<String> mUserString = new ArrayList<String>();
    public boolean mIsUserDefine = false;
    public boolean mCanEdit = false;
    public int mFontSize = 50;
    public long mTypeface = -1;
    public int mAlign = 1;
    public float mScaleX = 1.0f;
    public int[] mStringColorA = {0, 0, 0};
    public int[] mStringColorB = {0, 0, 0};
    public float mRotate = 0.0f;
    private boolean mIsSetDate = false;
    public boolean mIsDateString = false;
    public int mDateStringType = 1;
    protected Activity mActivity;

    public Literal(Activity ac) {
        mActivity = ac;
    }
}
