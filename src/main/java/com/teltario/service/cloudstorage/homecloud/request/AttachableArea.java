package com.teltario.service.cloudstorage.homecloud.request;

/**
 * An area (a home cloud device's storage) the user may attach: its guid, access code, the host of
 * its device manager, its owner and its id.
 */
public class AttachableArea {
    String mAreaGuid;
    String mAccessCode;
    String mDeviceManagerHost;
    String mOwnerUserId;
    String mAttachableAreaId;

    public String getAreaGuid() {
        return mAreaGuid;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public String getDeviceManagerHost() {
        return mDeviceManagerHost;
    }

    public String getOwnerUserId() {
        return mOwnerUserId;
    }

    public String getAttachableAreaId() {
        return mAttachableAreaId;
    }
}
