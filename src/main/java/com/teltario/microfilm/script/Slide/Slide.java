package com.teltario.microfilm.script.Slide;

import android.app.Activity;
import android.util.SparseArray;

import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * This slide object stores information about the slide.
 * This class also stores the arrangement of layered effects of the slide and its slogan.
 */
public class Slide extends SlideShow {
    private long mSlideId;
    private String mSlideName;
    private HashMap<String, String> mMulti;
    private String mMusicPath;
    private String mMusicPatternPath;
    private float mRed;
    private float mGreen;
    private float mBlue;
    private int mMusicID = -1;

    /**
     * Each outer entry is one slide layer, read by getSlideEffect(index). Each inner list holds
     * that layer's effect specs.
     */
    private ArrayList<ArrayList<SparseArray<Object>>> mSlideScript
                                            = new ArrayList<ArrayList<SparseArray<Object>>>();
    private ArrayList<SparseArray<Object>> mSloganScript = new ArrayList<SparseArray<Object>>();
    private ArrayList<WordCard> mSloganWordCard = new ArrayList<WordCard>();
    private ArrayList<SubTitle> mSloganSubTitle = new ArrayList<SubTitle>();
    private ArrayList<Border> mSloganBorder = new ArrayList<Border>();
    private ArrayList<Sticker> mSloganSticker = new ArrayList<Sticker>();
    private ArrayList<Slogan> mSloganInfo = new ArrayList<Slogan>();

    public Slide(Activity activity) {
        super(activity);
        mIsContent = true;
    }

    /**
     * Sets the ID for the current slide.
     * @param id The ID for this slide.
     */
    public void setSlideID(long id) {
        mSlideId = id;
    }

    /**
     * Sets the name of the current slide.
     *
     * @param name The name of the slide.
     */
    public void setSlideName(String name) {
        mSlideName = name;
    }

    /**
     * Sets the slide image.
     *
     * @param image The path of the slide image.
     */
    public void setSlideImage(String image) {
        mThemeIcon.ThumbNailPath = image;
    }

    public void setMulti(HashMap<String, String> multi) {
        mMulti = multi;
    }

    /**
     * Sets the category of the current slide.
     *
     * @param type The category of the slide.
     */
    public void setCategory(int type) {
        mCategory = type;
    }

    /**
     * Sets the minimum speed of the current slide.
     *
     * @param speed The minimum speed of the slide.
     */
    public void setMinSpeedTime(int speed) {
        mMinSpeedTime = speed;
    }

    /**
     * Sets the normal speed of the current slide.
     *
     * @param speed The normal speed of the slide.
     */
    public void setNormalSpeedTime(int speed) {
        mNormalSpeedTime = speed;
    }

    /**
     * Sets the maximum speed of the current slide.
     *
     * @param speed The maximum speed of the slide.
     */
    public void setMaxSpeedTime(int speed) {
        mMaxSpeedTime = speed;
    }

    /**
     * Sets the music path for the current slide.
     *
     * @param path The music path of the slide.
     */
    public void setMusicPath(String path) {
        mMusicPath = path;
    }

    /**
     * Sets the path of the pattern for the current music.
     *
     * @param pattern The path of the pattern for the current music.
     */
    public void setMusicPatternPath(String pattern) {
        mMusicPatternPath = pattern;
    }

    /**
     * Sets the array of slogan word card effects for the current slide.
     *
     * @param sloganWordCard Slogan word card effect array.
     */
    public void setSloganWordCard(ArrayList<WordCard> sloganWordCard) {
        // The list is kept by reference. Later changes by the caller show up in InitialSlogan,
        // which builds from the list on every call.
        mSloganWordCard = sloganWordCard;
    }

    /**
     * Sets the array of slogan subtitle effects for the current slide.
     *
     * @param sloganSubTitle The array of slogan subtitle effects.
     */
    public void setSloganSubTitle(ArrayList<SubTitle> sloganSubTitle) {
        mSloganSubTitle = sloganSubTitle;
    }

    /**
     * Sets the array of slogan sticker effects for the current slide.
     *
     * @param sloganSticker The array of slogan sticker effects.
     */
    public void setSloganSticker(ArrayList<Sticker> sloganSticker) {
        mSloganSticker = sloganSticker;
    }

    /**
     * Sets the array of slogan border effects for the current slide.
     *
     * @param sloganBorder The array of slogan border effects.
     */
    public void setSloganBorder(ArrayList<Border> sloganBorder) {
        mSloganBorder = sloganBorder;
    }

    /**
     * Sets the array of slogan info effects for the current slide.
     *
     * @param sloganInfo The array of slogan info effects.
     */
    public void setSloganInfo(ArrayList<Slogan> sloganInfo) {
        mSloganInfo = sloganInfo;
    }

    /**
     * Sets the background color of the current slide.
     *
     * @param red The number of red background color.
     * @param green The number of green background color.
     * @param blue The number of blue background color.
     */
    public void setBGColor(float red, float green, float blue) {
        // A new array is built on every call, so an array returned earlier by BGColor() keeps its
        // old values.
        mRed = red;
        mGreen = green;
        mBlue = blue;
        mBGColor = new float[] {mRed, mGreen, mBlue};
    }

    /**
     * Sets the default blending color.
     *
     * @param red The red blending color.
     * @param green The green blending color.
     * @param blue The blue blending color.
     */
    public void setBlendColorA(int red, int green, int blue) {
        // A new array on each call. Arrays handed out by getBlendColorA() are not changed
        // afterwards.
        mBlendColorA = new int[] {red, green, blue};
    }

    /**
     * Sets the second blending color.
     *
     * @param red The red blending color.
     * @param green The green blending color.
     * @param blue The blue blending color.
     */
    public void setBlendColorB(int red, int green, int blue) {
        mBlendColorB = new int[] {red, green, blue};
    }

    /**
     * Sets the path for the blending images.
     *
     * @param path The path for the blending images.
     */
    public void setBlendPath(String path) {
        mBlendPath = path;
    }

    /**
     * Sets the blending mode.
     *
     * @param mode One of the blending modes.
     */
    public void setBlendModeType(int mode) {
        mBlendModeType = mode;
    }

    /**
     * Sets the blending colors.
     *
     * @param color One of the blending colors.
     */
    public void setBlendColorType(int color) {
        mBlendColorType = color;
    }

    /**
     * Sets the manner for drawing blending images.
     *
     * @param type One of the drawing types.
     */
    public void setBlendDrawType(int type) {
        mBlendDrawType = type;
    }

    /**
     * Sets the logo type for the current slide.
     *
     * @param set The logo type in the current slide.
     */
    public void setLogoSet(int set) {
        mLogoSet = set;
    }

    /**
     * Sets the logo color of the current slide.
     *
     * @param color The logo color.
     */
    public void setLogoColor(int color) {
        mLogoColor = color;
    }

    /**
     * Sets the layered effect of the current slide.
     *
     * @param script The layered arrangement of the current slide.
     */
    public void setScript(ArrayList<ArrayList<SparseArray<Object>>> script) {
        mSlideScript = script;
    }

    /**
     * Sets the layered effect of the slogan.
     *
     * @param script The slogan layer arrangement.
     */
    public void setSloganScript(ArrayList<SparseArray<Object>> script) {
        mSloganScript = script;
    }

    /**
     * Sets music ID.
     *
     * @param musicID The music ID.
     */
    public void setMusicID(int musicID) {
        mMusicID = musicID;
    }

    /**
     * Each key is cast to the type EffectLib expects; a stored value of another type throws
     * ClassCastException. An absent key reaches EffectLib as null. Arguments follow the EffectLib
     * parameter order, not key order: 22 and 23 come before 18–21 here.
     */
    private Effect StringEffect(SparseArray<Object> in,
                                ArrayList<WordCard> StringSloganScripts) {
        return EffectLib.String((int[]) in.get(1), (Integer) in.get(2),
                (int[]) in.get(4),
                (Integer) in.get(5), StringSloganScripts,
                (boolean[]) in.get(6),
                (int[]) in.get(8), (Integer) in.get(9), (Integer) in.get(10),
                (float[]) in.get(12), (float[]) in.get(13),
                (float[]) in.get(14), (float[]) in.get(15),
                (float[]) in.get(22), (float[]) in.get(23),
                (float[]) in.get(18), (float[]) in.get(19),
                (float[]) in.get(20), (float[]) in.get(21),
                (Float) in.get(24), (Float) in.get(25), (int []) in.get(26),
                (Boolean) in.get(30), (Boolean) in.get(34),
                (int[]) in.get(27),  (float[][]) in.get(35),
                (float[][]) in.get(36), (boolean[]) in.get(7),
                (float[][]) in.get(32));
    }

    private Effect BasicEffect(SparseArray<Object> in) {
        return EffectLib.Basic((int[]) in.get(1), (Integer) in.get(2),
                (int[]) in.get(4), (boolean[]) in.get(6),
                (int[]) in.get(8), (Integer) in.get(9), (Integer) in.get(10),
                (Boolean) in.get(11), (float[]) in.get(12),
                (float[]) in.get(13), (float[]) in.get(14),
                (float[]) in.get(15), (float[]) in.get(22),
                (float[]) in.get(23), (float[]) in.get(18),
                (float[]) in.get(19), (float[]) in.get(20),
                (float[]) in.get(21), (Float) in.get(24), (Float) in.get(25),
                (float[][]) in.get(16), (int[]) in.get(26),
                (int[]) in.get(29), (int[]) in.get(27),
                (float[][]) in.get(35), (float[][]) in.get(36),
                (boolean[]) in.get(7), (float[][]) in.get(32));
    }

    private Effect FilterEffect(SparseArray<Object> in) {
        return EffectLib.Filter((int[]) in.get(1), (Integer) in.get(2),
                (int[]) in.get(4),
                (int[]) in.get(8), (float[]) in.get(12),
                (float[]) in.get(13), (float[]) in.get(14),
                (float[]) in.get(15), (float[]) in.get(22),
                (float[]) in.get(23), (float[]) in.get(18),
                (float[]) in.get(19), (float[]) in.get(20),
                (float[]) in.get(21), (int[]) in.get(26),
                (int[]) in.get(27), (float[][]) in.get(35),
                (float[][]) in.get(36), (float[][]) in.get(31),
                (Boolean) in.get(34));
    }

    /**
     * Unlike the other builders, keys 18–21 come before 22 and 23, and key 37 is read only here.
     */
    private Effect GroundingEffect(SparseArray<Object> in) {
        return EffectLib.Grounding((int[]) in.get(1), (Integer) in.get(2),
                (Boolean) in.get(37),
                (int[]) in.get(8), (float[]) in.get(12),
                (float[]) in.get(13), (float[]) in.get(14),
                (float[]) in.get(15), (float[]) in.get(18),
                (float[]) in.get(19), (float[]) in.get(20),
                (float[]) in.get(21),(float[]) in.get(22),
                (float[]) in.get(23), (Float) in.get(24),
                (Float) in.get(25), (int[]) in.get(27),
                (float[][]) in.get(35), (float[][]) in.get(36),
                (float[][]) in.get(32));
    }

    private Effect SubTitleEffect(SparseArray<Object> in,
                                  SubTitle SubTitleSloganScripts) {
        return EffectLib.SubTitle((Integer) in.get(2),
                                  SubTitleSloganScripts);
    }

    private Effect StickerEffect(SparseArray<Object> in,
                                 Sticker StickerSloganScripts) {
        return EffectLib.Sticker((Integer) in.get(2),
                                 StickerSloganScripts);
    }

    private Effect BorderEffect(SparseArray<Object> in,
                                Border BorderSloganScripts) {
        return EffectLib.Border((Integer) in.get(2),
                                BorderSloganScripts);
    }

    private Effect SloganEffect(SparseArray<Object> in, Slogan sloganScripts) {
        return EffectLib.Slogan((Integer) in.get(2), sloganScripts);
    }

    /**
     * Slogan lists are read with a separate running index per kind. Each list needs at least as
     * many entries as there are layers of its type, or get() throws IndexOutOfBoundsException.
     * Example: three type-5 layers need three subtitles.
     */
    private ArrayList<Effect> getScript(
            ArrayList<SparseArray<Object>> script,
            ArrayList<WordCard> StringSloganScripts,
            ArrayList<SubTitle> SubTitleSloganScripts,
            ArrayList<Sticker> StickerSloganScripts,
            ArrayList<Border> BorderSloganScripts,
            ArrayList<Slogan> sloganScripts) {
        ArrayList<Effect> effect = new ArrayList<Effect>();
        int SloganCount = 0, SubTitleCount = 0, StickerCount = 0, BorderCount = 0;
            // A spec without key 0 fails when the null is unboxed for the switch. Type values
            // other than 0–7 are skipped without adding an effect.
            for (int k = 0; k < script.size(); ++k) {
                // Key 0 holds the effect type of the layer
                switch ((Integer) script.get(k).get(0)) {
                    case 1: // basic
                        effect.add(BasicEffect(script.get(k)));
                        break;
                    case 0: // string
                        effect.add(StringEffect(script.get(k), StringSloganScripts));
                        break;
                    case 2: // filter
                        effect.add(FilterEffect(script.get(k)));
                        break;
                    case 3: // slogan
                        // Slogan, subtitle, sticker and border layers index into their lists, so a
                        // null list throws here. This matters for getSlideEffect, which passes
                        // null for every list.
                        effect.add(SloganEffect(script.get(k), sloganScripts.get(SloganCount++)));
                        break;
                    case 4: // grounding
                        effect.add(GroundingEffect(script.get(k)));
                        break;
                    case 5: // subtitle
                        effect.add(SubTitleEffect(script.get(k), SubTitleSloganScripts.get(SubTitleCount++)));
                        break;
                    case 6: // sticker
                        effect.add(StickerEffect(script.get(k), StickerSloganScripts.get(StickerCount++)));
                        break;
                    case 7: // border
                        effect.add(BorderEffect(script.get(k), BorderSloganScripts.get(BorderCount++)));
                        break;
                }
                }
        return effect;
    }

    private ArrayList<Border> BorderClone(ArrayList<Border> SloganBorders) {
        ArrayList<Border> clonedBorder = new ArrayList<Border>();
        for(int i = 0; i < SloganBorders.size(); ++i) {
            clonedBorder.add(SloganBorders.get(i).clone());
        }
        return clonedBorder;
    }

    private ArrayList<Sticker> StickerClone(ArrayList<Sticker> SloganStickers) {
        ArrayList<Sticker> clonedSticker = new ArrayList<Sticker>();
        for(int i = 0; i < SloganStickers.size(); ++i) {
            clonedSticker.add(SloganStickers.get(i).clone());
        }
        return clonedSticker;
    }

    private ArrayList<SubTitle> SubTitleClone(ArrayList<SubTitle> SloganSubTitles) {
        ArrayList<SubTitle> clonedSubTitle = new ArrayList<SubTitle>();
        for(int i = 0; i < SloganSubTitles.size(); ++i) {
            clonedSubTitle.add(SloganSubTitles.get(i).clone());
        }
        return clonedSubTitle;
    }

    private ArrayList<WordCard> WordCardClone(ArrayList<WordCard> SloganWordCards) {
        ArrayList<WordCard> clonedWordCard = new ArrayList<WordCard>();
        for(int i = 0; i < SloganWordCards.size(); ++i) {
            clonedWordCard.add(SloganWordCards.get(i).clone());
        }
        return clonedWordCard;
    }

    @Override
    public int getSlideEffectCount() {
        return mSlideScript.size();
    }

    @Override
    public ArrayList<Effect> getSlideEffect(int id_script) {
        // An index at or past the end returns an empty list. A negative index passes the size
        // check and makes get() throw.
        ArrayList<Effect> tmp = new ArrayList<Effect>();
        if (mSlideScript.size() > id_script)
            tmp = getScript(mSlideScript.get(id_script), null, null, null, null, null);
        return tmp;
    }

    @Override
    public ArrayList<Effect> InitialSlogan() {
        // Word cards, subtitles, stickers and borders are passed as clone() results on every call.
        // mSloganInfo is passed as stored.
        return getScript(mSloganScript,WordCardClone(mSloganWordCard),SubTitleClone(mSloganSubTitle),StickerClone(mSloganSticker),BorderClone(mSloganBorder),mSloganInfo);
    }

    @Override
    public long getSlideId() {
        return mSlideId;
    }

    @Override
    public String getSlideName(boolean englishFirst) {
        String slideName;
        Locale locale;
        if (englishFirst)
            locale = Locale.ENGLISH;
        else
            locale = Locale.getDefault();
        String localeStr = locale.toString();
        String deviceLocale = Locale.getDefault().getLanguage()+ "_" + Locale.getDefault().getCountry();
        // Lookup order: full locale string such as "zh_TW", then the language alone, then the
        // device language_country, then the fa_IR table, then mSlideName.
        if (mMulti != null && mMulti.containsKey(locale.toString())) //zh_TW zh_CN
            slideName = mMulti.get(locale.toString());
        else if (mMulti != null && mMulti.containsKey(locale.getLanguage().toString()))
            slideName = mMulti.get(locale.getLanguage().toString());
        else if(mMulti != null && mMulti.containsKey(deviceLocale)) {
            int i;
            // A default locale such as "zh_CN_#Hans" splits into "zh", "CN" and "#Hans". A "#Hans"
            // part switches the key to "zh_CN", which may be missing from the map, giving null.
            String[] strArr = Locale.getDefault().toString().split("_|-");
            for (i = 0; i < strArr.length; ++i)
                if (strArr[i].contains("#Han") && strArr[i].replace("#Han", "").equalsIgnoreCase("s"))
                    deviceLocale = "zh_CN";
            slideName = mMulti.get(deviceLocale);
        }
        else if (localeStr.equals("fa_IR")) {
            slideName = getFA_IRString(mSlideName);
        } else
            slideName = mSlideName;
        return slideName;
    }

    protected String getFA_IRString(String eng) {
        String arStr = "";
        // Switching on a String throws NullPointerException if mSlideName was never set. Every
        // input currently falls to the default and returns mSlideName.
        switch(eng) {
            default:
                arStr = mSlideName;
                break;
        }
        return arStr;
    }

    public String getMusicPath() {
        return mMusicPath;
    }

    @Override
    public int getMusicId() {
        return mMusicID;
    }
}
