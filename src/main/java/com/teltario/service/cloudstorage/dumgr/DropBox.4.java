package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	
	public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	private DropBoxIOTask mCurTask;
	private volatile ArrayList<String> canceList = new ArrayList<String>();
	
	private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	final class DropboxTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		/**
		 * The token is kept with the group so later transfers can build their own session.
		 */
		public DropboxTaskInfoGroup(Context context, String uid, String token) {
			super(context, DropBox.this.getCloudType(), uid);
			this.token = token;
		}
		public String getToken() {
			return token;
		}
	}
	
	@Override
	void download(final Context context, Message msg) {
		Log.d("DropBox.java", "download");
		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e("DropBox.java", "msgObj == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid MsgObj");
			return;
		}
		// The account must be a String holding the token.
		if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
			Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid token");
			return;
		}
		final String tokenString = (String) msgObj.getStorageObj().getAccount();
		// A null result means the token string could not be split. Otherwise tokens[0] and
		// tokens[1] become the AccessTokenPair.
		final String[] tokens = createDropBoxTokenPair(tokenString);
		if (tokens == null) {
			Log.e("DropBox.java", "tokens == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid token");
			return;
		}
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					5, 
					"Invalid fileObj");
			return;
		}
		if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("DropBox.java", "msgObj.getStorageObj().getStorageName() == null " +
					"|| msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					5, 
					"Invalid fileObj");
			return;
		}
		// The listing and database writes run on the single-thread mAddTaskExecutor, so add
		// requests finish in the order they arrive; onPostExecute then runs on the main thread,
		// which is where the group lists and mCurTask change.
		new AsyncTask<Void, Void, Object>() {
			private int errorCode;
			private String errorString;
			private volatile String msgId;
			@Override
			protected Object doInBackground(Void... arg0) {
				msgId = msgObj.getMsgId();
				if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.d("DropBox.java", "cancel task!!");
					return null;
				}
				final DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context,
						TaskInfoGroup.createGroupId(), tokenString);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG) {
					Log.d("DropBox.java", "download appName:" + msgObj.getAppName()
						+ ", appType:" + newGroup.getAppType()
						+ ", isShowNotification:" + msgObj.isShowNotificationBar()
						+ ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() 
						+ ", msgObj.getNetType():" + msgObj.getNetType());
				}
				AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
				AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
				AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
				DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
				String dstPath = copyDir.getFullPath();
				long totalFileSize = 0;
				// If the folder is not writable, the request ends with errorCode still 0.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e("DropBox.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				try {
					String dropboxPath = "";
					ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(mApi, fileObjs, dropboxPath, newGroup);
					if (DBG) {
						Log.d("DropBox.java", "download taskInfoList.size():" + taskInfoList.size());
					}
					for (DropBoxTaskInfo taskInfo : taskInfoList) {
						// The local folder path is put in front of the destination path returned
						// by expandFiles.
						taskInfo.setDstPath(dstPath + taskInfo.getDstPath());
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
						String currentTime = simpleDateFormat.format(new Date()).replaceAll(":", "");
						// The temporary file is named from the destination plus the wall-clock
						// time with the colons removed, e.g. "a.jpg" at 14:05:09 becomes
						// "a.jpg_140509.tmp".
						taskInfo.setTmpPath(taskInfo.dstPath + "_" + currentTime + ".tmp");
						taskInfo.setReplyto(replyto);
						taskInfo.setCopyDir(copyDir);
						taskInfo.setCopyfile(fileObjs);
						taskInfo.setMsgId(msgId);
						taskInfo.setMsgObj(msgObj);
						newGroup.addTask(taskInfo);
						totalFileSize += taskInfo.getSize();
					}
				} catch (DropboxServerException e) {
					Log.e("DropBox.java", e.toString());
					errorCode = transformErrorCode(e.error);
					Log.e("DropBox.java", "DropboxServerException e.error:" + e.error
							+ " errorCode:" + errorCode);
					errorString = e.getMessage();
					return null;
				} catch (DropboxUnlinkedException e) {
					Log.e("DropBox.java", e.toString());
					errorCode = 208;
					errorString = e.getMessage();
					return null;
				} catch (DropboxIOException e) {
					Log.e("DropBox.java", e.toString());
					errorCode = 206;
					errorString = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e("DropBox.java", e.toString());
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				} finally {
					// The HTTP client is shut down on every exit from the listing, whether it
					// succeeds or fails.
					session.shutdownHttpClient();
				}
				Log.d("DropBox.java", "download(), newGroup.getCount() = " + newGroup.getCount());
				// A second cancel check is needed because a cancel can arrive during the remote
				// listing; it stops a cancelled request before anything is written to the
				// database.
				if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e("DropBox.java", "11 cancel task!!");
					return null;
				}
				// If the listing produced no tasks, null is returned and errorCode keeps its
				// default of 0.
				if (newGroup.getCount() > 0) {
					String path = newGroup.getChildAt(0).dstPath;
					// All tasks share the copyDir prefix, so checking the first destination covers
					// the whole group.
					if (isExternalSdcardRemoved(context, path)) {
						Log.e("DropBox.java", "download, external sdcard is Removed!");
						return null;
					}
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object object) {
				final DropboxTaskInfoGroup result = (DropboxTaskInfoGroup) object;
				if (result == null) {
					// 2: refresh token
					if (isRemovedByErrorCode(errorCode) == 2) {
						if (DBG)
							Log.d("DropBox.java", "download, result is null ConstantValue.REFRESH_TOKEN");

						// Any cancel entry for this request is removed, because the request ends
						// here.
						if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
							if (DBG)
								Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);

							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								errorCode, 
								errorString);
					} else {
						if (DBG)
							Log.d("DropBox.java", "download, result is null");

						if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
							if (DBG)
								Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);

							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								errorCode,
								errorString);
					}
				} else {
					// The account may have been removed while the group was being built. Its rows
					// are already stored, so they are deleted on the executor before the error is
					// sent.
					if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								999,
								"account is removed");
						return;
					}
					// This cancel arrived after the group was written, so its rows are removed on
					// the same executor, which runs after the writes. The id is taken off
					// canceList so the list does not keep it.
					if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
						if (DBG)
							Log.d("DropBox.java", "onPostExecute cancel task!!");

						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								errorCode,
								errorString);
						return;
					}
					boolean bShouldRun;
					boolean bShouldRun_onlyWifi = false;
					// Both flags are read before the group is added. A task starts only if its
					// list was empty, and the plain list is checked first; otherwise the group
					// just waits in its list.
					bShouldRun = (mTaskInfoGroupsList.size() == 0);
					bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
					Log.d("DropBox.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
					// net type 1: wifi only
					if (result.getNetType() == 1){
					    mOnlyWifiGroupsList.add(result);
					} else {
					    mTaskInfoGroupsList.add(result);
					}
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
						Log.d("DropBox.java", "download !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause())
							executeDownLoadTask(mCurTask);
						else
							mCurTask.setStatus(3, true);
					} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
						mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
						Log.d("DropBox.java", "download !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
						    // A wifi-only task runs only while wifi is connected; otherwise a
						    // toast is shown and the task is not started.
						    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
						}
						else
							mCurTask.setStatus(3, true);
					} else {
						Log.d("DropBox.java", "download add new task");
						// Another group is already active, so the new one is only reported. A
						// current task in error is run again.
						sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);
						if (mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask, true);
						} else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * Returns false only when accountName exactly matches a registered account of this type. An
	 * empty name, or no such accounts at all, counts as removed.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName) {
		if (accountName == null || accountName.length() == 0) {
			return true;
		}
		String[] dropboxAccount = TokenUtils.getInstance(context).getAccountNamesByType("com.dropbox.android.account");
		if(dropboxAccount != null && dropboxAccount.length != 0) {
			if (DBG)
				Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount");

			for (int i=0; i<dropboxAccount.length; i++) {
				if (accountName.equals(dropboxAccount[i])) {
					if (DBG)
						Log.d("DropBox.java", "accountName.equals(dropboxAccount[i].name)");

					return false;
				}
			}
			// current account is not among the dropbox accounts
			return true;
		}
		if (DBG)
			Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
		return true;
	}
}
