/*
 * Defines a themed slideshow whose timed visual effects are described entirely as literal data.
 * The constructor sets display and speed fields inherited from SlideShow. getSlideEffect builds
 * one Effect for each position 0 to 3 from three-segment parallel arrays passed to
 * EffectLib.Basic, and InitialSlogan builds a content effect, a filter layer and two slogans.
 * getSlideEffectCount reports the number of positions getSlideEffect accepts, so the two must be
 * kept in step. No state is shared between calls: every method builds fresh arrays and lists.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;
import com.teltario.microfilm.draw.SloganLoader;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.util.Easing;

import java.util.ArrayList;

public class Happy extends SlideShow {
    /**
     * Identifier returned unchanged by getSlideId; it is a non-final instance field, so every
     * instance starts with the same value.
     */
    private long mSlideId = 615110004;

    /**
     * super(activity) runs first, so the inherited fields assigned here exist; mThemeIcon is
     * dereferenced directly, so it must be non-null once the superclass constructor returns.
     */
    public Happy(Activity activity){
        super(activity);
        mLogoSet = 2;
        mLogoColor = 2;
        // The three speed times rise 3, 5, 7 from minimum to maximum; keep that order if changing
        // them.
        mMinSpeedTime = 3;
        mNormalSpeedTime = 5;
        mMaxSpeedTime = 7;
        // IsResources set to true goes with ThumbNailResources holding a drawable resource id
        // rather than some other image source.
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.adv_miniature_slice_happy;
    }
    @Override
    public ArrayList<Effect> getSlideEffect(int pos){
        // Holds at most one Effect: exactly one for positions 0 to 3, none for any other position.
        ArrayList<Effect> result = new ArrayList<>();
        // Each array has one slot per segment, and every case fills slots 0, 1 and 2 through the
        // shared index. Any slot a case skips keeps Java's default of 0 or false.
        int[] mDuration  = new int[3];
        int[] mResID  = new int[3];
        boolean[] mBgType = new boolean[3];
        int[] mPlayType = new int[3];
        float[] mValue = new float[3];
        float[] mValue0 = new float[3];
        float[] mValue1 = new float[3];
        float[] mValue2 = new float[3];
        float[] mValue3 = new float[3];
        float[] mValue4 = new float[3];

        float[] mScaleS = new float[3];
        float[] mScaleE = new float[3];

        float[] mAlpaS = new float[3];
        float[] mAlpaE = new float[3];
        // Stays null in every case and is passed to EffectLib.Basic as null.
        float[][] mPlayPoint = null;

        int[] mRepeatCount = new int[3];
        int[] mRepeatDelay = new int[3];
        int[] mHoldTime = new int[3];

        // These stay null unless a case allocates them. Case 0 allocates all three, case 1 only
        // mTint, and cases 2 and 3 none, so EffectLib.Basic receives null for whatever is
        // unallocated. Colour rows hold three floats, tint rows four.
        float[][] mStartColor = null;
        float[][] mEndColor = null;
        float[][] mTint = null;
        // mActionType and mFadeTime are never changed by any case, so they reach EffectLib.Basic
        // as 0. Only mDelay varies per case.
        int mDelay = 0, mActionType = 0, mFadeTime = 0;

        // Each case fills all three segments. Any other pos, such as 4 or -1, returns the empty
        // list without calling EffectLib.
        switch (pos){
            case 0:
            {
                int index = 0;
                // The segment durations here add up to 1500 + 3200 + 300 = 5000, equal to this
                // delay. In cases 1 to 3 the durations also total 5000 while the delay is 4000,
                // 4000 and 3700.
                mDelay = 5000;
                mStartColor = new float[3][];
                mEndColor = new float[3][];
                mTint = new float[3][];
                //1.5s animation
                mResID[index] = 2095;
                mDuration[index] = 1500;
                mBgType[index] = true;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                mStartColor[index] = new float[] {0, 0, 0};
                mEndColor[index] = new float[]{0, 0, 0};
                mTint[index] = new float[]{1, 1, 1, 1};

                //3.2s pic animation
                index++;
                mResID[index] = 2001;
                mDuration[index] = 3200;
                mBgType[index] = false;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                // This segment's end scale of 1.2 is the start scale of the next segment.
                mScaleE[index] = 1.2f;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                mStartColor[index] = new float[] {0, 0, 0};
                mEndColor[index] = new float[]{0, 0, 0};
                mTint[index] = new float[]{1, 1, 1, 1};

                //0.3s animation, repeated
                index++;
                mResID[index] = 2055;
                mDuration[index] = 300;
                mBgType[index] = true;
                // Only this segment uses an easing constant and a repeat count; the other two use
                // play type 0 and no repeats.
                mPlayType[index] = Easing.easeInExpo;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1.2f;
                mScaleE[index] = 0.2f;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 5;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                mStartColor[index] = new float[] {0, 0, 0};
                mEndColor[index] = new float[]{0, 0, 0};
                // Unlike the two earlier segments' {1, 1, 1, 1}, this tint row has zeros in its
                // first three entries.
                mTint[index] = new float[]{0, 0, 0, 1};
                break;
            }
            case 1:
            {
                int index = 0;
                mDelay = 4000;
                // Only mTint is allocated in this case, so mStartColor and mEndColor reach
                // EffectLib.Basic as null.
                mTint = new float[3][];
                //0.3s animation, repeated
                mResID[index] = 2055;
                mDuration[index] = 300;
                mBgType[index] = true;
                // Uses easeOutExpo where case 0 used easeInExpo, with scale fixed at 1 and 8
                // repeats instead of 5.
                mPlayType[index] = Easing.easeOutExpo;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 8;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                mTint[index] = new float[]{0, 0, 0, 1};

                index++;
                //3.2s pic animation
                mResID[index] = 2001;
                mDuration[index] = 3200;
                mBgType[index] = false;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                mTint[index] = new float[]{1, 1, 1, 1};

                //1.5s animation
                index++;
                mResID[index] = 2097;
                mDuration[index] = 1500;
                mBgType[index] = true;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                // Scale runs 1.2 to 1 here, the reverse of the 1 to 1.2 used by the middle segment
                // of case 0.
                mScaleS[index] = 1.2f;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                mTint[index] = new float[]{1, 1, 1, 1};
                break;
            }
            case 2:
            {
                int index = 0;
                mDelay = 4000;
                //1s animation
                mResID[index] = 2001;
                mDuration[index] = 1000;
                mBgType[index] = true;
                mPlayType[index] = 0;
                // Only case 2 sets nonzero mValue fields: -0.2 and 0.4 on this first segment, then
                // 0.1 and -0.1 on the third. Alpha also rises from 0 to 1 on this segment.
                mValue[index] = -0.2f;
                mValue0[index] = 0;
                mValue1[index] = 0.4f;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 0;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;

                //3s pic animation
                index++;
                mResID[index] = 2001;
                mDuration[index] = 3000;
                mBgType[index] = false;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                // The middle segment ends at scale 1.2, and the third segment holds 1.2 to 1.2, so
                // scale does not change between them.
                mScaleE[index] = 1.2f;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;

                //1s animation
                index++;
                mResID[index] = 2001;
                mDuration[index] = 1000;
                mBgType[index] = true;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0.1f;
                mValue1[index] = 0;
                mValue2[index] = -0.1f;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1.2f;
                mScaleE[index] = 1.2f;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                break;
            }
            case 3:
            {
                int index = 0;
                mDelay = 3700;
                //1s animation
                mResID[index] = 2087;
                mDuration[index] = 1000;
                mBgType[index] = true;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;

                //2.5s pic animation
                index++;
                mResID[index] = 2001;
                mDuration[index] = 2500;
                mBgType[index] = false;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;

                //1.5s animation
                index++;
                mResID[index] = 2099;
                mDuration[index] = 1500;
                mBgType[index] = true;
                mPlayType[index] = 0;
                mValue[index] = 0;
                mValue0[index] = 0;
                mValue1[index] = 0;
                mValue2[index] = 0;
                mValue3[index] = 0;
                mValue4[index] = 0;
                mScaleS[index] = 1;
                mScaleE[index] = 1;
                mAlpaS[index] = 1;
                mAlpaE[index] = 1;
                mRepeatCount[index] = 0;
                mRepeatDelay[index] = 0;
                mHoldTime[index] = 0;
                break;
            }
            default:
                return result;
        }
        // Arguments are matched by position, so their order must follow EffectLib.Basic exactly.
        // The literal true and the two 1 values are the same at both Basic calls in this class,
        // and a null always fills the slot before mTint.
        Effect mBasic = EffectLib.Basic(mDuration, mDelay, mResID, mBgType, mPlayType, mActionType, mFadeTime, true,
                mValue, mValue0, mValue1, mValue2, mValue3, mValue4,
                mScaleS, mScaleE, mAlpaS, mAlpaE, 1, 1, mPlayPoint, mRepeatCount, mRepeatDelay, mHoldTime, mStartColor, mEndColor, null, mTint);
        result.add(mBasic);

        return result;
    }
    @Override
    public ArrayList<Effect> InitialSlogan(){
        // Order matters: the two slogans are later read back with get(0) and get(1), so index 0 is
        // mSType and index 1 is mStitle.
        ArrayList<Slogan> mShowList = new ArrayList<>();
        Slogan mSType = new Slogan();
        // Each per-phase array has one entry per phase; the two durations total 1600 + 3500 =
        // 5100, matching the 500 + 2000 + 2600 of the content and filter segments below.
        mSType.mDuration = new int[]{1600, 3500};
        // Start and end positions are equal in both phases, so this slogan never moves; only its
        // alpha changes, from 0 to 1 in phase one, then held at 1.
        mSType.mStartPosX = new float[]{0.74f, 0.74f};
        mSType.mEndPosX = new float[]{0.74f, 0.74f};
        mSType.mStartPosY = new float[]{-0.91f, -0.91f};
        mSType.mEndPosY = new float[]{-0.91f, -0.91f};
        mSType.mStartAngle = new float[]{0, 0};
        mSType.mEndAngle = new float[]{0, 0};
        mSType.mStartScale = new float[]{1.4f, 1.4f};
        mSType.mEndScale = new float[]{1.4f, 1.4f};
        mSType.mStartAlpha = new float[]{0, 1};
        mSType.mEndAlpha = new float[]{1, 1};
        mSType.mSType = new int[]{0, 0};
        mSType.mUtil = new int[]{0, 0};
        mSType.mRType = new int[]{0, 0};
        mSType.mSloganType = 6;
        mShowList.add(mSType);

        Slogan mStitle = new Slogan();
        mStitle.mDuration = new int[]{1600, 3500};
        mStitle.mStartPosX = new float[]{-0.63f, -0.63f};
        mStitle.mEndPosX = new float[]{-0.63f, -0.63f};
        mStitle.mStartPosY = new float[]{-0.91f, -0.91f};
        mStitle.mEndPosY = new float[]{-0.91f, -0.91f};
        mStitle.mStartAngle = new float[]{0, 0};
        mStitle.mEndAngle = new float[]{0, 0};
        // Same fixed position and fade as the first slogan, but placed at x -0.63 instead of 0.74
        // and scaled 0.8 instead of 1.4.
        mStitle.mStartScale = new float[]{0.8f, 0.8f};
        mStitle.mEndScale = new float[]{0.8f, 0.8f};
        mStitle.mStartAlpha = new float[]{0, 1};
        mStitle.mEndAlpha = new float[]{1, 1};
        mStitle.mSType = new int[]{1, 7};
        mStitle.mUtil = new int[]{0, 0, 0};
        mStitle.mRType = new int[]{0, 0, 0};
        mStitle.mSloganType = 2;
        // Three components, each 255.
        mStitle.mStringColor = new int[]{255, 255, 255};
        // Both phases use the stay constants for text and line animation, so neither phase adds
        // motion beyond the alpha fade.
        mStitle.mTextAnimation = new int[]{SloganLoader.TextStay,SloganLoader.TextStay};
        mStitle.mLineAnimation = new int[]{SloganLoader.LineStay,SloganLoader.LineStay};
        mShowList.add(mStitle);

        ArrayList<Effect> mEffect = new ArrayList<>();

        // Same three-segment parallel-array layout as getSlideEffect, filled in segment order
        // through one shared index.
        int[] mDuration  = new int[3];
        int[] mResID  = new int[3];
        boolean[] mBgType = new boolean[3];
        int[] mPlayType = new int[3];
        float[] mValue = new float[3];
        float[] mValue0 = new float[3];
        float[] mValue1 = new float[3];
        float[] mValue2 = new float[3];
        float[] mValue3 = new float[3];
        float[] mValue4 = new float[3];

        float[] mScaleS = new float[3];
        float[] mScaleE = new float[3];

        float[] mAlpaS = new float[3];
        float[] mAlpaE = new float[3];
        float[][] mPlayPoint = null;

        int[] mRepeatCount = new int[3];
        int[] mRepeatDelay = new int[3];
        int[] mHoldTime = new int[3];

        float[][] mStartColor = null;
        float[][] mEndColor = null;
        // Separate from the Basic arrays; it is assigned below and passed only to
        // EffectLib.Filter.
        float[][] mFilterValue = null;
        float[][] mTint = null;

        int mDelay = 0, mActionType = 0, mFadeTime = 0;
        int index = 0;

        //Content effect on imageView
        mResID[index] = 2001;
        // Durations 500, 2000 and 2600 recur in mFilterDuration, so content and filter segments
        // line up index for index.
        mDuration[index] = 500;
        mBgType[index] = false;
        mPlayType[index] = 0;
        mValue[index] = 0;
        mValue0[index] = 0;
        mValue1[index] = 0;
        mValue2[index] = 0;
        mValue3[index] = 0;
        mValue4[index] = 0;
        // Scale runs 1.10 to 1.08, then 1.08 to 1, then holds at 1.0, so each segment starts where
        // the previous one ended. Alpha rises from 0 to 0.8 and then holds at 0.8.
        mScaleS[index] = 1.10f;
        mScaleE[index] = 1.08f;
        mAlpaS[index] = 0;
        mAlpaE[index] = 0.8f;
        mRepeatCount[index] = 0;
        mRepeatDelay[index] = 0;
        mHoldTime[index] = 0;
        index++;

        //2s pic animation
        mResID[index] = 2001;
        mDuration[index] = 2000;
        mBgType[index] = false;
        mPlayType[index] = 0;
        mValue[index] = 0;
        mValue0[index] = 0;
        mValue1[index] = 0;
        mValue2[index] = 0;
        mValue3[index] = 0;
        mValue4[index] = 0;
        mScaleS[index] = 1.08f;
        mScaleE[index] = 1;
        mAlpaS[index] = 0.8f;
        mAlpaE[index] = 0.8f;
        mRepeatCount[index] = 0;
        mRepeatDelay[index] = 0;
        mHoldTime[index] = 0;
        index++;

        mResID[index] = 2001;
        mDuration[index] = 2600;
        mBgType[index] = false;
        mPlayType[index] = 0;
        mValue[index] = 0;
        mValue0[index] = 0;
        mValue1[index] = 0;
        mValue2[index] = 0;
        mValue3[index] = 0;
        mValue4[index] = 0;
        mScaleS[index] = 1.0f;
        mScaleE[index] = 1.0f;
        mAlpaS[index] = 0.8f;
        mAlpaE[index] = 0.8f;
        mRepeatCount[index] = 0;
        mRepeatDelay[index] = 0;
        mHoldTime[index] = 0;

        // mDelay is still 0 and mStartColor, mEndColor and mTint were never allocated, so all
        // three colour arguments reach EffectLib.Basic as null.
        Effect mContent = EffectLib.Basic(mDuration, mDelay, mResID, mBgType, mPlayType, mActionType, mFadeTime, true,
                mValue, mValue0, mValue1, mValue2, mValue3, mValue4,
                mScaleS, mScaleE, mAlpaS, mAlpaE, 1, 1, mPlayPoint, mRepeatCount, mRepeatDelay, mHoldTime, mStartColor, mEndColor, null, mTint);
        mEffect.add(mContent);

        //Color filter layer over the content
        int[] mFilterDuration = new int[]{500, 2000, 2600};
        // The same resource id fills all three filter segments; only the alpha arrays differ from
        // one segment to the next.
        int[] mFilterResID = new int[]{2060, 2060, 2060};
        int[] mFilterPlayType = new int[]{0, 0, 0};
        float[] mFilterValue0 = new float[]{0, 0, 0};
        float[] mFilterValue1 = new float[]{0, 0, 0};
        float[] mFilterValue2 = new float[]{0, 0, 0};
        float[] mFilterValue3 = new float[]{0, 0, 0};
        float[] mFilterValue4 = new float[]{0, 0, 0};
        float[] mFilterValue5 = new float[]{0, 0, 0};
        float[] mFilterScaleS = new float[]{1, 1, 1};
        float[] mFilterScaleE = new float[]{1, 1, 1};
        // Filter alpha rises from 0 to 0.4 over the first 500-unit segment and then holds at 0.4
        // for the other two, mirroring the content alpha ramp.
        float[] mFilterAlpaS = new float[]{0, 0.4f, 0.4f};
        float[] mFilterAlpaE = new float[]{0.4f, 0.4f, 0.4f};
        int[] mFilterRepeatCount = new int[]{0, 0, 0};
        int[] mFilterRepeatDelay = new int[]{0, 0, 0};
        // One identical three-float row per segment, so the filter values never change across
        // segments.
        mFilterValue = new float[][]{{1.0f, 0.7098f, 0.1411f},
                {1.0f, 0.7098f, 0.1411f},
                {1.0f, 0.7098f, 0.1411f}};

        // The first argument is 0 for the first slogan and 5000 for the second; both read the list
        // entries by insertion order.
        Effect mSlogan = EffectLib.Slogan(0, mShowList.get(0));
        Effect mSlogan2 = EffectLib.Slogan(5000, mShowList.get(1));

        // Passes the same mDelay of 0 as the content effect, two nulls, and a trailing false.
        Effect mPicture = EffectLib.Filter(mFilterDuration, mDelay, mFilterResID, mFilterPlayType, mFilterValue0, mFilterValue1, mFilterValue2, mFilterValue3, mFilterValue4, mFilterValue5,
                mFilterScaleS, mFilterScaleE, mFilterAlpaS, mFilterAlpaE, mFilterRepeatCount, mFilterRepeatDelay, null, null, mFilterValue, false);
        // The returned list is ordered content, filter, first slogan, second slogan; the add order
        // sets this.
        mEffect.add(mPicture);
        mEffect.add(mSlogan);
        mEffect.add(mSlogan2);
        return mEffect;
    }
    @Override
    public long getSlideId(){
        return mSlideId;
    }
    @Override
    public String getSlideName(boolean bIsEnglish){
        // The English branch uses the inherited getENString. Otherwise Activity.getString resolves
        // the same string resource against the activity's current configuration.
        if(bIsEnglish){
            return getENString(R.string.slidetitle_happy);
        }else {
            return mActivity.getString(R.string.slidetitle_happy);
        }
    }

    @Override
    public int getMusicId(){
        return 2;
    }

    @Override
    public int getSlideEffectCount() {return 4;}
}
