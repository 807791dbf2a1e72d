/*
 * Fetches the user's home-cloud devices in two request stages and keeps them in a locked in-memory
 * cache. refreshLocal calls ListAttableArea, groups the areas by device manager host, calls
 * ListProfile once per distinct area guid, then pairs each area with the first node
 * HcDevice.createInstance accepts, filling both the caller's list and the cache. getHcDeviceList
 * serves the cache for up to three minutes after the last fetch, and getHcDevice looks a device up
 * by ID in the cache or in a fresh fetch. refreshDeviceState re-queries one device and copies its
 * new status into the cached copies. exit sets a flag that makes an in-progress fetch throw code
 * 208, and it empties the cache.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableArea;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableAreaResult;
import com.teltario.service.cloudstorage.homecloud.request.ListProfile;
import com.teltario.service.cloudstorage.homecloud.request.ListProfileResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserDeviceMananger implements IDeviceManager {
	private static final String TAG = "UserDeviceMananger";
	private static final boolean DBG = HcConstants.DBG;

	private final ArrayList<HcDevice> mCachedDeviceList;

	/**
	 * Guards mCachedDeviceList and mCachedTime; it is separate from the instance monitor held by
	 * refreshLocal, so readers are not blocked during network calls.
	 */
	private Object mCachLocker;
	private UserContext mUserContext;
	/**
	 * Volatile so a fetch running on another thread sees exit() between its requests; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean mIsExited;
	private volatile Long mCachedTime;

	/**
	 * Start time of the last fetch made through getHcDeviceList; it drives the three-minute reuse
	 * window there and is not touched by refresh().
	 */
	private volatile long mLastGetDeviceListTime;

	public UserDeviceMananger(UserContext userContext) {
		mUserContext = userContext;
		mCachedDeviceList = new ArrayList<HcDevice>();
		mCachLocker = new Object();
		// Long.MIN_VALUE marks a cache that has never been filled; containCache() tests for it.
		mCachedTime = Long.MIN_VALUE;
		mIsExited = false;
	}

	/**
	 * Returns a snapshot array taken under the lock, so callers can iterate it while a refresh
	 * replaces the cache contents.
	 */
	public HcDevice[] getCachedDevices() {
		synchronized (mCachLocker) {
			HcDevice[] tmpArray = new HcDevice[mCachedDeviceList.size()];
			mCachedDeviceList.toArray(tmpArray);
			return tmpArray;
		}
	}

	@Override
	public void getHcDeviceList(ArrayList<HcDevice> outList)
			throws HcOperationException {
		Log.d(TAG, "getHcDeviceList");
		if(outList == null)	throw new HcOperationException(6007, "outList is null");

		// An empty cache always forces a network fetch, whatever the timer says.
		if (mCachedDeviceList == null || mCachedDeviceList.size() == 0) {
			Log.d(TAG, "getHcDeviceList mCachedDeviceList == null || mCachedDeviceList.size() == 0");
			// The stamp is taken before the fetch, so it records when the attempt started.
			mLastGetDeviceListTime=System.currentTimeMillis();
			refresh(outList);
		} else {
			long refreshTime=System.currentTimeMillis()-mLastGetDeviceListTime;
			Log.d(TAG, "ganxin refreshTime:"+refreshTime);
			// 3*60*1000 is 180000 ms; for example, a call 200000 ms after the last stamp
			// refetches, while one at 100000 ms copies the cache.
			if(refreshTime>3*60*1000)
			{
				mLastGetDeviceListTime=System.currentTimeMillis();
				refresh(outList);
			}
			else
			{
				synchronized (mCachLocker) {
					outList.clear();
					outList.addAll(mCachedDeviceList);
				}
			}
		}
	}

	/**
	 * Always goes to the network and bypasses the freshness check in getHcDeviceList.
	 */
	public void refresh(ArrayList<HcDevice> outList)
			throws HcOperationException, NullPointerException {
		if (outList == null)
			throw new HcOperationException(6007,
					"outList is null");
		refreshLocal(outList);
	}

	@Override
	public void exit() {
		mIsExited = true;
		synchronized (mCachLocker) {
			mCachedDeviceList.clear();
		}
	}

	/**
	 * Synchronized on the instance, so concurrent fetches run one at a time. If it throws, outList
	 * has already been cleared and the cache keeps its old contents.
	 */
	synchronized private void refreshLocal(ArrayList<HcDevice> outList) throws HcOperationException {
		outList.clear();
		if (DBG)
			Log.d(TAG, "---- refreshLocal start -----");

		String userId = mUserContext.getUserId();
		String password = mUserContext.getPassword();
		Log.d(TAG, "---- refreshLocal start -----"+userId);
		// Throws only when both credentials are null; one null value is passed on to the request.
		if (userId == null && password == null)
			throw new HcOperationException(2,
					"userId == null && passwd == null");

		ListAttableAreaResult r = null;
		long time = System.currentTimeMillis();
		r = new ListAttableArea(mUserContext).execute();
		long nResponsedTime = System.currentTimeMillis() - time;
		SimpleDateFormat formattedDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The timestamp is formatted after the response arrives; nResponsedTime holds the
		// round-trip duration in ms.
		String strResponsedTime = formattedDate.format(new Date());
		if (r.isResultSuccess() == false) {
			SendLogHelper.getSendLogHelperInstance().sendLog(
					"listattachablearea", "", r.getResultCode(), "", strResponsedTime, nResponsedTime, "", "");
			SendLogHelper.getSendLogHelperInstance().sendLog(
					"loginfinish", "", 2,
					"", strResponsedTime, nResponsedTime, "", "");
			// In this stage result code 2 means authentication failure; in the ListProfile stage
			// the code checked is 1.
			if (r.getResultCode() == 2) {
				throw new HcOperationException(2,
						"AUTHENTICATION_FAIL in ListAttableArea");
			} else {
				throw new HcOperationException(999,
						"GENERAL_ERR in ListAttableArea");
			}
		}

		SendLogHelper.getSendLogHelperInstance().sendLog("listattachablearea",
				"", r.getResultCode(), "", strResponsedTime, nResponsedTime, "", "");

		// Checked after the first request so that an exit during the network wait stops the
		// remaining ListProfile calls.
		if (mIsExited) {
			throw new HcOperationException(208,
					"mIsExited is true");
		}

		AttachableArea[] aAttachableAreas = r.getAttachableAreas();

		// group the attachable areas by their device manager host
		HashMap<String, ArrayList<AttachableArea>> hostAreasmap = new HashMap<String, ArrayList<AttachableArea>>();
		// For example, areas A and B on host h1 and C on h2 give {h1:[A,B], h2:[C]}.
		int nArrayLen = aAttachableAreas.length;
		for (int i = 0; i < nArrayLen; i++) {
			AttachableArea item = aAttachableAreas[i];
			String deviceHost = item.getDeviceManagerHost();
			if (hostAreasmap.containsKey(deviceHost)) {
				ArrayList<AttachableArea> listAreas = hostAreasmap
						.get(deviceHost);
				listAreas.add(item);
			} else {
				ArrayList<AttachableArea> listAreas = new ArrayList<AttachableArea>();
				listAreas.add(item);
				hostAreasmap.put(deviceHost, listAreas);
			}
		}

		HashMap<String, ArrayList<DeviceNode>> deviceContainermap = new HashMap<String, ArrayList<DeviceNode>>();
		// Restarts the timer, so the durations logged from here on are measured from the start of
		// the ListProfile stage.
		time = System.currentTimeMillis();
		for (Map.Entry<String, ArrayList<AttachableArea>> entry : hostAreasmap
				.entrySet()) {
			String key = entry.getKey();
			ArrayList<AttachableArea> listAttachableAreas = entry.getValue();
			// Keeps each area guid once per host, in first-seen order; for example [g1,g2,g1]
			// becomes [g1,g2], so the profile is fetched twice rather than three times.
			ArrayList<String> listAreaGuids = new ArrayList<String>();
			int nListSize = listAttachableAreas.size();
			for (int i = 0; i < nListSize; i++) {
				AttachableArea area = listAttachableAreas.get(i);
				String strAreaGuid = area.getAreaGuid();
				if (listAreaGuids.contains(strAreaGuid) == false) {
					listAreaGuids.add(strAreaGuid);
				}
			}

			int nListSize2 = listAreaGuids.size();
			for (int i = 0; i < nListSize2; i++) {
				String area_guid = listAreaGuids.get(i);
				
				Log.d(TAG, "refreshLocal: areaGuild= " + area_guid+ ", key= " +key + ", usercontext(id)= " +mUserContext.getCusId());
				// One request per distinct (host, guid) pair; the nodes from every guid on the
				// same host are merged into one list for that host.
				ListProfileResult r2 = new ListProfile(mUserContext, key, "", area_guid).execute();
				if (r2.isResultSuccess() == false) {
					nResponsedTime = System.currentTimeMillis() - time;
					strResponsedTime = formattedDate.format(new Date());
					SendLogHelper.getSendLogHelperInstance().sendLog(
							"listprofile",
							"",
							r2.getResultCode(),
							"",
							strResponsedTime,
							nResponsedTime,
							"",
							"");
					SendLogHelper.getSendLogHelperInstance().sendLog(
							"loginfinish",
							"",
							5,
							"",
							strResponsedTime,
							nResponsedTime,
							"",
							"");
					if (r2.getResultCode() == 1) {
						throw new HcOperationException(
								2,
								"AUTHENTICATION_FAIL in ListProfile");
					} else {
						throw new HcOperationException(
								999,
								"GENERAL_ERR in ListProfile");
					}
				}

				if (mIsExited) {
					throw new HcOperationException(208,
							"mIsExited is true");
				}

				DeviceNode[] deviceNodes = r2.getDeviceNodes();
				// Every host has at least one area, and so at least one guid, so each host key
				// ends up in deviceContainermap, which the lookup at the cache-building step
				// relies on.
				if (deviceContainermap.containsKey(key)) {
					ArrayList<DeviceNode> listNodes = deviceContainermap
							.get(key);
					for (int j = 0; j < deviceNodes.length; ++j) {
						listNodes.add(deviceNodes[j]);
					}
				} else {
					ArrayList<DeviceNode> listNodes = new ArrayList<DeviceNode>();
					for (int j = 0; j < deviceNodes.length; ++j) {
						listNodes.add(deviceNodes[j]);
					}
					deviceContainermap.put(key, listNodes);
				}
			}
		}

		long outUpdateTime = System.currentTimeMillis();

		// The cache is rebuilt under the lock in a single pass, so readers see either the old list
		// or the complete new one. outList receives the same devices in the same order.
		synchronized (mCachLocker) {
			mCachedDeviceList.clear();
			for (Map.Entry<String, ArrayList<AttachableArea>> entry : hostAreasmap
					.entrySet()) {
				String key = entry.getKey();
				ArrayList<AttachableArea> listAttachableAreas = entry.getValue();
				ArrayList<DeviceNode> listDeviceNode = deviceContainermap
						.get(key);
				
				if (DBG) Log.d(TAG, "");
				if (DBG) Log.d(TAG, "  attachableAreas size= "
						+ listAttachableAreas.size());
				if (DBG) Log.d(TAG, "  profiles        size= "
						+ listDeviceNode.size());
				for (AttachableArea area : listAttachableAreas) {
					if (DBG) Log.d(TAG, " area guid ="+area.getAreaGuid());
					// the first node that yields a device for this area wins
					for (DeviceNode d : listDeviceNode) {	
						// A null result means this node does not form a device with this area. An
						// area for which no node on its host qualifies adds no device.
						HcDevice device = HcDevice.createInstance(area, d,
								outUpdateTime);
						if (device != null) {
							if (DBG) Log.d(TAG, " deviceId =" + d.getID());
							
							// This is time since the ListProfile stage began, not the time for
							// this device alone.
							long device_time = System.currentTimeMillis() - time;
							String device_time_time = formattedDate.format(new Date());
							SendLogHelper.getSendLogHelperInstance().sendLog(
									"listprofile",
									d.getID(),
									0,
									"",
									device_time_time,
									device_time,
									"",
									"");

							outList.add(device);
							mCachedDeviceList.add(device);
							break;
						}

					}

				}
			}
			// Set even when no devices were found, so containCache() becomes true after any
			// successful fetch.
			mCachedTime = outUpdateTime;
		}
		if (DBG)
			Log.d(TAG, "---- refreshLocal end -----");

	}

	public boolean containCache() {
		return getCacheTime() != Long.MIN_VALUE;
	}

	public long getCacheTime() {
		synchronized (mCachLocker) {
			return mCachedTime;
		}
	}

	@Override
	public HcDevice getHcDevice(String deviceId, boolean isUseCache)
			throws HcOperationException {
		ArrayList<HcDevice> listDevices = null;
		// Uses a fresh fetch when isUseCache is false or nothing has been cached yet. The search
		// is linear and returns null when no ID matches.
		if (containCache() && isUseCache) {
			HcDevice[] hcDeviceArry = getCachedDevices();
			listDevices = new ArrayList<HcDevice>(hcDeviceArry.length);
			for (int i = 0; i < hcDeviceArry.length; i++) {
				listDevices.add(hcDeviceArry[i]);
			}
		} else {
			listDevices = new ArrayList<HcDevice>();
			refresh(listDevices);
		}

		for (HcDevice d : listDevices) {
			if (d.getID().equals(deviceId)) {
				return d;
			}
		}
		return null;
	}

	@Override
	public void refreshDeviceState(HcDevice inDevice)
			throws HcOperationException {
		if (DBG)
			Log.d(TAG, "---- refreshDeviceState start -----");

		String userId = mUserContext.getUserId();
		String password = mUserContext.getPassword();
		if (userId == null && password == null)
			throw new HcOperationException(2,
					"userId == null && passwd == null");

		long time = System.currentTimeMillis();
		SimpleDateFormat formattedDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Unlike refreshLocal, the timestamp here is formatted before the request is sent.
		String strResponsedTime = formattedDate.format(new Date());

		ListProfileResult r2 = null;
		// Passes the device's own ID in the argument slot where refreshLocal passes an area guid.
		r2 = new ListProfile(mUserContext, inDevice.getDeviceManagerHost(), "",
				inDevice.getID()).execute();

		long nResponsedTime = System.currentTimeMillis() - time;
		if (r2.isResultSuccess() == false) {
			SendLogHelper.getSendLogHelperInstance().sendLog("listprofile", "",
					r2.getResultCode(), "", strResponsedTime, nResponsedTime, "", "");
			SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", "",
					5, "", strResponsedTime, nResponsedTime, "", "");

			if (r2.getResultCode() == 1) {
				throw new HcOperationException(
						2,
						"AUTHENTICATION_FAIL in ListProfile");
			} else {
				throw new HcOperationException(999,
						"GENERAL_ERR in ListProfile");
			}
		}

		if (mIsExited) {
			throw new HcOperationException(208,
					"mIsExited is true");
		}

		DeviceNode[] deviceNodes = r2.getDeviceNodes();
		// Stays -1 if no returned node has the device's ID; in that case neither inDevice nor the
		// cache is changed.
		int newStatus = -1;
		boolean found = false;
		for (DeviceNode deviceNode : deviceNodes) {
			if (deviceNode.getID().equals(inDevice.getID())) {
				if (DBG)
					Log.d(TAG, "device:" + inDevice.getID() + " new state="
							+ newStatus);
				SendLogHelper.getSendLogHelperInstance().sendLog("listprofile",
						inDevice.getID(), r2.getResultCode(), "", strResponsedTime, nResponsedTime, "", "");
				newStatus = deviceNode.getStatus();
				// Updates the caller's object directly; the cached copies are updated in the
				// locked loop below.
				inDevice.setStatus(newStatus);
				found = true;

				break;
			}
		}

		long outUpdateTime = System.currentTimeMillis();

		synchronized (mCachLocker) {

			for (HcDevice device : mCachedDeviceList) {
				if (found && device.getID().equals(inDevice.getID())) {
					if (DBG)
						Log.d(TAG, "refresh cache, device:"
								+ inDevice.getID() + " new state=" + newStatus);
					device.setStatus(newStatus);
				}
			}
			// The cache time advances even when the device was not found in the response.
			mCachedTime = outUpdateTime;
		}
		if (DBG)
			Log.d(TAG, "---- refreshDeviceState end -----");
	}
}
