/*
 * Keeps the app's local SQLite database of content records and migrates it across schema versions.
 * The helper builds four tables (content box, content elements, drafts, recommendations) and seeds
 * preloaded content rows when the database is first created. It also imports any draft or
 * recommendation already saved on external storage by reading its describe.json. Upgrades run
 * through switch cases that fall into each other, so an old database runs every later step in
 * order. Along the way, draft rows and their JSON files move from the Project folder into the
 * recommendation table and the Recommend folder.
 */
package com.teltario.microfilm.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;

import com.teltario.microfilm.util.SHA1;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * As a SQLiteOpenHelper, onCreate and onUpgrade are run by the framework when getWritableDatabase
 * or getReadableDatabase first opens the file, not when the constructor runs.
 */
public class ContentDB extends SQLiteOpenHelper {
    /**
     * Used to resolve getExternalFilesDir during creation and upgrade, and held for the lifetime
     * of the helper.
     */
    private Context mContext;
    public static final String TB_CONTENTBOX = "contentbox";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_VERSION = "version";
    public static final String COLUMN_NAME_SHOWINDEX = "showindex";
    public static final String COLUMN_NAME_NEWICON = "newicon";
    public static final String COLUMN_NAME_CONTENTID = "contentid";
    private static final String COLUMN_NAME_ADDDATE = "adddate";
    private static final String COLUMN_NAME_PRELOAD = "ispreload";
    private static final String COLUMN_NAME_INCENTIVE = "incentive";
    private static final String COLUMN_NAME_EXPIREDATE = "expiredate";
    private static final String COLUMN_NAME_COMMON1 = "common1";
    private static final String COLUMN_NAME_COMMON2 = "common2";
    private static final String COLUMN_NAME_COMMON3 = "common3";
    private static final String COLUMN_NAME_COMMON4 = "common4";
    private static final String COLUMN_NAME_COMMON5 = "common5";

    /**
     * id is declared LONG PRIMARY KEY, not INTEGER PRIMARY KEY, so it is not a rowid alias. Every
     * insert must supply id, and a repeated id makes insert return -1 instead of adding a row. A
     * version 1 database gains incentive, expiredate and common1..common5 through ALTER TABLE in
     * onUpgrade.
     */
    private static final String CREATE_TB_CONTENTBOX =
            "CREATE TABLE " + TB_CONTENTBOX +
            " (" + COLUMN_NAME_ID + " LONG PRIMARY KEY, " +
            COLUMN_NAME_TYPE + " INTEGER, " +
            COLUMN_NAME_VERSION + " INTEGER, " +
            COLUMN_NAME_SHOWINDEX + " INTEGER, " +
            COLUMN_NAME_NEWICON + " BOOL, " +
            COLUMN_NAME_CONTENTID + " TEXT, " +
            COLUMN_NAME_ADDDATE + " LONG, " +
            COLUMN_NAME_PRELOAD + " BOOL, " +
            COLUMN_NAME_INCENTIVE + " INTEGER, " +
            COLUMN_NAME_EXPIREDATE + " LONG, " +
            COLUMN_NAME_COMMON1 + " INTEGER, " +
            COLUMN_NAME_COMMON2 + " INTEGER, " +
            COLUMN_NAME_COMMON3 + " INTEGER, " +
            COLUMN_NAME_COMMON4 + " INTEGER, " +
            COLUMN_NAME_COMMON5 + " INTEGER " +
            ")";

    public static final String TB_CONTENTELEMENT = "contentelement";
    public static final String COLUMN_NAME_REFID = "refid";
    public static final String COLUMN_NAME_PATH = "path";
    public static final String COLUMN_NAME_LASTMDFY = "lmdfytime";
    public static final String COLUMN_NAME_RATIO = "ratio";
    private static final String COLUMN_NAME_ISENCRYPT = "isencrypt";

    /**
     * This table has no primary key, so several rows may share one id; ContentLoader reads them
     * back by refid and groups border rows that share an id by ratio. lmdfytime holds the expected
     * file modification time that the loader compares against the file on disk.
     */
    private static final String CREATE_TB_CONTENTELEMENT =
            "CREATE TABLE " + TB_CONTENTELEMENT +
            " (" + COLUMN_NAME_ID + " LONG," +
            COLUMN_NAME_REFID + " LONG," +
            COLUMN_NAME_TYPE + " INTEGER, " +
            COLUMN_NAME_PATH + " TEXT, " +
            COLUMN_NAME_LASTMDFY + " LONG, " +
            COLUMN_NAME_ISENCRYPT + " BOOL," +
            COLUMN_NAME_RATIO + " INTEGER  " +
            ")";

    public static final String TB_MYDRAFT = "mydraft";

    /**
     * These hold the same strings as COLUMN_NAME_ID, COLUMN_NAME_TYPE and COLUMN_NAME_LASTMDFY, so
     * either set names the same columns; onUpgrade fills myrecommend rows using these draft
     * constants.
     */
    public static final String COLUMN_NAME_ID2 = "id";
    public static final String COLUMN_NAME_TYPE2 = "type";
    public static final String COLUMN_NAME_LASTMDFY2 = "lmdfytime";
    public static final String COLUMN_NAME_SELECTID = "selectid";
    public static final String COLUMN_NAME_CHECKSUM = "checksum";

    /**
     * id is INTEGER PRIMARY KEY, a rowid alias, so a row inserted without an id gets a fresh one;
     * that id then names the draft's Project or Recommend folder.
     */
    private static final String CREATE_TB_MYDRAFT =
            "CREATE TABLE " + TB_MYDRAFT +
                    " (" + COLUMN_NAME_ID2 + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_TYPE2 + " INTEGER, " +
                    COLUMN_NAME_LASTMDFY2 + " LONG, " +
                    COLUMN_NAME_SELECTID + " LONG," +
                    COLUMN_NAME_CHECKSUM + " TEXT  " +
                    ")";


    public static final String TB_MYRECOMMEND = "myrecommend";

    public static final String COLUMN_NAME_ID3 = "id";
    public static final String COLUMN_NAME_TYPE3 = "type";
    public static final String COLUMN_NAME_LASTMDFY3 = "lmdfytime";
    public static final String COLUMN_NAME_SELECTID3 = "selectid";
    public static final String COLUMN_NAME_CHECKSUM3 = "checksum";
    public static final String COLUMN_NAME_TITLE3 = "title";
    public static final String COLUMN_NAME_DESCRIPTION3 = "description";
    public static final String COLUMN_NAME_VIDEOURI3 = "videouri";

    /**
     * The columns are those of mydraft plus title, description and videouri. A table created from
     * this statement already has those three, which is why the version 3 upgrade step checks
     * before adding them.
     */
    private static final String CREATE_TB_MYRECOMMEND =
            "CREATE TABLE " + TB_MYRECOMMEND +
                    " (" + COLUMN_NAME_ID3 + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_TYPE3 + " INTEGER, " +
                    COLUMN_NAME_LASTMDFY3 + " LONG, " +
                    COLUMN_NAME_SELECTID3 + " LONG," +
                    COLUMN_NAME_CHECKSUM3 + " TEXT, " +
                    COLUMN_NAME_TITLE3 + " TEXT, " +
                    COLUMN_NAME_DESCRIPTION3 + " TEXT, " +
                    COLUMN_NAME_VIDEOURI3 + " TEXT  " +
                    ")";


    /**
     * Version 4 is the current schema: an existing file at a lower version is passed to onUpgrade,
     * and raising this number is what triggers new migration steps.
     */
    public ContentDB(Context context) {
        super(context, "Content.db", null, 4);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before any seeding because the inserts and the draft and recommend
        // imports below write into them.
        db.execSQL(CREATE_TB_CONTENTBOX);
        db.execSQL(CREATE_TB_CONTENTELEMENT);
        db.execSQL(CREATE_TB_MYDRAFT);
        db.execSQL(CREATE_TB_MYRECOMMEND);
        // create a default rows
        long mContentId[] = {115030001, 114090003, 114090005, 115010001, 115020001};
        for (int i = 0; i < mContentId.length; i++) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_ID, mContentId[i]);
            values.put(COLUMN_NAME_TYPE, 1);
            values.put(COLUMN_NAME_VERSION, -1);
            values.put(COLUMN_NAME_SHOWINDEX, -1);
            values.put(COLUMN_NAME_NEWICON, false);
            values.put(COLUMN_NAME_CONTENTID, -1);
            values.put(COLUMN_NAME_ADDDATE, 0);
            values.put(COLUMN_NAME_PRELOAD, true);
            db.insert(TB_CONTENTBOX, null, values);
        }

        // Slide rows come from InsertSlideItem so the same list also serves the version 1 upgrade.
        InsertSlideItem(db);

        // Type 3 rows differ from the other seeds only in adddate, which takes the current time
        // instead of 0.
        long mFontId[] = {215070001, 215070002, 215070003, 215070004};
        for (int i = 0; i < mFontId.length; i++) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_ID, mFontId[i]);
            values.put(COLUMN_NAME_TYPE, 3);
            values.put(COLUMN_NAME_VERSION, -1);
            values.put(COLUMN_NAME_SHOWINDEX, -1);
            values.put(COLUMN_NAME_NEWICON, false);
            values.put(COLUMN_NAME_CONTENTID, -1);
            values.put(COLUMN_NAME_ADDDATE, System.currentTimeMillis());
            values.put(COLUMN_NAME_PRELOAD, true);
            db.insert(TB_CONTENTBOX, null, values);
        }
        // Both imports do nothing unless the matching 01 folder and its describe.json exist on
        // external storage.
        InsertDraftInfo(db);
        InsertRecommendInfo(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //check if need update database
        //oldVersion < newVersion
        if (oldVersion < newVersion){
            Log.e("ContentDB", "Should update the database, oldVersion:" + oldVersion + ", newVersion:" + newVersion);
            // Cases have no break until step 3, so oldVersion 1 runs steps 1, 2 and 3, oldVersion
            // 2 runs 2 and 3, and oldVersion 3 runs only 3. Any other oldVersion reaches default
            // and changes nothing.
            switch (oldVersion) {
                case 1:
                    // Declared in the first case so the later cases, reached by fall-through or by
                    // a direct jump, can assign and reuse it.
                    ContentValues values;

                    // contentbox already exists here, so any slide id already present makes insert
                    // return -1 for that row while the others are still added.
                    InsertSlideItem(db);
                    // mydraft must exist before InsertDraftInfo writes to it and before step 2
                    // queries it.
                    db.execSQL(CREATE_TB_MYDRAFT);
                    InsertDraftInfo(db);
                    // Brings a version 1 contentbox up to the column set that CREATE_TB_CONTENTBOX
                    // gives new databases.
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_INCENTIVE + " INTEGER");
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_EXPIREDATE + " LONG");
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_COMMON1 + " INTEGER");
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_COMMON2 + " INTEGER");
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_COMMON3 + " INTEGER");
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_COMMON4 + " INTEGER");
                    db.execSQL("ALTER TABLE " + TB_CONTENTBOX + " ADD " + COLUMN_NAME_COMMON5 + " INTEGER");
                case 2:
                    //create myRecommend table
                    Log.i("ContentDB", "Update db! ");
                    // Created with the full current column set, so step 3 later finds title,
                    // description and videouri already present.
                    db.execSQL(CREATE_TB_MYRECOMMEND);
                    //move data from mydraft table to myrecommend table
                    //read MiniMovie type data from mydraft table
                    Cursor mCursor = null;
                    // Selects drafts of type 1001 or 1002. The file copy and the insert below use
                    // only the row at moveToFirst, while the delete removes every mydraft row with
                    // that row's type.
                    String mSQLstr = "SELECT * FROM " + TB_MYDRAFT + " WHERE " +
                            COLUMN_NAME_TYPE2 + " = " + 1001 +
                            " OR " +
                            COLUMN_NAME_TYPE2 + " = " + 1002;
                    mCursor = db.rawQuery(mSQLstr, null);

                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        Log.e("ContentDB", "Have instant miniMovie");
                        // Lines are joined without separators. JSON strings cannot hold raw line
                        // breaks, so the joined text parses the same. If the read or the write
                        // fails, the catch at the end handles it and the old file is kept.
                        String content = "";
                        // copy folder from Project to Recommend
                        try {
                            // Without an external files dir nothing is copied, inserted or deleted
                            // in this step.
                            if (mContext.getExternalFilesDir(null) != null) {
                                // Column 0 is the draft id, so id 5 gives <external files
                                // dir>/Project/5/describe.json.
                                String oldFilePath = mContext.getExternalFilesDir(null).toString() + "/Project/" + mCursor.getString(0) + "/describe.json";
                                Log.i("ContentDB", "oldFilePath: " + oldFilePath);
                                File oldFile= new File(oldFilePath);
                                try {
                                    Log.d("ContentDB", "start to read");
                                    FileReader fr = new FileReader(oldFilePath);
                                    BufferedReader sBufferedReader = new BufferedReader(fr);

                                    String str = sBufferedReader.readLine();

                                    while (str != null) {
                                        content += str;
                                        str = sBufferedReader.readLine();
                                    }
                                    sBufferedReader.close();

                                } catch (Exception e) {
                                    Log.d("ContentDB", "Read: Exception");
                                    e.printStackTrace();
                                    // Rethrown so the outer catch deletes the draft rows without
                                    // writing a Recommend file or a myrecommend row.
                                    throw e;
                                }

                                Log.d("ContentDB", "start to write");
                                // The destination folder is Recommend/1 whatever the draft id or
                                // the myrecommend id assigned below.
                                File newFilePathCheck = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/1");
                                File newFilePath = new File(newFilePathCheck, "describe.json");
                                Log.i("ContentDB", "newFilePath: " + newFilePath.toString());
                                newFilePathCheck.mkdirs();
                                try {
                                    // FileWriter is opened in append mode, so an existing
                                    // Recommend/1/describe.json gets this content added at its end
                                    // rather than replaced.
                                    FileWriter fw = new FileWriter(newFilePath, true);
                                    BufferedWriter bw = new BufferedWriter(fw);
                                    bw.write(content);
                                    bw.close();
                                } catch (IOException e) {
                                    Log.d("ContentDB", "Write: IOException");
                                    e.printStackTrace();
                                    throw e;
                                }

                                Log.e("ContentDB", "delete old file");
                                // The old file is removed only after the write returned; a failed
                                // read or write jumps to the outer catch before this line.
                                oldFile.delete();

                                //insert data to myRecommend table
                                values = new ContentValues();
                                // Cursor columns are read by position in mydraft's declared order:
                                // id, type, lmdfytime, selectid, checksum. The id is left out so
                                // myrecommend assigns its own.
                                values.put(COLUMN_NAME_TYPE2, mCursor.getString(1));
                                values.put(COLUMN_NAME_LASTMDFY2, mCursor.getString(2));
                                values.put(COLUMN_NAME_SELECTID, mCursor.getString(3));
                                values.put(COLUMN_NAME_CHECKSUM, mCursor.getString(4));
                                Log.e("ContentDB", "ID: " + mCursor.getString(0));
                                Log.i("ContentDB", "COLUMN_NAME_TYPE: " + values.get(COLUMN_NAME_TYPE2));
                                Log.i("ContentDB", "COLUMN_NAME_LASTMDFY: " + values.get(COLUMN_NAME_LASTMDFY2));
                                Log.i("ContentDB", "COLUMN_NAME_SELECTID: " + values.get(COLUMN_NAME_SELECTID));
                                Log.i("ContentDB", "COLUMN_NAME_CHECKSUM: " + values.get(COLUMN_NAME_CHECKSUM));
                                db.insert(TB_MYRECOMMEND, null, values);
                                //delete data from mydraft table
                                db.delete(TB_MYDRAFT, COLUMN_NAME_TYPE2 + " = " + mCursor.getString(1), null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The outer handler still deletes the draft rows of that type, so
                            // after a failed copy those drafts are gone from mydraft and never
                            // reach myrecommend.
                            db.delete(TB_MYDRAFT, COLUMN_NAME_TYPE2 + " = " + mCursor.getString(1), null);
                        }
                    } else {
                        Log.e("ContentDB", "No instant miniMovie");
                    }
                    // Closed before step 3 reassigns mCursor to a new query.
                    mCursor.close();
                // ALTER TABLE ADD COLUMN fails for a name the table already has, and a table made
                // in step 2 already has all three columns, so each is added only when
                // checkColumnExist reports it missing.
                case 3:
                    //upgrade myRecommend db version
                    if (!checkColumnExist(db, TB_MYRECOMMEND, "title")) {
                        db.execSQL("ALTER TABLE " + TB_MYRECOMMEND + " ADD COLUMN title TEXT");
                    }
                    if (!checkColumnExist(db, TB_MYRECOMMEND, "description")) {
                        db.execSQL("ALTER TABLE " + TB_MYRECOMMEND + " ADD COLUMN description TEXT");
                    }
                    if (!checkColumnExist(db, TB_MYRECOMMEND, "videouri")) {
                        db.execSQL("ALTER TABLE " + TB_MYRECOMMEND + " ADD COLUMN videouri TEXT");
                    }

                    //read older data from mydraft table
                    mSQLstr = "SELECT * FROM " + TB_MYDRAFT + " WHERE " +
                            COLUMN_NAME_TYPE2 + " = " + 1 +
                            " OR " +
                            COLUMN_NAME_TYPE2 + " = " + 13;
                    // Type 1 and 13 drafts are moved here, each into its own myrecommend row whose
                    // new id names its Recommend folder.
                    mCursor = db.rawQuery(mSQLstr, null);

                    //if myDraft database is not null then copy folder from Project to Recommend
                    if (mCursor.getCount()>0 && storageStateCheck()) {
                        // Starting before the first row, moveToNext visits each matching row once
                        // and returns false after the last.
                        while (mCursor.moveToNext()) {
                            Log.d("ContentDB", "There is draft content in database");
                            String content = "";
                            String oldFilePath = mContext.getExternalFilesDir(null).toString() + "/Project/" + mCursor.getString(0) + "/describe.json";
                            values = new ContentValues();
                            File oldfile = new File(oldFilePath);
                            Log.d("ContentDB", "oldFilePath: " + oldFilePath);
                            //get old data and into myRecommend
                            values.put(COLUMN_NAME_TYPE2, mCursor.getString(1));
                            values.put(COLUMN_NAME_LASTMDFY2, mCursor.getString(2));
                            values.put(COLUMN_NAME_SELECTID, mCursor.getString(3));
                            values.put(COLUMN_NAME_CHECKSUM, mCursor.getString(4));
                            // The row is inserted before the file is handled, so it stays even
                            // when the read fails or the copy is skipped. The returned rowid names
                            // the folder, e.g. 3 gives Recommend/3/describe.json.
                            long id = db.insert(TB_MYRECOMMEND, null, values);

                            //read old draft json to string
                            try {
                                FileReader fr = new FileReader(oldFilePath);
                                BufferedReader sBufferedReader = new BufferedReader(fr);
                                String str = sBufferedReader.readLine();
                                while (str != null) {
                                    content += str;
                                    str = sBufferedReader.readLine();
                                }
                                sBufferedReader.close();

                                //set new file path (reference to new id from database) to copy file from old path to new path
                                File newFilePathCheck = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/" + id);
                                File newfile = new File(newFilePathCheck, "describe.json");
                                Log.d("ContentDB", "newFilePath: " + newfile.toString());

                                //copy only when the new directory was created here
                                if (!newFilePathCheck.mkdirs()) {
                                    // mkdirs returns false when the folder already exists or
                                    // cannot be made. In either case this row's file is not copied
                                    // and the old describe.json is left in place.
                                    continue;
                                }

                                //Write string data from older describe json into new describe json file
                                FileWriter fw = new FileWriter(newfile, true);
                                BufferedWriter bw = new BufferedWriter(fw);
                                bw.write(content);
                                bw.close();
                                // Deleting the source only after the writer closes keeps the
                                // original if writing throws.
                                oldfile.delete();

                            } catch (FileNotFoundException e) {
                                // A missing source file is logged and the loop goes on with the
                                // next row; that row's myrecommend entry is already inserted.
                                Log.e("ContentDB", "FileNotFoundException: ", e);
                            } catch (IOException e) {
                                Log.e("ContentDB", "IOException: ", e);
                            }
                        }
                        //delete previous table MyDraft after move its data into MyRecommend
                        db.execSQL("DROP TABLE IF EXISTS " + TB_MYDRAFT);
                    } else {
                        // Reached when no draft matches or storage is unavailable; mydraft is kept
                        // because the DROP above sits inside the other branch.
                        Log.d("ContentDB", "MyDraft database is null.");
                    }
                    mCursor.close();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a LIMIT 0 query, which returns no rows but still carries the column names;
     * getColumnIndex gives -1 for a name not among them. Any exception, such as a missing table,
     * is logged and reported as false.
     */
    private boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        Cursor c = null;
        boolean result = false;
        try {
            c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (c != null) {
                result = c.getColumnIndex(columnName) != -1;
            }
        } catch (Exception e) {
            Log.e("ContentDB", "checkColumnExist..." + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Reads the file as one top-level JSON object and returns its SelectThemeID as a long,
     * skipping every other key with skipValue so nested values do not stop the scan. If the key
     * appears twice the last value wins. Returns -1 when the key is never read, e.g. it is absent
     * or the file cannot be opened; a value read before a later parse error is kept.
     */
    private long getSelectID(File file) {
        long selectID = -1;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            HashMap<String, String> map = new HashMap<String, String>();
            reader.beginObject();
            while (reader.hasNext()) {
                String keyName = reader.nextName();
                if (keyName.equals("SelectThemeID")) {
                    selectID = reader.nextLong();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return selectID;
    }

    /**
     * Adds five slide rows of type 13 with adddate 0 and ispreload true; called from onCreate and
     * from the version 1 upgrade.
     */
    private void InsertSlideItem(SQLiteDatabase db) {
        //SlideId
        long SlideId[] = {615110001, 615110002, 615110003, 615110004, 615110005};
        for (int i = 0; i < SlideId.length; i++) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_ID, SlideId[i]);
            values.put(COLUMN_NAME_TYPE, 13);
            values.put(COLUMN_NAME_VERSION, -1);
            values.put(COLUMN_NAME_SHOWINDEX, -1);
            values.put(COLUMN_NAME_NEWICON, false);
            values.put(COLUMN_NAME_CONTENTID, -1);
            values.put(COLUMN_NAME_ADDDATE, 0);
            values.put(COLUMN_NAME_PRELOAD, true);
            db.insert(TB_CONTENTBOX, null, values);
        }
    }

    /**
     * Imports a draft found in Project/01. It inserts a type 1 mydraft row with the file's
     * modification time, SelectThemeID and checksum, then looks up that row's id and renames
     * Project/01 to Project/<id>.
     */
    private void InsertDraftInfo(SQLiteDatabase db) {
        File newFilePath =null;
        ContentValues values = null;
        String mCheckSum = null;

        if (mContext.getExternalFilesDir(null) != null) {
            File mFolderPath = new File(mContext.getExternalFilesDir(null).toString() + "/Project/" + "01/");
            if (mFolderPath.exists()) {
                newFilePath = new File(mContext.getExternalFilesDir(null).toString() + "/Project/" + "01/describe.json");
                if (newFilePath.exists()) {
                    try {
                        // If the checksum call throws, mCheckSum stays null and the row is stored
                        // with a null checksum.
                        mCheckSum = SHA1.CheckSum(newFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    values = new ContentValues();
                    values.put(COLUMN_NAME_TYPE2, 1);
                    values.put(COLUMN_NAME_LASTMDFY2, newFilePath.lastModified());
                    values.put(COLUMN_NAME_SELECTID, getSelectID(newFilePath));
                    values.put(COLUMN_NAME_CHECKSUM, mCheckSum);
                    db.insert(TB_MYDRAFT, null, values);

                    //update Project Path and folder name
                    String mSQLstr = "SELECT * FROM " + TB_MYDRAFT + " WHERE " +
                            COLUMN_NAME_TYPE2 + " = " + 1 +
                            " AND " +
                            COLUMN_NAME_LASTMDFY2 + " = " + newFilePath.lastModified();

                    // The new row is found again by type 1 and the same modification time; when
                    // several rows match, the loop keeps the last one's id. In an empty table the
                    // first draft gets id 1, so the folder becomes Project/1/.
                    Cursor cursor = db.rawQuery(mSQLstr, null);

                    int mID = -1;
                    while (cursor.moveToNext()) {
                        int id_idx = cursor.getColumnIndex(COLUMN_NAME_ID2);
                        mID = cursor.getInt(id_idx);
                    }
                    cursor.close();

                    // mID stays -1 only when no row matched, and then the folder keeps its 01
                    // name; a failed rename leaves it unchanged and logs nothing.
                    if (mID > -1) {
                        File newFolder = new File(mContext.getExternalFilesDir(null).toString() + "/Project/" + mID + "/");
                        boolean success = mFolderPath.renameTo(newFolder);
                        if (success) {
                            Log.e("ContentDB", "Rename successful");
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as InsertDraftInfo for Recommend/01 and myrecommend. The difference
     * is that the folder is renamed to Project_Recommend/<id> rather than to a folder under
     * Recommend.
     */
    private void InsertRecommendInfo(SQLiteDatabase db) {
        File newFilePath =null;
        ContentValues values = null;
        String mCheckSum = null;

        if (mContext.getExternalFilesDir(null) != null) {
            File mFolderPath = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/" + "01/");
            if (mFolderPath.exists()) {
                newFilePath = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/" + "01/describe.json");
                if (newFilePath.exists()) {
                    try {
                        mCheckSum = SHA1.CheckSum(newFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    values = new ContentValues();
                    values.put(COLUMN_NAME_TYPE3, 1);
                    values.put(COLUMN_NAME_LASTMDFY3, newFilePath.lastModified());
                    values.put(COLUMN_NAME_SELECTID3, getSelectID(newFilePath));
                    values.put(COLUMN_NAME_CHECKSUM3, mCheckSum);
                    db.insert(TB_MYRECOMMEND, null, values);

                    //update Project Path and folder name
                    String mSQLstr = "SELECT * FROM " + TB_MYRECOMMEND + " WHERE " +
                            COLUMN_NAME_TYPE3 + " = " + 1 +
                            " AND " +
                            COLUMN_NAME_LASTMDFY3 + " = " + newFilePath.lastModified();

                    Cursor cursor = db.rawQuery(mSQLstr, null);

                    int mID = -1;
                    while (cursor.moveToNext()) {
                        int id_idx = cursor.getColumnIndex(COLUMN_NAME_ID3);
                        mID = cursor.getInt(id_idx);
                    }
                    cursor.close();

                    if (mID > -1) {
                        File newFolder = new File(mContext.getExternalFilesDir(null).toString() + "/Project_Recommend/" + mID + "/");
                        boolean success = mFolderPath.renameTo(newFolder);
                        if (success) {
                            Log.e("ContentDB", "Rename successful");
                        }
                    }
                }
            }
        }
    }
    /**
     * True only when external storage reports MEDIA_MOUNTED and the app's external files directory
     * resolves; any exception counts as false.
     */
    private boolean storageStateCheck() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mContext.getExternalFilesDir(null) != null) {
                return true;
            } else {
                Log.e("ContentDB", "External Storage get failed, State:" + Environment.getExternalStorageState());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
