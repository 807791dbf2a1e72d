/*
 * Packs a cloud-storage message (a storage, a current path, a file list, a storage list, copy
 * progress counters, paging, flags and a list of unfinished tasks) into an Android Parcel. MsgObj
 * writes all of this as one JSON string. It builds that string with the toJsonObject methods of
 * FileObj, StorageObj and UnFinishTaskObj, and its Parcel constructor parses it back through their
 * JSONObject constructors. The current path's thumbnail bitmap is the only item written outside
 * the JSON, right after the string, and the reader fetches it only when the parsed path says it
 * has one. FileObj, StorageObj, ImageObj and AudioObj also have field-by-field parcel forms that
 * are used when they are parceled on their own. MsgObj's equality and hashing rest on msgId alone.
 */
package com.teltario.service.cloudstorage.common;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is mutable through plain setters and none is checked. writeToParcel skips null
 * objects and arrays, and JSONObject.put drops a key whose value is null, so null strings are
 * simply absent from the JSON form and read back as null.
 */
public class MsgObj implements Parcelable {

    /**
     * Tag for every Log call in this file, the nested classes included. It is public and not
     * final, so assigning it changes the tag for all of them.
     */
    public static String TAG = "MsgObj";
    /**
     * Carried inside the JSON form, so after a parcel trip its account comes back as the String
     * that StorageObj.toJsonObject produced.
     */
    private StorageObj mStorageObj;
    /**
     * The only FileObj here whose thumbnail bitmap crosses MsgObj's parcel, because it is written
     * after the JSON string.
     */
    private FileObj mPath;
    /**
     * Declared Parcelable[] but only ever filled with FileObj elements, by setFileObjFiles and the
     * Parcel constructor. getFileObjFiles and writeToParcel cast each element back to FileObj.
     */
    private Parcelable[] mFiles;
    private int mResultCode;
    /**
     * This field and mCopyTotalSize are set together by setCopyProgress. JSONObject.put rejects
     * NaN and infinite doubles with a JSONException, so both must be finite for writeToParcel to
     * write the keys that follow. A missing key reads back as NaN through optDouble.
     */
    private double mCopySize;
    private double mCopyTotalSize;
    private String mArgument;
    /**
     * An int code, unlike the String mErrMsg of UnFinishTaskObj.
     */
    private int mErrMsg;

    /**
     * Declared Parcelable[] but only holds StorageObj elements, set through setStorageObjs or
     * parsed by the Parcel constructor.
     */
    private Parcelable[] mStorages;

    /**
     * Both constructors start this field and copyStatus at -1. The Parcel constructor overwrites
     * them with optInt, which gives 0 for a missing key, so -1 survives a parcel trip only when -1
     * was the written value or parsing never got this far.
     */
    private int copyType;
    private int copyStatus;
    private String msgId;
    private String taskId;
    private int fileCounter;
    private int currentFile;
    private double currentFileSize;
    private double currentFileProgress;
    private String appName;
    private String groupId;

    /**
     * Travels in the JSON form as 1 or 0, like the other booleans of MsgObj.
     */
    private boolean isShowNotificationBar = false;

    private boolean mRetry = false;

    private int mPageNum;
    private boolean mEndPage;

    private int mNetType;
    private int mThumbnailType;
    private boolean mIsAlreadyExpanded;
    /**
     * Holds UnFinishTaskObj elements only. Each is written through its own toJsonObject inside
     * MsgObj's JSON rather than through its own parcel form.
     */
    private Parcelable[] mUnFinishTasks;
    /**
     * Set only through its setter and never put into the JSON form, so it stays with this instance
     * and does not cross a parcel.
     */
    private String mFileIdWhenUploadedSuccessfully;

    /**
     * Required by the Parcelable contract. createFromParcel goes through the Parcel constructor,
     * so the parcel must hold what MsgObj.writeToParcel wrote.
     */
    public static final Creator<MsgObj> CREATOR = new Creator<MsgObj>() {

        @Override
        public MsgObj[] newArray(int size) {
            return new MsgObj[size];
        }

        @Override
        public MsgObj createFromParcel(Parcel source) {
            return new MsgObj(source);
        }
    };

    static {
        // Logs the API version.
        Log.d("version", "cfs-api-beta23");
    }

    /**
     * Leaves every reference null and every number zero, except copyType and copyStatus, which
     * start at -1.
     */
    public MsgObj() {
        copyType = -1;
        copyStatus = -1;
    }

    /**
     * Chains to the no-argument constructor first so the -1 copy defaults still apply.
     */
    public MsgObj(StorageObj storageObj) {
        this();
        mStorageObj = storageObj;
    }

    /**
     * Reads the layout that writeToParcel produces: one JSON string, then a Bitmap only when the
     * parsed path says it has a thumbnail. Only the JSONObject parse can throw here, because the
     * opt getters never do. So a malformed string leaves every field at its default, and a string
     * that parses fills every field it has.
     */
    public MsgObj(Parcel in) {
        // These -1 defaults repeat the no-argument constructor, since this constructor does not
        // chain to it.
        copyType = -1;
        copyStatus = -1;
        try {
            String s = in.readString();
            // A null string (for example, one written by writeString(null)) leaves the object with
            // its defaults and reads nothing further from the parcel.
            if (s == null) {
                Log.d(TAG, "read pacel is null");
                return;
            }
            JSONObject jsonObjsMsg = new JSONObject(s);
            // optJSONObject gives null when the key is missing or its value is not an object, and
            // then mStorageObj stays null.
            JSONObject jsonObjStorageObj = jsonObjsMsg.optJSONObject("mStorageObj");
            if (jsonObjStorageObj != null)
                mStorageObj = new StorageObj(jsonObjStorageObj);
            // has() is true even when the value is not an object. optJSONObject then returns null,
            // and FileObj's JSON constructor builds a defaults-only object whose thumbnail flag is
            // false, so no bitmap is read.
            if (jsonObjsMsg.has("mPath")) {
                mPath = new FileObj(jsonObjsMsg.optJSONObject("mPath"));
                // The writer's FileObj.toJsonObject recomputed this flag from whether the bitmap
                // was non-null. Both sides must test the same flag, or the parcel read position
                // falls out of step with what was written.
                if (mPath.getHasThumbnail()) {
                    // The thumbnail follows the JSON string in the parcel
                    mPath.mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
                }
            }
            // The files' JSON form has no thumbnail bitmap, image, audio, child or share fields,
            // so these come back null or zero. Their mHasThumbnail flag still comes back as
            // written, even though no bitmap follows for them.
            if (jsonObjsMsg.has("mFiles")) {
                JSONArray jArray = jsonObjsMsg.optJSONArray("mFiles");
                if (jArray != null) {
                    // Sized from the JSON array, so an empty array gives an empty FileObj[] rather
                    // than null.
                    mFiles = new FileObj[jArray.length()];
                    for (int i = 0; i < jArray.length(); i++) {
                        // An element that is not an object gives null here, and that becomes a
                        // defaults-only FileObj, never a null slot.
                        JSONObject jsonObjFile = jArray.optJSONObject(i);
                        mFiles[i] = new FileObj(jsonObjFile);
                    }
                }
            }

            // Missing int keys give 0, missing double keys give NaN, and missing strings give the
            // null fallback. The null fallback matches writeToParcel leaving null strings out.
            mResultCode = jsonObjsMsg.optInt("mResultCode");
            mCopySize = jsonObjsMsg.optDouble("mCopySize");
            mCopyTotalSize = jsonObjsMsg.optDouble("mCopyTotalSize");
            mArgument = jsonObjsMsg.optString("mArgument", null);
            mErrMsg = jsonObjsMsg.optInt("mErrMsg");

            // Each storage is rebuilt from its JSON form, so its account is the toString text
            // written by StorageObj.toJsonObject and not the original object.
            if (jsonObjsMsg.has("mStorages")) {
                JSONArray jArray = jsonObjsMsg.optJSONArray("mStorages");
                if (jArray != null) {
                    // As with mFiles, an empty array yields an empty StorageObj[], and a
                    // non-object element yields a defaults-only StorageObj.
                    mStorages = new StorageObj[jArray.length()];
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObjStorage = jArray.optJSONObject(i);
                        mStorages[i] = new StorageObj(jsonObjStorage);
                    }
                }
            }

            // Overwrites the -1 set above. A JSON form without this key therefore reads as 0.
            copyType = jsonObjsMsg.optInt("copyType");
            copyStatus = jsonObjsMsg.optInt("copyStatus");
            msgId = jsonObjsMsg.optString("msgId", null);
            taskId = jsonObjsMsg.optString("taskId", null);
            fileCounter = jsonObjsMsg.optInt("fileCounter");
            currentFile = jsonObjsMsg.optInt("currentFile");
            currentFileSize = jsonObjsMsg.optDouble("currentFileSize");
            currentFileProgress = jsonObjsMsg.optDouble("currentFileProgress");
            // Booleans travel as ints. Only exactly 1 reads as true, and a missing key reads as
            // false.
            isShowNotificationBar = (jsonObjsMsg.optInt("isShowNotificationBar") == 1);
            appName = jsonObjsMsg.optString("appName", null);
            groupId = jsonObjsMsg.optString("groupId", null);
            mPageNum = jsonObjsMsg.optInt("mPageNum");
            mEndPage = (jsonObjsMsg.optInt("mEndPage") == 1);
            mRetry = (jsonObjsMsg.optInt("mRetry") == 1);
            mNetType = jsonObjsMsg.optInt("mNetType");
            mThumbnailType = jsonObjsMsg.optInt("mThumbnailType");
            mIsAlreadyExpanded = (jsonObjsMsg.optInt("mIsAlreadyExpanded") == 1);
            // Each task is rebuilt through UnFinishTaskObj's JSON constructor. A non-object
            // element gives a task with all fields at their defaults.
            if (jsonObjsMsg.has("mUnFinishTasks")) {
                JSONArray jArray = jsonObjsMsg.optJSONArray("mUnFinishTasks");
                if (jArray != null) {
                    mUnFinishTasks = new UnFinishTaskObj[jArray.length()];
                    for (int i = 0; i < jArray.length(); i++) {
                        mUnFinishTasks[i] = new UnFinishTaskObj(jArray.optJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            // Reached only when the string is not valid JSON. The object then keeps the defaults
            // set before the try, and no bitmap is read.
            e.printStackTrace();
            Log.d(TAG, "Json exception: " + String.valueOf(e.toString()));
        }

    }

    public StorageObj getStorageObj() {
        return mStorageObj;
    }

    public void setStorageObj(StorageObj storageObj) {
        mStorageObj = storageObj;
    }

    /**
     * Returns a new StorageObj[] on each call that holds the same element objects. Changing an
     * element changes this message, but reordering or replacing slots in the returned array does
     * not. The result is null when no list was set or parsed.
     */
    public StorageObj[] getStorageObjs() {
        if (mStorages == null)
            return null;
        StorageObj[] storages = new StorageObj[mStorages.length];
        for (int i = 0; i < mStorages.length; i++)
            storages[i] = (StorageObj) mStorages[i];
        return storages;
    }

    /**
     * Stores the caller's array itself, so later writes into that array show up in this message.
     */
    public void setStorageObjs(StorageObj[] storages) {
        mStorages = storages;
    }

    public FileObj getFileObjPath() {
        return mPath;
    }

    public void setFileObjPath(FileObj path) {
        mPath = path;
    }

    /**
     * Same pattern as getStorageObjs: a new typed array holding the same FileObj instances, or
     * null when no list is present.
     */
    public FileObj[] getFileObjFiles() {
        if (mFiles == null)
            return null;
        FileObj[] files = new FileObj[mFiles.length];
        for (int i = 0; i < mFiles.length; i++)
            files[i] = (FileObj) mFiles[i];
        return files;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setFileObjFiles(FileObj[] files) {
        mFiles = files;
    }

    /**
     * A new typed array over the same task objects, or null when none were set or parsed.
     */
    public UnFinishTaskObj[] getUnFinishTasks() {
        if (mUnFinishTasks == null)
            return null;
        UnFinishTaskObj[] tasks = new UnFinishTaskObj[mUnFinishTasks.length];
        for (int i = 0; i < mUnFinishTasks.length; i++)
            tasks[i] = (UnFinishTaskObj) mUnFinishTasks[i];
        return tasks;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setUnFinishTasks(UnFinishTaskObj[] tasks) {
        mUnFinishTasks = tasks;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public int getErrMsg() {
        return mErrMsg;
    }

    public void setErrMsg(int errMsg) {
        mErrMsg = errMsg;
    }

    public String getArgument() {
        return mArgument;
    }

    public void setArgument(String argument) {
        mArgument = argument;
    }

    public double getCopySize() {
        return mCopySize;
    }

    public double getCopyTotalSize() {
        return mCopyTotalSize;
    }

    /**
     * Sets both values in one call so a reader of the pair sees matching numbers, for example 50
     * of 200.
     */
    public void setCopyProgress(double copySize, double copyTotalSize) {
        mCopySize = copySize;
        mCopyTotalSize = copyTotalSize;
    }

    public int getCopyType() {
        return copyType;
    }

    public void setCopyType(int type) {
        copyType = type;
    }

    public int getCopyStatus() {
        return copyStatus;
    }

    public void setCopyStatus(int status) {
        copyStatus = status;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String id) {
        msgId = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String id) {
        taskId = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String id) {
        groupId = id;
    }

    /**
     * Has no getter, and writeToParcel does not include this value.
     */
    public void setFileIdWhenUploadedSuccessfully(String fileId) {
        mFileIdWhenUploadedSuccessfully = fileId;
    }

    public int getFileCounter() {
        return fileCounter;
    }

    public void setFileCounter(int counter) {
        fileCounter = counter;
    }

    public int getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(int current) {
        currentFile = current;
    }

    public double getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(double size) {
        currentFileSize = size;
    }

    public double getCurrentFileProgress() {
        return currentFileProgress;
    }

    public void setCurrentFileProgress(double progress) {
        currentFileProgress = progress;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String name) {
        appName = name;
    }

    /**
     * Written as 1 or 0 and read back as true only for 1.
     */
    public boolean isShowNotificationBar() {
        return isShowNotificationBar;
    }

    public void setShowNotificationBar(boolean show) {
        isShowNotificationBar = show;
    }

    /**
     * Travels as the key mRetry with 1 or 0.
     */
    public boolean getIsRetry() {
        return mRetry;
    }

    public void setIsRetry(boolean retry) {
        mRetry = retry;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    /**
     * Travels as the key mEndPage with 1 or 0.
     */
    public boolean getEndPage() {
        return mEndPage;
    }

    public void setEndPage(boolean endPage) {
        mEndPage = endPage;
    }

    public int getNetType() {
        return mNetType;
    }

    public void setNetType(int netType) {
        mNetType = netType;
    }

    public int getThumbnailType() {
        return mThumbnailType;
    }

    public void setThumbnailType(int thumbnailType) {
        mThumbnailType = thumbnailType;
    }

    /**
     * Travels as the key mIsAlreadyExpanded with 1 or 0.
     */
    public boolean getIsAlreadyExpanded() {
        return mIsAlreadyExpanded;
    }

    public void setIsAlreadyExpanded(boolean expanded) {
        mIsAlreadyExpanded = expanded;
    }

    /**
     * Returns 0 because no file descriptors are flagged among the contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds one JSONObject from the fields, writes its string, then writes the path thumbnail. A
     * JSONException, such as put rejecting a NaN or infinite double, ends the filling early. The
     * string still gets written, with only the keys put before the failure.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Local to this call. Every key is added in the try below, in an order the reader does not
        // depend on, because the reader looks keys up by name.
        JSONObject jsonObjsMsg = new JSONObject();
        try {
            if (mStorageObj != null)
                jsonObjsMsg.put("mStorageObj", mStorageObj.toJsonObject());
            if (mPath != null)
                jsonObjsMsg.put("mPath", mPath.toJsonObject());
            if (mFiles != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < mFiles.length; i++) {
                    // Each element is cast to FileObj. The nested toJsonObject leaves out the
                    // bitmap, image, audio and child fields, so those are not carried.
                    FileObj file = (FileObj) mFiles[i];
                    array.put(file.toJsonObject());
                }
                jsonObjsMsg.put("mFiles", array);
            }
            jsonObjsMsg.put("mResultCode", mResultCode);
            jsonObjsMsg.put("mCopySize", mCopySize);
            jsonObjsMsg.put("mCopyTotalSize", mCopyTotalSize);
            // A null argument removes the key, and the reader's optString fallback turns the
            // absence back into null.
            jsonObjsMsg.put("mArgument", mArgument);
            jsonObjsMsg.put("mErrMsg", mErrMsg);
            if (mStorages != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < mStorages.length; i++) {
                    // A null element in mStorages would fail here when toJsonObject is called on
                    // it, so every slot must be filled.
                    StorageObj storage = (StorageObj) mStorages[i];
                    array.put(storage.toJsonObject());
                }
                jsonObjsMsg.put("mStorages", array);
            }
            // Written even when still -1, so an unchanged -1 does make the round trip.
            jsonObjsMsg.put("copyType", copyType);
            jsonObjsMsg.put("copyStatus", copyStatus);
            jsonObjsMsg.put("msgId", msgId);
            jsonObjsMsg.put("taskId", taskId);
            jsonObjsMsg.put("fileCounter", fileCounter);
            jsonObjsMsg.put("currentFile", currentFile);
            // Also goes through put's check for finite values.
            jsonObjsMsg.put("currentFileSize", currentFileSize);
            jsonObjsMsg.put("currentFileProgress", currentFileProgress);
            // Each boolean is encoded as 1 or 0, and the reader accepts only 1 as true.
            jsonObjsMsg.put("isShowNotificationBar", isShowNotificationBar ? 1 : 0);
            jsonObjsMsg.put("appName", appName);
            jsonObjsMsg.put("groupId", groupId);
            jsonObjsMsg.put("mPageNum", mPageNum);
            jsonObjsMsg.put("mEndPage", mEndPage ? 1 : 0);
            jsonObjsMsg.put("mRetry", mRetry ? 1 : 0);
            jsonObjsMsg.put("mNetType", mNetType);
            jsonObjsMsg.put("mThumbnailType", mThumbnailType);
            jsonObjsMsg.put("mIsAlreadyExpanded", mIsAlreadyExpanded ? 1 : 0);
            if (mUnFinishTasks != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < mUnFinishTasks.length; i++) {
                    // Tasks are written through their JSON form, matching what the Parcel
                    // constructor reads with UnFinishTaskObj's JSON constructor.
                    array.put(((UnFinishTaskObj) mUnFinishTasks[i]).toJsonObject());
                }
                jsonObjsMsg.put("mUnFinishTasks", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException: " + String.valueOf(e.toString()));
        }


        // Always written, even after a JSONException, so a reader always finds a string first.
        dest.writeString(jsonObjsMsg.toString());

        // The bitmap must follow the string, because the reader decides whether to read it only
        // after parsing the path's flag. This condition mirrors that test.
        if (mPath != null && mPath.getHasThumbnail())
            dest.writeParcelable(mPath.mThumbnail, flags);
    }

    /**
     * Describes one file or folder and has two separate serial forms. writeToParcel and
     * FileObj(Parcel) carry every field in a fixed order. toJsonObject and FileObj(JSONObject)
     * carry only the name, path, directory flag, size, times, permission, ids, URIs, parent
     * details, MIME type, cover id, expiry and thumbnail flag.
     */
    public static class FileObj implements Parcelable {
        private String mFileName;
        private String mFileParentPath;
        private boolean mIsDirectory;
        private double mFileSize;
        private long mLastModified;
        private long mCreateTime;
        private String mFilePermission;
        private boolean mHasChild;
        /**
         * Written only by the parcel form. The JSON form leaves it out.
         */
        private double mAllChildCount;
        /**
         * Typed Parcelable, and getThumbnail casts it to Bitmap. setThumbnail accepts only a
         * Bitmap, and the Parcel constructor reads it with Bitmap's class loader.
         */
        private Parcelable mThumbnail;
        private String mRootShareFilePath;
        private String mFileId;
        private String mParentId;
        /**
         * Can be set from JSON, a parcel or setHasThumbnail, but toJsonObject overwrites it with
         * whether mThumbnail is non-null.
         */
        private boolean mHasThumbnail;
        private String mSourceUri;
        private String mThumbnailUri;
        private ImageObj mImage;
        private AudioObj mAudio;
        private String mParentName;
        private long mParentLastModified;
        private long mParentCreateTime;
        private String mMimeType;
        private String mCoverId;
        private long mUrlExpiresIn;

        /**
         * Builds FileObj through its field-by-field Parcel constructor, not the JSON form that
         * MsgObj uses.
         */
        public static final Creator<FileObj> CREATOR = new Creator<MsgObj.FileObj>() {

            @Override
            public FileObj[] newArray(int size) {
                return new FileObj[size];
            }

            @Override
            public FileObj createFromParcel(Parcel source) {
                return new FileObj(source);
            }
        };

        /**
         * Leaves the create time, all counts, ids, URIs, parent details, thumbnail, image and
         * audio at null or zero.
         */
        public FileObj(String fileName, String fileParentPath, boolean isDirectory, double fileSize,
                long lastModified, String filePermission, boolean hasChild) {
            mFileName = fileName;
            mFileParentPath = fileParentPath;
            mIsDirectory = isDirectory;
            mFileSize = fileSize;
            mLastModified = lastModified;
            mFilePermission = filePermission;
            mHasChild = hasChild;
        }

        /**
         * A copy of the values that the JSON form carries, plus the image and audio parts.
         */
        public static FileObj clone(FileObj fileObj) {
            if (fileObj == null)
                return null;
            // Goes through toJsonObject, which also refreshes the source's thumbnail flag, so the
            // copy's flag matches whether the source has a bitmap. The fields the JSON form leaves
            // out are copied one by one below.
            FileObj copy = new FileObj(fileObj.toJsonObject());
            copy.mHasChild = fileObj.mHasChild;
            copy.mAllChildCount = fileObj.mAllChildCount;
            copy.mRootShareFilePath = fileObj.mRootShareFilePath;
            // The bitmap, image and audio objects are shared with the source, not duplicated, so
            // changing one shows in both.
            copy.mThumbnail = fileObj.mThumbnail;
            copy.mImage = fileObj.mImage;
            copy.mAudio = fileObj.mAudio;
            return copy;
        }

        /**
         * The parent path and the name joined; a "/" goes between them where a parent path that is
         * not empty doesn't end with one (the auto upload gives a local folder's path as File.getParent
         * has it).
         */
        public String getFullPath() {
            // A null parent gives the name alone, a null name gives the parent alone, and both
            // null give null.
            if (mFileParentPath == null)
                return mFileName;
            if (mFileName == null)
                return mFileParentPath;
            // Examples: parent "/docs" and name "a.txt" give "/docs/a.txt"; parent "/" gives
            // "/a.txt"; an empty parent gives "a.txt"; an empty name returns the parent unchanged.
            if (mFileParentPath.length() > 0 && !mFileParentPath.endsWith("/") && mFileName.length() > 0)
                return mFileParentPath + "/" + mFileName;
            return mFileParentPath + mFileName;
        }

        public String getFileName() {
            return mFileName;
        }

        public void setFileName(String fileName) {
            mFileName = fileName;
        }

        public String getFileParentPath() {
            return mFileParentPath;
        }

        public void setFileParentPath(String fileParentPath) {
            mFileParentPath = fileParentPath;
        }

        public boolean getIsDirectory() {
            return mIsDirectory;
        }

        public double getFileSize() {
            return mFileSize;
        }

        public void setFileSize(double fileSize) {
            mFileSize = fileSize;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public void setLastModified(long lastModified) {
            mLastModified = lastModified;
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        public void setCreateTime(long createTime) {
            mCreateTime = createTime;
        }

        public String getFilePermission() {
            return mFilePermission;
        }

        public boolean getHasChild() {
            return mHasChild;
        }

        public void setHasChild(boolean hasChild) {
            mHasChild = hasChild;
        }

        /**
         * Throws ClassCastException if the stored Parcelable is not a Bitmap.
         */
        public Bitmap getThumbnail() {
            return (Bitmap) mThumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            mThumbnail = thumbnail;
        }

        public String getFileId() {
            return mFileId;
        }

        public void setFileId(String fileId) {
            mFileId = fileId;
        }

        public String getParentId() {
            return mParentId;
        }

        public void setParentId(String parentId) {
            mParentId = parentId;
        }

        public String getParentName() {
            return mParentName;
        }

        public void setParentName(String parentName) {
            mParentName = parentName;
        }

        public long getParentLastModified() {
            return mParentLastModified;
        }

        public void setParentLastModified(long parentLastModified) {
            mParentLastModified = parentLastModified;
        }

        public long getParentCreateTime() {
            return mParentCreateTime;
        }

        public void setParentCreateTime(long parentCreateTime) {
            mParentCreateTime = parentCreateTime;
        }

        public String getSourceUri() {
            return mSourceUri;
        }

        public void setSourceUri(String sourceUri) {
            mSourceUri = sourceUri;
        }

        public String getThumbnailUri() {
            return mThumbnailUri;
        }

        public void setThumbnailUri(String thumbnailUri) {
            mThumbnailUri = thumbnailUri;
        }

        public String getMimeType() {
            return mMimeType;
        }

        public void setMimeType(String mimeType) {
            mMimeType = mimeType;
        }

        public String getCoverId() {
            return mCoverId;
        }

        public void setCoverId(String coverId) {
            mCoverId = coverId;
        }

        public long getUrlExpiresIn() {
            return mUrlExpiresIn;
        }

        public void setUrlExpiresIn(long urlExpiresIn) {
            mUrlExpiresIn = urlExpiresIn;
        }

        public ImageObj getImage() {
            return mImage;
        }

        public void setImage(ImageObj image) {
            mImage = image;
        }

        public AudioObj getAudio() {
            return mAudio;
        }

        public void setAudio(AudioObj audio) {
            mAudio = audio;
        }

        /**
         * Reports the last value from toJsonObject, a reader or the setter, which may not match
         * whether a bitmap is present now.
         */
        public boolean getHasThumbnail() {
            return mHasThumbnail;
        }

        /**
         * Overwritten by the next toJsonObject call, so it only matters for objects that are never
         * turned into JSON.
         */
        public void setHasThumbnail(boolean hasThumbnail) {
            mHasThumbnail = hasThumbnail;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here must match FileObj(Parcel) exactly, because a Parcel has no keys. A new
         * field has to go in the same place in both. writeParcelable also records the class of the
         * bitmap, image and audio, and it accepts null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mFileName);
            dest.writeString(mFileParentPath);
            dest.writeInt(mIsDirectory ? 1 : 0);
            dest.writeDouble(mFileSize);
            dest.writeLong(mLastModified);
            dest.writeLong(mCreateTime);
            dest.writeString(mFilePermission);
            dest.writeInt(mHasChild ? 1 : 0);
            dest.writeDouble(mAllChildCount);
            dest.writeParcelable(mThumbnail, flags);
            dest.writeString(mRootShareFilePath);
            dest.writeString(mFileId);
            dest.writeString(mParentId);
            dest.writeInt(mHasThumbnail ? 1 : 0);
            dest.writeString(mSourceUri);
            dest.writeString(mThumbnailUri);
            dest.writeParcelable(mImage, flags);
            dest.writeParcelable(mAudio, flags);
            dest.writeString(mParentName);
            dest.writeLong(mParentLastModified);
            dest.writeLong(mParentCreateTime);
            dest.writeString(mMimeType);
            dest.writeString(mCoverId);
            dest.writeLong(mUrlExpiresIn);
        }

        /**
         * Reads the values in the order writeToParcel wrote them. The class loaders let
         * readParcelable find Bitmap, ImageObj and AudioObj.
         */
        public FileObj(Parcel in) {
            mFileName = in.readString();
            mFileParentPath = in.readString();
            // Only 1 counts as true, matching the 1 or 0 that writeToParcel writes.
            mIsDirectory = (in.readInt() == 1) ? true : false;
            mFileSize = in.readDouble();
            mLastModified = in.readLong();
            mCreateTime = in.readLong();
            mFilePermission = in.readString();
            mHasChild = (in.readInt() == 1) ? true : false;
            mAllChildCount = in.readDouble();
            // The bitmap is read in place in the sequence, so a null written here still takes up
            // its slot.
            mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            mRootShareFilePath = in.readString();
            mFileId = in.readString();
            mParentId = in.readString();
            mHasThumbnail = (in.readInt() == 1) ? true : false;
            mSourceUri = in.readString();
            mThumbnailUri = in.readString();
            mImage = in.readParcelable(ImageObj.class.getClassLoader());
            mAudio = in.readParcelable(AudioObj.class.getClassLoader());
            mParentName = in.readString();
            mParentLastModified = in.readLong();
            mParentCreateTime = in.readLong();
            mMimeType = in.readString();
            mCoverId = in.readString();
            mUrlExpiresIn = in.readLong();
        }

        /**
         * Builds the keyed form used inside MsgObj's JSON, with null strings left out because put
         * removes a key given null. It also sets mHasThumbnail as a side effect, and
         * MsgObj.writeToParcel and clone depend on that. A JSONException, for example from a
         * non-finite mFileSize, is logged and the partly filled object is returned.
         */
        public JSONObject toJsonObject() {
            JSONObject jsonObjFileObject = new JSONObject();
            try {
                jsonObjFileObject.put("mFileName", mFileName);
                jsonObjFileObject.put("mFileParentPath", mFileParentPath);
                jsonObjFileObject.put("mIsDirectory", mIsDirectory ? 1 : 0);
                // Must be finite, or put throws and the keys below, the thumbnail flag included,
                // are not written.
                jsonObjFileObject.put("mFileSize", mFileSize);
                jsonObjFileObject.put("mLastModified", mLastModified);
                jsonObjFileObject.put("mCreateTime", mCreateTime);
                jsonObjFileObject.put("mFilePermission", mFilePermission);
                jsonObjFileObject.put("mFileId", mFileId);
                jsonObjFileObject.put("mParentId", mParentId);
                jsonObjFileObject.put("mSourceUri", mSourceUri);
                jsonObjFileObject.put("mThumbnailUri", mThumbnailUri);
                jsonObjFileObject.put("mParentName", mParentName);
                jsonObjFileObject.put("mParentLastModified", mParentLastModified);
                jsonObjFileObject.put("mParentCreateTime", mParentCreateTime);
                jsonObjFileObject.put("mMimeType", mMimeType);
                jsonObjFileObject.put("mCoverId", mCoverId);
                jsonObjFileObject.put("mUrlExpiresIn", mUrlExpiresIn);
                // Recomputed here instead of trusting setHasThumbnail, so for MsgObj's path the
                // flag matches whether its writer appends a bitmap.
                if (mThumbnail != null)
                    mHasThumbnail = true;
                else
                    mHasThumbnail = false;
                jsonObjFileObject.put("mHasThumbnail", mHasThumbnail ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "Json exception: " + String.valueOf(e.toString()));
            }
            return jsonObjFileObject;
        }

        /**
         * Null input is logged and leaves every field at its default. Missing keys give null
         * strings, 0 for ints and longs, NaN for mFileSize and false for flags. The fields the
         * JSON form does not carry stay null or zero.
         */
        public FileObj(JSONObject jsonObjFileObject) {
            if (jsonObjFileObject == null) {
                Log.d(TAG, "fileJsonObject is null");
                return;
            }
            mFileName = jsonObjFileObject.optString("mFileName", null);
            mFileParentPath = jsonObjFileObject.optString("mFileParentPath", null);
            // Only 1 counts as true, and a missing key reads as false.
            mIsDirectory = (jsonObjFileObject.optInt("mIsDirectory") == 1) ? true : false;
            // optDouble returns NaN for a missing key, so a FileObj read from JSON without a size
            // cannot be written back to JSON until its size is set.
            mFileSize = jsonObjFileObject.optDouble("mFileSize");
            mLastModified = jsonObjFileObject.optLong("mLastModified");
            mCreateTime = jsonObjFileObject.optLong("mCreateTime");
            mFilePermission = jsonObjFileObject.optString("mFilePermission", null);
            mFileId = jsonObjFileObject.optString("mFileId", null);
            mParentId = jsonObjFileObject.optString("mParentId", null);
            mHasThumbnail = (jsonObjFileObject.optInt("mHasThumbnail") == 1) ? true : false;
            mSourceUri = jsonObjFileObject.optString("mSourceUri", null);
            mThumbnailUri = jsonObjFileObject.optString("mThumbnailUri", null);
            mParentName = jsonObjFileObject.optString("mParentName", null);
            mParentLastModified = jsonObjFileObject.optLong("mParentLastModified");
            mParentCreateTime = jsonObjFileObject.optLong("mParentCreateTime");
            mMimeType = jsonObjFileObject.optString("mMimeType", null);
            mCoverId = jsonObjFileObject.optString("mCoverId", null);
            mUrlExpiresIn = jsonObjFileObject.optLong("mUrlExpiresIn");
        }

    }

    /**
     * Describes one storage and its account. Like FileObj, it has a full-field parcel form and a
     * keyed JSON form used inside MsgObj. The JSON form stores the account as its toString text.
     */
    public static class StorageObj implements Parcelable {
        private int mType;
        private String mStorageName;
        private String mStorageAddress;
        private int mState;
        /**
         * Starts at -1 only in objects built by the type-taking constructors. Both readers
         * overwrite it with the written value, and the JSON reader gives 0 when the key is
         * missing. mQuotaUsed behaves the same way.
         */
        private long mQuota = -1;
        private long mQuotaUsed = -1;
        /**
         * Any object. The parcel form passes it to writeValue, which handles only the value types
         * Parcel supports and throws for others. After a trip through the JSON form it is a
         * String.
         */
        private Object mAccount;
        /**
         * Has no accessor. It is filled only by the two readers and passed on only by the two
         * writers.
         */
        private String passWD;
        private String userId;
        private int connectedCount;
        private int maxConnection;
        private String mDeviceId;
        /**
         * Starts at -1 only in objects built by the constructors. The JSON reader gives 0 when the
         * key is missing.
         */
        private int mToOtherType = -1;
        private String mToStorageName;
        private String mToDeviceId;

        private boolean mIsTokenInvalidate;

        /**
         * Uses the field-by-field Parcel constructor. MsgObj embeds storages through the JSON form
         * instead.
         */
        public static final Creator<StorageObj> CREATOR = new Creator<MsgObj.StorageObj>() {

            @Override
            public StorageObj[] newArray(int size) {
                return new StorageObj[size];
            }

            @Override
            public StorageObj createFromParcel(Parcel source) {
                return new StorageObj(source);
            }
        };

        /**
         * Leaves the address, ids, counts and target fields null or zero, while both quota fields
         * and mToOtherType keep their -1 defaults.
         */
        public StorageObj(int type, String storageName, Object account) {
            mType = type;
            mStorageName = storageName;
            mAccount = account;
        }

        /**
         * Chains to the three-argument constructor, then adds the device id.
         */
        public StorageObj(int type, String storageName, Object account, String deviceId) {
            this(type, storageName, account);
            mDeviceId = deviceId;
        }

        public int getStorageType() {
            return mType;
        }

        public void setStorageType(int type) {
            mType = type;
        }

        public String getStorageName() {
            return mStorageName;
        }

        public void setStorageName(String storageName) {
            mStorageName = storageName;
        }

        public String getStorageAddress() {
            return mStorageAddress;
        }

        public Object getAccount() {
            return mAccount;
        }

        public void setAccount(Object account) {
            mAccount = account;
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            mState = state;
        }

        public long getStorageQuota() {
            return mQuota;
        }

        public void setStorageQuota(long quota) {
            mQuota = quota;
        }

        public long getStorageQuotaUsed() {
            return mQuotaUsed;
        }

        public void setStorageQuotaUsed(long quotaUsed) {
            mQuotaUsed = quotaUsed;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String id) {
            userId = id;
        }

        public int getConnectedCount() {
            return connectedCount;
        }

        public void setConnectedCount(int count) {
            connectedCount = count;
        }

        public int getMaxConnection() {
            return maxConnection;
        }

        public void setMaxConnection(int max) {
            maxConnection = max;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public void setDeviceId(String deviceId) {
            mDeviceId = deviceId;
        }

        public int getToOtherType() {
            return mToOtherType;
        }

        public String getToStorageName() {
            return mToStorageName;
        }

        public String getToDeviceId() {
            return mToDeviceId;
        }

        public boolean getIsTokenInvalidate() {
            return mIsTokenInvalidate;
        }

        public void setIsTokenInvalidate(boolean invalidate) {
            mIsTokenInvalidate = invalidate;
        }

        /**
         * Reads in the exact order writeToParcel writes. A new field has to be added in the same
         * place in both.
         */
        public StorageObj(Parcel in) {
            mType = in.readInt();
            mStorageName = in.readString();
            mStorageAddress = in.readString();
            mState = in.readInt();
            mQuota = in.readLong();
            mQuotaUsed = in.readLong();
            // Pairs with writeValue, which writes a type tag before the value so that readValue
            // can rebuild it.
            mAccount = in.readValue(Object.class.getClassLoader());
            passWD = in.readString();
            userId = in.readString();
            connectedCount = in.readInt();
            maxConnection = in.readInt();
            mDeviceId = in.readString();
            mToOtherType = in.readInt();
            mToStorageName = in.readString();
            mToDeviceId = in.readString();
            // Only 1 counts as true.
            mIsTokenInvalidate = (in.readInt() == 1) ? true : false;
        }

        /**
         * Null input is logged and leaves all defaults in place, including the -1 quotas and
         * target type, because the early return skips the lines that would overwrite them.
         */
        public StorageObj(JSONObject jsonObjStorageObject) {
            if (jsonObjStorageObject == null) {
                Log.d(TAG, "storageJsonObject is null");
                return;
            }
            mType = jsonObjStorageObject.optInt("mType");
            mStorageName = jsonObjStorageObject.optString("mStorageName", null);
            mStorageAddress = jsonObjStorageObject.optString("mStorageAddress", null);
            mState = jsonObjStorageObject.optInt("mState");
            // optLong gives 0, not -1, for a missing key. A stored -1 does round-trip, though,
            // because toJsonObject always writes it.
            mQuota = jsonObjStorageObject.optLong("mQuota");
            mQuotaUsed = jsonObjStorageObject.optLong("mQuotaUsed");
            // Always a String or null after this, whatever type the account had when it was
            // written.
            mAccount = jsonObjStorageObject.optString("mAccount", null);
            passWD = jsonObjStorageObject.optString("passWD", null);
            userId = jsonObjStorageObject.optString("userId", null);
            connectedCount = jsonObjStorageObject.optInt("connectedCount");
            maxConnection = jsonObjStorageObject.optInt("maxConnection");
            mDeviceId = jsonObjStorageObject.optString("mDeviceId", null);
            mToOtherType = jsonObjStorageObject.optInt("mToOtherType");
            mToStorageName = jsonObjStorageObject.optString("mToStorageName", null);
            mToDeviceId = jsonObjStorageObject.optString("mToDeviceId", null);
            // Only 1 counts as true.
            mIsTokenInvalidate = (jsonObjStorageObject.optInt("mIsTokenInvalidate") == 1) ? true : false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mType);
            dest.writeString(mStorageName);
            dest.writeString(mStorageAddress);
            dest.writeInt(mState);
            dest.writeLong(mQuota);
            dest.writeLong(mQuotaUsed);
            // Throws if mAccount is a type that Parcel.writeValue cannot handle.
            dest.writeValue(mAccount);
            dest.writeString(passWD);
            dest.writeString(userId);
            dest.writeInt(connectedCount);
            dest.writeInt(maxConnection);
            dest.writeString(mDeviceId);
            dest.writeInt(mToOtherType);
            dest.writeString(mToStorageName);
            dest.writeString(mToDeviceId);
            dest.writeInt(mIsTokenInvalidate ? 1 : 0);
        }

        /**
         * Builds the keyed form embedded in MsgObj's JSON. Null strings are left out and read back
         * as null by the JSON constructor.
         */
        public JSONObject toJsonObject() {
            JSONObject jsonObjStorage = new JSONObject();
            try {
                jsonObjStorage.put("mType", mType);
                jsonObjStorage.put("mStorageName", mStorageName);
                jsonObjStorage.put("mStorageAddress", mStorageAddress);
                jsonObjStorage.put("mState", mState);
                jsonObjStorage.put("mQuota", mQuota);
                jsonObjStorage.put("mQuotaUsed", mQuotaUsed);
                // Stores the account's toString text, so the JSON form never carries the account
                // object itself.
                jsonObjStorage.put("mAccount", mAccount != null ? mAccount.toString() : null);
                jsonObjStorage.put("passWD", passWD);
                jsonObjStorage.put("userId", userId);
                jsonObjStorage.put("connectedCount", connectedCount);
                jsonObjStorage.put("maxConnection", maxConnection);
                jsonObjStorage.put("mDeviceId", mDeviceId);
                jsonObjStorage.put("mToOtherType", mToOtherType);
                jsonObjStorage.put("mToStorageName", mToStorageName);
                jsonObjStorage.put("mToDeviceId", mToDeviceId);
                jsonObjStorage.put("mIsTokenInvalidate", mIsTokenInvalidate ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "Json exception: " + String.valueOf(e.toString()));
            }
            return jsonObjStorage;
        }
    }

    /**
     * Image details (size, camera, location, orientation) attached to a FileObj. They travel only
     * in FileObj's parcel form, never in its JSON form.
     */
    public static class ImageObj implements Parcelable {
        private int mWidth;
        private int mHeight;
        private String mCameraMake;
        private String mCameraModel;
        private double mLocationLatitude;
        private double mLocationLongitude;
        private double mLocationAltitude;
        private String mOrientation;

        public static final Creator<ImageObj> CREATOR = new Creator<MsgObj.ImageObj>() {

            @Override
            public ImageObj[] newArray(int size) {
                return new ImageObj[size];
            }

            @Override
            public ImageObj createFromParcel(Parcel source) {
                return new ImageObj(source);
            }
        };

        /**
         * All numbers start at zero and all strings at null.
         */
        public ImageObj() {
        }

        /**
         * Sets only the size. The camera, location and orientation stay null or zero until their
         * setters run.
         */
        public ImageObj(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public void setHeight(int height) {
            mHeight = height;
        }

        public String getCameraMake() {
            return mCameraMake;
        }

        public void setCameraMake(String cameraMake) {
            mCameraMake = cameraMake;
        }

        public String getCameraModel() {
            return mCameraModel;
        }

        public void setCameraModel(String cameraModel) {
            mCameraModel = cameraModel;
        }

        public double getLocationLatitude() {
            return mLocationLatitude;
        }

        public void setLocationLatitude(double latitude) {
            mLocationLatitude = latitude;
        }

        public double getLocationLongitude() {
            return mLocationLongitude;
        }

        public void setLocationLongitude(double longitude) {
            mLocationLongitude = longitude;
        }

        public double getLocationAltitude() {
            return mLocationAltitude;
        }

        public void setLocationAltitude(double altitude) {
            mLocationAltitude = altitude;
        }

        public String getOrientation() {
            return mOrientation;
        }

        public void setOrientation(String orientation) {
            mOrientation = orientation;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order must match ImageObj(Parcel).
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mWidth);
            dest.writeInt(mHeight);
            dest.writeString(mCameraMake);
            dest.writeString(mCameraModel);
            dest.writeDouble(mLocationLatitude);
            dest.writeDouble(mLocationLongitude);
            dest.writeDouble(mLocationAltitude);
            dest.writeString(mOrientation);
        }

        /**
         * Reads in the order writeToParcel wrote.
         */
        public ImageObj(Parcel in) {
            mWidth = in.readInt();
            mHeight = in.readInt();
            mCameraMake = in.readString();
            mCameraModel = in.readString();
            mLocationLatitude = in.readDouble();
            mLocationLongitude = in.readDouble();
            mLocationAltitude = in.readDouble();
            mOrientation = in.readString();
        }
    }

    /**
     * Track, album, artist and duration attached to a FileObj. Like ImageObj, they travel only in
     * FileObj's parcel form.
     */
    public static class AudioObj implements Parcelable {
        private String mTrackName;
        private String mAlbum;
        private String mArtist;
        private long mDuration;

        public static final Creator<AudioObj> CREATOR = new Creator<MsgObj.AudioObj>() {

            @Override
            public AudioObj[] newArray(int size) {
                return new AudioObj[size];
            }

            @Override
            public AudioObj createFromParcel(Parcel source) {
                return new AudioObj(source);
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order must match AudioObj(Parcel).
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mTrackName);
            dest.writeString(mAlbum);
            dest.writeString(mArtist);
            dest.writeLong(mDuration);
        }

        /**
         * The only way to set these values, since the class has getters only.
         */
        public AudioObj(String trackName, String album, String artist, long duration) {
            mTrackName = trackName;
            mAlbum = album;
            mArtist = artist;
            mDuration = duration;
        }

        public String getTrackName() {
            return mTrackName;
        }

        public String getAlbum() {
            return mAlbum;
        }

        public String getArtist() {
            return mArtist;
        }

        public long getDuration() {
            return mDuration;
        }

        /**
         * Reads in the order writeToParcel wrote.
         */
        public AudioObj(Parcel in) {
            mTrackName = in.readString();
            mAlbum = in.readString();
            mArtist = in.readString();
            mDuration = in.readLong();
        }
    }

    /**
     * One transfer that has not finished, as the query for unfinished tasks reports it. Travels in
     * MsgObj's JSON form.
     */
    public static class UnFinishTaskObj implements Parcelable {
        private int mStorageType;
        private int mNetType;
        private String mTaskId;
        private String mFileName;
        private String mSrcPath;
        private String mDestPath;
        /**
         * A long, like mSize, and both go into the JSON as longs and come back through optLong.
         */
        private long mProgress;
        private long mSize;
        private int mStatus;
        /**
         * A numeric code stored alongside the text in mErrMsg. Both are written to and read from
         * the JSON form.
         */
        private int mErrCode;
        private String mErrMsg;
        private int mTaskType;
        private String mMsgId;
        private String mAppName;

        /**
         * Unlike the other nested types, its parcel form is a single JSON string read back through
         * the JSON constructor.
         */
        public static final Creator<UnFinishTaskObj> CREATOR = new Creator<MsgObj.UnFinishTaskObj>() {

            @Override
            public UnFinishTaskObj[] newArray(int size) {
                return new UnFinishTaskObj[size];
            }

            @Override
            public UnFinishTaskObj createFromParcel(Parcel source) {
                try {
                    return new UnFinishTaskObj(new JSONObject(source.readString()));
                } catch (JSONException e) {
                    // A string that fails to parse gives an empty task with all defaults instead
                    // of an exception.
                    return new UnFinishTaskObj();
                }
            }
        };

        /**
         * Leaves all ints and longs at 0 and all strings null.
         */
        public UnFinishTaskObj() {
        }

        /**
         * Null input leaves every field at its default. Missing keys give 0 for numbers and null
         * for strings.
         */
        public UnFinishTaskObj(JSONObject json) {
            if (json == null)
                return;
            mStorageType = json.optInt("mStorageType");
            mNetType = json.optInt("mNetType");
            mTaskId = json.optString("mTaskId", null);
            mFileName = json.optString("mFileName", null);
            mSrcPath = json.optString("mSrcPath", null);
            mDestPath = json.optString("mDestPath", null);
            mProgress = json.optLong("mProgress");
            mSize = json.optLong("mSize");
            mStatus = json.optInt("mStatus");
            mErrCode = json.optInt("mErrCode");
            mErrMsg = json.optString("mErrMsg", null);
            mTaskType = json.optInt("mTaskType");
            mMsgId = json.optString("mMsgId", null);
            mAppName = json.optString("mAppName", null);
        }

        /**
         * Every field is written under the same key that the JSON constructor reads, and null
         * strings are left out, so each field makes a round trip.
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("mStorageType", mStorageType);
                json.put("mNetType", mNetType);
                json.put("mTaskId", mTaskId);
                json.put("mFileName", mFileName);
                json.put("mSrcPath", mSrcPath);
                json.put("mDestPath", mDestPath);
                json.put("mProgress", mProgress);
                json.put("mSize", mSize);
                json.put("mStatus", mStatus);
                json.put("mErrCode", mErrCode);
                json.put("mErrMsg", mErrMsg);
                json.put("mTaskType", mTaskType);
                json.put("mMsgId", mMsgId);
                json.put("mAppName", mAppName);
            } catch (JSONException e) {
                Log.d(TAG, "Json exception: " + String.valueOf(e.toString()));
            }
            return json;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the JSON text as one string, which is exactly what CREATOR reads back.
            dest.writeString(toJsonObject().toString());
        }

        public void setStorageType(int storageType) { mStorageType = storageType; }
        public int getStorageType() { return mStorageType; }
        public void setNetType(int netType) { mNetType = netType; }
        public int getNetType() { return mNetType; }
        public void setTaskId(String taskId) { mTaskId = taskId; }
        public String getTaskId() { return mTaskId; }
        public void setFileName(String fileName) { mFileName = fileName; }
        public String getFileName() { return mFileName; }
        public void setSrcPath(String srcPath) { mSrcPath = srcPath; }
        public String getSrcPath() { return mSrcPath; }
        public void setDestPath(String destPath) { mDestPath = destPath; }
        public String getDestPath() { return mDestPath; }
        public void setProgress(long progress) { mProgress = progress; }
        public long getProgress() { return mProgress; }
        public void setSize(long size) { mSize = size; }
        public long getSize() { return mSize; }
        public void setStatus(int status) { mStatus = status; }
        public int getStatus() { return mStatus; }
        public void setErrCode(int errCode) { mErrCode = errCode; }
        public int getErrCode() { return mErrCode; }
        public void setErrMsg(String errMsg) { mErrMsg = errMsg; }
        public String getErrMsg() { return mErrMsg; }
        public void setTaskType(int taskType) { mTaskType = taskType; }
        public int getTaskType() { return mTaskType; }
        public void setMsgId(String msgId) { mMsgId = msgId; }
        public String getMsgId() { return mMsgId; }
        public void setAppName(String appName) { mAppName = appName; }
        public String getAppName() { return mAppName; }
    }

    /**
     * Uses msgId only, to agree with equals. For example, msgId "a" gives 31 * 1 + 97 = 128, and a
     * null msgId gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
        return result;
    }

    /**
     * Compares msgId only. Two messages with the same id are equal whatever their other fields,
     * and two with null ids are equal to each other. The getClass() test, not instanceof, means a
     * subclass instance never equals a MsgObj.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MsgObj other = (MsgObj) obj;
        // A null id equals only another null id.
        if (msgId == null) {
            if (other.msgId != null)
                return false;
        } else if (!msgId.equals(other.msgId))
            return false;
        return true;
    }

}
