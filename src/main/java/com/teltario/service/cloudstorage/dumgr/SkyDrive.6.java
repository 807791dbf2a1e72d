package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private SkyDriveIOTask mCurTask;
	private volatile ArrayList<String> canceList = new ArrayList<>();
	private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
	private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();

	final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		public SkyDriveTaskInfoGroup(Context context, String rootPath, String token) {
			super(context, getCloudType(), rootPath);
			this.token = token;
		}

		public String getToken() {
			return this.token;
		}
	}

	/**
	 * A single thread runs add requests and their database cleanup one at a time, in submission
	 * order.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * A null or empty name counts as removed, as does a name missing from the registered accounts
	 * of this type.
	 */
	private boolean isLoginAccountRemoved(Context context , String accountName) {
		if(null == accountName || accountName.length() == 0)
			return true;
		String[] asusAccount = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.skydriver") ;
		if (asusAccount == null || asusAccount.length == 0){
			if(DBG) Log.d("SkyDrive.java" , "isLoginAccountRemoved skydriveAccount.length == 0" + " remove skydrive data!");
			return true;
		}else{
			if(DBG) Log.d("SkyDrive.java" , "isLoginAccountRemoved asusAccount");
			for(int i = 0 ; i < asusAccount.length ; i++){
				if(accountName.equals(asusAccount[i])){
					if(DBG) Log.d("SkyDrive.java" , "accountName.equals(skydriveAccount[i].name)");
					return false;
				}
			}
			return true;
		}
	}

	@Override
	void download(final Context context , Message message) {
		Bundle bundle = message.getData();
		// The class loader must be set before getParcelable so the bundle can unmarshal MsgObj.
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = message.replyTo;

		if(null == msgObj) {
			Log.e("SkyDrive.java" , "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
			return;
		}
		// The account field carries the JSON token string parsed by createSkyDriveTokens.
		if( msgObj.getStorageObj().getAccount() == null || msgObj.getStorageObj().getAccount() instanceof String == false) {
			Log.e("SkyDrive.java" , "msgObj.getStorageObj().getAccount() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
			return;
		}
		final String tokenString = (String) msgObj.getStorageObj().getAccount();
		final Object[] tokens = createSkyDriveTokens(tokenString);
		if( tokens == null) {
			Log.e("SkyDrive.java" , "tokens == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
			return;
		}
		if( msgObj.getFileObjFiles()==null || msgObj.getFileObjFiles().length == 0) {
			Log.e("SkyDrive.java" , "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		if(msgObj.getFileObjPath() == null) {
			Log.e("SkyDrive.java" , "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
			// The storage name becomes the group's account name, which later removal checks
			// compare with the registered accounts.
			if(msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		(new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
			private int errorCode ;
			private String errorMessage ;
			private volatile String msgId;

			@Override
			protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
				msgId = msgObj.getMsgId();

				// A msgId already in canceList ends the request before any network work.
				// onPostExecute then removes the entry.
				if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e("SkyDrive.java", "cancel task!!");
					return null;
				}

				LiveConnectClient client = null;

				LiveAuthClient auth = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
				auth.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));

				// The session is rebuilt from stored tokens in the order createSkyDriveTokens
				// returns them.
				auth.getSession().setAccessToken((String)tokens[0]);
				auth.getSession().setExpiresIn((Date)tokens[1]);
				auth.getSession().setRefreshToken((String)tokens[2]);

				LiveConnectSession session = auth.getSession();
				client = new LiveConnectClient(session);

				final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				final MsgObj.FileObj[] copyFiles = msgObj.getFileObjFiles();

				// Create task
				final SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
				newGroup.setAppName(msgObj.getAppName());
				int appType = CloudFactory.getAppType(context, msgObj.getAppName());
				newGroup.setAppType(appType);
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());

				if(DBG) Log.d("SkyDrive.java", "download appName:"+msgObj.getAppName()+", appType:"+appType+", isShowNotification:"+msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():"+msgObj.getThumbnailType() + ", msgObj.getNetType():"+msgObj.getNetType());

				long totalSize = 0;
				// No errorCode is set here, so onPostExecute reports code 0 with a null message.
				if (!isFolderWritable(copyDir.getFullPath())) {
					if(DBG) Log.d("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				try {
					for(SkyDriveTaskInfo info : expandDownloadFiles(client, copyFiles, newGroup)) {
						// prefix the relative destination path with the target folder
						String dstPath = copyDir.getFullPath() + info.getDstPath();
						// Remote entries whose relative path would resolve outside the target
						// folder are dropped, not written.
						if (!isPathInsideFolder(copyDir.getFullPath(), dstPath)) {
							Log.e("SkyDrive.java", "download skip path outside target folder:" + info.getDstPath());
							continue;
						}
						info.setDstPath(dstPath);
						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
						// The temp file sits beside the destination and carries the time of day.
						// For example, "a.jpg" queued at 14:05:09 gets "a.jpg_140509.tmp".
						info.setTmpPath(info.dstPath + "_" + format.format(new Date()).replaceAll(":", "") + ".tmp");
						info.setReplyto(replyto);
						info.setCopyDir(copyDir);
						info.setCopyfile(copyFiles);
						info.setMsgId(msgId);
						info.setMsgObj(msgObj);
						newGroup.addTask(info);
						totalSize += info.getSize();
					}
				} catch (LiveOperationException e1) {
					Log.e("SkyDrive.java", e1.toString());
					errorMessage = e1.getMessage();
					try {
						JSONObject json_obj = new JSONObject(e1.getMessage());
						if (json_obj.has("error")) {
							JSONObject error = json_obj.optJSONObject("error");
							if(DBG) Log.d("SkyDrive.java", "download error:"+error);
							if(null != error) {
								errorMessage = error.optString("message");
								String code = error.optString("code");
								if(DBG) Log.d("SkyDrive.java", "download code:"+code+" message:"+errorMessage);
								errorCode = transformErrorCode(code);
							} else {
								if(DBG) Log.d("SkyDrive.java", "download error == null");
							}
						}
					} catch (Exception e) {
						// If the exception text is not JSON, errorMessage keeps the raw text and
						// the code becomes 206.
						errorCode = 206;
					}
					return null;
				} catch (IOException e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 206;
					errorMessage = e.getMessage();
					return null;
				} catch (JSONException e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 206;
					errorMessage = e.getMessage();
					return null;
				} catch (IllegalArgumentException e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 6007;
					errorMessage = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e("SkyDrive.java", e.toString());
					errorCode = 999;
					errorMessage = e.getMessage();
					return null;
				}
				Log.d("SkyDrive.java", "download(), newGroup.getCount() = " + newGroup.getCount());

				// The msgId is checked again because a cancel can arrive while the remote file
				// list is being expanded.
				if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e("SkyDrive.java", "11 cancel task!!");
					return null;
				}

				// Only a non-empty group is persisted and returned. The SD-card check uses only
				// the first task's destination.
				if (newGroup.getCount() > 0) {
					if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).dstPath)){
						Log.e("SkyDrive.java", "download, external sdcard is Removed!");
						return null;
					}
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalSize);
					// Tasks and group rows are written before onPostExecute. Every later rejection
					// must therefore delete both by the group UUID.
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
				if(result == null) {
				    if(isRemovedByErrorCode(errorCode) == 2){
					    if(DBG) Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
						if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
							if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
				    }else{
					    if(DBG) Log.d("SkyDrive.java", "download, result is null");
						if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
							if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel msgId:"+msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
				    }
					return;
				} else {

					// The account may have been removed while the background step ran. Its rows
					// are already in the database, so they are deleted on the executor.
					if(isLoginAccountRemoved(result.getContext() , result.getAccountName())){
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
						return;
					}

					// Cancelled after the group was built: the msgId entry is consumed and the
					// stored group is deleted.
					if(null != msgId && msgId.length() > 0 && canceList.contains(msgId)) {
						if(DBG) Log.d("SkyDrive.java", "onPostExecute cancel task!!");
						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
						return;
					}

					// Both flags are taken before the add, so a task starts only when its list was
					// empty beforehand. Otherwise the new group waits its turn.
					boolean bShouldRun = false;
					if(mTaskInfoGroupsList.size() == 0)
						bShouldRun = true;
					boolean bShouldRun_onlyWifi = false;
					if(mOnlyWifiGroupsList.size() == 0)
						bShouldRun_onlyWifi = true;
					Log.d("SkyDrive.java", "download bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);

					// net type 1: transfer only over Wi-Fi
					if(result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					} else {
						mTaskInfoGroupsList.add(result);
					}

					// The regular list takes precedence. A Wi-Fi-only group starts only when Wi-Fi
					// is connected, and otherwise a toast is shown.
					if(bShouldRun && mTaskInfoGroupsList.size()>0) {
						mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
						Log.d("SkyDrive.java", "download !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
						if(!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask);
						} else {
							mCurTask.setStatus(3, true);
						}
					} else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size()>0) {
						mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
						Log.d("SkyDrive.java", "download !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
						if(!mCurTask.isPause()) {
							if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
								executeDownLoadTask(mCurTask);
							} else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						} else {
							mCurTask.setStatus(3, true);
						}
					} else {
						Log.d("SkyDrive.java", "download add new task");
						sendOnTaskStateChanged((SkyDriveTaskInfo)result.currentTask(), 7);
						if(mCurTask!=null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						} else if(mCurTask!=null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		}).executeOnExecutor(mAddTaskExecutor);
		return;
	}

	@Override
	void onNetworkConnection() {
		runInMainThread(
			new Runnable() {
				@Override
				public void run() {
					// Only an idle task is resumed: not cancelled, not paused, not already
					// running. Its try counter restarts at zero.
					if(mCurTask!=null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
						mCurTask.taskInfo.setTryCounter(0);
						executeTask(mCurTask, false);
					}
				}
			}
		);
	}

	/**
	 * Returns {access token String, expiry Date, refresh token String}, and download() indexes
	 * them in that order. A missing key leaves null in its slot. The expiry must be a JSON string
	 * of epoch milliseconds: a bare JSON number fails the String cast and the whole result becomes
	 * null. Input that is not a String is cast straight to Object[].
	 */
	private Object[] createSkyDriveTokens(Object tokenObject) {
		if(tokenObject == null) return null;

		if(tokenObject instanceof String == false) {
			return (Object[])tokenObject;
		}

		try {
			final JSONObject json_obj = new JSONObject((String) tokenObject);
			final String atoken = (String) (json_obj.has("ASUS_SKYDRIVER_TOKEN") ? json_obj.get("ASUS_SKYDRIVER_TOKEN") : null);
			final Date   exptoken = json_obj.has("ASUS_SKYDRIVER_EXPIRES_IN")
									? new Date(Long.valueOf((String) json_obj.get("ASUS_SKYDRIVER_EXPIRES_IN")).longValue())
									  : null;
			final String refreshtoken = (String) (json_obj.has("ASUS_SKYDRIVER_REFRESH_TOKEN") ? json_obj.get("ASUS_SKYDRIVER_REFRESH_TOKEN") : null);
			return new Object[] { atoken, exptoken, refreshtoken };
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		try{
			String[] loginAccounts = TokenUtils.getInstance(context).getAccountNamesByType("com.teltario.account.skydriver") ;
			int size = mTaskInfoGroupsList.size();
			int size_onlyWifi = mOnlyWifiGroupsList.size();
			if(loginAccounts == null || loginAccounts.length == 0){
				if(size > 0 || size_onlyWifi > 0){
					if(mCurTask != null){
						mCurTask.cancel();
						if(mCurTask.taskInfo.getTaskType()==0) {
								boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
							if(DBG) Log.d("SkyDrive.java", "isSuccess:"+isSuccess);
						}
					 }

					if(size > 0 ){
						for(int i=0;i<size;i++){
							SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
				    }
					if(size_onlyWifi > 0 ){
						for(int i=0;i<size_onlyWifi;i++){
							SkyDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
					}
				}
			}else{
				if(size > 0){
					for(int i= 0 ; i < size ; i++){
						SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
						String accountName = group.getAccountName();
						if(isContainsAccountName(loginAccounts, accountName)){
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
						}else{
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

							if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)){
								if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");

								mCurTask.cancel();
								if(mCurTask.taskInfo.getTaskType()==0) {
										boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
									if(DBG) Log.d("SkyDrive.java", "isSuccess:"+isSuccess);
								}
							}
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
					}
				}
				if(size_onlyWifi > 0){
					for(int i= 0 ; i < size_onlyWifi ; i++){
						SkyDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
						String accountName = group.getAccountName();
						if(isContainsAccountName(loginAccounts, accountName)){
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
						}else{
							if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

							if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)){
								if(DBG) Log.d("SkyDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");

								mCurTask.cancel();
								if(mCurTask.taskInfo.getTaskType()==0) {
										boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
									if(DBG) Log.d("SkyDrive.java", "isSuccess:"+isSuccess);
								}
							}
							sendOnTaskStateChanged(group.currentTask(), 2);
							removeGroup(group);
						}
					}
				}
			}
		} catch (Exception e){
			Log.e("SkyDrive.java" , "cancelAllTaskByLoginAccount Exception:" + e.toString());
		}
	}

	/**
	 * Both paths are made canonical, so ".." segments and symlinks are resolved before the prefix
	 * test. The added separator stops "/data/dl" from matching "/data/dl2/x". The folder itself
	 * does not count as inside it, and any IOException counts as outside. For example, folder
	 * "/sdcard/Download" and path "/sdcard/Download/../x" give "/sdcard/x", which returns false.
	 */
	private static boolean isPathInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * accountName must be non-null, because equals is called on it.
	 */
	private boolean isContainsAccountName(String[] accounts , String accountName){
		for(int i = 0 ; i < accounts.length ; i++){
			if(accountName.equals(accounts[i])){
				return true;
			}
		}
		return false;
	}
}
