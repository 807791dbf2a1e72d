package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves folder-creation and deletion requests for a cloud account and replies to the caller's
 * Messenger through mCloudStorageHandler, with 111 as the create-folder reply and 112 as the
 * delete reply.
 */
public class SkyDriveService extends CloudHandler {
    private Handler mCloudStorageHandler;
    private Context mContext;
	/**
	 * Set on every session built here. Together with the stored refresh token, these scopes
	 * describe what the rebuilt session may do.
	 */
	public static final String[] SCOPES = {"wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create"};

    /**
     *     =====================================
     *             private functions
     *     =====================================
     */

    private void createFolder(MsgObj msgObj, Messenger mrm) {

        // A null result means no usable tokens for this account, and the request ends with error 4
        // before any network call. Otherwise index 0 is the access token, 1 the expiry Date and 2
        // the refresh token, matching the casts below.
        Object[] objs = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (objs == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, mrm, 111, 4);
        } else {
            String errMsg = null;
            FileObj parentFolderObj = msgObj.getFileObjPath();
            FileObj newFileObj[] = msgObj.getFileObjFiles();
            if (parentFolderObj == null || newFileObj == null || newFileObj.length == 0 || newFileObj[0] == null) {
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                sendErrMsg(msgObj, mrm, 111, 5);
            } else {
                LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_SKYDRIVE_CLIENT_ID"); // This is our new "wrapper" object.
                // The session is rebuilt for each request from the stored tokens, so no
                // interactive sign-in happens here.
                mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
                mAuthClient.getSession().setAccessToken((String)objs[0]);
                mAuthClient.getSession().setExpiresIn((Date)objs[1]);
                mAuthClient.getSession().setRefreshToken((String)objs[2]);
                LiveConnectSession session = mAuthClient.getSession();

                String parentFolderId = parentFolderObj.getFileId();
                String newFolderName = newFileObj[0].getFileName();
                if (parentFolderId == null || newFolderName == null) {
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                    sendErrMsg(msgObj, mrm, 111, 5);
                    return;
                }
                // "root" is the caller's name for the top folder and has to become the service
                // path before posting.
                if ("root".equals(parentFolderId)) {
                    parentFolderId = "me/skydrive";
                }
                int retCode = -1;
                try {
                    // SDK Client for performing LiveOperations.
                    LiveConnectClient connectClient = new LiveConnectClient(session);

                    final JSONObject newFolder = new JSONObject();
                    newFolder.put("name", newFolderName);
                    LiveOperation operation = connectClient.post(parentFolderId, newFolder);
                    final JSONObject result = operation.getResult();
                    // A failed call can come back as a normal result holding an "error" object.
                    // Its code string becomes errMsg.
                    if (result.has("error")) {
                        final JSONObject error = result.optJSONObject("error");
                        final String message = error.optString("message");
                        final String code = error.optString("code");
                        errMsg = code;
                        MyLog.w("SkyDriveService", code + ": " + message);
                    } else {
                        retCode = 1;
                        // The parent id is the caller's original value, so a folder made under
                        // "root" records "root", not "me/skydrive".
                        msgObj.getFileObjFiles()[0].setParentId(parentFolderObj.getFileId());
                    }
                } catch (final JSONException e) {
                    MyLog.d("SkyDriveService", "JSONException: " + e.getMessage());
                    e.printStackTrace();
                    errMsg = "JSONException";
                } catch (LiveOperationException e) {
                    MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                    e.printStackTrace();
                    errMsg = "LiveOperationException";
                } catch (Exception ex) {
                    MyLog.d("SkyDriveService", "Exception: " + ex.getMessage());
                    ex.printStackTrace();
                    errMsg = "Exception";
                } finally {
                    // The result is always reported, even when an error escapes.
                    msgObj.setResultCode(retCode);
                    msgObj.setErrMsg(parseErrMsg(errMsg));
                    Message msg = Message.obtain(null, 111, msgObj);
                    msg.replyTo = mrm;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                    mCloudStorageHandler.sendMessage(msg);
                }
            }
        }
    }

    private void deleteFiles(MsgObj msgObj, Messenger mrm) {
        Object[] objs = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (objs == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, mrm, 112, 4);
        } else {
            String errMsg = null;
            FileObj[] fileObjs = msgObj.getFileObjFiles();
            if (fileObjs == null || fileObjs.length == 0) {
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                sendErrMsg(msgObj, mrm, 112, 5);
            } else {
                LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_SKYDRIVE_CLIENT_ID"); // This is our new "wrapper" object.
                mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
                mAuthClient.getSession().setAccessToken((String)objs[0]);
                mAuthClient.getSession().setExpiresIn((Date)objs[1]);
                mAuthClient.getSession().setRefreshToken((String)objs[2]);
                LiveConnectSession session = mAuthClient.getSession();

                int retCode = -1;
                try {
                    // SDK Client for performing LiveOperations.
                    LiveConnectClient connectClient = new LiveConnectClient(session);
                    // Files are deleted one at a time in array order. A service error is logged
                    // and the loop moves on to the next file.
                    int nCount = fileObjs.length;
                    loop:
                    for(int i = 0 ; i < nCount ; i++) {
                        FileObj fileObj = fileObjs[i];
                        // A null entry partway through ends the request with error 5 only, after
                        // the earlier files were already deleted, and no summary reply is sent.
                        if (fileObj == null || fileObj.getFileId() == null) {
                            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                            MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                            sendErrMsg(msgObj, mrm, 112, 5);
                            return;
                        }
                        final LiveOperation operation = connectClient.delete(fileObj.getFileId());
                        final JSONObject result = operation.getResult();
                        if (result.has("error")) {
                            final JSONObject error = result.optJSONObject("error");
                            final String message = error.optString("message");
                            final String code = error.optString("code");
                            errMsg = code;
                            MyLog.w("SkyDriveService", code + ": " + message);
                            continue loop;
                        }
                        // A single success sets retCode to 1, even if other files failed. In that
                        // case errMsg holds the code of the last failure. For example, with three
                        // files where the second fails, the reply is 1 with the second file's
                        // error code.
                        retCode = 1;
                    }
                } catch (LiveOperationException e) {
                    MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                    e.printStackTrace();
                    errMsg = "LiveOperationException";
                } catch (Exception ex) {
                    MyLog.d("SkyDriveService", "Exception: " + ex.getMessage());
                    ex.printStackTrace();
                    errMsg = "Exception";
                }
                // Sent only when the loop finishes or an exception is caught, so there is exactly
                // one reply per request.
                msgObj.setResultCode(retCode);
                msgObj.setErrMsg(parseErrMsg(errMsg));
                Message msg = Message.obtain(null, 112, msgObj);
                msg.replyTo = mrm;
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg);
            }
        }
    }

}
