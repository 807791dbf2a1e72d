package com.teltario.service.cloudstorage.homecloud.request;

/**
 * A device profile of the device manager: id, status, name, services, NAT type, description and
 * address.
 */
public class DeviceNode {
    String mID;
    int mStatus;
    String mName;
    String mService;
    String mNat;
    String mDesc;
    String mIp;

    public String getID() {
        return mID;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getName() {
        return mName;
    }

    public String getService() {
        return mService;
    }

    public String getNat() {
        return mNat;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getIp() {
        return mIp;
    }
}
