/*
 * Builds a title tinted with an alpha that fades in as a collapsing header scrolls, and decides
 * whether the big-title header applies at all. getFadingEffectTitle picks an alpha from the two
 * offsets and hands it to tintTitle. tintTitle resolves a text color, taking it from the
 * activity's theme when 0 is passed, and getColoredString wraps the whole text in one foreground
 * span.
 */
package com.teltario.commonres;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public class AsusResBigTitleUtils {
    public static CharSequence getFadingEffectTitle(int verticalOffset, int scrollingOffset,
                                                    Activity activity, CharSequence title, int textColor) {
        int totalScrollRange = (int) (activity.getResources().getDimension(R.dimen.asusres_cn_big_title_header_height));
        // scrollingOffset decides first: any negative value gives a transparent title and any
        // positive value an opaque one, so verticalOffset matters only when scrollingOffset is
        // zero.
        if (scrollingOffset<0)
            return tintTitle(activity, title, 0 ,textColor);
        if (scrollingOffset>0)
            return tintTitle(activity, title, 255 ,textColor);
        // verticalOffset grows more negative as the header collapses; an offset within the first
        // half of the range (for example -50 with a range of 200) falls through to alpha 0 at the
        // end.
        if (verticalOffset < -totalScrollRange)
            return tintTitle(activity, title,255 ,textColor);
        if (verticalOffset < -(totalScrollRange/2)) {
            // Alpha scales linearly over the second half. With a range of 200, half is 100, so an
            // offset of -150 gives alpha 127 and -200 gives 255, then 255 beyond that.
            int alpha = Math.min(255, (-verticalOffset-(totalScrollRange/2)) * 255 / (totalScrollRange/2));
            return tintTitle(activity, title, alpha, textColor);
        }
        return tintTitle(activity, title,0 , textColor);
    }

    public static boolean isSupportBigTitle(Activity activity) {
        if (AsusResUtils.isZenUISeven(activity) &&
                AsusResUtils.isCNDevice(activity) &&
                !isLandScape(activity)) {
            // From N on, the big title is refused in multi-window mode; older releases skip that
            // check and accept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return !activity.isInMultiWindowMode();
            return true;
        }
        return false;
    }

    private static boolean isLandScape(Context context){
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static CharSequence tintTitle(Activity activity, CharSequence title, int alpha, int textColor) {
        if (title == null) return title;
        String result = title.toString();
        if (TextUtils.isEmpty(result)) return title;

        // A textColor of 0 means "look it up": the theme declared for this activity is read and
        // its asusresActionBarItemColor attribute resolved, and a failed lookup leaves 0.
        if (textColor == 0) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(
                        activity.getComponentName(),0).theme;
                textColor = AsusResTheme.getAttributeColorRes(activity, theme,
                        R.attr.asusresActionBarItemColor);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                textColor = 0;
            }
        }

        // With no usable color the title is returned unchanged, so the fade has no visible effect.
        if (textColor == 0)
            return title;

        // Only the RGB channels of textColor are kept; its own alpha is replaced by the computed
        // one.
        int red = Color.red(textColor);
        int green = Color.green(textColor);
        int blue = Color.blue(textColor);

        int color = Color.argb((alpha), red, green, blue);

        return getColoredString(result, color);
    }

    private static SpannableStringBuilder getColoredString(String res, int color) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        SpannableStringBuilder spannableStringBuilder= new SpannableStringBuilder(res);
        // The span covers the whole string, and with SPAN_EXCLUSIVE_EXCLUSIVE text later inserted
        // at either end is not colored.
        spannableStringBuilder.setSpan(foregroundColorSpan,0,res.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return  spannableStringBuilder;
    }
}
