/*
 * Plays an effect made of a sequence of TransControl steps laid end to end in time. The
 * constructor gives each step its start offset, totals the duration and picks a shown time, the
 * point within the effect that getShownTime reports. changeSpeed recomputes the offsets and total
 * after rescaling each step. getTrans maps a time or an index back to a step, and the remaining
 * fields are flags and attachments set through setters, several read back through the Effect
 * getters.
 */
package com.teltario.microfilm.script.effects;

import android.util.SparseArray;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Literal;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;

import java.util.ArrayList;

public class BasicEffect extends Effect {

	private final String TAG = "BasicEffect";

	/**
	 * Steps in playing order; the constructor keeps the passed list itself, not a copy.
	 */
	private ArrayList<TransControl> mElements;
	private int mDuration = 0;
	private int mSleep = 0;
	/**
	 * Shown time, in the same units as step durations; -1 means not chosen yet, and each way of
	 * choosing it floors it to a multiple of 100.
	 */
	private int mMiddleTime;
	private int mEffectType = -1;
	private Literal mLiteral;
	private float mTextureScaleX = 1.0f;
	private float mTextureScaleY = 1.0f;
	private int mConvertType = 0;
	private int mConvertSize = 0;
	private boolean mIsNoItem = false;
	private boolean mIsInCount = true;
	private boolean mIsSpecial = false;
	private boolean mInfoString = false;
	private boolean mUserItem = false;
	private boolean mUseBlendMode = true;	
	private SparseArray<Object> mSparseArray;
	private Sticker mSticker;
	private Border mBorder;
	private Slogan mSlogan;

	/**
	 * Each step's start offset is set before its own duration is rescaled, from the rescaled
	 * durations of the steps before it, so offsets stay contiguous. Sleep and shown time are
	 * multiplied by speed and rounded; e.g. speed 0.5 turns a shown time of 1500 into 750.
	 */
	@Override
	public void changeSpeed(float speed){
		mDuration = 0;
		for(int i = 0; i < mElements.size(); i++){
			mElements.get(i).setPrevTime(mDuration);
			mElements.get(i).updateDurationSpeed(speed);
			mDuration += mElements.get(i).getDuration();
		}
		mSleep = Math.round(mSleep * speed);
		mMiddleTime = Math.round(mMiddleTime * speed);
	}
	@Override
	public void setProcessGL(ProcessGL processGL){
		for(int i = 0; i < mElements.size(); i++){
			mElements.get(i).setProcessGL(processGL);
		}
	}

	@Override
	public int getShownTime() {
		return mMiddleTime;
	}

	@Override
	public int getDuration() {
		return mDuration;
	}
	public void setEffectType(int type){
		mEffectType= type;
	}
	@Override
	public int getEffectType(){
		return mEffectType;
	}
	public BasicEffect(ArrayList<TransControl> basic_elements){

		mMiddleTime = -1;

		mElements = new ArrayList<TransControl>();
		mElements = basic_elements;
		int[] duration = new int[mElements.size()];
		int dur_total = 0;
		for(int i = 0; i < mElements.size(); i++){
			TransControl tmp = mElements.get(i);
			tmp.setPrevTime(mDuration);
			mDuration += tmp.getDuration();
			// Once a shown time is chosen, later steps only add to the total duration.
			if(mMiddleTime < 0){
				if(tmp.getIsTransition() ||
						tmp.IsShown() == false ||
						tmp.IsInOutTrans(true)){
					duration[i] = 0;
				}else if(tmp.IsShown() && tmp.IsStayState() && i != 0){
					// Point 30% into this step, floored to a multiple of 100; e.g. 1000 before the
					// step and a step of 2000 give (3000 - 1400) / 100 * 100 = 1600.
					mMiddleTime = (mDuration - (int) (tmp.getDuration() * 0.7f)) / 100 * 100;// lower bond
				}else{
					duration[i] = tmp.getDuration();
					dur_total  += duration[i];
				}
			}
		}
		//end for : traversing each transition
		if(dur_total == 0 && mMiddleTime < 0)
		{
			// Second pass, run only when no step was counted: the first step that passes the check
			// with IsInOutTrans(false) sets the time 30% into itself; if none does, the third pass
			// runs.
			int elapsed = 0;
			for(int i = 0; i < mElements.size(); i++){
				TransControl tmp = mElements.get(i);
				elapsed += tmp.getDuration();
				if(tmp.getIsTransition() ||
				   tmp.IsShown() == false ||
				   tmp.IsInOutTrans(false))
				  continue;
				mMiddleTime = (elapsed - (int) (tmp.getDuration() * 0.7f)) / 100 * 100;// lower bond
				break;
			}

		}


		if(mMiddleTime < 0){
			// Third pass: walks forward until the counted steps have used up 30% of dur_total,
			// with skipped steps still adding their length to the elapsed time, then subtracts the
			// overshoot. Example: steps [transition 500, 1000, 2000] give middle 900; after the
			// second step middle is -100 and elapsed 1500, so the time is 1400. With no counted
			// steps middle is 0 and the result is the first step's duration, floored.
			int middle = (int)(dur_total * 0.3f);

			dur_total   = 0;
			for(int i = 0; i < mElements.size();i++)
			{

				if(duration[i] > 0 )
				  middle -= duration[i];

				dur_total += mElements.get(i).getDuration();
				if(middle <= 0){
					dur_total -= Math.abs(middle);
					break;
				}
			}
			mMiddleTime = dur_total / 100 * 100;// lower bond

		}

	}

	@Override
	public TransControl getTrans(long frameTime) {
		for(int i = 0; i < mElements.size(); i++){
			if(frameTime <= mElements.get(i).getDuration()){
				return mElements.get(i);
			}
			frameTime -= mElements.get(i).getDuration();
		}
		return null;
	}
	@Override
	public TransControl getTrans(int pos) {
		if(mElements.size()-1 >= pos){
		    return mElements.get(pos);
		}
		else return null;


	}
	@Override
	public int getSleep(){
		return mSleep;
	}
	@Override
	public void setSleep(int sleep){
		mSleep = sleep;
	}
	@Override
	public float getTextureWidthScaleRatio() {
		return mTextureScaleX;
	}
	@Override
	public float getTextureHightScaleRatio() {
		return mTextureScaleY;
	}
	public void setTextureRatio(float ratio_w, float ratio_h){
		mTextureScaleX = ratio_w;
		mTextureScaleY = ratio_h;
	}


	@Override
	public Literal getLiteral() {
		return mLiteral;
	}

	public void setLiteral(Literal l){
		mLiteral = l;
	}

	public void setConvertInfo(int type, int size){
		mConvertType = type;
		mConvertSize = size;
	}
	@Override
	public int getConvertType() {
		return mConvertType;
	}
	@Override
	public int getConvertSize() {
		return mConvertSize;
	}
	public void setIsNoItem(boolean isNoItem){
		mIsNoItem = isNoItem;
	}
	@Override
	public boolean getIsNoItem() {
		return mIsNoItem;
	}

	public void setIsInfoString(boolean isInfo){
		mInfoString = isInfo;
	}
	@Override
	public boolean getIsInfoString() {
		return mInfoString;
	}

	public void setIsInCount(boolean isInCount){
		mIsInCount = isInCount;
	}

	@Override
	public boolean getIsInCount() {
		return mIsInCount;
	}

	public void setEffectInfo(SparseArray<Object> effectInfo){
		mSparseArray = effectInfo;
	}
	public void setSticker(Sticker sticker) {
		mSticker = sticker;
		
	}
	public void setBorder(Border border) {
		mBorder = border;
	}
	public void setSlogan(Slogan slogan) {
		mSlogan = slogan;
	}
	public void setIsSpecial(boolean isSpecial){
		mIsSpecial = isSpecial;
	}
	@Override
	public boolean getIsSpecial() {
		return mIsSpecial;
	}
	@Override
	public void setIsUserItem(boolean isUserItem) {
		mUserItem = isUserItem;
		
	}
	@Override
	public boolean getIsUserItem() {
		return mUserItem;
	}
	public void setIsUseBlendMode(boolean useBlendMode){
		mUseBlendMode = useBlendMode;
	}
	
}//close of class
