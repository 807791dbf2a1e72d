package com.teltario.microfilm.script;

import android.app.Activity;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Shared default state for scripts. Subclasses set their own values on top of these fields.
 */
public class BasicScript extends Script {
    private String TAG = "BasicScript";

    protected int totalDuration = 0;
    protected int totalSleep = 0;
    protected int mThemeRatio = 0;
    protected boolean mIsFromEncode = false;
    protected boolean mIsInitial = false;

    protected boolean mCanMix = true;
    protected boolean mIsInstagram = false;
    protected boolean mIsSubTheme = false;
    protected boolean mIsContent = false;

    protected int mCategory = 0;

    protected int mNoItem = 0;
    protected int mNoCount = 0;

    protected ArrayList<Object> mEffects = new ArrayList<Object>();
    protected ThemeIcon mThemeIcon = new ThemeIcon();
    /**
     * Defaults to equal full-scale RGB components. The blend colours below use the same 0–255
     * defaults.
     */
    protected float[] mBGColor = {255f, 255f, 255f};

    protected int mBlendModeType = 1;
    protected int mBlendColorType = 1;

    protected int mBlendDrawType = 1;
    protected int mBlendResID = -1;
    protected int[] mBlendColorA = {255, 255, 255};
    protected int[] mBlendColorB = {255, 255, 255};

    protected long mSloganDate = -1;
    protected String mSloganText = "Your Life Made Awesome";

    protected int mLogoSet = 1;
    protected int mLogoColor = 1;

    protected SparseArray<SubTitle> mUserSubtitle = new SparseArray<SubTitle>();
    protected SparseArray<Object> mUserSticker = new SparseArray<Object>();
    protected SparseArray<Object> mUserBorder = new SparseArray<Object>();

    protected Activity mActivity;

    public BasicScript(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public SparseArray<SubTitle> getUserSubTitle() {
        return mUserSubtitle;
    }
}
