/*
 * Deletes a batch of files and folders on the home cloud storage service, one request per entry,
 * and reports a single result to the caller's Messenger. doInBackground gets the API config once
 * and then loops over the message's file entries. For each entry it moves the config's current
 * folder fields into its parent fields, points them at the entry, and chooses a file or folder
 * remove helper from the directory flag. Each converted status is logged, and the first failing
 * status becomes the result. Cancellation stops the loop between entries and changes the final
 * report to 6004.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.FileRemoveHelper;
import net.obmevia.aws.api.helper.FolderRemoveHelper;

public class DeleteFile extends UserConnectionTask {
    private static final boolean DBG = HcConstants.DBG;
    short resultCode = 1;

    public DeleteFile(UserContext userContext, MsgObj msgObj, Messenger caller, HcConnection hcConn) {
        super(userContext, msgObj, caller, hcConn);
    }

    @Override
    int getResponseType() {
        return 112;
    }

    @Override
    protected Integer doInBackground(Object... params) {
	if (DBG) Log.d ("DeleteFile.java", "run DeleteFile.java");
        MsgObj.FileObj[] files = getMsgObj().getFileObjFiles();
        // Built with one slot per requested entry; each slot is filled inside the loop just before
        // that entry's request is sent.
        FsInfo[] fileinfos = new FsInfo[files.length];
        // Stays 999 only when a NullPointerException escapes the loop, because the loop always
        // replaces it with firstFailure when it finishes.
        int errCode = 999;

        try {
            ApiConfig config = getHcConnection().getApiConfig(false);

            if (config == null) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }
                return 6005;
            }
	    
            // result of the last delete request
            int deleteResult = 0;
            // result of the first failed delete request
            int firstFailure = 0;
	    // mapping (delete) resource id to delete
            for (int i = 0; i < fileinfos.length; i++) {
            	// Checked before each request, so entries already deleted stay deleted; the final
            	// report then becomes 6004 whatever errCode holds.
            	if (isCancelled()) break;
            	String path = files[i].getFullPath();
            	String display = files[i].getFileName();
            	String entryId = files[i].getFileId();
            	boolean isDirectory = files[i].getIsDirectory();
		
		if (DBG) Log.d ("DeleteFile.java", "call deleteFiles path: "+path
			+" display: "+display
			+" entryId: "+entryId
			+" isDirectory: "+isDirectory);
                
                // Each pass shifts the current folder fields into the parent fields before the
                // entry overwrites them, so after the loop they describe the last entry and the
                // one before it.
                config.parentFolderId = config.currentFolderId;
                config.parentName = config.folderName;
                
                config.currentFolderId = entryId;
                config.folderName = display;
                
                if (DBG) Log.d ("DeleteFile.java", "call deleteFiles parentName: "+config.folderName
                	+" parentFolderId: "+config.currentFolderId);

		BaseHelper requestHelper = null;
        	fileinfos[i] = null;
        	// The directory flag gives type 1 or 0, and that type chooses the remove helper below.
        	if (isDirectory) {
                    fileinfos[i] = new FsInfo(1, display);
                } else {
            	    fileinfos[i] = new FsInfo(0, display);
                }
        	fileinfos[i].entryId = entryId;
            	if (fileinfos[i].entryType == 0) {
                    requestHelper = new FileRemoveHelper(fileinfos[i].entryId, "1");
                } else if (fileinfos[i].entryType == 1){
                    requestHelper = new FolderRemoveHelper(fileinfos[i].entryId, "1");
                } else {
                    Log.w ("DeleteFile.java", "delete file but we get the entry type is invalid");
                }
            	try {
	            // A failed request is counted as 999 for this entry only, and the loop goes on to
	            // the next entry.
	            deleteResult = HcAwsErrorCoverter.converter(requestHelper.process(config).getStatus());
            	} catch (APIException e) {
            	    deleteResult = 999;
            	}
	            // Logging only; the value used as the result is deleteResult itself.
	            switch (deleteResult) {
	            case 2:
	        	if (DBG) Log.d ("DeleteFile.java", "delete file but we get the msg: "+"Authenticatioin Fail");
	        	break;
	            case 200:
	            	if (DBG) Log.d ("DeleteFile.java", "delete file but we get the msg: "+"Access Deny");
	            	break;
	            case 218:
	            	if (DBG) Log.d ("DeleteFile.java", "delete file but we get the msg: "+"Folder Not Found");
	            	break;
	            case 219:
	            	if (DBG) Log.d ("DeleteFile.java", "delete file but we get the msg: "+"File Not Found");
	            	break;
	            default:
	            	break;
	            }
            	    if(DBG) Log.d ("DeleteFile.java", "delete file type: "+fileinfos[i].entryType+" get the response: "+deleteResult);
            	    // Only the first nonzero result is kept; with results 0, 219 and 200,
            	    // firstFailure ends as 219.
            	    if (deleteResult != 0 && firstFailure == 0) firstFailure = deleteResult;

            	// Each processed entry is written back as the message's path, so after the loop
            	// the path holds the last entry processed.
            	getMsgObj().setFileObjPath(files[i]);
            }
            // The first failed entry's result is returned; with an empty files array it stays 0 and
            // success is reported.
            errCode = firstFailure;
        } catch (HcOperationException e) {
            errCode = e.getErrCode();
            // A 206 from the connection is reported the same way as a missing config, as 6005.
            if (errCode == 206)
                errCode = 6005;
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

	if (DBG) Log.d ("DeleteFile.java", "errCode="+errCode+",resultCode="+resultCode);

        // As in the folder task, cancellation overrides both success and failure and reports 6004,
        // while the return value stays errCode.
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
