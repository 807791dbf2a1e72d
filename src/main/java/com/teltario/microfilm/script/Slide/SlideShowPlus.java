/*
 * Loads one bundled theme as a Slide read from an asset file and hands it the layer, slogan, ID
 * and name queries, while this class sets its own logo, speed and thumbnail values. The music ID
 * comes from the chosen enum constant rather than from the loaded slide.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;
import android.util.JsonReader;

import com.teltario.microfilm.config.SlideConfig;
import com.teltario.microfilm.script.effects.Effect;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SlideShowPlus extends SlideShow {
    private Slide mSlide;
    /**
     * Copied from the enum in the constructor; getMusicId returns it instead of the wrapped
     * slide's value.
     */
    private int mMusicId;

    public SlideShowPlus(Activity activity, SlideShowPlusEnum enums) {
        super(activity);
        mLogoSet = 2;
        mLogoColor = 2;
        mMinSpeedTime = 3;
        mNormalSpeedTime = 5;
        mMaxSpeedTime = 7;
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = enums.getDrawableResId();
        // The superclass constructor must already have stored mActivity, since SlideConfig and
        // readMapFile both use it to reach the assets.
        SlideConfig sc = new SlideConfig(mActivity);
        mSlide = sc.ReadAssetSlide(enums.getInfoPath());
        mMusicId = enums.getMusicId();
        // Attached after loading so that Slide.getSlideName can look up localized names by keys
        // such as "zh_TW" or a bare language code.
        mSlide.setMulti(readMapFile(enums.getLangPath()));
    }

    @Override
    public int getSlideEffectCount() {
        return mSlide.getSlideEffectCount();
    }

    @Override
    public ArrayList<Effect> getSlideEffect(int id_script) {
        return mSlide.getSlideEffect(id_script);
    }

    @Override
    public ArrayList<Effect> InitialSlogan() {
        return mSlide.InitialSlogan();
    }

    @Override
    public long getSlideId() {
        return mSlide.getSlideId();
    }

    @Override
    public String getSlideName(boolean englishFirst) {
        return mSlide.getSlideName(englishFirst);
    }

    @Override
    public int getMusicId() {
        return mMusicId;
    }

    /**
     * Parses a flat JSON object of string names to string values into a map. On any failure the
     * stack trace is printed and the entries read so far are returned, so the result is never null
     * and may be empty.
     */
    private HashMap<String, String> readMapFile(String path) {
        HashMap<String, String> tmp = new HashMap<>();
        try(InputStream inputStream = mActivity.getAssets().open(path);
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"))) {
            jsonReader.beginObject();
            while (jsonReader.hasNext())
                tmp.put(jsonReader.nextName(), jsonReader.nextString());
            jsonReader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }
}
