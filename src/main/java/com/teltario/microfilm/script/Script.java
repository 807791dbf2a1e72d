/*
 * Declares what callers can ask of a theme script: how its effect list is built and read, its
 * running time and item count, its id, name, frame, music and icon, its background and blend
 * settings, its logo, its user subtitles and its slogan text. BasicScript gives defaults for all
 * of these, and subclasses change only what differs. The one piece of state held here is
 * mMVPMatrix.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.teltario.microfilm.script.effects.Effect;

import java.util.ArrayList;

public abstract class Script {

    /**
     * Sixteen floats, room for one 4x4 matrix, all zero until something writes into it.
     */
    protected float[] mMVPMatrix = new float[16];

    public abstract SparseArray<SubTitle> getUserSubTitle();

    /**
     * Expected to fill the list that getEffects returns; in BasicScript the running time, item
     * count and IsInitial depend on it having run.
     */
    public abstract void InitialTheme();
    public abstract ArrayList<Effect> InitialScript();
    public abstract ArrayList<Effect> InitialSlogan();
    public abstract ArrayList<Effect> InitialBoundary();
    public abstract ArrayList<Effect> getNonSloganTheme();
    public abstract ArrayList<Effect> getEffects();
    public abstract boolean IsInitial();
    public abstract int getTotalDuration();
    public abstract long getThemeId();
    public abstract String getThemeName(boolean isEng);
    public abstract int getThemeFrame();
    public abstract int getMusicId();
    public abstract int getItemCount();
    public abstract boolean IsCanMix();
    public abstract boolean IsInstagram();
    public abstract Drawable getThemeImage(Activity activity);
    public abstract float[] BGColor();
    public abstract int getBlendModeType();
    public abstract int getBlendColorType();
    public abstract int getBlendDrawType();
    public abstract int getBlendResID();
    public abstract String getBlendPath();
    public abstract ArrayList<int[]> getBlendColor();
    public abstract int getLogoSet();
    public abstract int getLogoColor();
    public abstract void setBlendBitmap();
    public abstract String getSloganText();
    public abstract void setSloganText(String text);
}
