package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.utility.Base64;

public class AsusWebStorage extends CloudBase{
	private static final boolean DBG = MgrLog.DBG;

	private ExecutorService mAddTaskExecutor = Executors
			.newSingleThreadExecutor();
	private DBProvider mDBProvider;

	/**
	 * Rebuilds a group's tasks from the database rows that share its uuid. Nothing is read without
	 * a provider, a group and a non-empty uuid.
	 */
	private void readTaskFromDB(AsusWebStorageTaskInfoGroup group) {
		if (mDBProvider != null && group != null && group.getUuid() != null
				&& group.getUuid().length() > 0) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = new String[] { group.getUuid() };
			Cursor cursor = mDBProvider.query("asuswebstorage_task_table",
					ConstantValue.COLS_ASUSWEBSTORAGE_TASK, selection,
					selectionArgs, null, null, null);
			if (cursor != null) {
				long progressSize = 0;
				int progressIndex = 0;
				while (cursor.moveToNext()) {
					// Column indexes follow the order of ConstantValue.COLS_ASUSWEBSTORAGE_TASK;
					// column 12 is never read. Reordering that array breaks every getX call below.
					int taskType = cursor.getInt(3);
					AsusWebStorageTaskInfo taskInfo = new AsusWebStorageTaskInfo(
							taskType, group);
					taskInfo.taskId = cursor.getString(1);
					taskInfo.status = cursor.getInt(2);
					taskInfo.isDirectory = cursor.getInt(4) == 0 ? false : true;
					taskInfo.srcPath = cursor.getString(5);
					taskInfo.tmpPath = cursor.getString(6);
					taskInfo.parentPath = cursor.getString(7);
					taskInfo.dstPath = cursor.getString(8);
					taskInfo.size = cursor.getLong(9);
					taskInfo.fileName = cursor.getString(10);
					taskInfo.fileId = cursor.getString(11);
					taskInfo.msgId = cursor.getString(13);
					taskInfo.progress = cursor.getLong(14);
					taskInfo.attribute = cursor.getString(15);
					taskInfo.fileCheckSum = cursor.getString(16);
					taskInfo.translationId = cursor.getString(17);

					if (DBG) {
						Log.d("AsusWebStorage.java",
								"----- [readTaskFromDB]  start ------");
						Log.d("AsusWebStorage.java",
								"  fileName = " + taskInfo.getFileName());
						Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
						Log.d("AsusWebStorage.java",
								"  fileCheckSum = " + taskInfo.getFileCheckSum());
						Log.d("AsusWebStorage.java",
								"  translationId = " + taskInfo.getTranslationId());
						Log.d("AsusWebStorage.java",
								"----- [readTaskFromDB]  end ------");
					}

					// status 2: canceled, status 5: finished
					if (taskInfo.status == 2) {
						if (DBG)
							Log.w("AsusWebStorage.java", "group is canceled");
						group.removeAll();
						// The cursor is closed here because the early return skips the close after
						// the loop.
						cursor.close();
						return;
					} else if (taskInfo.status == 5) {
						// Finished tasks count toward the index, but only finished files add to
						// the size. For example, finished rows for a 100-byte file, a directory
						// and a 50-byte file give index 3 and size 150.
						progressIndex++;
						if (!taskInfo.isDirectory()) {
							progressSize += taskInfo.getSize();
						}
					}
					
					group.addTask(taskInfo);
				}

				// With no rows, the group's existing progress values are left unchanged.
				if (group.getCount() > 0) {
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}
				
				if (DBG)
					Log.d("AsusWebStorage.java" , "readTaskFromDB(), progressIndex="
						+ group.getProgressIndex() + " ProgressSize="
						+ group.getProgressSize());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Opens a POST connection for resuming an upload. uploadCookies is appended straight after the
	 * host, so it must carry its own path and query.
	 */
	public HttpsURLConnection ResumeUploadConnection(
			String uploadUrl,String uploadCookies)throws Exception{
		StringBuilder debugLog = new StringBuilder();
		HttpsURLConnection result = null;
		String sUrl = "https://" + uploadUrl + uploadCookies;
		URL url = new URL(sUrl);
		SSLContext sslcontext;
		try{
			sslcontext = SSLContext.getInstance("SSL");
			// Null key and trust managers make the context use the platform defaults.
			sslcontext.init(null, null, new SecureRandom());
		}catch (Exception e){
			debugLog.delete(0, debugLog.length());
			Log.e("AsusWebStorage.java",debugLog.append("Initial SSL error:").append(e.getMessage()).toString(),e);
			throw e;
		}
		result = (HttpsURLConnection) url.openConnection();
		result.setSSLSocketFactory(sslcontext.getSocketFactory());
		result.setConnectTimeout(60000);
		result.setReadTimeout(60000);
		result.setRequestMethod("POST");
		// Chunked streaming sends the body without buffering it in memory. It has to be set before
		// connect().
		result.setChunkedStreamingMode(8192);

		String Authorization = null;
		try{
			// A fresh header is built for each connection, so every request gets its own nonce and
			// timestamp.
			Authorization = composeAuthorizationHeader();
		}catch (Exception e){
			debugLog.delete(0, debugLog.length());
			Log.e("AsusWebStorage.java",debugLog.append("Composing developer authorization string error:").append(e.getMessage()).toString(),e);
			throw e;
		}
		result.addRequestProperty("Authorization", Authorization);

		StringBuilder cookies = new StringBuilder();
		// Cookie values come from the static ApiCookies fields, so they must be filled in before
		// this is called.
		cookies.append("sid=").append(ApiCookies.sid).append(";");
		cookies.append("c=").append(ApiCookies.c_ClientType).append(";");
		cookies.append("v=").append(ApiCookies.v_ClientVersion).append(";");
		cookies.append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";");
		cookies.append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";");
		cookies.append("OS_VER=").append(android.os.Build.VERSION.SDK_INT).append(";");
		result.addRequestProperty("cookie", cookies.toString());
		result.setDoOutput(true);
		result.setDoInput(true);

		try{
			result.connect();
		}catch (IOException e){
			Log.e("AsusWebStorage.java","Get Connection IOException:" + e.getMessage(),e);
			throw e;
		}catch (Exception e){
			Log.e("AsusWebStorage.java","Get Connection Exception:" + e.getMessage(),e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Builds an HMAC-SHA1 signed Authorization value from a random nonce and a timestamp in
	 * milliseconds. The nonce is a UUID without hyphens, 32 hex characters.
	 */
	public String composeAuthorizationHeader() throws Exception {
		String result = null;
		String nonce = UUID.randomUUID().toString().replaceAll("-", "");
		String timestamp = String.valueOf(Calendar.getInstance()
				.getTimeInMillis());
		StringBuilder sb = new StringBuilder();
		sb.append("nonce=").append(nonce).append("&");
		sb.append("signature_method=HMAC-SHA1&");
		sb.append("timestamp=").append(timestamp);
		String baseString = sb.toString();
		// The whole base string is URL-encoded before signing, so '=' and '&' are signed as %3D
		// and %26. The server must sign the same encoded form.
		baseString = URLEncoder.encode(baseString, "UTF-8");
		// Gives "HMACSHA1"; JCA algorithm names match case-insensitively, so this resolves to
		// HmacSHA1.
		String HMAC_SHA1 = "HMAC-SHA1".replaceAll("-", "");
		String clientSecretKey = "YOUR_CLIENT_SECRET_KEY";
		SecretKeySpec signingKey = new SecretKeySpec(
				clientSecretKey.getBytes("UTF-8"), HMAC_SHA1);
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(baseString.getBytes("UTF-8"));
		String base64Str = new String(Base64.encodeToByte(rawHmac), "UTF-8");

		// Base64 output can contain '+', '/' and '=', so it is URL-encoded before going into the
		// header.
		String signature = URLEncoder.encode(base64Str, "UTF-8");
		sb.delete(0, sb.length());
		// The header lists its fields in a different order from the base string. The nonce and
		// timestamp values must be the same ones that were signed.
		sb.append("signature_method=").append("\"").append("HMAC-SHA1")
				.append("\",");
		sb.append("timestamp=").append("\"").append(timestamp).append("\",");
		sb.append("nonce=").append("\"").append(nonce).append("\",");
		sb.append("signature=").append("\"").append(signature).append("\"");
		result = sb.toString();
		return result;
	}

	// maps a server error code to a task error code
	public int awsErrorConvert(int errcode){
		Log.d("AsusWebStorage.java", "in awsErrorConvert,errcode=" + errcode);
		switch(errcode){
			case 0:
				return 0;
			case 1:
			case 3:
			case 12:
			case 404:
			case 417:
				return 5;
			case 2:
				return 2;
			case 5:
				return 209;
			case 30:
			case 210:
			case 211:
			case 212:
			case 213:
			case 214:
			case 215:
				return 6009;
			case 216:
			case 218:
			case 223:
				return 103;
			case 219:
				return 104;
			case 221:
				return 6013;
			case 224:
			case 242:
				return 3;
			case 225:
			case 227:
			case 233:
			case 234:
			case 235:
			case 236:
			case 243:
			case 249:
			case 251:
			case 252:
			case 259:
			case 260:
			case 416:
				return 6007;
			case 226:
			case 245:
				return 6010;
			case 229:
				return 6012;
			case 250:
				return 6006;
			case 200:
				return 6011;
			case 403:
				return 4;
			case 220:
			case 222:
			case 228:
			case 230:
			case 261:
			case 304:
			case 500:
			case 999:
				return 999;
			default:
				return 999;
		}
	}
	
	class AsusWebStorageIOTask {
		Context context;
		AsusWebStorageTaskInfo taskInfo;
		AsyncTask<Void, Long, Boolean> uploadOperation;
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
		AsyncTask<Void, Long, Boolean> executeDownloadOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;

		AsusWebStorageIOTask(Context context, AsusWebStorageTaskInfo taskInfo) {
			this.context = context;
			this.taskInfo = taskInfo;
		}

		public AsusWebStorageTaskInfoGroup getGroup() {
			return ((AsusWebStorageTaskInfoGroup) taskInfo.getGroup());
		}

		public String getGroupToken() {
			return getGroup().getToken();
		}

		/**
		 * Persists and optionally broadcasts a status change. Once a task is cancelled (2), every
		 * later change is ignored.
		 */
		void setStatus(final int status, boolean isNotifyStateChange) {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] setStatus start ------");
				Log.d("AsusWebStorage.java","  fileName    = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  last status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  new  status = " + status);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] setStatus end ------");
			}

			if (isCancel()) {
				return;
			}

			if (taskInfo.getStatus() != status) {
				taskInfo.setStatus(status);

				// The database write goes through a single-thread executor, so writes run in the
				// order they are queued and off the caller's thread.
				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskStatus(AsusWebStorageIOTask.this, status);
					}
				});

				if (isNotifyStateChange) {
					sendOnTaskStateChanged(taskInfo, status);
				}
			} else {
				// If the status is unchanged, only a repeated pause (3) is broadcast again.
				if (taskInfo.getStatus() == 3
						&& isNotifyStateChange) {
					// still notify Pause state to client
					sendOnTaskStateChanged(taskInfo, status);
				}
			}
		}

		boolean isCancel() {
			if (taskInfo.getStatus() == 2) {
				return true;
			}
			return false;
		}

		boolean isPause() {
			if (taskInfo.getStatus() == 3) {
				return true;
			}
			return false;
		}

		boolean isRunning() {
			return taskInfo.isRunning();
		}

		boolean isDownLoadTask() {
			return taskInfo.isDownLoadType();
		}

		boolean isUpLoadTask() {
			return taskInfo.isUpLoadingType();
		}

		/**
		 * Running operations are stopped only while the task is running. The status still becomes
		 * cancelled either way, and a second cancel does nothing.
		 */
		void cancel() {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] cancel start ------");
				Log.d("AsusWebStorage.java","  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  status = " +taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  isRunning() = " +isRunning());
				Log.d("AsusWebStorage.java","  isDownLoadTask() = " +isDownLoadTask() +" downloadOperation = " +downloadOperation);
				Log.d("AsusWebStorage.java","  isUpLoadTask()   = " +isUpLoadTask()+ " uploadOperation   = " +uploadOperation);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] cancel end ------");
			}

			if (isRunning()) {
				if (isDownLoadTask()) {
					if (getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						// Each reference is cleared so a later cancel or pause does not touch a
						// finished AsyncTask.
						downloadOperation = null;
					}
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
			}
			setStatus(2, true);
		}

		void pause() {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] pause start ------");
				Log.d("AsusWebStorage.java","  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  status = " +taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  isRunning() = " +isRunning());
				Log.d("AsusWebStorage.java","  isDownLoadTask() = " +isDownLoadTask() +" downloadOperation = " +downloadOperation);
				Log.d("AsusWebStorage.java","  isUpLoadTask()   = " +isUpLoadTask()+ " uploadOperation   = " +uploadOperation);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] pause end ------");
			}

			// Status 0 is also accepted, so a task can be paused before it starts running. In any
			// other state the call is ignored.
			if (isRunning() || taskInfo.getStatus() == 0) {

				if (isDownLoadTask()) {
					if (getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}

				setStatus(3, true);
			}
		}

		void resume() {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] resume start ------");
				Log.d("AsusWebStorage.java","  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  status = " +taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  fileCHeckSum = " +taskInfo.getFileCheckSum());
				Log.d("AsusWebStorage.java","  translationId = " +taskInfo.getTranslationId());
				Log.d("AsusWebStorage.java","  isRunning() = " +isRunning());
				Log.d("AsusWebStorage.java","  isDownLoadTask() = " +isDownLoadTask() +" downloadOperation = " +downloadOperation);
				Log.d("AsusWebStorage.java","  isUpLoadTask()   = " +isUpLoadTask()+ " uploadOperation   = " +uploadOperation);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] resume end ------");
			}

			if (isCancel()) {
				return;
			}
			// This only marks the task as status 4; it does not start any operation.
			setStatus(4, true);
		}

	}

	final class AsusWebStorageTaskInfo extends TaskInfo implements Cloneable {
		private String parentPath = null;
		private boolean cached = false;

		private String attribute = null;
		private String fileCheckSum = null;
		private String translationId=null;

		public AsusWebStorageTaskInfo(int taskType, TaskInfoGroup group) {
			super(taskType, AsusWebStorage.this.getCloudType(), group);
		}

		public String getTranslationId(){
			return translationId;
		}

		public String getFileCheckSum(){
			return fileCheckSum;
		}

		public void setAttribute(String attribute){
			this.attribute = attribute;
		}

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}

		/**
		 * Every field is copied by hand, including the subclass-only ones. A new field stays unset
		 * in clones unless it is added here. The clone shares the same group.
		 */
		@Override
		protected Object clone() {
			AsusWebStorageTaskInfo info = new AsusWebStorageTaskInfo(
					getTaskType(), getGroup());
			info.taskId = this.taskId;
			info.fileName = this.fileName;
			info.srcPath = this.srcPath;
			info.tmpPath = this.tmpPath;
			info.dstPath = this.dstPath;
			info.progress = this.progress;
			info.size = this.size;
			info.isDirectory = this.isDirectory;
			info.lastModifidTime = this.lastModifidTime;
			info.status = this.status;
			info.errorMsg = this.errorMsg;
			info.parentPath = this.parentPath;
			info.fileId = this.fileId;
			info.cached = this.cached;
			info.msgObj = this.msgObj;
			info.replyto = this.replyto;
			info.copyDir = this.copyDir;
			info.copyfile = this.copyfile;
			info.msgId = this.msgId;
			info.attribute = this.attribute;
			info.fileCheckSum = this.fileCheckSum;
			info.translationId = this.translationId;
			return info;
		}
	}

	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public AsusWebStorageTaskInfoGroup(Context context, String uuid,
				String token) {
			super(context, AsusWebStorage.this.getCloudType(), uuid);
			this.token = token;
		}

		public String getToken() {
			return token;
		}
	}


	public int getCloudType() {
		return 5;
	}
	
	/**
	 * These are the task codes that awsErrorConvert can return for server errors grouped as fatal.
	 */
	private boolean isFatalError(int errorCode){
		return (errorCode == 2
		|| errorCode == 3
		|| errorCode == 6010
		|| errorCode == 4
		|| errorCode == 5
		|| errorCode == 6007);
	}

}
