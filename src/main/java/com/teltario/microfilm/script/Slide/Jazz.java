/*
 * Defines a slide-show theme as a SlideShow subclass that sets inherited fields and returns
 * animation effects built by EffectLib. The constructor sets logo, speed and thumbnail fields on
 * the base class, and the overriding getters report a name, an id, a music number and an effect
 * count. getSlideEffect turns an index from 0 to 4 into a one-element effect list built from
 * parallel per-phase arrays. InitialSlogan builds the opening sequence: a frame effect, a colour
 * filter and two timed slogans. getSlideEffectCount and the switch in getSlideEffect must stay in
 * step, because an index with no case yields an empty list.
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

public class Jazz extends SlideShow {
        /**
         * Returned unchanged by getSlideId, and nothing in this class reassigns it, so every
         * instance reports the same id.
         */
        private long mSlideId = 615110003L;

        public Jazz(Activity activity) {
            // The base constructor runs first, so the assignments below replace any values
            // SlideShow gave these inherited fields.
            super(activity);
            mLogoSet = 2;
            mLogoColor = 2;
            // The three speed times are set in increasing order: 3 for minimum, 5 for normal and 7
            // for maximum.
            mMinSpeedTime = 3;
            mNormalSpeedTime = 5;
            mMaxSpeedTime = 7;
            // The thumbnail is marked as resource-backed and given the drawable id it uses.
            mThemeIcon.IsResources = true;
            mThemeIcon.ThumbNailResources = R.drawable.jazz_thumbnail;
        }


        @Override
        public String getSlideName(boolean isEN) {
           // When isEN is true the name comes from getENString; otherwise it is the activity's
           // resource string for the current locale. Both paths use the same string id.
           return isEN ? getENString(R.string.jazz_str): mActivity.getString(R.string.jazz_str) ;
       }

        @Override
        public int getSlideEffectCount() {
           // Must equal the number of cases in getSlideEffect's switch (0 through 4). A larger
           // count would let callers ask for indices that return an empty list.
           return 5;
       }

        @Override
        public long getSlideId() {
            return mSlideId;
        }

        @Override
        public int getMusicId()
        {
            // A constant; no field or argument affects it.
            return 9;
        }




        @Override
        public ArrayList<Effect> getSlideEffect(int index) {
            // A new list is built on every call, so a caller that changes it does not affect later
            // calls.
            ArrayList<Effect> result = new ArrayList<Effect>();
            // There is no default branch, so an index outside 0 to 4 returns the empty list with
            // no error.
            switch(index){

                case 0:
                {
                    // Three phases total 1000+3000+1000 = 5000 ms. Phase one moves Y from 2.0 to
                    // 0, phase two holds, and phase three moves to (2.0, 2.2) while rotating 0 to
                    // 180.
                    int[] FDuration = new int[]{ 1000, 3000, 1000};
                    int[] eStartEffects = new int[]{2057, 2057, 2057};
                    boolean[] isRandom = new boolean[]{false,false,false};
                    // easeOutBounce is applied only to the entry phase; the hold and exit phases
                    // pass 0.
                    int[] easing = new int[]{Easing.easeOutBounce,0,0};
                    float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosX = new float[]{0.f, 0.f, 2.0f};
                    float[] mStartPosY = new float[]{2.0f, 0.f, 0.f};
                    float[] mEndPosY = new float[]{0.f, 0.f, 2.2f};
                    float[] mStartAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mEndAngle = new float[]{0.f, 0.f, 180.0f};
                    float[] mStartScaleX = new float[]{1.f, 1.f, 1.f};
                    float[] mEndScaleX = new float[]{1.f, 1.f, 1.f};
                    float[] mStartScaleY = new float[]{1.f, 1.f, 1.f};
                    float[] mEndScaleY = new float[]{1.f, 1.f, 1.f};
                    float[][] mCurveX = null;
                    float[][] mCurveZ = null;
                    int[] mRepeat = new int[]{0, 0, 0,};
                    int[] mDelay = new int[]{0, 0, 0};
                    int[] mEase = new int[]{0, 0, 6};
                    // Each 3x3 table holds one all-zero row per phase. Cases 1 and 2 pass null for
                    // these tables instead.
                    float[][] extraKeys = new float[][]{{.0f, .0f, .0f},
                            {.0f, .0f, .0f},
                            {.0f, .0f, .0f}};

                    float[][] extraConstants = new float[][]{{.0f, .0f, .0f},
                            {.0f, .0f, .0f},
                            {.0f, .0f, .0f}};
                    // Every array passed has one entry per phase, three here. The 4000 passed as
                    // the second argument is lower than the 5000 ms the phases add up to.
                    result.add(EffectLib.Basic(FDuration, 4000, eStartEffects, isRandom,easing,0, 0,true,mStartPosX,mEndPosX,mStartPosY,mEndPosY,mStartAngle,mEndAngle,mStartScaleX,mEndScaleX,mStartScaleY,mEndScaleY, 1.0f, 1.0f, mCurveX, mRepeat, mDelay, mEase, extraKeys, extraConstants, null, mCurveZ));
                    break;
                }
                case 1:
                {
                    // The phases total 1000+3200+800 = 5000 ms. The effect enters from Y -2.2 at
                    // X-scale 1.2, eases X-scale from 1.2 to 1.0 during the hold, then exits to X
                    // -2.0 in 800 ms.
                    int[] FDuration = new int[]{ 1000, 3200, 800};
                    int[] eStartEffects = new int[]{2001, 2001, 2001};
                    // Only the first phase is flagged random; the other two use the fixed values
                    // from the tables.
                    boolean[] isRandom = new boolean[]{true,false,false};
                    int[] easing = new int[]{0, 0, 0,};
                    float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosX = new float[]{0.f, 0.f,  -2.0f};
                    float[] mStartPosY = new float[]{-2.2f, 0.f, 0.f};
                    float[] mEndPosY = new float[]{0.f, 0.f, 0.f};
                    float[] mStartAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mEndAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mStartScaleX = new float[]{1.2f, 1.2f, 1.f};
                    float[] mEndScaleX = new float[]{1.2f, 1.f, 1.f};
                    float[] mStartScaleY = new float[]{1.f, 1.f, 1.f};
                    float[] mEndScaleY = new float[]{1.f, 1.f, 1.f};
                    float[][] mCurveX = null;
                    float[][] mCurveZ = null;
                    int[] mRepeat = new int[]{0, 0, 0,};
                    int[] mDelay = new int[]{0, 0, 0};
                    int[] mEase = new int[]{0, 0, 0};
                    float[][] extraKeys = null;
                    float[][] extraConstants = null;
                    // This is the only case that passes 4100 rather than 4000 as the second
                    // argument.
                    result.add(EffectLib.Basic(FDuration, 4100, eStartEffects, isRandom,easing,0, 0,true,mStartPosX,mEndPosX,mStartPosY,mEndPosY,mStartAngle,mEndAngle,mStartScaleX,mEndScaleX,mStartScaleY,mEndScaleY, 1.0f, 1.0f, mCurveX, mRepeat, mDelay, mEase, extraKeys, extraConstants, null, mCurveZ));
                    break;
                }

                case 2:
                {
                    // This case has four phases, totalling 800+3200+600+400 = 5000 ms, so every
                    // per-phase array here must have four entries.
                    int[] FDuration = new int[]{ 800, 3200, 600, 400};
                    int[] eStartEffects = new int[]{2057, 2057, 2057, 2057};
                    boolean[] isRandom = new boolean[]{false,false,false,false};
                    int[] easing = new int[]{0, 0, 0,0};
                    // Each phase starts where the previous one ended. X goes 1.7 to 0, holds, then
                    // 0 to -0.8, then -0.8 to -1.2. Angle goes 180 to 0, holds, then 0 to -90,
                    // then -90 to -180.
                    float[] mStartPosX = new float[]{ 1.7f,0.f, 0.f, -0.8f};
                    float[] mEndPosX = new float[]{0.f, 0.f,  -0.8f, -1.20f};
                    float[] mStartPosY = new float[]{0.f, 0.f, 0.f, 0.0f};
                    // Only the last 400 ms phase moves vertically, dropping Y from 0 to -2.05
                    // while the rotation finishes.
                    float[] mEndPosY = new float[]{0.f, 0.f, 0.f, -2.05f};
                    float[] mStartAngle = new float[]{ 180.f,0.f,  0.f, -90.0f};
                    float[] mEndAngle = new float[]{0.f, 0.f,  -90.0f, -180.f};
                    float[] mStartScaleX = new float[]{1.f, 1.f, 1.f, 1.0f};
                    float[] mEndScaleX = new float[]{1.f, 1.f, 1.0f,1.0f};
                    // Y-scale starts at 0, so the first phase grows the frame from flat to full
                    // height while it swings in.
                    float[] mStartScaleY = new float[]{0f, 1.f, 1.f, 1.f};
                    float[] mEndScaleY = new float[]{1.f, 1.f, 1.f, 1.f};
                    float[][] mCurveX = null;
                    float[][] mCurveZ = null;
                    int[] mRepeat = new int[]{0, 0, 0, 0};
                    int[] mDelay = new int[]{0, 0, 0, 0};
                    int[] mEase = new int[]{6, 0, 6, 6};
                    float[][] extraKeys = null;
                    float[][] extraConstants = null;
                    result.add(EffectLib.Basic(FDuration, 4000, eStartEffects, isRandom,easing,0, 0,true,mStartPosX,mEndPosX,mStartPosY,mEndPosY,mStartAngle,mEndAngle,mStartScaleX,mEndScaleX,mStartScaleY,mEndScaleY, 1.0f, 1.0f, mCurveX, mRepeat, mDelay, mEase, extraKeys, extraConstants, null, mCurveZ));
                    break;
                }

                case 3:
                {
                    // The phases total 5000 ms. The angle turns 90 to 0 on entry, holds, and turns
                    // 0 to 90 on exit. X-scale stays 1.2 through entry and shrinks to 1.0 during
                    // the hold.
                    int[] FDuration = new int[]{ 1000, 3000, 1000};
                    int[] eStartEffects = new int[]{2001, 2001, 2001};
                    boolean[] isRandom = new boolean[]{false,false,false};
                    int[] easing = new int[]{0, 0, 0};
                    float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mStartPosY = new float[]{ 0f,0.f, 0.f};
                    float[] mEndPosY = new float[]{0.f, 0.f, 0.f};
                    float[] mStartAngle = new float[]{ 90.f,0.f, 0.f};
                    float[] mEndAngle = new float[]{0.f, 0.f, 90.f};
                    float[] mStartScaleX = new float[]{1.2f, 1.2f, 1.f};
                    float[] mEndScaleX = new float[]{1.2f, 1.f, 1.f};
                    float[] mStartScaleY = new float[]{1f, 1.f, 1.f};
                    float[] mEndScaleY = new float[]{1.f, 1.f, 1.f};
                    float[][] mCurveX = null;
                    float[][] mCurveZ = null;
                    int[] mRepeat = new int[]{0, 0, 0};
                    int[] mDelay = new int[]{0, 0, 0};
                    int[] mEase = new int[]{9, 0, 9};
                    // Rows one and three are both {1, -1, 0}, matching the ease value 9 used in
                    // those phases. The middle row is zero, matching its ease value 0.
                    float[][] extraKeys = new float[][]{{1f, -1f, 0f},
                            {.0f, .0f, 0f},
                            {1f, -1f, 0f}};
                    float[][] extraConstants = new float[][]{{1f, -1f, 0f},
                            {.0f, .0f, 0f},
                            {1f, -1f, 0f}};
                    result.add(EffectLib.Basic(FDuration, 4000, eStartEffects, isRandom,easing,0, 0,true,mStartPosX,mEndPosX,mStartPosY,mEndPosY,mStartAngle,mEndAngle,mStartScaleX,mEndScaleX,mStartScaleY,mEndScaleY, 1.0f, 1.0f, mCurveX, mRepeat, mDelay, mEase, extraKeys, extraConstants, null, mCurveZ));
                    break;
                }
                case 4:
                {
                    // The phases total 5000 ms. The entry turns the angle from -90 to 0 and the
                    // middle phase holds.
                    int[] FDuration = new int[]{ 1000, 3000, 1000};
                    int[] eStartEffects = new int[]{2001, 2001, 2001};
                    boolean[] isRandom = new boolean[]{false,false,false};
                    int[] easing = new int[]{0, 0, Easing.easeOutBounce};
                    float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mStartPosY = new float[]{ 0f,0.f, 0.f};
                    float[] mEndPosY = new float[]{0.f, 0.f, -2.5f};
                    float[] mStartAngle = new float[]{-90.f,0.f, 0.f};
                    float[] mEndAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mStartScaleX = new float[]{1.f, 1.f, 1.f};
                    float[] mEndScaleX = new float[]{1.f, 1.f, 1.f};
                    float[] mStartScaleY = new float[]{1f, 1.f, 1.f};
                    // In the exit phase Y-scale falls from 1 to 0 while Y moves to -2.5, using
                    // easeOutBounce as set in the easing table above.
                    float[] mEndScaleY = new float[]{1.f, 1.f, 0.f};
                    float[][] mCurveX = null;
                    float[][] mCurveZ = null;
                    int[] mRepeat = new int[]{0, 0, 0};
                    int[] mDelay = new int[]{0, 0, 0};
                    int[] mEase = new int[]{9, 0, 0};
                    // The first row is {-1, -1, 0}, where case 3 used {1, -1, 0}. The entry here
                    // rotates from -90 rather than 90.
                    float[][] extraKeys = new float[][]{{-1f, -1f, 0f},
                            {.0f, .0f, 0f},
                            {0f, .0f, 0f}};
                    float[][] extraConstants = new float[][]{{-1f, -1f, 0f},
                            {.0f, .0f, 0f},
                            {0f, .0f, 0f}};
                    result.add(EffectLib.Basic(FDuration, 4000, eStartEffects, isRandom,easing,0, 0,true,mStartPosX,mEndPosX,mStartPosY,mEndPosY,mStartAngle,mEndAngle,mStartScaleX,mEndScaleX,mStartScaleY,mEndScaleY, 1.0f, 1.0f, mCurveX, mRepeat, mDelay, mEase, extraKeys, extraConstants, null, mCurveZ));
                    break;
                }
            }

            return result;
        }

        // Opening: two slogans, a scaled intro frame and a warm light filter
        @Override
        public ArrayList<Effect> InitialSlogan() {
        // Both slogans are built first and added to the result only after the frame and filter
        // effects.
        ArrayList<Slogan> mSlogans = new ArrayList<Slogan>();

        Slogan SSlogan = new Slogan();
        // The two slogan phases total 1600+3500 = 5100 ms, the same as the 500+2000+2600 of the
        // intro frame and filter below.
        SSlogan.mDuration = new int[]{1600, 3500};
        SSlogan.mStartPosX = new float[]{.74f, .74f};
        SSlogan.mEndPosX = new float[]{.74f, .74f};
        SSlogan.mStartPosY = new float[]{-0.91f, -0.91f};
        SSlogan.mEndPosY = new float[]{-0.91f, -0.91f};
        SSlogan.mStartAngle = new float[]{0f, 0f};

        SSlogan.mEndAngle = new float[]{0f, 0f};
        SSlogan.mStartScale = new float[]{1.4f, 1.4f};
        SSlogan.mEndScale = new float[]{1.4f, 1.4f};
        // Alpha rises from 0 to 1 over the first 1600 ms, then holds at 1 for the 3500 ms phase.
        SSlogan.mStartAlpha = new float[]{0, 1f};
        SSlogan.mEndAlpha = new float[]{1f, 1f};
        SSlogan.mSType = new int[]{0, 0};
        SSlogan.mUtil = new int[]{0, 0};
        SSlogan.mRType = new int[]{0, 0};
        SSlogan.mSloganType = 6;


        mSlogans.add(SSlogan);

        Slogan SSlogan2 = new Slogan();
        SSlogan2.mDuration = new int[]{1600, 3500};
        // This slogan sits at X -0.63, on the other side from the first slogan's 0.74, at the same
        // Y of -0.91. Its scale is 0.8, against the first slogan's 1.4.
        SSlogan2.mStartPosX = new float[]{-0.63f, -0.63f,};
        SSlogan2.mEndPosX = new float[]{-0.63f, -0.63f};
        SSlogan2.mStartPosY = new float[]{-0.91f, -0.91f};
        SSlogan2.mEndPosY = new float[]{-0.91f, -0.91f};
        SSlogan2.mStartAngle = new float[]{0f, 0f};
        SSlogan2.mEndAngle = new float[]{0f, 0f};
        SSlogan2.mStartScale = new float[]{0.8f, 0.8f};
        SSlogan2.mEndScale = new float[]{0.8f, 0.8f};
        SSlogan2.mStartAlpha = new float[]{0, 1f};
        SSlogan2.mEndAlpha = new float[]{1f, 1f};
        // Unlike the first slogan, the type values differ between phases: 1 in the first and 7 in
        // the second.
        SSlogan2.mSType = new int[]{1, 7};
        SSlogan2.mUtil = new int[]{0, 0, 0};
        SSlogan2.mRType = new int[]{0, 0, 0};
        SSlogan2.mSloganType = 2;
        // All three colour components are 0xFF (255).
        SSlogan2.mStringColor = new int[]{0xFF, 0xFF, 0xFF};
        // Both phases use the stay animation for text and for line.
        SSlogan2.mTextAnimation = new int[]{SloganLoader.TextStay, SloganLoader.TextStay};
        SSlogan2.mLineAnimation = new int[]{SloganLoader.LineStay, SloganLoader.LineStay};
        mSlogans.add(SSlogan2);


        ArrayList<Effect> result = new ArrayList<Effect>();

        // The intro frame's phases total 5100 ms. X-scale goes 1.1 to 1.08 to 1.0, while Y-scale
        // opens from 0 to 0.8 in the first 500 ms and then holds.
        int[] FDuration = new int[]{ 500, 2000, 2600};
        int[] eStartEffects = new int[]{2001, 2001, 2001};
        boolean[] isRandom = new boolean[]{false,false,false};
        int[] easing = new int[]{0, 0, 0};
        float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
        float[] mEndPosX = new float[]{0.f, 0.f, 0.f};
        float[] mStartPosY = new float[]{ 0f,0.f, 0.f};
        float[] mEndPosY = new float[]{0.f, 0.f, 0.f};
        float[] mStartAngle = new float[]{0.f, 0.f, 0.f};
        float[] mEndAngle = new float[]{0.f, 0.f, 0.f};
        float[] mStartScaleX = new float[]{1.1f, 1.08f, 1.f};
        float[] mEndScaleX = new float[]{1.08f, 1.f, 1.f};
        float[] mStartScaleY = new float[]{0f, 0.8f, 0.8f,};
        float[] mEndScaleY = new float[]{0.8f, 0.8f, 0.8f};
        float[][] mCurveX = null;
        // mCurveY is declared only for the Filter call; the Basic call above passes mCurveX and
        // mCurveZ.
        float[][] mCurveY = null;
        float[][] mCurveZ = null;
        int[] mRepeat = new int[]{0,0,0,};
        int[] mDelay = new int[]{0,0,0};
        int[] mEase = new int[]{0, 0, 0};
        float[][] extraKeys = null;
        float[][] extraConstants = null;
        // The second argument is 0 here, where every slide effect in getSlideEffect passes 4000 or
        // 4100.
        result.add(EffectLib.Basic(FDuration, 0, eStartEffects, isRandom, easing, 0, 0, true, mStartPosX, mEndPosX, mStartPosY, mEndPosY, mStartAngle, mEndAngle, mStartScaleX, mEndScaleX, mStartScaleY, mEndScaleY, 1.0f, 1.0f, mCurveX, mRepeat, mDelay, mEase, extraKeys, extraConstants, null, mCurveZ));


        // These durations repeat the frame's 500/2000/2600, so the filter's phase boundaries fall
        // at the same moments as the frame's.
        int[] mFDuration = new int[]{ 500, 2000, 2600};
        int[] mFStartEffects = new int[]{2060, 2060, 2060};
        int[] mFEasing = new int[]{0, 0, 0};
        float[] mFStartPosX = new float[]{0.f, 0.f, 0.f};
        float[] mFEndPosX = new float[]{0.f, 0.f, 0.f};
        float[] mFStartPosY = new float[]{ 0f,0.f, 0.f};
        float[] mFEndPosY = new float[]{0.f, 0.f, 0.f};
        float[] mFStartAngle = new float[]{0.f, 0.f, 0.f};
        float[] mFEndAngle = new float[]{0.f, 0.f, 0.f};
        float[] mFStartScaleX = new float[]{1.f, 1.f, 1.f};
        float[] mFEndScaleX = new float[]{1.f, 1.f, 1.f};
        // The filter's Y-scale opens from 0 to 0.4 in the first phase, half the frame's 0.8, and
        // stays there.
        float[] mFStartScaleY = new float[]{0f, 0.4f, 0.4f,};
        float[] mFEndScaleY = new float[]{0.4f, 0.4f, 0.4f};
        int[] mFRepeat = new int[]{0,0,0,};
        int[] mFDelay = new int[]{0,0,0};
        // The same colour is given for every phase, so the filter colour does not change between
        // phases.
        float[][] lightColor = new float[][]{{1f, .7098f, 0.1411f},
                {1f, .7098f, 0.1411f},
                {1f, .7098f, 0.1411f}};
        // The null mCurveX is reused here alongside mCurveY; the final argument is false.
        result.add(EffectLib.Filter(mFDuration, 0, mFStartEffects, mFEasing, mFStartPosX, mFEndPosX, mFStartPosY, mFEndPosY, mFStartAngle, mFEndAngle, mFStartScaleX, mFEndScaleX, mFStartScaleY, mFEndScaleY, mFRepeat, mFDelay, mCurveX, mCurveY, lightColor, false));
        // The result order is the frame effect, then the filter, then the slogan passed 0, then
        // the slogan passed 5000.
        result.add(EffectLib.Slogan(0, mSlogans.get(0)));

        // The second slogan is passed 5000, whereas its own phases last 5100 ms in total.
        result.add(EffectLib.Slogan(5000, mSlogans.get(1)));
        return result;
        }
}
