/*
 * Base class for user tasks that need a home-cloud connection. It keeps the connection, message,
 * relay Messenger and retry flag in public fields for subclasses, and passes the context, message
 * and relay on to UserTasks. Its doInBackground returns null, so each concrete task overrides it.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserConnectionTask extends UserTasks {
	public HcConnection hcConnection;
	public MsgObj msgObj ;
	public Messenger relayTo;
	public boolean retry = false;
	public boolean isInsert = false;
	
	public UserConnectionTask(UserContext context, MsgObj msgObj,Messenger relayTo, HcConnection hcConnection,
			boolean retry) {
		super(context, msgObj, relayTo);
		this.hcConnection = hcConnection;
		this.msgObj = msgObj;
		this.relayTo = relayTo;
		this.retry = retry;
	}
	
	 public UserConnectionTask(UserContext context, MsgObj msgObj, Messenger relayTo, HcConnection hcConnection) {
		// Callers that omit the retry flag get false.
		this(context, msgObj,relayTo, hcConnection, false);
	}
	
	 @Override 
	 protected Integer doInBackground(Object... params) {
		 return null;
    }
	 
	 public HcConnection getHcConnection() {
		 return hcConnection;
	 }
}
