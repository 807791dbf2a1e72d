package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {

    public static final String[] SCOPES = new String[] {"wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create"};

    private Handler mCloudStorageHandler = null;

    private Context mContext;

    // Result codes: 1 = success, -1 = failure, 2 = progress update. Message 110 is the copy/update response.
    private  void copyFilesUpdateRemote(final MsgObj msgObj, final Messenger messenger) {
        final Object[] skyDriveTokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());

        if (skyDriveTokens == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
            // Error 4 means no tokens were found for the request's account. Nothing else is
            // attempted.
            sendErrMsg(msgObj, messenger, 110, 4);
            return;
        }
        MsgObj.FileObj targetFolder = msgObj.getFileObjPath();
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
        // Error 5 covers a missing target, a null file array or an empty file array.
        if (targetFolder == null || files == null || files.length == 0) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, messenger, 110, 5);
            return;
        }
        LiveAuthClient authClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
        authClient.getSession().setScopes(Arrays.asList(SCOPES));
        // Token array layout: [0] access token String, [1] expiry Date, [2] refresh token String.
        // A different layout fails these casts with ClassCastException.
        authClient.getSession().setAccessToken((String) skyDriveTokens[0]);
        authClient.getSession().setExpiresIn((Date) skyDriveTokens[1]);
        authClient.getSession().setRefreshToken((String) skyDriveTokens[2]);
        // get session
        LiveConnectSession session = authClient.getSession();

        String methodType = msgObj.getArgument();
        String targetId = targetFolder.getFileId();

        // A null target id or a null argument is rejected with error 5 before any client is
        // created.
        if (targetId != null && methodType != null) {
            MyLog.d("SkyDriveService", "target folder id: " + targetId);
            // The id "root" is replaced by the path of the drive's top folder, because the calls
            // below take it as the target.
            if ("root".equals(targetId))
                targetId = "me/skydrive";

            // create a LiveConnectClient object
            LiveConnectClient client = new LiveConnectClient(session);

            // move file, send result
            if (methodType.equals("1")) {
                int len = files.length;
                for (int i = 0; i < len; i++) {

                    String fileId = files[i].getFileId();
                    // A null id aborts with error 5. Files earlier in the array have already been
                    // moved and reported.
                    if (fileId == null) {
                        MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                        MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                        sendErrMsg(msgObj, messenger, 110, 5);
                        return ;
                    }
                    //copy progress
                    MsgObj progressCopyMsgObj = new MsgObj(msgObj.getStorageObj());
                    // Every reply is a fresh MsgObj that carries the request's storage, files,
                    // path, argument and msg id.
                    progressCopyMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                    progressCopyMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    progressCopyMsgObj.setArgument(msgObj.getArgument());
                    progressCopyMsgObj.setMsgId(msgObj.getMsgId());

                    String errCode;
                    int resultCode;
                    try {
                        // move file
                        MyLog.d("SkyDriveService", "Befor move---target folder id: " + targetId);
                        LiveOperation operation = client.move(fileId, targetId);

                        JSONObject result = operation.getResult();
                        // A failed call can come back as a result holding an "error" object
                        // instead of throwing. optString yields an empty string when code or
                        // message is absent.
                        if (result.has("error")) {
                            JSONObject error = result.optJSONObject("error");
                            String message = error.optString("message");
                            String code = error.optString("code");
                            errCode = code;
                            MyLog.w("SkyDriveService", code + ": " + message);
                            resultCode = -1;
                        } else {
                            resultCode = 1;
                            errCode = null;
                        }
                    } catch (LiveOperationException e) {
                        MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                        e.printStackTrace();
                        errCode = "LiveOperationException";
                        resultCode = -1;
                    } catch (Exception e) {
                        MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
                        e.printStackTrace();
                        errCode = "Exception";
                        resultCode = -1;
                    }

                    // set file move progress number here.
                    if (resultCode == 1) {
                        progressCopyMsgObj.setResultCode(2);
                        // Move progress is counted in items, not bytes. Three files report 1/3,
                        // 2/3 and 3/3 with result code 2, followed by a separate message with
                        // result code 1.
                        progressCopyMsgObj.setCopyProgress(i + 1, len);
                    } else
                        progressCopyMsgObj.setResultCode(resultCode);

                    // errCode is null after a successful move.
                    progressCopyMsgObj.setErrMsg(parseErrMsg(errCode));
                    Message progressCopyMsg = Message.obtain(null, 110, progressCopyMsgObj);
                    progressCopyMsg.replyTo = messenger;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + progressCopyMsgObj.getErrMsg() + " ---------", true);
                    if (progressCopyMsgObj.getResultCode() == 2) {
                        MyLog.d("SkyDriveService", "---------\tupdate copy progress ---------", true);
                        MyLog.d("SkyDriveService","---------\tcopy size: "+progressCopyMsgObj.getCopySize()
                                + " total size: "+progressCopyMsgObj.getCopyTotalSize() + " ---------", true);
                    }else
                        MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", true);
                    // Replies go through mCloudStorageHandler, and the caller's messenger travels
                    // in replyTo.
                    mCloudStorageHandler.sendMessage(progressCopyMsg);
                    // The first failed move ends the batch after its -1 message has been sent, and
                    // no final 1 message follows. Files moved earlier stay moved.
                    if (resultCode == -1)
                        return ;
                }
                // last move finishes, set finish status.
                MsgObj progressCopyMsgObj = new MsgObj(msgObj.getStorageObj());
                progressCopyMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                progressCopyMsgObj.setFileObjPath(msgObj.getFileObjPath());
                progressCopyMsgObj.setArgument(msgObj.getArgument());
                progressCopyMsgObj.setMsgId(msgObj.getMsgId());
                // The closing success message carries result code 1 and no progress values.
                progressCopyMsgObj.setResultCode(1);

                Message progressCopyMsg = Message.obtain(null, 110, progressCopyMsgObj);
                progressCopyMsg.replyTo = messenger;
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: " + progressCopyMsgObj.getErrMsg() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", true);
                mCloudStorageHandler.sendMessage(progressCopyMsg);

            } else {

                // Any argument other than "1" takes this copy path. Folders are expanded into
                // their contents first.
                SkyDriveFileUtility.ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo = null;
                String copyErrCode = null;
                int copyResultCode = 1;
                try {
                    // get file list
                    expandSkyDriveFilesInfo = SkyDriveFileUtility.expandFiles(client, files);
                } catch (LiveOperationException e) {
                    MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                    e.printStackTrace();
                    copyErrCode = "LiveOperationException";
                    copyResultCode = -1;
                } catch (IOException e) {
                    MyLog.d("SkyDriveService", "IOException: " + e.getMessage());
                    e.printStackTrace();
                    copyErrCode = "IOException";
                    copyResultCode = -1;
                } catch (JSONException e) {
                    MyLog.d("SkyDriveService", "JSONException: " + e.getMessage());
                    e.printStackTrace();
                    copyErrCode = "JSONException";
                    copyResultCode = -1;
                } catch (Exception e) {
                    MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
                    e.printStackTrace();
                    copyErrCode = "Exception";
                    copyResultCode = -1;
                }

                // expanding the file list failed
                if (copyResultCode == -1) {
                    // Expanding failed before anything was copied. The request's own MsgObj is
                    // sent back with -1 and no progress message precedes it.
                    msgObj.setResultCode(copyResultCode);
                    msgObj.setErrMsg(parseErrMsg(copyErrCode));
                    Message progressCopyMsg = Message.obtain(null, 110, msgObj);
                    progressCopyMsg.replyTo = messenger;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                    mCloudStorageHandler.sendMessage(progressCopyMsg);
                    return ;
                }

                // totalSize is narrowed to long for the progress total.
                long totalCopyFileSize = (long) expandSkyDriveFilesInfo.totalSize;
                //copy progress
                MsgObj.FileObj[] finishCopyFileList = new MsgObj.FileObj[expandSkyDriveFilesInfo.files.size()];
                MyLog.d("SkyDriveService", "expandSkyDriveFilesInfo size : "+expandSkyDriveFilesInfo.files.size());
                // maps a source folder id to the id of the folder created for it in the target
                HashMap<String, String> targetFolderId = new HashMap<String, String>();
                // Running byte total of the items finished so far, reported against
                // totalCopyFileSize.
                long totalCopyFinishSize = 0;

                // One message is sent per expanded item, files and folders alike.
                for (int i = 0; i < expandSkyDriveFilesInfo.files.size(); i++) {
                    MsgObj progressCopyMsgObj = new MsgObj(msgObj.getStorageObj());
                    progressCopyMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                    progressCopyMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    progressCopyMsgObj.setArgument(msgObj.getArgument());
                    progressCopyMsgObj.setMsgId(msgObj.getMsgId());

                    // stays a failure if an exception occurs before a result is known
                    copyResultCode = -1;
                    try {
                        // copy one file
                        SkyDriveFileUtility.CopyFile item = expandSkyDriveFilesInfo.files.get(i);
                        MyLog.d("SkyDriveService", "-------CofyFiles: ----------" + i);

                        MyLog.d("SkyDriveService", "name: " + item.mFileName);
                        MyLog.d("SkyDriveService", "mParentId: " + item.mParentId);

                        if (!item.mIsDirectory) {

                            // Items whose parent was not part of this copy, such as the top-level
                            // selections, go straight into targetId.
                            String targetCopyId = targetFolderId.get(item.mParentId);
                            if (targetCopyId == null)
                                targetCopyId = targetId;
                            // copy one file
                            LiveOperation operation = client.copy(item.mFileId, targetCopyId);

                            JSONObject result = operation.getResult();
                            if (result.has("error")) {
                                JSONObject error = result.optJSONObject("error");
                                String message = error.optString("message");
                                String code = error.optString("code");
                                MyLog.w("SkyDriveService", code + ": " + message);
                                copyErrCode = code;
                                copyResultCode = -1;
                            } else {
                                copyResultCode = 1;
                                copyErrCode = null;
                            }
                        } else {
                            // create folder
                            JSONObject body = new JSONObject();
                            // A folder is created by posting its name under the mapped parent, or
                            // under targetId.
                            body.put("name", item.mFileName);

                            String targetPostId = targetFolderId.get(item.mParentId);
                            if (targetPostId == null)
                                targetPostId = targetId;

                            LiveOperation operation = client.post(targetPostId, body);

                            JSONObject result = operation.getResult();

                            if (result.has("error")) {
                                JSONObject error = result.optJSONObject("error");
                                String message = error.optString("message");
                                String code = error.optString("code");
                                copyErrCode = code;
                                MyLog.w("SkyDriveService", code + ": " + message);
                                copyResultCode = -1;
                            } else {
                                copyResultCode = 1;
                                // Folder ids created in the target are recorded under the source
                                // folder id. Later items whose mParentId matches are then created
                                // inside the new folder. A child whose parent has no entry yet
                                // falls back to targetId and lands at the top level, so folders
                                // must come before their contents in the expanded list.
                                targetFolderId.put(item.mFileId, result.optString("id"));
                                copyErrCode = null;
                            }
                        }

                        // Copy progress is counted in bytes and includes mSize of folders too. For
                        // example, with totalSize 300 and items of 100 and 200, the reports are
                        // 100/300 and then 300/300. It is only reached when no exception was
                        // thrown, even if the result carried an error.
                        totalCopyFinishSize += item.mSize;
                        progressCopyMsgObj.setCopyProgress(totalCopyFinishSize, totalCopyFileSize);
                    } catch (LiveOperationException e) {
                        MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                        e.printStackTrace();
                        copyErrCode = "LiveOperationException";
                    } catch (JSONException e) {
                        MyLog.d("SkyDriveService", "JSONException: " + e.getMessage());
                        e.printStackTrace();
                        copyErrCode = "JSONException";
                    } catch (Exception e) {
                        MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
                        e.printStackTrace();
                        copyErrCode = "Exception";
                    }

                    // Success on a single item is reported as 2 (progress). The final 1 is sent
                    // only after the loop.
                    if (copyResultCode == 1) {
                        progressCopyMsgObj.setResultCode(2);
                    }else
                        progressCopyMsgObj.setResultCode(copyResultCode);

                    progressCopyMsgObj.setErrMsg(parseErrMsg(copyErrCode));

                    Message progressCopyMsg = Message.obtain(null, 110, progressCopyMsgObj);
                    progressCopyMsg.replyTo = messenger;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + progressCopyMsgObj.getErrMsg() + " ---------", true);
                    if (progressCopyMsgObj.getResultCode() == 2) {
                        MyLog.d("SkyDriveService", "---------\tupdate copy progress ---------", true);
                        MyLog.d("SkyDriveService","---------\tcopy size: "+progressCopyMsgObj.getCopySize()
                                + " total size: "+progressCopyMsgObj.getCopyTotalSize() + " ---------", true);
                    }else
                        MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", true);
                    mCloudStorageHandler.sendMessage(progressCopyMsg);
                    // Stops on the first failed item after sending its -1 message. Files copied
                    // and folders created before it remain in the target.
                    if (copyResultCode == -1)
                        return ;
                }

                // all files copied, send finish status
                MsgObj progressCopyMsgObj = new MsgObj(msgObj.getStorageObj());
                progressCopyMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                progressCopyMsgObj.setFileObjPath(msgObj.getFileObjPath());
                progressCopyMsgObj.setArgument(msgObj.getArgument());
                progressCopyMsgObj.setMsgId(msgObj.getMsgId());
                progressCopyMsgObj.setResultCode(1);

                Message progressCopyMsg = Message.obtain(null, 110, progressCopyMsgObj);
                progressCopyMsg.replyTo = messenger;
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", true);
                mCloudStorageHandler.sendMessage(progressCopyMsg);
            }
        } else {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, messenger, 110, 5);
        }
    }

}
