/*
 * Builds a slideshow's effect list from the current SlideShow template, with delays scaled by the
 * activity's speed setting. setSlideInfo swaps the template, copies its background, blend and logo
 * settings into inherited fields and clears mIsInitial, after which InitialTheme refills mEffects
 * from InitialSlideEffect. The speed factor and the Instagram-mode image count are cached per
 * slide id in LongSparseArrays.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.Slide.SlideShow;
import com.teltario.microfilm.script.effects.Effect;

import java.util.ArrayList;

public class SlideScript extends BasicScript{
	private long mThemeId = 115100001;
	private SlideShow mSlideTemplate;
	private long mSlideID = -1;
	private LongSparseArray<ArrayList<Effect>> mTemplateEffect = new  LongSparseArray<ArrayList<Effect>>();
	private LongSparseArray<Float> mSlideSpeed = new LongSparseArray<Float>();
	private LongSparseArray<Integer> mInstagramCount = new LongSparseArray<Integer>();
	private boolean mResetBlendMode = false;

	//////////////////////////////////////////////////////////////////////////
	// Effect Setting
	//////////////////////////////////////////////////////////////////////////
	protected int mDefaultMusicTime = 0;
	
	
	public SlideScript(Activity activity) {
		super(activity);
		mSlideTemplate = new SlideShow(activity);
	}
	
	@Override
	public void InitialTheme(){
		// Returns without rebuilding when there is no template, its id is not positive, or the
		// activity reports it is not initialised; an empty rebuilt list leaves mIsInitial false.
		if (mSlideTemplate == null||mSlideTemplate.getSlideId()<=0||((MicroMovieActivity)mActivity).checkInitial()==false)
			return;
		mEffects.clear();
		totalDuration = 0;
		totalSleep = 0;
		mNoItem = 0;
		mNoCount = 0;
		mEffects.addAll(InitialSlideEffect());
		init();
		if(mEffects.size()==0){
			mIsInitial = false;
		}else{
			mIsInitial = true;
		}
	}
	
	/**
	 * Interpolates linearly between the template's time ratios: with normal 4000 and max 2000,
	 * speed 1.5 gives 1 + (0.5 - 1) * 0.5 = 0.75; with min 6000, speed 0.5 gives 1 - (1 - 1.5) *
	 * 0.5 = 1.25; speed 1 gives 1.
	 */
	private float CalcSlideSpeed(SlideShow curSlide){
		float speed = ((MicroMovieActivity)mActivity).getSlideshowSpeed();
		float slideSpeed = 1.0f;
		if(speed>1){
			slideSpeed = 1.0f + (((float)(curSlide.getMaxSpeedTime()) / curSlide.getNormalSpeedTime()) - 1.0f)*(speed-1.0f);
		}else if(speed<1){
			slideSpeed = 1.0f - (1.0f-((float)(curSlide.getMinSpeedTime()) / curSlide.getNormalSpeedTime()))*(1.0f-speed);
		}
		return slideSpeed;
	}
	
	/**
	 * Computes the factor on the first call for a slide id and returns the stored value
	 * afterwards.
	 */
	public float getSlideSpeed() {
		if(mSlideSpeed.get(mSlideTemplate.getSlideId()) == null)
			mSlideSpeed.put(mSlideTemplate.getSlideId(), CalcSlideSpeed(mSlideTemplate));
		return mSlideSpeed.get(mSlideTemplate.getSlideId());
	}
	
	/**
	 * Spends a budget of 15000 on scaled delays. Example at factor 1: slogan delays of 3000 leave
	 * 12000; transitions of 4000 leave 8000, then 4000, each adding one image; the third reaches 0
	 * and stops the loop.
	 */
	public int getInstagramImageCount(SlideShow curSlide){
		if(mInstagramCount.get(curSlide.getSlideId()) == null){
			float slideSpeed = CalcSlideSpeed(curSlide);
			
			ArrayList<Effect> slogan = curSlide.InitialSlogan();
			int timeLine = 15000;
			int count = 0;
			for(int i=0;i<slogan.size();i++){
				if(slogan.get(i).getSleep()>0){
					timeLine -= Math.round(slogan.get(i).getSleep()*slideSpeed);
				}
				
				if(slogan.get(i).getIsInCount() && !slogan.get(i).getIsNoItem())
					count++;
			}
			int effectCount = curSlide.getSlideEffectCount();
			
			int nCount = ((MicroFilmImpl)mActivity.getApplication()).getMediaInfo().size();
			for(int i=0;effectCount>0 && i<nCount-1;i++){
				// Transitions are only counted when the template has at least one slide effect.
				ArrayList<Effect> effect = curSlide.getSlideEffect(i%effectCount);
				for(int k=0;k<effect.size();k++){
					if(effect.get(k).getSleep()>0){
						timeLine -= Math.round(effect.get(k).getSleep()*slideSpeed);
					}
				}
				
				if(timeLine > 0)
					count++;
				else
					break;
			}
			
			mInstagramCount.put(curSlide.getSlideId(), count);
		}
		return mInstagramCount.get(curSlide.getSlideId());
	}
	
	public void setSlideInfo(SlideShow slideInfo){
		// Only a different slide id triggers the copy; mResetBlendMode stays true until
		// setBlendBitmap runs.
		if(mSlideID != slideInfo.getSlideId()){
			mSlideID = slideInfo.getSlideId();
			
			mBGColor = slideInfo.BGColor();
			
			mBlendModeType = slideInfo.getBlendModeType();
			mBlendColorType = slideInfo.getBlendColorType();
			mBlendDrawType = slideInfo.getBlendDrawType();
			mBlendPath = slideInfo.getBlendPath();
			mBlendResID = slideInfo.getBlendResID();
			mBlendColorA  = slideInfo.getBlendColorA();
			mBlendColorB = slideInfo.getBlendColorB();
			
			mLogoSet = slideInfo.getLogoSet();
			mLogoColor = slideInfo.getLogoColor();
			
			mResetBlendMode = true;
			
			mSlideTemplate = slideInfo;
			mIsInitial = false;
		}
	}
	
	public ArrayList<Effect> InitialSlideEffect(){
		if(mTemplateEffect.get(mSlideTemplate.getSlideId())!=null)
			return mTemplateEffect.get(mSlideTemplate.getSlideId());
		ArrayList<Effect> effectList = new ArrayList<Effect>();
		int nCount = ((MicroFilmImpl)mActivity.getApplication()).getMediaInfo().size();
		if(((MicroMovieActivity)mActivity).getIsSlideshowInstagram()){
			if(mInstagramCount.get(mSlideTemplate.getSlideId())==null)
				getInstagramImageCount(mSlideTemplate);
			nCount = mInstagramCount.get(mSlideTemplate.getSlideId());
		}
		int effectCount = mSlideTemplate.getSlideEffectCount();
		
		if(effectCount == 0)
			return effectList;
		
		// Adds one transition per gap between images, cycling the effects: 5 images and 2 effects
		// give 0,1,0,1; with one image or none, effect 0 is still added once.
		if(nCount>1){
			for(int i=0;i<nCount-1;i++){
				effectList.addAll(mSlideTemplate.getSlideEffect(i%effectCount));
			}
		}
		else{
			effectList.addAll(mSlideTemplate.getSlideEffect(0));
		}
		effectList.addAll(mSlideTemplate.InitialSlogan());
		return effectList;
	}
	
	public long getSlideId(){
		return mSlideTemplate.getSlideId();
	}
	
	public boolean IsContent(){
		return mSlideTemplate.IsContent();
	}

	@Override
	public void setBlendBitmap() {
		super.setBlendBitmap();
		mResetBlendMode = false;
	}

	@Override
	public long getThemeId() {
		return mThemeId;
	}
	
	@Override
	public int getMusicId(){
		return mSlideTemplate.getMusicId();
	}
	
	@Override
	public int getThemeFrame(){
		int effectCount = mSlideTemplate.getSlideEffectCount();
		if(effectCount > 0){
			ArrayList<Effect> effect = mSlideTemplate.getSlideEffect(0);
			float sum = 0;
			for(int i=0;i<effect.size();i++){
				sum += (float)effect.get(i).getSleep();
			}
			// Half the summed delays of the first transition, scaled by speed and then by 1000:
			// delays 2 and 3 at factor 1 give 2500.
			return (int)(sum*getSlideSpeed()/2*1000);
		}else
			return 0;
	}
	
	@Override
	public String getThemeName(boolean isSlideShow){
		return mSlideTemplate.getSlideName(isSlideShow);
	}
	
}
