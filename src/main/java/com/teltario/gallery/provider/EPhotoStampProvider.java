package com.teltario.gallery.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Content provider for the "com.teltario.gallery.stamp.provider" authority. It routes four paths to
 * table wrappers that share the one writable database opened in onCreate.
 */
public class EPhotoStampProvider extends ContentProvider {

    //#URI Type
    private static final int URI_ALBUM_COVER = 5;
    private static final int URI_STAMP_IMAGES_FACE = 4;
    private static final int URI_FACE_IMAGE_MAP = 8;
    private static final int URI_FAVORITES = 13;
    private static final int URI_CAMERA_ABTEST = 14;
    //#Variables
    private static final UriMatcher mUriMatcher = new UriMatcher(-1);
    // The provider and ImageSurveyManager each open gallery.db with their own helper, one at a time.
    public static final Object sOpenDatabaseLock = new Object();
    private AlbumCover mAlbumCover;
    private StampImages mStampImages;
    private FaceImageMap mFaceImageMap;
    private PinImage mPinImage;
    private FavoritesTable mFavoritesTable;
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDbHelper;

    static {
        // Only exact paths are registered. A URI with an id appended, such as the one insert
        // returns (".../favorites/5"), matches none of them and takes the default branch.
        mUriMatcher.addURI("com.teltario.gallery.stamp.provider", "my_albums", URI_ALBUM_COVER);
        mUriMatcher.addURI("com.teltario.gallery.stamp.provider", "face_image", URI_STAMP_IMAGES_FACE);
        mUriMatcher.addURI("com.teltario.gallery.stamp.provider", "face_image_map", URI_FACE_IMAGE_MAP);
        mUriMatcher.addURI("com.teltario.gallery.stamp.provider", "favorites", URI_FAVORITES);
        // The image survey's results, as the camera app reads them (ImageSurveyTable.URI_FOR_CAMERA).
        mUriMatcher.addURI("com.teltario.gallery.stamp.provider", "camera_abtest", URI_CAMERA_ABTEST);
    }

    //#Functions
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        // A zero count skips the notification, so observers are woken only when rows were actually
        // removed.
        int count = 0;
        switch (mUriMatcher.match(uri)) {
        case URI_ALBUM_COVER:
            count = mAlbumCover.delete(where, selectionArgs);
            break;
        case URI_STAMP_IMAGES_FACE:
            // The face_image route names its table on every call, while the other wrappers'
            // methods take no table name.
            count = mStampImages.delete("face_image", where, selectionArgs);
            break;
        case URI_FACE_IMAGE_MAP:
            count = mFaceImageMap.delete(where, selectionArgs);
            break;
        case URI_FAVORITES:
            count = mFavoritesTable.delete(where, selectionArgs);
            break;
        default:
            count = GalleryTables.delete(mDatabase, uri, where, selectionArgs);
            break;
        }
        // Notify any watchers of the change
        if (count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        Uri uriResult = null;
        long rowId;
        // uriResult stays null only for an unmatched URI, so that is the only case that reaches
        // the throw below.
        switch (mUriMatcher.match(uri)) {
        case URI_ALBUM_COVER:
            rowId = mAlbumCover.insert(contentvalues);
            uriResult = ContentUris.withAppendedId(AlbumCover.CONTENT_URI, rowId);
            break;
        case URI_STAMP_IMAGES_FACE:
            rowId = mStampImages.insert("face_image", contentvalues);
            uriResult = ContentUris.withAppendedId(StampImages.FaceImage.CONTENT_URI, rowId);
            break;
        case URI_FACE_IMAGE_MAP:
            rowId = mFaceImageMap.insert(contentvalues);
            uriResult = ContentUris.withAppendedId(FaceImageMap.CONTENT_URI, rowId);
            break;
        case URI_FAVORITES:
            rowId = mFavoritesTable.insert(contentvalues);
            uriResult = ContentUris.withAppendedId(FavoritesTable.CONTENT_URI, rowId);
            break;
        default:
            rowId = GalleryTables.insert(mDatabase, uri, contentvalues);
            uriResult = rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
            break;
        }
        if (uriResult != null) {
            // Notify any watchers of the change
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            // Callers of ContentResolver.insert get this SQLException, not a null result, for an
            // unknown path.
            throw new SQLException("Failed to insert row into " + uri);
        }
        return uriResult;
    }

    @Override
    public boolean onCreate() {
        // A failure to open the database is logged and not rethrown. The table wrappers are built
        // only when the open succeeded.
        mDbHelper = new DatabaseHelper(getContext());
        mDatabase = null;
        synchronized (sOpenDatabaseLock) {
            try {
                mDatabase = mDbHelper.getWritableDatabase();
            } catch (Exception exception) {
                Log.d("EPhotoStampProvider", exception.toString());
            }
        }

        if (mDatabase != null) {
            GalleryTables.create(mDatabase);
            mAlbumCover = new AlbumCover(mDatabase);
            mStampImages = new StampImages(mDatabase);
            mFaceImageMap = new FaceImageMap(mDatabase);
            mPinImage = new PinImage(mDatabase);
            mFavoritesTable = new FavoritesTable(mDatabase);
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        switch (mUriMatcher.match(uri)) {
        case URI_ALBUM_COVER:
            cursor = mAlbumCover.query(projection, where, selectionArgs, sortOrder);
            break;
        case URI_STAMP_IMAGES_FACE:
            cursor = mStampImages.query("face_image", projection, where, selectionArgs, sortOrder);
            break;
        case URI_FACE_IMAGE_MAP:
            cursor = mFaceImageMap.query(projection, where, selectionArgs, sortOrder);
            break;
        case URI_FAVORITES:
            cursor = mFavoritesTable.query(projection, where, selectionArgs, sortOrder);
            break;
        case URI_CAMERA_ABTEST:
            cursor = new ImageSurveyTable(mDatabase).queryFromCamera(projection, where, selectionArgs, sortOrder);
            break;
        default:
            cursor = GalleryTables.query(mDatabase, uri, projection, where, selectionArgs, sortOrder);
            break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String where, String[] selectionArgs) {
        // Holds the affected-row count from the wrapper, or 0 for an unmatched URI. Unlike insert
        // and delete, update sends no change notification.
        int rowId = 0;
        switch (mUriMatcher.match(uri)) {
        case URI_ALBUM_COVER:
            rowId = mAlbumCover.update(contentvalues, where, selectionArgs);
            break;
        case URI_STAMP_IMAGES_FACE:
            rowId = mStampImages.update("face_image", contentvalues, where, selectionArgs);
            break;
        case URI_FACE_IMAGE_MAP:
            rowId = mFaceImageMap.update(contentvalues, where, selectionArgs);
            break;
        case URI_FAVORITES:
            rowId = mFavoritesTable.update(contentvalues, where, selectionArgs);
            break;
        default:
            rowId = GalleryTables.update(mDatabase, uri, contentvalues, where, selectionArgs);
            break;
        }
        return rowId;
    }

    //#Inner Classes
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Static, so each new helper overwrites it. onUpgrade reads it to write the face_db_pref
         * flag.
         */
        private static Context mContex;

        public DatabaseHelper(Context context) {
            // Schema version 13. A stored version below this runs onUpgrade with that version.
            super(context, "gallery.db", null, 13);
            mContex = context;
        }

        public void onCreate(SQLiteDatabase db) {
            // Builds the version-13 schema directly. These column lists must stay identical to the
            // latest definitions in onUpgrade, or a fresh install and an upgraded database will
            // differ.
            String[] albums_columns = new String[] { "album_id INTEGER PRIMARY KEY AUTOINCREMENT",
                    "album_path TEXT UNIQUE", "cover_id INTEGER", "cover_image_id INTEGER" };
            db.execSQL("CREATE TABLE my_albums(" + TextUtils.join(",", albums_columns) + ");");

            String[] faceColumn = new String[] {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "image_id INTEGER",
                    "has_face INTEGER", "face_tagged INTEGER", "photo_detected INTEGER",
                    "image_path TEXT", "image_file_path TEXT", "image_name TEXT", "image_date INTEGER" };
            db.execSQL("CREATE TABLE face_image(" + TextUtils.join(",", faceColumn) + ");");
            faceColumn = new String[] {
                    "face_id INTEGER PRIMARY KEY AUTOINCREMENT", "image_id INTEGER",
                    "contact_id INTEGER", "image_file_path TEXT", "top INTEGER", "left INTEGER",
                    "bottom INTEGER", "right INTEGER", "orient INTEGER", "feature BLOB" };
            db.execSQL("CREATE TABLE face_image_map(" + TextUtils.join(",", faceColumn) + ");");

            String[] favoritesColumn = new String[] { BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
                    "_media_store_id INTEGER UNIQUE",
                    "_data TEXT UNIQUE",
                    "title TEXT",
                    "datetaken INTEGER",
                    "media_type INTEGER" };
            db.execSQL("CREATE TABLE favorites(" + TextUtils.join(",", favoritesColumn) + ");");
        }

        /**
         * The blocks are cumulative and run in order for every bound at or above oldVersion. For
         * example, oldVersion 11 runs only the last two blocks, while oldVersion 7 runs all five.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For any version up to 11, the version-11 block later drops and recreates both face
            // tables, so the work done here and in updateFaceImage does not survive.
            if(oldVersion <= 7){
                //Create tables: face_image, face_image_map
                String[] faceColumn = new String[] {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "image_id INTEGER" ,
                        "has_face INTEGER" , "face_tagged INTEGER" , "photo_detected INTEGER",
                        "image_path TEXT" , "image_file_path TEXT" , "image_name TEXT" , "image_date INTEGER"};
                db.execSQL("CREATE TABLE face_image(" + TextUtils.join(",",faceColumn) + ");");
                faceColumn = new String[] {"face_id INTEGER PRIMARY KEY AUTOINCREMENT","image_id INTEGER",
                        "contact_id INTEGER", "image_file_path TEXT" , "top INTEGER" , "left INTEGER" ,
                        "bottom INTEGER" , "right INTEGER" , "orient INTEGER" , "feature BLOB"};
                db.execSQL("CREATE TABLE face_image_map(" + TextUtils.join(",",faceColumn) + ");");
            }
            if(oldVersion <= 8) {
                //Add column: photo_detected
                updateFaceImage(db);
            }

            if(oldVersion <= 10) {
                // Removes most_view; DROP TABLE IF EXISTS makes this a no-op when the table is
                // already gone.
                db.execSQL("DROP TABLE IF EXISTS most_view");
            }

            if(oldVersion <= 11) {
                // Sets clear_face_db in face_db_pref. commit() writes synchronously, before the
                // face tables below are wiped.
                SharedPreferences sp = mContex.getSharedPreferences("face_db_pref",
                        Context.MODE_PRIVATE);
                sp.edit().putBoolean("clear_face_db", true).commit();

                db.execSQL("DROP TABLE IF EXISTS pin_friend");

                // Face data is discarded, not migrated: both tables are recreated empty.
                db.execSQL("DROP TABLE IF EXISTS face_image");
                db.execSQL("DROP TABLE IF EXISTS face_image_map");
                String[] faceColumn = new String[] {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "image_id INTEGER" ,
                        "has_face INTEGER" , "face_tagged INTEGER" , "photo_detected INTEGER",
                        "image_path TEXT" , "image_file_path TEXT" , "image_name TEXT" , "image_date INTEGER"};
                db.execSQL("CREATE TABLE face_image(" + TextUtils.join(",",faceColumn) + ");");
                faceColumn = new String[] {"face_id INTEGER PRIMARY KEY AUTOINCREMENT","image_id INTEGER",
                        "contact_id INTEGER", "image_file_path TEXT" , "top INTEGER" , "left INTEGER" ,
                        "bottom INTEGER" , "right INTEGER" , "orient INTEGER" , "feature BLOB"};
                db.execSQL("CREATE TABLE face_image_map(" + TextUtils.join(",",faceColumn) + ");");
            }

            // These column names must match FavoritesTable.PROJECTION.
            if(oldVersion <= 12) {
                // Create favorites table
                String[] favoritesColumn = new String[] { BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
                        "_media_store_id INTEGER UNIQUE",
                        "_data TEXT UNIQUE",
                        "title TEXT",
                        "datetaken INTEGER",
                        "media_type INTEGER" };
                db.execSQL("CREATE TABLE favorites(" + TextUtils.join(",", favoritesColumn) + ");");
            }
        }

        /**
         * Reads every face_image row through StampImages.PROJECTION_FACE, then drops and recreates
         * the table with the photo_detected column.
         */
        private void updateFaceImage(SQLiteDatabase db) {
            // Update face_image column
            Cursor cursor = db.query("face_image", StampImages.PROJECTION_FACE, null, null, null, null, null);
            // A null cursor leads straight to an empty table with the new layout.
            if(cursor == null) {
                db.execSQL("DROP TABLE IF EXISTS face_image");
                String[] faceColumn = new String[] {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "image_id INTEGER" ,
                        "has_face INTEGER" , "face_tagged INTEGER" , "photo_detected INTEGER",
                        "image_path TEXT" , "image_file_path TEXT" , "image_name TEXT" , "image_date INTEGER"};
                db.execSQL("CREATE TABLE face_image(" + TextUtils.join(",",faceColumn) + ");");
                return;
            }

            // Parallel lists: index i in each list belongs to the same source row.
            ArrayList<Long> idList = new ArrayList<Long>();
            ArrayList<Integer> hadFaceList = new ArrayList<Integer>();
            ArrayList<Integer> faceTaggedList = new ArrayList<Integer>();
            ArrayList<String> pathList = new ArrayList<String>();
            ArrayList<String> nameList = new ArrayList<String>();
            ArrayList<Long> dateList = new ArrayList<Long>();

            if (cursor.moveToFirst()) {
                // Indices are looked up once, before the loop. getColumnIndex gives -1 for a name
                // absent from the projection.
                int index_id = cursor.getColumnIndex("image_id");
                int index_hasFace = cursor.getColumnIndex("has_face");
                int index_tagged = cursor.getColumnIndex("face_tagged");
                int index_path = cursor.getColumnIndex("image_path");
                int index_name = cursor.getColumnIndex("image_name");
                int index_date = cursor.getColumnIndex("image_date");
                do {
                    idList.add(cursor.getLong(index_id));
                    hadFaceList.add(cursor.getInt(index_hasFace));
                    faceTaggedList.add(cursor.getInt(index_tagged));
                    pathList.add(cursor.getString(index_path));
                    nameList.add(cursor.getString(index_name));
                    dateList.add(cursor.getLong(index_date));
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the table it reads is dropped.
            cursor.close();

            db.execSQL("DROP TABLE IF EXISTS face_image");
            String[] faceColumn = new String[] {"_id INTEGER PRIMARY KEY AUTOINCREMENT", "image_id INTEGER" ,
                    "has_face INTEGER" , "face_tagged INTEGER" , "photo_detected INTEGER",
                    "image_path TEXT" , "image_file_path TEXT" , "image_name TEXT" , "image_date INTEGER"};
            db.execSQL("CREATE TABLE face_image(" + TextUtils.join(",",faceColumn) + ");");

            int len = idList.size();
            for(int i=0; i<len; i++) {
                ContentValues cv = new ContentValues();
                cv.put("image_id", idList.get(i));
                cv.put("has_face", hadFaceList.get(i));
                cv.put("face_tagged", faceTaggedList.get(i));
                cv.put("photo_detected", 1);
                cv.put("image_path", pathList.get(i));
                cv.put("image_name", nameList.get(i));
                cv.put("image_date", dateList.get(i));
            }
        }

    }
}
