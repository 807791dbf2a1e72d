/*
 * Fetches the user's device list in the background and reports it to the remote storage service
 * handler. doInBackground has the device manager fill a list, parse turns each device into a
 * StorageObj stored on the message object, and the result is posted as message 120, carrying the
 * caller's reply messenger. A cancelled run sends error 6004 instead.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcDevice;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.ArrayList;

public class GetDeviceList extends UserTasks {
	
	@Override
	int getResponseType() {
		// Same value used as the message what when posting the result.
		return 120;
	}
	private static final boolean DBG = HcConstants.DBG;
	public GetDeviceList(UserContext userContext, MsgObj msgObj,
			Messenger replyToMessenger) {
		super(userContext, msgObj,replyToMessenger);
	}
	@Override
	protected Integer doInBackground(Object... arg0) {
		if(DBG)Log.d("GetDeviceList.java", "run GetDeviceList.java");
		int ret = 0;
		ArrayList<HcDevice> homeCloudList=new ArrayList<HcDevice>();
		try {
			// The list is filled in place by the device manager.
			getUserContext().getDeviceMananger().getHcDeviceList(homeCloudList);
			MsgObj.StorageObj [] storageObjList=parse(homeCloudList);
			getMsgObj().setStorageObjs(storageObjList);
		} catch (HcOperationException e) {
			e.printStackTrace();
			// 206 is reported as 6005, the same mapping Download uses.
			if(e.getErrCode()==206){
				ret= 6005;
			}else{
				ret = e.getErrCode();
			}
		}
		// A cancelled run sends only the 6004 error, never the result message.
		if(isCancelled()){
			sendErrorMessage(6004);

		}else{
			// The error field always holds ret; the result code is 1 when ret is 0 and -1
			// otherwise.
			if (ret == 0) {
				getMsgObj().setErrMsg(ret);
				getMsgObj().setResultCode(1);  
			} else {
				getMsgObj().setErrMsg(ret);
				getMsgObj().setResultCode(-1);
			}
			Message msg = null;
			msg = Message.obtain(null, 120, getMsgObj());  
			msg.replyTo = getReplyToMessenger();
			getUserContext().getmRemoteStorageServiceHandler().sendMessage(msg);
		}
		return ret;
	}
	/**
	 * One StorageObj per device in list order; an empty list gives an empty array.
	 */
	private MsgObj.StorageObj[] parse(ArrayList<HcDevice> homeCloudList) {
		MsgObj.StorageObj[] storageObjs = new MsgObj.StorageObj[homeCloudList.size()]; 
		for(int j=0;j<homeCloudList.size();j++){
			HcDevice mHcDevice = homeCloudList.get(j);
			// Every entry gets type 6 and the current user id, with both string fields left empty.
			MsgObj.StorageObj so = new MsgObj.StorageObj(6, getUserContext().getUserId(), "", "");
			so.setDeviceId(mHcDevice.getID());
			if(DBG)Log.d("GetDeviceList.java","in GetDeviceList parse,mHcDevice.getID()="+mHcDevice.getID());
			so.setState(mHcDevice.getStatus());
			so.setStorageName(mHcDevice.getName());
			storageObjs[j] = so;
		}
		return storageObjs;
	}


	
}
