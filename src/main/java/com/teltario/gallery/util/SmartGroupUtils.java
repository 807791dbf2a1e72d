/*
 * Builds face-based crop recommendations for people albums and uses them to decide whether to
 * promote a wallpaper slideshow. getGroupRecommendation turns the face rectangles stored for each
 * image into one crop per image. showSmartPickerPromotionCheck runs it for the label that
 * getFaceIdWithMostFaces returns first; when at least eight crops exist and
 * canSetWallpaperSlideShowFromSmartPicker agrees, it records promotion 0, sends a notification and
 * stores up to eight image ids in the CropInfo table. checkCropImagesExist later checks those
 * stored ids against MediaStore, and handleOpenSlideShow launches whichever slideshow intent
 * getSlideshowIntent picks.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.cluster.RecommendTest;
import com.teltario.gallery.cluster.SmartPicker;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.PromoteItem;
import com.teltario.gallery.data.SmartCropInfo;
import com.teltario.gallery.provider.CropInfo;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.PromoteProviderHelper;
import com.teltario.gallery.provider.SmartAlbumProviderHelper;
import com.teltario.gallery.provider.SmartLabelProviderHelper;

import java.util.ArrayList;
import java.util.List;

public class SmartGroupUtils {
    private static final String TAG = SmartGroupUtils.class.getSimpleName();

    /**
     * Returns one SmartCropInfo per image that yields a non-null crop. The list is empty when the
     * slideshow query finds nothing or when jc reports cancellation, because cancelling clears
     * everything gathered so far. Passing a null jc turns off the cancellation checks.
     */
    public static List<SmartCropInfo> getGroupRecommendation(Context context, ThreadPool.JobContext jc, ArrayList<Path> pathArray) {
        List<SmartCropInfo> results = new ArrayList<>();
        Uri imagageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Read only for the smart_picker_debug flag below.
        SharedPreferences sharedPref = context.getSharedPreferences(
	        "FaceClusteringPreferenceFile", Context.MODE_PRIVATE);
        Cursor twoshotSlideShowCursor = null;
        try {
	        twoshotSlideShowCursor = SmartAlbumProviderHelper.queryTwoShotSlideShow(
			    context.getContentResolver(), pathArray);
            if (twoshotSlideShowCursor != null && twoshotSlideShowCursor.getCount() > 0) {
                Log.i(TAG, "multiple labels got " + twoshotSlideShowCursor.getCount() + " candidates (including single person)");
                // Feature labels for the same paths limit which face rows of each image the inner
                // query reads.
                ArrayList<String> featureLabels = SmartAlbumProviderHelper.queryFeatureLabelByPresentLabel(
                        context.getContentResolver(), pathArray);

                Cursor smanAlbumcursor = null;
                while (twoshotSlideShowCursor.moveToNext()) {
                    if (jc != null && jc.isCancelled()) {
                        results.clear();
                        break;
                    }
                    // Each candidate row names one image; that image's faces are fetched by a
                    // separate query.
                    int imageId = twoshotSlideShowCursor.getInt(twoshotSlideShowCursor
                            .getColumnIndexOrThrow("image_id"));
                    try {
                        // Reassigned on each pass; the finally below closes this pass's cursor
                        // before the next query replaces it.
                        smanAlbumcursor = SmartAlbumProviderHelper.queryByImageIdAndFeatureLabel(context.getContentResolver(),
                                imageId, featureLabels);
                        if (smanAlbumcursor != null && smanAlbumcursor.getCount() > 0) {
                            ArrayList<RectF> faceRectangles = new ArrayList<RectF>();
                            String imagePath = null;
                            while (smanAlbumcursor.moveToNext()) {
                                String faceRectString = smanAlbumcursor.getString(smanAlbumcursor
                                        .getColumnIndexOrThrow("face_rect"));
                                // Every face row repeats the file path, so only the first one is
                                // kept.
                                if (imagePath == null) {
                                    imagePath = smanAlbumcursor.getString(smanAlbumcursor
                                            .getColumnIndexOrThrow("image_file_path"));
                                }
                                // face_rect holds a Rect in flattenToString form (left top right
                                // bottom), which is converted to float for SmartPicker.
                                Rect original = Rect.unflattenFromString(faceRectString);
                                faceRectangles.add(new RectF(original));
                            }
                            // All face rectangles of the image feed a single crop; a null result
                            // drops the image from the list.
                            RectF recommendation = SmartPicker.getRecommendCrop(imagePath, faceRectangles);
                            if (recommendation != null) {
                                boolean isSmartPickerDebug = sharedPref.getBoolean("smart_picker_debug", false);
                                if (isSmartPickerDebug) {
                                    RecommendTest.drawBitmapAndSave(context, imagePath, faceRectangles, new RectF(
                                            recommendation));
                                }

	                            // The id is appended to the external images URI, so image 42
	                            // becomes that URI followed by /42.
	                            Uri contentUrl = imagageUri.buildUpon().appendPath(String.valueOf(imageId)).build();
	                            results.add(new SmartCropInfo(imageId, contentUrl.toString(),recommendation));
                            }
                        }
                    } finally {
	                    Utils.closeSilently(smanAlbumcursor);
                    }
                }
            }
        } finally {
	        Utils.closeSilently(twoshotSlideShowCursor);
        }
        return results;
    }

    /**
     * Returns the present_label of the first row from querySortedPresentLabels, or -1 when the
     * cursor is null or has no rows; callers treat -1 as "no label".
     */
    private static int getFaceIdWithMostFaces(Context context) {
        Cursor cursorSortedLabelInfos = null;
        try {
            cursorSortedLabelInfos = SmartLabelProviderHelper.querySortedPresentLabels(
	            context.getContentResolver(), true);
            if (cursorSortedLabelInfos != null) {
                if (cursorSortedLabelInfos.moveToNext()) {
                    int mostPersonLabelId = cursorSortedLabelInfos.getInt(cursorSortedLabelInfos
                            .getColumnIndex("present_label"));
                    return mostPersonLabelId;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } finally {
            Utils.closeSilently(cursorSortedLabelInfos);
        }
    }

    /**
     * Returns early and leaves promotion 0 untouched if it is stored and not valid. Otherwise it
     * deletes promotion 0 before deciding again, so any failed check below leaves no promotion
     * behind.
     */
    public static void showSmartPickerPromotionCheck(Context context) {
        ContentResolver cr = context.getContentResolver();
        PromoteItem mPromoteItem = PromoteProviderHelper.getPromotion(cr, 0);
        if (mPromoteItem != null && !mPromoteItem.isValid()) {
            return;
        }
        PromoteProviderHelper.removePromotion(context.getContentResolver(), 0);
        int labelId = getFaceIdWithMostFaces(context);
        if (labelId == -1) {
            return;
        }
        // The chosen label is wrapped as a single smart-album path; for example, label 5 gives
        // /smart/album/5.
        Path path = Path.fromString("/smart/album/" + labelId);
        ArrayList<Path> pathArray = new ArrayList<Path>();
        pathArray.add(path);
        // The job context is null, so this run cannot be cancelled and blocks until every image is
        // processed.
        List<SmartCropInfo> cropInfo = getGroupRecommendation(context, null, pathArray);
        // Eight is both the minimum number of crops and the cap on stored rows: 7 crops end here,
        // and 12 crops store only the first 8.
        if (cropInfo.size() < 8) {
            return;
        }
        if (!canSetWallpaperSlideShowFromSmartPicker(context)) {
            return;
        }
        PromoteProviderHelper.addPromotion(context.getContentResolver(), 0);
        NotificationUtils.sendSmartPickerNotification(context);
        int i = 0;
        List<ContentValues> contentValuesList = new ArrayList<>();
        for (SmartCropInfo info : cropInfo) {
            if (i >= 8) {
                break;
            }
            ContentValues values = new ContentValues();
            values.put("_image_id", String.valueOf(info.getImageId()));
            contentValuesList.add(values);
            i++;
        }

        // Inserts one row per chosen image, holding only its id as a string; checkCropImagesExist
        // reads these rows back.
        cr.bulkInsert(
                CropInfo.CONTENT_URI,
                contentValuesList.toArray(new ContentValues[contentValuesList.size()]));
    }

    /**
     * Returns false at the first stored id that is no longer in MediaStore. Returns true when all
     * ids are present, when there are no rows or no cursor, and when the scan throws, since the
     * exception is only printed.
     */
    public static boolean checkCropImagesExist(Context context) {
        Cursor cursor = context.getContentResolver().query(CropInfo.CONTENT_URI,
                null, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                int imageId = cursor.getInt(cursor
                        .getColumnIndex("_image_id"));
                if (!MediaStoreHelper.contains(context.getContentResolver(), imageId)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        return true;
    }

    public static void handleOpenSlideShow(Activity activity, int promoteType) {
        try {
            activity.startActivity(getSlideshowIntent(activity));
            // Tracked only after startActivity returns without throwing; a missing target shows a
            // toast instead.
            AsusGalleryTracker.sendSmartPickerPromote(activity, promoteType);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.action_not_allowed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when the lock type setting is not "off" (case-insensitive) and
     * getBJSlideshowIntent returns null, meaning that external slideshow activity does not
     * resolve. A null setting counts as not "off".
     */
    public static boolean canSetWallpaperSlideShowFromSmartPicker(Context context) {
        String lockType = Settings.Secure.getString(context.getContentResolver(),
                "asus_secure_lock_type");
        Log.d(TAG, "current lockType = " + lockType);
        boolean isLockStyleOff = "off".equalsIgnoreCase(lockType);
        boolean hasWallpaperSlideshow = getBJSlideshowIntent(context) == null;
        Log.d(TAG, "has smart picker entry: " + hasWallpaperSlideshow);
        return !isLockStyleOff && hasWallpaperSlideshow;
    }

    private static Intent getSlideshowIntent(Context context) {
        Intent intentOfBJ = getBJSlideshowIntent(context);
        if (intentOfBJ != null) {
            return intentOfBJ;
        }
        // The launched flag is set as soon as the intent is built, so only the first settings
        // intent carries the promotion extra, even if that intent is never started.
        SharedPreferences preferences = context.getSharedPreferences(PromoteProviderHelper.SHAREPREFS_PROMOTE, Context.MODE_PRIVATE);
        Intent intent = new Intent(AbstractEPhotoActivity.ACTION_SETTINGS_SLIDESHOW);
        if (!preferences.getBoolean(PromoteProviderHelper.SHAREPREFS_SETTING_SLIDESHOW_LAUNCHED, false)) {
            intent.putExtra("wallpaperslideshow", "smartalbum_promotion");
            preferences.edit().putBoolean(PromoteProviderHelper.SHAREPREFS_SETTING_SLIDESHOW_LAUNCHED, true).apply();
        }
        return intent;
    }

    private static Intent getBJSlideshowIntent(Context context) {
        // Applies only when isCNSku() is true. The explicit component is returned only if the
        // package manager can resolve it; otherwise the method returns null.
        if (AsusSystemProperties.isCNSku()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.tencent.southpole.wallpapers", "com.tencent.southpole.wallpapers.MainActivity"));
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}
