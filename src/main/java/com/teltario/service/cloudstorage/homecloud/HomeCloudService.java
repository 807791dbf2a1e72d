/*
 * Receives home-cloud storage requests as Android messages and turns most of them into user tasks
 * queued on the current user's task manager. handleMessage picks one private method per request
 * code. File operations check the payload, call the shared HomeCloudManager's init with the
 * storage name and account token, fetch the HcConnection for the requested device, and hand it to
 * the task. Bad payloads are answered at once through sendErrMsg with a reply code specific to the
 * request. getInstance keeps one static instance, and its msgObj field is overwritten by each
 * message that is dispatched.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.CopyFilesUpdateRemote;
import com.teltario.service.cloudstorage.homecloud.usertask.CreateFolder;
import com.teltario.service.cloudstorage.homecloud.usertask.DeleteFile;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDeviceList;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileSourceURI;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFolderList;
import com.teltario.service.cloudstorage.homecloud.usertask.RenameFile;
import com.teltario.service.cloudstorage.homecloud.usertask.SearchFile;

public class HomeCloudService extends CloudHandler {
	/**
	 * When true, each request method logs its own name on entry.
	 */
	private boolean DBG = true;
	/**
	 * Payload of the most recently dispatched message; each case reassigns it before calling a
	 * method, which then works on its parameter rather than on the field.
	 */
	private MsgObj msgObj;
	/**
	 * Target of the reply and error messages this class sends itself, except the ssoflag reply in
	 * getDeviceList; it is also passed to HomeCloudManager.init.
	 */
	private Handler mCloudStorageHandler;
	/**
	 * Wraps this handler so that clients can post requests that arrive in handleMessage.
	 */
	public Messenger mHomeCloudMessenger;

	/**
	 * Shared manager holding the current UserContext, whose task manager and connection manager
	 * the request methods go through.
	 */
	private HomeCloudManager mHomeCloudManager;
	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static HomeCloudService mHomeCloudService = null;

	/**
	 * The looper decides which thread handleMessage runs on, while the handler argument becomes
	 * the reply target for the whole life of the instance.
	 */
	private HomeCloudService(Handler handler, Looper looper) {
		super(looper);
		mHomeCloudMessenger = new Messenger(this);
		mCloudStorageHandler = handler;
		setCloudType(6);
		mHomeCloudManager = HomeCloudManager.getInstance();
	}

	/**
	 * Only the first call's handler and looper are used; later calls return the existing instance
	 * and ignore both arguments.
	 */
	public static HomeCloudService getInstance(Handler handler, Looper looper) {
		if (null == mHomeCloudService) {
			mHomeCloudService = new HomeCloudService(handler, looper);
		}
		return mHomeCloudService;
	}

	/**
	 * Passes the payload and the sender's replyTo messenger to the method matching msg.what. When
	 * HcConstants.isEnable() is false, every message is dropped, unknown codes included, and none
	 * reaches the base class. Each request code has its own error reply code: for example, request
	 * 6 fails with reply 104, request 8 with 106, and request 26 with 126.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (!HcConstants.isEnable()) {
			return;
		}

		switch (msg.what) {
		case 6: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FOLDER_LIST");
			msgObj = (MsgObj) msg.obj;
			getFolderList(msgObj, msg.replyTo);
			break;
		}
		case 8: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_INFO");
			msgObj = (MsgObj) msg.obj;
			getFileInfo(msgObj, msg.replyTo);
			break;
		}
		case 9: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_THUMBNAIL");
			msgObj = (MsgObj) msg.obj;
			getFileThumbnail(msgObj, msg.replyTo);
			break;
		}
		// Codes 10 and 11 are only logged; no method runs and no reply is sent.
		case 10: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_TO_REMOTE");
			break;
		}
		case 11: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_FROM_REMOTE");
			break;
		}
		case 12: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_UPDATE_REMOTE");
			msgObj = (MsgObj) msg.obj;
			copyFilesUpdateRemote(msgObj, msg.replyTo);
			break;
		}
		case 14: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_CREATE_FOLDER");
			msgObj = (MsgObj) msg.obj;
			createFolder(msgObj, msg.replyTo);
			break;
		}
		case 15: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES");
			msgObj = (MsgObj) msg.obj;
			deleteFiles(msgObj, msg.replyTo);
			break;
		}
		case 16: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_RENAME_FILE");
			msgObj = (MsgObj) msg.obj;
			renameFile(msgObj, msg.replyTo);
			break;
		}
		// Codes 18 and 24 both run the same search.
		case 18:
		case 24: {
			Log.d("HomeCloudService",
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_ALL_MEDIA_FILES");
			msgObj = (MsgObj) msg.obj;
			searchFile(msgObj, msg.replyTo);
			break;
		}
		case 21: {
			msgObj = (MsgObj) msg.obj;
			getDeviceList(msgObj, msg.replyTo);
			break;
		}

		// Codes 22 and 23 send no reply, so the sender's replyTo is not passed on.
		case 22: {
			msgObj = (MsgObj) msg.obj;
			closeConnection(msgObj);
			break;
		}

		case 23: {
			msgObj = (MsgObj) msg.obj;
			exit(msgObj);
			break;
		}
		case 25: {
			msgObj = (MsgObj) msg.obj;
			getDeviceConnectionCount(msgObj, msg.replyTo);
			break;
		}
		case 26: {
			msgObj = (MsgObj) msg.obj;
			getFileUri(msgObj, msg.replyTo);
			break;
		}
		// Any code not listed above is left to CloudHandler.
		default: {
			super.handleMessage(msg);
			break;
		}
		}
	}

	/**
	 * Replies on code 125 with result code 1 whenever a storage name is present, even when the
	 * counts could not be read. For example, a storage name other than the signed-in user's id
	 * leaves both counts at 0 and still reports success.
	 */
	private void getDeviceConnectionCount(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "getDeviceConnectionCount...");
		}

		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getStorageName()) {
			String storagerName = msgObj.getStorageObj().getStorageName();
			int maxConnectionCount = 0;
			int currentConnectionCount = 0;

			// Counts are only reported for the currently signed-in user
			UserContext userContext = this.mHomeCloudManager.getUserContext();
			if (null != userContext
					&& storagerName.equals(this.mHomeCloudManager
							.getUserContext().getUserId())) {
				// The maximum comes from the process-wide tunnel manager, while the current count
				// comes from this user's own connection manager.
				maxConnectionCount = TunnelConnectionManager.INSTANTCE
						.getMaxAvailableConnectionCount();
				currentConnectionCount = this.mHomeCloudManager
						.getUserContext().getConnectionManager()
						.getConnectionCount();
			}

			msgObj.setResultCode(1);
			msgObj.getStorageObj().setMaxConnection(maxConnectionCount);
			msgObj.getStorageObj()
					.setConnectedCount(currentConnectionCount);

			// The reply takes the same route as sendErrMsg: the cloud storage handler, with the
			// caller's messenger attached as replyTo.
			Message msg = Message.obtain(null, 125, msgObj);
			msg.replyTo = messenger;
			this.mCloudStorageHandler.sendMessage(msg);
		} else {
			// A missing payload, storage object or storage name gets error code 5 on reply 125.
			sendErrMsg(msgObj, messenger, 125, 5);
		}
	}

	/**
	 * Unlike the file operations, this needs no device id, only an account and a storage name,
	 * before it calls init and queues a GetDeviceList task.
	 */
	private void getDeviceList(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "getDeviceList ...");
		}

		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()) {
			sendErrMsg(msgObj, messenger, 120, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		// The token given to init is whatever the account object's toString returns.
		String token = msgObj.getStorageObj().getAccount().toString();

		// If init returns false, the request ends here and this method sends no reply.
		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		Log.d("HomeCloudService", "getDeviceList UserID="
				+ mHomeCloudManager.getUserContext().getUserId());
		String ssoflag = mHomeCloudManager.getUserContext().getAppToken()
				.getSsoflag();
		Log.d("HomeCloudService", "getDeviceList ssoflag=" + ssoflag);
		// An ssoflag of "0" ends the request with result -1 and error code 2 on reply 120. That
		// reply goes through the user context's remote storage service handler rather than
		// mCloudStorageHandler.
		if ("0".equals(ssoflag)) {
			Log.e("HomeCloudService",
					"getDeviceList ssoflag=0, and need to refresh token!");
			msgObj.setResultCode(-1);
			msgObj.setErrMsg(2);
			Message msg = Message.obtain(null, 120, msgObj);
			msg.replyTo = messenger;
			this.getUserContext().getmRemoteStorageServiceHandler()
					.sendMessage(msg);
			return;
		}

		// The task carries the payload and the messenger; after queuing it this method sends
		// nothing more.
		GetDeviceList getDeviceList = new GetDeviceList(
				mHomeCloudManager.getUserContext(), msgObj, messenger);
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(getDeviceList);
	}

	/**
	 * Closes the given device's connection in the current user's connection manager. A missing or
	 * empty device id, or no user context, makes this a silent no-op.
	 */
	private void closeConnection(MsgObj msgObj) {
		if (DBG) {
			Log.d("HomeCloudService", "closeConnection ...");
		}

		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() <= 0) {
			return;
		}

		if (null != mHomeCloudManager.getUserContext()) {
			mHomeCloudManager.getUserContext().getConnectionManager()
					.closeConnection(msgObj.getStorageObj().getDeviceId());
		}

	}

	/**
	 * Acts only when the storage name equals the signed-in user's id. It first exits the user
	 * context, then the shared tunnel manager, and finally sets the manager's context to null. Any
	 * other name is ignored, and no reply is sent.
	 */
	private void exit(MsgObj msgObj) {
		if (DBG) {
			Log.d("HomeCloudService", "exit ...");
		}

		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getStorageName()) {
			return;
		}
		String storagerName = msgObj.getStorageObj().getStorageName();
		if (null != this.mHomeCloudManager.getUserContext()
				&& storagerName.equals(this.mHomeCloudManager.getUserContext()
						.getUserId())) {
			mHomeCloudManager.getUserContext().exit();
			TunnelConnectionManager.INSTANTCE.exit();
			mHomeCloudManager.setUserContext(null);
		}
	}

	/**
	 * Shares its steps with the other file operations. A payload lacking a storage object,
	 * account, storage name or non-empty device id is rejected with error code 5, here on reply
	 * 115. Otherwise it calls init, fetches the device's HcConnection, copies the payload's retry
	 * flag onto the task and queues it.
	 */
	private void searchFile(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "searchFile ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 115, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();

		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		// The connection is looked up by device id after init and handed to the task as it is.
		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		SearchFile searchFile = new SearchFile(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		searchFile.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(searchFile);
	}

	/**
	 * Same steps as searchFile, with error replies on code 113.
	 */
	private void renameFile(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "renameFile ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 113, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();

		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		RenameFile renameFile = new RenameFile(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		renameFile.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(renameFile);
	}

	/**
	 * Same steps as searchFile, with error replies on code 112; the whole payload goes to a single
	 * DeleteFile task.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "deleteFiles ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 112, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();

		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		DeleteFile deleteFile = new DeleteFile(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		deleteFile.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(deleteFile);
	}

	/**
	 * Same steps as searchFile, with error replies on code 111.
	 */
	private void createFolder(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "createFolder ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 111, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();

		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		CreateFolder createFolder = new CreateFolder(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		createFolder.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(createFolder);
	}

	/**
	 * Same steps as searchFile, with error replies on code 110.
	 */
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "copyFilesUpdateRemote ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 110, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();

		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		CopyFilesUpdateRemote cpFromUpdReq = new CopyFilesUpdateRemote(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		cpFromUpdReq.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(cpFromUpdReq);
	}

	/**
	 * Queues one thumbnail task per requested file. Reply code 107 carries error code 5 both for a
	 * bad payload and for an empty file selection.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "getFileThumbnail ...");
		}

		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 107, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();

		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}

		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		// A single path takes precedence over the file list
		MsgObj.FileObj[] files = null;
		// If the single path is set, it is used and the list is ignored. For example, a path plus
		// a list of 5 files yields one task, for the path only.
		if (null != msgObj.getFileObjPath()) {
			files = new MsgObj.FileObj[1];
			files[0] = msgObj.getFileObjPath();
		} else {
			files = msgObj.getFileObjFiles();
		}
		if (null == files || 0 == files.length) {
			Log.e("HomeCloudService",
					"getFileThumbnail null == files || 0 == files.length");
			sendErrMsg(msgObj, messenger, 107, 5);
			return;
		} else if (1 == files.length) {
			GetFileThumnail getFileThumbnail = new GetFileThumnail(
					mHomeCloudManager.getUserContext(), msgObj, messenger,
					hcConn);
			getFileThumbnail.retry = msgObj.getIsRetry();
			getFileThumbnail.isInsert = true;
			mHomeCloudManager.getUserContext().getTaskMananger()
					.addTask(getFileThumbnail);
		} else {
			// One thumbnail task per file, each with its own message object
			for (int i = 0; i < files.length; i++) {
				// This branch is reached only when the path was null, so getFileObjFiles()[i] is
				// the same entry as files[i]. Each copy shares the storage object and carries one
				// file as its path, along with the argument, message id and thumbnail type. For
				// example, a list of 3 files queues 3 tasks, each replying to the same messenger
				// with the same message id.
				MsgObj msgObj2 = new MsgObj(msgObj.getStorageObj());
				msgObj2.setArgument(msgObj.getArgument());
				msgObj2.setFileObjPath(msgObj.getFileObjFiles()[i]);
				msgObj2.setMsgId(msgObj.getMsgId());
				msgObj2.setThumbnailType(msgObj.getThumbnailType());
				GetFileThumnail getFileThumbnail = new GetFileThumnail(
						mHomeCloudManager.getUserContext(), msgObj2, messenger,
						hcConn);
				getFileThumbnail.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(getFileThumbnail);
			}
		}
	}

	/**
	 * Same steps as searchFile, with error replies on code 104.
	 */
	private void getFolderList(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "getFolderList ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 104, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();
		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}
		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		GetFolderList getFolderList = new GetFolderList(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		getFolderList.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger()
				.addTask(getFolderList);
	}

	/**
	 * Also requires a file path, and GetFileInfo receives that FileObj instead of the whole
	 * payload; errors use reply 106.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "getFileInfo ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| null == msgObj.getFileObjPath() || msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 106, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();
		MsgObj.FileObj fileObj = msgObj.getFileObjPath();
		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}
		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		GetFileInfo getFileInfo = new GetFileInfo(
				mHomeCloudManager.getUserContext(), fileObj, messenger, hcConn);
		getFileInfo.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger().addTask(getFileInfo);
	}

	/**
	 * Same steps as searchFile, with error replies on code 126; it also logs the retry flag before
	 * copying it onto the task.
	 */
	private void getFileUri(MsgObj msgObj, Messenger messenger) {
		if (DBG) {
			Log.d("HomeCloudService", "getFileUri ...");
		}
		if (null == msgObj || null == msgObj.getStorageObj()
				|| null == msgObj.getStorageObj().getAccount()
				|| null == msgObj.getStorageObj().getStorageName()
				|| null == msgObj.getStorageObj().getDeviceId()
				|| msgObj.getStorageObj().getDeviceId().length() == 0) {
			sendErrMsg(msgObj, messenger, 126, 5);
			return;
		}

		String storageName = msgObj.getStorageObj().getStorageName();
		String deviceID = msgObj.getStorageObj().getDeviceId();
		String token = msgObj.getStorageObj().getAccount().toString();
		boolean bRet = mHomeCloudManager.init(storageName, token,
				mCloudStorageHandler);
		if (!bRet) {
			return;
		}
		HcConnection hcConn = mHomeCloudManager.getUserContext()
				.getConnectionManager().getHcConnection(deviceID);
		GetFileSourceURI getFileUri = new GetFileSourceURI(
				mHomeCloudManager.getUserContext(), msgObj, messenger, hcConn);
		if (DBG) {
			Log.d("HomeCloudService",
					"getFileUri ... retry = " + msgObj.getIsRetry());
		}
		getFileUri.retry = msgObj.getIsRetry();
		mHomeCloudManager.getUserContext().getTaskMananger().addTask(getFileUri);
	}

	// Reports a failed request back through the cloud storage handler
	private void sendErrMsg(MsgObj msgObj, Messenger dstMessager, int msg,
			int errCode) {
		// A null msgObj leaves nothing to carry the error, so it is only logged and no reply is
		// sent.
		if (null == msgObj) {
			Log.e("HomeCloudService", "sendErrMsg msgObj is null, msg=" + msg);
			return;
		}
		// Result code -1 marks failure and errCode goes into the error field. The message's what
		// is the caller's reply code, for example 115 for a rejected search.
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errCode);
		Message m = Message.obtain(null, msg, msgObj);
		m.replyTo = dstMessager;
		mCloudStorageHandler.sendMessage(m);
	}

	/**
	 * Returns the manager's current context, which exit sets to null; getDeviceConnectionCount and
	 * closeConnection both check for that null.
	 */
	public UserContext getUserContext() {
		return mHomeCloudManager.getUserContext();
	}

}
