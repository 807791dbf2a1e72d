/*
 * Static helpers that style the status bar, navigation bar, ripples, layout padding and preference
 * screens, plus device checks that drive those choices. Most device checks query a package-manager
 * system feature through hasSystemFeature and cache the answer in a static string, where "" means
 * not yet asked, so each feature is queried once per process. isCNDevice and isJedi use that cache
 * only on Q and later, and otherwise read SystemProperty on every call. Theme choice reads the
 * "system_theme_type" system setting on each call. Several methods catch and print exceptions
 * instead of throwing them.
 */
package com.teltario.commonres;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.Arrays;

public class AsusResUtils {
    /**
     * Cache fields: "" until first queried, then "true" or "false" from String.valueOf on the
     * feature result.
     */
    private static String isCN = "";
    private static String isRogDevice = "";
    private static String isJedi = "";
    private static String isZenUIFourPFive = "";
    private static String isZenUISeven = "";

    @Deprecated
    @TargetApi(Build.VERSION_CODES.M)
    public static void setLightStatusBar(Activity activity, boolean isLight) {
        setStatusBar(activity, isLight);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void setStatusBar(Activity activity, boolean isLight) {
        try {
            View decor = activity.getWindow().getDecorView();
            int uiOptions = decor.getSystemUiVisibility();
            int flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Returns early when the light-status-bar bit already matches the request; the OR and
            // AND-NOT below change only that bit and keep the other visibility flags.
            if ((uiOptions & flag) == (isLight ? flag : 0))
                return;
            if (isLight)
                decor.setSystemUiVisibility(uiOptions | flag);
            else
                decor.setSystemUiVisibility(uiOptions & (~flag));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    public static void setBottomNavigationViewRipple(Context context, View view) {
        int colorAccent;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                TypedValue colorAccentTypedValue = new TypedValue();
                context
                        .getTheme()
                        .resolveAttribute(android.R.attr.colorAccent, colorAccentTypedValue,
                                true);
                colorAccent = colorAccentTypedValue.data;
            } catch (Exception e) {
                e.printStackTrace();
                // The same fallback accent is used when resolving the theme attribute throws and
                // on releases before 21.
                colorAccent = Color.parseColor("#0dafed");
            }
        } else
            colorAccent = Color.parseColor("#0dafed");
        setBottomNavigationViewRipple(context, view, colorAccent);
    }

    @TargetApi(21)
    public static void setBottomNavigationViewRipple(Context context, View view, int colorAccent) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        // The ripple keeps the accent's RGB and forces alpha to 0x40, about 25%; for example an
        // accent of 0xFF0DAFED becomes 0x400DAFED.
        int[] colors = new int[]{
                0x40000000 | (colorAccent & 0xffffff),
        };
        // copyOfRange(states, 1, 2) passes only the empty state set, which matches every state,
        // paired with the single color.
        ColorStateList colorStateList = new ColorStateList(Arrays.copyOfRange(states, 1, 2), colors);
        ColorDrawable mask;
        if (Build.VERSION.SDK_INT >= 23)
            mask = new ColorDrawable(context.getColor(android.R.color.white));
        else
            mask = new ColorDrawable(
                    context.getResources().getColor(android.R.color.white));
        // The white ColorDrawable acts as the ripple mask, bounding the ripple to the view, and
        // the null content layer means nothing is drawn beneath it.
        RippleDrawable colorDrawable = new RippleDrawable(colorStateList, null, mask);
        view.setBackground(colorDrawable);
    }

    @TargetApi(24)
    public static void setNavigationBar(Activity activity, boolean isLight, final int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a color of 0 means the theme's navigation-bar attribute, looked up in
            // the style from getAsusResThemeStyle; if that also gives 0 the bar color is left as
            // it is, but the flags below are still applied.
            int navigationBar = color;
            if (color == 0)
                navigationBar = AsusResTheme.getAttributeColorRes(activity,
                        getAsusResThemeStyle(activity, isLight),
                        R.attr.asusresNavigationBarBgColor);
            if (navigationBar != 0) {
                activity.getWindow().setNavigationBarColor(navigationBar);
            }
            // The platform draws a navigation bar color only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_NAVIGATION cleared.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decor = activity.getWindow().getDecorView();
            int uiOptions = decor.getSystemUiVisibility();
            int flag = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            if (isLight)
                decor.setSystemUiVisibility(uiOptions | flag);
            else
                decor.setSystemUiVisibility(uiOptions & (~flag));
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int lightColor = activity.getResources().getColor(R.color.asusres_navigation_bar_bg_color_light);
            int OldColor = activity.getResources().getColor(R.color.asusres_navigation_bar_bg_old_color_light);
            int darkColor = activity.getResources().getColor(shouldApplyRogTheme(activity, isLight) ?
                    R.color.asusres_navigation_bar_bg_color_rog_dark : R.color.asusres_navigation_bar_bg_color_dark);
            if (isZenUIFourPFive(activity)) {
                activity.getWindow().setNavigationBarColor(
                        isLight ? isSupportNewNavigationBarBgColor(activity) ? lightColor : OldColor : darkColor);
            }
        }
    }

    @TargetApi(24)
    public static void setNavigationBar(Activity activity, boolean isLight) {
        setNavigationBar(activity, isLight, 0);
    }

    private static boolean isSupportNewNavigationBarBgColor(Context context) {
        return context.getPackageManager().hasSystemFeature("navigationbar_support_new_default_color");
    }

    @TargetApi(17)
    public static void updateLayout(View root) {
        try {
            // Sets only the top padding from a dimension and zeroes the other three sides,
            // replacing any padding the view had; with clipToPadding off, content scrolls into
            // that padded area.
            root.setPaddingRelative(
                    0,
                    root.getContext().getResources().getDimensionPixelOffset(
                            R.dimen.asusres_activity_layout_padding_top),
                    0,
                    0);
            root.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                vg.setClipToPadding(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateLayoutForPreferenceFragment(PreferenceFragment fragment, View root) {
        try {
            // The cast expects a ListView with id android.R.id.list under root; if it is absent or
            // another type, the exception is printed and nothing below runs.
            android.widget.ListView list = (ListView) root.findViewById(android.R.id.list);
            list.setFooterDividersEnabled(false);
            list.setOverscrollFooter(new ColorDrawable(0x00000000));
            PreferenceScreen preferenceScreen = fragment.getPreferenceScreen();
            if (preferenceScreen != null) {
                if(isCNDevice(root.getContext()))
                    updatePreferenceLayoutForCN(preferenceScreen);
                else {
                    // Outside CN the first preference gets the first-place category layout if it
                    // is a category, and categories with empty titles are removed. The i-- makes
                    // the loop look again at the index whose item just shifted down: with empty
                    // categories at 1 and 2, removing 1 moves the other to 1, which is checked
                    // next.
                    for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                        if (preferenceScreen.getPreference(i) instanceof PreferenceCategory) {
                            if (i == 0)
                                preferenceScreen.getPreference(i).setLayoutResource(
                                        R.layout.asusres_preference_category_with_first_place_material);
                            if (TextUtils.isEmpty(preferenceScreen.getPreference(i).getTitle())) {
                                preferenceScreen.removePreference(preferenceScreen.getPreference(i));
                                i--;
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        preferenceiconSpaceReservedForWW(preferenceScreen);
                }
                // List padding is applied only when the screen is null, empty, or does not start
                // with a category.
                if (preferenceScreen.getPreferenceCount() > 0
                        && preferenceScreen.getPreference(0) instanceof PreferenceCategory)
                    return;
            }
            updateLayout(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses into each category before giving the category itself the CN category layout; among
     * other preferences only multi-select, ringtone and dialog preferences get the CN preference
     * layout.
     */
    private static void updatePreferenceLayoutForCN(PreferenceGroup preferenceGroup) {
        for(int i = 0; i < preferenceGroup.getPreferenceCount(); i++){
            if(preferenceGroup.getPreference(i) instanceof PreferenceCategory) {
                updatePreferenceLayoutForCN((PreferenceGroup)preferenceGroup.getPreference(i));
                preferenceGroup.getPreference(i).setLayoutResource(R.layout.asusres_cn_preference_category_material);
            } else if (preferenceGroup.getPreference(i) instanceof MultiSelectListPreference ||
                    preferenceGroup.getPreference(i) instanceof RingtonePreference ||
                    preferenceGroup.getPreference(i) instanceof DialogPreference) {
                preferenceGroup.getPreference(i).setLayoutResource(R.layout.asusres_cn_preference_material);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void preferenceiconSpaceReservedForWW(PreferenceGroup preferenceGroup) {
        // Walks nested categories so that every non-category preference at any depth reserves icon
        // space; categories are not marked themselves.
        for(int i = 0; i < preferenceGroup.getPreferenceCount(); i++){
            if(preferenceGroup.getPreference(i) instanceof PreferenceCategory)
                preferenceiconSpaceReservedForWW((PreferenceGroup)preferenceGroup.getPreference(i));
            else
                preferenceGroup.getPreference(i).setIconSpaceReserved(true);
        }
    }

    /**
     * isLight is not read. On devices where isRogDevice is true this returns true unless the
     * setting equals 1, and an unset setting reads as 0, so it also returns true.
     */
    public static boolean shouldApplyRogTheme(Context context, boolean isLight) {
        if(isRogDevice(context)){
            int themeType = Settings.System.getInt(context.getContentResolver(), "system_theme_type", 0);
            if(themeType != 1)
                return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getAsusResThemeStyle(Context context, boolean isLight) {
        // An unset setting reads as 0, which, like any value not listed, takes the default branch.
        int themeType = Settings.System.getInt(context.getContentResolver(), "system_theme_type", 0);
        switch(themeType){
            case 1:
                return isLight ? R.style.Theme_AsusRes_Light : R.style.Theme_AsusRes;
            case 2: // rog
                return isLight ? R.style.Theme_AsusRes_Rog_Light : R.style.Theme_AsusRes_Rog;
            case 3: // cinnamon
                return isLight ? R.style.Theme_AsusRes_Cinnamon_Light : R.style.Theme_AsusRes_Cinnamon;
            case 4: // black
                return isLight? R.style.Theme_AsusRes_Black_Light : R.style.Theme_AsusRes_Black;
            case 5: // green
                return isLight? R.style.Theme_AsusRes_Green_Light : R.style.Theme_AsusRes_Green;
            case 6: // ocean
                return isLight? R.style.Theme_AsusRes_Ocean_Light : R.style.Theme_AsusRes_Ocean;
            case 7: // space
                return isLight? R.style.Theme_AsusRes_Space_Light : R.style.Theme_AsusRes_Space;
            case 8: // orchid
                return isLight? R.style.Theme_AsusRes_Orchid_Light : R.style.Theme_AsusRes_Orchid;
            case 9: // purple
                return isLight? R.style.Theme_AsusRes_Purple_Light : R.style.Theme_AsusRes_Purple;
            case 99:  // testing
                return isLight? R.style.Theme_AsusRes_Testing_Light : R.style.Theme_AsusRes_Testing;
            default:
                if(isRogDevice(context))
                    return isLight ? R.style.Theme_AsusRes_Rog_Light : R.style.Theme_AsusRes_Rog;
                else
                    return isLight ? R.style.Theme_AsusRes_Light : R.style.Theme_AsusRes;
        }
    }

    public static boolean isCNDevice(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The cached string is filled on the first call and reused afterwards; on earlier
            // releases the SKU is compared with "CN", ignoring case, on every call.
            isCN = hasSystemFeature(context, isCN, "asus.software.sku.CN");
            return Boolean.parseBoolean(isCN);
        } else
            return "CN".compareToIgnoreCase(SystemProperty.getSku()) == 0;
    }

    static boolean isRogDevice(Context context) {
        isRogDevice = hasSystemFeature(context, isRogDevice, "asus.software.zenui.rog");
        return Boolean.parseBoolean(isRogDevice);
    }

    static boolean isJedi(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isJedi = hasSystemFeature(context, isJedi, "asus.software.project.ZS600KL");
            return Boolean.parseBoolean(isJedi);
        } else
            return TextUtils.equals("ZS600KL", SystemProperty.getProduct());
    }

    private static boolean isZenUIFourPFive(Context context) {
        isZenUIFourPFive = hasSystemFeature(context, isZenUIFourPFive, "asus.software.zenui.fourfive");
        return Boolean.parseBoolean(isZenUIFourPFive);
    }

    static boolean isZenUISeven(Context context) {
        isZenUISeven = hasSystemFeature(context, isZenUISeven, "asus.software.zenui.seven");
        return Boolean.parseBoolean(isZenUISeven);
    }

    /**
     * The last argument is the feature name queried, whatever the caller. A non-empty s is
     * returned untouched, and callers store the result back into their cache field.
     */
    private static String hasSystemFeature(Context context, String s, String zenuiSeven) {
        if (s.equals("")) {
            s = String.valueOf(context.getPackageManager().hasSystemFeature(zenuiSeven));
        }
        return s;
    }

}
