/*
 * Keeps the set of Google accounts the app has authorized, in memory and in SharedPreferences, and
 * hands out a Plus-enabled GoogleApiClient or an OAuth token for an account given either its name
 * or its numeric user id. get() builds one shared instance, and building it restores the name set
 * and each name's id from preferences. addNewAccount and removeByName change the name set, the
 * name-to-AuthorizeInfo map and the id-to-name map together, and then persist the change.
 * Preferences hold one string set of names plus one "com.google@name_to_id[name]" entry per name.
 */
package com.teltario.socialnetwork.googleplus.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.googleplus.util.Utility;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.StringUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AccountSet {

    private static final String TAG = AccountSet.class.getSimpleName();
    /**
     * The shared instance is created lazily by get(); it is volatile so that the unlocked first
     * null check sees a fully constructed object.
     */
    private static volatile AccountSet mAccountSet = null;
    /**
     * Keyed by account name; each value holds that account's user id and its GoogleApiClient.
     */
    private HashMap<String, AuthorizeInfo> mAuthInfos = null;
    /**
     * Reverse index from user id to account name, kept in step with mAuthInfos by addNewAccount
     * and removeByName so that numeric ids resolve to names.
     */
    private HashMap<String, String> mIDToName = null;
    /**
     * A working copy of the names persisted under "com.google@account_name_list"; storeNamesPref
     * writes the whole set back.
     */
    private Set<String> mAccountNames = null;
    private Context mContext;

    private AccountSet(Context context) {
        mContext = context;
        restoreSet();
        mAccountSet = this;
    }

    /**
     * Only the context passed on the first call is kept; later calls return the same instance
     * whatever context they pass.
     */
    public static AccountSet get(Context context) {
        if (mAccountSet == null) {
            synchronized (AccountSet.class) {
                if (mAccountSet == null) {
                    mAccountSet = new AccountSet(context);
                }
            }
        }
        return mAccountSet;
    }

    /**
     * Restored AuthorizeInfo objects get a freshly built, unconnected client, since no client is
     * passed to build. A listed name whose id entry is missing or empty makes this throw
     * IllegalArgumentException, which fails the constructor and so fails get().
     */
    private void restoreSet() {
        mAuthInfos = new HashMap<String, AuthorizeInfo>();
        mIDToName = new HashMap<String, String>();
        SharedPreferences pref = mContext.getSharedPreferences(
                "com.teltario.socialnetwork.pref.AUTH_DATA",
                Context.MODE_PRIVATE);
        // Copy the set: the one returned by SharedPreferences must not be modified in place
        mAccountNames = new HashSet<String>(
                pref.getStringSet("com.google@account_name_list", new HashSet<String>()));

        LogUtils.d(TAG, "Restore account client.");
        String idName = null;
        // For example, names {"a@x"} with "com.google@name_to_id[a@x]" = "123" gives mAuthInfos
        // a@x -> info(123) and mIDToName 123 -> a@x.
        for (String accountName : mAccountNames) {
            idName = pref.getString("com.google@name_to_id" + "[" +
                    accountName + "]", "");
            if (TextUtils.isEmpty(idName)) {
                throw new IllegalArgumentException("Restore id is incorrect!");
            }
            LogUtils.d(TAG, "restore account name:%s, id:%s",
                    accountName, StringUtils.getMasked(idName, 5));
            mAuthInfos.put(accountName, new AuthorizeInfo
                    .Builder(mContext)
                    .build(accountName, idName));
            mIDToName.put(idName, accountName);
        }
    }

    /**
     * Re-adding an existing name replaces its AuthorizeInfo and drops the previous id from the
     * reverse map, so the old id stops resolving to this name.
     */
    public void addNewAccount(String accountName, String id, GoogleApiClient client) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "Add new account=%s, userId=%s", accountName, id);
        } else {
            LogUtils.d(TAG, "Add new account");
        }
        mAccountNames.add(accountName);
        AuthorizeInfo oldInfo = mAuthInfos.get(accountName);
        if (oldInfo != null) {
            mIDToName.remove(oldInfo.getUserId());
        }
        mIDToName.put(id, accountName);
        mAuthInfos.put(accountName, new AuthorizeInfo
                .Builder(mContext)
                .build(accountName, id, client));

        SharedPreferences pref = mContext.getSharedPreferences(
                "com.teltario.socialnetwork.pref.AUTH_DATA",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // storeNamesPref puts and commits the name set on this same editor; the id entry below is
        // then added and committed in a second commit.
        storeNamesPref(editor);
        editor.putString("com.google@name_to_id" + "[" +
                accountName + "]", id);
        editor.commit();
    }

    /**
     * A null editor makes this open its own. Either way it commits before returning.
     */
    private void storeNamesPref(SharedPreferences.Editor editor) {
        if (editor == null) {
            SharedPreferences pref = mContext.getSharedPreferences(
                    "com.teltario.socialnetwork.pref.AUTH_DATA",
                    Context.MODE_PRIVATE);
            editor = pref.edit();
        }
        LogUtils.d(TAG, "storeSet mAccountNames size=%d", mAccountNames.size());
        editor.putStringSet("com.google@account_name_list",
                mAccountNames);
        editor.commit();
    }

    /**
     * Remove account with name from registered account list.
     * @param name account name.
     */
    public void removeByName(String name) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "remove name=%s", name);
        } else {
            LogUtils.d(TAG, "remove name");
        }
        // Removing an unknown name is not an error; the id entry is still removed and the name
        // list rewritten.
        mAccountNames.remove(name);
        AuthorizeInfo info = mAuthInfos.get(name);
        if (info != null) {
            String id = info.getUserId();
            LogUtils.d(TAG, "id=%s", id);
            mIDToName.remove(id);
            // Blanking the user id makes any code still holding this AuthorizeInfo see the account
            // as unauthorized.
            info.clear();
        }
        mAuthInfos.remove(name);
        SharedPreferences pref = mContext.getSharedPreferences(
                "com.teltario.socialnetwork.pref.AUTH_DATA",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("com.google@name_to_id" + "[" +
                name + "]");
        editor.commit();
        storeNamesPref(editor);
    }
    /**
     * Is the account authorize by id
     * @param userId user id
     * @return true if authorize, else false.
     */
    public boolean isAccountAuthorizeByID(String userId) {
        // An unknown id maps to a null name, and HashMap.get(null) then finds nothing, so the
        // result is false.
        String name = mIDToName.get(userId);
        AuthorizeInfo authInfo = mAuthInfos.get(name);
        if (authInfo == null) {
            return false;
        }
        // An info whose id was blanked by clear() counts as not authorized.
        return !TextUtils.isEmpty(authInfo.getUserId());
    }
    /**
     * Is the account authorize by account name
     * @param name account name
     * @return true if account is authorized, else false.
     */
    public boolean isAccountAuthorizeByName(String name) {
        AuthorizeInfo authInfo = mAuthInfos.get(name);
        if (authInfo == null) {
            return false;
        }
        return !TextUtils.isEmpty(authInfo.getUserId());
    }
    /**
     * get Account name by user id.
     * @param id user id.
     * @return account name.
     */
    public String getNameByID(String id) {
        return mIDToName.get(id);
    }
    /**
     * Get connected Google Api Client.
     * @param unknownID account id or name
     * @return connected GoogleApiClient
     */
    public GoogleApiClient getGoogleApiClient(String unknownID) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "getGoogleApiClient unknowID:" + unknownID);
        } else {
            LogUtils.d(TAG, "getGoogleApiClient unknowID");
        }
        String name = unknownID;
        if (Utility.isNum(unknownID)) {
            //Map from user id to name
            name = getNameByID(unknownID);
        }
        AuthorizeInfo authInfo = mAuthInfos.get(name);
        if (authInfo == null) {
            return null;
        }
        if (LogUtils.DEBUG) {
            if (authInfo.getGoogleApiClient() != null) {
                LogUtils.d(TAG, "return GoogleApiClient name = " +
                        Plus.AccountApi.getAccountName(authInfo.getGoogleApiClient()));
            } else {
                LogUtils.d(TAG, "return GoogleApiClient name = null");
            }
        } else {
            LogUtils.d(TAG, "return GoogleApiClient");
        }
        return authInfo.getGoogleApiClient();
    }

    /**
     * Resolves the name the same way as getGoogleApiClient, then asks AccountManager for a token
     * on the matching device account of type "com.google". getResult() blocks until the request
     * finishes. The result is null when the name can't be resolved or no such account exists, ""
     * when the request throws, and otherwise the bundle's value, which may itself be null.
     */
    public String getAuthToken(String unknownID) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "getAuthToken unknowID:" + unknownID);
        } else {
            LogUtils.d(TAG, "getAuthToken unknowID");
        }
        String name = unknownID;
        if (Utility.isNum(unknownID)) {
            //Map from user id to name
            name = getNameByID(unknownID);
        }
        if (TextUtils.isEmpty(name)) {
            LogUtils.d(TAG, "Can't map id to name.");
            return null;
        }
        Account account = AccountUtils.getAccountByName(mContext, "com.google", name);
        if (account == null) {
            return null;
        }
        AccountManager am = AccountManager.get(mContext);
        // Stays "" when any of the three caught exceptions is thrown.
        String token = "";
        try {
            Bundle bundle = am.getAuthToken(account,
                    "oauth2:http://picasaweb.google.com/data/", null, null, null, null)
                    .getResult();
            token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            LogUtils.d(TAG, "Token " + (TextUtils.isEmpty(token) ? "is null or empty." : "is get."));
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }
}
