/*
 * Gives every Script method a working default, so a theme subclass only has to supply its effect
 * list and change the protected fields it needs. InitialTheme fills mEffects from InitialScript,
 * then init works out the running time and the item count from it. getTotalDuration, getItemCount
 * and IsInitial report those results, so they mean something only after InitialTheme. The blend,
 * logo, colour and slogan getters hand out the protected fields as they stand. setBlendBitmap,
 * setDateLiteral and getENString reach files, resources or the application object through the
 * activity given to the constructor.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.util.LoaderCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BasicScript extends Script {
    private String TAG = "BasicScript";

    /**
     * Filled in by init: the end time of the effect that ends last, and the sum of all sleeps.
     */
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

    /**
     * Counted by init: effects marked no-item, and effects that count as items without being
     * no-item.
     */
    protected int mNoItem = 0;
    protected int mNoCount = 0;

    protected ArrayList<Effect> mEffects = new ArrayList<Effect>();
    protected ThemeIcon mThemeIcon = new ThemeIcon();
    /**
     * Three channels, white by default; BGColor returns this same array, so a caller that writes
     * into it changes the script.
     */
    protected float[] mBGColor = {255f, 255f, 255f};

    protected int mBlendModeType = 1;
    protected int mBlendColorType = 1;

    protected int mBlendDrawType = 1;
    protected int mBlendResID = -1;
    protected String mBlendPath;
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

    /**
     * Lays the effects out on the time line: each begins when the sleeps of those before it have
     * passed, and the script lasts until the last one ends. Counts the effects that take a photo.
     */
    protected void init() {
        // Resetting first lets init run again on a new effect list without adding onto the old
        // totals.
        totalDuration = 0;
        totalSleep = 0;
        mNoItem = 0;
        mNoCount = 0;
        for (int i = 0; i < mEffects.size(); i++) {
            Effect effect = mEffects.get(i);
            // Example: effects (duration 3000, sleep 2000) then (4000, 1000). The first gives
            // max(0, 0+3000)=3000 and sleep 2000. The second gives max(3000, 2000+4000)=6000. So
            // the script runs 6000 ms, though its sleeps add to 3000.
            totalDuration = Math.max(totalDuration, totalSleep + effect.getDuration());
            totalSleep += effect.getSleep();
            // An effect marked no-item is never counted as an item, even when it is also in count.
            if (effect.getIsNoItem()) {
                mNoItem++;
            } else if (effect.getIsInCount()) {
                mNoCount++;
            }
        }
    }

    /**
     * The time (ms) that the given effects take one after another.
     */
    protected int getScriptSleepTime(ArrayList<Effect> effects) {
        // An empty list gives 0.
        int sleep = 0;
        for (int i = 0; i < effects.size(); i++) {
            sleep += effects.get(i).getSleep();
        }
        return sleep;
    }

    /**
     * A date literal shows the dates of the picked photos: the first, or the first and last when
     * they differ.
     */
    protected void setDateLiteral(Literal literal) {
        // Non-date literals are left as they are; without an activity there is no application to
        // read dates from.
        if (!literal.mIsDateString || mActivity == null) {
            return;
        }
        // The application must be a MicroFilmImpl or the cast throws.
        MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
        // With no start date set, the current time is used. With no end date, the range ends at
        // the start, so only one date shows.
        long start = app.mStartDate > 0 ? app.mStartDate : System.currentTimeMillis();
        long end = app.mEndDate > 0 ? app.mEndDate : start;
        // Type 1 uses the long locale format; any other value uses the short one.
        DateFormat format = literal.mDateStringType == 1
                ? DateFormat.getDateInstance(DateFormat.LONG)
                : DateFormat.getDateInstance(DateFormat.SHORT);
        String first = format.format(new Date(start));
        String last = format.format(new Date(end));
        // Clearing leaves exactly one string, whatever the literal held before.
        literal.mString.clear();
        literal.mString.add(first.equals(last) ? first : first + " - " + last);
    }

    protected String getENString(int id) {
        // Works on a copy of the configuration so the activity's own locale stays as it is; the
        // derived context returns the English text whatever the device language. Needs a non-null
        // activity.
        Configuration config = new Configuration(mActivity.getResources().getConfiguration());
        config.setLocale(new Locale("en"));
        Context context = mActivity.createConfigurationContext(config);
        return context.getResources().getString(id);
    }

    @Override
    public void InitialTheme() {
        // The list is refilled in place, so a reference taken earlier from getEffects sees the new
        // effects.
        mEffects.clear();
        mEffects.addAll(InitialScript());
        init();
        // With the base InitialScript, which returns an empty list, the script stays not initial.
        mIsInitial = mEffects.size() > 0;
    }

    @Override
    public ArrayList<Effect> InitialScript() {
        return new ArrayList<Effect>();
    }

    @Override
    public ArrayList<Effect> InitialSlogan() {
        return new ArrayList<Effect>();
    }

    @Override
    public ArrayList<Effect> InitialBoundary() {
        return new ArrayList<Effect>();
    }

    @Override
    public ArrayList<Effect> getNonSloganTheme() {
        // In the base class this builds a new list on each call, separate from mEffects.
        return InitialScript();
    }

    @Override
    public ArrayList<Effect> getEffects() {
        return mEffects;
    }

    @Override
    public boolean IsInitial() {
        return mIsInitial;
    }

    @Override
    public int getTotalDuration() {
        return totalDuration;
    }

    @Override
    public long getThemeId() {
        return -1;
    }

    @Override
    public String getThemeName(boolean isEng) {
        return "";
    }

    @Override
    public int getThemeFrame() {
        return 0;
    }

    @Override
    public int getMusicId() {
        return -1;
    }

    @Override
    public int getItemCount() {
        // Only effects that init counted as items, so 0 before InitialTheme has run.
        return mNoCount;
    }

    @Override
    public boolean IsCanMix() {
        return mCanMix;
    }

    @Override
    public boolean IsInstagram() {
        return mIsInstagram;
    }

    @Override
    public Drawable getThemeImage(Activity activity) {
        // A resource icon wins when flagged and its id is positive. Otherwise the file path is
        // tried, and null comes back when neither is set or the file can't be decoded.
        if (mThemeIcon.IsResources && mThemeIcon.ThumbNailResources > 0) {
            return activity.getResources().getDrawable(mThemeIcon.ThumbNailResources, null);
        }
        if (mThemeIcon.ThumbNailPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(mThemeIcon.ThumbNailPath);
            if (bitmap != null) {
                return new BitmapDrawable(activity.getResources(), bitmap);
            }
        }
        return null;
    }

    @Override
    public float[] BGColor() {
        return mBGColor;
    }

    @Override
    public int getBlendModeType() {
        return mBlendModeType;
    }

    @Override
    public int getBlendColorType() {
        return mBlendColorType;
    }

    @Override
    public int getBlendDrawType() {
        return mBlendDrawType;
    }

    @Override
    public int getBlendResID() {
        return mBlendResID;
    }

    @Override
    public String getBlendPath() {
        return mBlendPath;
    }

    @Override
    public ArrayList<int[]> getBlendColor() {
        // A new list on each call, but it holds the field arrays themselves, A first, then B;
        // writing an element changes the script's colour.
        ArrayList<int[]> colors = new ArrayList<int[]>();
        colors.add(mBlendColorA);
        colors.add(mBlendColorB);
        return colors;
    }

    @Override
    public int getLogoSet() {
        return mLogoSet;
    }

    @Override
    public int getLogoColor() {
        return mLogoColor;
    }

    /**
     * Puts the blending picture (the file at mBlendPath, else the resource mBlendResID) in the
     * loader cache's slot 5, where the shaders take it from.
     */
    @Override
    public void setBlendBitmap() {
        Bitmap blend = null;
        // A file path takes precedence over the resource id; if neither gives a bitmap, the slot
        // keeps whatever it held.
        if (mBlendPath != null) {
            blend = BitmapFactory.decodeFile(mBlendPath);
        } else if (mBlendResID > 0) {
            blend = BitmapFactory.decodeResource(mActivity.getResources(), mBlendResID);
        }
        if (blend == null) {
            return;
        }
        // The old slot is destroyed first so the new one can take the new picture's size.
        if (LoaderCache.get(5) != null) {
            LoaderCache.destroyBlendingBitmap();
        }
        Bitmap slot = LoaderCache.get(blend.getWidth(), blend.getHeight(), 5);
        if (slot != null) {
            // The picture is copied into the slot at its top-left corner. The decoded bitmap is
            // then recycled, so only the slot's copy remains.
            new android.graphics.Canvas(slot).drawBitmap(blend, 0, 0, null);
        } else {
            Log.e(TAG, "no blending slot");
        }
        blend.recycle();
    }

    /**
     * Themes without borders, stickers, subtitles or word cards use these empty lists; each call
     * returns a new one.
     */
    public ArrayList<Border> InitialBorder() {
        return new ArrayList<Border>();
    }

    public ArrayList<Sticker> InitialSticker() {
        return new ArrayList<Sticker>();
    }

    public ArrayList<SubTitle> InitialSubTitle() {
        return new ArrayList<SubTitle>();
    }

    public ArrayList<WordCard> InitialWordCard() {
        return new ArrayList<WordCard>();
    }

    /**
     * The words the slide show's slogans show.
     */
    @Override
    public String getSloganText() {
        return mSloganText;
    }

    @Override
    public void setSloganText(String text) {
        // Stored as given; null is not checked here.
        mSloganText = text;
    }
}
