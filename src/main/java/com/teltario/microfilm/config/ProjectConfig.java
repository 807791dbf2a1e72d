/*
 * Writes a project's editing state to a JSON draft in the app's external files directory and
 * returns the SHA-1 of that file, and parses a stored project description back into a map from key
 * name to value. getTempDraftSha1 reads positional slots of a SparseArray and live editor state
 * held by the hosting MicroMovieActivity, then streams them out with JsonWriter. ReadProject
 * streams describe.json with JsonReader and picks each value's type from its key. Both methods
 * call StorageStateCheck first and build paths from the inherited mActivity, which the constructor
 * sets. Many keys carry a theme id suffix, so the reader matches them by substring rather than by
 * equality.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.roi.ImageEditorInfo;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.util.SHA1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Adds project draft writing and project reading to Config; all file access goes through the
 * Activity stored in the inherited mActivity field.
 */
public class ProjectConfig extends Config {
    /**
     * Written as "ProjectVersion" at the start of every draft; nothing in this class changes it.
     */
    private long mProjectVersion = 1;
    private boolean mIsFromInstant = false;

    /**
     * Both methods dereference mActivity before doing anything else, so the Activity passed here
     * must not be null.
     */
    public ProjectConfig(Activity appActivity, boolean isFromInstant) {
        mActivity = appActivity;
        mIsFromInstant = isFromInstant;
    }

    /**
     * Returns true only when the external storage state equals MEDIA_MOUNTED and
     * getExternalFilesDir(null) is non-null. Callers build paths from
     * getExternalFilesDir(null).toString(), so without this guard a null directory would throw a
     * NullPointerException.
     */
    public boolean StorageStateCheck() {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)||mActivity.getExternalFilesDir(null) == null){
            Log.e("ProjectConfig", "External Storage get failed, State:" + Environment.getExternalStorageState());
            return false;
        }
        return true;
    }

    /**
     * Returns "" when projectInfo is null, when storage is unavailable, when any exception aborts
     * the write, or when hashing fails; otherwise it returns SHA1.CheckSum of
     * <externalFiles>/.temp/<filename>. Slots read from projectInfo: 0 Long, 1
     * ArrayList<ThemeInfo>, 2 ArrayList<String> image paths, 3 and 4 float[], 5 Boolean, 6
     * ArrayList<Long>, 7 ArrayList<Integer>, 8 Float, 9 Boolean, 13 String. A missing required
     * slot or a value of the wrong type throws inside the write block and ends in "".
     */
    public String getTempDraftSha1(String filename, SparseArray<Object> projectInfo) {
        if (projectInfo == null) {
            return "";
        }
        if (!StorageStateCheck()) {
            return "";
        }

        String sha1 = "";
        int writeResult = 0;
        // The hidden .temp folder is created on demand; the result of mkdirs is not checked, so a
        // failure only shows up later when the stream is opened.
        File dir = new File(mActivity.getExternalFilesDir(null).toString() + "/.temp/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File jsonFile = new File(dir.getAbsolutePath(), filename);
        try {
            // createNewFile returns false when the file already exists, so the old draft is
            // deleted and recreated to start from an empty file. A second failure is only logged,
            // and writing still goes ahead.
            if (!jsonFile.createNewFile()) {
                jsonFile.delete();
                if (!jsonFile.createNewFile()) {
                    Log.e("ProjectConfig", "JSON file create failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileOutputStream fileOutputStream = null;
        JsonWriter jsonWriter = null;
        try {
            // FileOutputStream opened without append mode truncates the file, so the draft always
            // holds only this call's output.
            fileOutputStream = new FileOutputStream(jsonFile);
            jsonWriter = new JsonWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
            jsonWriter.beginObject();
            jsonWriter.name("ProjectVersion").value(mProjectVersion);

            // projectInfo index 0: selected theme id, index 13: selected theme name
            if (projectInfo.get(0) != null) {
                // The slot is cast to Long; any other boxed type throws ClassCastException, which
                // the outer catch turns into an empty result.
                jsonWriter.name("SelectThemeID").value(((Long) projectInfo.get(0)).longValue());
            }
            if (projectInfo.get(13) != null) {
                jsonWriter.name("SelectThemeName").value((String) projectInfo.get(13));
            }

            // SlideSpeed and IsInstagram are written only in MODE_MIX_THEME. In that mode slots 8
            // and 9 must hold a non-null Float and Boolean, because unboxing null would throw and
            // abort the draft.
            if ((mActivity instanceof MicroMovieActivity) && ((MicroMovieActivity) mActivity).getMode() == MicroMovieActivity.MODE_MIX_THEME) {
                jsonWriter.name("SlideSpeed").value(((Float) projectInfo.get(8)).floatValue());
                jsonWriter.name("IsInstagram").value(((Boolean) projectInfo.get(9)).booleanValue());
            }

            // Slot 1 must be non-null. Each theme writes its own keys with its id appended, so
            // theme 42 produces "OrderList_42", "CenterX_42" and so on, and ReadProject later
            // finds them by substring.
            ArrayList<ThemeInfo> mGenreInfos = (ArrayList<ThemeInfo>) projectInfo.get(1);
            // Collects theme ids in list order; they are written once, as "ThemeId", after the
            // loop.
            ArrayList<Long> mIDList = new ArrayList<>();
            for (int i = 0; i < mGenreInfos.size(); i++) {
                long mThemeID = mGenreInfos.get(i).mThemeID;
                mIDList.add(Long.valueOf(mThemeID));
                // The order and image-editor keys are written only when the theme has an order
                // list. This block casts mActivity to MicroMovieActivity without checking; a
                // ClassCastException is not caught by the inner NullPointerException handler and
                // aborts the whole draft.
                if (mGenreInfos.get(i).mOrderList != null) {
                    jsonWriter.name("OrderList_" + mThemeID);
                    writeIntegerArray(jsonWriter,mGenreInfos.get(i).mOrderList);

                    jsonWriter.name("CenterX_" + mThemeID);
                    writeFloatArray(jsonWriter,mGenreInfos.get(i).mOrderCenterX);

                    jsonWriter.name("CenterY_" + mThemeID);
                    writeFloatArray(jsonWriter,mGenreInfos.get(i).mOrderCenterY);

                    jsonWriter.name("NeedReScan_" + mThemeID).value(mGenreInfos.get(i).mNeedReScan);
                    jsonWriter.name("OrderType_" + mThemeID).value(mGenreInfos.get(i).mOrderType);

                    jsonWriter.name("NormalOrderPath_" + mThemeID);
                    // Reads the activity's single mNormalOrderImagePath list, so every theme that
                    // has an order list gets the same paths under its own key.
                    writeStringArrayList(jsonWriter,((MicroMovieActivity) mActivity).mNormalOrderImagePath);

                    // If no ImageEditorInfo exists for this id, the first field access below
                    // throws before any editor key is named. The inner catch logs it and keeps the
                    // theme's other keys.
                    ImageEditorInfo imageEditorInfo = ((MicroMovieActivity) mActivity).mMicroMovieOrder.getImageEditorInfo(mThemeID);
                    try {
                        // Copied element by element into an ArrayList<Integer> for
                        // writeIntegerArrayList; ReadProject rebuilds it as a SparseIntArray keyed
                        // 0..n-1.
                        ArrayList<Integer> mOrderMappingElementList = new ArrayList<>();
                        for (int mIdx = 0; mIdx < imageEditorInfo.mOrderMappingElementList.size(); mIdx++) {
                            mOrderMappingElementList.add(imageEditorInfo.mOrderMappingElementList.get(mIdx));
                        }
                        jsonWriter.name("OrderMappingElementList_" + mThemeID);
                        writeIntegerArrayList(jsonWriter,mOrderMappingElementList);

                        jsonWriter.name("CollageImagePath_" + mThemeID);
                        ArrayList<String> mCollageImagePath = new ArrayList<>();
                        for (int mIdx = 0; mIdx < imageEditorInfo.mCollageImagePath.size(); mIdx++) {
                            // A JSON string array cannot hold a null path here, so each null is
                            // written as the literal "no". ReadProject passes this key to
                            // readStringArrayListIgnoreNo.
                            if(imageEditorInfo.mCollageImagePath.get(mIdx)==null){
                                mCollageImagePath.add("no");
                            }else{
                                mCollageImagePath.add(imageEditorInfo.mCollageImagePath.get(mIdx));
                            }
                        }
                        writeStringArrayList(jsonWriter,mCollageImagePath);

                        jsonWriter.name("AimRatioX_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mAimRatioX);

                        jsonWriter.name("AimRatioY_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mAimRatioY);

                        jsonWriter.name("IsFitBtnSelected_" + mThemeID);
                        writeBooleanArrayList(jsonWriter,imageEditorInfo.mIsFitBtnSelected);

                        jsonWriter.name("ColorButtonIndex_" + mThemeID);
                        writeIntegerArrayList(jsonWriter,imageEditorInfo.mColorButtonIndex);

                        jsonWriter.name("BlurProgress_" + mThemeID);
                        writeIntegerArrayList(jsonWriter,imageEditorInfo.mBlurProgress);

                        jsonWriter.name("IsBlurMode_" + mThemeID);
                        writeBooleanArrayList(jsonWriter,imageEditorInfo.mIsBlurMode);

                        jsonWriter.name("IsStateChanged_" + mThemeID);
                        writeBooleanArrayList(jsonWriter,imageEditorInfo.mIsStateChanged);

                        jsonWriter.name("EffectRatioW_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mEffectRatioW);

                        jsonWriter.name("EffectRatioH_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mEffectRatioH);

                        jsonWriter.name("RelativeImgCenterPosX_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mRelativeImgCenterPosX);

                        jsonWriter.name("RelativeImgCenterPosY_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mRelativeImgCenterPosY);

                        jsonWriter.name("RelativeImgScaleX_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mRelativeImgScaleX);

                        jsonWriter.name("RelativeImgScaleY_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mRelativeImgScaleY);

                        jsonWriter.name("RelativeImgRotateAngle_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mRelativeImgRotateAngle);

                        // Under the Collection.toArray contract, the target array of mSize rows of
                        // 9 floats is reused when the list fits, and the slot just after the last
                        // element is set to null. For example, mSize 3 with 2 stored matrices
                        // gives rows 0 and 1 copied and row 2 null. If the list holds more than
                        // mSize matrices, a new array of the list's length is returned.
                        float[][] mRegionMatrixValues = imageEditorInfo.mRegionMatrixValues
                                .toArray(new float[imageEditorInfo.mSize][9]);

                        jsonWriter.name("RegionMatrixValues_" + mThemeID);
                        writeDoubleFloatArray(jsonWriter,mRegionMatrixValues);

                        jsonWriter.name("InitDoneScaleX_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mInitDoneScaleX);

                        jsonWriter.name("InitDoneScaleY_" + mThemeID);
                        writeFloatArrayList(jsonWriter,imageEditorInfo.mInitDoneScaleY);

                        jsonWriter.name("Color_" + mThemeID);
                        writeIntegerArrayList(jsonWriter,imageEditorInfo.mColor);

                    } catch (NullPointerException e) {
                        Log.w("ProjectConfig", "getTempDraftSha1()...null ImageEditorInfo: " + e);
                    }
                }
                // Music keys have no underscore before the id, e.g. "filename42", and are written
                // only when the user picked music.
                if (mGenreInfos.get(i).mIsUserSelectMusic) {
                    jsonWriter.name("mIsUserSelectMusic" + mThemeID).value(mGenreInfos.get(i).mIsUserSelectMusic);
                    jsonWriter.name("filename" + mThemeID).value(mGenreInfos.get(i).mMusicPath);
                    jsonWriter.name("starttime" + mThemeID).value(mGenreInfos.get(i).mMusicStartTime);
                    jsonWriter.name("endtime" + mThemeID).value(mGenreInfos.get(i).mMusicEndTime);
                }

                for (int j = 0; j < mGenreInfos.get(i).mLiteral.size(); j++) {
                    // The key joins the theme id and the index j as decimal text, so theme 42 with
                    // j = 3 gives "userString423".
                    jsonWriter.name("userString" + String.valueOf(mThemeID + String.valueOf(j)));
                    writeStringArrayList(jsonWriter,mGenreInfos.get(i).mLiteral.get(j));
                }
                SparseArray<SubTitle> mUserSubtitlelist = mGenreInfos.get(i).mUserSubtitle;
                // The count is stored so a reader knows how many indexed subtitle entries follow.
                // Entries are numbered by position j through valueAt, not by the SparseArray's own
                // keys.
                int size = mUserSubtitlelist.size();
                jsonWriter.name("userSubTitleNumber" + mThemeID).value(size);
                for (int j = 0; j < mUserSubtitlelist.size(); j++) {
                    jsonWriter.name("userFontType" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mTypeface);
                    jsonWriter.name("userFontSize" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mFontSize);
                    jsonWriter.name("userStartTime" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mStartTime);
                    jsonWriter.name("userSubTitle" + String.valueOf(mThemeID + String.valueOf(j)));
                    writeStringArrayList(jsonWriter,mUserSubtitlelist.valueAt(j).mString);
                    jsonWriter.name("userColor" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mFontColor);
                    jsonWriter.name("userDuration" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mDuration);
                    jsonWriter.name("userPosX" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mPosX);
                    jsonWriter.name("userPosY" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mPosY);
                    jsonWriter.name("userAngle" + String.valueOf(mThemeID + String.valueOf(j)))
                            .value(mUserSubtitlelist.valueAt(j).mUserSubtitle.mAngle);
                }
                // Written for every theme, whether or not it has an order list or music.
                jsonWriter.name("CreateDate" + mThemeID).value(mGenreInfos.get(i).mCreateDate);
            }

            jsonWriter.name("ThemeId");
            writeLongArrayList(jsonWriter,mIDList);

            // Slot 2 must be non-null. The ROI arrays from slots 3 and 4 are written only when at
            // least one image path exists, so an empty project has no ROI_X or ROI_Y keys.
            ArrayList<String> mImgPath = (ArrayList<String>) projectInfo.get(2);
            jsonWriter.name("FilePath");
            writeStringArrayList(jsonWriter,mImgPath);

            if (mImgPath.size() > 0) {
                jsonWriter.name("ROI_X");
                writeFloatArray(jsonWriter,(float[]) projectInfo.get(3));

                jsonWriter.name("ROI_Y");
                writeFloatArray(jsonWriter,(float[]) projectInfo.get(4));
            }

            // Slots 5, 6 and 7 are required; a null Boolean in slot 5 throws on unboxing and
            // aborts the draft.
            jsonWriter.name("DefaultSort").value(((Boolean) projectInfo.get(5)).booleanValue());
            ArrayList<Long> mixthemeid = (ArrayList<Long>) projectInfo.get(6);
            jsonWriter.name("MIXThemeIdList");
            writeLongArrayList(jsonWriter,mixthemeid);
            ArrayList<Integer> mixBdList = (ArrayList<Integer>) projectInfo.get(7);
            jsonWriter.name("MIXThemeBoundaryList");
            writeIntegerArrayList(jsonWriter,mixBdList);

            jsonWriter.endObject();
            // The writer is closed before hashing so that all buffered JSON reaches the file that
            // SHA1.CheckSum reads.
            jsonWriter.close();
            // Set only after the whole object has been written and closed, so a partly written
            // file is never hashed.
            writeResult = 1;
            mActivity.getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + jsonFile.getAbsolutePath())));

        } catch (Exception e) {
            e.printStackTrace();
            writeResult = 0;
        } finally {
            // Streams are closed here on every path; on success the writer has already been closed
            // once above.
            try {
                if (jsonWriter != null)
                    jsonWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Any hashing failure is only printed, so sha1 stays "" and the caller sees the same
        // result as a write failure.
        if (writeResult != 0) {
            try {
                sha1 = SHA1.CheckSum(jsonFile);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sha1;
    }

    /**
     * Returns null when storage is unavailable, when
     * <externalFiles>/Recommend/<projectName>/describe.json does not exist, or when any parse
     * error occurs. Otherwise each key maps to a value whose Java type depends on the key: Long,
     * Boolean, Integer, Float, int[], float[], ArrayList, SparseIntArray or ArrayList<float[]>.
     */
    public HashMap<String, Object> ReadProject(String projectName) {
        File projectFile = null;
        if (StorageStateCheck()) {
            projectFile = new File(mActivity.getExternalFilesDir(null).toString()
                    + "/" + "Recommend" + "/" + projectName + "/", "describe.json");
        }

        // projectFile stays null when the storage check fails, so one test covers both a missing
        // mount and a missing file.
        if (projectFile == null || !projectFile.exists()) {
            Log.e("ProjectConfig", "File not found!");
            return null;
        }
        JsonReader jsonReader = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(projectFile);
            jsonReader = new JsonReader(new InputStreamReader(fileInputStream, "UTF-8"));
            HashMap<String, Object> projectData = new HashMap<>();
            // Branches are tested in order and most use contains, so order matters. For example,
            // "userSubTitleNumber42" must reach its int branch before the "userSubTitle" branch,
            // which would try to read an array.
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                int i;
                String name = jsonReader.nextName();
                if (name.equals("ProjectVersion")) {
                    projectData.put(name, jsonReader.nextLong());
                } else if (name.equals("CreatedByInstant")) {
                    projectData.put(name, jsonReader.nextBoolean());
                } else if (name.equals("SelectThemeID")) {
                    projectData.put(name, jsonReader.nextLong());
                } else if (name.equals("SelectThemeName")) {
                    projectData.put(name, jsonReader.nextString());
                } else if (name.equals("SlideSpeed")) {
                    // JsonReader has no float reader, so the double is narrowed to float to match
                    // the Float the writer stores.
                    projectData.put(name, (float) jsonReader.nextDouble());
                } else if (name.equals("IsInstagram")) {
                    projectData.put(name, jsonReader.nextBoolean());
                } else if (name.contains("OrderList_")) {
                    ArrayList<Integer> orderList = readIntegerArrayList(jsonReader);
                    // Unboxed into a primitive int[]; a null element would throw on unboxing and
                    // make the whole read return null.
                    int[] intOrderList = new int[orderList.size()];
                    for (i = 0; i < orderList.size(); i++) {
                        intOrderList[i] = orderList.get(i);
                    }
                    projectData.put(name, intOrderList);
                } else if (name.contains("CenterX_")) {
                    ArrayList<Float> centList = readFloatArrayList(jsonReader);
                    float[] centArray = new float[centList.size()];
                    for (i = 0; i < centList.size(); i++) {
                        centArray[i] = centList.get(i);
                    }
                    projectData.put(name, centArray);
                } else if (name.contains("CenterY_")) {
                    ArrayList<Float> centList = readFloatArrayList(jsonReader);
                    float[] centArray = new float[centList.size()];
                    for (i = 0; i < centList.size(); i++) {
                        centArray[i] = centList.get(i);
                    }
                    projectData.put(name, centArray);
                } else if (name.contains("NeedReScan_")) {
                    projectData.put(name, jsonReader.nextBoolean());
                } else if (name.contains("OrderType_")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("NormalOrderPath_")) {
                    projectData.put(name, readStringArrayList(jsonReader));
                } else if (name.contains("mIsUserSelectMusic")) {
                    projectData.put(name, jsonReader.nextBoolean());
                } else if (name.contains("filename")) {
                    projectData.put(name, jsonReader.nextString());
                } else if (name.contains("starttime")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("endtime")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("CreateDate")) {
                    projectData.put(name, jsonReader.nextLong());
                } else if (name.contains("userString")) {
                    projectData.put(name, readStringArrayList(jsonReader));
                } else if (name.contains("userSubTitleNumber")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("userFontType")) {
                    projectData.put(name, jsonReader.nextLong());
                } else if (name.contains("userFontSize")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("userStartTime")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("userSubTitle")) {
                    projectData.put(name, readStringArrayList(jsonReader));
                } else if (name.contains("userColor")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("userDuration")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.contains("userPosX")) {
                    projectData.put(name, (float) jsonReader.nextDouble());
                } else if (name.contains("userPosY")) {
                    projectData.put(name, (float) jsonReader.nextDouble());
                } else if (name.contains("userAngle")) {
                    projectData.put(name, (float) jsonReader.nextDouble());
                } else if (name.equals("ThemeId")) {
                    projectData.put(name, readLongArrayList(jsonReader));
                } else if (name.equals("FilePath")) {
                    projectData.put(name, readStringArrayList(jsonReader));
                } else if (name.equals("ROI_X")) {
                    ArrayList<Float> xList = readFloatArrayList(jsonReader);
                    float[] xArray = new float[xList.size()];
                    for (i = 0; i < xList.size(); i++) {
                        xArray[i] = xList.get(i);
                    }
                    projectData.put(name, xArray);
                } else if (name.equals("ROI_Y")) {
                    ArrayList<Float> yList = readFloatArrayList(jsonReader);
                    float[] yArray = new float[yList.size()];
                    for (i = 0; i < yList.size(); i++) {
                        yArray[i] = yList.get(i);
                    }
                    projectData.put(name, yArray);
                } else if (name.equals("DefaultSort")) {
                    projectData.put(name, jsonReader.nextBoolean());
                } else if (name.equals("EditSlogan")) {
                    projectData.put(name, jsonReader.nextBoolean());
                } else if (name.equals("day")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.equals("month")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.equals("year")) {
                    projectData.put(name, jsonReader.nextInt());
                } else if (name.equals("MIXThemeIdList")) {
                    projectData.put(name, readLongArrayList(jsonReader));
                } else if (name.equals("MIXThemeBoundaryList")) {
                    projectData.put(name, readIntegerArrayList(jsonReader));
                } else if (name.contains("OrderMappingElementList_")) {
                    ArrayList<Integer> orderList = readIntegerArrayList(jsonReader);
                    // The array index becomes the key, so [5, 2] becomes {0: 5, 1: 2}.
                    SparseIntArray mOrderMappingElementList = new SparseIntArray(orderList.size());
                    for (i = 0; i < orderList.size(); i++) {
                        mOrderMappingElementList.put(i, orderList.get(i));
                    }
                    projectData.put(name, mOrderMappingElementList);
                } else if (name.contains("CollageImagePath_")) {
                    // Read with readStringArrayListIgnoreNo because the writer stores null collage
                    // paths as "no".
                    projectData.put(name, readStringArrayListIgnoreNo(jsonReader));
                } else if (name.contains("AimRatioX_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("AimRatioY_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("IsFitBtnSelected_")) {
                    projectData.put(name, readBooleanArrayList(jsonReader));
                } else if (name.contains("ColorButtonIndex_")) {
                    projectData.put(name, readIntegerArrayList(jsonReader));
                } else if (name.contains("BlurProgress_")) {
                    projectData.put(name, readIntegerArrayList(jsonReader));
                } else if (name.contains("IsBlurMode_")) {
                    projectData.put(name, readBooleanArrayList(jsonReader));
                } else if (name.contains("IsStateChanged_")) {
                    projectData.put(name, readBooleanArrayList(jsonReader));
                } else if (name.contains("EffectRatioW_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("EffectRatioH_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("RelativeImgCenterPosX_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("RelativeImgCenterPosY_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("RelativeImgScaleX_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("RelativeImgScaleY_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("RelativeImgRotateAngle_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("RegionMatrixValues_")) {
                    // Rows are wrapped back into an ArrayList<float[]>, the same list-of-rows form
                    // the writer converted with toArray.
                    float[][] mRegionMatrixValues = readDoubleFloatArray(jsonReader);
                    ArrayList<float[]> mRegionMatrixValuesArrayList = new ArrayList<>(mRegionMatrixValues.length);
                    Collections.addAll(mRegionMatrixValuesArrayList, mRegionMatrixValues);
                    projectData.put(name, mRegionMatrixValuesArrayList);
                } else if (name.contains("InitDoneScaleX_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("InitDoneScaleY_")) {
                    projectData.put(name, readFloatArrayList(jsonReader));
                } else if (name.contains("Color_")) {
                    projectData.put(name, readIntegerArrayList(jsonReader));
                } else {
                    // Unknown keys are skipped so that extra fields in the file do not break the
                    // parse.
                    jsonReader.skipValue();
                }
            }
            // The streams are closed before returning only on this success path; failures are
            // handled in the catch below.
            jsonReader.endObject();
            jsonReader.close();
            fileInputStream.close();
            return projectData;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (jsonReader != null)
                    jsonReader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
