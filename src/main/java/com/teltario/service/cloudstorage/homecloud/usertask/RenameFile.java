/*
 * Renames a single home-cloud file or folder. The path object's directory flag decides whether the
 * folder or the file rename helper is used, and the new name comes from the first entry in the
 * MsgObj's file list. The server status is converted to a local error code. On success, the path's
 * file name is updated and a callback is sent; otherwise an error is sent, and 6004 replaces
 * either outcome when the task is cancelled.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.FileRenameHelper;
import net.obmevia.aws.api.helper.FolderRenameHelper;

public class RenameFile extends UserConnectionTask{
	
	private static final boolean DBG = HcConstants.DBG;
	private String tag = RenameFile.class.getSimpleName() + ".java";
	short resultCode = 1;	//default true
	public RenameFile( UserContext context, MsgObj msgObj,
               Messenger relayTo, HcConnection hcConnection ) {
		super(context, msgObj, relayTo, hcConnection);
	}

	@Override
	int getResponseType() {
		 return 113;
	}

	@Override
	protected Integer doInBackground(Object... param) {
		if (DBG) Log.d(tag, "run " + tag);
		// Stays 6005 when the rename request throws an APIException.
		int errCode = 6005;
		
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg != null)
			{
				String entryId = getMsgObj().getFileObjPath().getFileId();
				String folderName = getMsgObj().getFileObjFiles()[0].getFileName();
				boolean isDirectory = getMsgObj().getFileObjPath().getIsDirectory();
				
				if (DBG) Log.d(tag, "renameFile entryId: " + entryId + " folderName: " + folderName + " isDirectory: " + isDirectory);
				BaseHelper helper = null;
				if ( isDirectory )
					helper = new FolderRenameHelper(entryId, false, true, folderName, "1");
				else
					helper = new FileRenameHelper(entryId, false, true, folderName, "1");
				
				try {
					// A converted status of 0 means the rename succeeded.
					errCode = HcAwsErrorCoverter.converter(helper.process(apiCfg).getStatus());
				} catch (APIException e) {
					// keeps the default error code
				}
				if(errCode == 0){
					resultCode = 1;
					// The MsgObj is updated only after the server confirms the rename.
					getMsgObj().getFileObjPath().setFileName(folderName);
				}
				
			}
			else
			{
				// Returns early, so the shared dispatch below never runs for a missing config.
				if (isCancelled()){
					sendErrorMessage(6004);
				}else{
					sendErrorMessage(6005);
				}
				return 6005;
				
		    }
		} catch (HcOperationException e) {
			// Code 206 is reported as 6005; every other connection code is passed through.
			if (e.getErrCode()!= 206)
				errCode = e.getErrCode();
			else
				errCode = 6005;
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		}
		if ( errCode == 0 ){
			if (isCancelled()){
				sendErrorMessage(6004);
			}else{
				sendCallbackMessage(resultCode);
			}
		}else{
			if (isCancelled()){
				sendErrorMessage(6004);
			}else{
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}
	

}
