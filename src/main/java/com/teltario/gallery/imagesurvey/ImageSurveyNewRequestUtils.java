/*
 * Picks at most one photo per run to become a new A/B survey entry and writes it to the image
 * survey table, only while the A/B test is enabled, the camera supports smart scenes and the
 * configured day interval has passed. Scenes still short of COUNT_SURVEY_COMPLETE answers limit a
 * join of the scene table against the survey table to photos never surveyed, newest first. Each
 * candidate is checked against the media store and screened for sub-images, panoramas, wide-gamut,
 * GIF and DNG files and the auto-editing state. All progress lives in one SharedPreferences file:
 * the last insert time, the display type (alternating between Photos and Moments) and per-scene
 * completed counts.
 */
package com.teltario.gallery.imagesurvey;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.enhancement.EnhanceUtils;
import com.teltario.gallery.enhancement.ImageEnhanceableInfo;
import com.teltario.gallery.gtm.GoogleTagManagerUtils;
import com.teltario.gallery.provider.ImageSurveyManager;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.PanoramaProviderHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.gallery.util.DngUtil;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.PanoramaUtils;
import com.teltario.gallery.util.ThreadPool;
import com.teltario.gallery.util.WideColorGamutUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageSurveyNewRequestUtils {

    private static final String TAG = ImageSurveyNewRequestUtils.class.getSimpleName();

    public final static String PREF = TAG;

    private static String[] PROJECTION_FOR_NEW_SURVEY;

    /**
     * Returns at once when the A/B test is off; otherwise the camera check and all database work
     * run on the launch thread pool, never on the caller's thread.
     */
    public static void generateNewSurveysLater(final EPhotoApp context) {
        if (GoogleTagManagerUtils.isAbtestEnable(context.getAndroidContext())) {
            context.getLaunchAppThreadPool().submit(new ThreadPool.Job<Void>() {
                @Override
                public Void run(ThreadPool.JobContext jc) {
                    if (EPhotoUtils.isCameraSupportSmartScene()) {
                        generateNewSurveys(context.getAndroidContext(), jc);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Check constraints and generate new survey request.
     */
    private static void generateNewSurveys(Context context, ThreadPool.JobContext jc) {

        // Check if we should insert new survey.
        long updateInterval = GoogleTagManagerUtils.getAbtestUpdateFrequencyInDays(context);

        // An interval of zero days turns survey creation off entirely.
        if (0 == updateInterval) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        Log.v(TAG, "generateNewSurveys interval="
                + GoogleTagManagerUtils.getAbtestUpdateFrequencyInDays(context));

        // The absolute difference also blocks creation when the clock is behind the stored time.
        // Example: with 7 days the limit is 604,800,000 ms, so a survey stored 3 days ago blocks
        // this run. A stored 0 (never set, or after resetImageSurveyRequest) always passes.
        if (Math.abs(currentTime - getSharedPreferenceLastNewSurvey(context)) <= updateInterval
                * 24L * 60L * 60L * 1000L) {
            return;
        }

        ImageSurveyManager imageSurveyManager = ((EPhotoAppImpl) context
                .getApplicationContext()).getImageSurveyManager();

        // Generate valid scenes not yet requested for survey.
        ArrayList<SceneTag.SCENE_TYPE> validScenes = generateRemainSurveyScenes(context);

        if (jc.isCancelled()) {
            return;
        }

        // Returning here also keeps an empty "IN()" list out of the SQL below.
        if (validScenes.size() <= 0) {
            return;
        }

        // Get display type from share preference. 0:Photos 1:Moments
        int displayType = getSharedPreferenceNextDisplayType(context);

        Log.d(TAG, "Generate new survey: displayType=" + displayType);
        Cursor cursor = null;
        try {
            // The LEFT OUTER JOIN plus "new_survey_survey_data IS NULL" keeps only scene rows with
            // no matching survey row, so a photo is never surveyed twice; the datetaken and _id
            // descending order makes the newest photo win.
            cursor = imageSurveyManager.query("scene LEFT OUTER JOIN image_survey"
                    + " ON image_survey._data=scene._data", generateSceneJoinTableProjection(),
                    "new_survey_survey_data IS NULL AND scene._scene_type IN(" + getSceneTagSelection(validScenes) + ") ",
                    null, "new_survey_scene_data",
                    "scene.datetaken DESC, scene._id DESC");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndex("_id"));

                    String filePath = cursor.getString(cursor
                                .getColumnIndex("new_survey_scene_data"));

                    int orientation = cursor.getInt(cursor
                        .getColumnIndex("orientation"));
                    String mimeType = cursor.getString(cursor
                        .getColumnIndex("mime_type"));

                    // Check with media table.
                    ContentValues mediaValues = MediaStoreHelper.find(
                        context.getContentResolver(), filePath);

                    // Rows whose path is missing or not found in the media store are skipped,
                    // since the survey row needs the media store _id.
                    if (filePath == null || mediaValues == null) {
                        continue;
                    } else if ((filePath.matches(".+_\\d\\..+")) || // Omit sub-image
                            (filePath.matches(".*DCIM/Camera/P_.*/P_.*")) || // Omit P_ sub-images
                            (isPanorama(context.getContentResolver(),
                                    filePath, orientation)) ||
                            (WideColorGamutUtils.isWCGColorSpace(filePath)) ||
                            (isGif(mimeType)) ||
                            isRawJpegDng(filePath, mimeType)) {
                        continue;
                    }

                    // Skip images currently suggested as auto-editing
                    Path itemPath = LocalImage.ITEM_PATH.getChild(id);
                    EPhotoApp app = (EPhotoApp) context.getApplicationContext();
                    MediaObject mediaObject = app.getDataManager().getMediaObject(itemPath);
                    if (mediaObject instanceof LocalImage) {
                        LocalImage localImage =
                                (LocalImage) mediaObject;
                        ImageEnhanceableInfo imageEnhanceableInfo =
                                localImage.getImageEnhanceableInfo(true).first;
                        // Images whose enhanceable priority has bit 0x40 clear are skipped; an
                        // object that is not a LocalImage skips this check and stays a candidate.
                        if ((imageEnhanceableInfo.getPriorityEnhanceableBit() &
                                0x40) == 0) {
                            Log.d(TAG, "Currently suggested as auto-editing");
                            continue;
                        }
                    }

                    ContentValues newSurveyValues = sceneCursorToSurveyValues(
                            cursor, displayType);
                    // Overwrites the scene _id that sceneCursorToSurveyValues stored under the
                    // same key with the media store _id.
                    newSurveyValues.put("_media_id",
                            mediaValues.getAsLong("_id"));
                    // Only a successful insert advances the display type and the timestamp and
                    // ends the loop; a failed insert just moves on to the next older row.
                    if (imageSurveyManager.insert(newSurveyValues)) {
                        // Set next survey display properties.
                        int nextDisplayType = nextSurveyDisplayType(newSurveyValues
                                .getAsInteger("_display_type"));
                        long nextUpdateTime = System.currentTimeMillis();

                        Log.v(TAG, "Insert new survey for: data=" + filePath
                                + ", displayType=" + displayType);
                        Log.v(TAG, "Updated at " + nextUpdateTime
                                + ", next survey display in " + nextDisplayType);

                        putSharedPreferenceNextDisplayType(context, nextDisplayType);
                        putSharedPreferenceLastNewSurvey(context, nextUpdateTime);
                        return;
                    }
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Builds the join projection once and caches it in the static field. Every scene column is
     * qualified with "scene.", and scene._data is renamed so it cannot clash with
     * image_survey._data; one extra column exposes the survey path for the IS NULL test. With n
     * scene columns the array holds n + 1 entries.
     */
    private static String[] generateSceneJoinTableProjection() {
        if (PROJECTION_FOR_NEW_SURVEY == null) {
            int length = SceneTable.PROJECTION.length;
            String[] projection = new String[length + 1];

            for (int i = 0; i < length; i++) {
                if (SceneTable.PROJECTION[i].equals("_data")) {
                    projection[i] = "scene." + SceneTable.PROJECTION[i] + " AS new_survey_scene_data";
                } else {
                    projection[i] = "scene." + SceneTable.PROJECTION[i];
                }
            }

            projection[length] = "image_survey._data AS new_survey_survey_data";

            PROJECTION_FOR_NEW_SURVEY = projection;
        }

        return PROJECTION_FOR_NEW_SURVEY;
    }

    /**
     * Reads the scene row into survey column names; the display type comes from the caller, not
     * from the cursor.
     */
    private static ContentValues sceneCursorToSurveyValues(Cursor cursor, int displayType) {
        String filePath = cursor.getString(cursor
                .getColumnIndex("new_survey_scene_data"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long datetaken = cursor.getLong(cursor
                .getColumnIndex("datetaken"));
        int sceneType = cursor.getInt(cursor
                .getColumnIndex("_scene_type"));
        int cameraApply = cursor.getInt(cursor
                .getColumnIndex("_apply"));

        ContentValues values = new ContentValues();
        values.put("_data", filePath);
        values.put("_media_id", id);
        values.put("datetaken", datetaken);
        values.put("_scene", sceneType);
        values.put("_camera_apply", cameraApply);
        values.put("_display_type", displayType);

        return values;
    }

    /**
     * Keeps, in EnhanceUtils.ENHANCED_SCENES order, the scenes whose stored completed count is
     * below COUNT_SURVEY_COMPLETE; an empty list means every scene is finished.
     */
    private static ArrayList<SceneTag.SCENE_TYPE> generateRemainSurveyScenes(Context context) {
        ArrayList<SceneTag.SCENE_TYPE> surveyScenes = new ArrayList<>();

        // Get remaining enhanceable scenes
        for (int i = 0; i < EnhanceUtils.ENHANCED_SCENES.length; i++) {
            if (getSharedPreferenceCompleteSurveys(context, EnhanceUtils.ENHANCED_SCENES[i].getTypeValue()) < ImageSurveyUtils.COUNT_SURVEY_COMPLETE) {
                surveyScenes.add(EnhanceUtils.ENHANCED_SCENES[i]);
            }
        }

        return surveyScenes;
    }

    /**
     * Joins the scene type values with commas, for example types 3 and 7 give "3,7"; an empty list
     * gives "".
     */
    private static String getSceneTagSelection(List<SceneTag.SCENE_TYPE> scenes) {
        String selection = "";

        for (int i = 0, n = scenes.size(); i < n; ++i) {
            if (i > 0) {
                selection += ",";
            }

            selection += scenes.get(i).getTypeValue();
        }

        return selection;
    }

    /**
     * A row in the panorama provider decides the answer alone; only when no row exists is the type
     * read from the file itself using the orientation.
     */
    private static boolean isPanorama(ContentResolver contentResolver, String filePath, int orientation) {
        Cursor cursor = null;
        final String WHERE_CLAUSE = "_data=?";
        final String[] WHERE_ARGS = {filePath};
        final String SORT_ORDER = null;
        boolean isPanorama = false;
        int panoramaType = 0;

        try {
            cursor = PanoramaProviderHelper.query(contentResolver, WHERE_CLAUSE, WHERE_ARGS, SORT_ORDER);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    panoramaType = cursor.getInt(cursor.getColumnIndex("_panorama_type"));
                    isPanorama = PanoramaUtils.isPanoramaType(panoramaType);
                    // Returning inside the try still runs the finally block, so the cursor is
                    // closed on this path too.
                    return isPanorama;
                }
            }

        } finally {
            Utils.closeSilently(cursor);
        }

        // Fall back to detecting the panorama type from the file
        panoramaType = PanoramaUtils.getPhotoPanoramaType(filePath, orientation).ordinal();
        isPanorama = PanoramaUtils.isPanoramaType(panoramaType);
        return isPanorama;
    }

    private static boolean isGif(String mimeType) {
        // Matches any MIME type ending in "gif", such as "image/gif"; a null type is not a GIF.
        return mimeType != null && mimeType.endsWith("gif");
    }

    /**
     * True for the DNG MIME type or when DngUtil.findDngFile returns non-null for this path; a
     * null MIME type returns false without checking the file.
     */
    public static boolean isRawJpegDng(String filePath, String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.equals("image/x-adobe-dng") || (DngUtil.findDngFile(filePath, mimeType) != null);
    }

    private static int nextSurveyDisplayType(int currentDisplayType) {
        // Toggles between 0 (Photos) and 1 (Moments): 0 gives 1 and 1 gives 0.
        return (currentDisplayType + 1) % 2;
    }

    /**
     * Counts are stored per scene under "complete_surveys_" plus the type value and read as 0 when
     * absent.
     */
    public static int getSharedPreferenceCompleteSurveys(Context context, int sceneType) {
        String CompleteSurveysKey = "complete_surveys_" + sceneType;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt(CompleteSurveysKey, 0);
    }

    /**
     * Read, add and write are separate steps with a synchronous commit; a negative count lowers
     * the stored total. Returns the new total, for example 2 stored plus 1 returns 3.
     */
    public static int updateSharedPreferenceCompleteSurveys(Context context, int sceneType, int count) {
        int completedCount = getSharedPreferenceCompleteSurveys(context, sceneType) + count;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        String CompleteSurveysKey = "complete_surveys_" + sceneType;
        sharedPreferences.edit().putInt(CompleteSurveysKey, completedCount).commit();
        return completedCount;
    }

    public static long getSharedPreferenceLastNewSurvey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        return sharedPreferences.getLong("last_new_survey", 0);
    }

    public static void putSharedPreferenceLastNewSurvey(Context context, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("last_new_survey", value).commit();
    }

    public static int getSharedPreferenceNextDisplayType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt("next_display_type", 0);
    }

    public static void putSharedPreferenceNextDisplayType(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("next_display_type", value).commit();
    }

    /**
     * Clearing the timestamp lets the next generateNewSurveys call pass the interval check, and
     * the next survey starts again in Photos; completed counts are left unchanged.
     */
    public static void resetImageSurveyRequest(Context context) {
        putSharedPreferenceLastNewSurvey(context, 0);
        putSharedPreferenceNextDisplayType(context, 0);
    }
}
