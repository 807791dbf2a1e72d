/*
 * Adapts generic cloud-storage requests to one album-based cloud service. handleMessage takes a
 * request code, wraps the MsgObj in a CloudTask subclass and queues it through the CloudHandler
 * base. Each task's doInBackground calls a private method that reads an access token from the
 * account JSON, calls AuCloudClient, and posts one or more result messages to
 * mRemoteStorageServiceHandler with the requester's replyTo attached. Listing requests page
 * through results 100 at a time and post one message per page, flagging the last one with
 * setEndPage. Thumbnail requests are split into one task per file and may be rotated by their
 * orientation value. Delete, rename, plain search and file-URI requests get an immediate failure
 * reply.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuCloudService extends CloudHandler{
	private static final String TAG = "AuCloudService" ;
	/**
	 * Single shared instance: getInstance creates it on the first call, and later calls return it
	 * unchanged, ignoring the handler and looper they pass.
	 */
	private static AuCloudService mAuCloudService = null;
	/**
	 * Destination for every result and error message; each outgoing Message carries the
	 * requester's Messenger in replyTo so the receiving handler can route it back.
	 */
	private Handler mRemoteStorageServiceHandler = null;
	/**
	 * Page size passed to every paged listing call on AuCloudClient.
	 */
	private final int PAGE_SIZE = 100;
	
	private AuCloudService(Handler remoteStorageServiceHandler,
			Looper looper) {
		// The looper given to the base Handler decides which thread handleMessage runs on; the
		// client calls themselves happen inside the queued tasks.
		super(looper);
		this.mRemoteStorageServiceHandler = remoteStorageServiceHandler ;
		setCloudType(8);
	}
	
	public static AuCloudService getInstance(Handler remoteStorageServiceHandler,
			Looper looper) {
		
		// Only the first caller's handler and looper are kept.
		if (null == mAuCloudService) {
			mAuCloudService = new AuCloudService(remoteStorageServiceHandler, looper);
		}
		return mAuCloudService;
	}
	
	@SuppressLint("NewApi")
	@Override
    public void handleMessage(Message msg) {
		// Each known request code is wrapped with its MsgObj and reply Messenger into a task and
		// queued via addCommonTask, so msg.obj must be a MsgObj or the cast throws. The reply code
		// a task posts differs from the request code; for example, request 6 is answered with 104.
		switch (msg.what) {
		case 6:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FOLDER_LIST", true);
			addCommonTask(new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 31:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_ALL_ALBUM", true);
			addCommonTask(new GetAlbumAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 8:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FILE_INFO", true);
			addCommonTask(new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 9:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FILE_THUMBNAIL", true);
			// Thumbnails are not queued as a single task; splitTask fans them out per file.
			splitTask(msg.obj, msg.replyTo);
			break;
		case 12:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			addCommonTask(new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 14:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_CREATE_FOLDER", true);
			addCommonTask(new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 15:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_DELETE_FILES", true);
			addCommonTask(new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 16:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_RENAME_FILE", true);
			addCommonTask(new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 18:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_SEARCH_FILES", true);
			addCommonTask(new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 24:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			addCommonTask(new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 17:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_STORAGE_USAGE", true);
			addCommonTask(new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 26:
			MyLog.d(TAG, "AuCloudService : MSG_REQUEST_FILE_URI", true);
			addCommonTask(new GetFileUriAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		default:
			// Codes not listed here fall through to CloudHandler's own handling.
			super.handleMessage(msg) ;
			break;
		}
	}
	
	// One thumbnail task per requested file
	private void splitTask(Object msgObject, Messenger replyTo) {
		MsgObj taskObj = (MsgObj) msgObject;
		MsgObj.FileObj[] srcFileObjs;
		int taskNum = 0;
		List<CloudTask> cloudTaskList;
		// A single path object takes precedence, and the files array is used only when no path is
		// set. Example: with a null path and three files, three tasks are made, and each posts its
		// own 107 reply carrying the shared message id.
		MsgObj.FileObj tmpfileObj = taskObj.getFileObjPath();
		if (tmpfileObj != null) {
			srcFileObjs = new MsgObj.FileObj[1];
			srcFileObjs[0] = tmpfileObj;
		} else {
			srcFileObjs = taskObj.getFileObjFiles();
		}
		// An empty request gets one error reply with code 5, and no task is queued.
		if (srcFileObjs == null || srcFileObjs.length == 0) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(taskObj, replyTo, 107, 5);
			return;
		}
		taskNum = srcFileObjs.length;
		
		cloudTaskList = new ArrayList<CloudTask>();
		MsgObj tmpMsgObj = null;
		for (int i = 0 ; i < taskNum ; i++) {
			// Each task gets its own MsgObj holding one file passed through MsgObj.FileObj.clone,
			// plus the original storage object, argument and message id.
			tmpMsgObj = new MsgObj(taskObj.getStorageObj());
			tmpMsgObj.setArgument(taskObj.getArgument());
			tmpMsgObj.setFileObjPath(MsgObj.FileObj.clone(srcFileObjs[i]));
			tmpMsgObj.setMsgId(taskObj.getMsgId());
			cloudTaskList.add(new GetFileThumbnailAsyncTask(tmpMsgObj, replyTo));
		}
		// The whole batch goes to the base class through addThumbnailTask rather than one
		// addCommonTask call per file.
		addThumbnailTask(cloudTaskList);
	}
	
	/**
	 * Reads the access token from the account value, which must be a JSON string. It returns null
	 * when the value is null, is not a String, is not valid JSON (logged) or has no access_token
	 * key. Every request method treats null as error 4.
	 */
	private String createAuCloudTokens(Object obj) {
		if (null == obj)
			return null;
		if (obj instanceof String) {
			try {
				JSONObject jsonObject = new JSONObject((String)obj);
				String accessToken = null ;
				if (jsonObject.has("access_token")) {
					accessToken = (String)jsonObject.get("access_token") ;
				}
				if (null == accessToken) {
					return null ;
				}
				return accessToken;
			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Marks the incoming MsgObj itself as failed (result -1, errMsg set to errCode) and forwards
	 * it under the given reply code. No new MsgObj is made, so the caller's object is changed.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errCode) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode);
		Message msg = Message.obtain(null, what, msgObj);
		msg.replyTo = replyTo;
		mRemoteStorageServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Lists the media in one album page by page. The path object's file id, file name and cover id
	 * are passed as the album id, time stamp and folder id arguments of getMediaListInAlbum.
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null;
		MsgObj.FileObj srcFileObj;
		
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 104, 4);
			return ;
		}
		srcFileObj = msgObj.getFileObjPath() ;
		// A missing path or file id gives error 5. The token is checked first, so a missing token
		// reports 4 even when the path is also missing.
		if (null == srcFileObj || 
				null == srcFileObj.getFileId()) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 104, 5);
			return ;
		}
		
		AuCloudClient client = new AuCloudClient();
		AuCloudListInfoResponse response;
		client.setAccessToken(accessToken);
		String albumId = srcFileObj.getFileId();
		String timeStamp = srcFileObj.getFileName();
		String folderId = srcFileObj.getCoverId();
		int pageNumber = 1;
		boolean hasNextPage;
				
		// One reply per page. If the service reports a next page after pages 1 and 2 but not after
		// page 3, three 104 messages go out and only page 3 has the end flag. An error on any page
		// is sent with the end flag set and stops the loop; pages already posted stay delivered.
		do {
			response = client.getMediaListInAlbum(albumId, timeStamp, folderId, PAGE_SIZE, pageNumber) ;
			
			// A fresh MsgObj per page, because the previous page's object has already been posted
			// and must not change after sending.
			MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj()) ;
			sendMsgObj.setMsgId(msgObj.getMsgId());
			sendMsgObj.setArgument(msgObj.getArgument());
			sendMsgObj.setFileObjPath(msgObj.getFileObjPath());
			
			if (0 != response.getStatus().getErrorCode()) {
				sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
				sendMsgObj.setResultCode(-1);
				sendMsgObj.setPageNum(pageNumber);
				sendMsgObj.setEndPage(true);
				hasNextPage = false;
			} else {
				hasNextPage = response.getHasNextpage();
				sendMsgObj.setFileObjFiles(response.getList());
				sendMsgObj.setPageNum(pageNumber);
				sendMsgObj.setEndPage(!hasNextPage);
				sendMsgObj.setResultCode(1);
				sendMsgObj.setErrMsg(0);
			}
			
			Message sendMsg = Message.obtain(null, 104, sendMsgObj) ;
			sendMsg.replyTo = replyTo;
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
			MyLog.d(TAG, "---------\tpage Number: " + sendMsgObj.getPageNum() + " ---------", true);
			MyLog.d(TAG, "---------\tis end page: " + sendMsgObj.getEndPage() + " ---------", true);
			mRemoteStorageServiceHandler.sendMessage(sendMsg) ;
			pageNumber++;
		} while (hasNextPage);
		
	}
	
	/**
	 * Same paging pattern as getFolderList, but over all albums, with reply code 129 and no path
	 * or argument copied into the replies.
	 */
	private void getAlbumList(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null ;
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 129, 4);
			return ;
		}
		
		AuCloudClient client = new AuCloudClient();
		AuCloudListInfoResponse response;
		client.setAccessToken(accessToken);
		int pageNumber = 1 ;
		boolean hasNextPage;
		
		do {
			response = client.getAlbumList(PAGE_SIZE, pageNumber);
			
			MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj()) ;
			sendMsgObj.setMsgId(msgObj.getMsgId());
			
			if (0 != response.getStatus().getErrorCode()) {
				sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
				sendMsgObj.setResultCode(-1);
				sendMsgObj.setPageNum(pageNumber);
				sendMsgObj.setEndPage(true);
				hasNextPage = false;
			} else {
				hasNextPage = response.getHasNextpage();
				sendMsgObj.setFileObjFiles(response.getList());
				sendMsgObj.setPageNum(pageNumber);
				sendMsgObj.setEndPage(!hasNextPage);
				sendMsgObj.setResultCode(1);
				sendMsgObj.setErrMsg(0);
			}
			
			Message sendMsg = Message.obtain(null, 129, sendMsgObj) ;
			sendMsg.replyTo = replyTo;
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
			MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
			MyLog.d(TAG, "---------\tpage Number: " + sendMsgObj.getPageNum() + " ---------", true);
			MyLog.d(TAG, "---------\tis end page: " + sendMsgObj.getEndPage() + " ---------", true);
			mRemoteStorageServiceHandler.sendMessage(sendMsg) ;
			pageNumber++;
		} while (hasNextPage);
		
	}
	
	/**
	 * Fetches one file's details with getFileSize and posts a single 106 reply.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null;
		MsgObj.FileObj srcFileObj;
		String fileId;
		
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 106, 4);
			return ;
		}
		srcFileObj = msgObj.getFileObjPath() ;
		if (null == srcFileObj || 
				null == srcFileObj.getFileId()) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 106, 5);
			return ;
		}
		
		fileId = srcFileObj.getFileId();
		AuCloudClient client = new AuCloudClient();
		AuCloudFileInfoResponse response;
		client.setAccessToken(accessToken);
		response = client.getFileSize(fileId);
		MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
		sendMsgObj.setMsgId(msgObj.getMsgId());
		//	判斷 response code
		if (0 != response.getStatus().getErrorCode()) {	// ERROR
			// On error the caller's own path object is echoed back so the reply still names the
			// file; on success it is replaced by the service's file object.
			sendMsgObj.setFileObjPath(srcFileObj) ;
			sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
			sendMsgObj.setResultCode(-1);
		} else {
			sendMsgObj.setFileObjPath(response.getFile()) ;
			sendMsgObj.setResultCode(1);
			sendMsgObj.setErrMsg(0);
		}
		
		Message sendMsg = Message.obtain(null, 106, sendMsgObj) ;
		sendMsg.replyTo = replyTo;
		MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
		MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
		mRemoteStorageServiceHandler.sendMessage(sendMsg);
	}	
	
	/**
	 * Fetches the thumbnail sized by the argument string, then makes a second call for media info
	 * to read its orientation. If the media-info call fails, the reply is still a success with the
	 * unrotated thumbnail; only a failed thumbnail call gives result -1.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null;
		MsgObj.FileObj srcFileObj;
		String fileId;
		
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 4);
			return ;
		}
		
		srcFileObj = msgObj.getFileObjPath() ;
		if (null == srcFileObj || 
				null == srcFileObj.getFileId()) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 5);
			return ;
		}
		
		fileId = srcFileObj.getFileId();
		String szWH = msgObj.getArgument();
		AuCloudClient client = new AuCloudClient();
		AuCloudFileInfoResponse response;
		client.setAccessToken(accessToken);
		
		response = client.getThumbnail(fileId, szWH);
				
		MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
		sendMsgObj.setMsgId(msgObj.getMsgId());
		sendMsgObj.setArgument(msgObj.getArgument());
		sendMsgObj.setThumbnailType(msgObj.getThumbnailType());
		if (0 != response.getStatus().getErrorCode()) {
			sendMsgObj.setFileObjPath(srcFileObj) ;
			sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
			sendMsgObj.setResultCode(-1);
		} else {
			// A new bitmap from rotation replaces the one inside the thumbnail file object, so the
			// reply carries the rotated image.
			AuCloudFileInfoResponse mediaResponse = client.getMediaInfo(fileId);
			if (mediaResponse.getStatus().getErrorCode() == 0) {
				String orientation = null;
				//status.code: 0, 表示沒有問題
				MsgObj.FileObj fileObj = response.getFile();
				// Rotation happens only when the thumbnail file object, the media file, its image
				// object and the orientation are all present.
				if (null != fileObj) { 
					if ((null != mediaResponse.getFile())) {
						MsgObj.ImageObj imageObj = mediaResponse.getFile().getImage();
						if (null != imageObj) {
							orientation = imageObj.getOrientation();
							if (null != orientation) {
								Bitmap originalBitmap = fileObj.getThumbnail();
								Bitmap bitmap = rotateBitmap(fileObj.getFileId(), fileObj.getThumbnail(), orientation);
								// The original is recycled only when rotateBitmap produced a
								// different bitmap; when it returns null or the same object, the
								// original stays in use.
								if (bitmap != null && bitmap != originalBitmap) {
									fileObj.setThumbnail(bitmap);
									originalBitmap.recycle();
								}
							}
						}
						// Image data is attached whenever media info has a file, even if its image
						// is null or no rotation happened.
						fileObj.setImage(mediaResponse.getFile().getImage());
					}
				}
				sendMsgObj.setFileObjPath(fileObj);
			} else {
				sendMsgObj.setFileObjPath(response.getFile()) ;
			}
			sendMsgObj.setResultCode(1);
			sendMsgObj.setErrMsg(0);
		}
		Message sendMsg = Message.obtain(null, 107, sendMsgObj) ;
		sendMsg.replyTo = replyTo;
		MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
		MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
		MyLog.d(TAG, "---------\tpage Number: " + sendMsgObj.getPageNum() + " ---------", true);
		MyLog.d(TAG, "---------\tis end page: " + sendMsgObj.getEndPage() + " ---------", true);
		mRemoteStorageServiceHandler.sendMessage(sendMsg) ;
		
	}
	
	// Rotates the thumbnail by its EXIF orientation; null when no new bitmap is needed
	private Bitmap rotateBitmap(String fileId, Bitmap bitmap, String orientation){
		// A null thumbnail gives null, which leaves the caller's bitmap untouched.
		if (null == bitmap) {
			return null;
		}

        try {
    		Matrix matrix = null;
    		// Orientation 1 needs no change; 3, 6 and 8 map to 180, 90 and 270 degrees. Example:
    		// value 6 turns a 160x120 thumbnail into a 120x160 one. Any other value leaves the
    		// matrix null, and createBitmap is then asked for an untransformed copy, which the
    		// caller treats as new only if it is a different object.
    		if (orientation.equals("1")) {
    			return null;
    		} else if (orientation.equals("3")) {
    			matrix = new Matrix();
    			matrix.setRotate(180);
    		} else if (orientation.equals("6")) {
    			matrix = new Matrix();
    			matrix.setRotate(90);
    		} else if (orientation.equals("8")) { 
    			matrix = new Matrix();
    			matrix.setRotate(270);
    		} 
    		// The filter flag set to true smooths pixels when the matrix rotates them.
    		return Bitmap.createBitmap(bitmap, 0, 0,  
    								   bitmap.getWidth(), bitmap.getHeight(), 
    								   matrix, true); 
        } catch (OutOfMemoryError ex) {  
        	Log.d(TAG, "OutOfMemoryError: " + ex.toString());
        } 
        return null ; 
	}
	
	/**
	 * Adds each listed media file to the destination named by the path object's file id, with one
	 * addMedia call and one 110 reply per file. A failure on one file does not stop the rest.
	 * Replies carry no file object, so the receiver sees only their order and result codes.
	 */
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null ;
		MsgObj.FileObj dstFileObj;
		MsgObj.FileObj[] fileObjArr;
		String dstFileId;
		
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 110, 4);
			return ;
		}
		
		dstFileObj = msgObj.getFileObjPath() ;
		fileObjArr = msgObj.getFileObjFiles() ;
		// Error 5 when the array is null, empty or starts with a null element.
		if (null == fileObjArr || 
				fileObjArr.length == 0 || 
				fileObjArr[0] == null) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}
		
		dstFileId = dstFileObj.getFileId();
		for (int taskIndex = 0; taskIndex < fileObjArr.length; taskIndex++) {
			String fileId = fileObjArr[taskIndex].getFileId();
			// A new client is built for each file, each given the same token.
			AuCloudClient client = new AuCloudClient();
			AuCloudSimplefieldResponse response;
			client.setAccessToken(accessToken);
			response = client.addMedia(fileId, dstFileId);
			MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
			sendMsgObj.setMsgId(msgObj.getMsgId());
			sendMsgObj.setArgument(msgObj.getArgument());
			// This response type exposes its error code directly rather than through getStatus.
			if (response.getErrorCode() != 0) {
				sendMsgObj.setErrMsg(response.getErrorCode());
				sendMsgObj.setResultCode(-1);
			} else {
				sendMsgObj.setResultCode(1);
				sendMsgObj.setErrMsg(0);
			}
			Message sendMsg = Message.obtain(null, 110, sendMsgObj) ;
			sendMsg.replyTo = replyTo;
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
			mRemoteStorageServiceHandler.sendMessage(sendMsg);
		}
		
	}
	
	/**
	 * Creates one album named after the first file object's name; any later elements are ignored.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null ;
		MsgObj.FileObj[] fileObjArr ;
		
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 111, 4);
			return ;
		}
		
		fileObjArr = msgObj.getFileObjFiles() ;
		if (null == fileObjArr || 
				fileObjArr.length == 0 || 
				fileObjArr[0] == null || 
				null == fileObjArr[0].getFileName()) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 111, 5);
			return ;
		}
		
		String folderName = fileObjArr[0].getFileName();
		AuCloudClient client = new AuCloudClient();
		AuCloudFileInfoResponse response;
		client.setAccessToken(accessToken);
		response = client.createAlbum(folderName) ;

		MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
		sendMsgObj.setMsgId(msgObj.getMsgId());
		sendMsgObj.setArgument(msgObj.getArgument());
		if (0 != response.getStatus().getErrorCode()) {
			sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
			sendMsgObj.setResultCode(-1);
		} else {
			// The created album is returned as a one-element files array, not as the path object.
			MsgObj.FileObj[] fileObjs = {
					response.getFile()
			};
			sendMsgObj.setFileObjFiles(fileObjs); 
			sendMsgObj.setResultCode(1);
			sendMsgObj.setErrMsg(0);
		}
		Message sendMsg = Message.obtain(null, 111, sendMsgObj) ;
		sendMsg.replyTo = replyTo;
		MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
		MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
		mRemoteStorageServiceHandler.sendMessage(sendMsg);
	}
	
	/**
	 * Always replies 112 on the caller's own MsgObj with result -1 and error 1, without calling
	 * the service.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
		int errCode = 1;
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode); // hard code
		Message msg = Message.obtain(null, 112, msgObj);
		msg.replyTo = replyTo;
		mRemoteStorageServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Same fixed failure as deleteFiles, under reply code 113.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		int errCode = 1;
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode); // hard code
		Message msg = Message.obtain(null, 113, msgObj);
		msg.replyTo = replyTo;
		mRemoteStorageServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Same fixed failure as deleteFiles, under reply code 115.
	 */
	private void searchFile(MsgObj msgObj, Messenger replyTo) {
		int errCode = 1;
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode); // hard code
		Message msg = Message.obtain(null, 115, msgObj);
		msg.replyTo = replyTo;
		mRemoteStorageServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Lists all media of the type given by the argument, which must be a decimal integer string. A
	 * non-null value that Integer.valueOf cannot parse throws NumberFormatException out of the
	 * task.
	 */
	private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null ;
		String fileType;
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 4);
			return ;
		}
		
		fileType = msgObj.getArgument();
		if (null == fileType) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 5);
			return ;
		}
		
		AuCloudClient client = new AuCloudClient();
		AuCloudListInfoResponse response;
		client.setAccessToken(accessToken);
		String args = msgObj.getArgument();
		int findMediaType = Integer.valueOf(args);
		int[] types;
		// 104 asks for both 102 and 103
		if (findMediaType == 104) {
			int[] tmp = {102, 103};
			types = tmp;
		} else {
			int[] tmp = {findMediaType};
			types = tmp;
		}
		// Page numbers continue across media types
		int lastPage = 0;
		// Example with argument 104: if type 102 returns pages 1 and 2, lastPage becomes 2, and
		// type 103's pages 1, 2 and 3 are reported as 3, 4 and 5. Only that last reply has the end
		// flag.
		for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
			int pageNumber = 1;
			boolean hasNextPage;
			do {
				response = client.getAllMediaList(types[typeIndex], PAGE_SIZE, pageNumber);
				
				MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj()) ;
				sendMsgObj.setMsgId(msgObj.getMsgId());
				sendMsgObj.setArgument(msgObj.getArgument());
				
				// An error ends only the current type. For the first of two types the reply is not
				// flagged as the end, and the outer loop moves on to the next type.
				if (0 != response.getStatus().getErrorCode()) {
					sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
					sendMsgObj.setResultCode(-1);
					sendMsgObj.setPageNum(pageNumber + lastPage);
					if (typeIndex == types.length - 1) {
						sendMsgObj.setEndPage(true);
					} else {
						sendMsgObj.setEndPage(false);
					}
					hasNextPage = false;
				} else {
					hasNextPage = response.getHasNextpage();
					sendMsgObj.setFileObjFiles(response.getList());
					sendMsgObj.setPageNum(pageNumber + lastPage);
					if (!hasNextPage && (typeIndex == types.length - 1)) {
						sendMsgObj.setEndPage(true);
					} else {
						sendMsgObj.setEndPage(false);
					}
					sendMsgObj.setResultCode(1);
					sendMsgObj.setErrMsg(0);
				}
				
				Message sendMsg = Message.obtain(null, 119, sendMsgObj) ;
				sendMsg.replyTo = replyTo;
				MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
				MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
				MyLog.d(TAG, "---------\tpage Number: " + sendMsgObj.getPageNum() + " ---------", true);
				MyLog.d(TAG, "---------\tis end page: " + sendMsgObj.getEndPage() + " ---------", true);
				mRemoteStorageServiceHandler.sendMessage(sendMsg) ;
				// Recorded before pageNumber is incremented, so it equals the number of pages this
				// type produced, an error page included.
				if (!hasNextPage) {
					lastPage = pageNumber;
				}
				pageNumber++;
			} while (hasNextPage);
		}
		
	}
	
	/**
	 * Fetches the total and used quota, stores both on the reply's storage object, and posts a 103
	 * reply.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
		String accessToken = null ;
		
		accessToken = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		
		if (null == accessToken) {
			MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 103, 4);
			return ;
		}
		
		AuCloudClient client = new AuCloudClient();
		AuCloudQuotaInfoResponse response;
		client.setAccessToken(accessToken);
		response = client.getStorageUsage();
		
		MsgObj sendMsgObj = new MsgObj(msgObj.getStorageObj());
		sendMsgObj.setMsgId(msgObj.getMsgId());
		sendMsgObj.setArgument(msgObj.getArgument());
		if (0 != response.getStatus().getErrorCode()) {
			sendMsgObj.setErrMsg(response.getStatus().getErrorCode());
			sendMsgObj.setResultCode(-1);
		} else {
			sendMsgObj.getStorageObj().setStorageQuota(response.getQuotaTotal()) ;
			sendMsgObj.getStorageObj().setStorageQuotaUsed(response.getQuotaUsed()) ;
			sendMsgObj.setResultCode(1);
			sendMsgObj.setErrMsg(0);
		}
		
		Message sendMsg = Message.obtain(null, 103, sendMsgObj) ;
		sendMsg.replyTo = replyTo;
		MyLog.d(TAG, "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
		MyLog.d(TAG, "---------\terrMsg: " + sendMsgObj.getErrMsg() + " ---------", true);
		mRemoteStorageServiceHandler.sendMessage(sendMsg);
		
	}
	
	/**
	 * Always fails with error 1 under reply code 126, without calling the service.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyTo) {
		int errCode = 1;
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode); // hard code
		Message msg = Message.obtain(null, 126, msgObj);
		msg.replyTo = replyTo;
		mRemoteStorageServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Each task class below forwards its stored MsgObj and reply Messenger to the matching private
	 * method in doInBackground, then logs in onPostExecute before deferring to CloudTask. All
	 * replies are posted inside that method, so doInBackground returns null.
	 */
	private class GetFolderAsyncTask extends CloudTask {
		public GetFolderAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start GetFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFolderList(msgObj, replyTo) ;
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Task wrapper that runs getAlbumList.
	 */
	private class GetAlbumAsyncTask extends CloudTask {
		public GetAlbumAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start GetAlbumAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getAlbumList(msgObj, replyTo) ;
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end GetAlbumAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper that runs getFileInfo.
	 */
	private class GetFileInfoAsyncTask extends CloudTask {
		public GetFileInfoAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start GetFileInfoAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileInfo(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * One of these is created per file by splitTask, each with its own MsgObj.
	 */
	private class GetFileThumbnailAsyncTask extends CloudTask {
		public GetFileThumbnailAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start GetFileThumbnailAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			
			// When CloudTask reports this task as a duplicate, it replies 107 with error 8 on the
			// task's MsgObj instead of fetching the thumbnail.
			boolean duplicate = getIsDuplicateTask();
			if (duplicate) {
				sendErrMsg(msgObj, replyTo, 107, 8);
			} else {
				getFileThumbnail(msgObj, replyTo) ;
			}
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper that runs copyFilesUpdateRemote, which may post several replies.
	 */
	private class CopyUpdateAsyncTask extends CloudTask {
		public CopyUpdateAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper that runs createFolder.
	 */
	private class CreateFolderAsyncTask extends CloudTask {
		public CreateFolderAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start CreateFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			createFolder(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper for deleteFiles, whose reply is a fixed failure.
	 */
	private class DeleteFilesAsyncTask extends CloudTask {
		public DeleteFilesAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start DeleteFilesAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			deleteFiles(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper for renameFile, whose reply is a fixed failure.
	 */
	private class RenameFileAsyncTask extends CloudTask {
		public RenameFileAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start RenameFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			renameFile(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end RenameFileAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper for searchFile, whose reply is a fixed failure.
	 */
	private class SearchFileAsyncTask extends CloudTask {
		public SearchFileAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start SearchFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchFile(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end SearchFileAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper that runs searchAllMediaFile, which can post pages for up to two media types.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask {
		public SearchAllMediaFileAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start SearchAllMediaFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchAllMediaFile(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper that runs getStorageUsage.
	 */
	private class GetStorageUsageAsyncTask extends CloudTask {
		public GetStorageUsageAsyncTask(MsgObj msgObj,
				Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start GetStorageUsageAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getStorageUsage(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end GetStorageUsageAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
	
	/**
	 * Task wrapper for getFileUri, whose reply is a fixed failure.
	 */
	private class GetFileUriAsyncTask extends CloudTask {
		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AuCloudService : start GetFileUriAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileUri(msgObj, replyTo) ;
		
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AuCloudService : end GetFileUriAsyncTask", true);
			super.onPostExecute(result);		
		}
	}
}
