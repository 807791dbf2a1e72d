package com.teltario.service.cloudstorage.skyDrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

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
import org.json.JSONObject;

/**
 * Serves file-info and thumbnail requests against SkyDrive through the Live Connect SDK; every
 * reply goes out through mCloudStorageHandler, with what 106 for file info and 107 for thumbnails.
 */
public class SkyDriveService extends CloudHandler{
    /**
     * Scopes given to each rebuilt session; the stored tokens are used with this set.
     */
    public static final String SCOPES[] = {
            "wl.signin",
            "wl.basic",
            "wl.offline_access",
            "wl.skydrive_update",
            "wl.contacts_create",
    };

    private Handler mCloudStorageHandler;
    private Context mContext;
    
	/**
	 * Sends exactly one 106 reply: an early error reply, or the reply from the finally block
	 * whatever the outcome.
	 */
	private void getFileInfo(MsgObj msg, Messenger client) {
        Object [] skyDriveTokens = null;
        // The token array is read by position: [0] access token String, [1] expiry Date, [2]
        // refresh token String; null means the account has no tokens and gets error code 4.
        skyDriveTokens = createSkyDriveTokens(msg.getStorageObj().getAccount());
		if(skyDriveTokens == null){

			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d("SkyDriveService", "---------\terrMsg: " + 4 + " ---------", true);
			sendErrMsg(msg, client, 106, 4);
			return;
		}

        MsgObj.FileObj fileObjPath = msg.getFileObjPath();
        if(fileObjPath == null){
   			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d("SkyDriveService", "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msg, client, 106, 5);
            return;
        }
        
        // The session is filled from stored tokens rather than a fresh sign-in, so a call can
        // still fail once those tokens have expired.
        LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SCOPES));
        auth.getSession().setAccessToken((String)skyDriveTokens[0]);
        auth.getSession().setExpiresIn((Date)skyDriveTokens[1]);
        auth.getSession().setRefreshToken((String)skyDriveTokens[2]);
        LiveConnectSession session = auth.getSession();        
       
        String path = fileObjPath.getFullPath();
		String fileId = fileObjPath.getFileId();
		if(fileId == null){
  			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d("SkyDriveService", "---------\terrMsg: " + 5 + " ---------", true);
			sendErrMsg(msg, client, 106, 5);
			return;
		}
		// The client's "root" id has no item of that name; the drive root is requested as
		// "me/skydrive" instead.
		if("root".equals(fileId)){
			fileId = "me/skydrive";
		}
        
        LiveConnectClient client_session = new LiveConnectClient(session);
        int resultCode = -1;
        String errMsg = null, errCode = null;
        try {
        	//1. get file info
            String url = fileId;
            LiveOperation operationGetInfo = 
                    client_session.get(url);
            JSONObject jsonResult_Info = operationGetInfo.getResult();
            // A JSON "error" member marks a failed request; it does not arrive as an exception.
            if(!jsonResult_Info.has("error")){
            	SkyDriveFile skyDriveF = SkyDriveFile.create(jsonResult_Info);
            	boolean mIsFolder = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveF);
            	String updateTimeString = skyDriveF.getUpdatedTime();
    			// Z takes RFC 822 offsets such as "-0800"; a time not in this form throws
    			// ParseException and the reply carries that error code.
    			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    			Date date = format.parse(updateTimeString);
    			long mUpdateTime = (date == null) ? 0 : date.getTime();
    			
    			String createTimeString = skyDriveF.getCreatedTime();
    			
           	    MsgObj.FileObj FO = new MsgObj.FileObj(skyDriveF.getName(), 
						        	path, 
						        	mIsFolder, 
						        	skyDriveF.getSize(),
						        	mUpdateTime,
						        	mIsFolder ? "DWR" : "-WR",
						        	false);
	    		FO.setFileId(skyDriveF.getId());
	    		FO.setParentId(skyDriveF.getParentId());
	    		FO.setHasThumbnail((SkyDriveFileUtility.getThumbnailSource(skyDriveF) != null));
	    		FO.setSourceUri(skyDriveF.getSource());
	    		// Photos use the normal-size source as their thumbnail URI; other types use the
	    		// server's thumbnail URL.
	    		FO.setThumbnailUri((skyDriveF.getType().equals("photo"))?SkyDriveFileUtility.getNormalSource(skyDriveF): skyDriveF.getThumbnailUrl());
                // Example: 55 * 60 * 1000 = 3,300,000 ms from now.
                FO.setUrlExpiresIn(System.currentTimeMillis() + 55 * 60 * 1000);	// cached URLs are treated as valid for 55 minutes
	    		Log.d("SkyDriveService", "EXPIRE_TIME: " + (System.currentTimeMillis() + 55 * 60 * 1000));
	    		
	    		if(skyDriveF.getType().equals("photo")){
	    			MsgObj.ImageObj image = new MsgObj.ImageObj(skyDriveF.getWidth(), skyDriveF.getHeight());
	    			image.setCameraMake(skyDriveF.getCameraMake());
	    			image.setCameraModel(skyDriveF.getCameraModel());
	    			// Location is read only when the response holds a "location" object.
	    			if(jsonResult_Info.optJSONObject("location") != null){
	    	            SkyDriveFile.Location location = skyDriveF.getLocation();
	    				image.setLocationAltitude(location.getAltitude());
	    				image.setLocationLatitude(location.getLatitude());
	    				image.setLocationLongitude(location.getLongitude());
	    			}
	    			FO.setImage(image);
	    		}
	    		else if (skyDriveF.getType().equals("audio")){
	    			FO.setAudio(new MsgObj.AudioObj(skyDriveF.getTitle(),
	    											skyDriveF.getAlbum(),
	    											skyDriveF.getArtist(),
	    											skyDriveF.getDuration()));
	    		}
	    		if(createTimeString == null){
	    			FO.setCreateTime(0);
	    		}
	    		else{
		    		date = format.parse(createTimeString);
	    			// mUpdateTime is reused here for the create time; the update time was already
	    			// stored in FO.
	    			mUpdateTime = (date == null) ? 0 : date.getTime();
		    		FO.setCreateTime(mUpdateTime);
	    		}  		
	    		
				//2. get parent name
	            LiveOperation operationGetParent = 
	                    client_session.get(skyDriveF.getParentId());
	            JSONObject jsonResult_GetParent = operationGetParent.getResult();
	            
	            // A failed parent lookup only leaves the parent name unset; the file info still
	            // counts as success.
	            if(jsonResult_GetParent.has("error")){
		            MyLog.d("SkyDriveService", "error when get parent name");
	            }else{
	            	FO.setParentName(jsonResult_GetParent.optString("name"));
	            }

				msg.setFileObjPath(FO);
	            
				resultCode = 1;
            } else {
                // Only the server's error code reaches the reply; the message is only logged.
                JSONObject error = jsonResult_Info.optJSONObject("error");
                errMsg = error.optString("message");
                errCode = error.optString("code");
                MyLog.w("SkyDriveService",errCode+": "+errMsg);
            }
            
        } catch (LiveOperationException e) {
        	MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
        	e.printStackTrace();
            errCode = "LiveOperationException";
        } catch (ParseException e) {
        	MyLog.d("SkyDriveService", "ParseException: " + e.getMessage());
        	e.printStackTrace();
            errCode = "ParseException";
        } catch (Exception e) {
        	MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
        	e.printStackTrace();
            errCode = "Exception";
        } finally {
            // resultCode stays -1 unless the success path set it to 1.
            msg.setResultCode(resultCode);
            msg.setErrMsg(parseErrMsg(errCode));            
                
            Message newMsg = Message.obtain(null, 106, msg);
            newMsg.replyTo = client;
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: " + msg.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(newMsg);
        }
	}
	
	/**
	 * Sends one 107 reply per requested file, so a list request gets several replies.
	 */
	private void getFileThumbnail(MsgObj msg, Messenger client) {
        Object [] skyDriveTokens = null;
        skyDriveTokens = createSkyDriveTokens(msg.getStorageObj().getAccount());
		if(skyDriveTokens == null){

			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("SkyDriveService", "---------\terrMsg: " + 4 + " ---------", true);
			sendErrMsg(msg, client, 107, 4);
			return;
		}
        
        LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SCOPES));
        auth.getSession().setAccessToken((String)skyDriveTokens[0]);
        auth.getSession().setExpiresIn((Date)skyDriveTokens[1]);
        auth.getSession().setRefreshToken((String)skyDriveTokens[2]);
        LiveConnectSession session = auth.getSession();
        final String thumbnailType = msg.getArgument();
        
        MyLog.d("SkyDriveService", "sizeString: "+thumbnailType);
		
    	MsgObj.FileObj[] listFileObjs;
    	MsgObj.FileObj fileObjPath = msg.getFileObjPath();
    	// A single path takes precedence over the file list.
    	if(fileObjPath != null){
    		MsgObj.FileObj tempFiles[] = {fileObjPath};
    		listFileObjs = tempFiles;
    	}else{
    		listFileObjs = msg.getFileObjFiles();
    	}
    	
        
    	if(listFileObjs == null || listFileObjs.length == 0){
  			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("SkyDriveService", "---------\terrMsg: " + 5 + " ---------", true);
			sendErrMsg(msg, client, 107, 5);
			return;
    	}    	
		LiveConnectClient client_session = new LiveConnectClient(session);
		for(int i = 0, len = listFileObjs.length ; i < len ; i++){
			// A null entry or one with no id gets its own code 5 reply; msg's path is overwritten
			// with that entry before it is sent.
			if(listFileObjs[i] == null || 
					listFileObjs[i].getFileId() == null){
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				MyLog.d("SkyDriveService", "---------\terrMsg: " + 5 + " ---------", true);
				msg.setFileObjPath(listFileObjs[i]);
				sendErrMsg(msg, client, 107, 5);
				continue;
			}
			//prepare File Obj  for the last reply & error reply
            final MsgObj.FileObj thumbnailObj = MsgObj.FileObj.clone(listFileObjs[i]);
            final String fileId = thumbnailObj.getFileId();
            int resultCode = -1;
            String errMsg = null, errCode = null;
            //get file object
			try {
	            LiveOperation operationGetFileInfo = 
	            		client_session.get(fileId);
	            
	            JSONObject jsonResult_Info = operationGetFileInfo.getResult();
	            if (!jsonResult_Info.has("error")) {
	            	SkyDriveFile skyDriveF = SkyDriveFile.create(operationGetFileInfo.getResult());
	            	String getUrl = null;
	            	if(skyDriveF.getType().equals("photo")){
	            		// A missing or one-character size argument and any unknown size all fall
	            		// back to the thumbnail source.
	            		if(thumbnailType != null && thumbnailType.length() > 1){
	                		if(thumbnailType.equals("FULL_2048x2048")){
	                			getUrl = SkyDriveFileUtility.getFullSource(skyDriveF);
	                		}
	                		else if(thumbnailType.equals("NORMAL_800x800")){
	                			getUrl = SkyDriveFileUtility.getNormalSource(skyDriveF);
	                		}
	                		else if(thumbnailType.equals("ALBUM_176x176")){
	                			getUrl = SkyDriveFileUtility.getAlbumSource(skyDriveF);
	                		}
	                		else{
	                			getUrl = SkyDriveFileUtility.getThumbnailSource(skyDriveF);
	                		}
	            		}
	            		else{
	            			getUrl = SkyDriveFileUtility.getThumbnailSource(skyDriveF);
	            		}
	            	}
		            else{
		            	getUrl = skyDriveF.getThumbnailUrl();
		            }
	            	
	            	// no thumbnail source: reply as success without a bitmap
	            	if(getUrl == null || getUrl.equals("null")){
	            		resultCode = 1;
	            		// continue still runs the finally block, so this file gets a success reply
	            		// without a bitmap.
	            		continue;
	            	}
	            	//get thumbnail
	            	Bitmap bitmap = BitmapFactory.decodeStream(client_session.download(getUrl).getStream());
                    if(bitmap != null){
                    	MyLog.d("SkyDriveService", skyDriveF.getName()+" - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight());
	            		thumbnailObj.setThumbnail(bitmap);
                    	resultCode = 1;
                    }
                    else{
                    	// A stream that does not decode to a bitmap is reported as an error for
                    	// this file only.
                    	errCode = "can't get bitmap";
                    }
	            }
	            else{
	                JSONObject error = jsonResult_Info.optJSONObject("error");
	                errMsg = error.optString("message");
	                errCode = error.optString("code");
	                MyLog.w("SkyDriveService",errCode+": "+errMsg);
	            }
			} catch (LiveOperationException e) {
	        	MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
	        	e.printStackTrace();
	        	errCode = "LiveOperationException";
			}catch (Exception e) {
	        	MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
	        	e.printStackTrace();
	        	errCode = "Exception";
			} finally {
	            // A new MsgObj per file keeps replies already queued from being changed by later
	            // iterations.
	            MsgObj returnMsg = new MsgObj(msg.getStorageObj());
	     		returnMsg.setArgument(msg.getArgument());
	     		returnMsg.setThumbnailType(msg.getThumbnailType());
	     		returnMsg.setFileObjPath(thumbnailObj);
	            returnMsg.setResultCode(resultCode);
	            returnMsg.setErrMsg(parseErrMsg(errCode));
	            		            
	            Message messageReply = Message.obtain(null, 107, returnMsg);
	            messageReply.replyTo = client;
	           	MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
	           	MyLog.d("SkyDriveService", "---------\terrMsg: " + returnMsg.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(messageReply);
			}
		} //end of "for" loop
		
		return;
	}
}
