/*
 * Static factories that each turn per-step animation data into a `BasicEffect`, either from
 * parallel arrays or from a `Slogan`, `SubTitle`, `Sticker` or `Border` object. Every method loops
 * over the duration array and builds one `TransControl` per step, reading index i from each
 * parallel array. It wraps that list in a `BasicEffect`, then sets sleep, a numeric effect type
 * and flags. Last it stores a `SparseArray` of integer slots through `setEffectInfo`, where slot 0
 * holds a kind code and slot 2 the sleep value. The arrays passed in are put into that map as they
 * are, not cloned here.
 */
package com.teltario.microfilm.script.effects;

import android.util.SparseArray;

import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;

import java.util.ArrayList;

/**
 * Provide all metadata for effects
 */
public class EffectLib {

    /**
     * Builds an effect of type 1 whose info map has kind code 0 in slot 0. Every per-step array
     * must have at least `aDuration.length` entries, or the loop throws
     * `ArrayIndexOutOfBoundsException`. `specialType` picks a word card from `wc`: for example, 2
     * gives `wc.get(2)`, while -1 or lower gives a null literal and `wc` is never read.
     */
    public static Effect String(int[] aDuration, int Sleep, int[] types,
                                int specialType, ArrayList<WordCard> wc, boolean[] transition, int[] utility,
                                int convertType, int convertValue,
                                float[] fsx, float[] fex, float[] fsy, float[] fey,
                                float[] angelSart, float[] angelEnd, float[] ssx, float[] sex,
                                float[] sia, float[] siaEnd,
                                float textureRatioX, float textureRatioY, int[] sType, boolean isInfoString,
                                boolean isSpecial, int[] rType, float[][] rStartAxis, float[][] rEndAxis,
                                boolean[] needShowBackGround, float[][] backGroundColor) {
        // One `TransControl` per duration entry. An empty duration array yields an empty list and
        // stores 0 in slot 33.
        ArrayList<TransControl> a = new ArrayList<TransControl>();
        for (int i = 0; i < aDuration.length; i++) {
            // `ssx`/`sex` go where the `Slogan` factory passes its scale pair, `sia`/`siaEnd`
            // where it passes alpha, `fsx`..`fey` where it passes position, and
            // `angelSart`/`angelEnd` where it passes angle.
            TransControl b = new TransControl(aDuration[i], types[i], ssx[i],
                    sex[i], sia[i], siaEnd[i], fsx[i], fex[i], fsy[i], fey[i],
                    angelSart[i], angelEnd[i], sType[i], utility[i], rType[i]);
            // Either a null outer array or a null entry skips the colour for that step, so the
            // `TransControl` keeps its own default.
            if (null != backGroundColor && null != backGroundColor[i]) {
                b.setBackGroundColor(backGroundColor[i]);
            }

            // The setter is only ever called with true, so a false entry and a null array both
            // leave the default.
            if(null != needShowBackGround && needShowBackGround[i]) {
                b.setShowBackGround(needShowBackGround[i]);
            }

            // Unlike the colour arrays, `transition` is read without a null check. It must
            // therefore be non-null whenever there is at least one step, and only true entries
            // reach the setter.
            if (transition[i]) {
                b.setTransition(transition[i]);
            }
            // A null `rStartAxis` skips the rotate axis even if `rEndAxis` is given. A null
            // `rEndAxis` passes null as the end axis.
            if (rStartAxis != null) {
                if (rEndAxis != null) {
                    b.setRotateAxis(rStartAxis[i], rEndAxis[i]);
                } else {
                    b.setRotateAxis(rStartAxis[i], null);
                }
            }
            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(Sleep);
        // Any `specialType` of 0 or more must be a valid index into a non-null `wc`, or `get`
        // throws.
        if (specialType > -1) {
            effect.setLiteral(wc.get(specialType));
        } else {
            effect.setLiteral(null);
        }
        effect.setTextureRatio(textureRatioX, textureRatioY);
        // Marks the effect as having no item, as `Filter`, `Slogan`, `SubTitle`, `Sticker`,
        // `Border` and `Grounding` also do. `Basic` does not.
        effect.setIsNoItem(true);
        effect.setEffectType(1);
        // Only true is passed on, so false leaves whatever default `BasicEffect` has.
        if (isSpecial) {
            effect.setIsSpecial(isSpecial);
        }

        // Slot numbers are shared across the factories in this class, so a given slot holds the
        // same parameter in each. Slot 0 is the only one whose value differs by builder: 0 here, 1
        // `Basic`, 2 `Filter`, 3 `Slogan`, 4 `Grounding`, 5 `SubTitle`, 6 `Sticker`, 7 `Border`.
        SparseArray<Object> effectParam = new SparseArray<Object>();
        effectParam.put(0, 0);
        effectParam.put(1, aDuration);
        effectParam.put(2, Sleep);
        effectParam.put(4, types);
        effectParam.put(5, specialType);
        effectParam.put(6, transition);
        effectParam.put(7, needShowBackGround);
        effectParam.put(8, utility);
        effectParam.put(9, convertType);
        effectParam.put(10, convertValue);
        effectParam.put(12, fsx);
        effectParam.put(13, fex);
        effectParam.put(14, fsy);
        effectParam.put(15, fey);
        effectParam.put(22, angelSart);
        effectParam.put(23, angelEnd);
        effectParam.put(18, ssx);
        effectParam.put(19, sex);
        effectParam.put(20, sia);
        effectParam.put(21, siaEnd);
        effectParam.put(24, textureRatioX);
        effectParam.put(25, textureRatioY);
        effectParam.put(26, sType);
        effectParam.put(30, isInfoString);
        effectParam.put(32, backGroundColor);
        effectParam.put(34, isSpecial);
        effectParam.put(33, aDuration.length);  //num of effect item
        effectParam.put(27, rType);
        effectParam.put(35, rStartAxis);
        effectParam.put(36, rEndAxis);

        // The map is fully filled before it is handed over. Later `put` calls on `effectParam`
        // would still change what the effect holds.
        effect.setEffectInfo(effectParam);

        effect.setIsInfoString(isInfoString);
        // Convert info is applied only for a positive `convertType`. Slots 9 and 10 still record
        // the values when it is 0 or negative.
        if (convertType > 0) {
            effect.setConvertInfo(convertType, convertValue);
        }

        return effect;
    }

    /**
     * Builds an effect of type 2 with kind code 1. It adds per-step run positions, bound types and
     * an in/out flag, and it sets neither a literal nor the no-item flag. The same array-length
     * rule as in `String` holds.
     */
    public static Effect Basic(int[] aDuration, int Sleep, int[] types, boolean[] transition,
                               int[] utility, int convertType, int convertValue, boolean isIn,
                               float[] fsx, float[] fex, float[] fsy, float[] fey,
                               float[] angelSart, float[] angelEnd, float[] ssx, float[] sex, float[] sia, float[] siaEnd,
                               float textureRatioX, float textureRatioY, float[][] runpos, int[] sType,
                               int[] boundType, int[] rType, float[][] rStartAxis, float[][] rEndAxis, boolean[] needShowBackGround,
                               float[][] backGroundColor) {
        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < aDuration.length; i++) {
            TransControl b = new TransControl(aDuration[i], types[i], ssx[i], sex[i],
                    sia[i], siaEnd[i], fsx[i], fex[i], fsy[i],
                    fey[i], angelSart[i], angelEnd[i], sType[i],
                    utility[i], rType[i]);

            // A run position needs at least two values. For example, `runpos[i] = {0.5f, 0.2f}`
            // calls `setRunPos(0.5f, 0.2f)`, while a null or one-element entry is skipped and any
            // extra values are ignored.
            if (runpos != null && runpos[i] != null && runpos[i].length >= 2) {
                b.setRunPos(runpos[i][0], runpos[i][1]);
            }

            if (null != backGroundColor && null != backGroundColor[i]) {
                b.setBackGroundColor(backGroundColor[i]);
            }

            if(null != needShowBackGround && needShowBackGround[i]) {
                b.setShowBackGround(needShowBackGround[i]);
            }

            // `transition` and `boundType` are both read without null checks, so callers must
            // supply them for every step.
            if (transition[i]) {
                b.setTransition(transition[i]);
            }
            // A bound type of 0 leaves the `TransControl` default in place.
            if (boundType[i] != 0) {
                b.setBoundType(boundType[i]);
            }
            if (rStartAxis != null) {
                if (rEndAxis != null) {
                    b.setRotateAxis(rStartAxis[i], rEndAxis[i]);
                } else {
                    b.setRotateAxis(rStartAxis[i], null);
                }
            }
            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(Sleep);

        effect.setTextureRatio(textureRatioX, textureRatioY);
        effect.setEffectType(2);
        // set up param
        SparseArray<Object> effectParam = new SparseArray<Object>();
        // Kind code 1, plus slots 11 (`isIn`), 16 (`runpos`) and 29 (`boundType`), which no other
        // builder in this class fills.
        effectParam.put(0, 1);
        effectParam.put(1, aDuration);
        effectParam.put(2, Sleep);
        effectParam.put(4, types);
        effectParam.put(6, transition);
        effectParam.put(7, needShowBackGround);
        effectParam.put(8, utility);
        effectParam.put(9, convertType);
        effectParam.put(10, convertValue);
        effectParam.put(11, isIn);
        effectParam.put(12, fsx);
        effectParam.put(13, fex);
        effectParam.put(14, fsy);
        effectParam.put(15, fey);
        effectParam.put(22, angelSart);
        effectParam.put(23, angelEnd);
        effectParam.put(18, ssx);
        effectParam.put(19, sex);
        effectParam.put(20, sia);
        effectParam.put(21, siaEnd);

        effectParam.put(24, textureRatioX);
        effectParam.put(25, textureRatioY);
        effectParam.put(16, runpos);
        effectParam.put(26, sType);
        effectParam.put(29, boundType);
        effectParam.put(32, backGroundColor);
        effectParam.put(33, aDuration.length);  //num of effect item
        effectParam.put(27, rType);
        effectParam.put(35, rStartAxis);
        effectParam.put(36, rEndAxis);

        effect.setEffectInfo(effectParam);


        // Only false is passed on, so an effect built with `isIn` true keeps the `BasicEffect`
        // default.
        if (false == isIn) {
            effect.setIsInCount(isIn);
        }
        if (convertType > 0) {
            effect.setConvertInfo(convertType, convertValue);
        }

        return effect;
    }

    /**
     * Builds an effect of type 3 with kind code 2. It has no transition, background-visibility,
     * texture-ratio or convert settings.
     */
    public static Effect Filter(int[] aDuration, int Sleep, int[] types, int[] utility,
            float[] fsx, float[] fex, float[] fsy, float[] fey,
            float[] angelSart, float[] angelEnd, float[] ssx, float[] sex, float[] sia, float[] siaEnd,
            int[] sType, int[] rType, float[][] rStartAxis, float[][] rEndAxis,
            float[][] backGroundColor, boolean isSpecial) {

        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < aDuration.length; i++) {
            TransControl b = new TransControl(aDuration[i], types[i], ssx[i], sex[i],
                    sia[i], siaEnd[i], fsx[i], fex[i], fsy[i],
                    fey[i], angelSart[i], angelEnd[i], sType[i],
                    utility[i], rType[i]);
            // The outer `backGroundColor` array is dereferenced without a null check here. It must
            // be non-null and at least as long as `aDuration`, although single entries may be
            // null.
            if (null != backGroundColor[i]) {
                b.setBackGroundColor(backGroundColor[i]);
            }
            if (rStartAxis != null) {
                if (rEndAxis != null) {
                    b.setRotateAxis(rStartAxis[i], rEndAxis[i]);
                } else {
                    b.setRotateAxis(rStartAxis[i], null);
                }
            }

            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(Sleep);
        effect.setIsNoItem(true);

        effect.setEffectType(3);
        // As in `String`, only a true `isSpecial` reaches the setter.
        if (isSpecial) {
            effect.setIsSpecial(isSpecial);
        }

        SparseArray<Object> effectParam = new SparseArray<Object>();
        effectParam.put(0, 2);
        effectParam.put(1, aDuration);
        effectParam.put(2, Sleep);
        effectParam.put(4, types);
        effectParam.put(8, utility);
        effectParam.put(12, fsx);
        effectParam.put(13, fex);
        effectParam.put(14, fsy);
        effectParam.put(15, fey);
        effectParam.put(22, angelSart);
        effectParam.put(23, angelEnd);
        effectParam.put(18, ssx);
        effectParam.put(19, sex);
        effectParam.put(20, sia);
        effectParam.put(21, siaEnd);
        // Background colours go to slot 31 here, whereas `String`, `Basic` and `Grounding` store
        // them in slot 32.
        effectParam.put(31, backGroundColor);
        effectParam.put(26, sType);
        effectParam.put(34, isSpecial);
        effectParam.put(33, aDuration.length);  //num of effect item
        effectParam.put(27, rType);
        effectParam.put(35, rStartAxis);
        effectParam.put(36, rEndAxis);

        effect.setEffectInfo(effectParam);

        return effect;
    }

    /**
     * Builds an effect of type 4 with kind code 3 from a `Slogan`'s own per-step arrays. The step
     * count comes from `s.mDuration`, and every other array read by index must be at least that
     * long.
     */
    public static Effect Slogan(int Sleep, Slogan s) {

        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < s.mDuration.length; i++) {
            // Every step uses the fixed type 2075 in place of a caller-supplied type array.
            TransControl b = new TransControl(s.mDuration[i], 2075, s.mStartScale[i],
                    s.mEndScale[i], s.mStartAlpha[i], s.mEndAlpha[i], s.mStartPosX[i], s.mEndPosX[i], s.mStartPosY[i],
                    s.mEndPosY[i], s.mStartAngle[i], s.mEndAngle[i], s.mSType[i],
                    s.mUtil[i], s.mRType[i]);
            if (s.mStartRAXIS != null) {
                if (s.mEndRAXIS != null) {
                    b.setRotateAxis(s.mStartRAXIS[i], s.mEndRAXIS[i]);
                } else {
                    b.setRotateAxis(s.mStartRAXIS[i], null);
                }
            }
            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(Sleep);

        effect.setIsNoItem(true);
        // The `Slogan` itself is handed to the effect. The info map holds only the kind code and
        // sleep, not the per-step arrays that the array-based builders record.
        effect.setSlogan(s);
        effect.setEffectType(4);

        SparseArray<Object> effectParam = new SparseArray<Object>();

        effectParam.put(0, 3);
        effectParam.put(2, Sleep);

        effect.setEffectInfo(effectParam);

        return effect;
    }

    /**
     * Builds an effect of type 8 with kind code 5 from a `SubTitle`. Every step uses the fixed
     * type 2072.
     */
    public static Effect SubTitle(int sleep, SubTitle s) {
        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < s.mDuration.length; i++) {
            TransControl b = new TransControl(s.mDuration[i], 2072, s.mStartScale[i],
                    s.mEndScale[i], s.mStartAlpha[i], s.mEndAlpha[i], s.mStartPosX[i], s.mEndPosX[i], s.mStartPosY[i],
                    s.mEndPosY[i], s.mStartAngle[i], s.mEndAngle[i], s.mSType[i],
                    s.mUtil[i], s.mRType[i]);

            // `mTrans` is optional: a null array skips transitions for all steps.
            if (null != s.mTrans && s.mTrans[i]) {
                b.setTransition(s.mTrans[i]);
            }
            if (s.mStartRAXIS != null) {
                if (s.mEndRAXIS != null) {
                    b.setRotateAxis(s.mStartRAXIS[i], s.mEndRAXIS[i]);
                } else {
                    b.setRotateAxis(s.mStartRAXIS[i], null);
                }
            }
            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(sleep);

        effect.setIsNoItem(true);
        // `mIsSpecial` is passed on whether true or false, unlike `String` and `Filter`, which
        // call the setter only for true.
        effect.setIsSpecial(s.mIsSpecial);
        // The `SubTitle` goes through the same literal setter that `String` uses for a `WordCard`.
        effect.setLiteral(s);
        effect.setEffectType(8);

        SparseArray<Object> effectParam = new SparseArray<Object>();

        effectParam.put(0, 5);
        effectParam.put(2, sleep);

        effect.setEffectInfo(effectParam);

        return effect;
    }

    /**
     * Builds an effect of type 5 with kind code 6 from a `Sticker`, using the fixed step type
     * 2068. It has transition handling in neither direction and sets no background colour.
     */
    public static Effect Sticker(int sleep, Sticker s) {
        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < s.mDuration.length; i++) {
            TransControl b = new TransControl(s.mDuration[i], 2068, s.mStartScale[i],
                    s.mEndScale[i], s.mStartAlpha[i], s.mEndAlpha[i], s.mStartPosX[i], s.mEndPosX[i], s.mStartPosY[i],
                    s.mEndPosY[i], s.mStartAngle[i], s.mEndAngle[i], s.mSType[i],
                    s.mUtil[i], s.mRType[i]);

            if (s.mStartRAXIS != null) {
                if (s.mEndRAXIS != null) {
                    b.setRotateAxis(s.mStartRAXIS[i], s.mEndRAXIS[i]);
                } else {
                    b.setRotateAxis(s.mStartRAXIS[i], null);
                }
            }
            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(sleep);
        effect.setIsNoItem(true);
        effect.setIsSpecial(s.mIsSpecial);
        effect.setSticker(s);
        effect.setEffectType(5);

        SparseArray<Object> effectParam = new SparseArray<Object>();

        effectParam.put(0, 6);
        effectParam.put(2, sleep);

        effect.setEffectInfo(effectParam);

        return effect;
    }

    /**
     * Builds an effect of type 6 with kind code 7 from a `Border`, using the fixed step type 2069.
     * The effect is always marked special.
     */
    public static Effect Border(int sleep, Border b) {
        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < b.mDuration.length; i++) {

            // Scale falls back to 1.0 at both ends when the border has no start-scale array. If
            // `mStartScale` is present, `mEndScale` is read too and must be present as well.
            float start = 1.0f;
            float end = 1.0f;

            if (null != b.mStartScale) {
                start = b.mStartScale[i];
                end = b.mEndScale[i];
            }

            // Position and angle are fixed at 0, and the last three arguments (the slots other
            // builders fill from `sType`, `utility` and `rType`) are 0. Borders get no rotate
            // axis.
            TransControl c = new TransControl(b.mDuration[i], 2069, start,
                    end, b.mStartAlpha[i], b.mEndAlpha[i], 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 0, 0, 0);
            a.add(c);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setIsSpecial(true);

        effect.setSleep(sleep);
        effect.setIsNoItem(true);
        effect.setBorder(b);
        effect.setEffectType(6);

        SparseArray<Object> effectParam = new SparseArray<Object>();

        effectParam.put(0, 7);
        effectParam.put(2, sleep);

        effect.setEffectInfo(effectParam);

        return effect;
    }

    /**
     * Builds an effect of type 7 with kind code 4, always special and with no item. The fixed step
     * type is 2071, and the per-step `sType` is 0. In this signature the scale and alpha arrays
     * come before the angle arrays, an order unlike the other array-based builders, so callers
     * must match it exactly.
     */
    public static Effect Grounding(int[] aDuration, int Sleep, boolean useBlendMode, int[] utility,
            float[] fsx, float[] fex, float[] fsy, float[] fey,
            float[] ssx, float[] sex, float[] sia, float[] siaEnd,
            float[] angelSart, float[] angelEnd,
            float textureRatioX, float textureRatioY,
            int[] rType, float[][] rStartAxis, float[][] rEndAxis, float[][] backGroundColor) {
        ArrayList<TransControl> a = new ArrayList<TransControl>();

        for (int i = 0; i < aDuration.length; i++) {
            TransControl b = new TransControl(aDuration[i], 2071,
                    ssx[i], sex[i], sia[i], siaEnd[i], fsx[i], fex[i], fsy[i],
                    fey[i], angelSart[i], angelEnd[i], 0, utility[i], rType[i]);

            // As in `String` and `Basic`, both a null outer array and a null entry skip the
            // colour.
            if (null != backGroundColor && null != backGroundColor[i]) {
                b.setBackGroundColor(backGroundColor[i]);
            }

            if (rStartAxis != null) {
                if (rEndAxis != null) {
                    b.setRotateAxis(rStartAxis[i], rEndAxis[i]);
                } else {
                    b.setRotateAxis(rStartAxis[i], null);
                }
            }

            a.add(b);
        }

        BasicEffect effect = new BasicEffect(a);

        effect.setSleep(Sleep);
        effect.setTextureRatio(textureRatioX, textureRatioY);
        effect.setEffectType(7);
        effect.setIsNoItem(true);
        effect.setIsSpecial(true);

        // The blend-mode flag is set on the effect and also recorded in slot 37, which only this
        // builder uses.
        effect.setIsUseBlendMode(useBlendMode);

        SparseArray<Object> effectParam = new SparseArray<Object>();
        effectParam.put(0, 4);

        effectParam.put(1, aDuration);
        effectParam.put(2, Sleep);
        effectParam.put(8, utility);
        effectParam.put(12, fsx);
        effectParam.put(13, fex);
        effectParam.put(14, fsy);
        effectParam.put(15, fey);
        effectParam.put(18, ssx);
        effectParam.put(19, sex);
        effectParam.put(20, sia);
        effectParam.put(21, siaEnd);
        effectParam.put(22, angelSart);
        effectParam.put(23, angelEnd);
        effectParam.put(24, textureRatioX);
        effectParam.put(25, textureRatioY);

        effectParam.put(27, rType);
        effectParam.put(35, rStartAxis);
        effectParam.put(36, rEndAxis);

        effectParam.put(32, backGroundColor);
        effectParam.put(33, aDuration.length);  //num of effect item
        effectParam.put(37, useBlendMode);

        effect.setEffectInfo(effectParam);

        return effect;
    }
}
