/*
 * Snapshot of one home-cloud device, built by createInstance from a matching attachable area and
 * device node. The factory rejects the pair unless both exist, the area GUID is non-empty and
 * equals the node ID, and an access code is present. Only the status changes afterwards. setStatus
 * stamps the refresh time, which HcConnection compares with the clock to decide when a cached
 * status is stale.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;

public class HcDevice {
    private String mDeviceID;
    private int mDevicestatus;
    private String mDeviceName;
    private String mDeviceService;
    private String mDeviceNat;
    private String mDeviceDesc;
    private String mDeviceIp;
    
    private String mAttachableAreaId;
    private String mAreaUuid;
    private String mOwnerUserId;
    private String mAccessCode;    
    private String mDeviceManagerHost;
    
    private long mModifiedTime;
    private long mLastRefreshTime;
    
    /**
     * Private, so instances come only from createInstance.
     */
    private HcDevice() {        
    }
  
    public static HcDevice createInstance(
            AttachableArea area,
            DeviceNode node,
            long modifiedTime) {
        
        if(area == null || node == null) {
            return null;
        }
        
        if(area.getAreaGuid() == null || node.getID() == null) {
            return null;
        }

        // Runs after the null check on the GUID above. An empty GUID, or a missing or empty access
        // code, gives null.
        if(area.getAreaGuid().length() == 0 || area.getAccessCode() == null || area.getAccessCode().length() == 0) {
            return null;
        }
    
        // Pairs whose area GUID differs from the node ID are rejected, so a created device's area
        // UUID and ID are equal.
        if(area.getAreaGuid().equals(node.getID()) == false) { 
            return null;
        }
        
        HcDevice device = new HcDevice();
        
        /* AttachableArea */
        device.mOwnerUserId = area.getOwnerUserId();
        device.mAttachableAreaId = area.getAttachableAreaId();
        device.mDeviceManagerHost = area.getDeviceManagerHost();
        device.mAccessCode = area.getAccessCode();
        device.mAreaUuid = area.getAreaGuid();
        
        /* DeviceNode */
        device.mDeviceID = node.getID();
        device.mDevicestatus = node.getStatus();
        device.mDeviceName = node.getName();
        device.mDeviceService = node.getService();
        device.mDeviceNat = node.getNat();
        device.mDeviceDesc = node.getDesc();
        device.mDeviceIp = node.getIp();
        device.mModifiedTime = modifiedTime;
        
        // The refresh clock starts at the given modification time, so a device built from an old
        // modifiedTime already counts as stale to HcConnection's three-minute check.
        device.mLastRefreshTime = modifiedTime;
        
        return device;
    }

    public String getDeviceManagerHost() {
        return mDeviceManagerHost;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public String getAreaUuid() {
        return mAreaUuid;
    }

    public String getID() {
        return mDeviceID;
    }

    public int getStatus() {
        return mDevicestatus;
    }

    public String getName() {
        return mDeviceName;
    }
    
    public long getmLastRefreshTime() {
        return mLastRefreshTime;
    }

    /**
     * These checks read status 2 as online, 0 as offline and 4 as NIC alive; any other value
     * matches none of them.
     */
    public boolean isOnline() {
        return (mDevicestatus == 2);
    }

    public boolean isOffline() {
        return (mDevicestatus == 0);
    }
    
    public boolean isNicAlive() {
        return (mDevicestatus == 4);
    }

    /**
     * Stamps the wall clock on every update, even to the same value, which restarts the staleness
     * window.
     */
    public void setStatus(int newStatus) {
        mDevicestatus = newStatus;
        mLastRefreshTime = System.currentTimeMillis();
    }
 }
