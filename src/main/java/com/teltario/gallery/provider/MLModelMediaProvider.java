/*
 * Exposes a private SQLite database of per-media feature rows and search categories through a
 * content provider with two URI paths. Each CRUD call maps the URI to a match code and turns that
 * code into a table name through MediaTableMapper. It then runs the operation on the single
 * database opened in onCreate and notifies observers of the URI, which query cursors register for.
 * MediaDatabaseHelper creates both tables, and on a version change it drops and recreates them and
 * marks the search index dirty. Static helpers check whether the external model service has the
 * expected versions and enlarge a cursor's window for large feature rows.
 */
package com.teltario.gallery.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import com.teltario.gallery.util.GalleryUtils;

import com.teltario.gallery.searchengine.MediaTable;
import com.teltario.gallery.searchengine.SearchCategoryTable;

import com.teltario.gallery.searchengine.SearchIndexState;

import com.teltario.gallery.searchengine.MLModelServiceInfo;

import java.util.ArrayList;

public class MLModelMediaProvider extends ContentProvider {
    private static final String TAG = "MLModelMediaProvider";
    /**
     * Boolean key in the query Bundle that asks for a larger cursor window; it is honoured only
     * for media_feature.
     */
    private static final String ENLARGE_CURSOR_WINDOW_SIZE = "mlmodel:query-arg-enlarge-cursor-window-size";
    private static final String PROVIDER_AUTHORITY = "com.teltario.gallery.mlmodel.media";
    private static final String DATABASE_NAME = "ml_model_media.db";
    private static final String CURSOR_WINDOW_NAME = "ml_model_window";

    /**
     * A stored database version other than 3 makes MediaDatabaseHelper reset both tables.
     */
    private static final int MLMODEL_DESIRED_STORAGE_VERSION = 3;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes 0 and 1 must stay in step with the cases in MediaTableMapper. An unregistered URI
        // matches UriMatcher.NO_MATCH (-1), for which the mapper returns null.
        uriMatcher.addURI(PROVIDER_AUTHORITY, "media_feature", 0);
        uriMatcher.addURI(PROVIDER_AUTHORITY, "search_category", 1);
    }

    /**
     * Opened once in onCreate and shared by every operation.
     */
    private SQLiteDatabase database;

    /**
     * Replaces the cursor's window with a 32 MiB one (1024 * 1024 * 32 bytes) so rows with large
     * feature blobs fit. This happens only on Android P and later and only for windowed cursors; a
     * failure is printed and the cursor keeps its current window.
     */
    public static void enlargeCursorWindow(Cursor cursor) {
        if (cursor instanceof AbstractWindowedCursor) {
            AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) cursor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    windowedCursor.setWindow(new CursorWindow(CURSOR_WINDOW_NAME, 1024 * 1024 * 32));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the model app is enabled, the value from getServiceVersion is 2 and
     * the value from getFeatureVersion is 3; a null from either lookup gives false. The finally
     * block logs the elapsed time on every path.
     */
    public static boolean isMLModelServiceAvailable(Context context) {
        long start = System.currentTimeMillis();
        try {
            boolean appEnable = GalleryUtils.isAppEnabled(context, "com.teltario.mlmodel");
            Integer feature = MLModelServiceInfo.getServiceVersion(context);
            Integer scene = MLModelServiceInfo.getFeatureVersion(context);
            Log.v(TAG, "isMLModelServiceAvailable: appEnabled=" + appEnable
                    + ", serviceVersion=2"
                    + ", " + feature
                    + ", featureVersion=3"
                    + ", " + scene);

            return appEnable && feature != null && scene != null && 2 == feature
                    && scene == 3;
        } finally {
            Log.v(TAG, "isMLModelServiceAvailable takes " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // All operations share one transaction. endTransaction commits only if
        // setTransactionSuccessful was reached, so an exception from any operation rolls back
        // every earlier one.
        database.beginTransaction();
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                // The results so far are passed in so that an operation can use back-references to
                // earlier results, such as an inserted row's URI.
                results[i] = operations.get(i).apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int code = uriMatcher.match(uri);
        String table = MediaTableMapper.getTableName(code);
        int affectedRows = database.delete(table, selection, selectionArgs);
        // Notifies the caller's URI, so cursors from query that registered on it see the change.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, matched or not, reports the same directory MIME type.
        return "vnd.android.cursor.dir/media";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int code = uriMatcher.match(uri);
        String table = MediaTableMapper.getTableName(code);
        Uri baseUri = MediaTableMapper.getUri(code);
        // SQLiteDatabase.insert returns -1 on failure, e.g. for a second row with an existing
        // _data key, so the returned URI then ends in -1.
        long rowId = database.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(baseUri, rowId);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        MediaDatabaseHelper dbHelper = new MediaDatabaseHelper(
                context,
                DATABASE_NAME,
                null,
                MLMODEL_DESIRED_STORAGE_VERSION);
        // Opening the database here runs MediaDatabaseHelper's create, upgrade or downgrade step
        // before any query.
        database = dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        final int code = uriMatcher.match(uri);
        String table = MediaTableMapper.getTableName(code);
        boolean isMediaTable = MediaTableMapper.isMediaTable(code);
        String selection = null;
        String[] selectionArgs = null;
        String orderBy = null;
        int offset = 0;
        int limit = 0;

        boolean enlargeCursorWindowSize = false;
        if (queryArgs != null) {
            selection = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
            selectionArgs = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            orderBy = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
            // Bundle.getInt returns 0 for a missing key, so a query without offset or limit gets
            // no LIMIT clause.
            offset = queryArgs.getInt(ContentResolver.QUERY_ARG_OFFSET);
            limit = queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT);
            enlargeCursorWindowSize = queryArgs.getBoolean(ENLARGE_CURSOR_WINDOW_SIZE);

        }

        String limitArg = null;
        if (limit > 0) {
            // SQLite reads "offset, limit" as rows to skip, then rows to return: offset 20 and
            // limit 10 give "20, 10", rows 21 to 30. An offset without a positive limit is
            // ignored.
            limitArg = offset + ", " + limit;
        }
        Cursor cursor = database.query(table, projection,
                selection, selectionArgs, null, null, orderBy, limitArg);
        if (cursor != null) {
            // Only cursors over media_feature, the table with the feature blob column, get the
            // enlarged window.
            if (isMediaTable && enlargeCursorWindowSize) {
                enlargeCursorWindow(cursor);
            }
            // Registers for the same URI that insert, update and delete notify, so the cursor's
            // observers learn of changes.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = uriMatcher.match(uri);
        String table = MediaTableMapper.getTableName(code);
        Cursor cursor = database.query(table, projection,
                selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int code = uriMatcher.match(uri);
        String table = MediaTableMapper.getTableName(code);
        int affectedRows = database.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    private static class MediaDatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        public MediaDatabaseHelper(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        /**
         * Drops both tables and recreates them empty, flagging the search index dirty once the
         * stored media_feature rows are gone.
         */
        private void resetDatabase(SQLiteDatabase db) {
            Log.v(TAG, "resetDatabase");
            db.execSQL("DROP TABLE IF EXISTS media_feature");
            SearchIndexState.setDirty(this.context, true);

            db.execSQL("DROP TABLE IF EXISTS search_category");
            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            // _data is the primary key, so each path appears at most once and a second insert with
            // the same _data fails; feature holds the per-media blob.
            String mediaSql = "CREATE TABLE media_feature ("
                    + "_data TEXT PRIMARY KEY,"
                    + "_id INTEGER,"
                    + "title TEXT,"
                    + "mime_type TEXT,"
                    + "datetaken INTEGER,"
                    + "date_added INTEGER,"
                    + "date_modified INTEGER,"
                    + "orientation INTEGER,"
                    + "bucket_id INTEGER,"
                    + "_size INTEGER,"
                    + "width INTEGER,"
                    + "height INTEGER,"
                    + "bucket_display_name TEXT,"
                    + "media_type INTEGER,"
                    + "generation_added INTEGER,"
                    + "generation_modified INTEGER,"
                    + "feature BLOB"
                    + ")";
            db.execSQL(mediaSql);
            db.execSQL(SearchCategoryTable.CREATE);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onDowngrade: oldVersion=" + oldVersion
                    + ", newVersion=" + newVersion);
            // A downgrade keeps nothing: both tables are rebuilt empty.
            resetDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion=" + oldVersion
                    + ", newVersion=" + newVersion);
            if (oldVersion <= 2) {
                resetDatabase(db);
            }
            if (oldVersion <= 3) {
                resetDatabase(db);
            }

        }
    }

    /**
     * Translates the UriMatcher codes into table names, content URIs and the media-table check;
     * any other code gives null or false.
     */
    private static class MediaTableMapper {
        public static String getTableName(int matchCode) {
            switch (matchCode) {
                case 0:
                    return "media_feature";
                case 1:
                    return "search_category";
                default:
                    return null;
            }
        }

        public static Uri getUri(int matchCode) {
            switch (matchCode) {
                case 0:
                    return MediaTable.CONTENT_URI;
                case 1:
                    return SearchCategoryTable.CONTENT_URI;
                default:
                    return null;
            }
        }

        public static boolean isMediaTable(int matchCode) {
            switch (matchCode) {
                case 0:
                    return true;
                default:
                    return false;
            }
        }
    }
}
