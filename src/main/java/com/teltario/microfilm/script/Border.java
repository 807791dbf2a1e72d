/*
 * Holds one border's id, user-defined flag, delay and per-stage show, scale, alpha and duration
 * settings; clone copies every field into a new Border by reference, so both share the same
 * arrays.
 */
package com.teltario.microfilm.script;

public class Border {
	public long mBorderID = -1;
	public boolean mIsUserDefine = false;
	public int mSleep = 0;
	// for border setting
	public int mTimeShow;
	public float[] mStartScale;
	public float[] mEndScale;
	public float[] mStartAlpha;
	public float[] mEndAlpha;
	public int[] mDuration;
	
	@Override
	public Border clone(){
		Border border = new Border();
		border.mBorderID = mBorderID;
		border.mIsUserDefine = mIsUserDefine;
		border.mTimeShow = mTimeShow;
		border.mDuration = mDuration;
		border.mStartAlpha = mStartAlpha;
		border.mEndAlpha = mEndAlpha;
		border.mSleep = mSleep;
		border.mStartScale = mStartScale;
		border.mEndScale = mEndScale;
		return border;
	}
	
}
