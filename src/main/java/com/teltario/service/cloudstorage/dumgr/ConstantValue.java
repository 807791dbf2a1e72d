/*
 * Holds the column-name arrays for the SQLite tables that DBHelper creates: one for the shared
 * download/upload cache table and, for each of eight cloud services, one for its task table and
 * one for its task group table. Each array lists its columns in the same order as the matching
 * CREATE TABLE statement in DBHelper. As a result, a cursor queried with one of these arrays as
 * its column list returns each column at the index it has in the array.
 */
package com.teltario.service.cloudstorage.dumgr;

/**
 * Only public static final arrays live here. The references are final but the elements can still
 * be assigned, so every caller shares one copy of each list.
 */
public class ConstantValue {

    /**
     * Twelve columns of download_and_upload_cache_table in creation order, so with this array as
     * the column list getString(2) reads file_path and getString(11) reads file_md5. The task
     * arrays follow the same rule; for example, COLS_SKYDIRVE_TASK below has 15 entries, matching
     * skydrive_task_table.
     */
    public static final String[] mCols_Cache = new String[] { "_id", "url_src", "file_path", "file_size",
            "request_counter", "last_modify_date",
            "storage_type", "_index", "success", "file_name", "dest_path","file_md5" };

    //sky drive
    public static final String[] COLS_SKYDIRVE_TASK = new String[]{
        "_id",
        "task_uuid",
        "task_state",
        "task_type",
        "task_directory",
        "task_file_scr_path",
        "task_file_tmp_path",
        "task_file_parent_path",
        "task_file_dst_path",
        "task_file_size",
        "task_file_name",
        "task_file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress"
    };

    /**
     * Every group array in this class holds the same eight columns in the same order. This one
     * matches skydrive_task_group_table, with group_uuid at index 1 and group_account_name at
     * index 7.
     */
    public static final String[] COLS_SKYDIRVE_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //dropbox
    public static final String[] COLS_DROPBOX = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_uploadid",
        "task_offset",
    };

    /**
     * Matches dropbox_task_group_table. COLS_DROPBOX above serves dropbox_resume_table; the comma
     * after "task_offset" adds no element, so it holds 17 columns with task_offset at index 16.
     */
    public static final String[] COLS_DROPBOX_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //aws(asuswebstorage)
    public static final String[] COLS_ASUSWEBSTORAGE_TASK = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "task_directory",
        "task_file_scr_path",
        "task_file_tmp_path",
        "task_file_parent_path",
        "task_file_dst_path",
        "task_file_size",
        "task_file_name",
        "task_file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_attribute",
        "file_check_sum",
        "translation_id"
    };

    /**
     * Matches asuswebstorage_task_group_table. The task array above has 18 columns and ends with
     * task_attribute, file_check_sum and translation_id at indices 15 to 17.
     */
    public static final String[] COLS_ASUSWEBSTORAGE_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //google drive
    public static final String[] COLS_GOOGLEDRIVE = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url"
    };

    /**
     * Matches google_task_group_table, whose name drops the "drive" that googledrive_resume_table
     * keeps. COLS_GOOGLEDRIVE above has 16 columns, with task_upload_url last at index 15.
     */
    public static final String[] COLS_GOOGLEDRIVE_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //homecloud
    public static final String[] COLS_HOMECLOUD_TASK = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "task_directory",
        "task_file_scr_path",
        "task_file_tmp_path",
        "task_file_parent_path",
        "task_file_dst_path",
        "task_file_size",
        "task_file_name",
        "task_file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_attribute",
        "task_device_id",
        "file_check_sum",
        "translation_id"
    };

    /**
     * Matches homecloud_task_group_table. The homecloud task array is the only one here with
     * task_device_id, at index 16, which places file_check_sum and translation_id at 17 and 18.
     */
    public static final String[] COLS_HOMECLOUD_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //baidupcs
    public static final String[] COLS_BAIDUPCS = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url",
        "file_md5"
    };

    /**
     * Matches baidupcs_task_group_table. COLS_BAIDUPCS above has the googledrive columns plus
     * file_md5 after task_upload_url, for 17 in all.
     */
    public static final String[] COLS_BAIDUPCS_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //aucloud
    public static final String[] COLS_AUCLOUD = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url"
    };

    /**
     * Matches aucloud_task_group_table. COLS_AUCLOUD has the same 16 columns, in the same order,
     * as COLS_GOOGLEDRIVE and COLS_YANDEX.
     */
    public static final String[] COLS_AUCLOUD_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };

    //yandex
    public static final String[] COLS_YANDEX = new String[]{
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url"
    };

    /**
     * Matches yandex_task_group_table. When a column is added to a table in DBHelper, the array
     * here must gain it at the same position, or the array stops mirroring that table's column
     * order.
     */
    public static final String[] COLS_YANDEX_TASK_GROUP = new String[]{
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name"
    };
}
