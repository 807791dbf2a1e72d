package com.teltario.service.cloudstorage.autoupload;

/**
 * Shared values of the auto upload.
 */
public class ConstantValues {
    public static final boolean DBG = true;

    /** The columns of hc_upload_table, in table order. */
    public static final String[] COLS_HC_UPLOAD = new String[] {
            "_id", "user_id", "device_id", "file_path", "dest_path" };
}
