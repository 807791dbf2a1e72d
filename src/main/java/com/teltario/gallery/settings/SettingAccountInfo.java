/*
 * An immutable value holding a cloud account's title, icon resource id, cloud name, user name and
 * sync flag. All are set once in the constructor and read through getters.
 */
package com.teltario.gallery.settings;

/**
 * One signed-in cloud account as the account settings list shows it.
 */
public class SettingAccountInfo implements Cloneable {
    private final String mCloudTitle;
    private final int mCloudIconResource;
    private final String mCloudName;
    private final String mUserName;
    private final boolean mSyncable;

    public SettingAccountInfo(String cloudTitle, int cloudIconResource, String cloudName,
            String userName, boolean syncable) {
        mCloudTitle = cloudTitle;
        mCloudIconResource = cloudIconResource;
        mCloudName = cloudName;
        mUserName = userName;
        mSyncable = syncable;
    }

    public String getCloudTitle() {
        return mCloudTitle;
    }

    public int getCloudIconResource() {
        return mCloudIconResource;
    }

    public String getCloudName() {
        return mCloudName;
    }

    public String getUserName() {
        return mUserName;
    }

    public boolean getSyncable() {
        return mSyncable;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a field-by-field copy, which is a complete copy here since all fields
        // are final Strings and primitives. Declaring Cloneable is what keeps Object.clone from
        // throwing.
        return super.clone();
    }
}
