/*
 * Creates one folder on the home cloud storage service and reports the outcome to the caller's
 * Messenger. doInBackground gets the API config from the connection, takes the parent id from the
 * message's path entry and the name from its first file entry, and sends a FolderCreateHelper
 * request stamped with the current time. The response status is converted into errCode, and on
 * success the new id is kept in folderId. In every case the result is sent as either a callback or
 * an error message, and a cancelled task always reports 6004.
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

import java.util.Calendar;
import java.util.TimeZone;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FolderCreateHelper;

public class CreateFolder extends UserConnectionTask {
    private static final boolean DBG = HcConstants.DBG;
    /**
     * Sent as the callback value when the folder is created; nothing in this class changes it from
     * 1.
     */
    short resultCode = 1;

    /**
     * Keeps its initial 0 unless the converted response status is 0.
     */
    long folderId = 0;

    public CreateFolder(UserContext userContext, MsgObj msgObj, Messenger caller, HcConnection hcConn) {
        super(userContext, msgObj, caller, hcConn);
    }

    @Override
    int getResponseType() {
        return 111;
    }

    @Override
    protected Integer doInBackground(Object... params) {
	if (DBG) Log.d ("CreateFolder.java", "run CreateFolder.java");
	// Stays 999 if an APIException or NullPointerException is thrown before errCode is assigned,
	// so those paths are reported as error 999.
	int errCode = 999;

	try {
	    ApiConfig config = getHcConnection().getApiConfig(false);

	    // Without a config no request can be made, so this path sends its own error and returns
	    // early; the shared reporting code at the end is skipped.
	    if (config == null) {
		if (isCancelled()) {
		    sendErrorMessage(6004);
		} else {
		    sendErrorMessage(6005);
		}
		return 6005;
	    }

	    // timestamps are sent in seconds
	    long nowTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000L;
	    String parentID = getMsgObj().getFileObjPath().getFileId();
	    String folderName = getMsgObj().getFileObjFiles()[0].getFileName();
	    // With nowTime equal to 100, all three tags carry 100, so creation, access and write times
	    // are the same instant.
	    String time = "<creationtime>"+nowTime+"</creationtime>"+"<lastaccesstime>"+nowTime+"</lastaccesstime>"+"<lastwritetime>"+nowTime+"</lastwritetime>";
	    FolderCreateHelper helper = new FolderCreateHelper(parentID, folderName, time, "1");

	    try {
		FolderCreateResponse response = (FolderCreateResponse) helper.process(config);
		// errCode holds the converted status that decides success; the switch below looks at the
		// raw status only to log it.
		errCode = HcAwsErrorCoverter.converter(response.getStatus());
		int awsRes = response.getStatus();
		switch (awsRes) {
		case 2:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Authenticatioin Fail");
		    break;
		case 3:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Payload is not valid");
		case 200:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Access Deny");
		    break;
		case 211:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Name can not be empty"); 
		    break;
		case 213:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Name is too long");
		    break;
		case 214:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Folder Not Found");
		    break;
		case 218:
		    if (DBG) Log.d ("CreateFolder.java", "delete file but we get the msg: "+"Parent is not existed");
		    break;
		default:
		    break;
		}
		
		if (errCode == 0) {
	            folderId = response.getId();
	        }
	    } catch (APIException e) {
	    }

	} catch (HcOperationException e) {
	    errCode = e.getErrCode();
            // A 206 from the connection is reported the same way as a missing config, as 6005.
            if (errCode == 206)
                errCode = 6005;
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	}

	if (DBG) Log.d ("CreateFolder.java", "errCode="+errCode+",resultCode="+resultCode);

	// Cancellation takes precedence over the outcome, so a cancelled task reports 6004 even after
	// the folder was created.
	if (errCode == 0) {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }
        } else {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendErrorMessage(errCode);
            }
        }
	return errCode;
    }
}
