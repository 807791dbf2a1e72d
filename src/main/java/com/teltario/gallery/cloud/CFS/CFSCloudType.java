package com.teltario.gallery.cloud.CFS;

/**
 * One row of the account helper's available-clouds list: the cloud's name and its account type.
 */
public class CFSCloudType {
    private final String mName;
    private final String mAccountType;

    public CFSCloudType(String name, String accountType) {
        mName = name;
        mAccountType = accountType;
    }

    public String getName() {
        return mName;
    }

    public String getAccountType() {
        return mAccountType;
    }
}
