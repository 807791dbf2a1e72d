/*
 * Stores sign-in state rows in one SQLite table and serves them through a content uri of two
 * shapes: the whole table, or one row given as the table path plus a numeric id. where and
 * whereArgs turn a row uri into an _id condition placed ahead of any caller selection, so query,
 * update and delete treat both shapes alike. insert accepts only the table uri. Each write that
 * changes rows notifies observers of the uri used, and query cursors watch that uri.
 */
package com.teltario.gallery.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The gallery's record of the cloud and social network accounts that are signed in
 * (content://com.teltario.gallery.cloud.provider/cloud_state_table): the social network service
 * adds a row at sign-in and removes it at sign-out, the gallery's LoginStatusManager reads it.
 */
public class CloudStateProvider extends ContentProvider {

    private static final String AUTHORITY = "com.teltario.gallery.cloud.provider";
    private static final String TABLE = "cloud_state_table";
    private static final int STATES = 1;
    /**
     * These are the match codes for the table uri and for the table uri followed by a numeric row
     * id.
     */
    private static final int STATE_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, TABLE, STATES);
        sUriMatcher.addURI(AUTHORITY, TABLE + "/#", STATE_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "cloud_state.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so a row uri handed
            // out earlier never comes to name a later row.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_type TEXT,"
                    + " account_name TEXT, device_name TEXT, device_state INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; that waits for the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case STATES:
                return selection;
            case STATE_ID:
                // The id test comes first and the caller's selection is wrapped in parentheses, so
                // an OR inside it cannot escape the id. Example: selection a=? OR b=? on row 7
                // becomes _id = ? AND (a=? OR b=?), with 7 as the first argument.
                return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
            default:
                // Any other uri fails here, so query, update and delete reject it before touching
                // the database.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection's arguments, for a row's uri its id first. */
    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != STATE_ID) {
            return selectionArgs;
        }
        // Example: a uri ending in /7 with arguments x, y gives 7, x, y, and with null arguments
        // it gives just 7.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor is tied to the requested uri, so writes that notify that uri mark the
        // cursor's data as changed for its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting at a row uri is refused, because new ids come from SQLite.
        if (sUriMatcher.match(uri) != STATES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite's insert returns -1 on failure, which becomes a null uri with no notification.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        // Observers hear only when a row changed; zero matches stay silent.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Neither uri shape declares a MIME type.
        return null;
    }
}
