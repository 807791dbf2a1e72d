package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONObject;

/**
 * Cloud handler for this storage. Each request runs in its own CloudTask subclass, and that task
 * passes the MsgObj and reply messenger to one worker method.
 */
public class SkyDriveService extends CloudHandler {
	/**
	 * Scopes given to every session built in this class before its tokens are set.
	 */
	public static final String[] SCOPES = new String[]{ "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create"};
	
	/**
	 * Used to build the LiveAuthClient for each token check.
	 */
	private Context mContext;
	/**
	 * All replies leave through this handler, never straight to the reply messenger.
	 */
	private Handler mCloudStorageHandler;
	
	
	/**
	 * Each task below follows the same pattern. doInBackground calls one worker method, and that
	 * method sends its own reply. onPostExecute only logs.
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
			// No result is passed on. The reply was already sent inside getIsTokenInvalidate.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Checks whether the stored tokens still work by making one quota read with them. The outcome
	 * always goes to the handler as message 127.
	 */
	private void getIsTokenInvalidate(final MsgObj obj, final Messenger replyTo) {
		LiveAuthClient auth = null;
		// Expected layout: [0] access token String, [1] expiry Date, [2] refresh token String. The
		// casts below depend on this order.
		Object[] objArray = createSkyDriveTokens(obj.getStorageObj().getAccount());
		// Without stored tokens no request is made. The caller still gets a 127 reply, with error
		// 4.
		if (objArray == null) {
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d("SkyDriveService", "---------" + "\t" + "errMsg: " + 4 + " ---------", true);
			sendErrMsg(obj, replyTo, 127, 4);
			return;
		} else {
			auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
			// Scopes and tokens are put on the session before the client is built from it, so the
			// quota request uses them.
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
				// A small quota read serves as the probe. Its data is ignored; only an "error"
				// member in the reply counts.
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
				// A fixed code is used here, so parseErrMsg sees one stable value whatever the
				// exception's message is.
				errCode = "LiveOperationException";
			}
			catch (Exception exception) {
				exception.printStackTrace();
				errCode = exception.getMessage();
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
					// For any other error the result code stays -1 and the token is not flagged
					// invalid. The error number comes from parseErrMsg.
					obj.getStorageObj().setIsTokenInvalidate(false);
					skyDriveErrMsg = parseErrMsg(errCode);
				}
				
				// The error and result are set on obj before it is wrapped, because the message
				// carries obj itself.
				obj.setErrMsg(skyDriveErrMsg);
				obj.setResultCode(resultCode);
				Message msg = Message.obtain(null, 127, obj);
				// replyTo goes along with the message so the handler can answer the original
				// requester.
				msg.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
				MyLog.d("SkyDriveService", "---------" + "\t" + "errMsg: " + obj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(msg);
			}
		}
	}
	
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
			// Checked before any work is done, so a repeated thumbnail request gets an immediate
			// reply instead of a second fetch.
			boolean isDuplicateTask = getIsDuplicateTask();

			if (isDuplicateTask) {
				// A duplicate is answered on reply 107 with error 8, and getFileThumbnail is never
				// called for it.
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
