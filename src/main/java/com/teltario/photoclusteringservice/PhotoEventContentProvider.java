/*
 * Serves a SQLite database of photo events, per-image moment info and clustered images through a
 * content provider, with a static UriMatcher turning each URI path into an integer code. Insert,
 * update, delete and query switch on that code to pick the table, and event item paths add an _id
 * filter taken from the last path segment. Query results for the link and weather paths are
 * rebuilt as in-memory MatrixCursors: link rows get a MediaStore image URI as their cover, and
 * weather rows get one JSON entry chosen by a number found in the selection. The database helper
 * is created in onCreate, and each data operation opens the database through it, so onCreate must
 * run before any of them.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.gallery.app.LocationConfig;
import com.teltario.photoclusteringservice.scene.ImageMomentInfoTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEventContentProvider extends ContentProvider {

    /**
     * Each public URI matches one path registered in the static block below, and all of them share
     * the single authority held in AUTHORITY.
     */
    public static final Uri photoEventsUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/photoevents");
    public static final Uri photoEventsInternalUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/photoeventsInternal");
    public static final Uri imageMomentInfoUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/imagemomentinfo");
    public static final Uri clusteredImageUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/clusteredimage");

    public static final Uri photoEventLinkUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/photoEventLink");
    public static final Uri photoWeatherUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/photoWeather");
    /**
     * Queried only for the migration flag kept in shared preferences, not for a table.
     */
    public static final Uri contentProviderExistUri =
            Uri.parse("content://com.teltario.photoclusteringservice.contentprovider.gallery/contentProviderExist");

    /**
     * These aliases are the same Uri objects as the fields above, so CONTENT_URI and EVENT_URI are
     * interchangeable with photoEventsUri.
     */
    public static final Uri CONTENT_URI = photoEventsUri;
    public static final Uri EVENT_URI = photoEventsUri;
    public static final Uri EVENT_QUERY_URI = photoEventsInternalUri;
    public static final Uri PHOTO_URI = imageMomentInfoUri;
    public static final Uri CLUSTERED_IMAGE_URI = clusteredImageUri;

    /**
     * Codes returned by uriMatcher.match; every switch in this class dispatches on them, so each
     * value must be distinct.
     */
    private static final int MOMENT_EVENTS_DIR = 1;
    private static final int MOMENT_EVENT_ITEM = 2;
    private static final int MOMENT_EVENT_LINK_DIR = 3;
    private static final int MOMENT_EVENT_LINK_ITEM = 4;
    private static final int MOMENT_EVENTS_INTERNAL_DIR = 5;
    private static final int MOMENT_EVENTS_INTERNAL_ITEM = 6;

    /**
     * Registered for the photoWeather path, and query turns its rows into weather entries.
     */
    private static final int MOMENT_EVENT_COVER_ITEM = 7;
    private static final int MIGRATION_DONE = 8;

    private static final int CLUSTERED_IMAGE_DIR = 9;

    private static final int IMAGE_MOMENT_INFO_DIR = 10;

    private static final String AUTHORITY = "com.teltario.photoclusteringservice.contentprovider.gallery";
    /**
     * Unregistered paths give NO_MATCH, which falls to the default branch of each switch and
     * throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A "#" segment matches digits only, so photoevents/7 maps to MOMENT_EVENT_ITEM while
        // photoevents/abc gives NO_MATCH.
        uriMatcher.addURI(AUTHORITY, "photoevents", MOMENT_EVENTS_DIR);
        uriMatcher.addURI(AUTHORITY, "clusteredimage", CLUSTERED_IMAGE_DIR);
        uriMatcher.addURI(AUTHORITY, "imagemomentinfo", IMAGE_MOMENT_INFO_DIR);
        uriMatcher.addURI(AUTHORITY, "photoevents/#", MOMENT_EVENT_ITEM);
        uriMatcher.addURI(AUTHORITY, "photoEventLink", MOMENT_EVENT_LINK_DIR);
        uriMatcher.addURI(AUTHORITY, "photoEventLink/#", MOMENT_EVENT_LINK_ITEM);
        uriMatcher.addURI(AUTHORITY, "photoeventsInternal", MOMENT_EVENTS_INTERNAL_DIR);
        uriMatcher.addURI(AUTHORITY, "photoeventsInternal/#", MOMENT_EVENTS_INTERNAL_ITEM);
        uriMatcher.addURI(AUTHORITY, "photoWeather", MOMENT_EVENT_COVER_ITEM);
        uriMatcher.addURI(AUTHORITY, "contentProviderExist", MIGRATION_DONE);
    }

    /**
     * Assigned in onCreate and used by every read and write.
     */
    private DatabaseHelper dbHelper;

    /** Verify that all requested columns are known columns. */
    private void checkProjection(String[] projection) {
        // query runs this check before it dispatches on the URI, so projections on the
        // imagemomentinfo and clusteredimage tables are also limited to these names.
        final String[] availableColumns = new String[] {
                "_id",
                "count",
                "cover",
                "coverLat",
                "coverLng",
                "end",
                "lat",
                "lng",
                "path",
                "start",
                "state",
                "title",
                "weather",
                "calEvent"
        };
        // A null projection passes, which lets the query return all columns.
        if (projection != null) {
            // Comparing sets ignores order and duplicates: {"title","title"} passes, while
            // {"title","foo"} throws.
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumnSet = new HashSet<>(Arrays.asList(availableColumns));
            // Check if all columns which are requested are available
            if (!availableColumnSet.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /** Returns a single row when the migration has been marked as done. */
    private Cursor queryMigrationDone() {
        // An empty cursor means the migration is not done, and one row with _id 1 means it is, so
        // callers can test getCount().
        String[] availableColumns = new String[] {
                "_id"
        };
        MatrixCursor mc = new MatrixCursor(availableColumns);
        SharedPreferences sp = getContext().getSharedPreferences("migration", Context.MODE_MULTI_PROCESS);
        boolean done = sp.getBoolean("migration_done", false);
        if (done) {
            List<Object> columnsValues = new ArrayList<>();
            columnsValues.add(1);
            mc.addRow(columnsValues);
        }
        return mc;
    }

    /**
     * Copies the event rows whose bucket has images, replacing the cover column
     * with the content URI of the first image of that bucket.
     */
    private Cursor buildPhotoCoverCursor(final Cursor inCursor, String[] projection, String selection) {
        // Each event's path value is compared against this MediaStore column.
        String mediaDatabase = "bucket_id";
        if (projection == null || projection.length == 0) {
            projection = new String[] {
                    "calEvent",
                    "path",
                    "cover"
            };
        }
        // Rows are later filled in the input cursor's column order, so this projection must be the
        // one the input was queried with.
        final MatrixCursor outCursor = new MatrixCursor(projection);
        try {
            StringBuilder whereClause = new StringBuilder();
            // Builds a clause such as bucket_id IN ('a','b'); flagComma adds a comma before every
            // value except the first.
            whereClause.append(mediaDatabase).append(" IN (");
            boolean flagComma = false;
            while (inCursor.moveToNext()) {
                String path = inCursor.getString(inCursor.getColumnIndex("path"));
                // Null or empty paths are left out of the list.
                if (path != null && !path.isEmpty()) {
                    if (flagComma) {
                        whereClause.append(",");
                    }
                    // sqlEscapeString quotes the value and doubles any quote inside it, so a'b
                    // becomes 'a''b'.
                    whereClause.append(DatabaseUtils.sqlEscapeString(inCursor.getString(inCursor.getColumnIndex("path"))));
                    flagComma = true;
                }
            }
            whereClause.append(")");
            Map<String, String> pathAndCoverMap = new HashMap<>();
            // Sorting by DATE_TAKEN descending puts the newest image of each bucket first.
            Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, mediaDatabase},
                    whereClause.toString(),
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(mediaDatabase));
                        // Only the first row of each bucket is kept, which under the descending
                        // sort is its most recently taken image.
                        if (!pathAndCoverMap.containsKey(path)) {
                            String content = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            // The cover is the external images URI with the image _id appended as
                            // a path segment.
                            pathAndCoverMap.put(path, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content).toString());
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // The first pass consumed the input cursor, so it is rewound before the rows are
            // copied.
            if (inCursor.moveToFirst()) {
                do {
                    String path = inCursor.getString(inCursor.getColumnIndex("path"));
                    // Events whose bucket has no image in MediaStore, including those with a null
                    // or empty path, are dropped from the result.
                    if (pathAndCoverMap.containsKey(path)) {
                        List<Object> columnsValues = new ArrayList<>();
                        for (int i = 0; i < inCursor.getColumnCount(); i++) {
                            if (inCursor.getColumnName(i).equals("cover")) {
                                columnsValues.add(pathAndCoverMap.get(path));
                            } else {
                                // Every other column is copied with getString, so numeric values
                                // come out as text.
                                columnsValues.add(inCursor.getString(i));
                            }
                        }
                        outCursor.addRow(columnsValues.toArray(new Object[columnsValues.size()]));
                    }
                } while (inCursor.moveToNext());
            }
        } finally {
            // The input cursor is closed whether the copy succeeds or fails, so the caller must
            // not use it afterwards.
            inCursor.close();
        }
        return outCursor;
    }

    /**
     * Keeps, per event, the last weather entry whose update time is not later than
     * the first number of two or more digits found in the selection.
     */
    private Cursor buildWeatherCursor(final Cursor inCursor, String[] projection, String selection) {
        // Each output row gets one value for each input column named _id or weather, in input
        // column order, so the input needs both columns, _id first, to line up with these two.
        final MatrixCursor outCursor = new MatrixCursor(
                new String[]{"_id", "weather"});
        try {
            // Takes the first run of two or more digits: in "_id=5 AND t<123456" the single digit
            // 5 is skipped and the limit becomes 123456.
            Pattern pat = Pattern.compile("(\\d{2,})");
            Matcher m = pat.matcher(selection == null ? "" : selection);
            // With no such number, no entry is cut off, so the last entry of each array is kept.
            long lastupdate = Long.MAX_VALUE;
            if (m.find()) {
                // A digit run too long for a long makes Long.valueOf throw NumberFormatException
                // out of the query.
                lastupdate = Long.valueOf(m.group());
            }
            while (inCursor.moveToNext()) {
                List<Object> columnsValues = new ArrayList<>();
                for (int i = 0; i < inCursor.getColumnCount(); i++) {
                    if (inCursor.getColumnName(i).equals("_id")) {
                        columnsValues.add(inCursor.getLong(i));
                        continue;
                    }
                    if (inCursor.getColumnName(i).equals("weather")) {
                        String dbResult = inCursor.getString(i);
                        if (!TextUtils.isEmpty(dbResult)) {
                            try {
                                JSONArray dbWeathers = new JSONArray(dbResult);
                                // Entry 0 is always taken, and each later entry replaces it until
                                // one is newer than the limit. With a limit of 100 and times
                                // [none, 50, 120, 90], the walk keeps the entry at 50 and stops at
                                // 120.
                                for (int j = 0; j < dbWeathers.length(); j++) {
                                    JSONObject dbWeatherObj = dbWeathers.optJSONObject(j);
                                    if (j > 0) {
                                        // An entry without lastupdate_long reads as -1, so it is
                                        // always accepted.
                                        long updatetime = dbWeatherObj.optLong("lastupdate_long", -1L);
                                        if (updatetime > lastupdate) {
                                            break;
                                        }
                                    }
                                    dbResult = dbWeatherObj.toString();
                                }
                            } catch (JSONException e) {
                                // When the text is not a JSON array, the constructor throws before
                                // the loop and the raw string is passed through unchanged.
                                e.printStackTrace();
                            }
                        }
                        // Null or empty weather values are passed through as they are.
                        columnsValues.add(dbResult);
                    }
                }
                outCursor.addRow(columnsValues.toArray(new Object[columnsValues.size()]));
            }
        } finally {
            inCursor.close();
        }
        return outCursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Only event rows are stamped. This happens in place before the default implementation
        // calls insert for each row, and insert leaves alone rows that already have the key.
        if (uriMatcher.match(uri) == MOMENT_EVENTS_DIR) {
            for (ContentValues value : values) {
                if (!value.containsKey("rowCreatedTimestamp")) {
                    value.put("rowCreatedTimestamp", System.currentTimeMillis());
                }
            }
        }
        // The default implementation returns the number of values passed in.
        return super.bulkInsert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String momentEventId;
        String table;

        int result = 0;
        int type = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (type) {
            case MOMENT_EVENTS_DIR:
                // A null selection deletes every row of the table.
                result = db.delete("photoevent", selection, selectionArgs);
                break;
            case MOMENT_EVENT_ITEM:
                // The matcher only accepts digits for this segment, so the id joined into the
                // clause is numeric.
                momentEventId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    result = db.delete("photoevent", "_id" + "=" + momentEventId, null);
                } else {
                    // The caller's selection is ANDed with the id, giving for example _id=7 and
                    // state=2.
                    result = db.delete("photoevent", "_id" + "=" + momentEventId
                            + " and " + selection, selectionArgs);
                }
                break;
            // These two tables are registered only as directory paths, so item URIs for them reach
            // the default branch.
            case CLUSTERED_IMAGE_DIR:
                result = 0;
                table = "clusteredimage";
                result = db.delete(table, selection, selectionArgs);
                break;
            case IMAGE_MOMENT_INFO_DIR:
                result = 0;
                table = "imagemomentinfo";
                result = db.delete(table, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the given URI are notified after every handled delete, even one that
        // removed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0L;
        int type = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (type) {
            case MOMENT_EVENTS_DIR:
                if (!values.containsKey("rowCreatedTimestamp")) {
                    values.put("rowCreatedTimestamp", System.currentTimeMillis());
                }
                // SQLiteDatabase.insert returns -1 on failure, and that id ends up in the returned
                // URI.
                id = db.insert("photoevent", null, values);
                if (LocationConfig.DEBUG) {
                    Log.v("PhotoEventContentProvider",
                            "insert: id=" + id + ", momentEventType=" +
                            values.getAsInteger("momentType") +
                            ", start=" + values.getAsLong("start") +
                            ", end=" + values.getAsLong("end") +
                            ", count=" + values.getAsInteger("count"));
                }
                // Only event inserts notify observers. Inserts into the other two tables do not.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CLUSTERED_IMAGE_DIR:
                id = db.insert("clusteredimage", null, values);
                break;
            case IMAGE_MOMENT_INFO_DIR:
                // replace deletes any row that conflicts on a unique key before inserting, so
                // inserting the same key again overwrites the old row.
                id = db.replace("imagemomentinfo", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // For example, .../photoevents plus id 12 gives .../photoevents/12, which matches
        // MOMENT_EVENT_ITEM. There is no item path for the other two tables.
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public boolean onCreate() {
        // The helper does not open the database here. It is created or upgraded on the first
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Event link queries with results return the cover built by
     * {@link #buildPhotoCoverCursor(Cursor, String[], String)}, weather queries with results
     * return the entries built by {@link #buildWeatherCursor(Cursor, String[], String)}.
     * </p>
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.d("nokiaddt", ">>>>>" + uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder validate the selection before it runs the query.
        queryBuilder.setStrict(true);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        checkProjection(projection);
        // The event, link and weather paths all read the photoevent table.
        queryBuilder.setTables("photoevent");

        int match = uriMatcher.match(uri);
        switch (match) {
            case IMAGE_MOMENT_INFO_DIR:
                // These two tables return straight away, so they skip the state filter, the
                // post-processing and the notification URI set below.
                queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setStrict(true);
                queryBuilder.setTables("imagemomentinfo");
                return queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                        sortOrder);
            case CLUSTERED_IMAGE_DIR:
                queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setStrict(true);
                queryBuilder.setTables("clusteredimage");
                return queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                        sortOrder);
            case MOMENT_EVENT_ITEM:
            case MOMENT_EVENT_LINK_ITEM:
            case MOMENT_EVENTS_INTERNAL_ITEM:
                // The builder combines this _id clause with the caller's selection using AND; link
                // items are also looked up by event _id.
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            case MOMENT_EVENTS_DIR:
            case MOMENT_EVENT_LINK_DIR:
            case MOMENT_EVENTS_INTERNAL_DIR:
            case MOMENT_EVENT_COVER_ITEM:
                break;
            case MIGRATION_DONE:
                // Answered from shared preferences without touching the database.
                return queryMigrationDone();
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Internal paths, the events directory and the weather path see all states. Event items
        // and both link paths get the filter below.
        boolean hiddenAllows = match == MOMENT_EVENTS_INTERNAL_DIR ||
                (match == MOMENT_EVENTS_INTERNAL_ITEM || match == MOMENT_EVENTS_DIR) ||
                match == MOMENT_EVENT_COVER_ITEM;
        String finalSelection = selection;
        if (!hiddenAllows) {
            // For example, a selection of title=? becomes state!=<LEGACY ordinal> AND (title=?).
            finalSelection = "state" + "!=" + PhotoEvent.EVENT_STATE.LEGACY.ordinal();
            if (selection != null && !selection.isEmpty()) {
                // The parentheses keep any OR in the caller's selection inside the state filter.
                finalSelection = finalSelection + " AND (" + selection + ")";
            }
        }
        String[] finalProjection = null;
        // Link directories always use the fixed projection, and link items use it unless the
        // caller gives a non-empty projection. Every other path passes the caller's projection
        // through, where null means all columns.
        if (match != MOMENT_EVENT_LINK_DIR && (match != MOMENT_EVENT_LINK_ITEM ||
                projection != null && projection.length != 0)) {
            finalProjection = projection;
        } else {
            // path and cover are included because buildPhotoCoverCursor reads the first and
            // replaces the second.
            finalProjection = new String[]{
                    "_id",
                    "calEvent",
                    "path",
                    "cover"
            };
        }
        Cursor cursor = queryBuilder.query(db, finalProjection, finalSelection,
                selectionArgs, null, null, sortOrder);

        // Link queries with no rows skip the rebuild and return the raw cursor, with its
        // notification URI set below.
        if ((match == MOMENT_EVENT_LINK_DIR || match == MOMENT_EVENT_LINK_ITEM)
                && cursor.getCount() > 0) {
            return buildPhotoCoverCursor(cursor, finalProjection, finalSelection);
        }
        if (match == MOMENT_EVENT_COVER_ITEM
                && cursor.getCount() > 0) {
            return buildWeatherCursor(cursor, finalProjection, finalSelection);
        }
        // Only raw cursors are registered for change notifications on the queried URI, which the
        // notifyChange calls in insert, update and delete target. The rebuilt MatrixCursors return
        // before this line.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        Log.d("nokiaddt", "<<<<< count: " + cursor.getCount());
        return cursor;
    }

    @Override
    public void shutdown() {
        // Only delegates to the default shutdown.
        super.shutdown();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        String mEventId;
        int result = 0;
        int type = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (type) {
            case MOMENT_EVENT_ITEM:
                mEventId = uri.getLastPathSegment();
                // Before a non-empty calEvent is set on this event, it is cleared on every event
                // that holds it. If event 3 holds "X" and event 5 is updated to "X", event 3's
                // value becomes "" and event 5 gets "X".
                if (values.containsKey("calEvent")) {

                    String calMoment = values.getAsString("calEvent");
                    // A null or empty value skips the clearing, so removing a calEvent leaves
                    // other events alone.
                    if (calMoment != null && !calMoment.isEmpty()) {
                        ContentValues conv = new ContentValues();
                        conv.put("calEvent", "");
                        db.update("photoevent", conv,
                                "calEvent" + "=?",
                                new String[]{calMoment});
                    }

                }
                // The id and selection are combined the same way as in delete.
                if (TextUtils.isEmpty(selection)) {
                    result = db.update("photoevent", values,
                            "_id" + "=" + mEventId, null);
                } else {
                    result = db.update("photoevent", values,
                            "_id" + "=" + mEventId + " and "
                                    + selection, selectionArgs);
                }
                break;
            case IMAGE_MOMENT_INFO_DIR:
                result = db.update("imagemomentinfo", values,
                        selection, selectionArgs);
                break;
            // A null selection updates every event row.
            case MOMENT_EVENTS_DIR:
                result = db.update("photoevent", values, selection,
                        selectionArgs);
                if (LocationConfig.DEBUG) {
                    Log.v("PhotoEventContentProvider",
                            "updated " + result + " row: , momentEventType=" +
                            values.getAsInteger("momentType") +
                            ", select=[" + selection
                            + ", " + Arrays.toString(selectionArgs) + "]");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the given URI are notified after every handled update.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Raising the version passed to the superclass makes onUpgrade run with the old and new
     * numbers. onCreate runs only when the photoevent.db file does not exist yet.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "photoevent.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All three tables are created in one onCreate call on the same database.
            PhotoEventTable.onCreate(db);
            ImageMomentInfoTable.onCreate(db);
            ClusteredImageTable.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each table class receives the same version pair and handles its own migration.
            PhotoEventTable.onUpgrade(db, oldVersion, newVersion);
            ImageMomentInfoTable.onUpgrade(db, oldVersion, newVersion);
            ClusteredImageTable.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
