/*
 * Mutable pair of a server's friendly name and UUID, kept by the device list adapter.
 */
package com.teltario.DLNA.DMC;

public class NearbyDeviceInfo {

    private String mFriendlyName;
    private String mUuid;

    public NearbyDeviceInfo(String name, String uuid){
        set(name,uuid);
    }

    public void set(String name, String uuid){
        mFriendlyName = name;
        mUuid = uuid;
    }

    public String getName() {
        return mFriendlyName;
    }

    public String getUuid() {
        return mUuid;
    }
}
