/*
 * Defines one slide-show theme by filling in the values its base class asks for: the theme's id,
 * name, music number, speed times and thumbnail, plus a fixed set of effect timelines.
 * `getSlideEffectCount` reports how many effect choices exist, and `getSlideEffect` builds the one
 * chosen by index. Each choice is a three-segment animation described by parallel arrays and
 * passed to `EffectLib.Basic`. `InitialSlogan` builds the opening sequence: a background effect, a
 * tinted filter and two text slogans, all returned as one `Effect` list in the order they were
 * added.
 */
package com.teltario.microfilm.script.Slide;

import com.teltario.microfilm.R;
import android.app.Activity;

import com.teltario.microfilm.draw.SloganLoader;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;

import java.util.ArrayList;

/**
 * Every setting is either set in the constructor or hard-coded in an override, so the class holds
 * no state that changes after it is built.
 */
public class Graceful extends SlideShow {
	/**
	 * Fixed id returned unchanged by `getSlideId`; nothing in this class reassigns it.
	 */
	private long mSlideId = 615110005L;
    public Graceful(Activity activity) {
        super(activity);
        
        // Logo set and logo colour choices passed as plain numbers to fields in `SlideShow`.
        mLogoSet = 2;
        mLogoColor = 2;
        
        // The three speed times rise from min to normal to max (3, 5, 7), so a maintainer editing
        // one should keep that order.
        mMinSpeedTime = 3;
        mNormalSpeedTime = 5;
        mMaxSpeedTime = 7;
        
        
        // `IsResources` is set to true together with a drawable id, so the thumbnail comes from a
        // packaged resource and not from some other source.
        mThemeIcon.IsResources = true;
		mThemeIcon.ThumbNailResources = R.drawable.graceful_thumbnail;
    }
    
   
    /**
     * Returns the constant from `mSlideId`, so changing the id means editing that field, not this
     * method.
     */
    @Override
	public long getSlideId() {
		return mSlideId;
	}
    
    /**
     * Both branches look up the same string resource. English goes through the base-class helper
     * `getENString`, and any other language uses `Activity.getString`, which resolves the string
     * for the device's current locale.
     */
    @Override
	public String getSlideName(boolean isEnglish) {
    	if(isEnglish)
    		return getENString(R.string.graceful_str);
    	else
    		return mActivity.getString(R.string.graceful_str);
	}


	/**
	 * Music is picked by a fixed number, not by a resource id.
	 */
	@Override
	public int getMusicId() {
		return 4;
	}

	/**
	 * Must equal the number of cases in `getSlideEffect` (0 through 5). If a case is added without
	 * raising this count, that case is never offered.
	 */
	@Override
	public int getSlideEffectCount() {
		return 6;
	}

	/**
	 * Builds a fresh list on each call, holding one `Basic` effect for a valid id. Each case fills
	 * the same set of three-element arrays, one entry per segment, and hands them to
	 * `EffectLib.Basic` in a fixed argument order.
	 */
	@Override
	public ArrayList<Effect> getSlideEffect(int EffectID) {
       ArrayList<Effect> Efx = new ArrayList<Effect>();
       
       // There is no default branch, so an id outside 0 to 5 returns an empty list instead of
       // throwing.
       switch(EffectID){
        // The segments join without jumps: Y goes -1→0, 0→0.2, 0.2→0.4; scale goes 0.2→1, 1→1.2,
        // 1.2→1.4; alpha fades in from 0, holds at 1, then drops to 0.6. Each segment's end value
        // is the next one's start.
        case 0: {
			        // Segment lengths add up to 1000 + 3000 + 1000 = 5000 for this case.
			        int[] TStart = new int[] { 1000, 3000, 1000 };
			        int[] efx = new int[] { 2001, 2001, 2001 };
			        boolean[] RandomEfx = new boolean[] { false, false, false };
			        int[] Util = new int[] { 0, 0, 0, };
			        int EfxIntensity = 0;
			        int SegIntensity = 0;
			        float[] StartX = new float[] { 0, 0, 0 };
			        float[] EndX = new float[] { 0, 0, 0 };
			        float[] StartY = new float[] { -1f, 0f, 0.2f };
			        float[] EndY = new float[] { 0, 0.2f, 0.4f };
			        float[] StartAngle = new float[] { 0, 0, 0 };
			        float[] EndAngle = new float[] { 0, 0, 0 };
			        float[] StartScale = new float[] { 0.2f, 1f, 1.2f };
			        float[] EndScale = new float[] { 1f, 1.2f, 1.4f };
			        float[] StartAlpha = new float[] { 0, 1, 1, };
			        float[] EndAlpha = new float[] { 1, 1f, .6f };
			        float Saturation = 1;
			        float Brightness = 1;
			        float[][] FilgrainScale = null;
			        int[] Frag = new int[] { 0, 0, 0 };
			        int[] FilgrainType = new int[] { 0, 0, 0 };
			        // Unlike the other cases, this one uses different `Vtex` values per segment
			        // (6, 0, 6). It also passes zero-filled `Tintcolor` and `Texspeed` arrays
			        // where the others pass null.
			        int[] Vtex = new int[] { 6, 0, 6 };
			        float[][] VerBound = null;
			        float[][] Tintcolor = new float[][] {
			                new float[] { 0, 0, 0 },
			                new float[] { 0, 0, 0 },
			                new float[] { 0, 0, 0 }, };
			        float[][] Texspeed = new float[][] {
			                new float[] { 0, 0, 0 },
			                new float[] { 0, 0, 0 },
			                new float[] { 0, 0, 0 }, };
			        // This case passes 3600 as the second argument, while cases 1 to 5 pass 4000.
			        Efx.add(EffectLib.Basic(TStart, 3600, efx, RandomEfx, Util,
			                EfxIntensity, SegIntensity, true,// loop
			                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
			                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
			                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
			                Tintcolor, Texspeed, null, VerBound));
          } break;
          // Only the first segment has its random flag set. Scale stays at 1 until the last
          // segment grows it from 1 to 1.2, and alpha fades in from 0 during the first segment.
          case 1: {
			        int[] TStart = new int[] { 1000, 3000, 1000 };
			        int[] efx = new int[] { 2079, 2079, 2079 };
			        boolean[] RandomEfx = new boolean[] { true,false,false };
			        int[] Util = new int[] { 0, 0, 0, };
			        int EfxIntensity = 0;
			        int SegIntensity = 0;
			        float[] StartX = new float[] { 0, 0, 0 };
			        float[] EndX = new float[] { 0, 0, 0 };
			        float[] StartY = new float[] { 0, 0, 0 };
			        float[] EndY = new float[] { 0, 0, 0 };
			        float[] StartAngle = new float[] { 0, 0, 0 };
			        float[] EndAngle = new float[] { 0, 0, 0 };
			        float[] StartScale = new float[] { 1f, 1f, 1f };
			        float[] EndScale = new float[] { 1f, 1f, 1.2f };
			        float[] StartAlpha = new float[] { 0, 1, 1, };
			        float[] EndAlpha = new float[] { 1, 1f, 1f };
			        float Saturation = 1;
			        float Brightness = 1;
			        float[][] FilgrainScale = null;
			        int[] Frag = new int[] { 0, 0, 0 };
			        int[] FilgrainType = new int[] { 0, 0, 0 };
			        int[] Vtex = new int[] { 0, 0, 0 };
			        float[][] VerBound = null;
			        float[][] Tintcolor = null;
			        float[][] Texspeed = null;
			        Efx.add(EffectLib.Basic(TStart, 4000, efx, RandomEfx, Util,
			                EfxIntensity, SegIntensity, true,// loop
			                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
			                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
			                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
			                Tintcolor, Texspeed, null, VerBound));
          } break;
          // Scale shrinks 1.5→1.1→1 and then holds at 1, so this is the reverse of a zoom-in.
          // `Vtex` is 3 in all three segments.
          case 2: {
			        int[] TStart = new int[] { 1000, 3000, 1000 };
			        int[] efx = new int[] { 2001, 2001, 2001 };
			        boolean[] RandomEfx = new boolean[] { false,false,false };
			        int[] Util = new int[] { 0, 0, 0, };
			        int EfxIntensity = 0;
			        int SegIntensity = 0;
			        float[] StartX = new float[] { 0, 0, 0 };
			        float[] EndX = new float[] { 0, 0, 0 };
			        float[] StartY = new float[] { 0, 0, 0 };
			        float[] EndY = new float[] { 0, 0, 0 };
			        float[] StartAngle = new float[] { 0, 0, 0 };
			        float[] EndAngle = new float[] { 0, 0, 0 };
			        float[] StartScale = new float[] { 1.5f, 1.1f, 1f };
			        float[] EndScale = new float[] { 1.1f, 1f, 1f };
			        float[] StartAlpha = new float[] { 0, 1, 1, };
			        float[] EndAlpha = new float[] { 1, 1f, 1f };
			        float Saturation = 1;
			        float Brightness = 1;
			        float[][] FilgrainScale = null;
			        int[] Frag = new int[] { 0, 0, 0 };
			        int[] FilgrainType = new int[] { 0, 0, 0 };
			        int[] Vtex = new int[] { 3, 3, 3 };
			        float[][] VerBound = null;
			        float[][] Tintcolor = null;
			        float[][] Texspeed = null;
			        Efx.add(EffectLib.Basic(TStart, 4000, efx, RandomEfx, Util,
			                EfxIntensity, SegIntensity, true,// loop
			                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
			                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
			                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
			                Tintcolor, Texspeed, null, VerBound));
          } break;
          // Segments are 700 + 3300 + 1000 = 5000 long, the same total as case 0 but with a
          // shorter first segment. Alpha is 1 throughout, so there is no fade-in, and only the
          // last segment scales, from 1 to 1.5.
          case 3: {
			        int[] TStart = new int[] { 700, 3300, 1000 };
			        int[] efx = new int[] { 2020, 2020, 2020 };
			        boolean[] RandomEfx = new boolean[] { true, false,false };
			        int[] Util = new int[] { 0, 0, 0, };
			        int EfxIntensity = 0;
			        int SegIntensity = 0;
			        float[] StartX = new float[] { 0, 0, 0 };
			        float[] EndX = new float[] { 0, 0, 0 };
			        float[] StartY = new float[] { 0, 0, 0 };
			        float[] EndY = new float[] { 0, 0, 0 };
			        float[] StartAngle = new float[] { 0, 0, 0 };
			        float[] EndAngle = new float[] { 0, 0, 0 };
			        float[] StartScale = new float[] { 1f, 1f, 1f };
			        float[] EndScale = new float[] { 1f, 1f, 1.5f };
			        float[] StartAlpha = new float[] { 1, 1f, 1f};
			        float[] EndAlpha = new float[] { 1, 1f, 1f };
			        float Saturation = 1;
			        float Brightness = 1;
			        float[][] FilgrainScale = null;
			        int[] Frag = new int[] { 0, 0, 0 };
			        int[] FilgrainType = new int[] { 0, 0, 0 };
			        int[] Vtex = new int[] { 0, 0, 0 };
			        float[][] VerBound = null;
			        float[][] Tintcolor = null;
			        float[][] Texspeed = null;
			        Efx.add(EffectLib.Basic(TStart, 4000, efx, RandomEfx, Util,
			                EfxIntensity, SegIntensity, true,// loop
			                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
			                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
			                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
			                Tintcolor, Texspeed, null, VerBound));
          } break;
          // The first segment uses a different effect code from the last two, and the first and
          // last segments are randomized. Scale starts at 0 and grows 0→1→1.2, alpha starts at 0.6
          // instead of 0, and `Frag` differs per segment (0, 9, 5).
          case 4: {
			        int[] TStart = new int[] { 1000, 3000, 1000 };
			        int[] efx = new int[] { 2001, 2055, 2055 };
			        boolean[] RandomEfx = new boolean[] { true,false,true };
			        int[] Util = new int[] { 0, 0, 0, };
			        int EfxIntensity = 0;
			        int SegIntensity = 0;
			        float[] StartX = new float[] { 0, 0, 0 };
			        float[] EndX = new float[] { 0, 0, 0 };
			        float[] StartY = new float[] { 0, 0, 0 };
			        float[] EndY = new float[] { 0, 0, 0 };
			        float[] StartAngle = new float[] { 0, 0, 0 };
			        float[] EndAngle = new float[] { 0, 0, 0 };
			        float[] StartScale = new float[] { 0f, 1f, 1.2f };
			        float[] EndScale = new float[] { 1f, 1.2f, 1.2f };
			        float[] StartAlpha = new float[] { 0.6f, 1f, 1f };
			        float[] EndAlpha = new float[] { 1, 1f, 1f };
			        float Saturation = 1;
			        float Brightness = 1;
			        float[][] FilgrainScale = null;
			        int[] Frag = new int[] { 0, 9, 5 };
			        int[] FilgrainType = new int[] { 0, 0, 0 };
			        int[] Vtex = new int[] { 0, 0, 0 };
			        float[][] VerBound = null;
			        float[][] Tintcolor = null;
			        float[][] Texspeed = null;
			        Efx.add(EffectLib.Basic(TStart, 4000, efx, RandomEfx, Util,
			                EfxIntensity, SegIntensity, true,// loop
			                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
			                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
			                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
			                Tintcolor, Texspeed, null, VerBound));
          } break;
          // Mirrors the entry of case 0. The last segment leaves the frame: Y goes 0→1, scale
          // shrinks 1→0.2 and alpha fades 1→0, after a gentle 1.2→1.1→1 settle in the first two
          // segments.
          case 5: {
			        int[] TStart = new int[] { 1000, 3000, 1000 };
			        int[] efx = new int[] { 2001, 2001, 2001 };
			        boolean[] RandomEfx = new boolean[] { false,false,false };
			        int[] Util = new int[] { 0, 0, 0, };
			        int EfxIntensity = 0;
			        int SegIntensity = 0;
			        float[] StartX = new float[] { 0, 0, 0 };
			        float[] EndX = new float[] { 0, 0, 0 };
			        float[] StartY = new float[] { 0, 0, 0 };
			        float[] EndY = new float[] { 0, 0, 1 };
			        float[] StartAngle = new float[] { 0, 0, 0 };
			        float[] EndAngle = new float[] { 0, 0, 0 };
			        float[] StartScale = new float[] { 1.2f, 1.1f, 1f };
			        float[] EndScale = new float[] { 1.1f, 1f, 0.2f };
			        float[] StartAlpha = new float[] { 0, 1, 1, };
			        float[] EndAlpha = new float[] { 1, 1f, 0f };
			        float Saturation = 1;
			        float Brightness = 1;
			        float[][] FilgrainScale = null;
			        int[] Frag = new int[] { 0, 0, 0 };
			        int[] FilgrainType = new int[] { 0, 0, 0 };
			        int[] Vtex = new int[] { 3, 3, 3 };
			        float[][] VerBound = null;
			        float[][] Tintcolor = null;
			        float[][] Texspeed = null;
			        Efx.add(EffectLib.Basic(TStart, 4000, efx, RandomEfx, Util,
			                EfxIntensity, SegIntensity, true,// loop
			                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
			                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
			                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
			                Tintcolor, Texspeed, null, VerBound));
          } break;
       }
      
       return Efx;
	}

	/**
	 * Returns effects, not slogans. It first builds two `Slogan` descriptors, then a background
	 * `Basic` effect and a tinted `Filter` overlay, and finally wraps each slogan with
	 * `EffectLib.Slogan`. The returned list order is background, filter, slogan 0, slogan 1.
	 */
	@Override
	public ArrayList<Effect> InitialSlogan() {
		// The title animation is the literal 0, while the subtitle text and line animations come
		// from `SloganLoader` constants.
		final int TITLEEFFECT = 0 ;
		final int SUBTITLEEFFECT = SloganLoader.TextStay;
		final int SUBTITLELINE = SloganLoader.LineStay;
		
        ArrayList<Slogan> TheSlogan = new ArrayList<Slogan>();
        // The first slogan has two phases of 1600 and 3500, 5100 in total. It stays at the same
        // position, angle and 1.4 scale throughout, fades in from 0 during the first phase and
        // holds at 1 in the second.
        Slogan sl = new Slogan();
        sl.mDuration = new int[] { 1600, 3500 };
        sl.mStartPosX = new float[]{ 0.74f, 0.74f };
        sl.mEndPosX = new float[]{ 0.74f, 0.74f };
        sl.mStartPosY = new float[]{ -0.91f, -0.91f };
        sl.mEndPosY = new float[] { -0.91f, -0.91f};
        sl.mStartAngle = new float[] { 0, 0 };
        sl.mEndAngle = new float[] { 0, 0 };
        sl.mStartScale = new float[] { 1.4f, 1.4f };
        sl.mEndScale = new float[] { 1.4f, 1.4f };
        sl.mStartAlpha = new float[]{ 0, 1 };
        sl.mEndAlpha = new float[]{ 1, 1 };
        sl.mSType = new int[] { TITLEEFFECT, TITLEEFFECT };
        sl.mUtil = new int[] { 0, 0 };
        sl.mRType = new int[] { 0, 0 };

        // The two slogans use different `mSloganType` values (6 here, 2 below), and only the
        // second sets colour and text and line animations.
        sl.mSloganType = 6;
        TheSlogan.add(sl);

        // The second slogan reuses the variable `sl` but gets a new object. The first slogan's
        // settings are kept only because that earlier object was already added to `TheSlogan`.
        sl = new Slogan();
        sl.mDuration = new int[] { 1600, 3500 };
        sl.mStartPosX = new float[]{ -0.63f, -0.63f };
        sl.mEndPosX = new float[]{ -0.63f, -0.63f };
        sl.mStartPosY = new float[]{ -0.91f, -0.91f  };
        sl.mEndPosY = new float[] { -0.91f, -0.91f };
        sl.mStartAngle = new float[] { 0, 0 };
        sl.mEndAngle = new float[] { 0, 0 };
        sl.mStartScale = new float[] { 0.8f, 0.8f };
        sl.mEndScale = new float[]{ 0.8f, 0.8f };
        sl.mStartAlpha = new float[]{ 0, 1 };
        sl.mEndAlpha = new float[]{ 1, 1 };
        // The two phases use different `mSType` values (1, then 7), unlike the first slogan, which
        // uses `TITLEEFFECT` for both.
        sl.mSType = new int[] { 1, 7 };
        sl.mUtil = new int[] { 0, 0, 0 };
        sl.mRType = new int[] { 0, 0, 0 };

        sl.mSloganType = 2;
        sl.mStringColor = new int[] { 255, 255, 255 };

        // Both phases use the same stay constants for text and line animation.
        sl.mTextAnimation = new int[] { SUBTITLEEFFECT  , SUBTITLEEFFECT  };
        sl.mLineAnimation = new int[] { SUBTITLELINE, SUBTITLELINE };
        TheSlogan.add(sl);

        // Background segments are 500 + 2000 + 2600 = 5100, the same total as each slogan's 1600 +
        // 3500.
        ArrayList<Effect> Efx = new ArrayList<Effect>();
        int[] TStart = new int[] { 500, 2000, 2600 };
        int[] efx = new int[] { 2001, 2001, 2001 };
        boolean[] RandomEfx = new boolean[] { false, false,false };
        int[] Util = new int[] { 0, 0, 0, };
        int EfxIntensity = 0;
        int SegIntensity = 0;
        float[] StartX = new float[] { 0, 0, 0 };
        float[] EndX = new float[] { 0, 0, 0 };
        float[] StartY = new float[] { 0, 0, 0 };
        float[] EndY = new float[] { 0, 0, 0 };
        float[] StartAngle = new float[] { 0, 0, 0 };
        float[] EndAngle = new float[] { 0, 0, 0 };
        float[] StartScale = new float[] { 1.1f, 1.08f, 1f };
        float[] EndScale = new float[] { 1.08f, 1f, 1f };
        // Alpha fades up from 0 to 0.8 and then holds there, so the background never becomes fully
        // opaque.
        float[] StartAlpha = new float[] { 0, 0.8f, 0.8f};
        float[] EndAlpha = new float[] { 0.8f, 0.8f, 0.8f };
        float Saturation = 1;
        float Brightness = 1;
        float[][] FilgrainScale = null;
        int[] Frag = new int[] { 0, 0, 0 };
        int[] FilgrainType = new int[] { 0, 0, 0 };
        int[] Vtex = new int[] {0, 0, 0 };
        float[][] VerBound = null;
        float[][] Texspeed = null;
        float[][] Tintcolor = null;

        // The second argument here is 0, where `getSlideEffect` passes 3600 or 4000.
        Efx.add(EffectLib.Basic(TStart, 0, efx, RandomEfx, Util, EfxIntensity,
                SegIntensity, true,// loop
                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
                StartScale, EndScale, StartAlpha, EndAlpha, Saturation,
                Brightness, FilgrainScale, Frag, FilgrainType, Vtex,
                Tintcolor, Texspeed, null, VerBound));

        // New arrays are assigned instead of editing the existing ones, so the arrays already
        // passed to `Basic` keep their values. `RandomEfx`, `Saturation` and `Brightness` are not
        // reassigned because `Filter` does not take them.
        TStart = new int[] { 500, 2000, 2600 };
        efx = new int[] { 2060, 2060, 2060 };
        Util = new int[] { 0, 0, 0, };
        StartX = new float[] { 0, 0, 0 };
        EndX = new float[] { 0, 0, 0 };
        StartY = new float[] { 0, 0, 0 };
        EndY = new float[] { 0, 0, 0 };
        StartAngle = new float[] { 0, 0, 0 };
        EndAngle = new float[] { 0, 0, 0 };
        StartScale = new float[] { 1, 1, 1 };
        EndScale = new float[] { 1, 1, 1 };
        // The overlay fades up to 0.4 and stays there, which is half the background's 0.8 cap.
        StartAlpha = new float[] { 0, 0.4f, 0.4f };
        EndAlpha = new float[] { 0.4f, 0.4f, 0.4f };
        Frag = new int[] { 0, 0, 0 };
        Vtex = new int[] {0, 0, 0 };
        FilgrainScale = null;
        Texspeed = null;
        // The same three-component tint is used for all three segments, so the colour never
        // changes over the overlay's timeline.
        Tintcolor = new float[][] {
                new float[] { 1f, 0.7098f, 0.1411f },
                new float[] { 1f, 0.7098f, 0.1411f },
                new float[] { 1f, 0.7098f, 0.1411f }, };

        // `Filter` takes a shorter argument list than `Basic`, with `Tintcolor` placed before the
        // final `false` flag.
        Efx.add(EffectLib.Filter(TStart, 0, efx, Util,
                StartX, EndX, StartY, EndY, StartAngle, EndAngle,
                StartScale, EndScale, StartAlpha, EndAlpha,
                Frag, Vtex, FilgrainScale, Texspeed, Tintcolor, false));


        // `get(0)` and `get(1)` depend on the order the slogans were added above. They are wrapped
        // with 0 and 5000 as their first arguments.
        Efx.add(EffectLib.Slogan(0, TheSlogan.get(0)));
        Efx.add(EffectLib.Slogan(5000, TheSlogan.get(1)));

        // The caller gets background, filter and both slogans in one list, and it is built fresh
        // on every call.
        return Efx;
	}

}
