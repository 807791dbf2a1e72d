/*
 * Sends Google Analytics events for the image survey A/B test: a survey being viewed in Photos or
 * Moments, which answer button was pressed, and each scene's overall result once enough answers
 * exist. View events go out from the launch thread pool and at most once per survey id and scene,
 * remembered in a SharedPreferences file named by TAG. The result reads survey rows through the
 * app's ImageSurveyManager and reports whether most answers applied the change. SurveyInfo carries
 * the survey fields of a media item, and isAbtestCandidate limits the test to five scene types.
 */
package com.teltario.gallery.imagesurvey;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.LocalSurveyImage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.gtm.GoogleTagManagerUtils;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.gallery.util.ThreadPool;

import java.util.List;

public class ImageSurveyUtils {

    public static final String TAG = ImageSurveyUtils.class.getSimpleName();

    // User should reply COUNT_SURVEY_COMPLETE times to complete the survey.
    public static final long COUNT_SURVEY_COMPLETE = GoogleTagManagerUtils.getAbtestNeededSurveyCount();

    private static SceneTag.SCENE_TYPE[] mSaturateList = {
        SceneTag.SCENE_TYPE.SKY, SceneTag.SCENE_TYPE.OCEAN, SceneTag.SCENE_TYPE.GREEN_LAND,
        SceneTag.SCENE_TYPE.PLANT, SceneTag.SCENE_TYPE.FOOD
    };

    public static class SurveyInfo {
        /** Is this a survey image. */
        public boolean isSurveyItem;

        /** Scene tag used for this survey. */
        public int sceneTag;

        /** Display type of survey. 0:Photos 1:Moments */
        public int displayType;

        /** ID of survey database entry. */
        public long surveyId;

        /**
         * Timestamp when the survey row was created.
         */
        public final long rowCreatedTimestamp;

        public SurveyInfo(boolean isSurveyItem, int sceneTag, int displayType, long surveyId, long rowCreatedTimestamp) {
            this.isSurveyItem = isSurveyItem;
            this.sceneTag = sceneTag;
            this.displayType = displayType;
            this.surveyId = surveyId;
            this.rowCreatedTimestamp = rowCreatedTimestamp;
        }
    }

    /**
     * Sentinel for items that are not surveys: flag false and -1 in every numeric field.
     */
    public static final SurveyInfo SURVEY_INFO_NONE = new SurveyInfo(false, -1, -1, -1, -1);

    public static void sendPhotosViewedGaBackground(final Context context, final MediaItem item) {
        EPhotoApp app = (EPhotoApp) context.getApplicationContext();
        app.getLaunchAppThreadPool().submit(new ThreadPool.Job<Object>() {

            @Override
            public Object run(ThreadPool.JobContext jc) {
                sendViewedGa(context, item, 0);
                return null;
            }

        });
    }

    /**
     * Runs over the whole list on one background job; items are still filtered one by one in
     * sendViewedGa.
     */
    public static void sendMomentsViewedGaBackground(final Context context,
            final List<LocalSurveyImage> items) {
        EPhotoApp app = (EPhotoApp) context.getApplicationContext();
        app.getLaunchAppThreadPool().submit(new ThreadPool.Job<Object>() {

            @Override
            public Object run(ThreadPool.JobContext jc) {

                for (LocalSurveyImage item : items) {
                    sendViewedGa(context, item, 1);
                }

                return null;
            }

        });
    }

    /**
     * 1 reports a positive press, 0 a negative one, and any other value a dismissal.
     */
    public static void sendButtonClickGa(Context context, int which, int sceneTag) {
        String action = null;

        if (which == 1) {
            action = "Button Positive";
        } else if (which == 0) {
            action = "Button Negative";
        } else {
            action = "Button Dismiss";
        }

        AsusTracker.sendEvents(context, "A/b Test", action, SceneTag.getSceneType(sceneTag), null);
    }

    /**
     * Counts only answered rows (_apply 0 or 1) that have a path, and sends nothing until their
     * number reaches COUNT_SURVEY_COMPLETE.
     */
    public static void sendResultGaOnDemand(Context context, int sceneTag) {
        Cursor filteredSurveyCursor = null;
        int count = -1;

        try {
            final String selection = "_scene=" + sceneTag
                    + " AND ("
                    + "_apply=1 OR "
                    + "_apply=0) "
                    + "AND _data NOT NULL";
            final String[] selectionArgs = null;
            final String orderBy = null;
            EPhotoApp app = (EPhotoApp) context.getApplicationContext();
            filteredSurveyCursor = app.getImageSurveyManager().query(
                    selection, selectionArgs, orderBy);

            if (filteredSurveyCursor != null
                    && filteredSurveyCursor.getCount() >= COUNT_SURVEY_COMPLETE) {

                int apply = 0;

                while (filteredSurveyCursor.moveToNext()) {
                    apply += filteredSurveyCursor
                            .getInt(filteredSurveyCursor
                                    .getColumnIndex("_apply"));
                }

                // The sum is the number of applied answers, compared with half the target using
                // integer division. With a target of 4 the threshold is 2, so 3 applied report 1
                // and a 2–2 tie reports 0. Rows beyond the target are summed as well.
                if (apply > COUNT_SURVEY_COMPLETE / 2) {
                    count = 1;
                } else {
                    count = 0;
                }
            }
        } finally {
            Utils.closeSilently(filteredSurveyCursor);
        }

        if (count != -1) {
            AsusTracker.sendEvents(context, "A/b Test", "Survey Complete", SceneTag.getSceneType(sceneTag),
                    Long.valueOf(count));
        }
    }

    private static void sendViewedGa(Context context, MediaItem item, int displayType) {
        if (item == null) {
            return;
        }

        // Items whose display type differs from the caller's (0 Photos, 1 Moments) are ignored, so
        // each view path reports only its own surveys.
        if (item.getSurveyInfo().displayType != displayType) {
            return;
        }

        SurveyInfo surveyInfo = item.getSurveyInfo();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        String key = "abtest_survey_viewed_" + surveyInfo.surveyId + "_" + surveyInfo.sceneTag;

        // The flag is set only after the event is sent, so a survey id and scene pair is reported
        // once for as long as the preference stays.
        if (!sharedPreferences.getBoolean(key, false)) {
            String action = surveyInfo.displayType == 0 ? "Survey Viewed in Photos"
                    : "Survey Viewed in Moments";
            AsusTracker.sendEvents(context, "A/b Test", action, SceneTag.getSceneType(surveyInfo.sceneTag),
                    null);
            sharedPreferences.edit().putBoolean(key, true).commit();
        }
    }

    /**
     * Linear scan over the five scene types in mSaturateList; any other value returns false.
     */
    public static boolean isAbtestCandidate(int sceneType) {
        for (SceneTag.SCENE_TYPE type : mSaturateList) {
            if (type.getTypeValue() == sceneType) {
                return true;
            }
        }

        return false;
    }
}
