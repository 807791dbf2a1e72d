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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {
	public static final String[] SCOPES = { 
		"wl.signin", 
		"wl.basic",
		"wl.offline_access",
		"wl.skydrive_update",
		"wl.contacts_create" 
	};	
	
	private Context mContext;
	private Handler mCloudStorageHandler;

	/**
	 * Renames a file on SkyDrive and replies with the updated file object,
	 * or with an error reply on failure.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		try {
			// The token array is read as [0] access token String, [1] expiry Date, [2] refresh
			// token String; any other element type fails a cast below.
			Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
			if (tokens == null) {
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE" ,
						true);
				MyLog.d("SkyDriveService", "---------\terrMsg: " + 4 + " ---------", true);
				sendErrMsg(msgObj, replyTo, 113, 4);
			} else {
				MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
				MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();

				// Early exits reply through sendErrMsg and return before the inner try, so the
				// finally reply is not sent twice.
				if(fileObjPath == null || fileObjFiles == null ||
					fileObjFiles.length == 0 || fileObjFiles[0] == null) {

					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE" ,
							true);
					MyLog.d("SkyDriveService", "---------\terrMsg: " + 5 + " ---------", true);
					sendErrMsg(msgObj, replyTo, 
							113, 5
					);
					return;
				}

				LiveAuthClient authClient = new LiveAuthClient(mContext, "YOUR_SKYDRIVE_CLIENT_ID");
				authClient.getSession().setScopes(Arrays.asList(SCOPES));
				authClient.getSession().setAccessToken((String)tokens[0]);
				authClient.getSession().setExpiresIn((Date)tokens[1]);
				authClient.getSession().setRefreshToken((String)tokens[2]);
				LiveConnectSession session = authClient.getSession();

				// The file found by the path's id is renamed to the first file's name; the other
				// entries are ignored.
				String name = fileObjFiles[0].getFileName();
				String fileId = fileObjPath.getFileId();
				if(fileId == null || name == null) {
					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE" ,
							true);
					MyLog.d("SkyDriveService", "---------\terrMsg: " + 5 + " ---------", true);
					sendErrMsg(msgObj, replyTo, 
							113, 5
					);
					return;
				}

				int resultCode = -1; // 1 success, -1 failure
				String errCode = null;

			    try {
			        LiveConnectClient liveConnectClient = new LiveConnectClient(session);

			        JSONObject body = new JSONObject();
	                body.put("name", name);
			        LiveOperation operation = liveConnectClient.put(fileId, body);
			        JSONObject result = operation.getResult();
			        // An error object in the response counts as failure, and its code is passed to
			        // parseErrMsg in the finally block.
			        if (result.has("error")){
			            JSONObject error = result.optJSONObject("error");
			            String errMessage = error.optString("message");
			            errCode = error.optString("code");
			            MyLog.w("SkyDriveService", errCode + ": " + errMessage);
			            resultCode = -1;
			        }
			        else {
			            SkyDriveFile sdf = SkyDriveFile.create(result);
			            boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(sdf);
			            // updatedTime
			            String lastModified = sdf.getUpdatedTime();
			            // The pattern has no zone field, so the time is read in the device's
			            // default zone and any text after the seconds is not parsed.
			            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			            java.util.Date lastModifiedDate = sf.parse(lastModified);
			            long lmd = (null != lastModifiedDate) ? lastModifiedDate.getTime() : 0;
			            // The request's path object is replaced, so the reply carries the renamed
			            // item as the service returned it.
			            fileObjPath = new MsgObj.FileObj(
			            		sdf.getName(), "", isDir,
			            		sdf.getSize(), lmd, isDir ? "DWR" : "-WR", false
			            );
			            fileObjPath.setFileId(sdf.getId());
			            fileObjPath.setParentId(sdf.getParentId());
			            fileObjPath.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(sdf) != null);
			            fileObjPath.setSourceUri(sdf.getSource());
			            fileObjPath.setThumbnailUri(sdf.getThumbnailUrl());
			            if(sdf.getType().equals("photo")) {
				            fileObjPath.setImage(new MsgObj.ImageObj(
				            		sdf.getWidth(), sdf.getHeight()
				            ));
			            }
			            else if(sdf.getType().equals("audio")) {
			            	fileObjPath.setAudio(new MsgObj.AudioObj(
			            			sdf.getTitle(), sdf.getAlbum(), sdf.getArtist(), 
			            			sdf.getDuration()
			            	));
			            }
			            String createdTime = sdf.getCreatedTime();
			            if(createdTime == null) {
			            	fileObjPath.setCreateTime(0);
			            }
			            else {
				            java.util.Date createdDate = sf.parse(createdTime);
				            fileObjPath.setCreateTime(
				            		(null != createdDate) ? createdDate.getTime() : 0
				            );
			            }
			            
			            // Reading the parent name is best effort: an error result is only logged
			            // and the rename still counts as a success.
			            LiveOperation operationGetParentName = liveConnectClient.get(sdf.getParentId());
			            result = operationGetParentName.getResult();
			            if (result.has("error")) {
			                MyLog.d("SkyDriveService","error when get parent name");
			            } else {
			            	fileObjPath.setParentName(result.optString("name"));
			            }
			            
			            msgObj.setFileObjPath(fileObjPath);
			            resultCode = 1;
			        }
			    } catch (LiveOperationException e) {
			    	MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
			    	e.printStackTrace();
			    	resultCode = -1;
			    	errCode = "LiveOperationException";
			    } catch (JSONException e) {
			    	MyLog.d("SkyDriveService", "JSONException: " + e.getMessage());
			    	e.printStackTrace();
			    	resultCode = -1;
			    	errCode = "JSONException";
			    } catch (ParseException e) {
			    	MyLog.d("SkyDriveService", "ParseException: " + e.getMessage());
			    	e.printStackTrace();
			    	resultCode = -1;
			    	errCode = "ParseException";
			    } catch (Exception e) {
			    	MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
			    	e.printStackTrace();
			    	resultCode = -1;
			    	errCode = "Exception";
			    } finally {
					msgObj.setResultCode(resultCode);
					msgObj.setErrMsg(parseErrMsg(errCode));
					Message msg = Message.obtain(null,
							113, msgObj);
					msg.replyTo = replyTo;
					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE" ,
							true);
					MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
					mCloudStorageHandler.sendMessage(msg);
			    }
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
}
