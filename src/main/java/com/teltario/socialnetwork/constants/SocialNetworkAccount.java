/*
 * Maps single-bit source values to account-type strings in two lookup tables, both filled once
 * when the class loads. The keys are the same bit values used by SocialNetworkSource (1, 2, 4, 16,
 * 32, 64, 128, 256). Only the second table can be reached from outside, through
 * getAZSSupportAccountType.
 */
package com.teltario.socialnetwork.constants;

import android.util.SparseArray;

public class SocialNetworkAccount {
    private static SparseArray<String> ACCOUNT_MAP = new SparseArray<String>();
    /**
     * Uses the same keys as ACCOUNT_MAP. The Facebook and Google entries are identical in both
     * tables, while the other six use a different package prefix.
     */
    private static SparseArray<String> AZS_ACCOUNT_MAP;

    static {
         ACCOUNT_MAP.put(1, 
                "com.facebook.auth.login");
         ACCOUNT_MAP.put(2, 
                 "com.teltario.socialnetwork.account.flickr");
         ACCOUNT_MAP.put(256, 
                 "com.teltario.socialnetwork.account.linkedin");
         ACCOUNT_MAP.put(128, 
                 "com.google");
         ACCOUNT_MAP.put(4, 
                 "com.teltario.socialnetwork.account.sylelin");
         ACCOUNT_MAP.put(32, 
                 "com.teltario.socialnetwork.account.sinaweibo");
         ACCOUNT_MAP.put(16, 
                 "com.teltario.socialnetwork.account.twitter");
         ACCOUNT_MAP.put(64, 
                 "com.teltario.socialnetwork.account.tencentweibo");
         
         AZS_ACCOUNT_MAP = new SparseArray<String>();
         AZS_ACCOUNT_MAP.put(1, 
                 "com.facebook.auth.login");
         AZS_ACCOUNT_MAP.put(2, 
                 "com.teltario.zenui.account.flickr");
         AZS_ACCOUNT_MAP.put(256, 
                 "com.teltario.zenui.account.linkedin");
         AZS_ACCOUNT_MAP.put(128, 
                 "com.google");
         AZS_ACCOUNT_MAP.put(4, 
                 "com.teltario.zenui.account.sylelin");
         AZS_ACCOUNT_MAP.put(32, 
                 "com.teltario.zenui.account.sinaweibo");
         AZS_ACCOUNT_MAP.put(16, 
                 "com.teltario.zenui.account.twitter");
         AZS_ACCOUNT_MAP.put(64, 
                 "com.teltario.zenui.account.tencentweibo");
    }
    
    /**
     * Looks up one source bit. SparseArray.get returns null for a key that was never put, such as
     * 8 or a combined mask like 3 (1|2), so callers must handle null.
     */
    public static String getAZSSupportAccountType(int source) {
        return AZS_ACCOUNT_MAP.get(source);
    }
}
