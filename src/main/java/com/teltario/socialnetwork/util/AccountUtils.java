/*
 * Looks up, reads, removes and adds social-network accounts for a given type string, using one of
 * two stores. For the Flickr type, when no authenticator for that type is registered with the
 * system, accounts live as rows in a content-provider table with token, secret, user name and user
 * id columns. Every other case goes through AccountManager, which keeps token, secret and user id
 * as account user data. Each public method that handles the Flickr type calls hasAuthenticator
 * first to pick the store, so that type switches stores once an authenticator appears. On the
 * AccountManager path, the getters and removeAccount resolve the account through getAccount.
 */
package com.teltario.socialnetwork.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.provider.SocialNetworkContract;

public class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();
    /**
     * Provider table that holds Flickr accounts when no authenticator for that type is registered;
     * every query, insert and delete on that path uses it. It is neither private nor final, so
     * code in this package can point it elsewhere.
     */
    static Uri ACCOUNTS_URI = SocialNetworkContract.Accounts.CONTENT_URI_FOR_GALLERY;

    /**
     * Returns the first account of the type, or null for a null or empty type or when none is
     * found. On the Flickr provider path only the first row counts; its user_name column becomes
     * the Account name and strType its type.
     */
    public static Account getAccount(Context context, String strType) {
        if (TextUtils.isEmpty(strType)) return null;

        if (strType.compareTo("com.teltario.zenui.account.flickr") == 0 && !hasAuthenticator(context, strType)) {  // flickr
            Account account = null;
            ContentResolver resolver = context.getContentResolver();
            // This column order fixes the cursor indices used here and in the other readers: 0
            // token, 1 secret, 2 user name, 3 user id.
            String projection[] = { "user_token", "user_secret", "user_name", "user_id" };
            String where = "account_type = \"com.teltario.zenui.account.flickr\"";
            Cursor cursor = resolver.query(ACCOUNTS_URI, projection, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    account = new Account(cursor.getString(2), strType);
                } else {
                    LogUtils.d(TAG, "getAccount: cursor is empty(flickr)");
                }
                cursor.close();
            } else {
                LogUtils.d(TAG, "getAccount: cursor is null(flickr)");
            }
            return account;
        } else {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(strType);
            // Several accounts may share a type; only index 0 of the returned array is handed
            // back.
            if (accounts != null && accounts.length > 0) {
                LogUtils.d(TAG, "Account[%s] is exist.", strType);
                return accounts[0];
            }
            LogUtils.d(TAG, "Can't find account : ", strType);
        }
        return null;
    }

    /**
     * Unlike getAccount, this picks the account whose name equals strName exactly and
     * case-sensitively, returning null for a null argument or no match.
     */
    public static Account getAccountByName(Context context, String strType, String strName) {
        if (strType == null || strName == null) return null;

        if (strType.compareTo("com.teltario.zenui.account.flickr") == 0 && !hasAuthenticator(context, strType)) {  // flickr
            Account account = null;
            ContentResolver resolver = context.getContentResolver();
            String projection[] = { "user_token", "user_secret", "user_name", "user_id" };
            String where = "account_type = \"com.teltario.zenui.account.flickr\"";
            Cursor cursor = resolver.query(ACCOUNTS_URI, projection, where, null, null);
            if (cursor != null) {
                int nCount = cursor.getCount();
                if (nCount != 0) {
                    cursor.moveToFirst();
                    // Walks the rows in order and stops at the first user_name equal to strName,
                    // so with duplicate names the earliest row wins.
                    for (int i = 0; i < nCount; i++) {
                        String userName = cursor.getString(2);
                        if (userName.equals(strName)) {
                            account = new Account(cursor.getString(2), strType);
                            break;
                        }
                        cursor.moveToNext();
                    }
                } else {
                    LogUtils.d(TAG, "getAccountByName: cursor is empty(flickr)");
                }
                cursor.close();
            } else {
                LogUtils.d(TAG, "getAccountByName: cursor is null(flickr)");
            }

            if (account == null) LogUtils.d(TAG, "getAccountByName: do not find(flickr)");

            return account;
        } else {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(strType);
            if (accounts == null) return null;
            // Returns the first AccountManager account of the type whose name matches.
            for (Account account : accounts) {
                if (account.name.equals(strName)) {
                    return account;
                }
            }
            return null;
        }

    }

    /**
     * Returns a two-element array with the token at [0] and the secret at [1]. Either slot stays
     * null when the row, account or user-data entry is missing, but the array itself is always
     * returned. strType must be non-null because compareTo is called on it first.
     */
    public static String[] getTokenAndSecret(Context context, String strType) {
        String[] strResult = new String[2];
        if (strType.compareTo("com.teltario.zenui.account.flickr") == 0 && !hasAuthenticator(context, strType)) {  // flickr

            ContentResolver resolver = context.getContentResolver();
            String projection[] = { "user_token", "user_secret", "user_name", "user_id" };
            String where = "account_type = \"com.teltario.zenui.account.flickr\"";
            Cursor cursor = resolver.query(ACCOUNTS_URI, projection, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    strResult[0] = cursor.getString(0);
                    strResult[1] = cursor.getString(1);
                } else {
                    LogUtils.d(TAG, "getTokenAndSecret: cursor is empty(flickr)");
                }
                cursor.close();
            } else {
                LogUtils.d(TAG, "getTokenAndSecret: cursor is null(flickr)");
            }
        } else {
            // Goes through getAccount, so the values come from the first account of the type.
            Account account = getAccount(context, strType);
            if (account == null) return strResult;

            AccountManager accountManager = AccountManager.get(context);
            strResult[0] = accountManager.getUserData(account, "com.teltario.socialnetwork.data.ACCESS_TOKEN");
            strResult[1] = accountManager.getUserData(account, "com.teltario.socialnetwork.data.TOKEN_SECRET");
        }

        return strResult;
    }

    /**
     * Same lookup as getTokenAndSecret but returns only the token (column 0 or the ACCESS_TOKEN
     * user data), or null when nothing is found.
     */
    public static String getToken(Context context, String strType) {

        if (strType.compareTo("com.teltario.zenui.account.flickr") == 0 && !hasAuthenticator(context, strType)) {  // flickr

            ContentResolver resolver = context.getContentResolver();
            String projection[] = { "user_token", "user_secret", "user_name", "user_id" };
            String where = "account_type = \"com.teltario.zenui.account.flickr\"";
            Cursor cursor = resolver.query(ACCOUNTS_URI, projection, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    String token = cursor.getString(0);
                    // The cursor is closed here because returning skips the close after the
                    // if/else.
                    cursor.close();
                    return token;
                } else {
                    LogUtils.d(TAG, "getToken: cursor is empty(flickr)");
                }
                cursor.close();
            } else {
                LogUtils.d(TAG, "getToken: cursor is null(flickr)");
            }
            return null;
        } else {
            Account account = getAccount(context, strType);
            if (null == account) return null;

            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "com.teltario.socialnetwork.data.ACCESS_TOKEN");
        }
    }

    /**
     * Reads column 3 (user_id) of the first row on the provider path, or the USER_ID user data of
     * the first account otherwise; null when neither exists.
     */
    public static String getUserID(Context context, String strType) {

        if (strType.compareTo("com.teltario.zenui.account.flickr") == 0 && !hasAuthenticator(context, strType)) {  // flickr

            ContentResolver resolver = context.getContentResolver();
            String projection[] = { "user_token", "user_secret", "user_name", "user_id" };
            String where = "account_type = \"com.teltario.zenui.account.flickr\"";
            Cursor cursor = resolver.query(ACCOUNTS_URI, projection, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    String userId = cursor.getString(3);
                    // Closed before returning for the same reason as in getToken.
                    cursor.close();
                    return userId;
                } else {
                    LogUtils.d(TAG, "getUserID: cursor is empty(flickr)");
                }
                cursor.close();
            } else {
                LogUtils.d(TAG, "getUserID: cursor is null(flickr)");
            }
            return null;
        } else {
            Account account = getAccount(context, strType);
            if (account == null) return null;

            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "com.teltario.socialnetwork.data.USER_ID");
        }
    }

    /**
     * On the Flickr provider path this deletes every row of that type and returns null, so the
     * return value alone does not tell a finished delete from a missing account. Otherwise it
     * removes the first account of the type through AccountManager with no callback or handler and
     * returns the future for the caller to wait on, or null when no account exists.
     */
    public static AccountManagerFuture<Boolean> removeAccount(Context context, String strType) {
        if (strType.compareTo("com.teltario.zenui.account.flickr") == 0 && !hasAuthenticator(context, strType)) {  // flickr
            String where = "account_type=?";
            String[] strTypes = new String[] { "com.teltario.zenui.account.flickr" };
            ContentResolver resolver = context.getContentResolver();
            int count = resolver.delete(ACCOUNTS_URI, where, strTypes);
            LogUtils.d(TAG, "Flickr Logout account: " + count);
            return null;
        }

        Account account = getAccount(context, strType);
        if (account != null) {
            LogUtils.d(TAG, "Logout account.");
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.removeAccount(account, null, null);
        } else {
            LogUtils.d(TAG, "Logout fail account already is null!");
        }
        return null;
    }

    /**
     * Scans every authenticator registered with AccountManager and reports whether any declares
     * exactly accountType; the result decides which store the other methods use.
     */
    public static boolean hasAuthenticator(Context context, String accountType) {
        boolean isFind = false;
        AccountManager accountManager = AccountManager.get(context);
        AuthenticatorDescription[] descriptions = accountManager.getAuthenticatorTypes();
        for (int i = 0; i < descriptions.length; i++) {
            if (descriptions[i].type.equals(accountType)) {
                isFind = true;
            }
        }
        return isFind;
    }

    /**
     * Acts only on the Flickr type; for any other type the method does nothing. With an
     * authenticator, the account, password and user data go to AccountManager. Otherwise a
     * provider row is built from four bundle entries, so userdata must be non-null there, and the
     * password is not stored.
     */
    public static void addAccountExplicitly(Context context, Account account, String password, Bundle userdata) {

        if (account.type.compareTo("com.teltario.zenui.account.flickr") == 0) {  // flickr
            if (hasAuthenticator(context, account.type)) {
                AccountManager accountManager = AccountManager.get(context);
                accountManager.addAccountExplicitly(account, password, userdata);
            } else {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();

                // Token, secret and id are read from the same bundle keys that the AccountManager
                // readers above query as user data, so both stores hold matching values.
                values.put("account_type", account.type);
                values.put("user_name", userdata.getString("com.teltario.socialnetwork.data.USER_NAME"));
                values.put("user_id", userdata.getString("com.teltario.socialnetwork.data.USER_ID"));
                values.put("user_secret", userdata.getString("com.teltario.socialnetwork.data.TOKEN_SECRET"));
                values.put("user_token", userdata.getString("com.teltario.socialnetwork.data.ACCESS_TOKEN"));

                resolver.insert(ACCOUNTS_URI, values);
            }
        }

    }

}
