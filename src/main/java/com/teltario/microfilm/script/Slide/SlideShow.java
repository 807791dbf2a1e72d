package com.teltario.microfilm.script.Slide;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.teltario.microfilm.script.ThemeIcon;
import com.teltario.microfilm.script.effects.Effect;

import java.util.ArrayList;
import java.util.Locale;

/**
 *  This slide object stores information about a slide, such as background color, blending colors, and speed.
 */
public class SlideShow {
    private final String TAG = SlideShow.class.getSimpleName();

    /**
     * Defaults for slides that set nothing. Subclasses overwrite these fields directly in their
     * constructors.
     */
    protected boolean mIsContent = false;
    protected int mCategory = 0;
    /**
     * Default speed times keep min < normal < max (2, 5, 9).
     */
    protected int mMinSpeedTime = 2;
    protected int mNormalSpeedTime = 5;
    protected int mMaxSpeedTime = 9;
    protected float[] mBGColor  = {255,255,255};
    protected int mBlendModeType = 1;
    protected int mBlendColorType = 1;
    protected int mBlendDrawType = 1;
    protected String mBlendPath;
    protected int mBlendResID = -1;
    /**
     * These getters return the stored arrays themselves. A caller writing into them changes this
     * slide's values.
     */
    protected int[] mBlendColorA = {255,255,255};
    protected int[] mBlendColorB = {255,255,255};
    protected int mLogoSet = 1;
    protected int mLogoColor = 1;
    protected ThemeIcon mThemeIcon = new ThemeIcon();
    protected Activity mActivity = null;

    /**
     * Constructor, keeps the activity used for resources and assets.
     * @param activity The activity for this slide.
     */
    public SlideShow(Activity activity) {
        mActivity = activity;
    }

    /**
     * Obtains the slide ID.
     * @return Returns a long integer, which is the ID of the slide; -1 by default.
     */
    public long getSlideId() {
        // Subclasses override these to report their own data. The base values (-1, null, 0, empty
        // lists) mean nothing is set.
        return -1;
    }

    /**
     * Obtains the slide name.
     * @param englishFirst Obtains the English name of the slide if true, the localized name if false.
     * @return The slide name; null by default.
     */
    public String getSlideName(boolean englishFirst) {
        return null;
    }

    /**
     * Obtains the total number of slide layers.
     * @return Returns the total number of slide layers; 0 by default.
     */
    public int getSlideEffectCount() {
        return 0;
    }

    /**
     * Obtains a single slide layer.
     * @param id_script The number of the layer.
     * @return Returns an arraylist of the layer's effects; empty by default.
     */
    public ArrayList<Effect> getSlideEffect(int id_script) {
        return new ArrayList<>();
    }

    /**
     * Obtain slogan object.
     * @return Returns the slogan effects; empty by default.
     */
    public ArrayList<Effect> InitialSlogan() {
        return new ArrayList<>();
    }

    /**
     * Obtain the blending mode.
     * @return Returns the blending mode in an integer.
     */
    public int getBlendModeType() {
        return mBlendModeType;
    }

    /**
     * Obtain the blending color type.
     * @return Returns the blending color type in an integer.
     */
    public int getBlendColorType() {
        return mBlendColorType;
    }

    /**
     * Obtain the blending type.
     * @return Returns the blending type in an integer.
     */
    public int getBlendDrawType() {
        return mBlendDrawType;
    }

    /**
     * Obtain the first array of blending colors.
     * @return Returns a array of three integers, representing the blending colors.
     */
    public int[] getBlendColorA() {
        return mBlendColorA;
    }

    /**
     * Obtain the second array of blending colors.
     * @return Returns a array of three integers, representing the blending colors.
     */
    public int[] getBlendColorB() {
        return mBlendColorB;
    }

    /**
     * Obtain the path of blending data.
     * @return Returns the path of blending data.
     */
    public String getBlendPath() {
        return mBlendPath;
    }

    /**
     * Obtain the resource ID of blending.
     * @return Returns the resource ID of blending, or -1 if not set.
     */
    public int getBlendResID() {
        return mBlendResID;
    }

    /**
     * Obtain the slide background color array.
     * @return Returns the background color as red, green and blue values.
     */
    public float[] BGColor() {
        return mBGColor;
    }

    /**
     * Obtain the logo color.
     * @return Returns the logo color in an integer.
     */
    public int getLogoColor() {
        return mLogoColor;
    }

    /**
     * Obtain the logo type.
     * @return Returns the logo type in an integer.
     */
    public int getLogoSet() {
        return mLogoSet;
    }

    /**
     * Obtain the slow speed ratio.
     * @return Returns the slow speed ratio.
     */
    public int getMinSpeedTime() {
        return mMinSpeedTime;
    }

    /**
     * Obtain the normal speed ratio.
     * @return Returns the normal speed ratio.
     */
    public int getNormalSpeedTime() {
        return mNormalSpeedTime;
    }

    /**
     * Obtain the maximum speed ratio.
     * @return Returns the maximum speed ratio.
     */
    public int getMaxSpeedTime() {
        return mMaxSpeedTime;
    }

    public int getMusicId() {
        return -1;
    }

    /**
     * Reads the string resource with the locale forced to "en", whatever the device locale.
     * mActivity must be non-null.
     */
    protected String getENString(int id) {
        Configuration config = new Configuration(mActivity.getResources().getConfiguration());
        config.setLocale(new Locale("en"));
        Context context = mActivity.createConfigurationContext(config);
        return context.getResources().getString(id);
    }

    public ThemeIcon getSlideIcon() {
        return mThemeIcon;
    }
    public boolean IsContent() {return mIsContent;}
}
