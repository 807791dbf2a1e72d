/*
 * Keeps one HcConnection per remote device id in a list and creates it on the first lookup.
 * Closing one connection or exiting cancels connections before dropping them from the list. The
 * list has no locking.
 */
package com.teltario.service.cloudstorage.homecloud;

import java.util.ArrayList;

public class UserConnectionManager implements IConnectionManager 
{
	/** the open connections to remote devices */
	private ArrayList<HcConnection> mConnections = null;
	
	private UserContext mUserContext = null;
	
	public UserConnectionManager( UserContext context )
	{
		mUserContext = context;
		mConnections = new ArrayList<HcConnection>();
	}
	
	/**
	 * Get-or-create: an unknown id adds a new connection, so the list grows by one for each
	 * distinct id. A null or empty id returns null and creates nothing.
	 */
	public HcConnection getHcConnection(String deviceid)
	{
		if(deviceid == null || deviceid.length() == 0 )
			return null;
		
		HcConnection ret = null;
		
		for(HcConnection connection : mConnections)
		{
			if(connection.getRemoteDeviceId().equals(deviceid))
			{
				ret = connection;
				break;
			}
		}
		
		if(ret == null)
		{
			ret = new HcConnection(mUserContext, deviceid);
			mConnections.add(ret);
		}
		
		return ret;
	}
	
	/**
	 * Each connection is cancelled before the list is cleared, so no dropped connection is left
	 * running.
	 */
	public void exit()
	{
		for(HcConnection connection : mConnections)
		{
			connection.cancel();
		}
		mConnections.clear();
	}
	
	/**
	 * Removes only the first connection matching the id, and does nothing when there is no match.
	 */
	public void closeConnection(String deviceid)
	{
		if(deviceid == null || deviceid.length() == 0 )
			return;
		
		HcConnection c = null;
		
		for(HcConnection connection : mConnections)
		{
			if(connection.getRemoteDeviceId().equals(deviceid))
			{
				c = connection;
				break;
			}
		}
		
		if(c != null)
		{
			c.cancel();
			mConnections.remove(c);
		}
	}
	
	public int getConnectionCount()
	{
		return  mConnections.size();
	}

}
