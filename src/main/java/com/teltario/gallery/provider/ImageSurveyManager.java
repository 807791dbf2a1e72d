/*
 * Keeps the image_survey table and the gallery's in-memory media objects in step. Single-image
 * surveys (display type 0) carry their survey info on LocalImage items. Moment surveys (display
 * type 1) are cached as LocalSurveyImage objects in mMomentsSurveyList, which is read and changed
 * only inside synchronized methods. Every database method first opens the shared writable database
 * on demand. When an answer is recorded, the item's survey info is cleared at once. An IO-pool job
 * then stores the result, updates the per-scene completed count and deletes that scene's open
 * surveys once the count reaches the threshold.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.LocalSurveyImage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.enhancement.EnhanceUtils;
import com.teltario.gallery.enhancement.Enhancer;
import com.teltario.gallery.enhancement.EnhancerFactory;
import com.teltario.gallery.gtm.GoogleTagManagerUtils;
import com.teltario.gallery.imagesurvey.ImageSurveyNewRequestUtils;
import com.teltario.gallery.imagesurvey.ImageSurveyUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class ImageSurveyManager {
    private static final String TAG = ImageSurveyManager.class.getSimpleName();

    private EPhotoApp mApplication = null;
    /**
     * Helper for the provider's database; it is kept here so the connection can be opened lazily
     * by buildWritableDatabase.
     */
    private EPhotoStampProvider.DatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    private ContentResolver mContentResolver = null;

    /**
     * Cache of open moment surveys, where null means not loaded yet. insert, delete and the media
     * id updates change it only when it is non-null; otherwise the next load reads the current
     * rows from the database.
     */
    private ArrayList<LocalSurveyImage> mMomentsSurveyList = null;

    /**
     * Only stores collaborators; the database is not opened until a method first needs it.
     */
    private ImageSurveyManager(EPhotoApp application) {
        mApplication = application;
        mContentResolver = application.getContentResolver();
        mDbHelper = new EPhotoStampProvider.DatabaseHelper(mApplication.getAndroidContext());
        mDatabase = null;
    }

    /**
     * Opens the database once and reuses it afterwards. If opening throws, the failure is logged
     * and mDatabase stays null, so the next call tries again.
     */
    private void buildWritableDatabase() {
        if (mDatabase != null) {
            return;
        }

        // Lock shared with EPhotoStampProvider so this helper and the provider don't open the
        // database at the same time.
        synchronized (EPhotoStampProvider.sOpenDatabaseLock) {
            try {
                mDatabase = mDbHelper.getWritableDatabase();
            } catch (Exception e) {
                Log.w(TAG, "Open database failed", e);
            }
        }
    }

    private static ImageSurveyManager sInstance = null;

    /**
     * The application passed on the first call is the one kept; arguments on later calls are
     * ignored until destroy resets the instance.
     */
    public static ImageSurveyManager getInstance(EPhotoApp application) {
        if (sInstance == null) {
            sInstance = new ImageSurveyManager(application);
        }

        return sInstance;
    }

    /**
     * Setting the field back to null makes the next querySurveyMomentImages reload from the
     * database instead of returning an empty cache.
     */
    public synchronized void clearMomentsCache() {
        if (mMomentsSurveyList != null) {
            mMomentsSurveyList.clear();
            mMomentsSurveyList = null;
        }
    }

    public void destroy() {
        clearMomentsCache();
        // The next getInstance call builds a fresh manager with a new helper and an empty cache.
        sInstance = null;
    }

    /**
     * Reads image_survey with all result columns (PROJECTION); the caller supplies the filter and
     * ordering.
     */
    public Cursor query(String selection, String[] selectionArgs, String orderBy) {
        buildWritableDatabase();
        return mDatabase.query("image_survey",
                ImageSurveyTable.PROJECTION,
                selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Generic query on any table; the HAVING clause is always null.
     */
    public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        buildWritableDatabase();
        return mDatabase.query(table, projection, selection, selectionArgs, groupBy, null, orderBy);
    }

    /**
     * Open moment surveys: rows with display type 1 that have no answer yet (_apply is null).
     */
    public Cursor querySurveyMoments() {
        buildWritableDatabase();
        return query("_display_type=? AND _apply IS NULL",
                new String[] {Integer.toString(1)}, null);
    }

    /**
     * Returns an empty list, without touching the cache, when the A/B test is off or the camera
     * lacks smart scene. Otherwise the first call fills the cache from the database. Each call
     * returns a copy of the cache, as the background jobs change the cache while callers read.
     */
    public synchronized ArrayList<LocalSurveyImage> querySurveyMomentImages() {
        ArrayList<LocalSurveyImage> surveyList = new ArrayList<LocalSurveyImage>();
        // Media ids of rows whose file MediaStore no longer knows; they are removed after the
        // scan.
        final ArrayList<Long> toDeleted = new ArrayList<Long>();

        boolean isTestEnabled = GoogleTagManagerUtils.isAbtestEnable(mApplication.getAndroidContext());
        if (!isTestEnabled || !EPhotoUtils.isCameraSupportSmartScene()) {
            return surveyList;
        }

        if (mMomentsSurveyList == null) {
            Log.d(TAG, "No cache: query moments surveyList from Db");

            Cursor cursor = null;
            try {
                cursor = querySurveyMoments();
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        int sceneTag = cursor.getInt(cursor.getColumnIndex("_scene"));

                        // Resolves the stored file path through MediaStore. The current media id
                        // comes from there rather than from the row's _media_id column.
                        ContentValues media = MediaStoreHelper.find(mContentResolver, data);
                        if (media == null) {
                            toDeleted.add(cursor.getLong(cursor.getColumnIndex("_media_id")));
                            continue;
                        }

                        long surveyId = cursor.getLong(cursor.getColumnIndex("_id"));
                        long mediaId = media.getAsLong("_id");

                        // Moment items are addressed by survey id, then media id. For example,
                        // survey 7 on media 42 gives /local/eventsurvey/7/42.
                        Path path = Path.fromString("/local/eventsurvey").getChild(surveyId).getChild(mediaId);
                        MediaObject obj = mApplication.getDataManager().getMediaObject(path);
                        // Display type 1 is set here so later code treats the item as a moment
                        // survey.
                        if (obj != null && obj instanceof LocalSurveyImage) {
                            ((LocalSurveyImage)obj).setSurveyInfo(new ImageSurveyUtils.SurveyInfo(true, sceneTag,
                                    1, surveyId,
                                    cursor.getLong(cursor.getColumnIndex("_row_created_timestamp"))));
                            surveyList.add((LocalSurveyImage) obj);
                        }
                    }
                }
            } finally {
                Utils.closeSilently(cursor);
            }

            // Cached even when empty, so later calls skip the database until clearMomentsCache or
            // destroy.
            mMomentsSurveyList = surveyList;

            // Drop survey rows whose media no longer exists
            mApplication.getIOThreadPool().submit(new ThreadPool.Job<Object>() {
                @Override
                public Object run(ThreadPool.JobContext jc) {
                    // updateCache is false because these rows were never added to the cache. An
                    // empty list makes delete return without writing, and delete takes the
                    // instance lock itself when the job runs.
                    delete(toDeleted, false);

                    return null;
                }
            });
        } else {
            surveyList = mMomentsSurveyList;
        }

        return new ArrayList<LocalSurveyImage>(surveyList);
    }

    /**
     * Returns info for the first unanswered row matching both the path and the display type; when
     * there is none, returns SURVEY_INFO_NONE.
     */
    public ImageSurveyUtils.SurveyInfo querySurveyInfo(String filePath, int displayType) {
        buildWritableDatabase();
        Cursor cursor = null;
        String[] args = new String[]{ filePath, Integer.toString(displayType) };
        try {
            cursor = mDatabase.query("image_survey",
                    ImageSurveyTable.PROJECTION_SURVEY_REQUEST,
                    "_data=? AND _display_type=? AND _apply IS NULL",
                    args, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    long surveyId = cursor.getLong(cursor.getColumnIndex("_id"));
                    int sceneTag = cursor.getInt(cursor.getColumnIndex("_scene"));
                    return new ImageSurveyUtils.SurveyInfo(true, sceneTag, displayType, surveyId,
                            cursor.getLong(cursor.getColumnIndex("_row_created_timestamp")));
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        return ImageSurveyUtils.SURVEY_INFO_NONE;
    }

    /**
     * The row is written only if _media_id names an existing LocalImage; otherwise it returns
     * false with nothing stored. values must also hold _scene and _display_type, which are unboxed
     * after the insert. The method also returns false when SQLite reports -1.
     */
    public synchronized boolean insert(ContentValues values) {
        // media_id
        long mediaId = values.getAsLong("_media_id");
        Path path = LocalImage.ITEM_PATH.getChild(mediaId);
        MediaObject mediaObject = mApplication.getDataManager().getMediaObject(path);
        if (mediaObject == null || !(mediaObject instanceof LocalImage)) {
            return false;
        }

        buildWritableDatabase();

        // row_created_timestamp
        if (!values.containsKey("_row_created_timestamp")) {
            // A caller-supplied creation time is kept; only a missing one defaults to now.
            values.put("_row_created_timestamp", System.currentTimeMillis());
        }
        // Writes the id back as a Long, whatever type the caller stored.
        values.put("_media_id", mediaId);

        long surveyId = mDatabase.insert("image_survey", null, values);

        if (surveyId == -1) {
            return false;
        }

        int sceneTag = values.getAsInteger("_scene");
        int displayType = values.getAsInteger("_display_type");
        ImageSurveyUtils.SurveyInfo surveyInfo = new ImageSurveyUtils.SurveyInfo(true, sceneTag,
                displayType, surveyId, values.getAsLong("_row_created_timestamp"));
        // Type 0 attaches the info to the LocalImage itself. Any other type adds the new moment
        // object to the cache only if the cache is loaded.
        if (displayType == 0) {
            ((LocalImage)mediaObject).setSurveyInfo(surveyInfo);
        } else if (mMomentsSurveyList != null) {
            path = Path.fromString("/local/eventsurvey").getChild(surveyId).getChild(mediaId);
            mediaObject = mApplication.getDataManager().getMediaObject(path);
            if (mediaObject instanceof LocalSurveyImage) {
                ((LocalSurveyImage)mediaObject).setSurveyInfo(surveyInfo);
                mMomentsSurveyList.add((LocalSurveyImage)mediaObject);
            }
        }

        return true;
    }

    /**
     * Single-id form of the list delete below.
     */
    public void delete(long mediaId, boolean updateCache) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(mediaId);

        delete(ids, updateCache);
    }

    /**
     * Builds a filter such as "_media_id IN(3,5,9) AND _apply IS NULL", so answered rows are never
     * removed by id. An empty list writes nothing.
     */
    public void delete(List<Long> ids, boolean updateCache) {
        if (ids.size() <= 0) {
            return;
        }

        String whereMediaIds = "_media_id IN(";
        for (int i = 0; i < ids.size(); i++) {
            if (i != 0) {
                whereMediaIds += ",";
            }

            whereMediaIds += String.valueOf(ids.get(i));
        }

        whereMediaIds += ")";
        whereMediaIds += " AND _apply IS NULL";

        delete(whereMediaIds, null, updateCache);
    }

    /**
     * With updateCache, the matching rows are read first so in-memory objects can be reset before
     * the rows disappear. Rows whose file is missing from MediaStore are skipped for the cache
     * step but are still deleted.
     */
    public synchronized void delete(String where, String[] whereArgs, boolean updateCache) {
        buildWritableDatabase();

        if (updateCache) {
            Cursor cursor = null;
            try {
                cursor = mDatabase.query("image_survey",
                        ImageSurveyTable.PROJECTION_SURVEY_REQUEST,
                        where, whereArgs, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        int surveyId = cursor.getInt(cursor.getColumnIndex("_id"));
                        int displayType = cursor.getInt(cursor.getColumnIndex("_display_type"));

                        ContentValues media = MediaStoreHelper.find(mContentResolver, data);
                        if (media == null) {
                            continue;
                        }

                        long mediaId = media.getAsLong("_id");
                        if (displayType == 0) {
                            Path path = LocalImage.ITEM_PATH.getChild(mediaId);
                            MediaObject obj = path.getObject();
                            if (obj != null && obj instanceof LocalImage) {
                                ((LocalImage)obj).setSurveyInfo(ImageSurveyUtils.SURVEY_INFO_NONE);
                            }
                        } else if (displayType == 1) {
                            Path path = Path.fromString("/local/eventsurvey").getChild(surveyId).getChild(mediaId);
                            MediaObject obj = path.getObject();
                            if (obj != null && obj instanceof LocalSurveyImage && mMomentsSurveyList != null) {
                                // The cached object is removed, then the moment sets are told to
                                // reload their contents.
                                mMomentsSurveyList.remove(obj);
                                notifyMediaSetChanged((LocalSurveyImage)obj);
                            }
                        }
                    }
                }
            } finally {
                Utils.closeSilently(cursor);
            }
        }

        mDatabase.delete("image_survey", where, whereArgs);
    }

    /**
     * Changes the path of the first row whose _data equals src. All other columns are written back
     * with the values just read.
     */
    public void update(String src, String dst) {
        buildWritableDatabase();

        ContentValues values = find(src);
        if (values == null) {
            Log.w(TAG, "update failed, data not found:" + src);
            return;
        }
        values.put("_data", dst);

        mDatabase.update("image_survey", values,
                "_id=" + values.getAsLong("_id"), null);
    }

    /**
     * Points the row for filePath at a new media id. For moment surveys, the cached object is
     * swapped too, because its path contains the media id.
     */
    public void updateMediaId(long newMediaId, String filePath) {
        buildWritableDatabase();

        ContentValues values = find(filePath);
        if (values == null) {
            Log.v(TAG, "update failed, data not found:" + filePath);
            return;
        }

        long surveyId = values.getAsLong("_id");
        int displayTypeValue = values.getAsInteger("_display_type");
        long displayType = displayTypeValue;
        long oldMediaId = values.getAsLong("_media_id");
        values.put("_media_id", newMediaId);

        mDatabase.update("image_survey", values,
                "_id=" + surveyId, null);
        if (displayType == 1) {
            updateMomentsCache(surveyId, oldMediaId, newMediaId);
        }
    }

    public void updateDataAndMediaId(long newMediaId, String src, String dst) {
        // The lookup uses the old path src; the row is then rewritten with both the new path and
        // the new media id.
        ContentValues values = find(src);
        if (values == null) {
            Log.v(TAG, "update failed, data not found:" + src);
            return;
        }
        buildWritableDatabase();

        long surveyId = values.getAsLong("_id");
        int displayTypeValue = values.getAsInteger("_display_type");
        long displayType = displayTypeValue;
        long oldMediaId = values.getAsLong("_media_id");
        values.put("_media_id", newMediaId);
        values.put("_data", dst);

        mDatabase.update("image_survey", values,
                "_id=" + surveyId, null);

        if (displayType == 1) {
            updateMomentsCache(surveyId, oldMediaId, newMediaId);
        }
    }

    /**
     * A moment item's path ends in its media id, so a new id yields a different object. The survey
     * info moves from the old object to the new one, which replaces the old one in the cache.
     * Nothing happens when the cache is not loaded.
     */
    private synchronized void updateMomentsCache(long surveyId, long oldMediaId, long newMediaId) {
        if (mMomentsSurveyList != null) {
            DataManager dm = mApplication.getDataManager();
            Path momentsPath = Path.fromString("/local/eventsurvey").getChild(surveyId);
            MediaItem oldMomentsImage = (MediaItem) dm.getMediaObject(momentsPath.getChild(oldMediaId));
            LocalSurveyImage newMomentsImage = (LocalSurveyImage) dm.getMediaObject(momentsPath.getChild(newMediaId));

            newMomentsImage.setSurveyInfo(oldMomentsImage.getSurveyInfo());

            mMomentsSurveyList.remove(oldMomentsImage);
            mMomentsSurveyList.add(newMomentsImage);

            notifyMediaSetChanged(newMomentsImage);
        }
    }

    public ContentValues find(String filePath) {
        buildWritableDatabase();

        Cursor cursor = null;
        ContentValues values = new ContentValues();
        try {
            // "limit 1" rides on the ORDER BY string, so at most the lowest-_id row comes back.
            cursor = mDatabase.query("image_survey", null,
                    "_data=?", new String[] {filePath},
                    null, null, "_id ASC limit 1");

            // Null means no row for that path; otherwise every column of that row is copied into
            // values.
            if (cursor == null
                    || 1 != cursor.getCount()
                    || !cursor.moveToFirst()) {
                return null;
            }

            MediaStoreHelper.cursorValuesToContentValues(cursor, values);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return values;
    }

    /**
     * The in-memory state changes right away under the lock, so the item stops showing as a
     * survey. All database, preference and analytics work runs later on the IO pool.
     */
    public synchronized void onUpdateSurveyResult(final MediaItem mediaItem, final int applyEffectByGallery) {
        final String data = mediaItem.getFilePath();
        ImageSurveyUtils.SurveyInfo surveyInfo = mediaItem.getSurveyInfo();
        if (data == null || surveyInfo == null || !surveyInfo.isSurveyItem) {
            return;
        }

        // The enhancer and scene are taken before the survey info is cleared, because the job
        // still needs them afterwards.
        final Enhancer enhancer = EnhancerFactory.getEnhancer(mediaItem, surveyInfo.displayType);
        final int scene = surveyInfo.sceneTag;
        mediaItem.setSurveyInfo(ImageSurveyUtils.SURVEY_INFO_NONE);
        if (surveyInfo.displayType == 1
                && mMomentsSurveyList != null) {
            if (mMomentsSurveyList.contains(mediaItem)) {
                mMomentsSurveyList.remove(mediaItem);
            }
        }

        mApplication.getIOThreadPool().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jc) {
                buildWritableDatabase();

                final String[] args = { data };
                int apply = applyEffectByGallery;
                // If the image is not tied to this scene, the stored answer becomes 2 whatever the
                // user chose.
                boolean isSurveyValid = isSurveyValid(mContentResolver, data, scene);
                if (!isSurveyValid) {
                    apply = 2;
                }
                mDatabase.update("image_survey", createSurveyResult(apply, enhancer),
                        "_data=?", args);
                mContentResolver.notifyChange(ImageSurveyTable.URI_FOR_CAMERA, null);

                long completedCount = 0;
                // Only real answers (0 or 1) add to the scene's completed count; a value of 2
                // leaves the count as it is.
                if (apply != 1 && apply != 0) {
                    // keep the current complete count
                    completedCount = ImageSurveyNewRequestUtils.getSharedPreferenceCompleteSurveys(
                            mApplication.getAndroidContext(), scene);
                } else {
                    // increase one complete count
                    completedCount = ImageSurveyNewRequestUtils.updateSharedPreferenceCompleteSurveys(
                            mApplication.getAndroidContext(),
                            scene,
                            1);
                }

                // Once enough surveys for a scene are answered, its open surveys are deleted and
                // the cache is updated.
                if (completedCount >= ImageSurveyUtils.COUNT_SURVEY_COMPLETE) {
                    dismissSurveysOnComplete(scene);
                }

                ImageEnhanceProviderHelper.updateUserAction(mContentResolver, mediaItem,
                        64, apply);

                // Analytics receive the user's own choice, not the apply value that may have been
                // overridden to 2.
                ImageSurveyUtils.sendButtonClickGa(mApplication.getAndroidContext(),
                        applyEffectByGallery, scene);

                ImageSurveyUtils.sendResultGaOnDemand(mApplication.getAndroidContext(), scene);
                return null;
            }
        });
    }

    /**
     * Refreshes the root moments set and the set for this survey id; the instanceof checks also
     * skip a null result.
     */
    private void notifyMediaSetChanged(LocalSurveyImage surveyImage) {
        Path momentsPath = Path.fromString("/local/eventsurvey");
        MediaObject object = mApplication.getDataManager().peekMediaObject(momentsPath);
        if (object instanceof MediaSet) {
            ((MediaSet)object).notifyContentChanged();
        }

        object = mApplication.getDataManager().peekMediaObject(momentsPath.getChild(surveyImage.getSurveyId()));
        if (object instanceof MediaSet) {
            ((MediaSet)object).notifyContentChanged();
        }
    }

    private boolean isSurveyValid(ContentResolver contentResolver, String data, int scene) {
        // checking if this image is causing from the identical scene
        return SceneProviderHelper.contains(contentResolver, data, scene);
    }

    /**
     * Builds the result columns: the answer time, the apply value and the enhancer's colour,
     * saturation, contrast, sharpness and hue values.
     */
    private ContentValues createSurveyResult(int apply, Enhancer enhancer) {
        EnhanceUtils.EnhancedValues values = enhancer.getEnhancedValues();

        ContentValues value = new ContentValues();
        value.put("_timestamp", System.currentTimeMillis());
        value.put("_apply", apply);
        value.put("_color", values.color);
        value.put("_saturation", values.saturation);
        value.put("_contrast", values.contrast);
        value.put("_sharpness", values.sharpness);
        value.put("_hue", values.hue);

        return value;
    }

    /**
     * Only unanswered rows for the scene are deleted; answered results stay for the camera
     * summary.
     */
    private void dismissSurveysOnComplete(int scene) {
        delete("_scene=? AND _apply IS NULL",
                new String[] {Integer.toString(scene)}, true);
    }
}
