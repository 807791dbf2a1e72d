/*
 * Answers the camera's query about survey results, one row per scene. Answered rows (apply 0 or 1)
 * are grouped by scene and their apply values concatenated. Each scene then gets a 0 or 1 verdict
 * from a majority vote over its first COUNT_SURVEY_COMPLETE answers. The projection arrays are
 * column sets that ImageSurveyManager also uses.
 */
package com.teltario.gallery.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.imagesurvey.ImageSurveyUtils;

import java.util.Arrays;

public class ImageSurveyTable implements BaseColumns {
    private final SQLiteDatabase mDb;

    /**
     * ImageSurveyManager notifies this URI after each answer it stores.
     */
    public static final Uri URI_FOR_CAMERA = Uri.parse("content://com.teltario.gallery.stamp.provider/camera_abtest");

    public static final String[] PROJECTION = new String[] {
            "_id",
            "_data",
            "_media_id",
            "_scene",
            "_camera_apply",
            "datetaken",
            "_display_type",
            "_row_created_timestamp",
            "_timestamp",
            "_apply",
            "_color",
            "_saturation",
            "_contrast",
            "_sharpness",
            "_hue",
    };

    /**
     * Survey request columns only, without the answer and enhancement result columns.
     */
    public static final String[] PROJECTION_SURVEY_REQUEST = new String[] {
            "_id",
            "_data",
            "_media_id",
            "_scene",
            "_camera_apply",
            "datetaken",
            "_display_type",
            "_row_created_timestamp",
    };

    public static final String[] PROJECTION_ID_ONLY = new String[] {
            "_id",
    };

    /**
     * The extra GROUP_CONCAT column lists every answer of a scene's group as comma-separated text.
     */
    public static final String[] PROJECTION_CAMERA_RESULT_INTERNAL = new String[] {
            "_scene",
            "_apply",
            "GROUP_CONCAT(_apply) AS _apply_concat",
    };

    public static final String[] PROJECTION_CAMERA_RESULT_EXTERNAL = new String[] {
            "_scene",
            "_apply",
    };

    public ImageSurveyTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor queryFromCamera(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The returned cursor always has the two external columns, whatever projection was asked
        // for.
        MatrixCursor result = new MatrixCursor(PROJECTION_CAMERA_RESULT_EXTERNAL);

        Cursor cursor = null;
        try {
            if (projection == null) {
                projection = PROJECTION_CAMERA_RESULT_INTERNAL;
            } else {
                // A caller's projection is copied with the concat column appended, so the verdict
                // can still be worked out.
                String []tmpProjection = Arrays.copyOf(projection, projection.length + 1);
                tmpProjection[projection.length] = "GROUP_CONCAT(_apply) AS _apply_concat";
                projection = tmpProjection;
            }

            // Answered surveys only, newest first, so each scene's concatenated results start with the latest
            String from = "(SELECT _scene, _apply FROM image_survey"
                    + " WHERE _apply=0 OR _apply=1"
                    + " ORDER BY _timestamp DESC "
                    + ")";

            // Grouping by _scene gives one row per scene.
            cursor = mDb.query(from, projection, selection, selectionArgs,
                    "_scene", null, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int sceneTag = cursor.getInt(cursor.getColumnIndex("_scene"));
                    // A scene with no more answers than COUNT_SURVEY_COMPLETE keeps the default
                    // verdict of 1.
                    int applyResult = 1;
                    String applyResultString = cursor.getString(
                            cursor.getColumnIndex("_apply_concat"));
                    if (applyResultString != null
                            && applyResultString.split(",").length > ImageSurveyUtils.COUNT_SURVEY_COMPLETE) {

                        String[] array = applyResultString.split(",");
                        int positiveResult = 0;
                        // Counts positive answers among the first COUNT_SURVEY_COMPLETE entries.
                        // For example, with a threshold of 5 and "1,0,1,1,0,…", there are 3
                        // positives, 3 > 5/2 = 2, and the verdict is 1.
                        for (int i = 0; i < ImageSurveyUtils.COUNT_SURVEY_COMPLETE; i++) {
                            positiveResult += Integer.parseInt(array[i]) == 1 ? 1 : 0;
                        }

                        applyResult =
                                positiveResult > ImageSurveyUtils.COUNT_SURVEY_COMPLETE / 2 ?
                                        1 :
                                        0;
                    }

                    // The stored scene tag is mapped through SceneTag.getSceneType before it goes
                    // to the camera.
                    result.addRow(new Object[] {
                            SceneTag.getSceneType(sceneTag),
                            applyResult,
                    });

                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        return result;
    }
}
