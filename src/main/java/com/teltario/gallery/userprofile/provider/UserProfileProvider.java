/*
 * Serves the user profile database through a content provider. Query, insert, update and delete
 * each first check the calling package against a read whitelist and a write whitelist. A query on
 * the profile path returns one built row whose recommend_gender, recommend_age and recommend_elder
 * cells are computed by UserProfileRecommender from the stored probabilities. Inserts upsert a
 * single row with _id 1 in either table. The face path decodes an image, runs the classifier and
 * feeds the resulting probabilities back through insert, and the classify path forwards its values
 * the same way.
 */
package com.teltario.gallery.userprofile.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.cluster.FaceSDK;
import com.teltario.gallery.provider.CheckPackageUtils;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.userprofile.ClassifyUtils;
import com.teltario.gallery.userprofile.GenderAge;
import com.teltario.gallery.userprofile.UserProfileRecommender;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Objects;

public class UserProfileProvider extends ContentProvider {

    private static final String TAG = "UserProfileProvider";

    public static final String AUTHORITY = "com.teltario.gallery.provider.UserProfileProvider";

    /**
     * Match codes: query handles only USER_PROFILE_DB and USER_MAIL_DB, while insert accepts all
     * four.
     */
    private static final int USER_PROFILE_DB = 1;
    private static final int USER_FACE_DB = 2;
    private static final int USER_CLASSIFY_DB = 3;
    private static final int USER_MAIL_DB = 4;

    /**
     * Unregistered URIs match NO_MATCH (-1) and land in the default branches, which throw.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "user_profile", USER_PROFILE_DB);
        sUriMatcher.addURI(AUTHORITY, "user_face", USER_FACE_DB);
        sUriMatcher.addURI(AUTHORITY, "user_profile/user_classify", USER_CLASSIFY_DB);
        sUriMatcher.addURI(AUTHORITY, "mail_address", USER_MAIL_DB);
    }

    /**
     * Both lists are passed to every CheckPackageUtils call; the trailing flag is true only in
     * query and false for insert, update and delete.
     */
    private static final String[] sValidReadPackages = {
            "com.teltario.gallery", "com.teltario.gallerybeta", "com.android.settings"};

    private static final String[] sValidWritePackages = {
            "com.teltario.gallery", "com.teltario.gallerybeta", "com.teltario.setupwizard",
            "com.teltario.contacts", "com.android.settings"};

    private UserProfileDBHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new UserProfileDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Log.v(TAG, "Query db=" + sUriMatcher.match(uri));
        // A rejected caller gets a null cursor, not an exception.
        if (!CheckPackageUtils.isCallingPackageSecure(getContext(),getCallingPackage(), sValidReadPackages, sValidWritePackages, true)) {
            return null;
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case USER_PROFILE_DB:
                cursor = userProfileQuery(db, projection);
                break;
            case USER_MAIL_DB:
                // Selection, arguments and sort order are ignored, so the whole mail_address table
                // is returned.
                cursor = db.query("mail_address", projection, null, null, null, null, null);
                break;
            default:
                // The face and classify paths are insert-only, so a query on them also lands here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Log.v(TAG, "Insert db=" + sUriMatcher.match(uri));
        // A rejected caller gets null instead of a row URI.
        if (!CheckPackageUtils.isCallingPackageSecure(getContext(),getCallingPackage(), sValidReadPackages, sValidWritePackages, false)) {
            return null;
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int count;
        long rowId = -1;
        switch (sUriMatcher.match(uri)) {
            case USER_PROFILE_DB:
                // Upsert on row _id 1: when no row was updated, the insert runs. On an empty table
                // SQLite gives that new row _id 1, so later calls update the same row.
                count = db.update("user_profile", initialValues, "_id=?", new String[]{"1"});
                if (count == 0) {
                    // SQLiteDatabase.insert returns -1 on failure, and that value goes into the
                    // returned URI.
                    rowId = db.insert("user_profile", null, initialValues);
                } else {
                    // After an update, the _id of the first row read back becomes the row id in
                    // the returned URI.
                    try (Cursor acceptCursor = db.query("user_profile", null, null, null, null, null, null)) {
                        if ((acceptCursor != null) && (acceptCursor.getCount() != 0)) {
                            acceptCursor.moveToFirst();
                            rowId = acceptCursor.getLong(acceptCursor.getColumnIndex("_id"));
                        }
                    }
                }
                return ContentUris.withAppendedId(UserProfileTable.CONTENT_URI, rowId);
            case USER_FACE_DB:
                Bitmap bitmap = prepareFaceBitmap(initialValues);
                if (SettingUtils.isDevelopUserProfileFaceImage(getContext())){
                    ClassifyUtils.saveBitmap(getContext(), bitmap, "settings.jpg");
                }
                // Re-enters insert with the profile URI, so the caller check runs again and only
                // the three face columns are written. Because update sets just the keys present,
                // the stored app, email and elder probabilities are kept.
                return insert(UserProfileTable.CONTENT_URI, inferenceFace(bitmap));
            case USER_CLASSIFY_DB:
                // Keys are written unchanged as user_profile columns, so each key must name a
                // column of that table.
                return insert(UserProfileTable.CONTENT_URI, initialValues);
            case USER_MAIL_DB:
                count = db.update("mail_address", initialValues, "_id=?", new String[]{"1"});
                if (count == 0) {
                    rowId = db.insert("mail_address", null, initialValues);
                } else {
                    try (Cursor acceptCursor = db.query("mail_address", null, null, null, null, null, null)) {
                        if ((acceptCursor != null) && (acceptCursor.getCount() != 0)) {
                            acceptCursor.moveToFirst();
                            rowId = acceptCursor.getLong(acceptCursor.getColumnIndex("_id"));
                        }
                    }
                }
                return ContentUris.withAppendedId(UserMailTable.CONTENT_URI, rowId);
            default:
                // An unmatched URI is reported as an insert failure.
                throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * Needs raw_user_face, image_height, image_width, rotate and image_format. A missing integer
     * key unboxes null and throws NullPointerException.
     */
    private Bitmap prepareFaceBitmap(ContentValues initialValues) {
        byte[] faceRawBitmap = initialValues.getAsByteArray("raw_user_face");
        int height = initialValues.getAsInteger("image_height");
        int width = initialValues.getAsInteger("image_width");
        int rotate = initialValues.getAsInteger("rotate");
        int imageFormat = initialValues.getAsInteger("image_format");
        // BitmapFactory cannot read raw NV21 frames, so these are first compressed to a full-frame
        // JPEG at quality 100 and decoded from that. Other formats must already be bytes that
        // BitmapFactory can decode.
        if (imageFormat == ImageFormat.NV21) {
            YuvImage yuvimage = new YuvImage(faceRawBitmap, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
            byte[] jdata = baos.toByteArray();
            return rotate(BitmapFactory.decodeByteArray(jdata, 0, jdata.length), rotate);
        } else {
            return rotate(BitmapFactory.decodeByteArray(faceRawBitmap, 0, faceRawBitmap.length), rotate);
        }
    }

    /**
     * Runs the face classifier on the bitmap and maps its default gender and age result to the
     * three face columns. Index 0 of the gender confidence list is taken as male and index 1 as
     * female.
     */
    private ContentValues inferenceFace(Bitmap bitmap) {
        GenderAge genderAge = ClassifyUtils.predict(getContext(),
                ClassifyUtils.startClassifier(Objects.requireNonNull(getContext()).getAssets()), bitmap,
                new FaceSDK(), true).getSenseTimeDefaultGenderAge();
        ArrayList<Float> genderProbability = genderAge.getGenderConfidence();

        ContentValues values = new ContentValues();
        values.put("face_male_probability", genderProbability.get(0));
        values.put("face_female_probability", genderProbability.get(1));
        values.put("face_age", genderAge.getAge());
        return values;
    }

    private Cursor userProfileQuery(SQLiteDatabase db, String[] projection) {
        Log.v(TAG, "userProfileQuery");
        // The source cursor is closed when this block ends, which is why its data is copied into a
        // MatrixCursor before returning.
        try (Cursor cursor = db.query("user_profile", null, null, null, null, null, null)) {
            MatrixCursor ret = null;
            // A null projection means every table column, in table order.
            if (projection == null) {
                int colCount = cursor.getColumnNames().length;
                projection = new String[colCount];
                for (int x = 0; x < colCount; ++x) {
                    projection[x] = cursor.getColumnName(x);
                }
            }
            ret = new MatrixCursor(projection);

            // An empty table yields a cursor with the columns but no rows; otherwise only the
            // first row is copied.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                // get recommend gender and age
                final UserProfileRecommender userProfileRecommender = new UserProfileRecommender(cursor);

                Object[] values = new Object[projection.length];
                for (int x = 0; x < values.length; x++) {
                    // Names not in the table become null cells. The three recommend columns exist
                    // in the schema, so they pass this check but are computed instead of read.
                    // Example: projection {recommend_gender, foo} gives {the computed gender code,
                    // null}.
                    int index = cursor.getColumnIndex(projection[x]);
                    if (index == -1) {
                        values[x] = null;
                        continue;
                    }

                    switch (projection[x]) {
                        case "recommend_gender":
                            values[x] = userProfileRecommender.getRecommendGender();
                            break;
                        case "recommend_age":
                            values[x] = userProfileRecommender.getRecommendAge();
                            break;
                        case "recommend_elder":
                            values[x] = userProfileRecommender.getRecommendElder();
                            break;
                        default:
                            // Every other column is returned as its string form.
                            values[x] = cursor.getString(cursor.getColumnIndex(projection[x]));
                    }
                }
                ret.addRow(values);
            }
            return ret;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // After the caller check, nothing is changed and zero rows are reported.
        if (!CheckPackageUtils.isCallingPackageSecure(getContext(),getCallingPackage(), sValidReadPackages, sValidWritePackages, false)) {
            return 0;
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!CheckPackageUtils.isCallingPackageSecure(getContext(),getCallingPackage(), sValidReadPackages, sValidWritePackages, false)) {
            return 0;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Owns the GenderAge database at version 2. onCreate builds the full current schema, so
     * onUpgrade only has to add what older versions lack.
     */
    private static class UserProfileDBHelper extends SQLiteOpenHelper{
        private static final String DATABASE_NAME = "GenderAge";
        private static final int DATABASE_VERSION = 2;
        /**
         * Holds every probability column that UserProfileRecommender reads; the stored recommend
         * columns are not read back by query, which computes those cells instead.
         */
        private static final String CREATE_USER_PROFILE_TABLE_SQL = "CREATE TABLE user_profile ("
                                                                    + "_id INTEGER PRIMARY KEY,"
                                                                    + "recommend_gender INTEGER,"
                                                                    + "recommend_age INTEGER,"
                                                                    + "recommend_elder INTEGER,"
                                                                    + "face_male_probability FLOAT,"
                                                                    + "face_female_probability FLOAT,"
                                                                    + "face_age INTEGER,"
                                                                    + "selfie_male_probability FLOAT,"
                                                                    + "selfie_female_probability FLOAT,"
                                                                    + "selfie_age INTEGER,"
                                                                    + "user_classify_male_probability_by_app FLOAT,"
                                                                    + "user_classify_female_probability_by_app FLOAT,"
                                                                    + "user_classify_male_probability_by_email FLOAT,"
                                                                    + "user_classify_female_probability_by_email FLOAT,"
                                                                    + "user_classify_elder_probability FLOAT,"
                                                                    + "user_classify_not_elder_probability FLOAT"
                                                                    + ");";
        private static final String CREATE_MAIL_ADDRESS_TABLE_SQL = "CREATE TABLE mail_address ("
                                                                    + "_id INTEGER PRIMARY KEY,"
                                                                    + "mail_address TEXT"
                                                                    + ");";
        UserProfileDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.v(TAG,"UserProfileDBHelper onCreate");
            db.execSQL(CREATE_USER_PROFILE_TABLE_SQL);
            db.execSQL(CREATE_MAIL_ADDRESS_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade - oldVersion = " + oldVersion + ", newVersion = " + newVersion);
            // Add recommend person age, gender and elder columns
            if (oldVersion <= 1){
                String SQL_UPGRADE_ADD_RECOMMEND_GENDER = "ALTER TABLE user_profile ADD COLUMN recommend_gender INTEGER";
                String SQL_UPGRADE_ADD_RECOMMEND_AGE = "ALTER TABLE user_profile ADD COLUMN recommend_age INTEGER";
                String SQL_UPGRADE_ADD_RECOMMEND_ELDER = "ALTER TABLE user_profile ADD COLUMN recommend_elder INTEGER";
                // Each ALTER adds one nullable column, which leaves existing rows with null there.
                db.execSQL(SQL_UPGRADE_ADD_RECOMMEND_GENDER);
                db.execSQL(SQL_UPGRADE_ADD_RECOMMEND_AGE);
                db.execSQL(SQL_UPGRADE_ADD_RECOMMEND_ELDER);
            }
        }
    }

    /**
     * Only a nonzero angle changes the bitmap. createBitmap with the rotation matrix sizes its
     * output to the rotated bounds, so a 640x480 image rotated by 90 comes back as 480x640.
     */
    private Bitmap rotate(Bitmap bmp, int rotate) {
        if (rotate != 0){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        return bmp;
    }
}
