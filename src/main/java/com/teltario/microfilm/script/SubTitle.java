/*
 * Adds to a piece of text what it needs to move on screen: per-step durations with start and end
 * positions, angles, scales, alpha values and rotation axes. It also holds a sleep time, a shadow,
 * a linked sticker and buffers for drawing. clone makes a new subtitle for the same activity that
 * shares the animation arrays with its source.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.graphics.Bitmap;

import java.nio.FloatBuffer;

public class SubTitle extends Literal {
    /**
     * Each of these arrays is null until assigned from outside.
     */
    public int[] mDuration;
    public float[] mStartPosX;
    public float[] mEndPosX;

    public float[] mStartPosY;
    public float[] mEndPosY;

    public float[] mStartAngle;
    public float[] mEndAngle;

    public float[] mStartScale;
    public float[] mEndScale;

    public float[] mStartAlpha;
    public float[] mEndAlpha;

    public int[] mSType;
    public int[] mRType;
    public int[] mUtil;
    public boolean[] mTrans;
    public float[][] mStartRAXIS;
    public float[][] mEndRAXIS;
    public int mSleep = 0;
    public boolean mIsSpecial = true;

    public float mXDiff = 0.0f;
    public boolean mShowShadow = false;
    public float mShadowRadius = 0.0f;
    public float mShadowX = 0.0f;
    public float mShadowY = 0.0f;
    public int[] mShadowColor = {0, 0, 0};

    public UserSubtitle mUserSubtitle = new UserSubtitle();

    public int mTimeShow;
    public int mShowBitmap = 0;
    public Bitmap mEmptyBitmap = null;
    public boolean mIncludeSticker = false;
    public int mStickerPos = -1;
    public long mStickerID = -1;
    private boolean mIsInitial = false;
    public float mAlpha = -1.0f;
    public FloatBuffer mVertices = null;
    public FloatBuffer mTextureCoords = null;

    public SubTitle(Activity ac) {
        super(ac);
    }

    public SubTitle clone() {
        SubTitle subTitle = new SubTitle(mActivity);

        // The strings go into the clone's own list, so adding or removing text on one subtitle
        // leaves the other as it is.
        for (int index = 0; index < mString.size(); index++)
            subTitle.mString.add(mString.get(index));

        subTitle.mCanEdit = mCanEdit;
        subTitle.mFontSize = mFontSize;
        subTitle.mTypeface = mTypeface;
        subTitle.mAlign = mAlign;
        subTitle.mScaleX = mScaleX;
        // The colour arrays and every animation array below are shared, not copied: writing an
        // element through either subtitle changes both.
        subTitle.mStringColorA = mStringColorA;
        subTitle.mStringColorB = mStringColorB;
        subTitle.mRotate = mRotate;

        subTitle.mTimeShow = mTimeShow;
        subTitle.mDuration = mDuration;
        subTitle.mSleep = mSleep;
        subTitle.mIsSpecial = mIsSpecial;

        subTitle.mStartPosX = mStartPosX;
        subTitle.mEndPosX = mEndPosX;

        subTitle.mStartPosY = mStartPosY;
        subTitle.mEndPosY = mEndPosY;

        subTitle.mStartAngle = mStartAngle;
        subTitle.mEndAngle = mEndAngle;

        subTitle.mStartScale = mStartScale;
        subTitle.mEndScale = mEndScale;

        subTitle.mStartAlpha = mStartAlpha;
        subTitle.mEndAlpha = mEndAlpha;

        subTitle.mSType = mSType;
        subTitle.mRType = mRType;
        subTitle.mUtil = mUtil;
        subTitle.mTrans = mTrans;

        subTitle.mStartRAXIS = mStartRAXIS;
        subTitle.mEndRAXIS = mEndRAXIS;

        subTitle.mXDiff = mXDiff;

        subTitle.mShowBitmap = mShowBitmap;
        subTitle.mIncludeSticker = mIncludeSticker;
        subTitle.mStickerPos = mStickerPos;
        subTitle.mStickerID = mStickerID;
        subTitle.mIsDateString = mIsDateString;
        subTitle.mDateStringType = mDateStringType;

        subTitle.mShowShadow = mShowShadow;
        subTitle.mShadowRadius = mShadowRadius;
        subTitle.mShadowX = mShadowX;
        subTitle.mShadowY = mShadowY;
        subTitle.mShadowColor = mShadowColor;


        // Fields not set above keep their defaults in the clone: the user strings and
        // mIsUserDefine, mUserSubtitle, mAlpha, mEmptyBitmap and the vertex and texture buffers.
        return subTitle;
    }
}
