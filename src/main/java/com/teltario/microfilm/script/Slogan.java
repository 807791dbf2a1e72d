package com.teltario.microfilm.script;

import java.nio.FloatBuffer;

/**
 * Plain data holder with public fields. The per-step arrays, such as mDuration and the start/end
 * pairs, stay null until assigned, while scalar fields start at the defaults below.
 */
public class Slogan{
	//sticker or literal setting
	public float[] mStartAngle;
	public float[] mEndAngle;
	public float[][] mStartRAXIS;
	public float[][] mEndRAXIS;
	//literal setting
	public int mFontSize = 50;		//"s"
	public int mLogoSize = 28;		//"S" //logo
	public float mScaleX = 1.0f; //"A" //logo
	public long mTypeface = 5114090114754L;		//"F"
	public int[] mDateAnimation;					//"t"
	public int[] mLineAnimation;	//"r"
	public int[] mTextAnimation;	//"c" // for text content animation
	public int[] mStringColor = {0,0,0};	//"C"
	public int mSloganType = 1; //"Content" or "Date" or "Logo"
	
	//sticker setting
	public int[] mSType;
	public int[] mRType;
	public int[] mUtil;	
	
	//time setting
	public int[] mDuration;
	

	public float mAlpha = -1;
	
	public int mStartAnimation = 1;		//"0":start, "1":show, "2":end
	
	public FloatBuffer mVertices = null;
	public FloatBuffer mTextureCoords = null;
	
	public float[] mStartPosX;
	public float[] mEndPosX;
	public float[] mStartPosY;
	public float[] mEndPosY;
	public float[] mStartScale;
	public float[] mEndScale;
	public float[] mStartAlpha;
	public float[] mEndAlpha;
	
	private boolean mIsInitial = false;
}
