/*
 * Holds one tunnel between the local device and a remote device. It keeps parallel arrays of local
 * and remote port strings, an atomic state code and call id, and two volatile flags for cancel and
 * started. State, call id, cancel and started change only through private setters, which the
 * nested Friend class exposes to a subclass whose exact runtime class must be
 * TunnelConnectionManager; other callers can only read them. getApiConfig caches the token config
 * fetched through the tunnel's local HTTPS port and returns copies, fetching again when forced or
 * when under one hour of validity remains. wakeUp reports success to its listener at once and
 * starts no task.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.natapi.SrvPort;
import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.obmevia.aws.api.ApiConfig;

public class TunnelConnection  
{
	private final static boolean DBG = HcConstants.DBG;
	
	private UserContext mUserContext = null;
	private String mUserId = null;
	//current device
	private String mDeviceId = null;
	//remote device
	private String mToDeviceId = null;
	/**
	 * mLocalPort and mRemotePort are paired by index: getSrvPort reads mRemotePort[p] for each
	 * local index p, so the remote array must be at least as long as the local one. Index 0 is
	 * read as the HTTP port and index 1 as the HTTPS port.
	 */
	private String[] mLocalPort = null; 		//local port
	private String[] mRemotePort = null; 	
	private long mCreatedTime = 0; 
	
	//tunnel connection info
	private ApiConfig mApiConfig = null;
	/**
	 * Atomic so that isConnected and the other is* checks see updates made on other threads; it is
	 * written only through setState, which Friend exposes.
	 */
	private AtomicInteger mState = null; 		//state: 0=none, 1=waking up, 2=making call, 3=connected, -1=error
	/**
	 * Starts at -1 in the constructor until Friend.setConnectionCallId assigns a real call id.
	 */
	private AtomicInteger mCallId = null; 	//call id
	private AsyncTask<Void, Void, Boolean> mWakingUpTask = null;
	/**
	 * Once set to true, mIsCancel is never reset, and while it is true setStartToConnection keeps
	 * mIsStartedToConnect false.
	 */
	private volatile boolean mIsCancel = false;
	private volatile boolean mIsStartedToConnect  = false;

	
	public TunnelConnection(UserContext userContext,
			String userId,
			String tmpDeviceId, 
			String localPorts[], 
			String remotePorts[])
	{
		mUserContext = userContext;
		mUserId = userId;
		
		//current device id
		mDeviceId = mUserContext.getDeviceId();
		
		//remote device id
		mToDeviceId = tmpDeviceId;
		
		mLocalPort = localPorts;
		mRemotePort = remotePorts;
		mCreatedTime = System.currentTimeMillis();
		
		mState = new AtomicInteger(0);
		mCallId = new AtomicInteger(-1);
		mWakingUpTask = null;
		mIsCancel = false;
		mIsStartedToConnect = false;
	}
	
	/**
	 * The count follows the local array only; a null local array gives 0.
	 */
	public int getSrvPortCnt() 
	{
		return getLocalPort()==null ? 0:getLocalPort().length;
	}

	/**
	 * Builds one SrvPort per index. For example, local {"8080","8443"} with remote {"80","443"}
	 * gives 8080→80 and 8443→443. A null local array gives an empty array.
	 */
	public SrvPort[] getSrvPort() 
	{
		SrvPort[] vals = new SrvPort[getSrvPortCnt()];
		
		for(int p=0;p<getSrvPortCnt();p++)
		{
			vals[p] = new SrvPort();
			vals[p].lport = getLocalPort()[p];
			vals[p].rport = getRemotePort()[p];
		}
		
		return vals;
	}
	
	public boolean isConnected()
	{
		return mState.get()==3;
	}
	
	public String getLocalDeviceId()
	{
		return mDeviceId;
	}
	
	public String getRemoteDeviceId()
	{
		return mToDeviceId;
	}
	
	public String[] getLocalPort() 
	{
		return mLocalPort;
	}
	
	/**
	 * Both the HTTP and HTTPS getters need at least two entries; with null or a single entry they
	 * return "" rather than element 0.
	 */
	public String getLocalHttpPort()
	{
		return mLocalPort!=null && mLocalPort.length>=2 ? mLocalPort[0]:"";
	}
	
	public String  getLocalHttpsPort()
	{
		return mLocalPort!=null && mLocalPort.length>=2 ? mLocalPort[1]:"";
	}
	
	public String[] getRemotePort() {
		return mRemotePort;
	}

	public int getState()
	{
		return mState.get();
	}
	
	public int getCallId()
	{
		return mCallId.get();
	}
	
	public boolean isCancel()
	{
		return mIsCancel;
	}
	
	public boolean isStartedToConnection()
	{
		return mIsStartedToConnect;
	}

	/**
	 * Cancel takes priority: after setCancel, any request to mark the connection as started is
	 * ignored and the flag stays false.
	 */
	private void setStartToConnection(boolean isStarted){
		if(mIsCancel)
			mIsStartedToConnect = false;
		else
			mIsStartedToConnect = isStarted;
	}
	
	/**
	 * Idempotent: a second call returns early, and the started flag is cleared together with
	 * setting cancel.
	 */
	private void setCancel()
	{
		if(mIsCancel)
			return;
		
		mIsCancel = true;
		mIsStartedToConnect = false;
	}
	
	private void setState(int state)
	{
		mState.set(state);
	}
	
	private void setCallId(int callid){
		mCallId.set(callid);
	}
	
	public boolean isWakingUp() {
		return mState.get() == 1;
	}

	public boolean isMakeingCall() {	
		return mState.get() == 2;
	}
	
	public boolean isError() {	
		return mState.get() == -1;
	}
	
	public boolean isStateNone() {	
		return mState.get() == 0;
	}

	/**
	 * The remaining time is the expiry instant minus now, in milliseconds. It counts as expired
	 * when at most 3,600,000 ms remain: 30 minutes left gives 1,800,000 and true, exactly one hour
	 * gives true, and a past date gives a negative value and true.
	 */
	private boolean isApiConfigExpire(String expireDate) 
	{
		Log.d("TunnelConnection", "expireTime=" + expireDate);
		
		//the token is treated as expired when less than one hour remains
		if(DBG)
		{
			Log.d("TunnelConnection", "expireTime value=" + new DateTime(expireDate).getValue());
			Log.d("TunnelConnection", "System.currentTimeMillis()=" + System.currentTimeMillis());
		}
		
		long diff = new DateTime(expireDate).getValue() - System.currentTimeMillis();
		
		if(diff > 60*60*1000 ) //more than 1 hour left
		{
			Log.d("TunnelConnection", "isApiConfigExpire false");
			return false;
		}
		else
		{
			Log.d("TunnelConnection", "isApiConfigExpire true");
			return true;
		}
	}
	
	/**
	 * Synchronized, so only one thread at a time can read or refill mApiConfig. On a cache hit it
	 * returns a new ApiConfig holding the cached field values, so assigning fields on the result
	 * leaves the cache unchanged.
	 */
	public synchronized ApiConfig getApiConfig(boolean forceUpdate) throws HcOperationException
	{
		
		ApiConfig apiConfig = null;
		if(!forceUpdate && mApiConfig != null 
				&& !isApiConfigExpire(mApiConfig.expireDate))
		{
			apiConfig = new ApiConfig();
			apiConfig.token = mApiConfig.token;
			apiConfig.webRelay = mApiConfig.webRelay;
			apiConfig.infoRelay = mApiConfig.infoRelay;
			apiConfig.searchServer = mApiConfig.searchServer;
			apiConfig.packageDisplay = mApiConfig.packageDisplay;
			apiConfig.capacity = mApiConfig.capacity;
			apiConfig.expireDate = mApiConfig.expireDate;
			apiConfig.teamFolderId = mApiConfig.teamFolderId;
			apiConfig.teamAdmin = mApiConfig.teamAdmin;
			apiConfig.diskFreeSpace = mApiConfig.diskFreeSpace;
			return apiConfig;
		}

		
		// The cache is cleared before the fetch, so a failed fetch leaves no cached config and the
		// next call tries again.
		mApiConfig = null;
		
		// When the remote device is not known, the method returns null without sending a request.
		HcDevice device = mUserContext.getDeviceMananger().getHcDevice(getRemoteDeviceId(), true);
		if(device == null)
		{
			return apiConfig;
		}
		
		// The token request goes to loopback on local port index 1, the tunnel's local HTTPS end,
		// so at least two local ports are required.
		String remoteIpPort = "127.0.0.1:" + getLocalPort()[1];
		ObtainToken obtainTokenRequest = new ObtainToken( mUserContext, mUserId, getRemoteDeviceId(), remoteIpPort, device.getAccessCode());
		
		long startTime = 0;
		String startTimeFormat = "";
		if(!forceUpdate ) //timing is only logged when the token is not force-updated
		{
			startTime = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			startTimeFormat = sdf.format(new Date()); // now
		}
		
		ObtainTokenResult obtainTokenResult = obtainTokenRequest.execute(forceUpdate);
		
		// On success both log entries are sent, with loginfinish code 0; on failure loginfinish
		// uses code 9 and the method returns null.
		if(obtainTokenResult.isResultSuccess())
		{
			if(!forceUpdate)
			{
				long endTime = System.currentTimeMillis();
				long during = endTime - startTime;
				SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", getRemoteDeviceId(), obtainTokenResult.getResultCode(), "", startTimeFormat, during, "", "");
				SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", getRemoteDeviceId(), 0, "", startTimeFormat, during, "", "");
			}

			
			// The new config is built with the local HTTPS port and cached. The caller gets a
			// separate copy, as on the cache path.
			mApiConfig = obtainTokenResult.getApiConfig(getLocalHttpsPort());
		
			apiConfig = new ApiConfig();
			apiConfig.token = mApiConfig.token;
			apiConfig.webRelay = mApiConfig.webRelay;
			apiConfig.infoRelay = mApiConfig.infoRelay;
			apiConfig.searchServer = mApiConfig.searchServer;
			apiConfig.packageDisplay = mApiConfig.packageDisplay;
			apiConfig.capacity = mApiConfig.capacity;
			apiConfig.expireDate = mApiConfig.expireDate;
			apiConfig.teamFolderId = mApiConfig.teamFolderId;
			apiConfig.teamAdmin = mApiConfig.teamAdmin;
			apiConfig.diskFreeSpace = mApiConfig.diskFreeSpace;
		}
		else
		{
			if(!forceUpdate)
			{
				long endTime = System.currentTimeMillis();
				long during = endTime - startTime;
				SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", getRemoteDeviceId(), obtainTokenResult.getResultCode(), "", startTimeFormat, during, "", "");
				SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", getRemoteDeviceId(), 9, "", startTimeFormat, during, "", "");
			}

		}
		
		return apiConfig;
	}
	
	/**
	 * The delay is not used. The listener is called synchronously on the caller's thread with
	 * result true, and mWakingUpTask is only logged.
	 */
	private void wakeUp(final long deaultDealy, final onConnectionWakeUpListener listener)
	{
		{
			Log.d("TunnelConnection", "wakeUp mWakingUpTask=" + mWakingUpTask);
		
			if (listener != null)
				listener.onConnectionWakeUp(this, true);
			
			return;
		}
	}
	
	/**
	 * Callback that receives the connection and whether waking it up succeeded.
	 */
	interface onConnectionWakeUpListener
	{
		public void onConnectionWakeUp(TunnelConnection mConnection, boolean result);
	}
	
	/**
	 * A simple friend class to call some private methods
	 * of  TunnelConnection
	 */
	public static abstract class Friend {
		/**
		 * The constructor compares against this exact class, so only a direct instance of
		 * TunnelConnectionManager passes. Any other subclass, including one derived from
		 * TunnelConnectionManager, gets UnsupportedOperationException.
		 */
		private static final Class<? extends Friend> friend = 
			 TunnelConnectionManager.class;
		  
		public Friend() {
			if (this.getClass() != friend) {
				throw new UnsupportedOperationException();
			}
		}
		
		protected final void setConnectionState(TunnelConnection connection, int state)  {
			connection.setState(state);
		}
		
		protected final void wakingUpConnection(TunnelConnection connection,  
							long timeout, onConnectionWakeUpListener listener) {
			connection.wakeUp(timeout, listener);
		}
		
		protected final void setConnectionCallId(TunnelConnection connection, int callId) {
			Log.d("TunnelConnection", "setConnectionCallId to " + callId);
			connection.setCallId(callId);
		}
		
		protected final void setConnectionIsCancel(TunnelConnection connection) {
			connection.setCancel();
		}
		
		protected final void setConnectionIsStarted(TunnelConnection connection, boolean isStarting) {
			connection.setStartToConnection(isStarting);
		}
		
	}
}
