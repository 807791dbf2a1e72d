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

public class SkyDriveService extends CloudHandler {

	// WL.Login
	public final static String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

	private final int PAGE_SIZE = 200;

	private static SkyDriveService mSkyDriveService = null;
	private Context mContext;
	private Handler mCloudStorageHandler;

	static final String[] FILE_EXT_MUSIC = { ".mp3", ".m4a", ".mid", ".xmf", ".ogg", ".wav", ".amr", ".flac" };

	static final String[] FILE_EXT_IMAGE = { ".jpg", ".gif", ".png", ".jpeg", ".bmp" };

	static final String[] FILE_EXT_VIDEO = { ".avi", ".mp4", ".mpeg", ".mpg", ".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd", ".rm", ".rmvb", ".divx", ".wmv", ".3gp", ".3gpp", ".flv" };

	/**
	 * Only the first call creates the instance, so the context, handler and looper passed on later
	 * calls are ignored.
	 */
	public static SkyDriveService getInstance(Context context, Handler handler, Looper looper) {
		if (mSkyDriveService == null) {
			mSkyDriveService = new SkyDriveService(context, handler, looper);
		}
		return mSkyDriveService;
	}

	private SkyDriveService(Context context, Handler handler, Looper looper) {
		// Messages are handled on the thread of the given looper.
		super(looper);
		mContext = context;
		mCloudStorageHandler = handler;
		setCloudType(4);
	}

	@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg) {
		// msg.obj must be a MsgObj for every case below; codes not listed fall through to the base
		// handler.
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
			// Thumbnail and URI requests are split per file, while every other request is queued
			// as a single common task.
			splitTask(msg.obj, msg.replyTo);
			break;
		case 26:
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_URI", true);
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
		default:
			super.handleMessage(msg);
			break;
		}
	}

	// Splits a multi-file thumbnail request into one task per file
	private void splitTask(Object obj, Messenger replyTo) {
		// A path set on the request wins over the file list, so a request carrying both is treated
		// as a single-file request.
		MsgObj msgObj = (MsgObj) obj;
		MsgObj.FileObj[] path = null;

		if (msgObj.getFileObjPath() != null)
			path = new MsgObj.FileObj[] { msgObj.getFileObjPath() };
		else
			path = msgObj.getFileObjFiles();

		// An empty or missing file list queues no task and answers at once with response type 107
		// and error 5.
		if (path == null || path.length == 0) {
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("SkyDriveService", "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 5);
			return;
		} else if (1 == path.length) {
			// With exactly one file the original request is queued unchanged, without a copy.
			addThumbnailTask(new GetFileThumbnailAsyncTask(msgObj, replyTo));
		} else {
			List<CloudTask> taskList = new ArrayList<CloudTask>();
			MsgObj _msgObj = null;
			// This branch runs only when the path came from getFileObjFiles(), because a single
			// path always yields length 1; indexing getFileObjFiles() here therefore matches path.
			for (int index = 0; index < path.length; index++) {
				// Each per-file copy keeps the storage, argument, message id and thumbnail type of
				// the original, so every reply carries the same message id as the request it came
				// from.
				_msgObj = new MsgObj(msgObj.getStorageObj());
				_msgObj.setArgument(msgObj.getArgument());
				_msgObj.setFileObjPath(msgObj.getFileObjFiles()[index]);
				_msgObj.setMsgId(msgObj.getMsgId());
				_msgObj.setThumbnailType(msgObj.getThumbnailType());
				taskList.add(new GetFileThumbnailAsyncTask(_msgObj, replyTo));
			}
			// The thumbnail tasks are queued together as one list rather than one by one.
			addThumbnailTask(taskList);
		}
	}

	// Splits a multi-file URI request into one task per file
	private void splitUrlTask(Object obj, Messenger replyTo) {
		MsgObj msgObj = (MsgObj) obj;
		MsgObj.FileObj[] path = msgObj.getFileObjFiles();
		// Only the file list is read here; a request with just a single path and no list gets
		// error 5 under response type 126.
		if (path == null || path.length == 0) {
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("SkyDriveService", "---------	errMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		} else if (1 == path.length) {
			addUrlTask(new GetFileUriAsyncTask(msgObj, replyTo));
		} else {
			MsgObj _msgObj = null;
			for (int index = 0; index < path.length; index++) {
				_msgObj = new MsgObj(msgObj.getStorageObj());
				_msgObj.setArgument(msgObj.getArgument());
				// Each copy holds a one-element file array, the same shape as a single-file
				// request, and is queued as its own task.
				_msgObj.setFileObjFiles(new MsgObj.FileObj[] { msgObj.getFileObjFiles()[index] });
				_msgObj.setMsgId(msgObj.getMsgId());
				addUrlTask(new GetFileUriAsyncTask(_msgObj, replyTo));
			}
		}
	}
	
	/**
	 * Each task below runs one service call off the handler thread and replies through the
	 * request's messenger. Its onPostExecute logs the end and then defers to CloudTask.
	 */
	private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj obj, Messenger messenger) {
            super(obj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("SkyDriveService", "SkyDriveService : start GetStorageUsageAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d("SkyDriveService", "SkyDriveService : end GetStorageUsageAsyncTask", true);
            super.onPostExecute(result);
        }
    }
	
	private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj obj, Messenger messenger) {
            super(obj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("SkyDriveService", "SkyDriveService : start SearchAllMediaFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d("SkyDriveService", "SkyDriveService : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

	private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj obj, Messenger messenger) {
            super(obj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("SkyDriveService", "SkyDriveService : start SearchFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d("SkyDriveService", "SkyDriveService : end SearchFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

	private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj obj, Messenger messenger) {
            super(obj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("SkyDriveService", "SkyDriveService : start RenameFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            renameFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d("SkyDriveService", "SkyDriveService : end RenameFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

	private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj obj, Messenger messenger) {
            super(obj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("SkyDriveService", "SkyDriveService : start DeleteFilesAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d("SkyDriveService", "SkyDriveService : end DeleteFilesAsyncTask", true);
            super.onPostExecute(result);
        }
    }
	
	private class GetIsTokenInvalidateAsyncTask extends CloudTask {
        public GetIsTokenInvalidateAsyncTask(MsgObj obj, Messenger messenger) {
            super(obj, messenger);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d("SkyDriveService", "SkyDriveService : start GetIsTokenInvalidateAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getIsTokenInvalidate(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d("SkyDriveService", "SkyDriveService : end GetIsTokenInvalidateAsyncTask", true);
            super.onPostExecute(result);
        }
    }

	// Builds { token, expiry date, refresh token } from a JSON string, or passes an array through
	private Object[] createSkyDriveTokens(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			try {
				JSONObject jsonObj = new JSONObject((String) obj);

				String token = null;
				if (jsonObj.has("ASUS_SKYDRIVER_TOKEN"))
					token = (String) jsonObj.get("ASUS_SKYDRIVER_TOKEN");

				Date expiredDate = null;
				// The expiry is stored as a string of epoch milliseconds, e.g. "1000" gives a Date
				// one second after the epoch.
				if (jsonObj.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
					String expiresIn = (String) jsonObj.get("ASUS_SKYDRIVER_EXPIRES_IN");
					expiredDate = new Date(Long.valueOf(expiresIn));
				}

				String refreshToken = null;
				if (jsonObj.has("ASUS_SKYDRIVER_REFRESH_TOKEN"))
					refreshToken = (String) jsonObj.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
				// All three values are required; if any key is absent the whole result is null.
				if (token == null || expiredDate == null || refreshToken == null)
					return null;
				else
					return new Object[] { token, expiredDate, refreshToken };
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		// Any other non-null value must already be an Object[] in the { token, expiry date,
		// refresh token } order.
		return (Object[]) obj;
	}

	private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgType, int errMsg) {
		// Error replies always carry result code -1.
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);

		// The reply is posted to the service handler rather than sent straight to replyTo; replyTo
		// rides along on the message so the handler can route it.
		Message respone = Message.obtain(null, msgType, msgObj);
		respone.replyTo = replyTo;
		mCloudStorageHandler.sendMessage(respone);
	}

	public static int parseErrMsg(String wLErrorStatus) {

		// A null status maps to 0, and anything unmatched maps to 999. Matching uses exact,
		// case-sensitive string equality.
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

}
