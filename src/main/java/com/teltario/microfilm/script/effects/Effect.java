/*
 * Abstract contract for a timed effect that the script code builds and plays: total and shown
 * durations, a sleep value, speed rescaling, lookup of the active TransControl by time or index,
 * texture scale ratios, an optional Literal and a set of flags.
 */
package com.teltario.microfilm.script.effects;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.script.Literal;

public abstract class Effect {

	public abstract void changeSpeed(float speed);
	public abstract void setProcessGL(ProcessGL processGL);
	public abstract int getDuration(); //of this element. in and out is included here
	public abstract int getShownTime();
	public abstract int getSleep();
	public abstract void setSleep(int sleep);
	public abstract int getEffectType();
	public abstract TransControl getTrans(long frameTime);
	public abstract TransControl getTrans(int pos);
	public abstract float getTextureWidthScaleRatio();
	public abstract float getTextureHightScaleRatio();
	public abstract Literal getLiteral();
	
	public abstract int getConvertType();
	public abstract int getConvertSize();
	public abstract boolean getIsNoItem();
	public abstract boolean getIsInfoString();
	public abstract boolean getIsInCount();
	
	public abstract boolean getIsSpecial();

	public abstract boolean getIsUserItem();
	public abstract void setIsUserItem(boolean userItem);
	
}
