/*
 * Static helpers for the gallery app that convert screen units, measure map distances, format
 * durations and coordinates, probe installed packages, providers and system properties, and adjust
 * system UI, menus and views. Most methods read process-wide static state that initialize(Context)
 * fills in: the context, the window manager, a shared DisplayMetrics and the pixel density. So it
 * must run before the screen, density, tablet and property-backed calls. init(Context) separately
 * computes the low-memory flag and may enable a receiver and schedule a repeating sync. Other
 * static fields pass shared switches between screens: multi-select mode and its maps, video window
 * insets, a cached permission result and the hide-cloud flag, with only checkTargetProject and
 * isHideCloudFeature synchronized.
 */
package com.teltario.gallery.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActionBar;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudAutoSync;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudReceiver;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.common.ApiHelper;
import com.teltario.gallery.cta.CtaChecker;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.settings.padsettings.SettingActivity;
import com.teltario.gallery.ui.TiledScreenNail;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The class is used only through static members, and its state lives in static fields for the life
 * of the process.
 */
public class EPhotoUtils {
    private static final String TAG = "GalleryUtils";
    /**
     * One degree in radians; fastDistanceMeters uses it as the cutoff between the flat
     * approximation and the haversine formula.
     */
    private static final double RADIAN_PER_DEGREE = 0.017453292519943295;
    /**
     * Both distance methods multiply an angle in radians by this radius, so 0.001 rad becomes 6367
     * m.
     */
    private static final double EARTH_RADIUS_METERS = 6367000.0;

    /**
     * Shared selection maps that one screen hands to another through the setters below; null until
     * a caller sets one.
     */
    private static HashMap<String, Integer> mMultiSelectFileID = null;
    private static HashMap<Path, Path> mMultiSelectAlbumID = null;
    /**
     * Longest screen side in pixels; it stays 800 until initializeThumbnailSizes replaces it from
     * the real display.
     */
    public static int sMaxPixels = 800;
    private static Context sContext;

    /**
     * Stays -1 until initialize reads the display density, so dpToPixel called before that returns
     * negative values.
     */
    private static float sPixelDensity = -1f;
    /**
     * One DisplayMetrics reused by getScreenWidth and getScreenHeight, which refresh it on each
     * call; isTablet and showCompleteTitle read its density right after such a refresh.
     */
    private static DisplayMetrics mDisplayMetrics;
    private static CtaChecker mchecker;
    private static WindowManager mWindowManager;

    private static boolean sCameraAvailableInitialized = false;
    private static boolean isMultiSelectMode = false;
    private static Rect mVideoWindowInsets = new Rect();

    /**
     * Thread recorded by setRenderThread; volatile so a check made on another thread sees the
     * latest value.
     */
    private static volatile Thread sCurrentThread;
    /**
     * Set once the first render-thread warning is logged, so later violations stay silent.
     */
    private static volatile boolean sWarned;
    /**
     * Set to true by checkTargetProject; nothing in this class sets it back to false.
     */
    private static boolean isHideCloudFeature = false;
    private static String HideCloudDevices[] = new String[] {"K00X","ASUS_Z00D"};
    /**
     * Caches a granted result of checkCTANetworkPermission. A false result is not cached, so the
     * check repeats until it passes or until the reset below runs.
     */
    private static boolean isCtaCheck_flag = false;

    /**
     * Clears the cached result so the next checkCTANetworkPermission call asks the checker again.
     */
    public static void resetEPhotoUtilsCTAflag() {
        isCtaCheck_flag = false;
    }

    /**
     * Stores the context and window manager, then loads the default display's metrics into the
     * shared DisplayMetrics. From those it derives the density, the placeholder color and the
     * thumbnail sizes.
     */
    public static void initialize(Context context) {
        sContext = context;

        final DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        mDisplayMetrics = metrics;
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        sPixelDensity = metrics.density;
        Resources r = context.getResources();
        TiledScreenNail.setPlaceholderColor(r.getColor(R.color.background_screen));
        initializeThumbnailSizes(metrics, r);

        // System properties are read here once; isHideCloudFeature only returns what this sets.
        checkTargetProject();
    }

    public static void initializeThumbnailSizes(DisplayMetrics metrics, Resources r) {
        // Example: a 1080 x 1920 display gives sMaxPixels 1920, thumbnail sizes 960 and 320, and a
        // tiled max side of 960; integer division drops any remainder.
        sMaxPixels = Math.max(metrics.heightPixels, metrics.widthPixels);
        MediaItem.setThumbnailSizes(sMaxPixels / 2, sMaxPixels / 6);
        TiledScreenNail.setMaxSide(sMaxPixels / 2);
    }

    /**
     * Splits a packed ARGB int into four 0..1 floats in A, R, G, B order; 0x80FF0000 gives about
     * {0.502, 1, 0, 0}.
     */
    public static float[] intColorToFloatARGBArray(int from) {
        return new float[] { Color.alpha(from) / 255f,
                Color.red(from) / 255f,
                Color.green(from) / 255f,
                Color.blue(from) / 255f };
    }

    public static int getScreenWidth() {
        // Re-reads the metrics on each call so a rotation is reflected; this also overwrites the
        // shared DisplayMetrics that other methods read.
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        return mDisplayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        return mDisplayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        // Reads the metrics of the given context's resources rather than the default display, and
        // does not depend on initialize.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isTablet() {
        // Masking with 0xf keeps the screen-size bits of screenLayout, and an xlarge size decides
        // at once.
        if ((sContext.getResources().getConfiguration().screenLayout & 0xf) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true;
        }
        // Otherwise the width in dp decides, with a higher bar in landscape. For example, 1080 px
        // at density 2.625 is about 411 dp, below 600, so the device is not a tablet.
        // getScreenWidth runs before the density is read, so the metrics are fresh.
        if (!isLandscape()) {
            return getScreenWidth() / mDisplayMetrics.density >= 600;
        } else {
            return getScreenWidth() / mDisplayMetrics.density >= 800;
        }
    }

    public static float dpToPixel(float dp) {
        // Before initialize the density is -1, so results come out negative.
        return sPixelDensity * dp;
    }

    public static int dpToPixel(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, which gives 8.
        return Math.round(dpToPixel((float) dp));
    }

    public static int meterToPixel(float meter) {
        // The meters are multiplied by 39.37 and 160 to get dp, then scaled by the density. For
        // example, 0.01 m gives 62.992 dp, about 126 px at density 2.
        return Math.round(dpToPixel(meter * 39.37f * 160f));
    }

    public static byte[] getBytes(String in) {
        // Writes two bytes per char, low byte first, so 'A' becomes 0x41, 0x00. The array length
        // is twice the string length, and no byte-order mark is added.
        byte[] result = new byte[in.length() * 2];
        int output = 0;
        char ch;
        for (char c : in.toCharArray()) {
            ch = c;
            result[output++] = (byte) (ch & 0x00FF);
            // char is unsigned, so the shift brings in zeros and leaves just the high byte.
            result[output++] = (byte) (ch >> 8);
        }
        return result;
    }

    public static void setRenderThread() {
        // Records the calling thread for assertNotInRenderThread and passes the same call on to
        // the common Utils.
        sCurrentThread = Thread.currentThread();
        com.teltario.gallery.common.Utils.setRenderThread();
    }

    public static void assertNotInRenderThread() {
        // Only logs, with a Throwable to carry the stack trace, and never throws. Only the first
        // offending call in the process is reported.
        if (!sWarned) {
            if (Thread.currentThread() == sCurrentThread) {
                sWarned = true;
                Log.w("GalleryUtils", new Throwable("Should not do this in render thread"));
            }
        }
    }

    public static double fastDistanceMeters(double latRad1, double lngRad1,
            double latRad2, double lngRad2) {
        // If latitude or longitude differ by more than one degree, the flat approximation drifts,
        // so the haversine method is used instead.
        if (Math.abs(latRad1 - latRad2) > RADIAN_PER_DEGREE
                || Math.abs(lngRad1 - lngRad2) > RADIAN_PER_DEGREE) {
            return accurateDistanceMeters(latRad1, lngRad1, latRad2, lngRad2);
        }
        // Flat-earth approximation for small distances
        double sineLat = (latRad1 - latRad2);
        // Despite the names, these are plain angle differences, which stand in for the sines at
        // small angles.
        double sineLng = (lngRad1 - lngRad2);
        // Longitude differences shrink by the cosine of the mean latitude, squared here to match
        // the squared differences. For example, dLat 0.001 rad and dLng 0 give sqrt(0.000001) *
        // 6367000 = 6367 m.
        double cosTerms = Math.cos((latRad1 + latRad2) / 2.0);
        cosTerms = cosTerms * cosTerms;
        double trigTerm = sineLat * sineLat + cosTerms * sineLng * sineLng;
        trigTerm = Math.sqrt(trigTerm);
        return EARTH_RADIUS_METERS * trigTerm;
    }

    public static double accurateDistanceMeters(double lat1, double lng1,
            double lat2, double lng2) {
        // Haversine: a is the squared half-chord, and the distance is 2R times atan2(sqrt(a),
        // sqrt(1 - a)).
        double sinDeltaLatDiv2 = Math.sin((lat1 - lat2) * 0.5);
        double sinDeltaLngDiv2 = Math.sin((lng1 - lng2) * 0.5);
        double a = sinDeltaLatDiv2 * sinDeltaLatDiv2
                + sinDeltaLngDiv2 * sinDeltaLngDiv2 * Math.cos(lat1) * Math.cos(lat2);
        // max(0, 1 - a) stops rounding that pushes a just above 1 from taking the square root of a
        // negative number, which would give NaN.
        return EARTH_RADIUS_METERS * 2
                * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0.0, 1.0 - a)));
    }

    public static final double toMile(double meter) {
        // Divides by 1609 meters per mile, so 3218 m gives 2.0.
        return meter / 1609;
    }

    public static void startCameraActivity(Context context) {
        // NEW_TASK lets a non-activity context start it, and CLEAR_TOP removes activities above an
        // existing instance in its task.
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startGalleryActivity(Context context) {
        // Uses the same flags, aimed at the gallery's own main activity.
        Intent intent = new Intent(context, EPhotoActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static boolean isValidLocation(double latitude, double longitude) {
        // (0, 0) counts as no location; any other pair is valid, even one with a zero part.
        return (latitude != 0) || (longitude != 0);
    }

    public static String formatLatitudeLongitude(String format,
            double latitude, double longitude) {
        // ENGLISH keeps '.' as the decimal separator, so URIs built from this still parse in
        // locales that would write a comma.
        return String.format(Locale.ENGLISH, format, latitude, longitude);
    }

    public static void showOnMap(Context context, double latitude, double longitude) {
        try {
            // There are two map routes. On the CN or CTA build, an intent: URI string is parsed
            // into an Intent for a third-party map app; otherwise a view intent goes to a fixed
            // maps component.
            if (CloudUtils.isCNSku() || CloudUtils.isCTA()) {
                String uri = null;
                String mylocation = "My location";
                uri = String.format(Locale.ENGLISH, "intent://map/marker?"
                        + "location=%f,%f&title=%s&content=(%f,%f)&src=asus|gallery"
                        + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
                        latitude, longitude, mylocation, latitude, longitude);

                DebugLog.d("GalleryUtils", "Baidu map uri: " + Uri.parse(uri));
                // Intent.getIntent parses the intent: URI scheme and throws URISyntaxException on
                // a malformed string, which the last catch handles.
                Intent intent = Intent.getIntent(uri);
                context.startActivity(intent);
            } else {
                String uri = null;
                uri = formatLatitudeLongitude("http://maps.google.com/maps?f=q&q=(%f,%f)",
                        latitude, longitude);
                ComponentName compName = new ComponentName(
                        "com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                // setComponent pins the target, so a missing app throws ActivityNotFoundException
                // instead of showing a chooser.
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        .setComponent(compName);
                context.startActivity(mapsIntent);
            }
        } catch (ActivityNotFoundException e) {
            // When no map app is found, the CN or CTA build only logs. Other builds retry with a
            // generic geo: URI that any map handler can take.
            if (CloudUtils.isCNSku() || CloudUtils.isCTA()) {
                Log.e(TAG, "==============Robin:  Baidu map apk non-install========");
            } else {
                Log.e(TAG, "GMM activity not found!", e);
                String url = null;
                url = formatLatitudeLongitude("geo:%f,%f", latitude, longitude);
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // This second start runs inside the catch block, so if nothing handles geo: the
                // exception reaches the caller.
                context.startActivity(mapsIntent);
            }
        }catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e(TAG, "==============Robin:  Baidu map uri parse error========");

        }
    }

    /**
     * The matrix is filled column by column, with column 2 set to (x, y, 1, 1). A point (px, py,
     * pz, 1) therefore maps to (x*pz - z*px, y*pz - z*py, pz, pz - z).
     */
    public static void setViewPointMatrix(float matrix[],
            float x, float y, float z) {
        // The matrix is stored in column-major order.
        matrix[ 0] = -z;
        matrix[ 1] =  0;
        matrix[ 2] =  0;
        matrix[ 3] =  0;

        matrix[ 4] =  0;
        matrix[ 5] = -z;
        matrix[ 6] =  0;
        matrix[ 7] =  0;

        matrix[ 8] =  x;
        matrix[ 9] =  y;
        matrix[10] =  1;
        matrix[11] =  1;

        matrix[12] =  0;
        matrix[13] =  0;
        matrix[14] =  0;
        matrix[15] = -z;
    }

    public static int getBucketId(String path) {
        // Lower-cases with the default locale before hashing, so paths that differ only in case
        // share an id; unrelated paths can also collide, as with any String hash.
        return path.toLowerCase().hashCode();
    }

    public static String formatDuration(final Context context, int durationValue) {
        // Splits seconds into hours, minutes and seconds. 3725 gives 1, 2, 5 and the long format;
        // 125 gives 0, 2, 5 and the short format, which has no hours.
        int h = durationValue / 3600;
        int m = (durationValue - h * 3600) / 60;
        int s = durationValue - (h * 3600 + m * 60);
        String durationString;

        if (h == 0) {
            durationString = String.format(
                    context.getString(R.string.durationFormatShort), m, s);
        } else {
            durationString = String.format(
                    context.getString(R.string.durationFormatLong), h, m, s);
        }
        return durationString;
    }

    @TargetApi(11)
    public static int determineTypeBits(Context context, Intent intent) {
        String type = intent.resolveType(context);
        int typeBits;
        if ("*/*".equals(type)) {
            typeBits = 3;
        } else if ("image/*".equals(type)
                || MediaStore.Images.Media.CONTENT_TYPE.equals(type)) {
            typeBits = 1;
        } else if ("video/*".equals(type)
                || MediaStore.Video.Media.CONTENT_TYPE.equals(type)) {
            typeBits = 2;
        } else {
            typeBits = 3;
        }
        // The extra is read only when ApiHelper reports that the platform has it.
        if (ApiHelper.HAS_INTENT_EXTRA_LOCAL_ONLY
                && intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false)) {
            typeBits |= 4;
        }
        return typeBits;
    }

    public static int getSelectionModePrompt(int typeBits) {
        // The video bit without the image bit gives the video prompt, and both bits give the
        // generic item prompt. Anything without the video bit, including 0 and 4, gives the image
        // prompt.
        if ((typeBits & 2) != 0) {
            return (typeBits & 1) == 0
                    ? R.string.select_video
                    : R.string.select_item;
        }
        return R.string.select_image;
    }

    public static boolean hasSpaceForSize(long size) {
        // External storage that isn't mounted counts as having no space.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        String path = Environment.getExternalStorageDirectory().getPath();
        try {
            StatFs stat = new StatFs(path);
            // The cast to long comes before the multiply, so a large block count times the block
            // size can't overflow int. The comparison is strict, so exactly size bytes free
            // returns false.
            return stat.getAvailableBlocks() * (long) stat.getBlockSize() > size;
        } catch (Exception e) {
            Log.i("GalleryUtils", "Fail to access external storage", e);
        }
        return false;
    }

    public static boolean checkIfShowTutorial(Context mContext, String prefString) {
        // The cast requires an Activity context. Only the default display, id 0, gets tutorials;
        // on any other display this returns false and shows nothing.
        boolean tuto = false;
        if (((Activity) mContext).getWindowManager().getDefaultDisplay().getDisplayId() == 0) {
            // The flag comes from a fixed preferences file, and a false value shows the tutorial.
            // The return value is the stored flag, not whether a tutorial was shown, and nothing
            // here writes the flag.
            SharedPreferences pref = mContext.getSharedPreferences(
                    "com.teltario.Ephoto" + "_preferences", Context.MODE_PRIVATE);
            tuto = pref.getBoolean(prefString, false);
            if (!tuto) {
                ShowTutorial(mContext, prefString);
            }
        }
        return tuto;
    }

    private static void ShowTutorial(Context mContext, String prefString) {
        // Looks up the single tutorial fragment by its tag. One of the same type already on screen
        // is left alone, so repeated calls don't stack it again.
        FragmentTutorial frag = (FragmentTutorial) ((Activity) mContext)
                .getFragmentManager().findFragmentByTag("FragmentTutorial");
        if (frag == null
                || frag.getTutoType() != prefMatchResource(prefString)) {
            // skip the tap-face tutorial while the tap-name tutorial is showing
            if (!(frag != null
                    && prefMatchResource(prefString) == 2
                    && frag.getTutoType() == 3)) {
                // Any old tutorial is removed in its own transaction before the new one is shown
                // under the same tag.
                removeOldTutorial(mContext, frag);
                FragmentTutorial mFragmentTutorial = FragmentTutorial.newInstance(mContext,
                        prefMatchResource(prefString));
                // Any exception from show is logged and swallowed, which leaves no tutorial on
                // screen.
                try {
                    mFragmentTutorial.show(((Activity) mContext).getFragmentManager(),
                            "FragmentTutorial");
                } catch (Exception e) {
                    Log.e("GalleryUtils", "EPhotoUtils ShowTutorial show error !!!");
                    e.printStackTrace();
                }
            }
        }
    }

    private static void removeOldTutorial(Context mContext, FragmentTutorial frag) {
        if (frag != null) {
            final FragmentTransaction ft = ((Activity) mContext)
                    .getFragmentManager().beginTransaction();
            // The exit method is set before the remove is committed, so the fragment already holds
            // it while it is removed; the value 3 is passed as is.
            frag.setExitMethod(3);
            ft.remove(frag).commit();
        }
    }

    private static int prefMatchResource(String prefString) {
        // Matching ignores case, and an unknown string yields 0, the same type as the burst
        // tutorial.
        int type = 0;
        if (prefString.equalsIgnoreCase("PREF_TUTORIAL_BURST")) {
            type = 0;
        } else if (prefString.equalsIgnoreCase("PREF_TUTORIAL_GRID_LAYOUT")) {
            type = 1;
        } else if (prefString.equalsIgnoreCase("PREF_TUTORIAL_FACEDETECT_TAP_FACE")) {
            type = 2;
        } else if (prefString.equalsIgnoreCase("PREF_TUTORIAL_FACEDETECT_TAP_NAME")) {
            type = 3;
        } else if (prefString.equalsIgnoreCase("PREF_TUTORIAL_COLLAGE")) {
            type = 4;
        } else if (prefString.equalsIgnoreCase("PREF_TUTORIAL_PLAYTO")) {
            type = 5;
        }

        return type;
    }

    public static boolean isLandscape() {
        // A square screen counts as portrait, because the comparison is strict.
        return getScreenWidth() > getScreenHeight();
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isShowStatusBar() {
        // The status bar shows by default when this preference has never been written.
        boolean showStatusBar = PreferenceManager.getDefaultSharedPreferences(
                sContext).getBoolean(
                "status_bar_visibility", true);
        return showStatusBar;
    }

    public static int getStatusBarHeight() {
        // Uses a fixed 25 dp, truncated, instead of querying the real bar: density 2.625 gives 65
        // px.
        return (int) (25.0F * sContext.getResources().getDisplayMetrics().density);
    }

    public static void showPhotoPickerItem(EPhotoActionBar actionBar, int typeBits) {
        // video only, with or without the local-only bit
        if ((typeBits == 2)
                || typeBits == 6) {
            actionBar.showVideoPickerItem();
        } else {
            actionBar.showPickerItem();
        }
    }

    public static void handleShowPickerItem(EPhotoActionBar actionBar,
            boolean mGetContent, int typeBits) {
        // mGetContent decides between showing a picker item, chosen by typeBits, and hiding it.
        if (mGetContent) {
            showPhotoPickerItem(actionBar, typeBits);
        } else {
            actionBar.hidePickerItem();
        }
    }

    public static boolean isMultiSelectMode() {
        return isMultiSelectMode;
    }

    public static void setMultiSelectMode(boolean enabled) {
        isMultiSelectMode = enabled;
    }

    public static HashMap<String, Integer> getMultiSelectFileID() {
        return mMultiSelectFileID;
    }

    /**
     * Keeps the caller's map object itself, so later changes the caller makes are visible through
     * getMultiSelectFileID; passing null clears it.
     */
    public static void setMultiSelectFileID(HashMap<String, Integer> fileID) {
        mMultiSelectFileID = fileID;
    }

    public static HashMap<Path, Path> getMultiSelectAlbumID() {
        return mMultiSelectAlbumID;
    }

    public static void setMultiSelectAlbumID(HashMap<Path, Path> albumID) {
        mMultiSelectAlbumID = albumID;
    }

    public static void setVideoWindowInsets(Rect rect) {
        // Keeps the caller's Rect object rather than a copy of its values.
        mVideoWindowInsets = rect;
    }

    public static Rect getVideoWindowInsets() {
        return mVideoWindowInsets;
    }

    public static boolean supportPlayFrom() {
        // True only when the package lookup succeeds; a missing package throws
        // NameNotFoundException, and the empty catch turns that into false.
        boolean isSuppotd = false;
        try {
            PackageInfo info = sContext.getPackageManager().getPackageInfo(
                    "com.teltario.DLNA", PackageManager.GET_META_DATA);
            if (info != null) {
                DebugLog.i(TAG, "support for PlayFrom");
                isSuppotd = true;
            } else {
                DebugLog.w(TAG, "No support for PlayFrom");
            }
        } catch (Exception e) {
        }
        return isSuppotd;
    }

    public static boolean isDualWindow() {
        // Counts as a dual window when the default display's name is exactly six characters and
        // starts with a fixed five-character prefix.
        WindowManager wm = (WindowManager) sContext
                .getSystemService(Context.WINDOW_SERVICE);
        String displayName = wm.getDefaultDisplay().getName();
        if (displayName.length() == 6 && displayName.startsWith("ASUS-")) {
            return true;
        }
        return false;
    }

    public static int getActivityBottomMargin(Context context) {
        // The navigation bar height is reserved only when photo view uses full-screen mode;
        // otherwise the margin is 0.
        int bottomMargin = 0;
        if (hasPhotoViewFullScreenMode(context)) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when the platform has no such dimen, which leaves the result
            // at 0.
            int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                bottomMargin = res.getDimensionPixelSize(id);
            }
        }
        return bottomMargin;
    }

    public static int getNavigationBarHeight(Context context) {
        int navigationBarHeight = 0;
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            navigationBarHeight = res.getDimensionPixelSize(id);
        }
        return navigationBarHeight;
    }

    public static boolean isKeyguardLocked() {
        final KeyguardManager kgm = (KeyguardManager) sContext.getSystemService(
                Context.KEYGUARD_SERVICE);
        Log.d(TAG, "kgm.isKeyguardLocked(): " + kgm.isKeyguardLocked()
                + ", kgm.isKeyguardSecure(): " + kgm.isKeyguardSecure());
        return kgm != null && kgm.isKeyguardLocked();
    }

    public static int getDimensionPixelSize(int id) {
        return sContext.getResources().getDimensionPixelSize(id);
    }

    public static int getResolutionType() {
        return sContext.getResources().getInteger(R.integer.resolution_type);
    }

    public static boolean isDualMode(Activity activity) {
        // Display id 0 is the default display, so any other id means the activity runs on a
        // secondary display.
        return activity.getWindowManager().getDefaultDisplay().getDisplayId() != 0;
    }

    public static boolean showCompleteTitle() {
        // The width in dp must exceed 360; getScreenWidth refreshes the shared metrics before the
        // density is read.
        return getScreenWidth()/mDisplayMetrics.density > 360;
    }

    public static int getAutoScrollRange() {
        // 24 dp and, below, 8 dp converted to pixels and truncated toward zero: density 2.625
        // gives 63 and 21.
        return (int) (24 * (sContext.getResources().getDisplayMetrics().density));
    }

    public static int getAutoScrollLength() {
        return (int) (8.0F * sContext.getResources().getDisplayMetrics().density);
    }


    public static boolean checkCTANetworkPermission(Context ctx){
        // A granted result is cached and the checker is skipped afterwards, while a denial builds
        // a new CtaChecker on every call. The package name comes from the initialized context, not
        // from ctx.
        boolean CTA_status = false;
        if(isCtaCheck_flag){
            CTA_status = true;
        }else{
            mchecker = new CtaChecker(ctx);
            isCtaCheck_flag = mchecker.checkPermission(32, sContext.getPackageName());
            CTA_status=isCtaCheck_flag;
        }
        return CTA_status;
    }

    public static boolean isPhotoEventCotentPrvoiderExist(Context context){
        // Stays true unless the provider lookup throws NameNotFoundException.
        boolean status = true;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getProviderInfo(
            new ComponentName("com.teltario.sitd.whatsnext","com.teltario.photoclusteringservice.PhotoEventContentProvider"),
                    PackageManager.GET_META_DATA);
        }catch (PackageManager.NameNotFoundException e) {
            status = false;
            Log.w(TAG, "NameNotFoundException: com.teltario.sitd.whatsnext/com.teltario.photoclusteringservice.PhotoEventContentProvider");
        }

        return status;
    }

    public static boolean isAZSPhotoEventClusterExistV2(Context context) {
        try {
            // Returns true only when this provider component is registered.
            context.getPackageManager().getProviderInfo(new ComponentName("com.teltario.server.azs",
                    "com.teltario.photoclusteringservice.PhotoEventContentProviderV2"), PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAZSPhotoEventClusterExist(Context context){
        boolean status = true;
        // Tries the provider under two packages in turn. The result is true if either is
        // registered and false only when both lookups fail.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getProviderInfo(
            new ComponentName("com.teltario.server.azs", "com.teltario.photoclusteringservice.PhotoEventContentProvider"),
                    PackageManager.GET_META_DATA);
        }catch (PackageManager.NameNotFoundException e) {

            try {
                PackageManager pm = context.getPackageManager();
                pm.getProviderInfo(
                        new ComponentName("com.teltario.photoclusteringservice", "com.teltario.photoclusteringservice.PhotoEventContentProvider"),
                        PackageManager.GET_META_DATA);
            }catch (PackageManager.NameNotFoundException e2) {
                status = false;
            }
        }

        return status;
    }

    public static boolean checkPakcageExist(Context context, String packageName) {
        boolean result = false;

        // A null context or an empty name returns false without asking the package manager.
        if(null != context && !TextUtils.isEmpty(packageName)) {
            final PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, 0);
                result = true;
            } catch(PackageManager.NameNotFoundException e) {
                result = false;
            }
        }
        return result;
    }

    public static boolean checkActivityExist(Context context, String packageName, String activityName){
        boolean result = false;

        // Needs a context and both names; otherwise it returns false without a lookup.
        if(null != context && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)) {
            final PackageManager pm = context.getPackageManager();
            final ComponentName comName = new ComponentName(packageName, activityName);

            try {
                pm.getActivityInfo(comName, 0);
                result = true;
            } catch(PackageManager.NameNotFoundException e) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isWhatsNextSupportEvent(Context context){
        boolean result = false;
        // Only versions below this code count as supporting events, and a missing package also
        // gives false.
        final int NotSupportMinVersion = 200000000;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.teltario.sitd.whatsnext", 0);
            if(pInfo.versionCode<NotSupportMinVersion){
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isSupportZenCircle(Context context){
        // Checks for a fixed activity in a fixed package through checkActivityExist, using the
        // application context.
        return checkActivityExist(context.getApplicationContext(), "com.teltario.zencircle", "com.teltario.zencircle.ShareActivityFbSupport");
    }

    private static synchronized void checkTargetProject() {
        // Either SKU check or the property check sets the flag. Nothing clears it, so once set it
        // stays set for the process.
        if( isATTSku() || isVZWSku()){
            isHideCloudFeature=true;
        }else if( isHideCloudForODM()){
            isHideCloudFeature=true;

        }
    }

    public static boolean isATTSku() {
        // The SKU property is lower-cased first, so the prefix test ignores case.
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        return sku != null && sku.startsWith("att");
    }

    public static boolean isVZWSku() {
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        return sku != null && sku.startsWith("vzw");
    }
    public static boolean enableReceiver(Context context,boolean enable){
        // Returns false and changes nothing when the receiver is already enabled. Otherwise it
        // writes the requested state and returns true, even when that state is disabled;
        // DONT_KILL_APP keeps the process running during the change.
        boolean isAlreadyEnabled = true;

        ComponentName compName = new ComponentName(context, AuCloudReceiver.class);
        int enabled = context.getPackageManager().getComponentEnabledSetting(compName);
        if(PackageManager.COMPONENT_ENABLED_STATE_ENABLED == enabled){
            isAlreadyEnabled = false;
        }else{
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, AuCloudReceiver.class),
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Log.d(TAG,"enable boot completed receiver");
        }
        return isAlreadyEnabled;
    }
    public static boolean sIsLowMemoryDevice = false;
    public static void init(Context context){
        // The memory flag is computed once here and read later by isLowMemoryDevice().
        sIsLowMemoryDevice = isLowMemoryDevice(context);
        if(AuCloudReceiver.isSupportAuCloud(9,context)){
            // The repeating sync is scheduled only when enableReceiver reports that it changed the
            // setting, so an already-enabled receiver doesn't schedule it again.
            if(enableReceiver(context, true)) {
                AuCloudAutoSync.setRepeatAlerm(context);
            }
        }
    }

    public static boolean isLowMemoryDevice() {
        return sIsLowMemoryDevice;
    }

    private static boolean isLowMemoryDevice(Context context) {
        boolean isLowMemoryDevice = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && context != null) {
            final ActivityManager actManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // 1024 * 1024 * 1024 is 1073741824, which fits in an int, so devices with total memory
            // up to 1 GiB count as low memory. Before API 16, or with a null context, the answer
            // is false.
            if (memInfo.totalMem <= 1024 * 1024 * 1024) {
                isLowMemoryDevice = true;
            }
        }
        return isLowMemoryDevice;
    }

    public static boolean hasScaleMaxSnapback() {
        // Equivalent to !isVZWSku(); the && true changes nothing.
        return !isVZWSku() && true;
    }

    public static boolean hasPhotoViewFullScreenMode(Context context) {
        // Needs the VZW SKU, API 19 or later and on-screen navigation keys, all at once.
        return isVZWSku() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasSoftKeys(context);
    }

    public static boolean isHideCloudForODM(){
        // The property is lower-cased before comparing, so "true" in any case hides the cloud
        // feature.
        String isODM = AsusSystemProperties.get("ro.config.chinatelecom.asus").toLowerCase();
        return isODM != null && isODM.equals("true");
    }

    public static synchronized boolean isHideCloudFeature() {
        // Synchronized with checkTargetProject, so a reader sees the flag that method wrote.
        return isHideCloudFeature;
    }

    public static String getMiniMovieAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo("com.teltario.microfilm", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException: com.teltario.microfilm");
        }
        // Falls back to a generic share message string when the app isn't installed.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai)
                : context.getResources().getString( R.string.single_share_msg));
        return applicationName;
        }

    public static void lunchAboutActivity(Activity act) {
        // The intent's component is built from the application context, but the given activity
        // starts it. The start-page extra, -1 here and 1 in the next method, selects the settings
        // page.
        Intent i = new Intent(EPhotoAppImpl.getAppContext(), SettingActivity.class);
        i.putExtra("start-page", -1);
        act.startActivity(i);
    }

    public static void launchCloudServiceActivity(Activity act) {
        Intent i = new Intent(EPhotoAppImpl.getAppContext(), SettingActivity.class);
        i.putExtra("start-page", 1);
        act.startActivity(i);
    }

    public static boolean isKidsMode(){
        String AUTHORITY = "com.teltario.kidslauncher.settings";
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preferences");
        String key="key_kids_mode";
        // Looks up one row of a settings provider by key. A null cursor or no row means false, and
        // otherwise the value is compared to "true" ignoring case.
        Cursor cur = sContext.getContentResolver().query(CONTENT_URI, new String[] {"key", "value"}, "key=?", new String[] {key}, null);
        boolean isKidsMode = false;
        if (cur!=null && cur.moveToFirst()) {
            String value = cur.getString(cur.getColumnIndex("value"));
            isKidsMode = value.equalsIgnoreCase("true");
        }
        if (cur != null) {
            cur.close();
        }
        return isKidsMode;
    }
    public static void setOverflowButton(Activity activity, int resId, boolean hasNewN) {
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (decorView != null) {
            // The listener runs after every layout pass until the close button is found, since
            // only then does it remove itself.
            final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ImageButton ib = (ImageButton) decorView.findViewById(R.id.asus_action_mode_close_button);
                        if (ib != null) {
                            if (hasNewN) {
                                // With hasNewN, the icon is decoded again and merged with a marker
                                // image into a new bitmap.
                                final Bitmap resBmp = combineImages(BitmapFactory
                                        .decodeResource(activity.getResources(), resId), BitmapFactory
                                        .decodeResource(activity.getResources(), R.drawable.new_n));

                                ib.setImageBitmap(resBmp);
                            } else {
                                ib.setImageResource(resId);
                            }
                            // Removal happens inside the callback after the button is updated, so
                            // the image is set only once.
                            EPhotoUtils.removeOnGlobalLayoutListener(decorView, this);
                        }
                    }
                });
            }
        }
    }

    private static Bitmap combineImages(Bitmap a, Bitmap b) {
        // The result takes the first image's size. The second image is drawn starting at 56% of
        // that width and clipped at the edge, so a width of 100 places it at x = 56.
        int width = a.getWidth();
        int height = a.getHeight();

        Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(a, 0F, 0F, null);
        comboImage.drawBitmap(b, 0.56F * width, 0F, null);

        return cs;
    }

    public static boolean hasNewFeatureHint() {
        // The new-feature marker is turned off on the VZW SKU.
        return !isVZWSku();
    }

    public static SpannableStringBuilder appendNewIcon(Context context, SpannableStringBuilder str) {
        Bitmap bm = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.new_n);
        // The image span covers the last character, which callers supply as a trailing space.
        str.setSpan(new ImageSpan(context, bm, ImageSpan.ALIGN_BASELINE) {

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                                 int top, int y, int bottom, Paint paint) {
                    Drawable drawable = getDrawable();
                    canvas.save();
                    // Centers the icon vertically in the line: (bottom - icon bottom) / 2.
                    int transY = (bottom - drawable.getBounds().bottom) / 2;
                    final float[] f = new float[9];
                    canvas.getMatrix().getValues(f);
                    // f[2] is the canvas matrix's x translation. Since the canvas is already
                    // shifted by f[2], the icon's left edge lands at canvas width - icon width -
                    // f[2] in device space. The text's x is not used, so the icon sits at the
                    // right.
                    canvas.translate(canvas.getWidth() - drawable.getBounds().width() - f[2] - f[2] , transY);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }, str.length() - 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    public static void addNewIcon(Context context, MenuItem menuItem) {
        if (menuItem != null && hasNewFeatureHint()) {
            // A space is appended so the span has a character to replace.
            menuItem.setTitle(appendNewIcon(context, new SpannableStringBuilder(menuItem.getTitle() + " ")));
        }
    }

    public static void removeNewIcon(TextView textView) {
        // Restores the text that addNewIcon(TextView) saved in the tag, then clears the tag; with
        // no tag, nothing changes.
        if (textView != null && hasNewFeatureHint()) {
            Object text = textView.getTag();
            if (text != null) {
                textView.setText((CharSequence) text);
                textView.setTag(null);
            }
        }
    }

    public static void addNewIcon(TextView textView) {
        if (textView != null && hasNewFeatureHint()) {
            CharSequence text = textView.getText();
            // The plain text is kept in the tag so removeNewIcon can restore it; a second call
            // would store the already marked text instead.
            textView.setTag(text);
            SpannableStringBuilder str = new SpannableStringBuilder(text + " ");
            Context context = textView.getContext();
            Bitmap bm = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.new_n);
            str.setSpan(new ImageSpan(context, bm, ImageSpan.ALIGN_BASELINE) {

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                                 int top, int y, int bottom, Paint paint) {
                    Drawable drawable = getDrawable();
                    canvas.save();
                    int transY = (bottom - drawable.getBounds().bottom) / 2;
                    final float[] f = new float[9];
                    canvas.getMatrix().getValues(f);
                    // Unlike the menu version, the icon follows the text, starting at the span's x
                    // plus a third of the icon's own width.
                    canvas.translate(x + drawable.getBounds().width() * 0.33F, transY);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }, str.length() - 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(str);
        }
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Result holder for getPhotoCollageAppInfo; appName is filled in only when isSupport is true.
     */
    public static class PhotoCollageInfo {
        public String appName;
        public boolean isSupport;
        public int supportNum;
    }
    public static PhotoCollageInfo getPhotoCollageAppInfo() {
        // Not installed, missing metadata and a grid count of 0 or less all give isSupport false.
        // getInt returns 0 for a missing key, and a null metaData bundle throws into the catch.
        PhotoCollageInfo info = new PhotoCollageInfo();
        final PackageManager pm = sContext.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo("com.teltario.collage", PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            //app is not installed
            info.isSupport = false;
            return info;
        }

        try {
            info.supportNum = ai.metaData.getInt("com.teltario.collage.grid_count");
        } catch(Exception e){
            info.isSupport = false;
            return info;
        }

        if(info.supportNum<=0) {
            info.isSupport = false;
        }else {
            info.appName = (String) pm.getApplicationLabel(ai);
            info.isSupport = true;
        }
        return info;
    }

    public static boolean isAppEnabled(Context context, String packageName){
        // A missing package, or any other failure, leaves the answer false.
        boolean enabled = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            enabled = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException: " + packageName);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public static boolean isAppDisabled(Context context, String packageName){
        // Here the default is reversed: a missing package or any failure counts as disabled.
        boolean disabled = false;

        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            disabled = !ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            disabled = true;
            Log.w(TAG, "NameNotFoundException: " + packageName);
        }catch (Exception e) {
            e.printStackTrace();
            disabled = true;
        }
        return disabled;
    }

    public static boolean hasSoftKeys(Context context){
        boolean hasSoftwareKeys;
        // From API 17, the full display size is compared with the size left for apps, and any
        // difference means bars take up space. For example, a real height of 1920 against 1794
        // usable gives true.
        if (Build.VERSION.SDK_INT >= 17){
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftwareKeys =  (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            // Before API 17, having neither a hardware menu key nor a back key is taken to mean
            // on-screen keys.
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasSoftwareKeys = !hasMenuKey && !hasBackKey;
        }
        return hasSoftwareKeys;
    }

    public static String getAppName(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException: " + packageName);
        }
        // Null when the package isn't installed.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai)
                : null);
        return applicationName;
    }

    public static void setMenuVisibilty(MenuItem menu,boolean visible){
        if(menu!=null){
            menu.setVisible(visible);
        }
    }

    static public String getGalleryVersionName() {
        PackageInfo pInfo = null;
        try {
            // Returns an empty string when the app's own package can't be looked up.
            pInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return pInfo.versionName;
    }

    /**
     * Each of these checks only reads the current grant state; none requests the permission.
     */
    public static boolean hasPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCalendarPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isVZWCloudExist(Context context){
        // True if either package is installed and enabled.
        return isAppEnable(context,"com.vcast.mediamanager") || isAppEnable(context,"com.androidhub");
    }

    public static boolean isAppEnable(Context context, String packageName){
        // Any failure, including a missing package, leaves the result false.
        boolean enabled = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            enabled = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {

        }catch (Exception e) {

        }
        return enabled;
    }

    public static Drawable getVZWCloudIcon(Context ctx) {
        // The cast requires ctx to be a ContextWrapper. The second package is tried only when the
        // first lists no activities, and the result is the icon of the last listed activity, or
        // null when neither lists any.
        final PackageManager pm = ((ContextWrapper) ctx).getPackageManager();
        Drawable icon = null;

        Intent intent = new Intent();
        intent.setPackage("com.vcast.mediamanager");
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        if (infos.size() == 0) {
            intent.setPackage("com.androidhub");
            infos = pm.queryIntentActivities(intent, 0);
        }
        for (ResolveInfo info : infos) {
            icon = info.loadIcon(pm);
        }
        return icon;
    }

    public static String getLocaleString(Context context, Locale locale, int resId){
        // The configuration is copied so the context's own stays unchanged. The new context
        // resolves the string in the given locale, and + "" turns the CharSequence into a String.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getText(resId) + "";
    }

    // ZenUI generations and device features, as the platform's properties tell them.
    private static int getZenUIVersion() {
        // Takes the major number before the first dot, so "7.1" gives 7; an empty property or a
        // non-numeric part gives 0.
        String version = AsusSystemProperties.get("ro.build.asus.version");
        try {
            return version.isEmpty() ? 0 : Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isZenUISixAndAbove() {
        return getZenUIVersion() >= 6;
    }

    public static boolean isZenUISeven() {
        return getZenUIVersion() == 7;
    }

    public static boolean isZenUIRog() {
        // Looks for the text anywhere in the product name, lower-cased with the root locale.
        return AsusSystemProperties.get("ro.product.name").toLowerCase(Locale.ROOT).contains("rog");
    }

    public static boolean isSupportSmartGallery() {
        // Enabled unless the property is exactly "0", so an unset property counts as supported;
        // the checks below it need exactly "1".
        return !"0".equals(AsusSystemProperties.get("ro.asus.gallery.smart"));
    }

    public static boolean isCameraSupportSmartScene() {
        return "1".equals(AsusSystemProperties.get("ro.asus.camera.smartscene"));
    }

    public static boolean isGallerySupportSmartScene() {
        return "1".equals(AsusSystemProperties.get("ro.asus.gallery.smartscene"));
    }

    public static boolean isSupportHdrBrightness() {
        return "1".equals(AsusSystemProperties.get("ro.asus.display.hdr_brightness"));
    }

    public static boolean isSupportTouchSenseFeature() {
        return "1".equals(AsusSystemProperties.get("ro.asus.touchsense"));
    }

    public static boolean isSupportLocationMapView() {
        // Runs the provider query of isKidsMode on every call.
        return !isKidsMode();
    }

    public static boolean isSupportHideStatusBar() {
        // Tablets, as isTablet decides, never get a hidden status bar.
        return !isTablet();
    }

    public static boolean isSupportHideNavigationBar(Activity activity) {
        return hasSoftKeys(activity);
    }

    /** Whether a full-screen page hides the status bar: not in multi-window mode. */
    public static boolean shouldHideStatusBar(Activity activity) {
        return isSupportHideStatusBar() && !activity.isInMultiWindowMode();
    }

    /** Full screen with the navigation bar hidden, as far as multi-window mode allows. */
    public static void fullscreenActivityInMultiWindowMode(Activity activity) {
        fullscreenActivityInMultiWindowMode(activity, false);
    }

    public static void fullscreenActivityInMultiWindowMode(Activity activity, boolean hideNavigationBar) {
        // The two layout flags are always set, so content is laid out behind the bars. In
        // multi-window mode only these apply and the bars stay visible.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!activity.isInMultiWindowMode()) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (hideNavigationBar) {
                // Sticky immersive mode lets a swipe reveal the bars briefly without clearing the
                // hidden state.
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static boolean isAppInLockTaskMode(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Any lock task state other than none, whether pinned or locked, counts.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public static void setShowWhenLocked(android.view.Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The leading number of the version name ("5.0.1" gives 5); 0 when there is none. */
    public static int getGalleryVersionNamePrefixForComp() {
        // An empty name from a failed lookup gives 0, and the trim lets " 5" parse.
        String name = getGalleryVersionName();
        try {
            return name == null || name.isEmpty() ? 0 : Integer.parseInt(name.split("\\.")[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Point getScreenRealSize() {
        Point size = new Point();
        // Includes system decorations and relies on the window manager set by initialize.
        mWindowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int getActionBarWithTabHeight(Activity activity, boolean withTab) {
        android.util.TypedValue value = new android.util.TypedValue();
        int height = 0;
        // The tab row is taken to be as tall as the action bar, so 56 dp at density 3 gives 168
        // px, or 336 with a tab. If the attribute doesn't resolve, the result is 0.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            height = android.util.TypedValue.complexToDimensionPixelSize(value.data,
                    activity.getResources().getDisplayMetrics());
        }
        return withTab ? height * 2 : height;
    }

    public static int getViewTopMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Layout params without margins give 0.
        return params instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) params).topMargin : 0;
    }

    public static void setViewTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Other layout params are left untouched; setting the params again triggers a new layout.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            view.setLayoutParams(params);
        }
    }

    /** The ORDER BY of the media store for a sort type: 20/29 by title, 22 oldest first. */
    public static String getItemOrderClause(int sortType) {
        // The _id tiebreak keeps items with equal titles or dates in a fixed order across queries.
        switch (sortType) {
            case 20:
                return "title DESC, _id DESC";
            case 29:
                return "title ASC, _id ASC";
            case 22:
                return "datetaken ASC, _id ASC";
            default:
                return "datetaken DESC, _id DESC";
        }
    }

    public static int getOrientationFromFile(String path) {
        try {
            android.media.ExifInterface exif = new android.media.ExifInterface(path);
            // A missing orientation tag defaults to 1, and mirrored or transposed values also
            // become 0, so only plain rotations are reported.
            switch (exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1)) {
                case android.media.ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (java.io.IOException e) {
            Log.w(TAG, "no orientation in " + path, e);
            return 0;
        }
    }

    /** The media store id of the file, -1 when the store does not hold it. */
    public static int getContentUriId(Context context, String path) {
        // Matches the exact _data path string in the external files table and takes the first row;
        // the cursor is closed in every case.
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id"}, "_data=?", new String[] {path}, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Camera file names: burst shots and screenshots.
    public static boolean isBurstPattern(String path) {
        // Takes the part after the last slash, or the whole string when there is none, and a null
        // path becomes empty and matches nothing. "img_burst3.jpg" matches ignoring case, as does
        // a name of P_, eight digits, an underscore, six digits and _BF.
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.matches("(?i).*_BURST\\d+.*") || name.matches("(?i)^P_\\d{8}_\\d{6}_BF.*");
    }

    public static boolean isScreenShotPattern(String path) {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        // Case-insensitive prefix test on the file name, so "Screenshot_1.png" matches.
        return name.toLowerCase(Locale.ROOT).startsWith("screenshot");
    }

    public static Bitmap createVideoThumbnail(Resources res, String filePath) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // A negative time lets the retriever pick a representative frame. Failures return
            // null, and the retriever is released in every case.
            return retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            Log.w(TAG, "no frame in " + filePath, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /** Takes the media files directly in the folder (not in its sub-folders). */
    public static class FirstLevelMediaFileFilter implements java.io.FileFilter {
        private final String mFolder;

        public FirstLevelMediaFileFilter(String folder) {
            mFolder = folder;
        }

        @Override
        public boolean accept(java.io.File file) {
            // Only files whose parent path equals the folder string exactly pass, so a folder
            // given with a trailing slash matches nothing. The type is guessed from the file
            // name's extension alone.
            if (!file.isFile() || !mFolder.equals(file.getParent())) return false;
            String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
            return type != null && (type.startsWith("image/") || type.startsWith("video/"));
        }
    }

    /**
     * Runs the runnable when the permission that the place page needs (3 location, 4 phone) is
     * granted already; else shows a dialog whose OK asks for it (the runnable isn't run then).
     * Returns the dialog shown, or null when none was needed.
     */
    public static android.app.AlertDialog showLocationPermissionDialog(final Activity activity,
            android.app.AlertDialog dialog, final Runnable runnable, final int type) {
        // A dialog that is still showing is returned as is, so repeated calls don't stack dialogs.
        if (dialog != null && dialog.isShowing()) {
            return dialog;
        }
        final String permission = type == 4 ? Manifest.permission.READ_PHONE_STATE
                : Manifest.permission.ACCESS_FINE_LOCATION;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (runnable != null) runnable.run();
            return null;
        }
        android.app.AlertDialog ask = new android.app.AlertDialog.Builder(activity)
                .setMessage(type == 4 ? R.string.permission_phone_for_place
                        : R.string.permission_location_for_place)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which) {
                        // type doubles as the request code, so the activity's permission result
                        // callback receives 3 or 4.
                        activity.requestPermissions(new String[] {permission}, type);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The cancel button has no listener, so it only dismisses the dialog.
        ask.show();
        return ask;
    }

    // The storage-access results of SafUtils.
    public static boolean isRequestValid(SafUtils.AccessRequest request) {
        // A request counts only when it names a storage volume.
        return request != null && request.getStorageVolume() != null;
    }

    public static boolean isResultValid(SafUtils.AccessResult result) {
        return result != null && result.getUri() != null;
    }

    public static boolean isResultEmpty(SafUtils.AccessResult result) {
        // Exactly the negation of isResultValid, so a null result counts as empty.
        return !isResultValid(result);
    }

    public static boolean isUsingGrantedSaf(SafUtils.AccessResult result) {
        // The same test as isResultValid: a result that carries a URI counts as using granted
        // access.
        return isResultValid(result);
    }
}
