/*
 * Extends Literal with a background colour and a belt of height, colour and alpha; clone builds a
 * new WordCard on the same activity and copies its text lines and style settings.
 */
package com.teltario.microfilm.script;

import android.app.Activity;

public class WordCard extends Literal {
	public boolean mBGColorSet = false;
    public int[] mBGColor = {-1,-1,-1};
    public int mBeltAlpha = 255;
    public float mBeltHeight = 2;
    public int[] mBeltColor = {255,255,255};

    
    public WordCard(Activity activity) {
		super(activity);
	}


    
    @Override
	public WordCard clone() {
		WordCard literal = new WordCard(mActivity);
	    // Fills the new card's own list, so adding or removing lines on the copy leaves this one's
	    // list unchanged.
	    for(int i=0;i<mString.size();i++)
	    	literal.mString.add(mString.get(i));
	    literal.mCanEdit = mCanEdit;
	    literal.mFontSize = mFontSize;
	    literal.mTypeface = mTypeface;
	    literal.mAlign = mAlign;
	    literal.mScaleX = mScaleX;
	    literal.mStringColorA = mStringColorA;
	    literal.mStringColorB = mStringColorB;
	    literal.mRotate = mRotate;
	    literal.mBGColorSet = mBGColorSet;
	    // Colour arrays are cloned so editing the copy's colours leaves this card's intact.
	    literal.mBGColor = mBGColor.clone();
	    literal.mIsDateString = mIsDateString;
	    literal.mDateStringType = mDateStringType;
	    
	    literal.mBeltHeight = mBeltHeight;
	    literal.mBeltColor = mBeltColor.clone();
	    literal.mBeltAlpha = mBeltAlpha;
	    
	    return literal;
	}
}
