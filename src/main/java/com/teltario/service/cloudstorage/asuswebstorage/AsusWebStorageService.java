/*
 * Handles cloud-storage requests that arrive as Messages for web storage accounts. handleMessage
 * switches on msg.what and queues a CloudTask subclass; thumbnail and file-URI requests get one
 * task per file. Each task's doInBackground calls the matching private operation. Each operation
 * first turns the account's JSON into an ApiConfig through createApiConfig. It then talks to the
 * service either through the API helper classes or by posting small XML bodies and parsing the XML
 * replies with DOM. Results and errors return as MsgObj payloads in Messages posted to
 * mCloudStorageHandler with the caller's replyTo attached; folder listing and search send one
 * message per page of 200 entries, and copy and move send progress messages before a final one.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.EntryInfo;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.entity.SqlQueryResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.FileRemoveHelper;
import net.obmevia.aws.api.helper.FileRenameHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.FolderRemoveHelper;
import net.obmevia.aws.api.helper.FolderRenameHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;
import net.obmevia.aws.api.helper.GetResizedPhotoHelper;
import net.obmevia.aws.api.helper.GetVideoSnapshotHelper;
import net.obmevia.aws.api.helper.SqlQueryHelper;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs on the Looper passed to getInstance, so handleMessage executes there. The per-request work
 * lives in CloudTask subclasses that are handed to CloudHandler's addCommonTask, addThumbnailTask
 * and addUrlTask.
 */
public class AsusWebStorageService extends CloudHandler {

	private final String TAG = "AsusWebStorageService";
	private final int BUFFER_SIZE = 1024 * 1024;
	private final int PAGE_SIZE = 200;
	private final String MICROTHUMBNAIL_TARGET_SIZE = "96x96";
	private final String LARGETHUMBNAIL_TARGET_SIZE = "640x640";

	/**
	 * Receives every reply Message this class builds. Each reply carries the original requester's
	 * Messenger in replyTo, so this handler, not the requester, is the direct recipient.
	 */
	private Handler mCloudStorageHandler;
	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static AsusWebStorageService mAsusWebStorageService;
	private int sortBy = -1;
	private int sortByDesc = -1;

	/**
	 * Private so that instances come only from getInstance. The cloud type 5 is passed to
	 * CloudHandler's setCloudType on construction.
	 */
	private AsusWebStorageService(Handler cloudStorageHandler, Looper looper) {
		super(looper);
		mCloudStorageHandler = cloudStorageHandler;

		setCloudType(5);
	}
	
	/**
	 * Lazily creates the shared instance. Once it exists, later calls return it unchanged and
	 * their handler and looper arguments have no effect.
	 */
	public static AsusWebStorageService getInstance(Handler cloudStorageHandler, Looper looper) {
		if (mAsusWebStorageService == null) {
			mAsusWebStorageService = new AsusWebStorageService(cloudStorageHandler,looper);
		}
		return mAsusWebStorageService;
	}

	/**
	 * Dispatches on msg.what. Each known request code wraps msg.obj (a MsgObj) and msg.replyTo in
	 * a task, so handleMessage only queues work and the network calls happen when the task's
	 * doInBackground runs.
	 */
	@Override
	@SuppressLint("NewApi")
	public void handleMessage(final Message msg) {

		switch (msg.what) {

		case 6: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FOLDER_LIST",true);

			addCommonTask(new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 8: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_INFO",true);

			addCommonTask(new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		// Thumbnail requests go through splitTask rather than addCommonTask, so a request naming
		// several files becomes several independent tasks.
		case 9: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_THUMBNAIL",true);

			splitTask(msg.obj, msg.replyTo);
			break;
		}

		case 12: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE",true);

			addCommonTask(new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 14: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_CREATE_FOLDER",true);

			addCommonTask(new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 15: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_DELETE_FILES",true);

			addCommonTask(new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 16: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_RENAME_FILE",true);

			addCommonTask(new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 18: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_SEARCH_FILES",true);

			addCommonTask(new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 24: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES",true);

			addCommonTask(new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		case 17: {
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_STORAGE_USAGE",true);

			addCommonTask(new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		// File URI requests are likewise split into one task per file, by splitUrlTask.
		case 26:{
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_URI",true);
			splitUrlTask(msg.obj, msg.replyTo);
			break;
		}
		case 30:{
			MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_IS_TOKEN_INVALIDATE",true);
			addCommonTask(new GetIsTokenInvalidateAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		}
		// Any code not listed above is left to the base handler.
		default: {
			super.handleMessage(msg);
			break;
		}
		}
	}

	/* 使用多執行緒的方式, 打開縮圖, 單一縮圖使用 單一執行緒 */
	private void splitTask(Object obj, Messenger replyTo) {

		// A single path object takes precedence over the files array. Either way the request is
		// normalised into an array, so its length decides how many tasks to create.
		MsgObj msgObj = (MsgObj) obj;
		FileObj[] fileObjFiles = null;
		FileObj fileObjPath = msgObj.getFileObjPath();
		if (fileObjPath != null) {
			fileObjFiles = new FileObj[] {fileObjPath};
		} else {
			fileObjFiles = msgObj.getFileObjFiles();
		}
		
		if (fileObjFiles != null && fileObjFiles.length != 0) {

			// With exactly one file, the original MsgObj is reused as is, and getFileThumbnail
			// will again pick the path or the single array entry.
			if (1 == fileObjFiles.length) {
				addThumbnailTask(new GetFileThumbnailAsyncTask(msgObj, replyTo));
			} else {
				List<CloudTask> taskList = new ArrayList<CloudTask>();
				for (int i = 0; i < fileObjFiles.length; i++) {

					// Each per-file copy carries the same storage, argument, message id and
					// thumbnail type, but exactly one file as its path. This branch is reached
					// only when the path was null, so indexing getFileObjFiles() matches
					// fileObjFiles. Three files yield three tasks, submitted together as one list.
					MsgObj obj2 = new MsgObj(msgObj.getStorageObj());
					obj2.setArgument(msgObj.getArgument());
					obj2.setFileObjPath(msgObj.getFileObjFiles()[i]);
					obj2.setMsgId(msgObj.getMsgId());
					obj2.setThumbnailType(msgObj.getThumbnailType());
					taskList.add(new GetFileThumbnailAsyncTask(obj2, replyTo));
				}
				addThumbnailTask(taskList);
			}

		} else {

			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);

			// An empty or missing file list is answered at once with error 5 on reply code 107,
			// and no task is created.
			sendErrMsg(msgObj, replyTo, 107, 5);
		}

	}
	
	/**
	 * Same splitting as splitTask, with two differences: only the files array is read, and each
	 * per-file copy gets a one-element array instead of a path, because getFileUri iterates over
	 * getFileObjFiles. Every task is queued separately with addUrlTask.
	 */
	private void splitUrlTask(Object obj, Messenger replyTo){
		MsgObj msgObj = (MsgObj) obj;
		FileObj[] fileObjFiles = msgObj.getFileObjFiles();
		if(fileObjFiles != null && fileObjFiles.length != 0 ){
			if(1 == fileObjFiles.length){
				addUrlTask(new GetFileUriAsyncTask(msgObj, replyTo));
			}else{
				for(int i = 0 ; i < fileObjFiles.length ; i++){
					MsgObj obj2 = new MsgObj(msgObj.getStorageObj());
					obj2.setArgument(msgObj.getArgument());
					obj2.setFileObjFiles(new FileObj[]{msgObj.getFileObjFiles()[i]});
					obj2.setMsgId(msgObj.getMsgId());
					
					addUrlTask(new GetFileUriAsyncTask(obj2, replyTo));
				}
			}
		}else{
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);

			// Empty input is rejected with error 5 on reply code 126.
			sendErrMsg(msgObj, replyTo, 126, 5);
		}
	}

	/**
	 * create awsapi config object.
	 */
	private ApiConfig createApiConfig(String awsAccount) {

		// Builds a fresh ApiConfig on every call from the account's JSON string, so nothing learnt
		// in one request is kept for the next. Returns null when the account is null, the JSON
		// cannot be parsed, or the token is missing or equals "error"; callers turn that null into
		// error 4.
		ApiConfig cfg = new ApiConfig();
		String token = null;
		String infoRelay = null;
		String webRelay = null;
		String searchServer = null;
		String serviceGateway = null;

		try {
			if (awsAccount != null) {
				JSONObject jsonObj = new JSONObject(awsAccount);

				// webRelay and infoRelay fall back to fixed default hosts when the account JSON
				// lacks them. The search server has no default and may stay null.
				if (jsonObj.has("webRelay")) {
					webRelay = (String) jsonObj.get("webRelay");
				} else {
					webRelay = "w03.asuswebstorage.com";
				}
				if (jsonObj.has("infoRelay")) {
					infoRelay = (String) jsonObj.get("infoRelay");
				} else {
					infoRelay = "ir03.asuswebstorage.com";
				}

				if (jsonObj.has("token")) {
					token = (String) jsonObj.get("token");
				}
				if (jsonObj.has("awssearchserver")) {
					searchServer = (String) jsonObj.get("awssearchserver");
				}
				if (jsonObj.has("serviceGateway")) {
					serviceGateway = (String) jsonObj.get("serviceGateway");
				} else {
					// Without an explicit gateway, the host is derived from webRelay by dropping
					// its first character and prefixing "sg", so a relay beginning "w03" gives a
					// gateway beginning "sg03". webRelay is settled by this point, so it always
					// has a value here.
					serviceGateway = "sg" + webRelay.substring(1, webRelay.length());
				}

				// The token check comes after the other fields are read, so an account with relays
				// but no usable token still yields null.
				if (token == null || token.equals("error")) {
					return null;
				}

				cfg.token = token;
				cfg.infoRelay = infoRelay;
				cfg.webRelay = webRelay;
				cfg.searchServer = searchServer;
				cfg.ServiceGateway = serviceGateway;
			} else {
				MyLog.e(TAG, "AccountManagerCallback.run(), token is null");
				return null;
			}

		} catch (JSONException e) {
			// A malformed account string is treated the same as a missing token.
			return null;
		}

		return cfg;
	}

	/**
	 * Get source file url or direct download url.
	 */
	private String getSourceUrl(ApiConfig config, String fileId) {

		// Direct-download URL built only from the config and the entry id, with no network call.
		// The fi parameter carries the entry id and fue is fixed to 1.
		if (config == null)
			return null;

		return "https://" + config.webRelay + "/webrelay/directdownload/" + config.token + "/?" + "fi=" + fileId + "&" + "fue=1";
	}

	/**
	 * Get thumbnail url.
	 */
	private String getThumbnailUrl(ApiConfig config, String mimeType, String fileId, String size) {

		// Returns null for a null config, or for MIME types that start with neither "image" nor
		// "video". The size argument is used only for images.
		if (config == null)
			return null;
		
		String relText = null;
		String content = null;

		// indexOf(...) == 0 is a prefix test, so "image/png" matches while "application/image"
		// does not.
		if (mimeType.indexOf("image") == 0) {
			relText = "/webrelay/getresizedphoto/";
			content = "pfd=" + fileId + "," + "size=" + size + "," + "pv=true";
		} else if (mimeType.indexOf("video") == 0) {
			relText = "/webrelay/getvideosnapshot/";
			content = "fi=" + fileId + "," + "pv=false";
		} else {
			return null;
		}

		// The comma-separated parameter string is Base64-encoded into the path; for an image with
		// id 42 and size 640x640, the text encoded is "pfd=42,size=640x640,pv=true". The session
		// id from ApiCookies is appended as the dis query value.
		String encodedString = Base64.encodeToBase64String(content);
		return "https://" + config.webRelay + relText + config.token + "/" + encodedString + ".jpg?" + "dis=" + ApiCookies.sid + "&" + "ecd=1";
	}

	/**
	 * Marks msgObj as failed (result code -1) and sends it under the given reply code. errCode is
	 * stored as passed, without going through parseErrMsg. The caller's MsgObj is changed and sent
	 * itself, not a new one.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int which, int errCode) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode);
		Message responseMsg = Message.obtain(null, which, msgObj);
		responseMsg.replyTo = replyTo;
		mCloudStorageHandler.sendMessage(responseMsg);

	}

	/**
	 * Lists one folder in pages of PAGE_SIZE entries and sends each page as its own reply 104. The
	 * path "/" is resolved to the account's MySyncFolder by an extra API call; any other path is
	 * browsed by the file id it carries.
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyTo) {
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
			sendErrMsg(msgObj, replyTo, 104, 4);
			return;
		}
		// A missing path is error 5. It is checked only after the account, so an invalid account
		// always reports 4 first.
		FileObj _fileObjPath = msgObj.getFileObjPath();
		if( _fileObjPath==null ){
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 104, 5);
			return;
		}

		// the root path opens MySyncFolder
		String fullPath = _fileObjPath.getFullPath();
		String _fileId = _fileObjPath.getFileId();	
		_fileObjPath.getFileName();
		
		String abFullPath = msgObj.getFileObjPath().getFullPath();

		// The root check uses the path string, not the id, so a root FileObj needs no file id.
		if( fullPath.equals("/") ){
			// createApiConfig never sets mySyncFolderId, so unless ApiConfig supplies one, this
			// lookup runs on every root listing. A non-zero status or an APIException ends the
			// request with one reply through sendFolderListMsg, carrying a null list, page 1 and
			// end-page set.
			if(config.mySyncFolderId == null || config.mySyncFolderId.trim().length()==0){
				GetMySyncFolderHelper getMSFHelper = new GetMySyncFolderHelper();
				try{
					//Step1. connect server.
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse)getMSFHelper.process(config);

					//Step2. parse receive object.
					if( rsp.getStatus() != 0 ){
						sendFolderListMsg( msgObj,
								null, 
								replyTo, 
								rsp.getStatus(), 
								abFullPath,
								config.currentFolderId, 
								1, 
								true );
						return;
					}

					//Step3. var assign value.
					config.mySyncFolderId = rsp.getId();
					// These fields describe the root: its parent is recorded as "-5" and its name
					// as MySyncFolder. Browsing below overwrites parentFolderId with the server's
					// value.
					config.parentFolderId = "-5";
					config.currentFolderId = config.mySyncFolderId;
					config.folderName = "MySyncFolder";

				}catch(APIException e){
					sendFolderListMsg( msgObj,
							null, 
							replyTo, 
							e.status, 
							abFullPath,
							config.currentFolderId, 
							1, 
							true );
					return;
				}
			}

			config.currentFolderId = config.mySyncFolderId;
		}
		else{
			// For non-root paths the caller must supply the folder's id; a null id is caught just
			// below with error 5.
			config.currentFolderId = _fileId;
		}


		if(config.currentFolderId==null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 104, 5);
			return;
		}

		// Pages are numbered from 1. Each iteration sends a reply even on failure, and a failure
		// leaves hasNextPage false, so the loop stops after that reply.
		int pageNum = 1;
		boolean hasNextPage = false;
		do {
			MsgObj obj2 = new MsgObj(msgObj.getStorageObj());
			// Writes the resolved folder id back into the caller's path object, so after a root
			// listing the path carries the MySyncFolder id. obj2 is given that same FileObj.
			msgObj.getFileObjPath().setFileId(config.currentFolderId);
			obj2.setFileObjPath(msgObj.getFileObjPath());
			obj2.setMsgId(msgObj.getMsgId());

			// set message list
			List<FsInfo> list = new LinkedList<FsInfo>();
			hasNextPage = false;

			int errCode = 999;

			MyLog.d("blenda","-----folder id: "+ config.currentFolderId
					+"---------");
			MyLog.d("blenda","------pageNum: "+ pageNum
					+"--------");
			// Only the folder id and pageNum vary between calls; pageNum selects which block of
			// PAGE_SIZE entries the response holds.
			BrowseFolderHelper bfHelper = new BrowseFolderHelper(config.currentFolderId, 1, 0, PAGE_SIZE, pageNum);

			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) bfHelper.process(config);

				if (fbRsp.getStatus() != 0) {
					errCode = fbRsp.getStatus();
					MyLog.d(TAG, "errCode: " + errCode);
				} else {
					config.parentFolderId = String.valueOf(fbRsp.getParent());
					config.parentName = fbRsp.getRawfoldername();
					MyLog.d(TAG, "fbRsp.getTotalcount(): " + fbRsp.getTotalcount());
					// Another page exists while the total still exceeds the entries covered so
					// far. With 450 entries: page 1 gives 450-200=250>0, page 2 gives 50>0, page 3
					// gives -150. So three replies are sent, and only the third has end-page set.
					hasNextPage = fbRsp.getTotalcount() - (PAGE_SIZE * pageNum) > 0;

					// Folders are added before files, so each page lists its folders first, in the
					// order the response gives them.
					for (B_FolderInfo fi : fbRsp.getFolderList()) {
						list.add(new FsInfo(fi));
					}

					for (B_FileInfo fi : fbRsp.getFileList()) {
						list.add(new FsInfo(fi));
					}

					errCode = 0;
				}
			}

			catch (APIException e) {
				// API failures keep the service status, while any other exception becomes 999.
				// Both leave hasNextPage false.
				errCode = e.status;
				MyLog.d(TAG, "errCode: " + errCode);
			} catch (Exception e) {
				errCode = 999;
			}

			MyLog.d(TAG, "errCode: " + errCode);
			MyLog.d(TAG, "pageNum: " + pageNum);
			// endPage is the negation of hasNextPage, so an error page is always flagged as the
			// last one.
			sendFolderListMsg(obj2, list, replyTo, errCode, abFullPath, config.currentFolderId, pageNum,
					!hasNextPage);
			pageNum++;
		} while (hasNextPage);

	}

	/**
	 * Converts the entries into FileObj records for one page and sends reply 104. When list is
	 * null or empty, no files array is set; error replies and empty folders both look this way.
	 * errCode is mapped through parseErrMsg and also decides the result code: 1 for 0, otherwise
	 * -1.
	 */
	private void sendFolderListMsg(MsgObj msgObj, List<FsInfo> list, Messenger replyTo, int errCode, String currentPath, String currentFolderId,
			int pageNum, boolean endPage) {

		if (list != null && list.size() > 0) {
			MyLog.d(TAG, "size: " + list.size());
			FileObj[] fileObjFiles = new FileObj[list.size()];
			if (errCode == 0) {
				for (int i = 0; i < fileObjFiles.length; i++) {

					// An entry whose entryType is 1 becomes a folder; every other type is treated
					// as a file.
					boolean isFolder = false;
					if (list.get(i).entryType == 1) {
						isFolder = true;
					}
					double fileSize = list.get(i).size;

					long modifyTimeLong = 0;
					long creationtimeLong = 0;
					try {
						// Time strings are parsed as double and truncated. Values below
						// 10,000,000,000 are multiplied by 1000, so 1400000000 becomes
						// 1400000000000, while a 13-digit value passes through unchanged.
						if ((list.get(i).attribute != null) && (list.get(i).attribute.getLastwritetime() != null)
								&& (list.get(i).attribute.getLastwritetime().trim().length() > 0)) {
							String lastwritetimeStr = list.get(i).attribute.getLastwritetime();
							if ((lastwritetimeStr != null) && !lastwritetimeStr.equals("")) {
								modifyTimeLong = (long) Double.valueOf(lastwritetimeStr).doubleValue();
								if (modifyTimeLong < 10000000000L) {
									modifyTimeLong = new Long(modifyTimeLong * (long) 1000);
								}
							}
						}

						if ((list.get(i).attribute != null) && (list.get(i).attribute.getCreationtime() != null)
								&& (list.get(i).attribute.getCreationtime().trim().length() > 0)) {
							String creationtimeStr = list.get(i).attribute.getCreationtime();
							if ((creationtimeStr != null) && !creationtimeStr.equals("")) {
								creationtimeLong = (long) Double.valueOf(creationtimeStr).doubleValue();
								if (creationtimeLong < 10000000000L) {
									creationtimeLong = new Long(creationtimeLong * (long) 1000);
								}
							}
							// If no last-write time was usable, the creation time stands in for
							// the modification time.
							if (modifyTimeLong == 0) {
								modifyTimeLong = creationtimeLong;
							}
						}

						if ((list.get(i).attribute != null) && (list.get(i).attribute.getLastaccesstime() != null)
								&& (list.get(i).attribute.getLastaccesstime().trim().length() > 0)) {
							// Last access time is used only as a last resort for the modification
							// time, and then fills in the creation time if that is still 0. An
							// entry with none of the three times keeps 0 for both.
							if (modifyTimeLong == 0) {
								String lastaccesstimeStr = list.get(i).attribute.getLastaccesstime();
								if ((lastaccesstimeStr != null) && !lastaccesstimeStr.equals("")) {
									modifyTimeLong = (long) Double.valueOf(lastaccesstimeStr).doubleValue();
									if (modifyTimeLong < 10000000000L) {
										modifyTimeLong = new Long(modifyTimeLong * (long) 1000);
									}
								}
							}
							if (creationtimeLong == 0) {
								creationtimeLong = modifyTimeLong;
							}
						}
					} catch (Exception e) {
						// A non-numeric time string stops the remaining time parsing for this
						// entry only. Whatever was parsed before stays, and the entry is still
						// added.
						MyLog.w(TAG, e.toString());
					}

					// Each entry gets the listed folder's path as its path, and its size as a
					// double. The permission string is "DWR" for folders and "-WR" for files.
					FileObj fileObj = new FileObj(list.get(i).display, currentPath, isFolder, fileSize, modifyTimeLong, isFolder ? "DWR" : "-WR", false);
					fileObjFiles[i] = fileObj;
					fileObjFiles[i].setFileId(list.get(i).entryId);
					if (list.get(i).entryId == null) {
						MyLog.e("blenda", "!!!!!!!!!!!!!entry id == null");
					}
					// The parent id is the folder that was browsed, not a value read from the
					// entry.
					fileObjFiles[i].setParentId(currentFolderId);

					fileObjFiles[i].setCreateTime(creationtimeLong);

					MyLog.d(TAG, "FILE NAME: " + list.get(i).display + "; modifyTime: " + modifyTimeLong + "; createTime: " + creationtimeLong);
					// The MIME type is guessed from the display name by FileUtility, not taken
					// from the server.
					fileObjFiles[i].setMimeType(FileUtility.getMimeType((list.get(i).display)));
					Log.d(TAG, "name: " + list.get(i).display + "; mimetype: " + FileUtility.getMimeType((list.get(i).display)));
				}
			}

			msgObj.setFileObjFiles(fileObjFiles);

		}

		msgObj.setErrMsg(parseErrMsg(errCode));
		msgObj.setResultCode(errCode == 0 ? 1 : -1);
		msgObj.setPageNum(pageNum);
		msgObj.setEndPage(endPage);
		Message responseMsg = Message.obtain(null, 104, msgObj);
		responseMsg.replyTo = replyTo;
		
		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST",true);
		MyLog.d(TAG, "---------\terrMsg: " + parseErrMsg(errCode) + " ---------",true);
		MyLog.d(TAG, "---------\tpage Number: " + msgObj.getPageNum() + " ---------",true);
		MyLog.d(TAG, "---------\tis end page: " + msgObj.getEndPage() + " ---------",true);
		mCloudStorageHandler.sendMessage(responseMsg);

	}

	/**
	 * Fetches a folder's name and times by id for search results. Returns them as {display name,
	 * modification ms as Long, creation ms as Long}. Makes up to five attempts, sleeping one
	 * second after each failed one, and throws an Exception whose message is the numeric error
	 * code when the fifth attempt fails.
	 */
	private Object[] getParentFileInfo(ApiConfig config, String parentId) throws Exception {
		String xmlFormat = null;
		String path = "https://" + config.infoRelay + "/fsentry/getentryinfo/";
		int errCode = 999;
		Object[] parentItem = null;

		// isfolder is fixed to 1 here, because callers pass parent folder ids.
		xmlFormat = "<getentryinfo>";
		xmlFormat += "<token>" + config.token + "</token>";
		xmlFormat += "<isfolder>1</isfolder>";
		xmlFormat += "<entryid>" + parentId + "</entryid>";
		xmlFormat += "</getentryinfo>";

		int time = 0;
		while (time < 5) {
			// A new HttpOperation is created for each attempt and shut down in the finally block.
			HttpOperation instance = new HttpOperation();
			if (time > 0) {
				MyLog.d(TAG, "!!!  get parent file info try again : " + time);
			}
			try {
				HttpResponse httpResp = instance.doPost(path, xmlFormat);
				if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(httpResp.getEntity().getContent());
					Element root = doc.getDocumentElement();
					NodeList status = root.getElementsByTagName("status");

					// Success requires a status element whose text is exactly "0". Any other
					// value, or a missing element, counts as a failed attempt.
					if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {
						String displayName = "";
						String lastWriteTime = null;
						long modifyTime = 0;
						String creationTime = null;
						long createTimeLong = 0;

						displayName = root.getElementsByTagName("display").item(0) != null ? root.getElementsByTagName("display").item(0).getTextContent() : "";
						// The display name arrives Base64-encoded and is decoded as UTF-8.
						displayName = new String(Base64.decodeFast(displayName), "UTF8");

						if (root.getElementsByTagName("lastwritetime").item(0) != null) {
							lastWriteTime = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
						}
						else if (root.getElementsByTagName("attribute").item(0) != null) {
							// Without a lastwritetime element, the value is cut out of the
							// attribute element's text. That text may hold the inner tags either
							// literally or percent-encoded (%3C for '<', %2F for '/', %3E for
							// '>').
							String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (attribute != null) {
								int startIndex = -1;
								int endIndex = -1;
								String startKey = null;
								if (attribute.contains("<lastwritetime>")) {
									startKey = "<lastwritetime>";
									startIndex = attribute.indexOf(startKey);
								} else if (attribute.contains("%3Clastwritetime%3E")) {
									startKey = "%3Clastwritetime%3E";
									startIndex = attribute.indexOf(startKey);
								}

								if (attribute.contains("</lastwritetime>")) {
									endIndex = attribute.indexOf("</lastwritetime>");
								} else if (attribute.contains("%3C%2Flastwritetime%3E")) {
									endIndex = attribute.indexOf("%3C%2Flastwritetime%3E");
								}

								// Both markers must be found before the start index is moved past
								// the opening key. For
								// "%3Clastwritetime%3E1400000000%3C%2Flastwritetime%3E", the start
								// moves past the 19-character key and the substring is
								// "1400000000".
								if (startIndex != -1 && endIndex != -1) {
									startIndex += startKey.length();
									
									lastWriteTime = attribute.substring(startIndex, endIndex);
								}
							}
						}

						try {
							if ((lastWriteTime != null) && !lastWriteTime.equals("")) {
								modifyTime = (long) Double.valueOf(lastWriteTime).doubleValue();

								// Same seconds-to-milliseconds rule as in sendFolderListMsg. A
								// parse failure only logs and leaves the time at 0.
								if (modifyTime < 10000000000L) {
									modifyTime = new Long(modifyTime * (long) 1000);
								}
							}
						} catch (Exception e1) {
							MyLog.d(TAG, e1.toString());
						}

						if (root.getElementsByTagName("creationtime").item(0) != null) {
							creationTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
						}
						else if (root.getElementsByTagName("attribute").item(0) != null) {
							String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (attribute != null) {
								MyLog.d(TAG, "ATTRIBUTE: " + attribute);
								int startIndex = -1;
								int endIndex = -1;
								String startKey = null;
								if (attribute.contains("<creationtime>")) {
									startKey = "<creationtime>";
									startIndex = attribute.indexOf(startKey);

								} else if (attribute.contains("%3Ccreationtime%3E")) {
									startKey = "%3Ccreationtime%3E";
									startIndex = attribute.indexOf(startKey);
								}

								if (attribute.contains("</creationtime>")) {
									endIndex = attribute.indexOf("</creationtime>");
								} else if (attribute.contains("%3C%2Fcreationtime%3E")) {
									endIndex = attribute.indexOf("%3C%2Fcreationtime%3E");
								}

								if (startIndex != -1 && endIndex != -1) {

									startIndex += startKey.length();
									creationTime = attribute.substring(startIndex, endIndex);
								}
							}
						}

						try {
							if ((creationTime != null) && !creationTime.equals("")) {
								createTimeLong = (long) Double.valueOf(creationTime).doubleValue();

								if (createTimeLong < 10000000000L) {
									createTimeLong = new Long(createTimeLong * (long) 1000);
								}
							}
						} catch (Exception e1) {
							MyLog.d(TAG, e1.toString());
						}

						MyLog.d(TAG, "PARENT FILE NAME: " + displayName + "; modifyTime: " + modifyTime + "; createTimeLong: " + createTimeLong);
						// Times are boxed as Long in the array, which is the type the search code
						// casts them back to.
						parentItem = new Object[3];
						parentItem[0] = displayName;
						parentItem[1] = modifyTime;
						parentItem[2] = createTimeLong;
						return parentItem;
					} else {
						if (status.item(0) != null) {
							String errCodeStr = status.item(0).getTextContent();

							// A non-numeric status throws NumberFormatException, which is handled
							// by the generic catch below.
							if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
								errCode = Integer.valueOf(errCodeStr);
							} else {
								errCode = 999;
							}
						} else {
							errCode = 999;
						}

						// Only the fifth attempt turns a failure into an exception; earlier ones
						// fall through to the sleep and retry.
						if (time == 4) {
							MyLog.d(TAG, "aws response xml status code: " + errCode + ", throw Exception");
							throw new Exception(String.valueOf(errCode));
						}
					}
				} else {

					// Server-side HTTP failures (500, 501, 503, 504) map to 205, and other non-200
					// codes map to 999.
					switch (httpResp.getStatusLine().getStatusCode()) {
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
					case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
					case HttpURLConnection.HTTP_UNAVAILABLE:
					case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
						errCode = 205;
						break;

					default:
						errCode = 999;
						break;
					}

					if (time == 4) {
						MyLog.d(TAG, "response.getStatusLine().getStatusCode(): " + httpResp.getStatusLine().getStatusCode() + ", throw Exception");
						throw new Exception(String.valueOf(errCode));
					}
				}
			} catch (IOException e) {

				// Network errors give 1000. The catch blocks are siblings, so this throw leaves
				// the method directly rather than reaching the generic handler.
				if (time == 4) {
					MyLog.d(TAG, "throw IOException: " + e.toString());
					throw new Exception(String.valueOf(1000));
				}
				errCode = 1000;
			} catch (Exception e) {
				// Exceptions thrown inside the try on the fifth attempt arrive here too and are
				// rethrown with the errCode already set. HcOperationException sets that code to
				// 6003.
				if (e instanceof HcOperationException) {
					errCode = 6003;
				} else if (errCode == 0) {
					errCode = 999;
				}

				if (time == 4) {
					MyLog.d(TAG, "throw Exception: " + e.toString());
					throw new Exception(String.valueOf(errCode));
				}
			} finally {
				instance.shutDown();
			}

			// A lookup that fails every time sleeps about four seconds in total before the fifth
			// failure throws. An interrupt during the sleep propagates to the caller.
			Thread.sleep(1000);
			time++;
		}

		return null;
	}

	/**
	 * Fetches one entry's details, copies them into the caller's path FileObj, then sends reply
	 * 106. The request's isfolder flag comes from the caller's FileObj, and the result code is 1
	 * only when the service status is 0.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
		String xmlFormat = null;
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 106, 4);
			return;
		}

		FileObj fileObj = msgObj.getFileObjPath();
		if (fileObj == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 106, 5);

			return;
		}

		String fileId = fileObj.getFileId();
		String isfolder = fileObj.getIsDirectory() ? "1" : "0";

		// Without a file id, nothing is requested and error 5 is sent instead.
		if (fileId != null) {

			String path = "https://" + config.infoRelay + "/fsentry/getentryinfo/";
			int errCode = 999;

			xmlFormat = "<getentryinfo>";
			xmlFormat += "<token>" + config.token + "</token>";
			xmlFormat += "<isfolder>" + isfolder + "</isfolder>";
			xmlFormat += "<entryid>" + fileId + "</entryid>";
			xmlFormat += "</getentryinfo>";

			HttpOperation instance = new HttpOperation();
			try {
				HttpResponse httpResp = instance.doPost(path, xmlFormat);
				if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(httpResp.getEntity().getContent());
					Element root = doc.getDocumentElement();
					NodeList status = root.getElementsByTagName("status");

					// Same status rule as elsewhere: only the text "0" is success.
					if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {
						String isFolderStr = "";
						String displayName = "";
						String parentId = "";
						String lastWriteTime = null;
						long modifyTime = 0;
						String creationTime = null;
						long createTimeLong = 0;
						long size = 0;
						String mimetype = null;
						String sourceUrl = null;
						String thumbnailUrl = null;

						// isfolder is read back from the response, and that value decides whether
						// mimetype and filesize are read.
						isFolderStr = root.getElementsByTagName("isfolder").item(0) != null ? root.getElementsByTagName("isfolder").item(0).getTextContent() : "";
						displayName = root.getElementsByTagName("display").item(0) != null ? root.getElementsByTagName("display").item(0).getTextContent() : "";
						displayName = new String(Base64.decodeFast(displayName), "UTF8");
						parentId = root.getElementsByTagName("parent").item(0) != null ? root.getElementsByTagName("parent").item(0).getTextContent() : "";

						if (root.getElementsByTagName("lastwritetime").item(0) != null) {
							lastWriteTime = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
						}
						else if (root.getElementsByTagName("attribute").item(0) != null) {
							String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (attribute != null) {
								int startIndex = -1;
								int endIndex = -1;
								String startKey = null;
								if (attribute.contains("<lastwritetime>")) {
									startKey = "<lastwritetime>";
									startIndex = attribute.indexOf(startKey);
								} else if (attribute.contains("%3Clastwritetime%3E")) {
									startKey = "%3Clastwritetime%3E";
									startIndex = attribute.indexOf(startKey);
								}

								if (attribute.contains("</lastwritetime>")) {
									endIndex = attribute.indexOf("</lastwritetime>");
								} else if (attribute.contains("%3C%2Flastwritetime%3E")) {
									endIndex = attribute.indexOf("%3C%2Flastwritetime%3E");
								}

								if (startIndex != -1 && endIndex != -1) {
									startIndex += startKey.length();
									lastWriteTime = attribute.substring(startIndex, endIndex);
								}
							}
						}

						try {
							if ((lastWriteTime != null) && !lastWriteTime.equals("")) {
								modifyTime = (long) Double.valueOf(lastWriteTime).doubleValue();

								if (modifyTime < 10000000000L) {
									modifyTime = new Long(modifyTime * (long) 1000);
								}
							}
						} catch (Exception e1) {
							MyLog.d(TAG, e1.toString());
						}

						if (root.getElementsByTagName("creationtime").item(0) != null) {
							creationTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
						}
						else if (root.getElementsByTagName("attribute").item(0) != null) {
							String attribute = root.getElementsByTagName("attribute").item(0).getTextContent();
							if (attribute != null) {
								MyLog.d(TAG, "ATTRIBUTE: " + attribute);
								int startIndex = -1;
								int endIndex = -1;
								String startKey = null;
								if (attribute.contains("<creationtime>")) {
									startKey = "<creationtime>";
									startIndex = attribute.indexOf(startKey);

								} else if (attribute.contains("%3Ccreationtime%3E")) {
									startKey = "%3Ccreationtime%3E";
									startIndex = attribute.indexOf(startKey);
								}

								if (attribute.contains("</creationtime>")) {
									endIndex = attribute.indexOf("</creationtime>");
								} else if (attribute.contains("%3C%2Fcreationtime%3E")) {
									endIndex = attribute.indexOf("%3C%2Fcreationtime%3E");
								}

								if (startIndex != -1 && endIndex != -1) {

									startIndex += startKey.length();
									creationTime = attribute.substring(startIndex, endIndex);
								}
							}
						}

						try {
							if ((creationTime != null) && !creationTime.equals("")) {
								createTimeLong = (long) Double.valueOf(creationTime).doubleValue();

								if (createTimeLong < 10000000000L) {
									createTimeLong = new Long(createTimeLong * (long) 1000);
								}
							}
						} catch (Exception e1) {
							MyLog.d(TAG, e1.toString());
						}

						// Only files (isfolder "0") get a MIME type and a size. Folders keep size
						// 0 and a null MIME type, and so get no thumbnail URL.
						if (isFolderStr.equals("0")) {
							mimetype = root.getElementsByTagName("mimetype").item(0) != null ? root.getElementsByTagName("mimetype").item(0).getTextContent() : null;
							String filesize = root.getElementsByTagName("filesize").item(0) != null ? root.getElementsByTagName("filesize").item(0).getTextContent() : null;

							// A non-numeric filesize throws NumberFormatException and fails the
							// whole request as 999.
							if (filesize != null && !filesize.equals("") && Long.valueOf(filesize) != null) {
								size = Long.valueOf(filesize);
							}
						}

						// The source URL is built for folders too, from the id the caller sent.
						// The thumbnail URL uses the 640x640 size.
						sourceUrl = getSourceUrl(config, fileId);
						if (mimetype != null) {
							thumbnailUrl = getThumbnailUrl(config, mimetype, fileId, LARGETHUMBNAIL_TARGET_SIZE);
						}

						// fileObj is re-read from msgObj, the same object checked at the top, so
						// the caller's FileObj is updated in place.
						fileObj = msgObj.getFileObjPath();
						fileObj.setFileName(displayName);
						fileObj.setParentId(parentId);
						fileObj.setFileSize(size);
						fileObj.setLastModified(modifyTime);
						fileObj.setCreateTime(createTimeLong);
						fileObj.setSourceUri(sourceUrl);
						fileObj.setThumbnailUri(thumbnailUrl);

						msgObj.setFileObjPath(fileObj);
						errCode = 0;
					} else {
						if (status.item(0) != null) {
							String errCodeStr = status.item(0).getTextContent();

							if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
								errCode = Integer.valueOf(errCodeStr);
							} else {
								errCode = 999;
							}
						} else {
							errCode = 999;
						}
					}
				} else {
					errCode = 999;
				}
			}

			catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
				if (e instanceof HcOperationException) {
					errCode = 6003;
				} else {
					errCode = 999;
				}
			}

			finally {
				instance.shutDown();
			}

			// On failure the error is mapped through parseErrMsg. On success no error is set, so
			// msgObj keeps whatever error value it already carried.
			int resultCode = -1;
			if (errCode == 0) {
				resultCode = 1;
			} else {
				msgObj.setErrMsg(parseErrMsg(errCode));
			}
			msgObj.setResultCode(resultCode);

			Message responseMsg = Message.obtain(null, 106, msgObj);
			responseMsg.replyTo = replyTo;
			
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO",true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
			mCloudStorageHandler.sendMessage(responseMsg);

		} else {

			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 106, 5);
		}

	}

	/**
	 * Loads a thumbnail bitmap for each requested file and sends a separate reply 107 per file. An
	 * entry-info lookup first confirms the entry and reads its MIME type. Images then go through
	 * the resized-photo helper and videos through the video-snapshot helper; folders and other
	 * types get a null thumbnail but still count as success.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {

		String xmlFormat = null;
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 107, 4);
			return;
		}

		FileObj[] fileObjFiles = null;
		FileObj fileObjPath = msgObj.getFileObjPath();
		if (fileObjPath != null) {
			fileObjFiles = new FileObj[] {fileObjPath};
		} else {
			fileObjFiles = msgObj.getFileObjFiles();
		}
		
		if (fileObjFiles != null && fileObjFiles.length != 0) {

			for (int idx = 0; idx < fileObjFiles.length; idx++) {
				// A null entry, or one without an id, gets its own error 5 reply and the loop
				// moves on. The caller's msgObj itself is reused for these replies, with that
				// entry as its path.
				if (fileObjFiles[idx] == null || fileObjFiles[idx].getFileId() == null) {
					MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",true);
					MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
					msgObj.setFileObjPath(fileObjFiles[idx]);
					sendErrMsg(msgObj, replyTo, 107, 5);
					continue;
				}

				// The bitmap is attached to the object returned by FileObj.clone, and that object
				// is what the reply carries.
				FileObj fileObj = FileObj.clone(fileObjFiles[idx]);

				String fileId = fileObj.getFileId();
				// isfolder is always sent as 0 here; the response's own isfolder value decides
				// whether a thumbnail is fetched.
				String isfolder = "0";

				String path = "https://" + config.infoRelay + "/fsentry/getentryinfo/";
				int errCode = 999;

				xmlFormat = "<getentryinfo>";
				xmlFormat += "<token>" + config.token + "</token>";
				xmlFormat += "<isfolder>" + isfolder + "</isfolder>";
				xmlFormat += "<entryid>" + fileId + "</entryid>";
				xmlFormat += "</getentryinfo>";

				HttpOperation instance = new HttpOperation();
				try {
					HttpResponse httpResp = instance.doPost(path, xmlFormat);
					// A non-200 HTTP reply skips parsing and leaves errCode at 999.
					if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(httpResp.getEntity().getContent());
						Element root = doc.getDocumentElement();
						NodeList status = root.getElementsByTagName("status");

						if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {
							String isFolderStr = "";
							Bitmap bitmap = null;
							String mimetype = null;
							isFolderStr = root.getElementsByTagName("isfolder").item(0) != null ? root.getElementsByTagName("isfolder").item(0).getTextContent() : "";

							if (isFolderStr.equals("0")) {

								mimetype = root.getElementsByTagName("mimetype").item(0) != null ? root.getElementsByTagName("mimetype").item(0).getTextContent() : null;

								// map the requested size (e.g. "96x96") to a resized photo size type
								String argument = msgObj.getArgument();
								// Without an argument, the size type defaults to 1.
								int argument_type = 0;
								if (argument == null) {
									argument_type = 1;
								} else {

									// The argument must look like "WxH", and the larger side picks
									// the size type: up to 50 gives 2, up to 100 gives 1, up to
									// 150 gives 4, up to 640 gives 3, and anything larger leaves
									// 0. For "120x80" the larger side is 120, so the type is 4. A
									// string without 'x', or with non-numeric parts, throws and is
									// reported as 999.
									int index = argument.indexOf("x");
									int widthNum = Integer.valueOf(argument.substring(0, index));
									int heightNum = Integer.valueOf(argument.substring(index + 1, argument.length()));
									int sizeNum = widthNum > heightNum ? widthNum : heightNum;

									if (sizeNum < 50 || sizeNum == 50) {
										argument_type = 2;
									} else if (sizeNum < 100 || sizeNum == 100) {
										argument_type = 1;
									} else if (sizeNum < 150 || sizeNum == 150) {
										argument_type = 4;
									} else if (sizeNum < 640 || sizeNum == 640) {
										argument_type = 3;
									}
								}

								// The MIME type is matched by prefix. The file id is parsed with
								// Long.valueOf, so a non-numeric id throws NumberFormatException
								// and ends this file as 999.
								if (mimetype != null && (mimetype.indexOf("image")) == 0) {
									GetResizedPhotoHelper helper = new GetResizedPhotoHelper(Long.valueOf(fileObj.getFileId()), argument_type);
									bitmap = helper.process(config);

									MyLog.d(TAG, "AWS +  - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight() + "byte: " + bitmap.getByteCount());
									fileObj.setThumbnail(bitmap);
								} else if (mimetype != null && mimetype.indexOf("video") == 0) {
									bitmap = new GetVideoSnapshotHelper(Long.valueOf(fileObj.getFileId())).process(config);
									fileObj.setThumbnail(bitmap);
								} else {

									MyLog.d(TAG, "get mimeType error");
									fileObj.setThumbnail(null);
								}
							} else {

								MyLog.d(TAG, "get mimeType error");
								fileObj.setThumbnail(null);

							}

							errCode = 0;
						} else {
							if (status.item(0) != null) {
								String errCodeStr = status.item(0).getTextContent();

								if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
									errCode = Integer.valueOf(errCodeStr);
								} else {
									errCode = 999;
								}
							} else {
								errCode = 999;
							}
						}
					}
				} catch (APIException e) {
					// Helper failures report their own service status, which parseErrMsg maps
					// below.
					errCode = e.status;
				} catch (IOException e) {
					errCode = 1000;
				} catch (Exception e) {
					if (e instanceof HcOperationException) {
						errCode = 6003;
					} else {
						errCode = 999;
					}
				}

				finally {
					instance.shutDown();
				}

				// Each reply gets a fresh MsgObj carrying only this file as its path. Per-file
				// replies to one request share the message id, argument and thumbnail type, but
				// each has its own result and error.
				MsgObj obj2 = new MsgObj(msgObj.getStorageObj());
				obj2.setArgument(msgObj.getArgument());
				obj2.setMsgId(msgObj.getMsgId());
				obj2.setThumbnailType(msgObj.getThumbnailType());
				obj2.setFileObjPath(fileObj);

				int resultCode = -1;
				if (errCode != 0) {
					resultCode = -1;
					obj2.setErrMsg(parseErrMsg(errCode));
				} else {
					resultCode = 1;
				}

				obj2.setResultCode(resultCode);
				Message responseMsg = Message.obtain(null, 107, obj2);
				responseMsg.replyTo = replyTo;
				
				MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",true);
				MyLog.d(TAG, "---------\terrMsg: " + obj2.getErrMsg() + " ---------",true);
				mCloudStorageHandler.sendMessage(responseMsg);
				
				
			}
		} else {
			
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 107, 5);
		}

	}

	/**
	 * Moves (argument "1") or copies the given files into the folder named by the path object.
	 * After each item it sends reply 110 with result code 2 as progress, then a final reply 110
	 * with 1 on full success or -1 on the first failure. Processing stops at the first failing
	 * item, and items handled before it stay moved or copied.
	 */
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		String xmlFormat = null;
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 110, 4);
			return;
		}
		FileObj[] fileObjFiles = msgObj.getFileObjFiles();
		FileObj fileObjPath = msgObj.getFileObjPath();
		// A non-empty files array and a destination path are both required.
		if (fileObjFiles == null || fileObjPath == null || fileObjFiles.length == 0) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}

		int errCode = 0;
		int resultCode = -1;

		// The destination folder must be identified by id; a null id is error 5.
		String parentId = fileObjPath.getFileId();
		if (parentId == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}

		// The storage name is used as the user id in the move and copy requests.
		String userId = msgObj.getStorageObj().getStorageName();
		config.userid = userId;

		// Move file
		if (msgObj.getArgument().equals("1")) {
			// One HttpOperation serves all move requests and is shut down once after the loop, on
			// success and on failure.
			HttpOperation instance = new HttpOperation();
			try {
				// Progress counts items, not bytes. With four files the progress replies report
				// 1/4, 2/4, 3/4 and 4/4 before the final reply.
				for (int i = 0; i < fileObjFiles.length; i++) {

					MsgObj updateMsgObj = new MsgObj(msgObj.getStorageObj());
					updateMsgObj.setArgument(msgObj.getArgument());
					updateMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
					updateMsgObj.setFileObjPath(msgObj.getFileObjPath());
					updateMsgObj.setMsgId(msgObj.getMsgId());

					String fileName = fileObjFiles[i].getFileName();
					String fileId = fileObjFiles[i].getFileId();
					Boolean isDirectory = fileObjFiles[i].getIsDirectory();
					MyLog.d(TAG, "copy file: " + fileName + " -- " + fileId + " -- " + isDirectory);

					HttpResponse httpResp;
					String path;
					xmlFormat = "<move>";
					xmlFormat += "<token>" + config.token + "</token>";
					xmlFormat += "<userid>" + userId + "</userid>";
					xmlFormat += "<id>" + fileId + "</id>";
					xmlFormat += "<parent>" + parentId + "</parent>";
					xmlFormat += "</move>";

					// Folders and files use different move endpoints with the same body.
					if (isDirectory) {
						path = "https://" + config.infoRelay + "/folder/move/";
						httpResp = instance.doPost(path, xmlFormat);
					} else {
						path = "https://" + config.infoRelay + "/file/move/";
						httpResp = instance.doPost(path, xmlFormat);
					}

					if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(httpResp.getEntity().getContent());
						Element root = doc.getDocumentElement();
						NodeList status = root.getElementsByTagName("status");

						if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {

							updateMsgObj.setResultCode(2);
							int moveSize = i + 1;
							updateMsgObj.setCopyProgress(moveSize, fileObjFiles.length);

							Message responseMsg = Message.obtain(null, 110, updateMsgObj);
							responseMsg.replyTo = replyTo;
							MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
							MyLog.d(TAG, "---------\terrMsg: " + updateMsgObj.getErrMsg() + " ---------",true);
							MyLog.d(TAG, "---------\tupdate copy progress ---------",true);
							MyLog.d(TAG, "---------\tcopy size: " + updateMsgObj.getCopySize() + " total size: " + updateMsgObj.getCopyTotalSize() + " ---------",true);
							mCloudStorageHandler.sendMessage(responseMsg);
						} else {
							if (status.item(0) != null) {
								String errCodeStr = status.item(0).getTextContent();
								if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
									errCode = Integer.valueOf(errCodeStr);
								} else {
									errCode = 999;
								}
							} else {
								errCode = 999;
							}
							// errCode is already set before this throw, and the generic catch
							// substitutes 999 only while errCode is 0, so the service code
							// survives.
							throw new Exception("Error : ");
						}
					} else {
						errCode = 999;
						throw new Exception("Error : ");
					}
				}
				// Reached only when every item moved; otherwise resultCode stays -1.
				resultCode = 1;

			} catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
				if (e instanceof HcOperationException) {
					errCode = 6003;
				} else if (errCode == 0) {
					errCode = 999;
				}
			}

			instance.shutDown();

			// On success errCode is 0, so the final reply carries mapped error 0.
			msgObj.setErrMsg(parseErrMsg(errCode));
			msgObj.setResultCode(resultCode);
			Message responseMsg = Message.obtain(null, 110, msgObj);
			responseMsg.replyTo = replyTo;
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
			MyLog.d(TAG, "---------\tcopy finishes ---------",true);
			mCloudStorageHandler.sendMessage(responseMsg);

		} else {
			// Copy file
			AsusWebStorageFileUtility.ExpandAsusWebStorageFilesInfo info = null;
			try {
				// expandFiles turns the selection into a list of folders and files with paths,
				// plus a total size. A null result or an IOException ends the request with error
				// 999 before anything is copied.
				info = AsusWebStorageFileUtility.expandFiles(config, fileObjFiles);
				if (info == null) {
					MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
					MyLog.d(TAG, "---------\terrMsg: 999 ---------",true);
					sendErrMsg(msgObj, replyTo, 110, 999);
					return;
				}
			} catch (IOException e) {
				MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
				MyLog.d(TAG, "---------\terrMsg: 999 ---------",true);
				sendErrMsg(msgObj, replyTo, 110, 999);
				return;
			}

			// Maps a path to the id of the server folder created for it, seeded with "/" for the
			// destination. Each entry's parent path is looked up here, so a folder must come
			// earlier in the list than anything inside it.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("/", fileObjPath.getFileId());

			HttpOperation instance = new HttpOperation();
			double copiedSize = 0.0;
			try {
				// Entries are processed strictly in list order. A new folder's id is stored under
				// its own path so that later children can find it.
				for (int i = 0; i < info.files.size(); i++) {
					MsgObj updateMsgObj = new MsgObj(msgObj.getStorageObj());
					updateMsgObj.setArgument(msgObj.getArgument());
					updateMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
					updateMsgObj.setFileObjPath(msgObj.getFileObjPath());
					updateMsgObj.setMsgId(msgObj.getMsgId());

					AsusWebStorageFileUtility.CopyFile file = info.files.get(i);
					File tempFile = new File(file.mPath);
					if (file.mIsDirectory) {
						// New folders get the current time in whole seconds as creation, access
						// and write time; 12345678 ms becomes 12345.
						Calendar timeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						long nowTimeMillis = timeCal.getTimeInMillis();
						long nowTimeMillisInS = nowTimeMillis / 1000l;

						String creationtime = "<creationtime>" + nowTimeMillisInS + "</creationtime>";
						String lastaccesstime = "<lastaccesstime>" + nowTimeMillisInS + "</lastaccesstime>";
						String lastwritetime = "<lastwritetime>" + nowTimeMillisInS + "</lastwritetime>";
						String attribute = creationtime + lastaccesstime + lastwritetime;

						// For a top-level folder with path "/a", getParent gives "/", which
						// resolves to the destination id. "/a/b" then resolves to the id stored
						// for "/a".
						parentId = map.get(tempFile.getParent());
						FolderCreateHelper fcHelper = new FolderCreateHelper(parentId, file.mFileName, attribute);
						FolderCreateResponse response = (FolderCreateResponse) fcHelper.process(config);
						errCode = response.getStatus();

						if (errCode == 0) {
							long newFolderId = response.getId();
							map.put(file.mPath, String.valueOf(newFolderId));

						} else {
							MyLog.w(TAG, "Error : can't insert Folder");
							throw new Exception("Error : can't insert Folder");
						}
					} else {

						// A file whose parent folder was not created earlier in this run fails the
						// whole copy with 999.
						parentId = map.get(tempFile.getParent());
						if (parentId == null) {
							MyLog.w(TAG, "Error : can't get ParentId");
							throw new Exception("Error : can't get ParentId");
						}

						HttpResponse httpResp = null;
						String path = "https://" + config.infoRelay + "/file/copy/";
						xmlFormat = "<copy>";
						xmlFormat += "<token>" + config.token + "</token>";
						xmlFormat += "<userid>" + config.userid + "</userid>";
						xmlFormat += "<parent>" + parentId + "</parent>";
						xmlFormat += "<fileid>" + file.mFileId + "</fileid>";
						xmlFormat += "</copy>";
						httpResp = instance.doPost(path, xmlFormat);

						if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							DocumentBuilder builder = factory.newDocumentBuilder();
							Document doc = builder.parse(httpResp.getEntity().getContent());
							Element root = doc.getDocumentElement();
							NodeList status = root.getElementsByTagName("status");

							if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {

								// Copy progress is in bytes. With files of 3 and 5 MB and a total
								// of 8 MB, the replies report 3 and then 8 of 8 MB. Folders add
								// nothing and send no progress reply.
								copiedSize += (double) file.mFileSize;
								updateMsgObj.setResultCode(2);
								updateMsgObj.setCopyProgress(copiedSize, info.totalSize);

								Message responseMsg = Message.obtain(null, 110, updateMsgObj);
								responseMsg.replyTo = replyTo;
								MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
								MyLog.d(TAG, "---------\terrMsg: " + updateMsgObj.getErrMsg() + " ---------",true);
								MyLog.d(TAG, "---------\tupdate copy progress ---------",true);
								MyLog.d(TAG, "---------\tcopy size: " + updateMsgObj.getCopySize() + " total size: " + updateMsgObj.getCopyTotalSize() + " ---------",true);
								mCloudStorageHandler.sendMessage(responseMsg);
							} else {
								if (status.item(0) != null) {
									String errCodeStr = status.item(0).getTextContent();
									if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
										errCode = Integer.valueOf(errCodeStr);
									} else {
										errCode = 999;
									}
								} else {
									errCode = 999;
								}
								throw new Exception("Error : ");
							}
						} else {
							errCode = 999;
							throw new Exception("Error : ");
						}
					}
				}
				// Set only after the whole list succeeded.
				resultCode = 1;
			} catch (APIException e) {
				errCode = e.status;
			} catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
				if (e instanceof HcOperationException) {
					errCode = 6003;
				} else if (errCode == 0) {
					errCode = 999;
				}
			}
			instance.shutDown();

			msgObj.setErrMsg(parseErrMsg(errCode));
			msgObj.setResultCode(resultCode);
			Message responseMsg = Message.obtain(null, 110, msgObj);
			responseMsg.replyTo = replyTo;
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
			MyLog.d(TAG, "---------\tcopy finishes ---------",true);
			mCloudStorageHandler.sendMessage(responseMsg);

		}

	}

	/**
	 * Creates one folder, named by the first files entry, inside the folder whose id the path
	 * object carries. On success it writes the new folder's id back into that first entry, then
	 * sends reply 111.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyTo) {
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 111, 4);
			return;
		}
		FileObj fileObjPath = msgObj.getFileObjPath();
		FileObj[] fileObjFiles = msgObj.getFileObjFiles();
		if (fileObjFiles == null || fileObjPath == null || fileObjFiles.length == 0 || fileObjFiles[0] == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 111, 5);
			return;
		}

		String parentId = fileObjPath.getFileId();
		String folderName = fileObjFiles[0].getFileName();
		if (parentId == null || folderName == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 111, 5);
			return;
		}

		int errCode = 0;
		long id = 0;
		// The new folder's creation, access and write times are all the current time in seconds,
		// passed as a string of inner XML tags.
		Calendar timeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long nowTimeMillis = timeCal.getTimeInMillis();
		long nowTimeMillisInS = nowTimeMillis / 1000l;

		String creationtime = "<creationtime>" + nowTimeMillisInS + "</creationtime>";
		String lastaccesstime = "<lastaccesstime>" + nowTimeMillisInS + "</lastaccesstime>";
		String lastwritetime = "<lastwritetime>" + nowTimeMillisInS + "</lastwritetime>";
		String attribute = creationtime + lastaccesstime + lastwritetime;

		FolderCreateHelper fcHelper = new FolderCreateHelper(parentId, folderName, attribute);
		try {
			FolderCreateResponse response = (FolderCreateResponse) fcHelper.process(config);
			errCode = response.getStatus();

			if (errCode == 0) {
				id = response.getId();
			}
		} catch (APIException e) {
			errCode = e.status;
		} catch (Exception e) {
			errCode = 999;
		}
		int resultCode = -1;
		if (errCode != 0) {
			resultCode = -1;
			msgObj.setErrMsg(parseErrMsg(errCode));
		} else {
			resultCode = 1;
		}

		// The id is written only when creation succeeded; on failure the entry keeps its previous
		// id.
		if (errCode == 0) {
			msgObj.getFileObjFiles()[0].setFileId(String.valueOf(id));
		}

		msgObj.setResultCode(resultCode);
		Message responseMsg = Message.obtain(null, 111, msgObj);
		responseMsg.replyTo = replyTo;
		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER",true);
		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
		mCloudStorageHandler.sendMessage(responseMsg);

	}

	/**
	 * Deletes each entry by id, in array order, with the file or folder remove helper, then sends
	 * one reply 112. The first non-zero status stops the loop, and entries before it are already
	 * deleted.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 112, 4);
			return;
		}
		// config.userid is set from the storage name before any remove call.
		config.userid = msgObj.getStorageObj().getStorageName();
		FileObj[] fileObjFiles = msgObj.getFileObjFiles();
		if (fileObjFiles == null || fileObjFiles.length == 0) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 112, 5);
			return;
		}

		int errCode = 0;
		try {
			for (int i = 0; i < fileObjFiles.length; i++) {
				if (fileObjFiles[i] != null && fileObjFiles[i].getFileId() != null) {
					fileObjFiles[i].getFullPath();
					fileObjFiles[i].getFileName();
					String fileId = fileObjFiles[i].getFileId();

					BaseHelper dHelper = null;
					if (!fileObjFiles[i].getIsDirectory()) {
						// file
						dHelper = new FileRemoveHelper(fileId);

					} else {// folder
						dHelper = new FolderRemoveHelper(fileId);
					}

					errCode = dHelper.process(config).getStatus();

					if (errCode != 0) {
						throw new Exception("Error : ");
					}
				} else {
					// A null entry or a missing id ends the request with a single error 5 reply
					// and no final reply, even if earlier entries were already deleted.
					MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES",true);
					MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
					sendErrMsg(msgObj, replyTo, 112, 5);
					return;
				}
			}

		} catch (APIException e) {
			errCode = e.status;
		} catch (Exception e) {
			// A non-zero status keeps its value here, because errCode is already non-zero. Other
			// exceptions raised while errCode is still 0 give 999.
			if (errCode == 0) {
				errCode = 999;
			}
		}

		int resultCode = -1;
		if (errCode == 0) {
			resultCode = 1;
		} else {
			msgObj.setErrMsg(parseErrMsg(errCode));
		}
		msgObj.setResultCode(resultCode);
		Message responseMsg = Message.obtain(null, 112, msgObj);
		responseMsg.replyTo = replyTo;
		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES",true);
		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
		mCloudStorageHandler.sendMessage(responseMsg);

	}

	/**
	 * Renames the entry identified by the path object to the name given in the first files entry.
	 * The path's directory flag picks the folder or file rename helper, and reply 113 is sent
	 * afterwards.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 113, 4);
			return;
		}
		FileObj fileObjPath = msgObj.getFileObjPath();
		FileObj[] fileObjFiles = msgObj.getFileObjFiles();
		if (fileObjFiles == null || fileObjPath == null || fileObjFiles.length == 0 || fileObjFiles[0] == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 113, 5);

			return;
		}

		String fileId = fileObjPath.getFileId();
		String fileName = fileObjFiles[0].getFileName();

		if (fileId == null || fileName == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}

		BaseHelper rHelper = null;
		if (fileObjPath.getIsDirectory()) {
			rHelper = new FolderRenameHelper(fileId, false, false, fileName);
		} else {
			rHelper = new FileRenameHelper(fileId, false, false, fileName);
		}

		// Starts at 999, so an unexpected exception, which the empty catch below ignores, is
		// reported as a generic failure.
		int errCode = 999;
		try {
			errCode = rHelper.process(config).getStatus();

		} catch (APIException e) {
			errCode = e.status;
		} catch (Exception e) {

		}

		int resultCode = -1;
		if (errCode == 0) {
			resultCode = 1;
		} else {
			msgObj.setErrMsg(parseErrMsg(errCode));
		}
		msgObj.setResultCode(resultCode);
		// Only a successful rename updates the name in the caller's path object.
		if (resultCode == 1) {
			msgObj.getFileObjPath().setFileName(fileName);
		}
		Message responseMsg = Message.obtain(null, 113, msgObj);
		responseMsg.replyTo = replyTo;
		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE",true);
		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
		mCloudStorageHandler.sendMessage(responseMsg);

	}

	// 参数: type , 传入的参数不同, 分别判断是搜索是 search_all , search_file
	private void search(MsgObj msgObj, Messenger replyTo, int type) {
		// Runs a paged query for files and folders and sends each page as its own reply. type
		// serves as both reply code and mode: 115 searches under the given folder, and 119
		// searches from MySyncFolder. The argument is a JSON object with optional keyword, kind
		// (default 2) and ext.
		int errMsg;
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + type,true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, type, 4);
			return;
		}
		FileObj fileObjPath = msgObj.getFileObjPath();
		String arguStr = msgObj.getArgument();

		// Only the folder search requires a path; the media search ignores it.
		if (fileObjPath == null && type == 115) {
			MyLog.d(TAG, "FILE OBJ IS NULL");
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + type,true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, type, 5);
			return;
		}

		// An argument that is not valid JSON only logs. The search then runs with no keyword, kind
		// 2 and no extension filter.
		String keyword = null;
		int kind = 2;
		String extension = null;
		try {
			JSONObject jsonObj = new JSONObject(arguStr);
			if (jsonObj.has("keyword")) {
				keyword = jsonObj.getString("keyword");
			}
			if (jsonObj.has("kind")) {
				kind = jsonObj.getInt("kind");
			}
			if (jsonObj.has("ext")) {
				extension = jsonObj.getString("ext");
			}
		} catch (JSONException e) {
			MyLog.d(TAG, "exception: ");
			e.printStackTrace();
		}

		String concatenate = null;
		if (extension != null) {
			if (extension.equals("jpg gif png jpeg bmp")) {
				concatenate = "image" + "/*";
			} else if (extension.equals("avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv")) {
				concatenate = "video" + "/*";
			}
		}

		config.userid = msgObj.getStorageObj().getStorageName();
		SqlQueryHelper sqlHelper = new SqlQueryHelper(keyword, null, kind, 0);

		// searching all media files always searches from MySyncFolder
		String folderId = null;
		// A folder search whose path id is null or "root" falls back to MySyncFolder, like the
		// media search.
		if (fileObjPath != null && type == 115) {
			folderId = fileObjPath.getFileId();
		}

		MyLog.d(TAG, "search folder id: " + folderId);
		if (!"root".equals(folderId) && folderId != null) {
			MyLog.d(TAG, "setAncestorId: " + folderId);
			sqlHelper.setAncestorId(folderId);
		} else {
			// Resolving MySyncFolder costs one extra request. If it fails, one error reply is sent
			// and no page is queried.
			GetMySyncFolderHelper rHelper = new GetMySyncFolderHelper();
			try {
				GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) rHelper.process(config);
				errMsg = rsp.getStatus();
				if (errMsg == 0) {
					MyLog.d(TAG, "setAncestorId: " + rsp.getId());
					sqlHelper.setAncestorId(rsp.getId());
				}
			} catch (APIException e) {
				MyLog.d(TAG, "throw APIException: " + e.toString());
				errMsg = e.status;
			}

			if (errMsg != 0) {
				MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + type,true);
				MyLog.d(TAG, "---------\terrMsg: " + parseErrMsg(errMsg) + " ---------",true);
				sendErrMsg(msgObj, replyTo, type, parseErrMsg(errMsg));
				return;
			}
		}
		sqlHelper.setPageSize(PAGE_SIZE);
		sqlHelper.setExtensions(extension);

		// Paging is by offset: each successful page adds PAGE_SIZE, and another page follows while
		// the total still exceeds the offset. With 350 hits, the first page leaves offset 200 (150
		// remaining) and the second leaves offset 400. So two replies are sent, and the second is
		// the end page.
		int offset = 0;
		int pageNum = 0;
		boolean hasNextPage = false;
		// Parent folder details are cached by id across all pages of this search, so each distinct
		// parent costs one getParentFileInfo call.
		HashMap<String, Object[]> folderMap = new HashMap<String, Object[]>();
		do {
			MyLog.d(TAG, "offset: " + offset);
			sqlHelper.setOffset(offset);
			MsgObj obj = new MsgObj(msgObj.getStorageObj());
			obj.setArgument(msgObj.getArgument());
			obj.setMsgId(msgObj.getMsgId());
			obj.setFileObjPath(msgObj.getFileObjPath());

			int totalReturn = 0;
			int errCode = 999;
			int resultCode = -1;
			hasNextPage = false;

			try {
				SqlQueryResponse rsp = (SqlQueryResponse) sqlHelper.process(config);
				errCode = rsp.getStatus();
				MyLog.d(TAG, "err code: " + errCode);
				if (errCode == 0) {
					int total = rsp.getTotal();

					MyLog.d(TAG, "total: " + total);
					MyLog.d(TAG, "response size: " + rsp.getEntryList().size());
					List<EntryInfo> entryList = rsp.getEntryList();
					if (entryList != null) {
						// An empty result list sends a page with no files array but still with
						// result code 1.
						if (rsp.getEntryList().size() != 0) {
							FileObj[] fileObjFiles = new FileObj[rsp.getEntryList().size()];
							for (int i = 0; i < rsp.getEntryList().size(); i++) {

								EntryInfo entryInfo = (EntryInfo) rsp.getEntryList().get(i);
								String id = entryInfo.getId();
								String name = entryInfo.getRawentryname();
								String parentId = entryInfo.getParent();
								long size = entryInfo.getSize();
								
								String createTime = entryInfo.getAttribute().getCreationtime();
								String modifytime = entryInfo.getAttribute().getLastwritetime();
								
								MyLog.d(TAG, "id: " + id + "; name: " + name + "; createTime: " + createTime + "; modifytime: " + modifytime);

								long modifyTime = 0;
								long createTimeLong = 0;

								// Same seconds-to-milliseconds rule as the folder listing. A bad
								// time string only logs and leaves that value at 0.
								try {
									if (createTime != null) {
										if (!createTime.equals("")) {
											createTimeLong = (long) Double.valueOf(createTime).doubleValue();

											if (createTimeLong < 10000000000L) {
												createTimeLong = new Long(createTimeLong * (long) 1000);
											}
										}
									}
									if (modifytime != null) {
										if (!modifytime.equals("")) {
											modifyTime = (long) Double.valueOf(modifytime).doubleValue();

											if (modifyTime < 10000000000L) {
												modifyTime = new Long(modifyTime * (long) 1000);
											}
										}
									}
									MyLog.d(TAG, "id: " + id + "; name: " + name + "; createTime: " + modifyTime + "; modifytime: " + modifyTime);
								} catch (Exception e) {
									Log.d(TAG, e.toString());
								}
								// Kind 2 marks a file and every other kind a folder. An entry with
								// no kind aborts this page as 999.
								int entryKind = 1;

								EntryInfo.KIND kindOfEntry = entryInfo.getKind();
								if (kindOfEntry != null) {
									entryKind = kindOfEntry.getInt();
								} else {
									throw new Exception("Error : getKind is null");
								}

								String sourceUrl = getSourceUrl(config, id);
								String thumbnailUrl = null;
								if (concatenate != null) {
									thumbnailUrl = getThumbnailUrl(config, concatenate, id, LARGETHUMBNAIL_TARGET_SIZE);
								}

								FileObj fileObj;
								if (entryKind == 2) {
									String isDirectory = "-WR";
									fileObj = new FileObj(name, "", false, size, modifyTime, isDirectory, false);
								} else {
									String isDirectory = "DWR";
									fileObj = new FileObj(name, "", true, size, modifyTime, isDirectory, false);
								}
								fileObjFiles[i] = fileObj;
								fileObjFiles[i].setFileId(id);
								fileObjFiles[i].setParentId(parentId);

								fileObjFiles[i].setMimeType(FileUtility.getMimeType(name));

								// totalReturn counts cache misses on this page and is only logged.
								Object[] parentFileInfo = folderMap.get(parentId);
								if (parentFileInfo == null) {
									totalReturn++;

									try {
										parentFileInfo = getParentFileInfo(config, parentId);
									} catch (Exception e) {
										// getParentFileInfo's exception message is the numeric
										// error code, and that code is carried into this page's
										// reply.
										if (e.getMessage() != null && !e.getMessage().equals("") && Integer.valueOf(e.getMessage()) != null) {
											errCode = Integer.valueOf(e.getMessage());
										} else {
											errCode = 999;
										}
										throw new Exception("get parent file info error: " + errCode);
									}

									// Only a returned record is cached; a null result leaves the
									// parent name and times unset.
									if (parentFileInfo != null) {
										folderMap.put(parentId, parentFileInfo);
									}
								}

								if (parentFileInfo != null) {
									fileObjFiles[i].setParentName((String) parentFileInfo[0]);
									fileObjFiles[i].setParentLastModified((Long) parentFileInfo[1]);
									fileObjFiles[i].setParentCreateTime((Long) parentFileInfo[2]);
								}

								fileObjFiles[i].setCreateTime(createTimeLong);
								fileObjFiles[i].setSourceUri(sourceUrl);
								fileObjFiles[i].setThumbnailUri(thumbnailUrl);

							}
							obj.setFileObjFiles(fileObjFiles);
						}
					}
					// offset and hasNextPage change only on success. Any error therefore ends the
					// loop after that page is sent with result code -1.
					offset += PAGE_SIZE;
					hasNextPage = (total - offset) > 0;
					resultCode = 1;
				}
			} catch (APIException e) {
				errCode = e.status;
				MyLog.d(TAG, "err code in APIException: " + errCode);
			} catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
				// A failure after a zero status, such as a missing kind, becomes 999. A code
				// carried from getParentFileInfo is kept.
				if (errCode == 0) {
					errCode = 999;
				}

				MyLog.d(TAG, "exception e: " + e.getMessage());
			}

			MyLog.d(TAG, "temp num: " + totalReturn);
			obj.setErrMsg(parseErrMsg(errCode));
			obj.setResultCode(resultCode);
			// pageNum starts at 0 and is increased before it is set, so the first reply is page 1.
			pageNum++;
			obj.setPageNum(pageNum);
			obj.setEndPage(!hasNextPage);
			Message responseMsg = Message.obtain(null, type, obj);
			responseMsg.replyTo = replyTo;
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + type,true);
			MyLog.d(TAG, "---------\terrMsg: " + obj.getErrMsg() + " ---------",true);
			MyLog.d(TAG, "---------\tpage Number: " + obj.getPageNum() + " ---------",true);
			MyLog.d(TAG, "---------\tis end page: " + obj.getEndPage() + " ---------",true);
			mCloudStorageHandler.sendMessage(responseMsg);
		} while (hasNextPage);
	}

	/**
	 * Reply code 115 selects the folder-scoped search mode.
	 */
	private void searchFile(MsgObj msgObj, Messenger replyTo) {
		search(msgObj, replyTo, 115);
	}

	/**
	 * Reply code 119 selects the media search rooted at MySyncFolder.
	 */
	private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
		search(msgObj, replyTo, 119);
	}

	/**
	 * Queries the account's capacity through the service gateway. It writes the quota and used
	 * bytes into the StorageObj, then sends reply 103.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
		int errCode;
		long available = 0;
		long storageQuota = 0;
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 103, 4);
			return;
		}
		StorageObj storageObj = msgObj.getStorageObj();
		String userId = storageObj.getStorageName();
		// The current UTC time in whole seconds, sent as the request's time field.
		String timestamp = String.valueOf(new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);

		String xmlFormat = null;
		xmlFormat = "<getinfo>";
		xmlFormat += "<userid>" + userId + "</userid>";
		xmlFormat += "<token>" + config.token + "</token>";
		xmlFormat += "<time>" + timestamp + "</time>";
		xmlFormat += "</getinfo>";
		// This request goes to the ServiceGateway host, while entry requests use infoRelay.
		String path = "https://" + config.ServiceGateway + "/member/getinfo/";

		errCode = 999;
		HttpOperation instance = new HttpOperation();
		try {

			HttpResponse httpResp = instance.doPost(path, xmlFormat);
			if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(httpResp.getEntity().getContent());
				Element root = doc.getDocumentElement();
				NodeList status = root.getElementsByTagName("status");
				if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {

					String usedSizeStr = "";
					long usedSize = 0;
					String freeSizeStr = "";
					long freeSize = 0;
					
					NodeList usedCapacity = root.getElementsByTagName("usedcapacity");
					NodeList freeCapacity = root.getElementsByTagName("freecapacity");
					
					if (usedCapacity.item(0) != null && (usedSizeStr = usedCapacity.item(0).getTextContent()) != null && !usedSizeStr.equals("") && Long.valueOf(usedSizeStr) != null) {
						usedSize = Long.valueOf(usedSizeStr);
					}
					if (freeCapacity.item(0) != null && (freeSizeStr = freeCapacity.item(0).getTextContent()) != null && !freeSizeStr.equals("") && Long.valueOf(freeSizeStr) != null) {
						freeSize = Long.valueOf(freeSizeStr);
					}
					
					// usedcapacity and freecapacity are scaled by 1024*1024 into bytes, and the
					// quota is used plus free. With used 300 and free 700, the quota is
					// 1,048,576,000 and the value stored as quota used is 314,572,800.
					long MB_BYTE = 1024 * 1024;
					storageQuota = usedSize * MB_BYTE + freeSize * MB_BYTE;
					available = usedSize * MB_BYTE;

					storageObj = msgObj.getStorageObj();
					storageObj.setStorageQuota(storageQuota);
					storageObj.setStorageQuotaUsed(available);
					msgObj.setStorageObj(storageObj);

					errCode = 0;
				} else {
					if (status.item(0) != null) {
						String errCodeStr = status.item(0).getTextContent();

						// A non-zero but unparsable status leaves errCode at 999, and so does a
						// non-200 HTTP reply.
						if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
							errCode = Integer.valueOf(errCodeStr);
						}
					}
				}
			}
		} catch (IOException e) {
			errCode = 1000;
		} catch (Exception e) {
			// Other exceptions, including XML parse failures, leave errCode at 999.
			if (e instanceof HcOperationException) {
				errCode = 6003;
			}
		}
		instance.shutDown();
		int resultCode = -1;
		if (errCode == 0) {
			resultCode = 1;
		} else {
			msgObj.setErrMsg(parseErrMsg(errCode));
		}
		msgObj.setResultCode(resultCode);

		Message responseMsg = Message.obtain(null, 103, msgObj);
		responseMsg.replyTo = replyTo;
		
		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE",true);
		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
		mCloudStorageHandler.sendMessage(responseMsg);
		return;
	}
	
	/**
	 * Fills in the source and thumbnail URLs for each file and sends a separate reply 126 per
	 * file, each in a new MsgObj with that file as its path. An entry-info lookup confirms the
	 * entry and supplies the MIME type; the URLs themselves are built locally.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyTo) {
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 126, 4);
			return;
		}

		FileObj[] fileObjFiles = msgObj.getFileObjFiles();

		if (fileObjFiles == null || fileObjFiles.length == 0) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI",true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		}

		// A null entry, or one without an id, gets an error 5 reply through the caller's msgObj
		// and is skipped. The remaining files are still processed.
		for (FileObj fileObj : fileObjFiles) {
			if (fileObj == null) {
				MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI",true);
				MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
				msgObj.setFileObjPath(fileObj);
				sendErrMsg(msgObj, replyTo, 126, 5);
				continue;
			}

			String fileId = fileObj.getFileId();
			String isfolder = fileObj.getIsDirectory() ? "1" : "0";
			if (fileId == null) {
				MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI",true);
				MyLog.d(TAG, "---------\terrMsg: 5 ---------",true);
				msgObj.setFileObjPath(fileObj);
				sendErrMsg(msgObj, replyTo, 126, 5);
				continue;
			}

			String xmlFormat = null;

			String path = "https://" + config.infoRelay + "/fsentry/getentryinfo/";

			int errCode = 999;

			xmlFormat = "<getentryinfo>";
			xmlFormat += "<token>" + config.token + "</token>";
			xmlFormat += "<isfolder>" + isfolder + "</isfolder>";
			xmlFormat += "<entryid>" + fileId + "</entryid>";
			xmlFormat += "</getentryinfo>";

			HttpOperation instance = new HttpOperation();
			try {
				HttpResponse httpResp = instance.doPost(path, xmlFormat);
				if (httpResp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(httpResp.getEntity().getContent());
					Element root = doc.getDocumentElement();
					MyLog.d(TAG, "doc: " + root.getTextContent());
					NodeList status = root.getElementsByTagName("status");

					if (status.item(0) != null && status.item(0).getTextContent() != null && status.item(0).getTextContent().equals("0")) {
						String isFolderStr = "";

						isFolderStr = root.getElementsByTagName("isfolder").item(0) != null ? root.getElementsByTagName("isfolder").item(0).getTextContent() : "";

						String mimetype = null;
						// The MIME type is read only for files, so folders get a source URL but no
						// thumbnail URL.
						if (isFolderStr.equals("0")) {
							mimetype = root.getElementsByTagName("mimetype").item(0) != null ? root.getElementsByTagName("mimetype").item(0).getTextContent() : null;

						}

						String sourceUrl = getSourceUrl(config, fileId);
						String thumbnailUrl = null;
						if (mimetype != null) {

							thumbnailUrl = getThumbnailUrl(config, mimetype, fileId, LARGETHUMBNAIL_TARGET_SIZE);
						}

						fileObj.setSourceUri(sourceUrl);
						fileObj.setThumbnailUri(thumbnailUrl);

						errCode = 0;

					} else {
						if (status.item(0) != null) {
							String errCodeStr = status.item(0).getTextContent();
							if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
								errCode = Integer.valueOf(errCodeStr);
							} 
						}
					}
				}
			} catch (IOException e) {
				errCode = 1000;
			} catch (Exception e) {
				if (e instanceof HcOperationException) {
					errCode = 6003;
				} else {
					errCode = 999;
				}
			}
			instance.shutDown();
			MsgObj obj = new MsgObj(msgObj.getStorageObj());
			int resultCode = -1;
			if (errCode == 0) {
				obj.setErrMsg(0);
				resultCode = 1;
			} else {
				// On failure both URLs are cleared on the caller's FileObj, so a reply carries no
				// URL for an entry that failed the lookup.
				obj.setErrMsg(parseErrMsg(errCode));
				fileObj.setSourceUri(null);
				fileObj.setThumbnailUri(null);
			}
			obj.setResultCode(resultCode);
			obj.setFileObjPath(fileObj);
			Message responseMsg = Message.obtain(null, 126, obj);
			responseMsg.replyTo = replyTo;
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI",true);
			MyLog.d(TAG, "---------\terrMsg: " + obj.getErrMsg() + " ---------",true);
			mCloudStorageHandler.sendMessage(responseMsg);
		}
	}

	/**
	 * Checks whether the account's token still works by asking for MySyncFolder, then sends reply
	 * 127 with the StorageObj's token flag set.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo) {
		int errMsg = 999;
		ApiConfig config = createApiConfig((String) msgObj.getStorageObj().getAccount());
		if (config == null) {
			MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE",true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------",true);
			sendErrMsg(msgObj, replyTo, 127, 4);
			return;
		}
		GetMySyncFolderHelper rHelper = new GetMySyncFolderHelper();
		try {
			GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) rHelper.process(config);
		
			if ( rsp.getStatus() != 0 ) errMsg = rsp.getStatus();
			else errMsg = 0;
		} catch (APIException e) {				
			errMsg = e.status;
		}
		
		// Status 0 means the token works. 403 is still a successful check (result 1) whose answer
		// is that the token is invalid. Any other failure gives result -1 with the flag false, so
		// callers must check the result code before the flag.
		if(errMsg==0){
			msgObj.setResultCode(1);
			msgObj.getStorageObj().setIsTokenInvalidate(false);
		}else if(errMsg==403){
			msgObj.setResultCode(1);
			msgObj.getStorageObj().setIsTokenInvalidate(true);
		}else{
			msgObj.setResultCode(-1);
			msgObj.getStorageObj().setIsTokenInvalidate(false);
		}
		
		msgObj.setErrMsg(parseErrMsg(errMsg));
		Message responseMsg = Message.obtain(null, 127, msgObj);
		responseMsg.replyTo = replyTo;
		
		MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE",true);
		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------",true);
		mCloudStorageHandler.sendMessage(responseMsg);

	}

	/**
	 * Translates service and internal status codes into the codes sent in replies. 0 stays 0; 403
	 * and 2 both become 2; 1000, the value set on IOException, becomes 206; 205 and 6003 pass
	 * through. Any code not listed, such as 500, becomes 999.
	 */
	private int parseErrMsg(int errMsg) {

		switch (errMsg) {
		case 0:
			return 0;

		case 2:
		case 403:
			return 2;

		case 200: {
			return 108;
		}
		case 205: {
			return 205;
		}
		case 211: {
			return 107;
		}
		case 213: {
			return 106;
		}
		case 214: {
			return 105;
		}
		case 218: {
			return 103;
		}
		case 219: {
			return 104;
		}
		case 224: {
			return 3;
		}
		case 1000: {
			return 206;
		}
		case 6003: {
			return 6003;
		}
		default:
			return 999;

		}
	}

	/**
	 * Each CloudTask subclass below holds the request's MsgObj and reply Messenger. doInBackground
	 * runs the matching operation and returns null, and onPostExecute only logs before deferring
	 * to CloudTask.
	 */
	private class GetFolderAsyncTask extends CloudTask {

		public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start GetFolderAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			getFolderList(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end GetFolderAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	private class GetFileInfoAsyncTask extends CloudTask {

		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start GetFileInfoAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			getFileInfo(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end GetFileInfoAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	// 使用 addThumbnailTask
	private class GetFileThumbnailAsyncTask extends CloudTask {

		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		/**
		 * Thumbnail tasks that CloudTask flags as duplicates skip the network and answer with
		 * error 8 on reply code 107.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start GetFileThumbnailAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			if (this.getIsDuplicateTask()) {
				sendErrMsg(msgObj, replyTo, 107, 8);
			} else {
				getFileThumbnail(msgObj, replyTo);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end GetFileThumbnailAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	/**
	 * Move and copy both run in this one task; copyFilesUpdateRemote chooses between them from the
	 * argument.
	 */
	private class CopyUpdateAsyncTask extends CloudTask {

		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start CopyUpdateAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end CopyUpdateAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	private class CreateFolderAsyncTask extends CloudTask {

		public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start CreateFolderAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			createFolder(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end CreateFolderAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	private class DeleteFilesAsyncTask extends CloudTask {

		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start DeleteFilesAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			deleteFiles(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end DeleteFilesAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	private class RenameFileAsyncTask extends CloudTask {

		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start RenameFileAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			renameFile(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end RenameFileAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	/**
	 * Folder-scoped search task; the paging is done inside search, so one task can send several
	 * replies.
	 */
	private class SearchFileAsyncTask extends CloudTask {

		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start SearchFileAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			searchFile(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end SearchFileAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	private class SearchAllMediaFileAsyncTask extends CloudTask {

		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start SearchAllMediaFileAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			searchAllMediaFile(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end SearchAllMediaFileAsyncTask",true);
			super.onPostExecute(result);
		}

	}

	private class GetStorageUsageAsyncTask extends CloudTask {

		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);

		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start GetStorageUsageAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			getStorageUsage(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "AsusWebStorageService : end GetStorageUsageAsyncTask",true);
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Queued through addUrlTask. After splitUrlTask, each instance holds one file, except when the
	 * original request already had exactly one.
	 */
	private class GetFileUriAsyncTask extends CloudTask{

		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start GetFileUriAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			getFileUri(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result){
			MyLog.d(TAG, "AsusWebStorageService : end GetFileUriAsyncTask",true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Token-check task; it answers with reply code 127.
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask{

		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyTo) {
			super(msgObj, replyTo);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "AsusWebStorageService : start GetIsTokenInvalidateAsyncTask",true);
			MsgObj msgObj = this.getMsgObj();
			Messenger replyTo = this.getReplyToMessenger();
			getIsTokenInvalidate(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result){
			MyLog.d(TAG, "AsusWebStorageService : end GetIsTokenInvalidateAsyncTask",true);
			super.onPostExecute(result);
		}
	}

}
