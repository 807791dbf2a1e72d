/*
 * Answers whether the screen, a bitmap or an image file uses a wide color gamut, and copies
 * bitmaps into a fresh ARGB_8888 buffer. Below API 26, every check returns false and
 * reCreateBitmap returns the source bitmap itself. On one device model, the screen answer comes
 * from a screen-mode system setting instead of the configuration.
 */
package com.teltario.gallery.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.provider.Settings;

import com.teltario.gallery.data.DecodeUtils;

public class WideColorGamutUtils {
    private static final boolean sIsSupportWideColorAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * True only for one specific device name.
     */
    private static final boolean sIsWCGScreenFromSplendidScreenMode = Build.DEVICE.equals("ASUS_Z01QD_1");

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isWCGScreen(Context context) {
        if (!sIsSupportWideColorAPI) {
            return false;
        }
        if (sIsWCGScreenFromSplendidScreenMode) {
            return getScreenWCGForJedi(context);
        } else {
            return context.getResources().getConfiguration().isScreenWideColorGamut();
        }
    }

    /**
     * A missing setting leaves the value at -1, which yields false.
     */
    private static boolean getScreenWCGForJedi(Context context) {
        int splendidScreenMode = -1;
        try {
            splendidScreenMode = Settings.System.getInt(context.getContentResolver(), "asus_splendid_screen_mode_option");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // screen modes that count as wide color gamut
        return splendidScreenMode == 3 ||
                splendidScreenMode == 6;
    }


    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isWCGColorSpace(Bitmap bitmap) {
        if (!sIsSupportWideColorAPI) {
            return false;
        }
        // A bitmap with no color space counts as not wide gamut.
        if (bitmap.getColorSpace() != null) {
            return bitmap.getColorSpace().isWideGamut();
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isWCGColorSpace(String path) {
        if (!sIsSupportWideColorAPI) {
            return false;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only bounds and header fields are requested, and outColorSpace is read from the same
        // options afterward. If it stays null, the file counts as not wide gamut.
        options.inJustDecodeBounds = true;
        DecodeUtils.decodeFile(path, options);
        return options.outColorSpace != null ? options.outColorSpace.isWideGamut() : false;
    }

    public static boolean isShowWCGOverlay(Context context, boolean isSetting) {
        if (!sIsSupportWideColorAPI) {
            return false;
        }
        // Needs both the caller's flag and a wide-gamut screen.
        return isSetting && isWCGScreen(context);
    }

    public static Bitmap reCreateBitmap(final Bitmap source) {
        if (!sIsSupportWideColorAPI) {
            return source;
        }
        // Draws the source into a new bitmap of the same size with filtering and dithering.
        // Callers get a new object only on API 26 and later.
        final Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(newBitmap);
        c.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return newBitmap;
    }
}
