/*
 * Reads the system theme once in the constructor and keeps its colors for painting widgets. The
 * mode setting chooses the path: 0 and 1 only set the light/dark flag, while any other value also
 * reads the three colors from Settings.Global. When the theme color is still 0, all three colors
 * come from the attributes of a themed context matching the flag. The paint methods then apply
 * these fixed colors to the action bar, drawables, image views, progress bars and text views, so a
 * later theme change needs a new instance.
 */
package com.teltario.gallery.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.util.AsusThemeUtility;

public class AsusThemePainter {

    /**
     * 0 marks "no color from settings" and triggers the attribute fallback in the constructor.
     */
    private int mThemeColor = 0;
    private int mTextColor = 0;
    private int mBackgroundColor = 0;
    private boolean mIsLightTheme = false;

    public AsusThemePainter(Context context) {
        final String THEME_MODE_KEY = "system_theme_mode";

        // -1 when the key is missing, which lands in the default branch.
        int themeMode = Settings.Global.getInt(context.getContentResolver(), THEME_MODE_KEY, -1);
        Log.v("AsusThemePainter", "create AsusThemePainter by theme type = " + themeMode);
        switch(themeMode) {
            // Modes 0 and 1 leave the colors at 0, so the attribute fallback below always runs for
            // them.
            case 0: // Light theme
                mIsLightTheme = true;
                break;
            case 1: // Dark theme
                mIsLightTheme = false;
                break;
            // A missing is_light_theme value counts as light here.
            case 2:
                mThemeColor = Settings.Global.getInt(context.getContentResolver(),
                        "theme_main_color", 0);
                mBackgroundColor = Settings.Global.getInt(context.getContentResolver(),
                        "theme_background_color", 0);
                mTextColor = Settings.Global.getInt(context.getContentResolver(),
                        "theme_text_color", 0);
                mIsLightTheme = Settings.Global.getInt(context.getContentResolver(),
                        "is_light_theme", 1) == 1;
                break;
            default:
                mThemeColor = Settings.Global.getInt(context.getContentResolver(),
                        "theme_main_color", 0);
                mBackgroundColor = Settings.Global.getInt(context.getContentResolver(),
                        "theme_background_color", 0);
                mTextColor = Settings.Global.getInt(context.getContentResolver(),
                        "theme_text_color", 0);
                // Unlike mode 2, the fallback for is_light_theme follows the current dark-theme
                // state: with the key missing and dark theme on, the default is 0, so
                // mIsLightTheme becomes false.
                int currentThemeTypeN = AsusThemeUtility.isDarkThemeEnable(context) ? 0 : 1; // 1 means Light Theme
                mIsLightTheme = Settings.Global.getInt(context.getContentResolver(),
                        "is_light_theme", currentThemeTypeN) == 1;
                break;
        }

        // Only the theme color is tested, so a set theme color with unset background or text
        // leaves those at 0.
        if(mThemeColor == 0) {
            // Fall back to the theme attributes when the settings provide no colors
            Log.v("AsusThemePainter", "cannot get theme color from SettingsProvider, try to apply painter via attributes");
            // isDarkAsusTheme already reflects the flag chosen above, so the fallback colors match
            // the light/dark choice.
            Context asusTheme = AsusThemeUtility.getAsusTheme(context, isDarkAsusTheme());
            mThemeColor = AsusThemeUtility.getColorAttrInStyleHierarchy(asusTheme, android.R.attr.colorAccent);
            mBackgroundColor = AsusThemeUtility.getColorAttrInStyleHierarchy(asusTheme, android.R.attr.windowBackground);
            mTextColor = AsusThemeUtility.getColorAttrInStyleHierarchy(asusTheme, android.R.attr.textColorPrimary);
        }
    }

    public int getThemeColor() {
        return mThemeColor;
    }
    public int getTextColor() {
        return mTextColor;
    }
    public int getBackgroundColor() {
        return mBackgroundColor;
    }
    public boolean isDarkAsusTheme() {
        return !mIsLightTheme;
    }

    public Spannable getColorfulAppBarTitle(CharSequence title) {
        if(title == null) {
            return null;
        }
        Spannable appBarTitle = new SpannableString(title);
        // Covers the whole title; the inclusive flags also extend the color to text later inserted
        // at either edge. A null title gives null.
        appBarTitle.setSpan(new ForegroundColorSpan(mTextColor), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return appBarTitle;
    }

    public void paintActionBar(Context context, ActionBar actionBar) {
        // ActionBar back arrow and background
        Drawable backArrow = context.getDrawable(R.drawable.gallery_actionbar_back).mutate();
        paintWidgetDrawable(mTextColor, backArrow);
        actionBar.setHomeAsUpIndicator(backArrow);
        actionBar.setBackgroundDrawable(new ColorDrawable(mBackgroundColor));
    }

    public void paintWidgetDrawable(int themeColor, Drawable... targets) {
        paintWidgetDrawable(themeColor, 255, targets);
    }

    /**
     * The alpha argument replaces themeColor's own alpha: 0xFF2196F3 with alpha 128 gives
     * 0x802196F3. A null array is ignored and null elements are skipped.
     */
    public void paintWidgetDrawable(int themeColor, int alpha, Drawable... targets) {
        if(targets == null) {
            return;
        }
        int color = ColorUtils.setAlphaComponent(themeColor, alpha);
        for(Drawable target : targets) {
            if (target != null) {
                target.setTint(color);
            }
        }
    }

    public void paintWidgetImageView(int themeColor, ImageView... targets) {
        paintWidgetImageView(themeColor, 255, targets);
    }

    /**
     * Same alpha rule as the drawable overload, applied as an image tint list.
     */
    public void paintWidgetImageView(int themeColor, int alpha, ImageView... targets) {
        if(targets == null) {
            return;
        }

        int color = ColorUtils.setAlphaComponent(themeColor, alpha);

        for(ImageView target : targets) {
            if(target != null) {
                target.setImageTintList(ColorStateList.valueOf(color));
            }
        }
    }

    /**
     * Uses mThemeColor rather than a parameter; SRC_ATOP recolors the drawable while keeping its
     * own alpha shape.
     */
    public void paintWidgetProgressBar(ProgressBar progressBar) {
        if(progressBar != null) {
            final Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            final Drawable drawableWrap = (indeterminateDrawable != null
                    ? indeterminateDrawable.mutate()
                    : indeterminateDrawable);
            if (drawableWrap != null) {
                drawableWrap.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void paintWidgetTextView(int themeColor, TextView... targets) {
        paintWidgetTextView(themeColor, 255, targets);
    }

    public void paintWidgetTextView(int themeColor, int alpha, TextView... targets) {
        if(targets == null) {
            return;
        }
        int color = ColorUtils.setAlphaComponent(themeColor, alpha);
        // The disabled color always gets alpha 153 (60%), whatever alpha was passed.
        int disabledColor = ColorUtils.setAlphaComponent(color, 153);  // Alpha 60%
        // ColorStateList takes the first matching state set: the negated enabled state matches
        // disabled views, and the empty set matches everything else, so it must come last.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[0]
        };

        int[] colors = new int[] { disabledColor, color };
        ColorStateList colorList = new ColorStateList(states, colors);

        for(TextView target : targets) {
            if(target != null) {
                target.setTextColor(colorList);
            }
        }
    }
}
