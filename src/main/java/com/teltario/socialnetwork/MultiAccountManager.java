/*
 * Keeps a table that maps each social-network source name to its mask value, a multi-account flag
 * and an Android account type, and answers per-source questions from it. A source int is used only
 * when SocialNetworkSource.checkInputMaskIsSingle accepts it; it is then turned into a table key
 * with SocialNetworkSource.getSourceString. For a source with a real account type, account names
 * come from AccountManager. "ACCOUNT_SINGLE" serves both as the type of single-account sources and
 * as the fallback for rejected or unknown ones.
 */
package com.teltario.socialnetwork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.teltario.socialnetwork.constants.SocialNetworkSource;

import java.util.ArrayList;
import java.util.HashMap;

/** checking if a source can support multiple accounts or not */
public class MultiAccountManager {

    /**
     * One table entry: the source's mask value, whether it allows several accounts, and the
     * account type used to list them.
     */
    public static class MULTI_DETAIL {
        public int mSource;
        public boolean mIsMultiple;
        public String mAccountType;

        public MULTI_DETAIL(int source, boolean isMultiple, String accountType){
            this.mSource = source;
            this.mIsMultiple = isMultiple;
            this.mAccountType = accountType;
        }
    }
    /**
     * Keys must equal the strings that getSourceString returns. In this table only "Picasa" has
     * the multiple flag set and an account type other than "ACCOUNT_SINGLE", namely "com.google".
     */
    public final static HashMap<String, MULTI_DETAIL> SOURCE_MULTI_ACCOUNT_MAP;
    static{
        SOURCE_MULTI_ACCOUNT_MAP = new HashMap<String, MULTI_DETAIL>();
        SOURCE_MULTI_ACCOUNT_MAP.put("Facebook", new MULTI_DETAIL(1, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Flickr", new MULTI_DETAIL(2, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Sylelin", new MULTI_DETAIL(4, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("RenRen", new MULTI_DETAIL(8, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Twitter", new MULTI_DETAIL(16, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("SinaWeibo", new MULTI_DETAIL(32, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("TencentWeibo", new MULTI_DETAIL(64, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Picasa", new MULTI_DETAIL(128, true, "com.google"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Linkedin", new MULTI_DETAIL(256, false, "ACCOUNT_SINGLE"));
    }

    /**
     * Returns the entry's mIsMultiple flag. It returns false when checkInputMaskIsSingle rejects
     * the source or the source name has no entry.
     */
    public final static boolean isSourceSupportMultiAccount(int source){
        if(SocialNetworkSource.checkInputMaskIsSingle(source) && SOURCE_MULTI_ACCOUNT_MAP != null && SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)) != null)
            return SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)).mIsMultiple;
        else
            return false;
    }

    /**
     * Falls back to "ACCOUNT_SINGLE" both for a rejected source and for a name that is not in the
     * table.
     */
    public final static String getAccountType(int source){
        if(SocialNetworkSource.checkInputMaskIsSingle(source) && SOURCE_MULTI_ACCOUNT_MAP != null){
            if(SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)) != null)
                return SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)).mAccountType;
            else
                return "ACCOUNT_SINGLE";
        }
        else
            return "ACCOUNT_SINGLE";
    }

    /**
     * Never returns null. The list is empty for a rejected source, a source whose type is
     * "ACCOUNT_SINGLE", or a null context. Otherwise it holds the name of every device account of
     * that type, for example every "com.google" account for the Picasa entry.
     */
    public final static ArrayList<String> getMultiAccountName(Context context, int source){

        ArrayList<String> accountNameList = new ArrayList<String>();
        if(!SocialNetworkSource.checkInputMaskIsSingle(source) || getAccountType(source).equals("ACCOUNT_SINGLE") || context == null)
            return accountNameList;

        AccountManager accountManager = AccountManager.get(context);
        final Account[] account = accountManager.getAccountsByType(getAccountType(source));
        if(account != null){
            for (Account a : account) {
                accountNameList.add(a.name);
            }
            return accountNameList;
        }
        else
            return accountNameList;

    }

    /**
     * Returns true for any source other than 128. For 128 the result depends on the account name,
     * as traced below.
     */
    public final static boolean checkAccountNameAvaiable(Context context, int source, String accountName){
        // only the Picasa source (mask 128) needs an account name check
        if(source == 128){
            if(!TextUtils.isEmpty(accountName)){
                if(accountName.split("@").length == 2){
                    return getMultiAccountName(context, source).contains(accountName);
                }
                else if(accountName.equals("ACCOUNT_LOGIN_NEW_ONE"))
                    return true;
            }
            return false;
        }
        else
            return true;
    }
}
