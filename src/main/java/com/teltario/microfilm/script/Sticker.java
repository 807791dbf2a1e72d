/*
 * Holds one sticker's id, user-defined flag, delay, and per-stage arrays for position, angle,
 * scale, alpha, duration, type values and rotation axes; clone builds a new Sticker carrying every
 * one of these fields.
 */
package com.teltario.microfilm.script;

public class Sticker {
	public long mStickerID = -1;
	public boolean mIsUserDefine = false;
	public int mSleep = 0;
	
	// for sticker setting
	public boolean mIsSpecial = true; //special or frame 
	public int mTimeShow;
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
	public int[] mDuration;
	public int[] mSType;
	public int[] mRType;
	public int[] mUtil;
	public float[][] mStartRAXIS;
	public float[][] mEndRAXIS;
	
	/**
	 * Only references are copied, so changing an element of the copy's arrays also changes this
	 * sticker's, while assigning a new array to the copy does not.
	 */
	@Override
	public Sticker clone(){
		Sticker sticker = new Sticker();
		sticker.mStickerID = mStickerID;
		sticker.mIsUserDefine = mIsUserDefine;
		sticker.mSleep = mSleep;
		sticker.mTimeShow = mTimeShow;
		sticker.mDuration = mDuration;
		sticker.mIsSpecial = mIsSpecial;
		sticker.mStartPosX = mStartPosX;
		sticker.mEndPosX = mEndPosX;
		sticker.mStartPosY = mStartPosY;
		sticker.mEndPosY = mEndPosY;
		sticker.mStartAngle = mStartAngle;
		sticker.mEndAngle = mEndAngle;
		sticker.mStartScale = mStartScale;
		sticker.mEndScale = mEndScale;
		sticker.mStartAlpha = mStartAlpha;
		sticker.mEndAlpha = mEndAlpha;
		sticker.mSType = mSType;
		sticker.mRType = mRType;
		sticker.mUtil = mUtil;
		sticker.mStartRAXIS = mStartRAXIS;
		sticker.mEndRAXIS = mEndRAXIS;
		return sticker;
	}
}
