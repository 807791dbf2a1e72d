/*
 * Contract for fetching one device by key, filling a list the caller supplies, refreshing a
 * device's state and shutting down.
 */
package com.teltario.service.cloudstorage.homecloud;

import java.util.ArrayList;

public interface IDeviceManager {
	HcDevice getHcDevice(String deviceKey, boolean getState) throws HcOperationException;
	
	void getHcDeviceList(ArrayList<HcDevice> deviceList) throws HcOperationException;
	
	void refreshDeviceState(HcDevice device) throws HcOperationException;
	
	void exit();
}
