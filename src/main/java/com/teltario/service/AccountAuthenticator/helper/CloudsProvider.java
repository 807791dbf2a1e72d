/*
 * Serves a content provider over a small SQLite catalog of cloud accounts. Its query paths decide
 * which clouds to list, which to exclude and which intents to return for the current device region
 * and caller app, and its token helpers store and read one auth token per cloud. Each catalog
 * query runs once per cache key and keeps its CloudObj rows in memory lists. Every call then
 * re-filters those rows against installed package versions into a new MatrixCursor. Token helpers
 * build SQL and send it back through this provider's own authToken URI, reached via the static
 * mThis that getInstance sets.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CloudsProvider extends ContentProvider {
    /**
     * Result of getPrivateTokenBlock; its fields stay null when no token row matched.
     */
    public static class AuthTokenItem {
        public String account_name;
        public String account_type;
        public String authtoken;
    }

    /**
     * One catalog row as read by getCloudFromCursor; fields missing from a query's column list
     * stay null, e.g. intent is set only by the actions query.
     */
    public class CloudObj {
        String account_type;
        String action;
        String authtoken_type;
        String intent;
        String name;
        String packageName;
        String version;

        public CloudObj() { }
    }

    /**
     * KEY_ constants are the keys of the map given to AccessAuthTokenDB.execute, and the COMMAND_
     * values pick the branch in doInBackground.
     */
    public static String KEY_AUTHTOKEN     = "authToken";
    public static String KEY_ACCOUNTTYPE   = "accountType";
    public static String KEY_AUTHTOKENTYPE = "authTokenType";
    public static String KEY_COMMAND       = "command";
    public static String KEY_ACCOUNTNAME   = "accountName";
    public static String COMMAND_QUERY     = "query";
    public static String COMMAND_INSERT    = "insert";
    public static String COMMAND_DELETE    = "delete";
    private         final    String           DROPBOX_ACCOUNT_TYPE      = "com.dropbox.android.account";
    private         final    String           HOMECLOUD_TOKEN_TYPE      = "com.teltario.asusservice.aae";
    /**
     * Filled on the first getExcludeClouds call and reused until onLowMemory clears it; if the
     * query returns no rows the list stays empty, so the query reruns on the next call.
     */
    private         List<CloudObj>          mCachedExcludeClouds      = new ArrayList<CloudObj>();
    private         List<CloudObj>          mCachedFilteroutActions   = new ArrayList<CloudObj>();
    /**
     * Keyed by caller name (first projection entry, or "all"); each list holds raw catalog rows
     * before the per-call installed-package check.
     */
    private         HashMap<String, List<CloudObj>> mCachedAvailableClouds = new HashMap<String, List<CloudObj>>();
    private         DatabaseHelper          mOpenHelper;
    private         Context                 mContext;
    /**
     * Set only by getInstance; the AccessAuthTokenDB helpers act through it and do nothing while
     * it is null.
     */
    private static CloudsProvider  mThis;
    /**
     * -1 is the no-match code, so unknown URIs fall into the default branches, which throw.
     */
    protected static UriMatcher            uriMatcher                = new UriMatcher(
            -1);
    static {
        uriMatcher.addURI("com.teltario.service.account.clouds",
                "available", 0);
        uriMatcher.addURI("com.teltario.service.account.clouds",
                "exclude", 1);
        uriMatcher.addURI("com.teltario.service.account.clouds",
                "action_filterout", 2);
        uriMatcher.addURI("com.teltario.service.account.clouds",
                "raw_sql" + "/*", 3);
        uriMatcher.addURI("com.teltario.service.account.clouds",
                "authToken", 4);
    }

    /**
     * Matches code 4; the token helpers pass their whole SQL statements through this URI.
     */
    private static Uri mUriAuthtoken = Uri.parse("content://com.teltario.service.account.clouds/authToken");

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the cursor's current row without moving it; a column the cursor lacks gives index -1
     * and is skipped, leaving that field null.
     */
    private CloudObj getCloudFromCursor(Cursor cursor) {
        CloudObj cloudObj = new CloudObj();
        int col_index = cursor.getColumnIndex("name");

        if (col_index != -1) {
            cloudObj.name = cursor.getString(col_index);
        }

        col_index = cursor.getColumnIndex("account_type");

        if (col_index != -1) {
            cloudObj.account_type = cursor.getString(col_index);
        }

        col_index = cursor.getColumnIndex("authtoken_type");

        if (col_index != -1) {
            cloudObj.authtoken_type = cursor.getString(col_index);
        }

        col_index = cursor.getColumnIndex("package");

        if (col_index != -1) {
            cloudObj.packageName = cursor.getString(col_index);
        }

        col_index = cursor.getColumnIndex("version");

        if (col_index != -1) {
            cloudObj.version = cursor.getString(col_index);
        }

        col_index = cursor.getColumnIndex("intent");

        if (col_index != -1) {
            cloudObj.intent = cursor.getString(col_index);
        }

        col_index = cursor.getColumnIndex("action");

        if (col_index != -1) {
            cloudObj.action = cursor.getString(col_index);
        }

        return cloudObj;
    }

    /**
     * mContext is set before onCreate so that onCreate keeps the passed context; getContext() is
     * null for an instance the framework did not attach.
     */
    public static CloudsProvider getInstance(Context context) {
        if(mThis == null) {
            mThis = new CloudsProvider();
            mThis.mContext = context;
            mThis.onCreate();
        }
        return mThis;
    }

    @Override
    protected void finalize() {
        onLowMemory();
    }

    @Override
    public boolean onCreate() {
        if (mContext == null) {
            mContext = getContext();
        }

        mOpenHelper = new DatabaseHelper(mContext, "clouds.db");

        return true;
    }

    /**
     * Uses the same monitor as the synchronized getters, so a clear never interleaves with a cache
     * fill, and the next query reloads from the database.
     */
    @Override
    public void onLowMemory() {
        synchronized (this) {
            for (String key: mCachedAvailableClouds.keySet()) {
                List<CloudObj> cachedClouds = mCachedAvailableClouds.get(key);
                cachedClouds.clear();
            }
            mCachedAvailableClouds.clear();
            mCachedExcludeClouds.clear();
            mCachedFilteroutActions.clear();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only the "available" URI has a MIME type; the other matched URIs throw here too.
        if (uriMatcher.match(uri) != 0) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return "vnd.android.cursor.dir/" + "clouds.db";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case 0:
                cursor = getAvailableClouds(projection);
                break;

            case 1:
                cursor = getExcludeClouds();
                break;

            case 2:
                cursor = getFilteroutActions();
                break;

            // Code 3 runs selection as a complete SQL statement; projection and the path segment
            // are ignored.
            case 3:
                cursor = getForceEnabledClouds(selection);
                break;

            // Selection is the whole SELECT built by getPrivateTokenBlock; the caller must close
            // the returned cursor.
            case 4:
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                cursor = db.rawQuery(selection, null);
                break;

            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getLastPathSegment();

        switch (uriMatcher.match(uri)) {
            // The row id from db.insert is dropped and the input uri is returned unchanged.
            case 3:

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.insert(table, null, values);
                break;

            case 4:
                // values must hold a "rawsql" entry, which is run as one statement;
                // insertTokenBlock supplies it.
                String sqlcmd = values.get("rawsql").toString();
                SQLiteDatabase db2 = mOpenHelper.getWritableDatabase();
                db2.execSQL(sqlcmd);
                break;

            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }

        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedCount = 0;
        String table = uri.getLastPathSegment();

        switch (uriMatcher.match(uri)) {
            // selection is executed as a statement, so no row count is known and 0 is returned
            // even when rows are removed; logoutBlock depends on this path.
            case 4:
                SQLiteDatabase db2 = mOpenHelper.getWritableDatabase();
                db2.execSQL(selection);
                break;
            case 3:

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                deletedCount = db.delete(table, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }

        return deletedCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB;
        String table = uri.getLastPathSegment();
        int count = 0;

        switch (uriType) {
            case 3:
                sqlDB = mOpenHelper.getWritableDatabase();
                count = sqlDB.update(table,values, selection, selectionArgs);

                // Observers are notified only when at least one row changed; insert and delete
                // never notify.
                if(count > 0) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }

                break;

            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }

        return count;
    }

    private synchronized Cursor getAvailableClouds(String[] projection) {
        String localeSelection       = "";
        String callerAppSelection    = "";
        String localeFieldName       = "locale_ids";
        String callerAppFieldName    = "caller_app_ids";
        String callerAppSQL          = "select id from caller_app where name='";
        String localeSQL             = "select id from locale where zone='";
        String caller                = "all";

        // projection[0] is read as the caller app name, not as a column list; e.g. "gallery" maps
        // to caller_app id 2.
        if (projection != null && projection.length > 0) {
            caller = projection[0];
        }

        // The locale is read only on a cache miss, so a cached list keeps the locale it was built
        // with.
        if (!mCachedAvailableClouds.containsKey(caller)) {
            String                  locale            = getLocaleBySKU();
            Log.d("CloudsProvider", "getAvailableClouds locale:" + locale);
            SQLiteDatabase          db                = mOpenHelper.getReadableDatabase();
            Cursor                  cursor            = null;
            // Both tests are bitwise: for caller "gallery" (id 2) and locale "ww" (id 1), cloud
            // 1's relation row (29, 7) passes, since 7&2=2 and 29&1=1. Rows with mask 0 never
            // pass, and a caller name missing from caller_app gives a NULL subquery and so no
            // rows.
            callerAppSelection                        = " " + callerAppFieldName + " & (" +
                    callerAppSQL + escapeSql(caller) + "') != 0";
            localeSelection                           = " " + localeFieldName + " & (" +
                    localeSQL + locale + "') != 0";
            String                  selection         = callerAppSelection + " AND " + localeSelection;
            String                  query             = "select [name],[account_type],[authtoken_type],[package],[version]," +
                    "[caller_app_ids],[locale_ids] " +
                    " from clouds inner join [relation] on clouds.[id]=relation.[cloud_id] where " +
                    selection;
            List<CloudObj>          list              = new ArrayList<CloudObj>();

            try {
                cursor = db.rawQuery(query, null);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        list.add(getCloudFromCursor(cursor));
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            mCachedAvailableClouds.put(caller, list);
        }

        String[] cols             = new String[] { "name", "account_type", "authtoken_type" } ;
        MatrixCursor cursor       = new MatrixCursor(cols);
        // Checked after the cache fill, so the cache is populated even on the device that lists
        // nothing.
        boolean cl_att            = isPF450CL_ATT();

        if(cl_att) {// PF450CL_ATT lists no clouds.
            return cursor;
        }

        List<CloudObj> cachedObject = mCachedAvailableClouds.get(caller);

        // Rows without both a package and a version pass isValidAccount; DROPBOX_ACCOUNT_TYPE rows
        // are listed whatever the check returns.
        for (CloudObj obj : cachedObject) {
            Boolean valid          = isValidAccount(obj.packageName, obj.version);
            if (DROPBOX_ACCOUNT_TYPE.equals(obj.account_type)) {
                valid = true;
            }

            if (valid) {
                Object[] values = { obj.name, obj.account_type, obj.authtoken_type };
                cursor.addRow(values);
            }
        }

        return cursor;
    }

    private synchronized Cursor getExcludeClouds() {
        // Read on every call, not just on a miss, because the jp rule below needs it even when the
        // list is cached.
        String locale       = getLocaleBySKU();
        if (mCachedExcludeClouds.isEmpty()) {
            String localeSelection     = "";
            String localeFieldName     = "locale_ids";
            String localeSQL           = "select id from locale where zone='";
            // == 0 picks clouds whose locale mask lacks this locale, with no caller filter; for
            // "cn" (id 2) cloud 1 qualifies because 29&2=0, and mask 0 rows qualify for every
            // locale.
            localeSelection                     = " " + localeFieldName + " & (" +
                    localeSQL + locale + "') == 0";
            String selection                    = localeSelection;
            String query                        = "select [name],[account_type],[authtoken_type],[package],[version]," +
                    "[locale_ids] " +
                    " from clouds inner join [relation] on clouds.[id]=relation.[cloud_id] where " +
                    selection;
            SQLiteDatabase db                   = mOpenHelper.getReadableDatabase();
            Cursor cursor                       = null;

            try {
                cursor = db.rawQuery(query, null);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        CloudObj obj = getCloudFromCursor(cursor);
                        mCachedExcludeClouds.add(obj);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        String[] cols             = new String[] { "name",
                "account_type" };
        MatrixCursor cursor       = new MatrixCursor(cols);
        Iterator it               = mCachedExcludeClouds.iterator();

        while (it.hasNext()) {
            CloudObj obj         = (CloudObj)it.next();
            // A row is returned only if isValidAccount passes; DROPBOX_ACCOUNT_TYPE is never
            // returned, and the HOMECLOUD_TOKEN_TYPE row is dropped for "jp".
            Boolean valid        = isValidAccount(obj.packageName, obj.version);

            if (DROPBOX_ACCOUNT_TYPE.equals(obj.account_type)) {
                valid = false;
            }

            if (HOMECLOUD_TOKEN_TYPE.equals(obj.authtoken_type)) {
                if("jp".equals(locale)) {
                    valid = false;
                }
            }

            if (valid) {
                Object[] values      = { obj.name, obj.account_type };
                cursor.addRow(values);
            }
        }

        return cursor;
    }

    /**
     * No cache and no lock; selection is the full SQL, and the caller owns the returned cursor.
     */
    private Cursor getForceEnabledClouds(String selection) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.rawQuery(selection, null);
    }

    /**
     * A row lacking a package or a version counts as valid; otherwise the installed versionName
     * must satisfy expectVersion against the catalog version, and a package that is not installed
     * counts as invalid.
     */
    private boolean isValidAccount(String currentPackage, String currentVersion) {
        boolean valid = true;

        if (!TextUtils.isEmpty(currentPackage) && !TextUtils.isEmpty(currentVersion)) {
            PackageManager pm = mContext.getPackageManager();

            try {
                PackageInfo info = pm.getPackageInfo(currentPackage, 0);
                String expectVersion = info.versionName;
                valid = expectVersion(expectVersion, currentVersion);
            } catch (PackageManager.NameNotFoundException e) {
                // When the cloud 1 login package is not found on API 26 or later, validity instead
                // follows Google Play services availability, with 0 (ConnectionResult.SUCCESS)
                // meaning valid; any other missing package logs and yields false.
                if (Build.VERSION.SDK_INT >= 26
                        && currentPackage.equalsIgnoreCase("com.google.android.gsf.login")) {
                    GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
                    int code = googleApi.isGooglePlayServicesAvailable(mContext);
                    Log.d(CloudsProvider.class.getSimpleName(), "check google account is valid or not via google play service sdk, status code = " + code);
                    if(code == 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    e.printStackTrace();
                }
                valid = false;
            }
        }

        return valid;
    }

    private synchronized Cursor getFilteroutActions() {
        String   locale     = getLocaleBySKU();
        // Evaluated on every call, outside the cache check.
        Boolean  cl_att     = Boolean.valueOf(isPF450CL_ATT());

        if (mCachedFilteroutActions.isEmpty()) {
            String query = " select [intent],[package],[authtoken_type],[version],[name] " +
                    "from actions join clouds on actions.cloud_id = clouds.id  ";
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(query, null);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        CloudObj obj = getCloudFromCursor(cursor);
                        mCachedFilteroutActions.add(obj);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        String[] cols = new String[] { "intent", "name" };
        MatrixCursor cursor = new MatrixCursor(cols);
        Iterator it = mCachedFilteroutActions.iterator();

        while (it.hasNext()) {
            CloudObj obj = (CloudObj)it.next();
            Boolean valid = Boolean.valueOf(false);
            // An action is returned when its cloud's package is missing or older than the catalog
            // version; with the seeded data cloud 2 has no package and is never returned, while
            // cloud 8's intent is returned when its package is absent or below 2.1.3.
            valid = Boolean.valueOf(!isValidAccount(obj.packageName, obj.version));

            // The seeded actions table has no cloud 3 rows, so this branch only matters if such
            // rows are added.
            if (HOMECLOUD_TOKEN_TYPE.equals(obj.authtoken_type)) {
                if (locale.equals("jp") || cl_att.booleanValue()) {
                    valid = Boolean.valueOf(true);
                }
            }

            if (valid.booleanValue()) {
                Object[] values = { obj.intent, obj.name };
                cursor.addRow(values);
            }
        }

        return cursor;
    }

    private Boolean expectVersion(String expectVersion,
                                  String currentVersion) {
        int[] currents = getSubVersions(expectVersion);
        int[] expects = getSubVersions(currentVersion);
        Boolean valid = Boolean.valueOf(false);

        if ((currents != null) && (expects != null) &&
                (expects.length <= currents.length)) {
            int i = 0;

            for (int len = expects.length; i < len; i++) {
                if (currents[i] != expects[i]) {
                    if (currents[i] > expects[i]) {
                        valid = Boolean.valueOf(true);
                    }

                    return valid;
                }
            }

            valid = Boolean.valueOf(true);
        }

        return valid;
    }

    /**
     * Splits on dots and turns non-numeric parts into 0, so "2.1b" gives [2,0]; empty or null
     * input gives null.
     */
    private int[] getSubVersions(String versionName) {
        if (!TextUtils.isEmpty(versionName)) {
            String[] subs = versionName.split("\\.");

            if (subs != null) {
                int count = subs.length;
                int[] versions = new int[count];

                for (int i = 0; i < count; i++) {
                    int subVersion = 0;

                    try {
                        subVersion = Integer.parseInt(subs[i]);
                    } catch (NumberFormatException e) {
                        subVersion = 0;
                    }

                    versions[i] = subVersion;
                }

                return versions;
            }
        }

        return null;
    }

    /**
     * The result is matched against locale.zone in SQL. Precedence is the product prefixes, then
     * the region property, then the jp product, else "ww", with the att device overriding all; an
     * unmatched zone makes the subquery NULL and returns no rows.
     */
    private String getLocaleBySKU() {
        String null_locale = "ww";
        String product_name = AsusSystemProperties.get("ro.product.name").toLowerCase();
        String locale = product_name != null ? ((product_name.startsWith("cn")) ||
                (product_name.startsWith("iqy")) || (product_name.startsWith("cucc")) || (product_name.startsWith("cmcc")) ||
                (product_name.startsWith("ctcc")) ? "cn" :
                isCN().booleanValue() ? "cn" :
                        product_name.equals("k015_jp_kdi") ? "jp" : null_locale) : null_locale;
        locale = isPF450CL_ATT()?"att":locale;
        return locale;
    }

    /**
     * Case-insensitive "cn" prefix on the region property; a missing property gives false.
     */
    private Boolean isCN() {
        String region = AsusSystemProperties.get("ro.build.asus.oem.region");

        if (region != null) {
            return Boolean.valueOf(region.toLowerCase().startsWith("cn"));
        }

        return Boolean.valueOf(false);
    }

    /**
     * Both properties are lowercased; true only when product is pf450cl and sku is att.
     */
    private Boolean isPF450CL_ATT() {
        String product_name = AsusSystemProperties.get("ro.build.product").toLowerCase();
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        return Boolean.valueOf("pf450cl".equals(product_name) && "att".equals(sku));
    }

    /**
     * Runs synchronously on the calling thread through a new AccessAuthTokenDB that is never
     * executed.
     */
    public AuthTokenItem getPrivateToken(String account_name, String account_type, String authtoken_type){
        AccessAuthTokenDB    accessdb = new AccessAuthTokenDB();
        return accessdb.getPrivateTokenBlock(account_name, account_type, authtoken_type);
    }

    /**
     * The only helper that uses AsyncTask.execute, so it returns before the delete is done; an
     * empty authtoken_type removes tokens for every cloud of that account type.
     */
    public void logout(String account_type, String authtoken_type) {
        HashMap<String, String> targetMap = new HashMap<String, String>();
        targetMap.put(KEY_COMMAND, COMMAND_DELETE);
        targetMap.put(KEY_ACCOUNTTYPE, account_type);
        targetMap.put(KEY_AUTHTOKENTYPE, authtoken_type);
        AccessAuthTokenDB    accessdb = new AccessAuthTokenDB();
        accessdb.execute(targetMap);
    }

    /**
     * Synchronous, like getPrivateToken.
     */
    public void insertToken(Account account, String authtoken_type, String authtoken){
        AccessAuthTokenDB    accessdb = new AccessAuthTokenDB();
        accessdb.insertTokenBlock(account, authtoken_type, authtoken);
    }

    /**
     * Its block methods are also called directly. doInBackground only dispatches on KEY_COMMAND
     * and always returns null, so a query run this way loses its result; reads return data only
     * through getPrivateToken.
     */
    public class AccessAuthTokenDB extends AsyncTask<HashMap<String, String>, String, String> {
        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            HashMap<String, String> targetMap = params[0];
            String command          = targetMap.get(KEY_COMMAND);

            String authtoken        = targetMap.get(KEY_AUTHTOKEN);
            String account_name     = targetMap.get(KEY_ACCOUNTNAME);
            String account_type     = targetMap.get(KEY_ACCOUNTTYPE);
            String authtoken_type   = targetMap.get(KEY_AUTHTOKENTYPE);

            // KEY_COMMAND must be present; an unrecognised command does nothing.
            if(command.equals(COMMAND_QUERY)) {
                getPrivateToken(account_name, account_type, authtoken_type);
            }
            else if(command.equals(COMMAND_INSERT)) {
                Account account = new Account(account_name, account_type);
                insertTokenBlock(account, authtoken_type, authtoken);
            }
            else if(command.equals(COMMAND_DELETE)) {
                logoutBlock(account_type, authtoken_type);
            }

            return null;
        }

        public void logoutBlock(String account_type, String authtoken_type) {
            // Runs through delete with the authToken URI, which executes it as a statement; e.g.
            // an account type shared by clouds 2 and 3, given an empty token type, removes both
            // tokens.
            String logoutsql = "delete from authtokens where cloud_id in (select id from clouds where account_type='"+escapeSql(account_type)+"'" +
                    ((TextUtils.isEmpty(authtoken_type))?"":(" AND authtoken_type='" + escapeSql(authtoken_type) + "'")) + ")";
            if(mThis != null) mThis.delete(mUriAuthtoken, logoutsql, null);
        }

        public void insertTokenBlock(Account account, String authtoken_type, String authtoken){
            // cloud_id is the authtokens primary key, so OR REPLACE keeps one token per cloud and
            // a new account's token overwrites the previous one; account type and token type
            // together distinguish clouds that share an account type.
            String insertsql = "insert " +
                    " or replace into authtokens(cloud_id,account_name,authtoken) " +
                    "values((select id from clouds where " +
                    "   account_type='" + escapeSql(account.type) + "' " +
                    "  AND authtoken_type='" + escapeSql(authtoken_type) + "'" +
                    ")," +
                    "'" + escapeSql(account.name) + "'," +
                    "'" + escapeSql(authtoken) + "')";
            ContentValues values = new ContentValues();
            values.put("rawsql", insertsql);

            if(mThis != null) mThis.insert(mUriAuthtoken, values);
        }

        public AuthTokenItem getPrivateTokenBlock(String account_name, String account_type, String authtoken_type){
            AuthTokenItem item = new AuthTokenItem();
            // The account_name and authtoken_type filters are added only when non-empty; only the
            // first matching row is read, and authtoken_type is selected but not copied into the
            // item.
            String location = "select [authtoken],[account_name]," +
                    " [account_type],[authtoken_type] " +
                    "from [" + "authtokens" + "] " +
                    " join [" + "clouds" + "] " +
                    " on authtokens.cloud_id=clouds.id where " +
                    " account_type='" + escapeSql(account_type) + "'" +
                    ((TextUtils.isEmpty(account_name))?"":(" AND\t[account_name]='"+escapeSql(account_name) + "'")) +
                    ((TextUtils.isEmpty(authtoken_type))?"":(" AND clouds.authtoken_type='" + escapeSql(authtoken_type) + "'"));
            String cmd = location;
            Cursor cursor = null;
            if(mThis != null) { //Invoke Provider Query
                cursor = mThis.query(mUriAuthtoken, null, cmd, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if(cursor.moveToNext()) {
                        item.account_name = cursor.getString(cursor.getColumnIndex("account_name"));
                        item.account_type = cursor.getString(cursor.getColumnIndex("account_type"));
                        item.authtoken = cursor.getString(cursor.getColumnIndex("authtoken"));
                    }
                }
                cursor.close();
            }
            return item;
        }
    }
}
