/*
 * Decides what kind of panorama a media file is and answers device and UI questions for the
 * panorama viewer. Photos are classified from XMP properties in JPEG files. Videos are classified
 * from the metadata text stored in a uuid box inside an MP4 track. Both return a PANORAMA_TYPE
 * whose ordinal is what the scanner stores and what isPanoramaType later checks. The remaining
 * helpers read locale, sensors, intent flags, permissions and EPhotoUtils device checks. One of
 * them reaches into the VR widget through reflection to turn on vertical touch tracking.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.PermissionSettingActivity;
import com.teltario.gallery.common.Utils;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserBox;
import com.google.vr.sdk.widgets.common.TouchTracker;
import com.google.vr.sdk.widgets.common.VrWidgetView;
import com.googlecode.mp4parser.util.Path;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanoramaUtils {

    static {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace("http://ns.google.com/photos/1.0/panorama/", "GPano");
            XMPMetaFactory.getSchemaRegistry().registerNamespace("http://ns.google.com/photos/1.0/camera/", "GCamera");
            XMPMetaFactory.getSchemaRegistry().registerNamespace("http://ns.teltario.com/photos/1.0/camera/", "APano");
        } catch (XMPException e) {
            e.printStackTrace();
        }
    }

    public static String getStringForCategoryPanorama(Context context) {
        // When isCustomize is true, the mode label replaces the category label.
        return isCustomize() ? context.getString(R.string.mode_panorama) : context.getString(R.string.category_panorama);
    }

    public static String getStringFor360(Context context) {
        return isCustomize() ? context.getString(R.string.mode_panorama) : "360";
    }

    /**
     * Compares only the country code of the default locale, so the language setting has no effect.
     */
    private static boolean isCustomize() {
        return Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry());
    }

    public static boolean isSupportLandscape() {
        return EPhotoUtils.isSupportHideStatusBar();
    }

    public static boolean isEnableCardboard() {
        // Returns false whenever the EPhotoUtils version check is true; the head rotation
        // indicator follows the same rule.
        return !EPhotoUtils.isZenUISixAndAbove();
    }

    public static boolean isEnableHeadRotationIndicator() {
        return !EPhotoUtils.isZenUISixAndAbove();
    }

    public static void showCardboardHintDialog(Context context) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.cardboard_hint_title)
            .setMessage(R.string.cardboard_hint_message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Uses reflection to set a private field and method of the VR widget to true, because the
     * widget offers no public setter here.
     */
    public static void enableVerticalTracking(VrWidgetView panoPlayer) {
        try {
            Field field = VrWidgetView.class.getDeclaredField("touchTracker");
            field.setAccessible(true);
            TouchTracker touchTracker = (TouchTracker) field.get(panoPlayer);
            Method method = touchTracker.getClass().getDeclaredMethod("setVerticalTrackingEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(touchTracker, true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * If the launch intent carries no URI grant and storage permission is missing, the intent is
     * stored on the app, PermissionSettingActivity is opened, and the calling activity finishes.
     */
    public static void checkPermission(Activity context) {
        if (!isUriPermissionGranted(context) && !EPhotoUtils.hasStoragePermission(context)) {
            EPhotoAppImpl app = (EPhotoAppImpl) context.getApplicationContext();
            app.setIntent(context.getIntent());
            Intent intent = new Intent();
            intent.setClass(context, PermissionSettingActivity.class);
            context.startActivity(intent);
            context.finish();
        }
    }

    public static boolean isUriPermissionGranted(Activity context) {
        // With no intent, flags stay -1, which has every bit set, so both grant tests pass and the
        // method returns true.
        int flags = -1;
        if (context.getIntent() != null) {
            flags = context.getIntent().getFlags();
        }
        return ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
            || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    public static boolean isGyroAvailable(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager counts the same as a missing gyroscope.
        return sensorManager != null &&
            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public static boolean isPanorama360Supported() {
        return !EPhotoUtils.isLowMemoryDevice();
    }

    /**
     * VERTICAL, NONE and UNDEFINED always give false; on a low-memory device only PANORAMA gives
     * true.
     */
    public static boolean isOpenInPanoramaViewerSupported(PANORAMA_TYPE panoramaType) {
        boolean isPanorama360Type = (panoramaType == PANORAMA_TYPE.PANORAMA
            || panoramaType == PANORAMA_TYPE.PANORAMA_360_180
            || panoramaType == PANORAMA_TYPE.PANORAMA_VIDEO);
        //only non-360 panorama can be opened on low memory devices
        if (!isPanorama360Supported()) {
            return panoramaType == PANORAMA_TYPE.PANORAMA;
        }
        return isPanorama360Type;
    }

    public static boolean isOpenInVerticalPanoramaViewerSupported(PANORAMA_TYPE panoramaType) {
        return panoramaType == PANORAMA_TYPE.PANORAMA_VERTICAL;
    }

    /**
     * Takes a stored ordinal rather than the enum; NONE and UNDEFINED are the only values that
     * return false.
     */
    public static boolean isPanoramaType(int panoramaType) {
        return (panoramaType == PanoramaUtils.PANORAMA_TYPE.PANORAMA.ordinal()
            || panoramaType == PanoramaUtils.PANORAMA_TYPE.PANORAMA_360_180.ordinal()
            || panoramaType == PanoramaUtils.PANORAMA_TYPE.PANORAMA_VIDEO.ordinal()
            || panoramaType == PANORAMA_TYPE.PANORAMA_VERTICAL.ordinal());
    }

    public static PANORAMA_TYPE getPhotoPanoramaType(String filePath, int cameraOrientation) {
        //https://developers.google.com/panorama/metadata/
        PANORAMA_TYPE panoramaType = PANORAMA_TYPE.NONE;
        if (filePath == null) return panoramaType;

        // The suffix test is case-insensitive and needs no dot, so "photo.JPG" and "photo.jpeg"
        // both pass.
        if (!filePath.toLowerCase().endsWith("jpg") && !filePath.toLowerCase().endsWith("jpeg")) {
            Log.d("PanoramaUtils", "XMP parse: only support JPEG file: " + filePath);
            return panoramaType;
        }

        XMPMeta metadata = XmpUtilHelper.extractXMPMeta(filePath);
        try {
            if (metadata == null) {
                return panoramaType;
            } else
            if (metadata.doesPropertyExist("http://ns.teltario.com/photos/1.0/camera/", "APano:VerticalPanorama")) {
                boolean isVerticalPanorama = metadata.getPropertyBoolean("http://ns.teltario.com/photos/1.0/camera/", "APano:VerticalPanorama");
                Log.v("PanoramaUtils", "Vertical pano: " + isVerticalPanorama);
                panoramaType = isVerticalPanorama ? PANORAMA_TYPE.PANORAMA_VERTICAL : PANORAMA_TYPE.PANORAMA;
            } else
            if ( metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoWidthPixels") &&
                    metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoHeightPixels") &&
                    metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageWidthPixels") &&
                    metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageHeightPixels")) {
                int fullWidth = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoWidthPixels");
                int fullHeight = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoHeightPixels");
                int croppedWidth = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageWidthPixels");
                int croppedHeight = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageHeightPixels");
                // A full pano of 8000x4000 with a cropped area of 8000x4000 gives
                // PANORAMA_360_180, while a cropped area of 8000x1500 gives PANORAMA.
                panoramaType = (fullWidth == croppedWidth && fullHeight == croppedHeight) ? PANORAMA_TYPE.PANORAMA_360_180 : PANORAMA_TYPE.PANORAMA;
            }
        } catch (XMPException e) {
            Log.d("PanoramaUtils", "XMPException: " + e);
        }

        return panoramaType; //empty XMP => PANORAMA_TYPE.NONE
    }

    public static PANORAMA_TYPE getVideoPanoramaType(String filePath) {
        PANORAMA_TYPE panoramaType = PANORAMA_TYPE.NONE;
        if (filePath == null) return panoramaType;

        // Only names ending in "mp4", in any case, are parsed; others are NONE without any file
        // access.
        if (!filePath.toLowerCase().endsWith("mp4")) {
            Log.d("PanoramaUtils", "Mp4parser: only support mp4 file: " + filePath);
            return panoramaType;
        }

        String videoMata = PanoramaUtils.extractVideoMeta(filePath);
        if (videoMata != null) {
            String projectionType = PanoramaUtils.getVideoProperty(videoMata, "GSpherical:ProjectionType");
            // Only the exact, case-sensitive value "equirectangular" marks a panorama video.
            if (projectionType != null && projectionType.equals("equirectangular")) {
                panoramaType = PANORAMA_TYPE.PANORAMA_VIDEO;
            }
        }
        return panoramaType;
    }

    /**
     * Returns the text between the first opening and closing tags of the property, or null. For
     * example, "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>" yields
     * "equirectangular". An empty element yields null, because the pattern needs at least one
     * character. videoMetadata must be non-null.
     */
    public static String getVideoProperty(String videoMetadata, String property) {
        // This cheap substring test skips building a regex when the property is absent.
        if (!videoMetadata.contains(property)) {
            return null;
        }

        String pattern = "<" + property + ">(.+?)</" + property + ">";
        Log.d("PanoramaUtils", "Matching Pattern: " + pattern);
        Matcher matcher = Pattern.compile(pattern).matcher(videoMetadata);
        String value = null;
        if (matcher.find()) {
            value = matcher.group(1);
        }

        return value;
    }

    /**
     * Goes from the movie box to a track box and then to a uuid box, returning that box's payload
     * as UTF-8 text, or null if any step is missing or reading fails.
     */
    public static String extractVideoMeta(String filePath) {
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(filePath);
            MovieBox movieBox = isoFile.getMovieBox();
            if (movieBox == null) return null;

            Box track = Path.getPath(movieBox, "trak");
            if (track == null) return null;

            Box uuidTrack = Path.getPath(track, "uuid");
            // Only a UserBox exposes the raw payload read below.
            if (uuidTrack == null || !(uuidTrack instanceof UserBox)) return null;

            UserBox userBox = (UserBox) uuidTrack;
            // An unsupported-encoding error is an IOException, so it falls into the catch below
            // and yields null.
            return new String(userBox.getData(), "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The IsoFile is closed on every path, including the early null returns.
            Utils.closeSilently(isoFile);
        }
        return null;
    }

    /**
     * Declaration order matters: ordinals are what the scanner stores and what queries compare
     * against, so reordering or inserting constants changes the meaning of stored rows.
     */
    public static enum PANORAMA_TYPE {
        UNDEFINED(""), NONE("PANON"), PANORAMA("PANOP"),
        PANORAMA_360_180("PANOW"), PANORAMA_VIDEO("PANOV"),
        PANORAMA_VERTICAL("PANOPV");

        private String mTypeName;

        PANORAMA_TYPE(String typeName) {
            this.mTypeName = typeName;
        }

        /**
         * Returns the code passed to the constructor instead of the constant name, so string
         * concatenation and logging show that code.
         */
        @Override
        public String toString() {
            return this.mTypeName;
        }
    }
}
