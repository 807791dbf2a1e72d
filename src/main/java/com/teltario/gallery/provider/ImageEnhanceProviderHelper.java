/*
 * Reads and writes rows of the image_enhancement content provider, which are matched by absolute
 * file path (_data) or media store id. Each row holds an image's enhancement type bits, exposure
 * histogram ratios, a wide-angle segment and the user's answer to an enhancement suggestion.
 * queryImageEnhanceableInfo turns a row into an ImageEnhanceableInfo and clears an answer once it
 * is older than the interval from GoogleTagManagerUtils; updateUserAction records an answer and
 * inserts the row if it is missing. generateMomentsEnhanceImageSurvey is rate-limited by a
 * shared-preferences timestamp; it marks the top-priority row with the moments bit and pre-caches
 * that image's thumbnail. getAvailableMomentsEnhanceImageSurvey lists unanswered moments rows and
 * purges rows whose files have left the media store, and all access goes through the four resolver
 * wrappers near the end.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.MediaStoreDateTakenUtils;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.enhancement.ImageEnhanceableInfo;
import com.teltario.gallery.gtm.GoogleTagManagerUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.ImageDiagramInfo;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class ImageEnhanceProviderHelper {

    private static final String TAG = "ImageEnhanceProviderHelper";

    /**
     * Runs the survey generation on the launch thread pool, so the provider query and the
     * preference read stay off the caller's thread; the boolean result is discarded.
     */
    public static void generateNewSurveysLater(final EPhotoApp context) {
        context.getLaunchAppThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                generateMomentsEnhanceImageSurvey(context.getAndroidContext());
                return null;
            }
        });
    }

    public static ImageEnhanceableInfo queryImageEnhanceableInfo(ContentResolver resolver, String imagePath) {
        if (null == imagePath)
            return ImageEnhanceableInfo.NONE;

        Cursor cursor = null;
        try {
            cursor = ImageEnhanceProviderHelper.query(resolver, imagePath);
            // A missing row gives null here, while a null path gives NONE above, so callers must
            // handle both results.
            if (null == cursor || !cursor.moveToNext())
                return null;

            int imageType = cursor.getInt(cursor.getColumnIndex(ImageEnhanceTable.IMAGE_TYPE));

            int userActedImageType = cursor.getInt(cursor.getColumnIndex(ImageEnhanceTable.USER_ACTED_IMAGE_TYPE));

            final long lastActedTimeMs = cursor.getLong(cursor.getColumnIndex(ImageEnhanceTable.LAST_USER_ACTED_TIME));

            // Columns are looked up by name, and every one of them is in
            // ImageEnhanceTable.PROJECTION, which query always requests.
            final int darkColumnIndex = cursor.getColumnIndex(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_DARK_RATIO);
            final int mediumColumnIndex = cursor.getColumnIndex(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_MEDIUM_RATIO);
            final int brightnessColumnIndex = cursor.getColumnIndex(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_BRIGHTNESS_RATIO);
            final int faceDarkColumnIndex = cursor.getColumnIndex(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_FACE_DARK_RATIO);
            final double dark = cursor.getDouble(darkColumnIndex);
            final double median = cursor.getDouble(mediumColumnIndex);
            final double brightness = cursor.getDouble(brightnessColumnIndex);
            final double faceDark = cursor.getDouble(faceDarkColumnIndex);

            final int angleSegStartColumnIndex = cursor.getColumnIndex(ImageEnhanceTable.WIDE_ANGLE_SEGMENT_START);
            final int angleSegEndColumnIndex = cursor.getColumnIndex(ImageEnhanceTable.WIDE_ANGLE_SEGMENT_END);
            final int segStart = cursor.getInt(angleSegStartColumnIndex);
            final int segEnd = cursor.getInt(angleSegEndColumnIndex);

            int userAction = cursor.getInt(cursor.getColumnIndex(ImageEnhanceTable.USER_ACTION));

            // Converts the interval from days to milliseconds, for example 7 days gives 7 *
            // 86,400,000 = 604,800,000 ms; the L suffixes keep the product in long arithmetic.
            final long intervalTimeMs = GoogleTagManagerUtils.getEditEnhanceMultitypeInterval()
                    * 24L /*day*/ * 60L /*minute*/ * 60L /*second*/ * 1000L /*millisec*/;

            // An answer older than the interval is cleared both in the provider and in the local
            // variable, so this call already offers a fresh suggestion. A younger answer
            // suppresses the suggestion by returning NONE.
            if (userAction != ImageEnhanceTable.USER_ACTION_NONE && System.currentTimeMillis() - lastActedTimeMs >= intervalTimeMs) {
                Log.d(TAG, "Last answered over multi-type interval, reset for new suggestion: " + imagePath);
                ImageEnhanceProviderHelper.resetUserAction(resolver, imagePath);
                userAction = ImageEnhanceTable.USER_ACTION_NONE;
            }
            // The diagram is built from brightness, median and dark, in that argument order, and
            // -1 is passed for its remaining three arguments.
            return userAction == ImageEnhanceTable.USER_ACTION_NONE
                    ? new ImageEnhanceableInfo(imageType, userActedImageType, new ImageDiagramInfo(brightness, median, dark,
                            -1, -1, -1), faceDark, new Pair<Integer, Integer>(segStart, segEnd))
                    : ImageEnhanceableInfo.NONE;
        } finally {
            // Runs on every exit path, including the early null return.
            Utils.closeSilently(cursor);
        }
    }

    public static void insertImageEnhanceableInfo(ContentResolver resolver, MediaItem item, ImageEnhanceableInfo info) {
        insertImageEnhanceableInfo(resolver, item, info, null /* use internal ContentValues */);
    }

    /**
     * A caller-supplied values object keeps whatever it already holds, such as the user-action
     * columns from updateUserAction, and gets the item's columns merged in.
     */
    public static void insertImageEnhanceableInfo(ContentResolver resolver, MediaItem item, ImageEnhanceableInfo info, ContentValues values) {
        if (null == values)
            values = new ContentValues();
        // existence would be checked by UNIQUE, not find() then update()
        values.put(ImageEnhanceTable._DATA, item.getFilePath());
        values.put(ImageEnhanceTable._MEDIA_ID, item.getImageId());
        values.put(ImageEnhanceTable.DATETAKEN, item.getDisplayDateInMs());

        int imageType = info.getEditEnhanceType();

        values.put(ImageEnhanceTable.IMAGE_TYPE, imageType);
        values.put(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_BRIGHTNESS_RATIO, info.getAutoExposureImageDiagram().getBrightness());
        values.put(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_MEDIUM_RATIO, info.getAutoExposureImageDiagram().getMedium());
        values.put(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_DARK_RATIO, info.getAutoExposureImageDiagram().getDarkness());
        values.put(ImageEnhanceTable.EXPOSURE_IMAGE_HISTOGRAM_FACE_DARK_RATIO, info.getAutoExposureImageFaceDarkRatio());
        values.put(ImageEnhanceTable.WIDE_ANGLE_SEGMENT_START, info.getAppendedWideAnglePosition().first);
        values.put(ImageEnhanceTable.WIDE_ANGLE_SEGMENT_END, info.getAppendedWideAnglePosition().second);

        // A duplicate _data raises a constraint exception, which is logged and dropped, so an
        // existing row keeps its old values.
        try {
            insert(resolver, values);
        } catch (SQLiteConstraintException ex) {
            Log.d(TAG, "Ignore duplicate entry");
        }
    }

    /**
     * Copies the whole existing row, swaps in the new id and path, and writes it back selected by
     * the old path. Returns the number of rows updated, or 0 when find does not return exactly one
     * row for the old path.
     */
    public static int updateDataAndMediaId(ContentResolver resolver, long newMediaId, String oldAbsPath, String newAbsPath) {
        ContentValues values = find(resolver, oldAbsPath);
        if (null == values) {
            Log.v(TAG, "update failed, data not found:" + oldAbsPath);
            return 0;
        }
        // update _media_id and _data for further queries
        values.put(ImageEnhanceTable._MEDIA_ID, newMediaId);
        values.put(ImageEnhanceTable._DATA, newAbsPath);
        return update(resolver, values, ImageEnhanceTable._DATA + "=?", new String[]{oldAbsPath});
    }

    /**
     * Without a row, a full row is inserted from the item's freshly computed info plus the action
     * columns, and no change notification is sent. With a row, the acted types accumulate as bits
     * and the row is updated.
     */
    public static void updateUserAction(ContentResolver resolver, MediaItem item, int actedImageType, int action) {
        ContentValues cv = find(resolver, item.getFilePath());
        if (null == cv) {
            Log.w(TAG, "Cannot find row for data: " + item.getFilePath());
            cv = new ContentValues();
            cv.put(ImageEnhanceTable.USER_ACTION, action);
            cv.put(ImageEnhanceTable.USER_ACTED_IMAGE_TYPE, actedImageType);
            cv.put(ImageEnhanceTable.LAST_USER_ACTED_TIME, System.currentTimeMillis());
            ImageEnhanceProviderHelper.insertImageEnhanceableInfo(resolver, item,
                    item.getImageEnhanceableInfo(true).first, cv);
        } else {
            // ORs the new type into the stored bits, for example stored 0x2 with new 0x4 gives
            // 0x6.
            actedImageType |= cv.getAsInteger(ImageEnhanceTable.USER_ACTED_IMAGE_TYPE);
            cv.put(ImageEnhanceTable.USER_ACTION, action);
            cv.put(ImageEnhanceTable.USER_ACTED_IMAGE_TYPE, actedImageType);
            cv.put(ImageEnhanceTable.LAST_USER_ACTED_TIME, System.currentTimeMillis());
            update(resolver, cv, ImageEnhanceTable._DATA + "=?", new String[]{item.getFilePath()});
            resolver.notifyChange(ImageEnhanceTable.CONTENT_URI, null);
        }
    }

    /**
     * Only USER_ACTION is reset; the acted types and the last-acted time stay, so later answers
     * keep OR-ing into the same bits.
     */
    public static void resetUserAction(ContentResolver resolver, String itemAbsPath) {
        ContentValues value = new ContentValues();
        value.put(ImageEnhanceTable.USER_ACTION, ImageEnhanceTable.USER_ACTION_NONE);
        update(resolver, value, ImageEnhanceTable._DATA + "=?", new String[]{itemAbsPath});
    }

    public static int delete(ContentResolver resolver, long mediaStoreId) {
        // The id is concatenated into the selection as a number, so no selection arguments are
        // needed.
        return delete(resolver, ImageEnhanceTable._MEDIA_ID + "=" + mediaStoreId, null);
    }

    /**
     * A null or empty list returns 0 without touching the provider; otherwise the ids form an IN
     * list, for example [3, 7, 9] gives "_media_id IN (3,7,9)".
     */
    public static int delete(ContentResolver resolver, List<Long> mediaStoreIdSet) {
        if (null == mediaStoreIdSet || mediaStoreIdSet.size() <= 0)
            return 0;
        return delete(resolver, ImageEnhanceTable._MEDIA_ID + " IN (" + TextUtils.join(",", mediaStoreIdSet) + ")", null);
    }

    public static List<ImageEnhanceTable.Entry> getAvailableMomentsEnhanceImageSurvey(EPhotoApp context, ContentResolver resolver, boolean atLeastGetOne) {
        List<ImageEnhanceTable.Entry> itemList = new ArrayList<>();
        final List<Long> toDeleteList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Matches rows whose type has the moments bit and that have no answer yet, newest date
            // taken first. For example type 0x3 & 2 = 2 matches, while 0x1 & 2 = 0 is excluded.
            cursor = query(resolver,
                    ImageEnhanceTable.IMAGE_TYPE + " & ? > 0 AND " + ImageEnhanceTable.USER_ACTION + "=?",
                    new String[]{String.valueOf(ImageEnhanceTable.IMAGE_TYPE_MOMENTS), String.valueOf(ImageEnhanceTable.USER_ACTION_NONE /* show surveys not answered yet */)},
                    ImageEnhanceTable.DATETAKEN + " DESC");
            if (null != cursor && cursor.getCount() > 0)
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(ImageEnhanceTable._DATA));
                    long mediaStoretId = cursor.getLong(cursor.getColumnIndex(ImageEnhanceTable._MEDIA_ID));
                    // Rows whose path the media store no longer knows are queued for deletion and
                    // left out of the result.
                    if (null == MediaStoreHelper.find(resolver, path)) {
                        toDeleteList.add(mediaStoretId);
                    } else {
                        final MediaObject object = context.getDataManager().
                                getMediaObject(LocalImage.ITEM_PATH.getChild(mediaStoretId));
                        // Images with a ready enhancement thumbnail are always listed; with
                        // atLeastGetOne set, the other LocalImage objects are listed as well.
                        if (object instanceof LocalImage && ((LocalImage) object).isEditEnhanceImageThumbnailAvailable(ImageEnhanceTable.IMAGE_TYPE_MOMENTS)) {
                            ((LocalImage) object).getImageEnhanceableInfo(false);
                            // Entry reads ROW_CREATED_TIMESTAMP from the cursor's current row, so
                            // it must be built before the next moveToNext.
                            itemList.add(new ImageEnhanceTable.Entry((LocalImage) object, cursor));
                        } else if (atLeastGetOne && object instanceof LocalImage) {
                            ((LocalImage) object).getImageEnhanceableInfo(false);
                            itemList.add(new ImageEnhanceTable.Entry((LocalImage) object, cursor));
                        }
                    }
                }
        } finally {
            Utils.closeSilently(cursor);
        }
        final ContentResolver finalResolver = resolver;
        // drop rows whose files are no longer in the media store
        context.getIOThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                ImageEnhanceProviderHelper.delete(finalResolver, toDeleteList);
                return null;
            }
        });
        return itemList;
    }

    /**
     * Returns false when the frequency is 0, when the last card is still inside the window, or
     * when no row matches. It returns true once a row has been marked and the time recorded.
     */
    public static boolean generateMomentsEnhanceImageSurvey(Context context) {
        final long interval = com.teltario.gallery.gtm.GoogleTagManagerUtils.getEditEnhanceCardFrequencyInDays(context);
        if (0 == interval)
            return false;
        final long now = System.currentTimeMillis();
        Log.v(TAG, "generateEditEnhance, interval=" + GoogleTagManagerUtils.getEditEnhanceCardFrequencyInDays(context));
        // Uses the absolute difference, so a clock set back within the window also blocks
        // generation; for example 3 days gives a window of 259,200,000 ms.
        if (Math.abs(now - getLastCardGeneratedTime(context)) <= interval * 24 * 60 * 60 * 1000)
            return false;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Pair<String, String[]> sel = ImageEnhanceableInfo.getPrioritySelectionPairs();
            // Only the first row of the priority-sorted result is used.
            cursor = query(resolver, sel.first, sel.second, ImageEnhanceableInfo.getPrioritySqlSortClause());
            if (null == cursor || !cursor.moveToNext())
                return false; // get nothing matched
            // The order is: copy the row, set the moments bit in the provider, start the thumbnail
            // pre-cache, then store the time that gates the next call.
            ContentValues cv = new ContentValues();
            MediaStoreHelper.cursorValuesToContentValues(cursor, cv);
            addToMomentsEnhanceImageSurvey(resolver, cv);
            preCacheThumbnailOnDemand(context, cv);
            putLastCardGeneratedTime(context);
            Log.v(TAG, "generateMoments, data=" + cv.getAsString(ImageEnhanceTable._DATA));
        } finally {
            Utils.closeSilently(cursor);
        }
        return true;
    }

    /**
     * Returns null for a null path, for no match, or for more than one match; otherwise it returns
     * the single row's PROJECTION columns.
     */
    public static ContentValues find(ContentResolver resolver, String data) {
        if (data == null)
            return null;

        ContentValues value = new ContentValues();
        Cursor cursor = null;
        try {
            cursor = query(resolver, data);
            if (null != cursor && ((1 == cursor.getCount())) && cursor.moveToFirst())
                MediaStoreHelper.cursorValuesToContentValues(cursor, value);
            else
                return null;
        } finally {
            Utils.closeSilently(cursor);
        }
        return value;
    }

    public static Cursor query(ContentResolver resolver, String data) {
        return query(resolver, ImageEnhanceTable._DATA + "=?", new String[]{data}, null);
    }

    public static Cursor query(ContentResolver resolver, String select, String[] selectArg, String order) {
        // Every helper query asks for the full ImageEnhanceTable.PROJECTION, whatever the
        // selection.
        return resolver.query(ImageEnhanceTable.CONTENT_URI, ImageEnhanceTable.PROJECTION, select, selectArg, order);
    }

    public static Uri insert(ContentResolver resolver, ContentValues value) {
        return resolver.insert(ImageEnhanceTable.CONTENT_URI, value);
    }

    public static int update(ContentResolver resolver, ContentValues value, String select, String[] selectArg) {
        return resolver.update(ImageEnhanceTable.CONTENT_URI, value, select, selectArg);
    }

    public static int delete(ContentResolver resolver, String select, String[] selectArg) {
        return resolver.delete(ImageEnhanceTable.CONTENT_URI, select, selectArg);
    }

    private static long getLastCardGeneratedTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ImageEnhanceProviderHelper", Context.MODE_PRIVATE);
        // Defaults to 0 when no card was ever generated, so the first window check passes.
        return pref.getLong("last_moments_card_generated", 0);
    }

    private static void putLastCardGeneratedTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ImageEnhanceProviderHelper", Context.MODE_PRIVATE);
        // commit writes synchronously, so the timestamp is stored before generation returns.
        pref.edit().putLong("last_moments_card_generated", System.currentTimeMillis()).commit();
    }

    /**
     * Works on a full row copied from a cursor and returns the number of rows updated.
     */
    private static int addToMomentsEnhanceImageSurvey(ContentResolver resolver, ContentValues value) {
        String data = value.getAsString(ImageEnhanceTable._DATA);
        int imageType = value.getAsInteger(ImageEnhanceTable.IMAGE_TYPE);
        // Sets the moments bit on the existing type, for example 0x1 becomes 0x3; the creation
        // stamp is what Entry later reads.
        value.put(ImageEnhanceTable.IMAGE_TYPE, imageType | ImageEnhanceTable.IMAGE_TYPE_MOMENTS);
        value.put(ImageEnhanceTable.ROW_CREATED_TIMESTAMP, System.currentTimeMillis());
        int row = update(resolver, value, ImageEnhanceTable._DATA + "=?", new String[]{data});
        // Observers are notified only when a row actually changed.
        if (row > 0)
            resolver.notifyChange(ImageEnhanceTable.CONTENT_URI, null);
        return row;
    }

    private static void preCacheThumbnailOnDemand(final Context context, ContentValues values) {
        final long mediaStoreId = values.getAsLong(ImageEnhanceTable._MEDIA_ID);
        final Path path = LocalImage.ITEM_PATH.getChild(mediaStoreId);
        final MediaObject object = ((EPhotoApp) context.getApplicationContext()).getDataManager().getMediaObject(path);
        // Adds the moments type to the in-memory info as well, so the cached object matches the
        // provider row before the thumbnail is requested.
        if (object instanceof LocalImage) {
            ((LocalImage) object).getImageEnhanceableInfo(false).first
                    .addEditEnhanceType(ImageEnhanceTable.IMAGE_TYPE_MOMENTS);
            ((LocalImage) object).preCacheEditEnhanceImageThumbnailIfNeeded((EPhotoApp) context.getApplicationContext(),
                    new FutureListener<Bitmap>() {
                        @Override
                        public void onFutureDone(Future<Bitmap> future) {
                            // Notifies provider observers only when a bitmap was produced.
                            if (null != future.get()) {
                                Log.d(TAG, "genMoments preCacheEditEnhanceImageThumbnailIfNeeded done");
                                context.getContentResolver().notifyChange(ImageEnhanceTable.CONTENT_URI, null);
                            }
                        }
                    },
                    false);
        }
    }

    /**
     * Supplies AbstractRenameResolver with operations that move a row from the old path to the new
     * path and media id, and that also rewrite DATETAKEN.
     */
    public static final class RenameResolver extends AbstractRenameResolver {
        private long mDisplayDateTime;

        public RenameResolver(ContentValues value) {
            super(ImageEnhanceTable.CONTENT_URI);
            // Computed once from the date taken or date modified, so every operation built by this
            // instance writes the same value.
            mDisplayDateTime = MediaStoreDateTakenUtils.valueDatetakenOrDatemodified(
                    value.getAsLong(ImageEnhanceTable.DATETAKEN), value.getAsLong(ImageEnhanceTable.DATE_MODIFIED));
        }

        @Override
        protected void initOperationBuilder(ContentProviderOperation.Builder builder, AbstractRenameResolver.Info info) {
            // The extra spaces before the placeholder do not change the SQL; the old path selects
            // the row.
            builder.withSelection(ImageEnhanceTable._DATA + "=    ?", new String[]{info.oldAbsPath})
                    .withValue(ImageEnhanceTable._MEDIA_ID, info.newMediaStoreId)
                    .withValue(ImageEnhanceTable._DATA, info.newAbsPath)
                    .withValue(ImageEnhanceTable.DATETAKEN, mDisplayDateTime);
        }
    }
}
