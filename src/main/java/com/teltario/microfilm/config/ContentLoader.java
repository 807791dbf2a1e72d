/*
 * Turns content records from ContentDB into objects for playback. For a given reference id it
 * queries the contentelement table and maps each row's type to a fixed folder under the app's
 * external files directory. Rows whose file modification time differs from the stored one are
 * dropped. What remains becomes either a Slide with its image, music, blend and language map, or a
 * list of font items. Fonts and borders are also registered with the activity's managers when it
 * is a MicroMovieActivity.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.microfilm.item.BorderItem;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.Slide.Slide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentLoader {
    private final String TAG = "ContentLoader";
    private Activity mActivity;
    private String mStoragePath;
    /**
     * Set to true only when getStoragepath finds a mounted volume and a non-null external files
     * dir; in any other case mStoragePath stays null.
     */
    private boolean mGetStoragePath = false;

    public ContentLoader(Activity activity)
    {
        mActivity = activity;
        getStoragepath();
    }

    private void getStoragepath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String AppPath = null;
            File tempF = mActivity.getExternalFilesDir(null);
            if(tempF != null) {
                AppPath = tempF.getPath();
                if (AppPath != null) {
                    mStoragePath = AppPath;
                    mGetStoragePath = true;
                }
            }
            else {
                Log.e(TAG,"Can't get ExternalFilesDir");
            }
        }
        else {
            Log.e(TAG,"Mount failed");
        }
    }

    public boolean getIsReady() {
        return mGetStoragePath;
    }

    /**
     * Reads a flat JSON object into a key-to-string map. nextString accepts strings and numbers
     * but throws on objects, arrays, booleans and null, and duplicate keys keep the last value.
     * The stream is closed in finally even when parsing throws, and the exception reaches the
     * caller.
     */
    public HashMap<String, String> readMapFile(String path, String fileName) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        File sourceFile = new File(path, fileName);
        FileInputStream fis = new FileInputStream(sourceFile);
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                String value = reader.nextString();
                map.put(key, value);
            }
            reader.endObject();
            reader.close();
        } finally {
            fis.close();
        }
        return map;
    }

    /**
     * Returns null when no type 13 row passes the modification-time check; if several do, the
     * slide read last is returned. Opening the helper with getWritableDatabase may first run
     * ContentDB.onCreate or onUpgrade.
     */
    public Slide LoadSlide(long selectId) {
        SlideConfig slide_cfg = new SlideConfig(mActivity);
        Slide slide = null;

        ContentDB contentDB = new ContentDB(mActivity);
        SQLiteDatabase db = contentDB.getWritableDatabase();
        // The id is written as a quoted literal, so 615110001 becomes refid = '615110001'.
        String SQLstr = "SELECT * FROM " + ContentDB.TB_CONTENTELEMENT + " WHERE " +
                ContentDB.COLUMN_NAME_REFID + " = " + "'" + selectId + "'";

        Cursor cursor = db.rawQuery(SQLstr, null);

        // Starts empty so setMulti receives an empty map when there is no valid dictionary row or
        // its file fails to parse.
        HashMap<String, String> multi_lang = new HashMap<String, String>();

        String path;
        String slideImage = null;
        int type;
        String musicPath = null;
        String musicPatternPath = null;
        String blendPath = null;
        long dlObjId;
        File dlObjFile;
        String dirPath = null;
        int ratio;
        long lastMofify;
        // Keyed by element id, so rows sharing an id, one per ratio, add to a single BorderItem.
        LongSparseArray<BorderItem> borderItems = new LongSparseArray<BorderItem>();

        while (cursor.moveToNext()) {
            int type_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_TYPE);
            type = cursor.getInt(type_idx);
            // Decide in which directory the downloaded object is stored.
            switch (type) {
                case 2:
                    // Image
                    dirPath = mStoragePath + "/Content/070155a2fd405231d1faeaa4afb906e882792d98/";
                    break;
                case 3:
                    // Music
                    dirPath = mStoragePath + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
                    break;
                case 4:
                    // Music pattern
                    dirPath = mStoragePath + "/Content/72ce8812c15c7131a4c12d76e2e8931a5ac0b8cc/";
                    break;
                case 5:
                case 6:
                    dirPath = mStoragePath + "/Content/2e9d0e77aac97284a0e5554199497e43f93426b7/";
                    break;
                case 8:
                    //Border
                    dirPath = mStoragePath + "/Content/5d10d3f42121c3aa0d7923d1f05cccf56ef176e5/";
                    break;
                case 9:
                    //Font
                    dirPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                case 10:
                    //Dictionary
                    dirPath = mStoragePath + "/Content/01ea98a62f2de21f5b3db72ab7ef97798ad63161/";
                    break;
                case 11:
                    //Blend
                    dirPath = mStoragePath + "/Content/be98294b2a60b08b42042843e21c8a1d1b685b62/";
                    break;
                case 12:
                    dirPath = mStoragePath + "/Content/0eb5ed506e4923c28d7f4a8aa69efe99b3ad75d1/";
                    break;
                case 13:
                    //Slide
                    dirPath = mStoragePath + "/Content/76bd5c92727c584ad99c75747f6136d34ad3d1e0/";
                    break;
                default:
                    dirPath = null;
                    break;
            }
            int path_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_PATH);
            path = cursor.getString(path_idx);

            int dlObjId_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_ID);
            dlObjId = cursor.getLong(dlObjId_idx);

            int ratio_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_RATIO);
            ratio = cursor.getInt(ratio_idx);

            int lastMofify_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_LASTMDFY);
            lastMofify = cursor.getLong(lastMofify_idx);
            // With a null dirPath, new File(null, path) resolves path on its own.
            dlObjFile = new File(dirPath, path);

            //check if file can be used (integrity check)
            if (lastMofify != dlObjFile.lastModified()) {
                // File.lastModified returns 0 for a missing file, so a row is kept only when its
                // file exists with exactly the stored time, unless the stored time is itself 0.
                continue;
            }

            switch (type) {
                // A later row of the same type overwrites an earlier one, so for slide, image,
                // music, pattern, dictionary and blend the last valid row wins.
                case 13:
                    // check slide directory content.
                    slide = slide_cfg.ReadSlide(dirPath,path);
                    break;
                case 2:
                    slideImage = dirPath + path;
                    break;
                case 3:
                    musicPath = dirPath + path;
                    break;
                case 4:
                    musicPatternPath = dirPath + path;
                    break;
                case 9:
                    // Fonts go straight into the activity's font manager, and only when it is a
                    // MicroMovieActivity; for other activities font rows have no effect here.
                    if (mActivity instanceof MicroMovieActivity) {
                        FontItem f_item = new FontItem(mActivity,
                                dlObjId, (dirPath + path), false, true);
                        ((MicroMovieActivity) mActivity)
                                .mFontManager.addFont(dlObjId, f_item);
                    }
                    break;
                case 10:
                    try {
                        multi_lang = readMapFile(dirPath, path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    blendPath = dirPath + path;
                    break;
                case 8:
                    if (borderItems.get(dlObjId) != null) {
                        BorderItem pre_borderItem = borderItems.get(dlObjId);
                        pre_borderItem.addItem(ratio, dirPath + path);
                    } else {
                        BorderItem borderItem = new BorderItem(mActivity, dlObjId);
                        borderItem.addItem(ratio, dirPath + path);
                        borderItems.put(dlObjId, borderItem);
                    }
                    break;
            }
        }
        // Extras are attached only after the loop because the slide row may come after them in the
        // cursor; without a slide they are dropped. setBlendPath is never called with null.
        if (slide != null) {
            slide.setSlideImage(slideImage);
            slide.setMulti(multi_lang);
            slide.setMusicPath(musicPath);
            slide.setMusicPatternPath(musicPatternPath);
            if (blendPath != null) {
                slide.setBlendPath(blendPath);
            }
        }

        // Borders are handed over after every row is read, so each BorderItem already holds all
        // its ratios; non-MicroMovieActivity callers get no borders registered.
        for (int i = 0; i < borderItems.size(); i++) {
            if (mActivity instanceof MicroMovieActivity) {
                ((MicroMovieActivity) mActivity).mBorderManager.addBorder(borderItems.keyAt(i), borderItems.valueAt(i));
            }
        }

        cursor.close();
        db.close();
        contentDB.close();

        return slide;
    }

    /**
     * Returns a FontItem for each type 9 element of dlObjId whose file passes the same
     * modification-time check as LoadSlide, and an empty list when none qualifies. Unlike
     * LoadSlide, it registers nothing with a manager and passes false as the last FontItem
     * argument.
     */
    public ArrayList<FontItem> LoadFont(long dlObjId) {
        ContentDB contentDB = new ContentDB(mActivity);
        SQLiteDatabase db = contentDB.getWritableDatabase();

        String SQLstr = "SELECT * FROM " + ContentDB.TB_CONTENTELEMENT + " WHERE " +
                ContentDB.COLUMN_NAME_REFID + " = " + "'" + dlObjId + "'";

        Cursor cursor = db.rawQuery(SQLstr, null);
        ArrayList<FontItem> list = new ArrayList<FontItem>();

        String path;
        int type;
        String dirPath;
        long lastMofify;
        File dlObjFile;
        long itemId;
        while (cursor.moveToNext()) {
            int type_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_TYPE);
            type = cursor.getInt(type_idx);
            // Decide in which directory the downloaded object is stored.
            switch (type) {
                case 9:
                    dirPath = mStoragePath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5/";
                    break;
                default:
                    dirPath = null;
            }

            int path_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_PATH);
            path = cursor.getString(path_idx);

            int id_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_ID);
            itemId = cursor.getLong(id_idx);

            int lastMofify_idx = cursor.getColumnIndex(ContentDB.COLUMN_NAME_LASTMDFY);
            lastMofify = cursor.getLong(lastMofify_idx);
            dlObjFile = new File(dirPath, path);

            //check if file can be used (integrity check)
            if (lastMofify != dlObjFile.lastModified()) {
                continue;
            }

            if(type == 9) {
                FontItem fontItem = new FontItem(mActivity, itemId, (dirPath + path), false, false);
                list.add(fontItem);
            }

        }
        cursor.close();
        db.close();
        contentDB.close();

        return list;
    }
}
