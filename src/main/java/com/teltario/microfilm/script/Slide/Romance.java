/*
 * Defines a slide show theme with its id, name, music id, thumbnail and speed settings, and builds
 * its two effects on request. Both effects keep the photo centred and unrotated and change only
 * its scale over three phases of 1000, 3000 and 1000 ms. Index 0 zooms in step by step, and index
 * 1 zooms back out through the same values in reverse.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.util.Easing;

import java.util.ArrayList;

/**
 * Slide show whose two effects alternate: a soft fade in with a slow zoom, and a cross fade to the next photo. Each effect lasts 5000 ms and the next begins
 * after 4000 ms, so neighbouring photos overlap for a second.
 */
public class Romance extends SlideShow {
    /**
     * Returned by getSlideId to identify this theme; it is one less than the Lyric theme's id.
     */
    private long mSlideId = 615110001L;

    public Romance(Activity activity) {
        super(activity);
        // Logo and speed settings are kept in fields inherited from SlideShow; the speeds are
        // minimum, normal and maximum.
        mLogoSet = 2;
        mLogoColor = 2;
        mMinSpeedTime = 3;
        mNormalSpeedTime = 5;
        mMaxSpeedTime = 7;
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.romance_thumbnail;
    }

    @Override
    public String getSlideName(boolean isEN) {
        return isEN ? getENString(R.string.romance_str) : mActivity.getString(R.string.romance_str);
    }

    @Override
    public int getSlideEffectCount() {
        return 2;
    }

    @Override
    public long getSlideId() {
        return mSlideId;
    }

    @Override
    public int getMusicId() {
        return 12;
    }

    @Override
    public ArrayList<Effect> getSlideEffect(int index) {
        ArrayList<Effect> result = new ArrayList<Effect>();
        // Indexes other than 0 and 1 fall to the default branch and return an empty list.
        switch (index) {
                case 0:
                {
                    int[] FDuration = new int[]{1000, 3000, 1000};
                    float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mStartPosY = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosY = new float[]{0.f, 0.f, 0.f};
                    // Each phase starts where the last one ended, so the zoom never jumps: 1.0 to
                    // 1.05, 1.05 to 1.15, then 1.15 to 1.2.
                    float[] mStartScaleX = new float[]{1.f, 1.05f, 1.15f};
                    float[] mEndScaleX = new float[]{1.05f, 1.15f, 1.2f};
                    int[] eStartEffects = new int[]{2001, 2001, 2001};
                    boolean[] isRandom = new boolean[]{false, false, false};
                    // Ease out cubic for the first phase, 0 for the middle one, ease in-out cubic
                    // for the last.
                    int[] easing = new int[]{Easing.easeOutCubic, 0, Easing.easeInOutCubic};
                    float[] mStartAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mEndAngle = new float[]{0.f, 0.f, 0.f};
                    // Y scale shares the X arrays, so the photo scales evenly on both axes and
                    // keeps its aspect.
                    float[] mStartScaleY = mStartScaleX;
                    float[] mEndScaleY = mEndScaleX;
                    int[] mRepeat = new int[]{0, 0, 0};
                    int[] mDelay = new int[]{0, 0, 0};
                    int[] mEase = new int[]{0, 0, 0};
                    // Same call shape as the other effect; only the scale arrays differ between
                    // the two.
                    result.add(EffectLib.Basic(FDuration, 4000, eStartEffects, isRandom, easing, 0, 0, true, mStartPosX, mEndPosX, mStartPosY, mEndPosY, mStartAngle, mEndAngle, mStartScaleX, mEndScaleX, mStartScaleY, mEndScaleY, 1.0f, 1.0f, null, mRepeat, mDelay, mEase, null, null, null, null));
                    break;
                }
                case 1:
                {
                    int[] FDuration = new int[]{1000, 3000, 1000};
                    float[] mStartPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosX = new float[]{0.f, 0.f, 0.f};
                    float[] mStartPosY = new float[]{0.f, 0.f, 0.f};
                    float[] mEndPosY = new float[]{0.f, 0.f, 0.f};
                    // The exact reverse of effect 0: starting at 1.2, the photo shrinks through
                    // 1.15 and 1.05 back to 1.0, again with no jump between phases.
                    float[] mStartScaleX = new float[]{1.2f, 1.15f, 1.05f};
                    float[] mEndScaleX = new float[]{1.15f, 1.05f, 1.f};
                    int[] eStartEffects = new int[]{2001, 2001, 2001};
                    boolean[] isRandom = new boolean[]{false, false, false};
                    int[] easing = new int[]{Easing.easeOutCubic, 0, Easing.easeInOutCubic};
                    float[] mStartAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mEndAngle = new float[]{0.f, 0.f, 0.f};
                    float[] mStartScaleY = mStartScaleX;
                    float[] mEndScaleY = mEndScaleX;
                    int[] mRepeat = new int[]{0, 0, 0};
                    int[] mDelay = new int[]{0, 0, 0};
                    int[] mEase = new int[]{0, 0, 0};
                    result.add(EffectLib.Basic(FDuration, 4000, eStartEffects, isRandom, easing, 0, 0, true, mStartPosX, mEndPosX, mStartPosY, mEndPosY, mStartAngle, mEndAngle, mStartScaleX, mEndScaleX, mStartScaleY, mEndScaleY, 1.0f, 1.0f, null, mRepeat, mDelay, mEase, null, null, null, null));
                    break;
                }
            default:
                break;
        }
        return result;
    }
}
