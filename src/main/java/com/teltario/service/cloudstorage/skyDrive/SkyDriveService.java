/*
 * Serves cloud-storage requests against a SkyDrive account through the Live SDK: handleMessage
 * maps each incoming message code to a CloudTask subclass, and each task's doInBackground calls
 * one private worker method with the request MsgObj and the reply Messenger. Each worker first
 * turns the account value into an access token, an expiry date and a refresh token with
 * createSkyDriveTokens, loads them into a new LiveAuthClient session and issues REST calls through
 * a LiveConnectClient. JSON items come back as SkyDriveFile objects and are copied into
 * MsgObj.FileObj entries. No worker returns its result to the task; each one posts one or more
 * Messages to mCloudStorageHandler, stamped with a result code, an error number from parseErrMsg
 * and the caller's Messenger in replyTo. Listings and searches fetch 200 items per request and
 * post one reply per page with a page number and end-page flag, while move and copy post a
 * progress reply per item before a final one.
 */
package com.teltario.service.cloudstorage.skyDrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import org.json.JSONArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.microsoft.live.LiveOperationResult;
import android.text.format.Formatter;


/**
 * A single instance, handed out by getInstance, runs on the Looper given to the CloudHandler
 * constructor, so handleMessage and the split helpers run on that looper's thread while the
 * network work runs later inside the queued CloudTask objects. The instance keeps no per-request
 * state; everything a request needs travels in its MsgObj, and each worker builds its own session
 * and client.
 */
public class SkyDriveService extends CloudHandler {

	/**
	 * Scopes given to each rebuilt session; the stored tokens are used with this set.
	 */
	// WL.Login
	public final static String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

	private final int PAGE_SIZE = 200;

	/**
	 * Set on the first getInstance call and never cleared, so it holds the first Context and
	 * Handler for the life of the process.
	 */
	private static SkyDriveService mSkyDriveService = null;
	/**
	 * Context for every LiveAuthClient built here and for Formatter when the storage quota is
	 * logged.
	 */
	private Context mContext;
	/**
	 * Every reply, success or error, is posted to this Handler, never sent straight to the
	 * caller's Messenger; the Messenger only rides along in Message.replyTo.
	 */
	private Handler mCloudStorageHandler;

	/**
	 * Extension lists for searchAllMediaFile, chosen by argument 101, 102 or 103; each entry
	 * becomes one search query such as "me/skydrive/search?limit=200&q=.mp3", and the list order
	 * is the order in which result pages are sent.
	 */
	static final String[] FILE_EXT_MUSIC = { ".mp3", ".m4a", ".mid", ".xmf", ".ogg", ".wav", ".amr", ".flac" };

	static final String[] FILE_EXT_IMAGE = { ".jpg", ".gif", ".png", ".jpeg", ".bmp" };

	static final String[] FILE_EXT_VIDEO = { ".avi", ".mp4", ".mpeg", ".mpg", ".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd", ".rm", ".rmvb", ".divx", ".wmv", ".3gp", ".3gpp", ".flv" };

	/**
	 * Lazy singleton: only the first call creates the service, and later calls return that
	 * instance and ignore their own context, handler and looper arguments.
	 */
	public static SkyDriveService getInstance(Context context, Handler handler, Looper looper) {
		if (mSkyDriveService == null) {
			mSkyDriveService = new SkyDriveService(context, handler, looper);
		}
		return mSkyDriveService;
	}

	/**
	 * Private so that only getInstance creates the service; the looper goes to the CloudHandler
	 * base class, and the handler is kept as the target of every reply.
	 */
	private SkyDriveService(Context context, Handler handler, Looper looper) {
		super(looper);
		mContext = context;
		mCloudStorageHandler = handler;
		setCloudType(4);
	}

	/**
	 * Dispatches on msg.what: each known code is logged under its request name and wrapped, with
	 * its MsgObj and replyTo Messenger, in the matching CloudTask handed to addCommonTask. The
	 * thumbnail code 9 and the URI code 26 go through splitTask and splitUrlTask instead, which
	 * use addThumbnailTask and addUrlTask. msg.obj is cast to MsgObj without a check, so any other
	 * object type there fails with a ClassCastException on this thread.
	 */
	@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 6:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_FOLDER_LIST", true);
			addCommonTask(new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 8:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_INFO", true);
			addCommonTask(new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 9:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
			// Thumbnail requests can name many files, so splitTask may turn one message into
			// several tasks before queuing.
			splitTask(msg.obj, msg.replyTo);
			break;
		case 26:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_URI", true);
			// URI requests take the same splitting route as thumbnails, but through splitUrlTask
			// and the URL queue.
			splitUrlTask(msg.obj, msg.replyTo);
			break;
		case 14:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_CREATE_FOLDER", true);
			addCommonTask(new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 15:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_DELETE_FILES", true);
			addCommonTask(new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 16:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_RENAME_FILE", true);
			addCommonTask(new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 17:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_STORAGE_USAGE", true);
			addCommonTask(new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 18:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_SEARCH_FILES", true);
			addCommonTask(new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		case 24:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			addCommonTask(new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;

		case 12:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			addCommonTask(new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
			
		case 30:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
			addCommonTask(new GetIsTokenInvalidateAsyncTask((MsgObj) msg.obj, msg.replyTo));
			break;
		// Any code not listed here is left to CloudHandler.handleMessage.
		default:
			super.handleMessage(msg);
			break;
		}
	}

	// Splits a multi-file thumbnail request into one task per file
	private void splitTask(Object obj, Messenger replyTo) {
		// The cast is unchecked; obj is expected to be the MsgObj of the incoming message.
		MsgObj msgObj = (MsgObj) obj;
		MsgObj.FileObj[] path = null;

		// A single path object takes priority: when getFileObjPath is set, the files array is
		// ignored and the request counts as one file.
		if (msgObj.getFileObjPath() != null)
			path = new MsgObj.FileObj[] { msgObj.getFileObjPath() };
		else
			path = msgObj.getFileObjFiles();

		// Nothing to fetch: the request object itself is returned as a failure with reply code 107
		// and error 5, and no task is queued.
		if (path == null || path.length == 0) {
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("SkyDriveService", "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 5);
			return;
		} else if (1 == path.length) {
			addThumbnailTask(new GetFileThumbnailAsyncTask(msgObj, replyTo));
		} else {
			// With several files, each gets its own MsgObj carrying the same storage object,
			// argument, msgId and thumbnail type but a single path; for example files {a, b, c}
			// give three tasks, each with one of them as its path, queued together as one list.
			List<CloudTask> taskList = new ArrayList<CloudTask>();
			MsgObj _msgObj = null;
			for (int index = 0; index < path.length; index++) {
				_msgObj = new MsgObj(msgObj.getStorageObj());
				_msgObj.setArgument(msgObj.getArgument());
				_msgObj.setFileObjPath(msgObj.getFileObjFiles()[index]);
				_msgObj.setMsgId(msgObj.getMsgId());
				_msgObj.setThumbnailType(msgObj.getThumbnailType());
				taskList.add(new GetFileThumbnailAsyncTask(_msgObj, replyTo));
			}
			addThumbnailTask(taskList);
		}
	}

	// Splits a multi-file URI request into one task per file
	private void splitUrlTask(Object obj, Messenger replyTo) {
		MsgObj msgObj = (MsgObj) obj;
		// Unlike splitTask, only the files array is considered here; a path object on the request
		// is not used.
		MsgObj.FileObj[] path = msgObj.getFileObjFiles();
		// Empty or missing file list: the request comes back as a failure with reply code 126 and
		// error 5.
		if (path == null || path.length == 0) {
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("SkyDriveService", "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		} else if (1 == path.length) {
			// A single file keeps the original request object.
			addUrlTask(new GetFileUriAsyncTask(msgObj, replyTo));
		} else {
			// Each file gets a copy of the request whose files array holds only that file, so
			// getFileUri runs once per file; tasks are queued one by one rather than as a list.
			MsgObj _msgObj = null;
			for (int index = 0; index < path.length; index++) {
				_msgObj = new MsgObj(msgObj.getStorageObj());
				_msgObj.setArgument(msgObj.getArgument());
				_msgObj.setFileObjFiles(new MsgObj.FileObj[] { msgObj.getFileObjFiles()[index] });
				_msgObj.setMsgId(msgObj.getMsgId());
				addUrlTask(new GetFileUriAsyncTask(_msgObj, replyTo));
			}
		}
	}
	
	/**
	 * Runs getStorageUsage on the task's worker thread; the reply is posted by that method, so
	 * doInBackground returns null and onPostExecute only logs before the base class runs.
	 */
	@SuppressWarnings("rawtypes")
	private class GetStorageUsageAsyncTask extends CloudTask {

		public GetStorageUsageAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetStorageUsageAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			getStorageUsage(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetStorageUsageAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs searchAllMediaFile in the background; its pages are posted one by one from inside the
	 * call, so nothing is returned through the task.
	 */
	@SuppressWarnings("rawtypes")
	private class SearchAllMediaFileAsyncTask extends CloudTask {

		public SearchAllMediaFileAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start SearchAllMediaFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			searchAllMediaFile(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs searchFile in the background; each result page is posted from within searchFile.
	 */
	@SuppressWarnings("rawtypes")
	private class SearchFileAsyncTask extends CloudTask {

		public SearchFileAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start SearchFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			searchFile(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end SearchFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs renameFile in the background; the renamed file object reaches the caller only through
	 * the reply posted by renameFile.
	 */
	@SuppressWarnings("rawtypes")
	private class RenameFileAsyncTask extends CloudTask {

		public RenameFileAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start RenameFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			renameFile(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end RenameFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs deleteFiles in the background, which posts a single reply for the whole list.
	 */
	@SuppressWarnings("rawtypes")
	private class DeleteFilesAsyncTask extends CloudTask {

		public DeleteFilesAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start DeleteFilesAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			deleteFiles(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Runs getIsTokenInvalidate in the background; its reply carries the token state on the
	 * storage object.
	 */
	@SuppressWarnings("rawtypes")
	private class GetIsTokenInvalidateAsyncTask extends CloudTask {

		public GetIsTokenInvalidateAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetIsTokenInvalidateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			getIsTokenInvalidate(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}

	/** Throws t as it is (checked or not); the call's result is never returned. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		// The cast to T is unchecked and erased, so nothing is checked at run time; because T is
		// inferred as RuntimeException at each call site, the compiler lets a checked exception
		// pass without a throws clause. Callers write throw rethrow$(x) so the compiler also sees
		// that path as ending.
		throw (T) t;
	}

	// Builds { token, expiry date, refresh token } from a JSON string, or passes an array through
	private Object[] createSkyDriveTokens(Object obj) {
		// Three input shapes: null yields null, a String is parsed as JSON, and any other object
		// is cast to Object[] as it is, so it must already hold token, expiry Date and refresh
		// token in that order or a ClassCastException follows at the cast or when a worker reads a
		// slot.
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			try {
				JSONObject jsonObj = new JSONObject((String) obj);

				String token = null;
				// Values are cast to String, so a stored number instead of a string would throw
				// ClassCastException, which is not caught here.
				if (jsonObj.has("ASUS_SKYDRIVER_TOKEN"))
					token = (String) jsonObj.get("ASUS_SKYDRIVER_TOKEN");

				Date expiredDate = null;
				// The expiry is stored as a string of milliseconds since the epoch and becomes a
				// Date through new Date(long); a non-numeric string throws NumberFormatException
				// from Long.valueOf, which the JSONException handler does not catch.
				if (jsonObj.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
					String expiresIn = (String) jsonObj.get("ASUS_SKYDRIVER_EXPIRES_IN");
					expiredDate = new Date(Long.valueOf(expiresIn));
				}

				String refreshToken = null;
				if (jsonObj.has("ASUS_SKYDRIVER_REFRESH_TOKEN"))
					refreshToken = (String) jsonObj.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
				// All three values must be present; if any is missing the caller gets null, and
				// every worker turns null into an error reply with error 4 before any network
				// call.
				if (token == null || expiredDate == null || refreshToken == null)
					return null;
				else
					return new Object[] { token, expiredDate, refreshToken };
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return (Object[]) obj;
	}

	/**
	 * Marks the given MsgObj itself as failed (result -1 plus the error number) and posts it under
	 * msgType; because the caller's object is changed in place, loops that call this more than
	 * once reuse and overwrite the same object.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgType, int errMsg) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);

		Message respone = Message.obtain(null, msgType, msgObj);
		respone.replyTo = replyTo;
		mCloudStorageHandler.sendMessage(respone);
	}

	/**
	 * Maps a service error code string to this module's error number: null (no error) gives 0, the
	 * listed codes give 5, 201, 2 or 105, and anything else, including the exception labels the
	 * workers use such as "LiveOperationException", gives 999. For example "resource_not_found"
	 * maps to 201 and "request_parameter_invalid" to 5.
	 */
	public static int parseErrMsg(String wLErrorStatus) {

		if (wLErrorStatus == null)
			return 0;
		else if (wLErrorStatus.equals("request_url_invalid"))
			return 5;
		else if (wLErrorStatus.equals("resource_not_found"))
			return 201;
		else if (wLErrorStatus.equals("request_token_missing"))
			return 2;
		else if (wLErrorStatus.equals("resource_already_exists"))
			return 105;
		else if (wLErrorStatus.equals("request_parameter_invalid"))
			return 5;
		else if (wLErrorStatus.equals("Input parameter 'path' is invalid. 'path' cannot be null."))
			return 5;

		return 999;
	}

    /**
     * Lists a folder page by page: validates tokens, path and file id, picks the listing URL from
     * the argument, then requests 200 items at a time and posts one reply with code 104 per page.
     * Each reply is a fresh MsgObj holding that page's FileObj array, its 1-based page number, an
     * end-page flag, a result code and an error number. Validation failures send a single error
     * reply instead.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj()
                .getAccount());
        // Without usable tokens the request fails at once with error 4 and no network call.
        if (tokens == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }

        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        // A folder to list is required; without it the reply carries error 5.
        if (fileObjPath == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        // Each call builds its own auth client; the stored tokens and SCOPES are written into its
        // session, and that session object is the one given to LiveConnectClient below.
        LiveAuthClient liveAuthClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
        LiveConnectSession session = liveAuthClient.getSession();
        session.setScopes(Arrays.asList(SCOPES));
        session.setAccessToken((String) tokens[0]);
        session.setExpiresIn((Date) tokens[1]);
        session.setRefreshToken((String) tokens[2]);
        session = liveAuthClient.getSession();

        LiveConnectClient liveConnectClient = new LiveConnectClient(session);
        int pageNum = 0;
        String argument = null;
        // An absent or empty argument counts as "0", which selects the plain file listing below.
        if (msgObj.getArgument() == null || msgObj.getArgument().equals("")) {
            argument = "0";
        } else {
            argument = msgObj.getArgument();
        }
        String path = fileObjPath.getFullPath();
        String fileId = fileObjPath.getFileId();

        // The file id is what the REST path is built from, so a path object without one is
        // rejected with error 5.
        if (fileId == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        MyLog.d("SkyDriveService", "FOLDER ID: " + fileId);

        String oriFolderPath = null;
        // "root" is a placeholder for the top folder and is replaced by the alias "me/skydrive";
        // oriFolderPath remembers that the alias was used so the real folder id can be taken from
        // the first item's parent id.
        if ("root".equals(fileId)) {
            oriFolderPath = "me/skydrive";
            fileId = oriFolderPath;
        }

        // Argument "3" lists "<id>/shared", "4" lists "<id>/recent_docs", and any other value,
        // including the default "0", lists "<id>/files".
        String folderPath = fileId + "/files";
        if ("3".equals(argument)) {
            folderPath = fileId + "/shared";
        } else if ("4".equals(argument)) {
            folderPath = fileId + "/recent_docs";
        }

        // Page size for the limit parameter; a page holding exactly this many items is taken as a
        // sign that more may follow.
        final int LIMIT = 200;
        int offset = 0;

        // true while a full page was returned, so another page may follow
        boolean isEndPage;
        String errMsg;
        int resultCode;
        // One request per page; offset grows by LIMIT each pass, so the requests read
        // "<folder>/files?limit=200&offset=0", then offset=200, and so on until a page comes back
        // short.
        do {

            // A new reply object per page keeps pages independent: each carries the request's
            // storage object, msgId and path, plus only its own files.
            MsgObj msgGetSubFileList = new MsgObj(msgObj.getStorageObj());
            msgGetSubFileList.setMsgId(msgObj.getMsgId());
            msgGetSubFileList.setFileObjPath(msgObj.getFileObjPath());
            String tmpFolderPath = folderPath + "?limit=" + LIMIT + "&offset="
                    + offset;
            // Per-page state is reset so a failure on this page cannot reuse the previous page's
            // end flag, error code or result.
            isEndPage = false;
            errMsg = null;
            resultCode = -1;
            Message msgResponse = null;
            try {
                LiveOperation liveOperation = liveConnectClient
                        .get(tmpFolderPath);
                JSONObject result = liveOperation.getResult();

                JSONArray data = null;
                // A service error leaves resultCode at -1 and isEndPage false, so this page's
                // reply reports the failure, is marked as the last page and the loop stops.
                if (result.has("error")) {
                    JSONObject error = result.optJSONObject("error");
                    String message = error.optString("message");
                    String code = error.optString("code");
                    errMsg = code;
                    MyLog.w("SkyDriveService", code + ": " + message);
                } else {
                    data = result.optJSONArray("data");
                    // Only a full page of 200 keeps the loop going; with 450 items the pages hold
                    // 200, 200 and 50 and three replies are sent. With exactly 400, a third
                    // request returns no items and its reply has no files but is marked as the
                    // end.
                    isEndPage = data != null && data.length() == LIMIT;
                    if (data != null) {
                        if (data.length() > 0) {
                            MyLog.d("SkyDriveService",
                                    "data.length(): " + data.length());
                            MsgObj.FileObj[] arrFileObj = new MsgObj.FileObj[data
                                    .length()];
                            for (int i = 0; i < data.length(); i++) {
                                SkyDriveFile skyDriveFile = SkyDriveFile
                                        .create(data.optJSONObject(i));
                                boolean isDirectiory = SkyDriveFileUtility
                                        .isSkyDriveDirectory(skyDriveFile);
                                // ISO 8601 standard
                                String updatedTime = skyDriveFile
                                        .getUpdatedTime();
                                // The pattern expects a numeric zone such as +0000 after the
                                // seconds; a timestamp in another form throws ParseException,
                                // which fails the whole page.
                                SimpleDateFormat formatter = new SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date1 = formatter.parse(updatedTime);
                                long lastModifiedTime = date1 == null ? 0
                                        : date1.getTime();

                                String createdTime = skyDriveFile
                                        .getCreatedTime();
                                String name = skyDriveFile.getName();
                                double size = skyDriveFile.getSize();
                                String permission = isDirectiory ? "DWR" : "-WR";
                                // Each child gets the requested folder's full path, not a path of
                                // its own, in its FileObj.
                                String fullPath = path;
                                arrFileObj[i] = new MsgObj.FileObj(name, fullPath, isDirectiory, size,
                                        lastModifiedTime, permission, false);
                                arrFileObj[i].setFileId(skyDriveFile.getId());
                                arrFileObj[i].setParentId(skyDriveFile
                                        .getParentId());
                                // Only while the alias is still in oriFolderPath: the first item's
                                // parent id is the real id of the top folder, and it is written as
                                // the file id of the path object on this page's reply. After that
                                // oriFolderPath holds the real id, so later items and pages skip
                                // this step.
                                if (oriFolderPath != null) {
                                    if (oriFolderPath.equals("me/skydrive")) {
                                        oriFolderPath = skyDriveFile
                                                .getParentId();
                                        MsgObj.FileObj fileObj = msgGetSubFileList
                                                .getFileObjPath();
                                        fileObj.setFileId(oriFolderPath);
                                    }
                                }
                                // hasThumbnail depends only on whether a thumbnail source exists,
                                // whatever the item type.
                                arrFileObj[i]
                                        .setHasThumbnail(SkyDriveFileUtility
                                                .getThumbnailSource(skyDriveFile) != null);

                                String thumbnailUri = null;
                                // Photos use the normal-size source as their thumbnail URI; every
                                // other type uses the item's own thumbnail URL.
                                if (skyDriveFile.getType().equals("photo")) {
                                    thumbnailUri = SkyDriveFileUtility
                                            .getNormalSource(skyDriveFile);
                                } else {
                                    thumbnailUri = skyDriveFile.getThumbnailUrl();
                                }

                                arrFileObj[i].setThumbnailUri(thumbnailUri);
                                if (skyDriveFile.getType().equals("photo")) {
                                    int width = skyDriveFile.getWidth();
                                    int height = skyDriveFile.getHeight();

                                    MsgObj.ImageObj imageObj = new MsgObj.ImageObj(
                                            width, height);
                                    imageObj.setCameraMake(skyDriveFile
                                            .getCameraMake());
                                    imageObj.setCameraModel(skyDriveFile
                                            .getCameraModel());

                                    // Location is copied only when the raw JSON item has a
                                    // location object, so photos without one keep the image
                                    // object's default location values.
                                    if (data.optJSONObject(i).optJSONObject(
                                            "location") != null) {
                                        SkyDriveFile.Location location = skyDriveFile
                                                .getLocation();

                                        imageObj.setLocationAltitude(location
                                                .getAltitude());
                                        imageObj.setLocationLatitude(location
                                                .getLatitude());
                                        imageObj.setLocationLongitude(location
                                                .getLongitude());
                                    }

                                    arrFileObj[i].setImage(imageObj);
                                } else if (skyDriveFile.getType().equals("audio")) {
                                    String title = skyDriveFile.getTitle();
                                    String album = skyDriveFile.getAlbum();
                                    String artist = skyDriveFile.getArtist();
                                    long duration = skyDriveFile.getDuration();
                                    MsgObj.AudioObj audioObj = new MsgObj.AudioObj(
                                            title, album, artist, duration);
                                    arrFileObj[i].setAudio(audioObj);
                                }

                                // The created time uses the same formatter as the updated time, so
                                // it must be in the same zone-offset format.
                                Date date = formatter.parse(createdTime);
                                long milSec = date == null ? 0 : date.getTime();
                                arrFileObj[i].setCreateTime(milSec);
                                // The MIME type comes from the file name alone, through
                                // FileUtility.
                                arrFileObj[i].setMimeType(FileUtility.getMimeType(skyDriveFile.getName()));
                                Log.d("SkyDriveService", "name: " + skyDriveFile.getName() + "; mimetype: " + FileUtility.getMimeType(skyDriveFile.getName()));

                            }
                            msgGetSubFileList.setFileObjFiles(arrFileObj);

                        }
                    }
                    // Success is reported even when data is missing or empty; such a page simply
                    // has no file array set.
                    resultCode = 1;
                }
            } catch (LiveOperationException e) {
                MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                e.printStackTrace();
                errMsg = "LiveOperationException";
            } catch (ParseException e) {
                MyLog.d("SkyDriveService", "ParseException: " + e.getMessage());
                e.printStackTrace();
                errMsg = "ParseException";
            } catch (Exception e) {
                MyLog.d("SkyDriveService", "exception: " + e.getMessage());
                e.printStackTrace();
                errMsg = "Exception";
            } finally {
                pageNum++;
                msgGetSubFileList.setPageNum(pageNum);
                // isEndPage is true when a full page came back, meaning more may follow, so it is
                // inverted here: setEndPage(true) marks the last page.
                if (isEndPage) {
                    msgGetSubFileList.setEndPage(false);
                } else {
                    msgGetSubFileList.setEndPage(true);
                }
                msgGetSubFileList.setErrMsg(parseErrMsg(errMsg));
                msgGetSubFileList.setResultCode(resultCode);
                msgResponse = Message.obtain(null,
                        104, msgGetSubFileList);
                msgResponse.replyTo = replyTo;

                MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + msgGetSubFileList.getErrMsg() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\t" + "page Number: " + msgGetSubFileList.getPageNum() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\t" + "is end page: " + msgGetSubFileList.getEndPage() + " ---------", true);
                mCloudStorageHandler.sendMessage(msgResponse);
            }

            // Offset moves by one page; the loop condition uses the same flag that was just sent,
            // so the last reply sent always carries end page true.
            offset += LIMIT;
        } while (isEndPage);
    }
    
	/**
	 * Fetches one file's details, then its parent's name, and replies once with code 106; on
	 * success the request's path object is replaced by the built FileObj. Missing tokens give
	 * error 4, and a missing path or file id gives error 5.
	 */
	private void getFileInfo(MsgObj msg, Messenger client) {
        Object [] skyDriveTokens = null;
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
        
        // Tokens and scopes are written into the auth client's session before that session is read
        // for the connection client.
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
		// "root" is replaced by "me/skydrive" only for the request URL; the FileObj is built from
		// the server's answer, so its id is the real one.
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
            if(!jsonResult_Info.has("error")){
            	SkyDriveFile skyDriveF = SkyDriveFile.create(jsonResult_Info);
            	boolean mIsFolder = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveF);
            	String updateTimeString = skyDriveF.getUpdatedTime();
    			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    			Date date = format.parse(updateTimeString);
    			long mUpdateTime = (date == null) ? 0 : date.getTime();
    			
    			String createTimeString = skyDriveF.getCreatedTime();
    			
           	    // The new FileObj keeps the full path of the request, since the service answer
           	    // carries no such path.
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
	    		// The source URI is filled here but not in the folder listing, and together with
	    		// the thumbnail URI it gets the expiry set below.
	    		FO.setSourceUri(skyDriveF.getSource());
	    		FO.setThumbnailUri((skyDriveF.getType().equals("photo"))?SkyDriveFileUtility.getNormalSource(skyDriveF): skyDriveF.getThumbnailUrl());
                FO.setUrlExpiresIn(System.currentTimeMillis() + 55 * 60 * 1000);	// cached URLs are treated as valid for 55 minutes
	    		Log.d("SkyDriveService", "EXPIRE_TIME: " + (System.currentTimeMillis() + 55 * 60 * 1000));
	    		
	    		// Photos get an image object with size and camera data, and location only if the
	    		// JSON has a location object; audio items get title, album, artist and duration.
	    		if(skyDriveF.getType().equals("photo")){
	    			MsgObj.ImageObj image = new MsgObj.ImageObj(skyDriveF.getWidth(), skyDriveF.getHeight());
	    			image.setCameraMake(skyDriveF.getCameraMake());
	    			image.setCameraModel(skyDriveF.getCameraModel());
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
	    		// A missing created time gives 0 instead of a parse failure; mUpdateTime is reused
	    		// as the parsed created time.
	    		if(createTimeString == null){
	    			FO.setCreateTime(0);
	    		}
	    		else{
		    		date = format.parse(createTimeString);
	    			mUpdateTime = (date == null) ? 0 : date.getTime();
		    		FO.setCreateTime(mUpdateTime);
	    		}  		
	    		
				//2. get parent name
	            LiveOperation operationGetParent = 
	                    client_session.get(skyDriveF.getParentId());
	            JSONObject jsonResult_GetParent = operationGetParent.getResult();
	            
	            // A failed parent lookup is only logged: the reply still reports success, just
	            // without a parent name.
	            if(jsonResult_GetParent.has("error")){
		            MyLog.d("SkyDriveService", "error when get parent name");
	            }else{
	            	FO.setParentName(jsonResult_GetParent.optString("name"));
	            }

				// The request's path object is replaced by the new FileObj, and that same MsgObj
				// is the reply.
				msg.setFileObjPath(FO);
	            
				resultCode = 1;
            } else {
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
            // The finally block makes sure one reply with code 106 is posted whether the calls
            // succeeded, returned an error or threw.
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
	 * Downloads a thumbnail bitmap for each requested file and posts one reply with code 107 per
	 * file, each on a fresh MsgObj holding a clone of that file with the bitmap set when one was
	 * decoded. Missing tokens or an empty file list send a single error reply instead.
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
        // The argument names the wanted image size; it is read once and applies to every file in
        // this request.
        final String thumbnailType = msg.getArgument();
        
        MyLog.d("SkyDriveService", "sizeString: "+thumbnailType);
		
    	MsgObj.FileObj[] listFileObjs;
    	MsgObj.FileObj fileObjPath = msg.getFileObjPath();
    	// As in splitTask, a path object wins over the files array and is treated as a one-file
    	// list.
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
		// Files are handled one after another on the same connection client; a failure on one file
		// is replied to and the loop moves on to the next.
		for(int i = 0, len = listFileObjs.length ; i < len ; i++){
			// A null entry or one without an id gets an error reply with error 5; the shared
			// request object is changed in place, with that entry as its path, before it is
			// posted.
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
	            	// For photos the argument picks the source size: "FULL_2048x2048",
	            	// "NORMAL_800x800" or "ALBUM_176x176", while any other value, a one-character
	            	// value or null falls back to the thumbnail source. Other types always use the
	            	// item's thumbnail URL.
	            	if(skyDriveF.getType().equals("photo")){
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
	            		// The continue runs after the finally block below has posted this file's
	            		// reply, so the caller still gets a success reply for it, without a
	            		// bitmap.
	            		resultCode = 1;
	            		continue;
	            	}
	            	//get thumbnail
	            	InputStream thumbnailStream = client_session.download(getUrl).getStream();
	            	Bitmap bitmap;
	            	try {
	            		bitmap = BitmapFactory.decodeStream(thumbnailStream);
	            	} finally {
	            		if (thumbnailStream != null)
	            			thumbnailStream.close();
	            	}
                    // A stream that does not decode into a bitmap leaves resultCode at -1 with a
                    // code that parseErrMsg maps to 999.
                    if(bitmap != null){
                    	MyLog.d("SkyDriveService", skyDriveF.getName()+" - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight());
	            		thumbnailObj.setThumbnail(bitmap);
                    	resultCode = 1;
                    }
                    else{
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
	            // Each file's reply is built fresh from the request's storage object, msgId,
	            // argument and thumbnail type, with the cloned file as its path.
	            MsgObj returnMsg = new MsgObj(msg.getStorageObj());
	            returnMsg.setMsgId(msg.getMsgId());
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

    // Result codes: 1 = success, -1 = failure, 2 = progress update. Message 110 is the copy/update response.
    private  void copyFilesUpdateRemote(final MsgObj msgObj, final Messenger messenger) {
        // The tokens are final only because they are read inside the branches below; null tokens
        // give a single error reply with error 4.
        final Object[] skyDriveTokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());

        if (skyDriveTokens == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, messenger, 110, 4);
            return;
        }
        MsgObj.FileObj targetFolder = msgObj.getFileObjPath();
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
        // A target folder and at least one file are required; otherwise the request fails with
        // error 5 before any session is built.
        if (targetFolder == null || files == null || files.length == 0) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, messenger, 110, 5);
            return;
        }
        LiveAuthClient authClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
        authClient.getSession().setScopes(Arrays.asList(SCOPES));
        authClient.getSession().setAccessToken((String) skyDriveTokens[0]);
        authClient.getSession().setExpiresIn((Date) skyDriveTokens[1]);
        authClient.getSession().setRefreshToken((String) skyDriveTokens[2]);
        // get session
        LiveConnectSession session = authClient.getSession();

        // The argument picks the mode: "1" moves every file straight into the target folder, and
        // any other non-null value copies, expanding folders into a flat list first.
        String methodType = msgObj.getArgument();
        String targetId = targetFolder.getFileId();

        // Both the target id and the mode argument must be present; otherwise the single error
        // reply at the end of this method is sent.
        if (targetId != null && methodType != null) {
            MyLog.d("SkyDriveService", "target folder id: " + targetId);
            if ("root".equals(targetId))
                targetId = "me/skydrive";

            // create a LiveConnectClient object
            LiveConnectClient client = new LiveConnectClient(session);

            // move file, send result
            if (methodType.equals("1")) {
                // Move mode: one move call per file in order, each followed by a progress reply;
                // the first failure posts a failure reply and ends the whole request.
                int len = files.length;
                for (int i = 0; i < len; i++) {

                    String fileId = files[i].getFileId();
                    // A file without an id stops the request with error 5, even if earlier files
                    // in the list were already moved.
                    if (fileId == null) {
                        MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                        MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                        sendErrMsg(msgObj, messenger, 110, 5);
                        return ;
                    }
                    //copy progress
                    MsgObj progressCopyMsgObj = new MsgObj(msgObj.getStorageObj());
                    progressCopyMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                    progressCopyMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    progressCopyMsgObj.setArgument(msgObj.getArgument());
                    progressCopyMsgObj.setMsgId(msgObj.getMsgId());

                    String errCode;
                    int resultCode;
                    try {
                        // move file
                        MyLog.d("SkyDriveService", "Befor move---target folder id: " + targetId);
                        // The move call is given the file id and the resolved target id, which is
                        // "me/skydrive" in place of "root".
                        LiveOperation operation = client.move(fileId, targetId);

                        JSONObject result = operation.getResult();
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
                        progressCopyMsgObj.setCopyProgress(i + 1, len);
                    } else
                        progressCopyMsgObj.setResultCode(resultCode);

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
                    mCloudStorageHandler.sendMessage(progressCopyMsg);
                    // The failure reply was posted just above, so returning here skips the final
                    // success reply.
                    if (resultCode == -1)
                        return ;
                }
                // last move finishes, set finish status.
                MsgObj progressCopyMsgObj = new MsgObj(msgObj.getStorageObj());
                progressCopyMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                progressCopyMsgObj.setFileObjPath(msgObj.getFileObjPath());
                progressCopyMsgObj.setArgument(msgObj.getArgument());
                progressCopyMsgObj.setMsgId(msgObj.getMsgId());
                progressCopyMsgObj.setResultCode(1);

                Message progressCopyMsg = Message.obtain(null, 110, progressCopyMsgObj);
                progressCopyMsg.replyTo = messenger;
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: " + progressCopyMsgObj.getErrMsg() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", true);
                mCloudStorageHandler.sendMessage(progressCopyMsg);

            } else {

                // Copy mode: the selected files are first expanded into a flat list of CopyFile
                // items with a total size, then copied item by item.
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
                    msgObj.setResultCode(copyResultCode);
                    msgObj.setErrMsg(parseErrMsg(copyErrCode));
                    Message progressCopyMsg = Message.obtain(null, 110, msgObj);
                    progressCopyMsg.replyTo = messenger;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                    mCloudStorageHandler.sendMessage(progressCopyMsg);
                    return ;
                }

                // The total size is cast to long and used as the denominator of the size-based
                // progress below.
                long totalCopyFileSize = (long) expandSkyDriveFilesInfo.totalSize;
                //copy progress
                MsgObj.FileObj[] finishCopyFileList = new MsgObj.FileObj[expandSkyDriveFilesInfo.files.size()];
                MyLog.d("SkyDriveService", "expandSkyDriveFilesInfo size : "+expandSkyDriveFilesInfo.files.size());
                // maps a source folder id to the id of the folder created for it in the target
                HashMap<String, String> targetFolderId = new HashMap<String, String>();
                // Running byte count of finished items, sent with each progress reply.
                long totalCopyFinishSize = 0;

                // Items are processed in list order; a folder's new id is known to its children
                // only if the folder came earlier in the list.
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

                        // Plain files are copied with client.copy, while folders are recreated
                        // with a POST of their name, since copying a folder's contents goes item
                        // by item.
                        if (!item.mIsDirectory) {

                            // A file whose source parent was recreated goes into the new folder;
                            // otherwise it goes straight into the target.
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
                            body.put("name", item.mFileName);

                            // Nested folders use the same lookup, so a subfolder is created inside
                            // its recreated parent, and top-level folders land in the target.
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
                                // Records source folder id to new folder id, so later items whose
                                // parent is this folder are placed inside the copy.
                                targetFolderId.put(item.mFileId, result.optString("id"));
                                copyErrCode = null;
                            }
                        }

                        // Progress is by bytes: with a total of 400 and items of 100 and 300
                        // bytes, the replies report 100 of 400, then 400 of 400. The size is added
                        // even when the service returned an error, but that reply is marked as a
                        // failure and the loop then stops.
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

                    // Successful items report result code 2 as a progress update; failures keep
                    // -1, and the reply is still sent before stopping.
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
                    // The first failed item ends the copy; items already copied stay in the
                    // target.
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

    /**
     *     =====================================
     *             private functions
     *     =====================================
     */

    private void createFolder(MsgObj msgObj, Messenger mrm) {

        // Creates one folder named by the first files entry inside the folder given as path, and
        // replies once with code 111. Missing tokens give error 4, missing or incomplete inputs
        // give error 5.
        Object[] objs = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (objs == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, mrm, 111, 4);
        } else {
            String errMsg = null;
            FileObj parentFolderObj = msgObj.getFileObjPath();
            FileObj newFileObj[] = msgObj.getFileObjFiles();
            // Only the first files entry is used; it must exist, and its name becomes the new
            // folder's name.
            if (parentFolderObj == null || newFileObj == null || newFileObj.length == 0 || newFileObj[0] == null) {
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                sendErrMsg(msgObj, mrm, 111, 5);
            } else {
                LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_SKYDRIVE_CLIENT_ID"); // This is our new "wrapper" object.
                mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
                mAuthClient.getSession().setAccessToken((String)objs[0]);
                mAuthClient.getSession().setExpiresIn((Date)objs[1]);
                mAuthClient.getSession().setRefreshToken((String)objs[2]);
                LiveConnectSession session = mAuthClient.getSession();

                String parentFolderId = parentFolderObj.getFileId();
                String newFolderName = newFileObj[0].getFileName();
                // Both the parent id and the name are needed to build the request, so either one
                // missing fails with error 5.
                if (parentFolderId == null || newFolderName == null) {
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                    sendErrMsg(msgObj, mrm, 111, 5);
                    return;
                }
                // "root" becomes the "me/skydrive" alias for the POST target only.
                if ("root".equals(parentFolderId)) {
                    parentFolderId = "me/skydrive";
                }
                int retCode = -1;
                try {
                    // SDK Client for performing LiveOperations.
                    LiveConnectClient connectClient = new LiveConnectClient(session);

                    final JSONObject newFolder = new JSONObject();
                    // The POST body holds only the name; creating it under the parent id is what
                    // makes the item a folder in the parent.
                    newFolder.put("name", newFolderName);
                    LiveOperation operation = connectClient.post(parentFolderId, newFolder);
                    final JSONObject result = operation.getResult();
                    if (result.has("error")) {
                        final JSONObject error = result.optJSONObject("error");
                        final String message = error.optString("message");
                        final String code = error.optString("code");
                        errMsg = code;
                        MyLog.w("SkyDriveService", code + ": " + message);
                    } else {
                        retCode = 1;
                        // On success the first files entry gets the parent's id as the caller gave
                        // it, so a request made with "root" records "root", not the alias.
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
        // Deletes each file in the files array in turn and sends one summary reply with code 112.
        // Missing tokens give error 4, and an empty or absent list gives error 5.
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
                    // Deletes run in order on one client; a service error for one file is logged
                    // and the loop goes on to the next file.
                    int nCount = fileObjs.length;
                    loop:
                    for(int i = 0 ; i < nCount ; i++) {
                        FileObj fileObj = fileObjs[i];
                        // A null entry or one without an id ends the request with error 5 at that
                        // point, after any earlier files were already deleted.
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
                            // Skipping to the next file leaves errMsg set, so the summary can hold
                            // a later success together with an earlier error code.
                            continue loop;
                        }
                        // retCode becomes 1 once any delete succeeds and is never set back, so
                        // with files a, b and c where only b fails, the reply has result 1 and b's
                        // mapped error.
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
                // The summary reply is sent after the loop or after a caught exception; an
                // exception stops the loop, so later files are not tried.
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

	/**
	 * Renames a file on SkyDrive and replies with the updated file object,
	 * or with an error reply on failure.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		// The outer try only rethrows through rethrow$, so any Throwable leaves the method
		// unchanged while the inner finally has already posted a reply where one was due.
		try {
			Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
			if (tokens == null) {
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE" ,
						true);
				MyLog.d("SkyDriveService", "---------\terrMsg: " + 4 + " ---------", true);
				sendErrMsg(msgObj, replyTo, 113, 4);
			} else {
				MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
				MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();

				// The path must name the file to rename and the first files entry must carry the
				// new name; otherwise the request fails with error 5.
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

				// The new name comes from the first files entry and the target id from the path;
				// no "root" alias is applied here.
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
			        // A PUT with only the name in the body renames the item; the service answers
			        // with the updated item, which is parsed below.
			        LiveOperation operation = liveConnectClient.put(fileId, body);
			        JSONObject result = operation.getResult();
			        if (result.has("error")){
			            JSONObject error = result.optJSONObject("error");
			            String errMessage = error.optString("message");
			            errCode = error.optString("code");
			            MyLog.w("SkyDriveService", errCode + ": " + errMessage);
			            resultCode = -1;
			        }
			        else {
			            // The answer is turned into a new FileObj with an empty full path, which
			            // replaces the request's path object on success.
			            SkyDriveFile sdf = SkyDriveFile.create(result);
			            boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(sdf);
			            // updatedTime
			            String lastModified = sdf.getUpdatedTime();
			            // The pattern expects a numeric zone offset such as +0000 after the
			            // seconds.
			            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			            java.util.Date lastModifiedDate = sf.parse(lastModified);
			            long lmd = (null != lastModifiedDate) ? lastModifiedDate.getTime() : 0;
			            fileObjPath = new MsgObj.FileObj(
			            		sdf.getName(), "", isDir,
			            		sdf.getSize(), lmd, isDir ? "DWR" : "-WR", false
			            );
			            fileObjPath.setFileId(sdf.getId());
			            fileObjPath.setParentId(sdf.getParentId());
			            fileObjPath.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(sdf) != null);
			            fileObjPath.setSourceUri(sdf.getSource());
			            // Unlike the folder listing, the thumbnail URI here is the item's own
			            // thumbnail URL even for photos, and photos get only width and height,
			            // without camera or location data.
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
			            // A missing created time gives 0; otherwise it is parsed with the same
			            // formatter as the updated time.
			            if(createdTime == null) {
			            	fileObjPath.setCreateTime(0);
			            }
			            else {
				            java.util.Date createdDate = sf.parse(createdTime);
				            fileObjPath.setCreateTime(
				            		(null != createdDate) ? createdDate.getTime() : 0
				            );
			            }
			            
			            // A second request fetches the parent's name; its failure is only logged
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
					// The finally block posts exactly one reply with code 113 once the input
					// checks have passed, whatever the rename calls returned or threw.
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

	
	// search file
	private void searchFile(MsgObj msgObj, Messenger serviceMessager){
		// Searches the whole drive for the argument text and posts one reply with code 115 per
		// page of 200 results, each with its page number and end flag. The try around the body
		// exists so checked exceptions, such as the one URLEncoder.encode declares, can leave
		// through rethrow$.
		try {
			Object[] skyDriveTokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
			if(skyDriveTokens == null)
			{
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
				sendErrMsg(msgObj, serviceMessager, 115, 4);
				return;
			}

			// A null query is rejected with error 5; an empty string is not checked and is
			// searched as given.
			String query = msgObj.getArgument();
			if (query == null) {
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
				sendErrMsg(msgObj, serviceMessager, 115, 5);
				return;
			}

			// connect to SkyDrive
			LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_SKYDRIVE_CLIENT_ID");
			auth.getSession().setScopes(Arrays.asList(SCOPES));
			auth.getSession().setAccessToken((String) (skyDriveTokens[0]));
			auth.getSession().setExpiresIn((Date) (skyDriveTokens[1]));
			auth.getSession().setRefreshToken((String) (skyDriveTokens[2]));
			LiveConnectSession session = auth.getSession();
			LiveConnectClient client = new LiveConnectClient(session);

			// The query is URL-encoded in UTF-8, so "a b" is sent as "a+b"; the offset number is
			// appended on every request.
			String path = "me/skydrive/search?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=200&offset=";
			int offset = 0;
			// 1 while a full page came back and another one may follow
			int hasNextPage = 0;
			
			// Counts the pages sent, starting at 1 for the first reply.
			int pageNum = 0;
			
			// Same paging rule as the folder listing: a page with exactly 200 results requests the
			// next offset, and any shorter page, error or exception ends the loop.
			do {
				MsgObj pageMsgObj = new MsgObj(msgObj.getStorageObj());
				pageMsgObj.setArgument(query);
				pageMsgObj.setMsgId(msgObj.getMsgId());
				String errCode = null;
				int resultCode = -1;
				try {
					// Reset before the request so an exception cannot carry over the previous
					// page's next-page flag.
					hasNextPage = 0;
					String errMsg = null;
					
					LiveOperationResult result = client.get(path + offset);

					JSONObject jsonObj = result.getResult();
					if (jsonObj.has("error")) {
						JSONObject errorObj = jsonObj.optJSONObject("error");
						errMsg = errorObj.optString("message");
						errCode = errorObj.optString("code");
						MyLog.w("SkyDriveService", errCode + ": " + errMsg);
					}
					else {
						JSONArray data = jsonObj.optJSONArray("data");
						// Only a full page sets the flag; 1 means another request follows after
						// this page's reply.
						hasNextPage = (data != null && data.length() == 200) ? 1 : 0;
						if (data != null && data.length() > 0) {
							MsgObj.FileObj[] fileObjs = new MsgObj.FileObj[data.length()];
			                for (int i = 0; i < data.length(); i++) {
			                	SkyDriveFile skyDriveFile = SkyDriveFile.create(data.optJSONObject(i));
			                	boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveFile);
			                	
			                	String lastModTime = skyDriveFile.getUpdatedTime();
			        			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // Parse SkyDrive API modification time format 
			        			Date lastModDate = dt.parse(lastModTime); // Convert SkyDrive lastModTime to java Date
			        			long lastModDateLong = (lastModDate == null ? 0 : lastModDate.getTime());
			        			
			        			String creatTime = skyDriveFile.getCreatedTime();
			                	// Search results have no known full path, so it is left empty; the
			                	// parent id identifies where each one lives.
			                	fileObjs[i] = new MsgObj.FileObj(skyDriveFile.getName(), "", isFolder, skyDriveFile.getSize(), lastModDateLong, isFolder? "DWR" : "-WR", false);
			                	fileObjs[i].setFileId(skyDriveFile.getId());
			                	fileObjs[i].setParentId(skyDriveFile.getParentId());
			                	fileObjs[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveFile) != null);
			                	// Unlike the folder listing, the thumbnail URI is the item's own
			                	// thumbnail URL for every type, photos included.
			                	fileObjs[i].setThumbnailUri(skyDriveFile.getThumbnailUrl());
			                	
			                	if (skyDriveFile.getType().equals("photo")){
									int width = skyDriveFile.getWidth();
									int height = skyDriveFile.getHeight();
									MsgObj.ImageObj image = new MsgObj.ImageObj(width, height);
									
									image.setCameraMake(skyDriveFile.getCameraMake());
									image.setCameraModel(skyDriveFile.getCameraModel());
					
									JSONObject locJobj = data.optJSONObject(i).optJSONObject("location");
									if(locJobj != null)
									{
										SkyDriveFile.Location loc = skyDriveFile.getLocation();
										image.setLocationAltitude(loc.getAltitude());
										image.setLocationLatitude(loc.getLatitude());
										image.setLocationLongitude(loc.getLongitude());
									}
									
									fileObjs[i].setImage(image);	
								}
			                	else if (skyDriveFile.getType().equals("audio")){
									String title = skyDriveFile.getTitle();
									String album = skyDriveFile.getAlbum();
									String artist = skyDriveFile.getArtist();
									long duration = skyDriveFile.getDuration();
									MsgObj.AudioObj audio = new MsgObj.AudioObj(title, album, artist, duration);
									fileObjs[i].setAudio(audio);
								}
			                	
			                	dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // Parse SkyDrive API creation time format 
			        			Date creatDate = dt.parse(creatTime); // Convert SkyDrive creatTime to java Date
			        			long creatDateLong = (creatDate == null ? 0 : creatDate.getTime());
			        			
			        			fileObjs[i].setCreateTime(creatDateLong);
			                	// The same array is set on every pass, so once the loop ends the
			                	// page holds all of its entries; an exception part way leaves the
			                	// array set with null entries after the failed one.
			                	pageMsgObj.setFileObjFiles(fileObjs);		                	
			                }
						}
						// Success is reported even when the page has no data; such a reply has no
						// files set.
						resultCode = 1;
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
					// The finally block posts this page's reply in every case; the end flag is
					// true whenever the next-page flag is 0, so failures always end the search.
					pageMsgObj.setPageNum(++pageNum);
					pageMsgObj.setEndPage(hasNextPage == 0);
					pageMsgObj.setErrMsg(parseErrMsg(errCode));
					pageMsgObj.setResultCode(resultCode);
					
					Message respMsg = Message.obtain(null, 115, pageMsgObj);
					respMsg.replyTo = serviceMessager;				
					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
					MyLog.d("SkyDriveService", "---------\terrMsg: " + pageMsgObj.getErrMsg() + " ---------", true);
					MyLog.d("SkyDriveService", "---------\tpage Number: " + pageMsgObj.getPageNum() + " ---------", true);
					MyLog.d("SkyDriveService", "---------\tis end page: " + pageMsgObj.getEndPage() + " ---------", true);
					mCloudStorageHandler.sendMessage(respMsg);
				}
				// The offset moves by the page size whatever happened; the loop only goes on when
				// the flag is still 1.
				offset += 200;	
			} while (hasNextPage == 1);
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

    private void searchAllMediaFile(MsgObj msgObj, Messenger callback) {
        // Searches by file extension for one media kind and replies with code 119, page by page
        // across all extensions of that kind, adding the parent folder's name and times to each
        // file through a cache of parent lookups. Missing tokens give error 4 and an unknown media
        // kind gives error 5.
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);

            sendErrMsg(msgObj, callback, 119, 4);

            return;
        }

        Context applicationContext = this.mContext;
        LiveAuthClient liveAuthClient = new LiveAuthClient(applicationContext, "YOUR_LIVE_CLIENT_ID");

        liveAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
        liveAuthClient.getSession().setAccessToken((String) tokens[0]);
        liveAuthClient.getSession().setExpiresIn((Date) tokens[1]);
        liveAuthClient.getSession().setRefreshToken((String) tokens[2]);

        LiveConnectSession session = liveAuthClient.getSession();
        LiveConnectClient client = new LiveConnectClient(session);
        String[] ext;

        int mediaType;
        try {
            // A null or non-numeric argument throws NumberFormatException and becomes -1, which
            // the switch below turns into error 5.
            mediaType = Integer.valueOf(msgObj.getArgument());
        } catch (NumberFormatException e) {
            mediaType = -1;
        }
        // 101 selects music, 102 images and 103 video extensions; any other number leaves ext
        // null.
        switch (mediaType) {
            case 101:
                ext = FILE_EXT_MUSIC;
                break;
            case 102:
                ext = FILE_EXT_IMAGE;
                break;
            case 103:
                ext = FILE_EXT_VIDEO;
                break;
            default:
                ext = null;
                break;
        }

        if (ext == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);

            sendErrMsg(msgObj, callback, 119, 5);
            return;
        }

        // Maps a parent folder id to {name, last-modified ms, created ms}, so each parent is
        // fetched once for the whole search across every extension and page.
        HashMap<String, Object[]> cache = new HashMap<String, Object[]>();
        int pageNum = 0;
        // a parent id that was not found, and the parent id found for it instead
        String replacementParentId = null;
        // Holds the parent id that a lookup found missing, so later files still listing it get
        // replacementParentId as their parent instead.
        String currentParentId = null;

        // Extensions are searched one after another, each with its own offset starting at 0, while
        // the page number keeps counting across all of them.
        for (int j = 0; j < ext.length; ++j) {
            String apiPath = "me/skydrive/search?limit=200&q=" + ext[j];
            int offset = 0;
            boolean hasMoreFiles;
            do {
                MyLog.d("SkyDriveService", "start---j: " + j);

                MsgObj msgObjPage = new MsgObj(msgObj.getStorageObj());
                msgObjPage.setArgument(msgObj.getArgument());
                msgObjPage.setMsgId(msgObj.getMsgId());

                // Starts as success; only a service error or an exception sets it to -1.
                int resultCode = 1;
                String errorCode = null;
                // Set when this request returned no items, so the page can be skipped unless it is
                // the last extension's.
                boolean isEmptyAtContinuousFetch = false;
                // Counts the parent lookups that missed the cache on this page; it is used only in
                // the log.
                int tempNum = 0;
                hasMoreFiles = false;

                try {
                    String searchPathForPage = apiPath + "&offset=" + offset;
                    MyLog.d("SkyDriveService", "j: " + j + "; searchPathForPage: " + searchPathForPage);
                    JSONObject jsonResult = client.get(searchPathForPage).getResult();
                    if (jsonResult.has("error")) {
                        JSONObject error = jsonResult.optJSONObject("error");
                        String errorMessage = error.optString("message");
                        errorCode = error.optString("code");
                        MyLog.w("SkyDriveService", errorCode + ": " + errorMessage);
                        resultCode = -1;
                    } else {
                        jsonResult.optJSONObject("paging");
                        JSONArray data = jsonResult.optJSONArray("data");
                        // A full page of 200 means the same extension is requested again at the
                        // next offset.
                        if (data != null && (data.length() == 200)) {
                            hasMoreFiles = true;
                        } else {
                            hasMoreFiles = false;
                        }
                        if (data != null && data.length() > 0) {
                            MyLog.d("SkyDriveService", "size: " + data.length());
                            MsgObj.FileObj[] fileObjs = new MsgObj.FileObj[data.length()];
                            for (int i = 0; i < data.length(); ++i) {
                                SkyDriveFile file = SkyDriveFile.create(data.optJSONObject(i));
                                boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(file);
                                String dateModified = file.getUpdatedTime();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                String dateCreated = file.getCreatedTime();
                                long lastModifyTime = 0;
                                long createTime;
                                // the created time is only parsed once the modified time has parsed
                                try {
                                    // Both times are parsed in one try; a bad modified time leaves
                                    // lastModifyTime at 0, and any parse failure sets createTime
                                    // to 0.
                                    Date date = dateFormat.parse(dateModified);
                                    lastModifyTime = (date == null) ? 0 : date.getTime();
                                    date = dateFormat.parse(dateCreated);
                                    createTime = (date == null) ? 0 : date.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    createTime = 0;
                                }

                                fileObjs[i] = new MsgObj.FileObj(
                                        file.getName(),
                                        "", isFolder, file.getSize(),
                                        lastModifyTime, isFolder ? "DWR" : "-WR", false);
                                fileObjs[i].setFileId(file.getId());

                                Object[] parentInfo;
                                String resultParentID = file.getParentId();
                                // A file that still names the parent found missing earlier is
                                // given the replacement id, so it reuses the cache entry stored
                                // under the new id.
                                if (resultParentID.equals(currentParentId)) {
                                    resultParentID = replacementParentId;
                                }
                                fileObjs[i].setParentId(resultParentID);
                                fileObjs[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(file) != null);
                                fileObjs[i].setMimeType(FileUtility.getMimeType(file.getName()));
                                Log.d("SkyDriveService", "name: " + file.getName() + "; mimetype: " + FileUtility.getMimeType(file.getName()));
                                String source;
                                if (!file.getType().equals("photo"))
                                    source = file.getThumbnailUrl();
                                else
                                    source = SkyDriveFileUtility.getNormalSource(file);
                                fileObjs[i].setThumbnailUri(source);

                                if (file.getType().equals("photo")) {
                                    int resultWidth = file.getWidth();
                                    int resultHeight = file.getHeight();
                                    MsgObj.ImageObj imageObj =
                                            new MsgObj.ImageObj(resultWidth, resultHeight);
                                    String resultCameraMake = file.getCameraMake();
                                    imageObj.setCameraMake(resultCameraMake);
                                    String resultCameraModel = file.getCameraModel();
                                    imageObj.setCameraModel(resultCameraModel);
                                    if (data.optJSONObject(i).optJSONObject("location") != null) {
                                        SkyDriveFile.Location resultLocation = file.getLocation();
                                        imageObj.setLocationAltitude(resultLocation.getAltitude());
                                        imageObj.setLocationLatitude(resultLocation.getLatitude());
                                        imageObj.setLocationLongitude(resultLocation.getLongitude());
                                    }

                                    // add image info to fileObj
                                    fileObjs[i].setImage(imageObj);
                                } else if (file.getType().equals("audio")) {
                                    String title = file.getTitle();
                                    String album = file.getAlbum();
                                    String artist = file.getArtist();
                                    long duration = file.getDuration();
                                    MsgObj.AudioObj audioObj =
                                            new MsgObj.AudioObj(title, album, artist, duration);

                                    // add audio info to fileObj
                                    fileObjs[i].setAudio(audioObj);
                                }

                                fileObjs[i].setCreateTime(createTime);
                                // A cache hit skips the network; a miss triggers one lookup of the
                                // parent, and a failed lookup leaves parentInfo null so the file
                                // is sent without parent details.
                                parentInfo = cache.get(resultParentID);
                                if (parentInfo == null) {
                                    tempNum += 1;
                                    try {
                                        // The parent is read by id, and its name and times are
                                        // stored in the cache on success.
                                        JSONObject parentResult = client.get(resultParentID).getResult();
                                        if (!parentResult.has("error")) {
                                            String resultName = parentResult.optString("name");
                                            // the parent's times are taken from the parent itself
                                            SkyDriveFile parentFile = SkyDriveFile.create(parentResult);
                                            String resultLastModified = parentFile.getUpdatedTime();
                                            String resultCreateTime = parentFile.getCreatedTime();
                                            long lastModified = 0;
                                            long lastCreateTime = 0;
                                            try {
                                                Date date = dateFormat.parse(resultLastModified);
                                                lastModified = (date == null) ? 0 : date.getTime();
                                                if (resultCreateTime != null) {
                                                    date = dateFormat.parse(resultCreateTime);
                                                    if (date != null) {
                                                        lastCreateTime = date.getTime();
                                                    }
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            parentInfo = new Object[] { resultName, lastModified, lastCreateTime };
                                            cache.put(resultParentID, parentInfo);
                                        } else {
                                            MyLog.d("SkyDriveService", "error when get parent name");
                                            String code = parentResult.optJSONObject("error")
                                                    .optString("code");
                                            // the parent is gone: ask the file itself for its current parent
                                            if ((code != null)
                                                    && (code.equals("resource_not_found"))) {
                                                // The file is read again to get its current
                                                // parent_id, in case it now lives in a different
                                                // folder from the one the search result listed.
                                                JSONObject fileResult = client.get(fileObjs[i].getFileId()).getResult();
                                                if (!fileResult.has("error")) {
                                                    String request1 = fileResult.optString("parent_id");
                                                    // Only a parent that really changed is remembered as
                                                    // the replacement pair; a newer pair overwrites the
                                                    // older one, so only the latest pair is applied.
                                                    if (!request1.equals(resultParentID)) {
                                                        currentParentId = resultParentID;
                                                        replacementParentId = request1;
                                                        fileObjs[i].setParentId(request1);
                                                        JSONObject newParentResult = client.get(request1).getResult();
                                                        if (!newParentResult.has("error")) {
                                                            String resultName = newParentResult.optString("name");
                                                            SkyDriveFile newParentFile = SkyDriveFile.create(newParentResult);
                                                            String resultLastModified = newParentFile.getUpdatedTime();
                                                            String resultCreateTime = newParentFile.getCreatedTime();
                                                            long lastModified = 0;
                                                            long lastCreateTime = 0;
                                                            try {
                                                                Date date = dateFormat.parse(resultLastModified);
                                                                lastModified = (date == null) ? 0 : date.getTime();
                                                                if (resultCreateTime != null) {
                                                                    date = dateFormat.parse(resultCreateTime);
                                                                    if (date != null) {
                                                                        lastCreateTime = date.getTime();
                                                                    }
                                                                }
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            parentInfo = new Object[] { resultName, lastModified, lastCreateTime };
                                                            // Cached under the new id; for example if the search
                                                            // listed parent P1, P1 is not found and the file now
                                                            // lives in P2, then P2's details are cached and
                                                            // later files listing P1 are switched to P2 and hit
                                                            // that entry.
                                                            cache.put(request1, parentInfo);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (LiveOperationException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Parent details are copied only when a cache entry or a fresh
                                // lookup supplied them.
                                if (parentInfo != null) {
                                    fileObjs[i].setParentName((String) parentInfo[0]);
                                    fileObjs[i].setParentLastModified((Long) parentInfo[1]);
                                    fileObjs[i].setParentCreateTime((Long) parentInfo[2]);
                                }
                            }

                            msgObjPage.setFileObjFiles(fileObjs);
                        } else {
                            MyLog.d("SkyDriveService", "size: 0");
                            isEmptyAtContinuousFetch = true;
                        }
                    }
                } catch (LiveOperationException e) {
                    MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                    e.printStackTrace();
                    resultCode = -1;
                    errorCode = "LiveOperationException";
                } catch (Exception e) {
                    MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
                    e.printStackTrace();
                    resultCode = -1;
                    errorCode = "Exception";
                } catch (Throwable t) {
                    // any other failure also ends the search with an error page
                    resultCode = -1;
                }

                // The end flag is cleared only while the page succeeded and either more extensions
                // remain or this extension has more pages; with 8 music extensions, a short page
                // for the last extension (j 7) is the end, and so is any failed page.
                if (resultCode != -1 && (j != ext.length - 1 || hasMoreFiles)) {
                    msgObjPage.setEndPage(false);
                } else {
                    msgObjPage.setEndPage(true);
                }

                // empty pages are only reported for the last extension
                if (!isEmptyAtContinuousFetch || j == ext.length - 1) {
                    MyLog.d("SkyDriveService", "TEMPNUM: " + tempNum);
                    // The page number counts only replies actually sent, so skipped empty pages
                    // leave no gaps.
                    pageNum++;
                    msgObjPage.setPageNum(pageNum);
                    msgObjPage.setResultCode(resultCode);
                    msgObjPage.setErrMsg(parseErrMsg(errorCode));
                    Message message = Message.obtain(null, 119, msgObjPage);
                    message.replyTo = callback;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObjPage.getErrMsg() + " ---------", true);
                    MyLog.d("SkyDriveService", "---------\tpage Number: " + msgObjPage.getPageNum() + " ---------", true);
                    MyLog.d("SkyDriveService", "---------\tis end page: " + msgObjPage.getEndPage() + " ---------", true);
                    mCloudStorageHandler.sendMessage(message);
                }

                // A failed page has already been reported above if it was sent, and no further
                // extension is searched.
                if (resultCode == -1) {
                    return;
                }
                // Moves to the next 200 results of the same extension; the loop then checks
                // whether this page was full.
                offset += 200;
                MyLog.d("SkyDriveService", "end---j: " + j);
            } while (hasMoreFiles);
        }
    }

	private void getStorageUsage(MsgObj msgObj, Messenger replyTo){
		// Reads the drive quota and stores total and used bytes on the request's storage object,
		// then replies once with code 103. Missing tokens give error 4.
		Object skyDriveTokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (skyDriveTokens == null) {
			int errMsg = 4;
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
			sendErrMsg(msgObj, replyTo, 103, errMsg);
		} else {
			LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
			mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
			mAuthClient.getSession().setAccessToken((String) skyDriveTokens[0]);
			mAuthClient.getSession().setExpiresIn((Date) skyDriveTokens[1]);
			mAuthClient.getSession().setRefreshToken((String) skyDriveTokens[2]);

			LiveConnectSession session = mAuthClient.getSession();
			int resultCode;
			String code = null;
			try {
				LiveConnectClient client = new LiveConnectClient(session);
				// The quota endpoint answers with total and available bytes, read here through
				// SkyDriveFile.
				LiveOperation qtLiveOperation = client.get("/me/skydrive/quota");
				JSONObject result = qtLiveOperation.getResult();

				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message = error.optString("message");
					code = error.optString("code");
					MyLog.w("SkyDriveService", code + ": " + message);
					resultCode = -1;
				} else {
					SkyDriveFile quotaFile = SkyDriveFile.create(result);
					MyLog.d("SkyDriveService", "Total quota : " + Formatter.formatFileSize(mContext, quotaFile.getQuota())
							+ " , Used quota : " + Formatter.formatFileSize(mContext, quotaFile.getQuota() - quotaFile.getAvailable()));
					// Used space is derived as quota minus available: with a quota of 1000 bytes
					// and 400 available, 600 is stored as used.
					msgObj.getStorageObj().setStorageQuota(quotaFile.getQuota());
					msgObj.getStorageObj().setStorageQuotaUsed(quotaFile.getQuota() - quotaFile.getAvailable());
					resultCode = 1;
				}
			} catch (LiveOperationException e) {
				MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				msgObj.setResultCode(-1);
				msgObj.setErrMsg(parseErrMsg("LiveOperationException"));
				Message reply = Message.obtain(null, 103, msgObj);
				reply.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reply);
				return;
			} catch (Exception e) {
				MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
				e.printStackTrace();
				msgObj.setResultCode(-1);
				msgObj.setErrMsg(parseErrMsg("Exception"));
				Message reply = Message.obtain(null, 103, msgObj);
				reply.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reply);
				return;
			} catch (Throwable e) {
				// Still reply to the caller before the error propagates
				msgObj.setResultCode(-1);
				msgObj.setErrMsg(parseErrMsg(code));
				Message reply = Message.obtain(null, 103, msgObj);
				reply.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reply);
				// Only Errors can reach this handler, since every Exception is caught above, so
				// they can be rethrown without a throws clause after the caller has been told of
				// the failure.
				throw e;
			}
			// Reached after a success or a service error; a service error keeps result -1 and maps
			// the server code through parseErrMsg.
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(code));
			Message reply = Message.obtain(null, 103, msgObj);
			reply.replyTo = replyTo;
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(reply);
		}
	}

	private void getFileUri(MsgObj msgObj, Messenger replyTo) {
		// Refreshes the source and thumbnail URIs of each requested file and posts one reply with
		// code 126 per file, each on a fresh MsgObj holding only the storage object and that file.
		// Missing tokens give error 4 and an empty or absent file list gives error 5.
		Object skyDriveTokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (skyDriveTokens == null) {
			int errMsg = 4;
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
			sendErrMsg(msgObj, replyTo, 126, errMsg);
		} else {
			MsgObj.FileObj[] files = msgObj.getFileObjFiles();
			if (files == null || files.length == 0) {
				int errMsg = 5;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
				sendErrMsg(msgObj, replyTo, 126, errMsg);
			} else {
				LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
				mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
				mAuthClient.getSession().setAccessToken((String) skyDriveTokens[0]);
				mAuthClient.getSession().setExpiresIn((Date) skyDriveTokens[1]);
				mAuthClient.getSession().setRefreshToken((String) skyDriveTokens[2]);

				LiveConnectSession session = mAuthClient.getSession();
				// Files are handled in order; a failure on one is replied to and the loop goes on
				// to the next, except for an Error, which is rethrown.
				for (int index = 0; index < files.length; ++index) {
					// A null entry or one without an id gets an error reply built on the request
					// object itself, with that entry set as its path.
					if (files[index] == null || files[index].getFileId() == null) {
						int errMsg = 5;
						MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
						MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
						msgObj.setFileObjPath(files[index]);
						sendErrMsg(msgObj, replyTo, 126, errMsg);
					} else {
						String fileId = files[index].getFileId();
						// "root" is replaced by the "me/skydrive" alias for the request only; the
						// file object keeps its own id.
						if ("root".equals(fileId))
							fileId = "me/skydrive";
						LiveConnectClient client = new LiveConnectClient(session);
						int resultCode;
						MsgObj tmp;
						String code = null;
						try {
							LiveOperation qtLiveOperation = client.get(fileId);
							JSONObject result = qtLiveOperation.getResult();
							if (result.has("error")) {
								JSONObject error = result.optJSONObject("error");
								String message = error.optString("message");
								code = error.optString("code");
								MyLog.w("SkyDriveService", code + ": " + message);
								resultCode = -1;
							} else {
								SkyDriveFile skyDriveFile = SkyDriveFile.create(result);
								// The file objects of the request array are updated in place with
								// the new source and thumbnail URIs, and the same object is then
								// sent in the reply.
								files[index].setSourceUri(skyDriveFile.getSource());
								String thmbUri = skyDriveFile.getType().equals("photo") ? SkyDriveFileUtility.getNormalSource(skyDriveFile)
										: skyDriveFile.getThumbnailUrl();
								files[index].setThumbnailUri(thmbUri);
								// URLs are treated as valid for 55 minutes
								files[index].setUrlExpiresIn(System.currentTimeMillis() + 55 * 60 * 1000);
								Log.d("SkyDriveService", "EXPIRES TIME: " + files[index].getUrlExpiresIn());
								resultCode = 1;
							}
						} catch (LiveOperationException e) {
							MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
							e.printStackTrace();
							tmp = new MsgObj(msgObj.getStorageObj());
							tmp.setResultCode(-1);
							tmp.setErrMsg(parseErrMsg("LiveOperationException"));
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
							tmp.setFileObjPath(files[index]);
							Message reply = Message.obtain(null, 126, tmp);
							reply.replyTo = replyTo;
							MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
							MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
							mCloudStorageHandler.sendMessage(reply);
							continue;
						} catch (Exception e) {
							MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
							e.printStackTrace();
							tmp = new MsgObj(msgObj.getStorageObj());
							tmp.setResultCode(-1);
							tmp.setErrMsg(parseErrMsg("Exception"));
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
							tmp.setFileObjPath(files[index]);
							Message reply = Message.obtain(null, 126, tmp);
							reply.replyTo = replyTo;
							MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
							MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
							mCloudStorageHandler.sendMessage(reply);
							continue;
						} catch (Throwable e) {
							// Still reply to the caller before the error propagates
							tmp = new MsgObj(msgObj.getStorageObj());
							tmp.setResultCode(-1);
							tmp.setErrMsg(parseErrMsg(code));
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
							tmp.setFileObjPath(files[index]);
							Message reply = Message.obtain(null, 126, tmp);
							reply.replyTo = replyTo;
							MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
							MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
							mCloudStorageHandler.sendMessage(reply);
							// Only Errors can reach this handler, since every Exception is caught
							// above; the file's failure reply is posted before the error is
							// rethrown.
							throw e;
						}
						// Normal path: after a success the reply carries the new URIs, and after a
						// service error the URIs and expiry are cleared just as in the exception
						// handlers.
						tmp = new MsgObj(msgObj.getStorageObj());
						tmp.setResultCode(resultCode);
						tmp.setErrMsg(parseErrMsg(code));
						if (resultCode != 1) {
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
						}
						tmp.setFileObjPath(files[index]);
						Message reply = Message.obtain(null, 126, tmp);
						reply.replyTo = replyTo;
						MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
						MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
						mCloudStorageHandler.sendMessage(reply);
					}
				}
			}
		}
	}
	
	/**
	 * Probes whether the stored access token still works by requesting the quota, then replies
	 * once with code 127 and sets the token flag on the request's storage object. Missing tokens
	 * give error 4 without a request.
	 */
	private void getIsTokenInvalidate(final MsgObj obj, final Messenger replyTo) {
		LiveAuthClient auth = null;
		Object[] objArray = createSkyDriveTokens(obj.getStorageObj().getAccount());
		if (objArray == null) {
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d("SkyDriveService", "---------" + "\t" + "errMsg: " + 4 + " ---------", true);
			sendErrMsg(obj, replyTo, 127, 4);
			return;
		} else {
			auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
			auth.getSession().setScopes(Arrays.asList(SCOPES));
			auth.getSession().setAccessToken((String)objArray[0]);
			auth.getSession().setExpiresIn((Date)objArray[1]);
			auth.getSession().setRefreshToken((String)objArray[2]);
			
			String errCode = null;
			String isTokenInvalidMsg = null;
			int resultCode = -1;
			int skyDriveErrMsg = 0;
			LiveConnectSession session = auth.getSession();
			try {
				LiveConnectClient connect = new LiveConnectClient(session);
				// The quota request is only a probe; its data is not used, and only whether it
				// fails and with which code matters.
				LiveOperation quotaOperation = connect.get("/me/skydrive/quota");
				JSONObject quotaData = quotaOperation.getResult();
				if (quotaData.has("error")) {
					JSONObject error = quotaData.optJSONObject("error");
					isTokenInvalidMsg = error.optString("message");
					errCode = error.optString("code");
					MyLog.w("SkyDriveService", errCode + ": " + isTokenInvalidMsg);
				}
			}
			catch (LiveOperationException exception) {
				exception.printStackTrace();
				errCode = "LiveOperationException";
			}
			catch (Exception exception) {
				exception.printStackTrace();
				// An unexpected exception's message is used as the error code, so it maps to 999
				// unless the message happens to equal one of the known codes.
				errCode = (exception.getMessage() != null) ? exception.getMessage() : "Exception";
			}
			finally {
				// The result is always reported, whatever the quota request ended with
				if (errCode == null) {
					resultCode = 1;
					obj.getStorageObj().setIsTokenInvalidate(false);
					skyDriveErrMsg = 0;
				} else if (errCode.equals("request_token_missing")) {
					resultCode = 1;
					obj.getStorageObj().setIsTokenInvalidate(true);
					skyDriveErrMsg = 0;
				} else {
					obj.getStorageObj().setIsTokenInvalidate(false);
					skyDriveErrMsg = parseErrMsg(errCode);
				}
				
				obj.setErrMsg(skyDriveErrMsg);
				obj.setResultCode(resultCode);
				Message msg = Message.obtain(null, 127, obj);
				msg.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
				MyLog.d("SkyDriveService", "---------" + "\t" + "errMsg: " + obj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs getFileUri in the background for a request that splitUrlTask has already cut down to
	 * one file, or left whole when it held only one.
	 */
	@SuppressWarnings("rawtypes")
	private class GetFileUriAsyncTask extends CloudTask {

		public GetFileUriAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFileUriAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			getFileUri(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFileUriAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs createFolder in the background; the reply with the new folder's parent id comes from
	 * that method.
	 */
	@SuppressWarnings("rawtypes")
	private class CreateFolderAsyncTask extends CloudTask {

		public CreateFolderAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start CreateFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			createFolder(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs copyFilesUpdateRemote in the background, so the move or copy progress replies are
	 * posted from the worker thread one by one.
	 */
	@SuppressWarnings("rawtypes")
	private class CopyUpdateAsyncTask extends CloudTask {

		public CopyUpdateAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyToMessenger);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs getFileThumbnail in the background unless the base task marks this request as a
	 * duplicate, in which case the request is returned at once as a failure with code 107 and
	 * error 8 and no download is made.
	 */
	@SuppressWarnings("rawtypes")
	private class GetFileThumbnailAsyncTask extends CloudTask {

		public GetFileThumbnailAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFileThumbnailAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			boolean isDuplicateTask = getIsDuplicateTask();

			if (isDuplicateTask) {
				int errMsg = 8;
				sendErrMsg(msgObj, replyToMessenger, 107, errMsg);
				return null;
			}
			getFileThumbnail(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs getFileInfo in the background; its single reply carries the filled-in file object as
	 * the path.
	 */
	@SuppressWarnings("rawtypes")
	private class GetFileInfoAsyncTask extends CloudTask {

		public GetFileInfoAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFileInfoAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			getFileInfo(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs getFolderList in the background, which posts one reply per page of the folder listing
	 * before the task ends.
	 */
	@SuppressWarnings("rawtypes")
	private class GetFolderAsyncTask extends CloudTask {

		public GetFolderAsyncTask(MsgObj obj, Messenger replyToMessenger) {
			super(obj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			getFolderList(msgObj, replyToMessenger) ;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
}
