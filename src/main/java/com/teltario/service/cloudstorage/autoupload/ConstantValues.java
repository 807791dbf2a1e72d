package com.teltario.service.cloudstorage.autoupload;

/**
 * Shared values of the auto upload.
 */
public class ConstantValues {
    public static final boolean DBG = true;

    /** The largest file (MB) auto upload takes while the limit is on. */
    public static final long AUTOUPLOAD_LIMITED = 50;

    /** The folder of the app's cache where files shared for upload are copied. */
    public static final String AUTO_UPLOAD_CACHE = "auto_upload_cache";

    /** The error code (as text) of an upload that the server refused for its token. */
    public static final String SERVER_STATUS_AUTH_FAILED = "2";

    /** The folders recently shared to, kept in these preferences. */
    public static final String SHARE_HISTORY_FOLDER_PREFERENCES = "share_history_folder";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT = "share_history_folder_count";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID = "share_history_folder_id_";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME = "share_history_folder_name_";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID = "share_history_device_id_";

    /** The columns of hc_upload_table, in table order. */
    public static final String[] COLS_HC_UPLOAD = new String[] {
            "_id", "user_id", "device_id", "file_path", "dest_path" };
}
