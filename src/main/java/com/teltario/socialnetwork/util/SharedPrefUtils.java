/*
 * Groups four SharedPreferences-backed stores, each a nested class with its own preference file: a
 * set of account types, a single permission-checked flag, per-type auth data, and per-account sync
 * settings. AUTH_DATA and SYNC_SET build keys by appending an "@" suffix to the type or account
 * string, so one file holds entries for many of them. Most writers use commit(), which writes
 * synchronously, while recordChecked uses apply(). The static synchronized writers serialize
 * writes on their nested class's lock.
 */
package com.teltario.socialnetwork.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefUtils {
    public static final String TAG = SharedPrefUtils.class.getSimpleName();

    /**
     * Keeps the whole set of account types under one key.
     */
    public static class ACCOUNT_LIST {

        private final static String PREF_NAME = "com.teltario.socialnetwork.pref.ACCOUNT_LIST";
        private final static String KEY_ACCOUNT_TYPES = "@account_types";


        /**
         * Replaces the entire stored set in one write and blocks on commit() until it reaches
         * disk.
         */
        public static synchronized void recordTypeList(Context context, Set<String> types) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            LogUtils.d(TAG, "restoreSet mAccounts size=" + types.size());
            editor.putStringSet(KEY_ACCOUNT_TYPES, types);
            editor.commit();
        }

        /**
         * Returns a new empty HashSet when nothing has been recorded, so callers get a set rather
         * than null.
         */
        public static Set<String> getTypeList(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            return sharedPreferences.getStringSet(KEY_ACCOUNT_TYPES, new HashSet<String>());
        }
    }


    /**
     * Holds one boolean; an absent value reads as false.
     */
    public static class PERMISSION_CHECK {

        private final static String PREF_NAME = "com.teltario.socialnetwork.pref.PERMISSION_CHECK";
        private final static String KEY_CHECKED = "@Checked";

        public static synchronized void recordChecked(Context context, boolean isChecked) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CHECKED, isChecked);
            // apply() writes to disk in the background, unlike the commit() calls elsewhere; a
            // read right after still sees the new value in memory.
            editor.apply();
        }

        public static boolean isChecked(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(KEY_CHECKED, false);
        }

    }

    /**
     * Stores token, secret, name, id and expiry per type, each under the type plus a suffix; for
     * type "x" the keys are "x@TOKEN", "x@SECRET", "x@NAME", "x@ID" and "x@EXPIRE".
     */
    public static class AUTH_DATA {

        private final static String PREF_NAME = "com.teltario.socialnetwork.pref.AUTH_DATA";
        private final static String KEY_TOKEN = "@TOKEN";
        private final static String KEY_SECRET = "@SECRET";
        private final static String KEY_NAME = "@NAME";
        private final static String KEY_IDENTITY = "@ID";
        private final static String KEY_EXPIRE = "@EXPIRE";

        /**
         * Writes all five values through one editor and a single commit, so they change together.
         */
        public static synchronized void storeAuthData(
                Context context, String type, String token, String secret, String name, String id,
                String expire) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", type);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(type + KEY_TOKEN, token);
            editor.putString(type + KEY_SECRET, secret);
            editor.putString(type + KEY_NAME, name);
            editor.putString(type + KEY_IDENTITY, id);
            editor.putString(type + KEY_EXPIRE, expire);
            editor.commit();
        }

        /**
         * Overwrites all five with empty strings instead of removing the keys. The getters default
         * to "", so cleared and never-stored types read the same.
         */
        public static void clearAuthData(Context context, String type) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Clear authorize data of %s.", type);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(type + KEY_TOKEN, "");
            editor.putString(type + KEY_SECRET, "");
            editor.putString(type + KEY_NAME, "");
            editor.putString(type + KEY_IDENTITY, "");
            editor.putString(type + KEY_EXPIRE, "");
            editor.commit();
        }

        /**
         * Updates only the expiry and leaves the other four values as they were.
         */
        public static synchronized void storeExpire(Context context, String type, String expire) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", type);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(type + KEY_EXPIRE, expire);
            editor.commit();
        }

        /**
         * Updates only the user id and leaves the other four values as they were.
         */
        public static synchronized void storeUserID(Context context, String type, String id) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", type);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(type + KEY_IDENTITY, id);
            editor.commit();
        }

        /**
         * @return [0]-Token, [1]-Secret
         */
        public static String[] getAuthData(Context context, String type) {
            // The token goes in [0] and the secret in [1], each "" when missing, in the same order
            // AccountUtils.getTokenAndSecret uses.
            String[] authData = new String[2];
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            authData[0] = sharedPreferences.getString(type + KEY_TOKEN, "");
            authData[1] = sharedPreferences.getString(type + KEY_SECRET, "");
            return authData;
        }

        public static String getSecret(Context context, String type) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            // Missing values come back as "" rather than null.
            return sharedPreferences.getString(type + KEY_SECRET, "");
        }

        public static String getToken(Context context, String type) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            // Missing values come back as "" rather than null.
            return sharedPreferences.getString(type + KEY_TOKEN, "");
        }

        public static String getUserID(Context context, String type) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            String id = sharedPreferences.getString(type + KEY_IDENTITY, "");
            // The masking and the log run only on debug builds; the returned id is unmasked either
            // way.
            if (LogUtils.DEBUG) {
                String printId = "not find";
                if (!TextUtils.isEmpty(id)) {
                    // mask all but the last five characters
                    int start = 0;
                    // Keeps the last five characters visible. A 7-character id gives end 2 and
                    // prints as two stars followed by its last five characters. An id of five or
                    // fewer characters gives end 0 and prints whole.
                    int end = Math.max(id.length() - 5, 0);
                    StringBuilder b = new StringBuilder(id);
                    char[] replace = new char[end];
                    Arrays.fill(replace, '*');
                    b.replace(start, end, new String(replace));
                    printId = b.toString();
                }
                LogUtils.d(TAG, "User ID is %s.", printId);
            }
            return id;
        }

        public static String getName(Context context, String type) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            String name = sharedPreferences.getString(type + KEY_NAME, "");
            // Logs "not find" when the name is empty.
            LogUtils.d(TAG, "User name is %s.",
                    (TextUtils.isEmpty(name)) ? "not find" : name);
            return name;
        }

    }

    /** Share preference store the account sync settings information. */
    public static class SYNC_SET {

        /**
         * One file holds the settings of every account, keyed by account plus suffix, as in
         * AUTH_DATA.
         */
        private final static String PREF_NAME = "com.teltario.socialnetwork.pref.SYNC_SET";
        private final static String KEY_VALID = "@VALID";
        private final static String KEY_CONTACTS = "@CONTACTS";
        private final static String KEY_CALENDAR = "@CANLENDER";
        private final static String KEY_REMINDER_TIME = "@REMINDER_TIME";

        /**
         * Marks the account's settings valid and writes all four values in one commit.
         */
        public static synchronized void storeSyncSettings(
                Context context, String account, boolean isSyncContacts, boolean isSyncCalendar,
                long reminderTime) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store sync-settings of %s.", account);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(account + KEY_VALID, true);
            editor.putBoolean(account + KEY_CONTACTS, isSyncContacts);
            editor.putBoolean(account + KEY_CALENDAR, isSyncCalendar);
            editor.putLong(account + KEY_REMINDER_TIME, reminderTime);
            editor.commit();
        }

        /**
         * Resets the values with VALID false and reminder time -1; the keys are overwritten, not
         * removed.
         */
        public static void clearSyncSettings(Context context, String account) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Clear sync-settings of %s.", account);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(account + KEY_VALID, false);
            editor.putBoolean(account + KEY_CONTACTS, false);
            editor.putBoolean(account + KEY_CALENDAR, false);
            editor.putLong(account + KEY_REMINDER_TIME, -1);
            editor.commit();
        }

        /**
         * Reports only the VALID flag, which is false for an account never stored or since
         * cleared; the other three values are not checked.
         */
        public static boolean checkSyncSettings(Context context, String account) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            boolean isValid = sharedPreferences.getBoolean(account + KEY_VALID, false);
            LogUtils.d(TAG, "Sync-settings of %s was %smodified", account,
                    (isValid) ? "" : "not ");
            return isValid;
        }
    }

}
