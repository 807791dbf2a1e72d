package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {

	private static final boolean DBG = MgrLog.DBG;

	private GoogleDriveIOTask mCurTask;

	private volatile ArrayList<String> canceList = new ArrayList<String>();

	private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
	private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
	private ExecutorService mAddTaskExecutor = Executors
			.newSingleThreadExecutor();

	final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public GoogleDriveTaskInfoGroup(Context context, String uuid,
				String token) {
			super(context, GoogleDrive.this.getCloudType(), uuid);
			this.token = token;
		}

		public String getToken() {
			return token;
		}
	}

	@Override
	void download(final Context context, Message msg) {
		Log.d("GoogleDrive.java", "download");
		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj= (MsgObj) bundle
				.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e("GoogleDrive.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid MsgObj");
			return;
		}

		final String storageName = msgObj.getStorageObj().getStorageName();
		if (storageName == null) {
			Log.e("GoogleDrive.java", "storageName == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999,
					"Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		// storageName was already checked for null; this also rejects an empty name, with code 5.
		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("GoogleDrive.java",
					"msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		// The group is built on mAddTaskExecutor, a single thread, so add requests are expanded
		// one at a time in arrival order. The later DB cleanups queued on it also run only after
		// any group that is still being built.
		new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
			private volatile String msgId;
			private volatile int errorCode;
			private volatile String errorString;

			@Override
			protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {

				msgId = msgObj.getMsgId();
				if ((msgId != null) && (msgId.length() > 0)) {
					if (canceList.contains(msgId)) {
						// cancel task
						Log.e("GoogleDrive.java", "cancel task!!");
						return null;
					}
				}
				if (DBG)
					Log.d("GoogleDrive.java", "download(), start at = "
							+ System.currentTimeMillis());
				// The storage name is stored as the group token; executeDownLoadTask later builds
				// the Account from getGroupToken().
				GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), storageName);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if(DBG) Log.d("GoogleDrive.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():" +msgObj.getThumbnailType() + ", msgObj.getNetType():" +msgObj.getNetType());
				Account ac = (new Account(msgObj.getStorageObj()
						.getStorageName(), "com.google"));
				Drive mDrive = createGoogleDriveDevice(context, ac.name);
				if (mDrive != null) {

					MsgObj.FileObj copyDir = msgObj.getFileObjPath();
					MsgObj.FileObj[] fileInfos = msgObj.getFileObjFiles();
					String dstPrefix = copyDir.getFullPath();
					SimpleDateFormat sdf;
					long totalFileSize = 0;

					// Returns null without setting errorCode, so the caller receives error code 0.
					if (!isFolderWritable(copyDir.getFullPath())) {
						if (DBG) {
							Log.d("GoogleDrive.java",
									"download !isFolderWritable(copyDir.getFullPath())");
						}
						return null;
					}
					try {
						for (GoogleDriveTaskInfo taskInfo : expandFiles(
								mDrive, fileInfos, "", newGroup)) {
							taskInfo.setDstPath(dstPrefix
									+ taskInfo.getDstPath());
							// Each task gets its own temp path, e.g. "/sdcard/a.jpg" at 14:23:05
							// becomes "/sdcard/a.jpg_142305.tmp".
							sdf = new SimpleDateFormat("HH:mm:ss");
							taskInfo.setTmpPath(taskInfo.dstPath + "_"
									+ sdf.format(new Date()).replaceAll(":", "")
									+ ".tmp");
							taskInfo.setReplyto(replyto);
							taskInfo.setCopyDir(copyDir);
							taskInfo.setCopyfile(fileInfos);
							taskInfo.setMsgId(msgId);
							taskInfo.setMsgObj(msgObj);
							newGroup.addTask(taskInfo);
							totalFileSize += taskInfo.getSize();
						}
					} catch (UserRecoverableAuthIOException e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 2;
						errorString = e.getMessage();
					} catch (GoogleAuthException e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 2;
						errorString = e.getMessage();
					} catch (GoogleJsonResponseException e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = getErrMsg(e);
						errorString = e.getMessage();
					} catch (IOException e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 206;
						errorString = e.getMessage();
						return null;
					} catch (Exception e) {
						Log.e("GoogleDrive.java", e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						return null;
					}

					Log.d("GoogleDrive.java", "download(), newGroup.getCount() = "
							+ newGroup.getCount());
					// Checked again after expansion, since listing remote folders can take long
					// and a cancel may arrive meanwhile.
					if ((msgId != null) && (msgId.length() > 0)) {
						if (canceList.contains(msgId)) {
							// cancel task
							Log.e("GoogleDrive.java", "11 cancel task!!");
							return null;
						}
					}

					if (newGroup.getCount() > 0) {
						// Only the first task's destination is checked; all tasks share dstPrefix.
						if (isExternalSdcardRemoved(context, newGroup
								.getChildAt(0).dstPath)) {
							Log.e("GoogleDrive.java",
									"download, external sdcard is Removed!");
							return null;
						}
						// The group is rewound and its total size set before both DB writes, so
						// the stored rows start at the first task.
						newGroup.moveToFrist();
						newGroup.setTotalFileSize(totalFileSize);
						if (DBG)
							Log.d(
									"GoogleDrive.java",
									"download(), start write db = "
											+ System.currentTimeMillis());
						writeTaskToDB(newGroup);
						writeGroupToDB(newGroup);
						if (DBG)
							Log.d(
									"GoogleDrive.java",
									"download(), end write db = "
											+ System.currentTimeMillis());
						return newGroup;
					}
				} else {
					Log.e("GoogleDrive.java", "drive == null");
				}
				return null;
			}

			@Override
			protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
				if (result == null) {
					Log.e("GoogleDrive.java", "download, result is null");
					// Reaching here with a cancelled msgId is where the id leaves canceList; the
					// error is still reported, carrying whatever errorCode was recorded, possibly
					// 0.
					if ((msgId != null) && (msgId.length() > 0)) {
						if (canceList.contains(msgId)) {
							if (DBG)
								Log.d("GoogleDrive.java",
										"onPostExecute cancel msgId:" + msgId);
							canceList.remove(msgId);
						}
					}
					sendOnAddTaskError(msgObj, replyto, 0, errorCode,
							errorString);
					return;
				}
				// the account was removed while the group was being built: drop its records
				if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					mAddTaskExecutor.execute(new Runnable() {
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							999, "account is removed");
					return;
				}

				if (msgId != null && msgId.length() > 0) {
					if (canceList.contains(msgId)) {
						// cancel task
						if (DBG)
							Log.d("GoogleDrive.java", "onPostExecute cancel task!!");
						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, errorCode,
								errorString);
						return;
					}
				}
				// Queue emptiness is sampled before the new group is added. A true flag together
				// with a non-empty list means the group just added is the only one in that queue
				// and must be started here.
				boolean bShouldRun = false;
				if (mTaskInfoGroupsList.size() == 0) {
					bShouldRun = true;
				}

				boolean bShouldRun_onlyWifi = false;
				if (mOnlyWifiGroupsList.size() == 0) {
					bShouldRun_onlyWifi = true;
				}
				Log.d("GoogleDrive.java", "download bShouldRun:" +bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
				// net type 1: Wi-Fi only
    			if(result.getNetType() == 1) {
    			    mOnlyWifiGroupsList.add(result);
    			} else {
    			    mTaskInfoGroupsList.add(result);
    			}

				if (bShouldRun && mTaskInfoGroupsList.size()>0) {
					mCurTask = new GoogleDriveIOTask(context,
							(GoogleDriveTaskInfo) result.currentTask());
					Log.d("GoogleDrive.java", "download !mCurTask.isPause():" +!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
					if (!mCurTask.isPause()) {
						executeDownLoadTask(mCurTask, msgObj);
					} else {
						mCurTask.setStatus(3, true);
					}
				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size()>0) {
    				mCurTask = new GoogleDriveIOTask(context,
    						(GoogleDriveTaskInfo) result.currentTask());
    				Log.d("GoogleDrive.java", "download !mCurTask.isPause():" +!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" +mCurTask.taskInfo.fileName);
    				if (!mCurTask.isPause()) {
    				    // A Wi-Fi-only task that finds no Wi-Fi only shows a toast; it stays
    				    // queued but is not started.
    				    if(DownloadAndUploadManager.getInstance().isWifiConnected()){
    				        executeDownLoadTask(mCurTask, msgObj);
    				    }else{
    				        DownloadAndUploadManager.getInstance().showToast();
    				    }
    				} else {
    					mCurTask.setStatus(3, true);
    				}
    			} else {
					// Another group is already queued, so the new one is only reported as state 7.
					// A current task that has errored is restarted, and a paused one has its state
					// re-sent.
					Log.d("GoogleDrive.java", "download add new task");
					sendOnTaskStateChanged((GoogleDriveTaskInfo) result
							.currentTask(), 7);
					if ((mCurTask != null) && (mCurTask.taskInfo.isError())) {
						executeTask(mCurTask, true);
					} else if (mCurTask != null
							&& mCurTask.taskInfo.status == 3) {
						mCurTask.setStatus(3, true);
					}
				}

			}
		}.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * A null or empty name, or no "com.google" accounts at all, counts as removed. Otherwise the
	 * name must match one listed account exactly.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName) {
		if (accountName == null || accountName.length() == 0) {
			return true;
		}
		TokenUtils mTokenUtils = TokenUtils.getInstance(context);
		String[] googledriveAccountList = mTokenUtils
				.getAccountNamesByType("com.google");
		if (googledriveAccountList == null
				|| googledriveAccountList.length == 0) {
			if (DBG)
				Log.d("GoogleDrive.java", "isLoginAccountRemoved "
						+ "googledriveAccountList.length == 0"
						+ " remove googledrive data!");
			return true;
		}

		if (DBG)
			Log.d("GoogleDrive.java", "isLoginAccountRemoved "
					+ "googledriveAccountList");
		for (int i = 0; i < googledriveAccountList.length; i++) {
			if (accountName.equals(googledriveAccountList[i])) {
				if (DBG) {
					Log.d("GoogleDrive.java", "accountName.equals("
							+ "googledriveAccountList" + "[i].name)");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Directories are created locally and finished at once. Files are served from the cache when
	 * possible, otherwise downloaded.
	 */
	private void executeDownLoadTask(GoogleDriveIOTask task, MsgObj obj) {
		String dstPath = task.taskInfo.getDstPath();
		if (DBG)
			Log.d("GoogleDrive.java", "executeDownLoadTask DstPath : " + dstPath);
		if (DBG)
			Log.d("GoogleDrive.java", "executeDownLoadTask srcpath : "
					+ task.taskInfo.srcPath);

		// With no destination the task fails with 104 and its whole group is dropped so the next
		// group can start.
		if (dstPath == null || dstPath.length() == 0) {
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}

		if (isExternalSdcardRemoved(task.context, dstPath)) {
			Log.e("GoogleDrive.java",
					"executeDownLoadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo,
					2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}
		File f = new File(dstPath);
		String dstDirPath = f.getParent();
		File dstDir = new File(dstDirPath);
		// Parent folders are created first so the download or copy can write the file.
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		if (task.taskInfo.isDirectory) {
			if (DBG) {
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
				Log.d("GoogleDrive.java", "  fileName = "
						+ task.taskInfo.getFileName());
				Log.d("GoogleDrive.java", "  status = "
						+ task.taskInfo.getStatus());
				Log.d("GoogleDrive.java", "  file.exists() = " + f.exists());
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
			}

			if (!f.exists()) {
				boolean isSuccess = f.mkdirs();
				if (DBG)
					Log.d("GoogleDrive.java", "executeDownLoadTask isSuccess:" + isSuccess);
			} else {
				if (DBG)
					Log.d("GoogleDrive.java", "executeDownLoadTask file.exists()");
			}
			// Folder tasks need no network; they are marked status 5 and the next task starts at
			// once.
			task.setStatus(5, true);
			startNewTask(task);
		} else {
			if (DBG) {
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
				Log.d("GoogleDrive.java", "  fileName = "
						+ task.taskInfo.getFileName());
				Log.d("GoogleDrive.java", "  status = "
						+ task.taskInfo.getStatus());
				Log.d("GoogleDrive.java",
						"----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
			}
			// Status 1 is set and reported before the cancel/pause check, so a task cancelled or
			// paused in between still passes through it.
			task.setStatus(1, true);

			if (task.isCancel() || task.isPause()) {
				return;
			}

			DownloadAndUploadCache cache = DownloadAndUploadCache
					.getCacheInstance();
			CacheData cacheData = null;
			cacheData = cache.getCacheFilePath(task.taskInfo.getFileId(),
					task.taskInfo.getLastModifidTime(),
					task.taskInfo.getStorageType());
			if (DBG) {
				Log.d("GoogleDrive.java", "executeDownLoadTask getCacheFilePath end");
			}

			Account ac = (new Account(task.getGroupToken(), "com.google"));
			Drive mDrive = createGoogleDriveDevice(task.context, ac.name);
			if (cacheData == null) {
				Log.d("GoogleDrive.java", "cacheData == null, begin to download");
				executeDownloadFile(task, mDrive, obj);
			} else {
				if (DBG) {
					Log.d("GoogleDrive.java",
							"----- [executeDownLoadTask]  getCacheFilePath start ------");
					Log.d("GoogleDrive.java", "  fileName = "
							+ task.taskInfo.getFileName());
					Log.d("GoogleDrive.java", "  status = "
							+ task.taskInfo.getStatus());
					Log.d("GoogleDrive.java", "  cachePath = "
							+ cacheData.cachePath);
					Log.d("GoogleDrive.java", "  time = "
							+ task.taskInfo.getLastModifidTime());
					Log.d("GoogleDrive.java",
							"----- [executeDownLoadTask]  getCacheFilePath end ------");
				}
				// files larger than 20 MB go through executeDownLoad with the cache data
				if (task.taskInfo.size > 20971520) {
					executeDownLoad(task, mDrive, obj, cacheData);
				} else {
					// Smaller files are copied from the cache only if the cached file still
					// exists; a stale entry falls back to a fresh download.
					if ((cacheData.cachePath != null)
							&& (cacheData.cachePath.length() > 0)
							&& (new File(cacheData.cachePath).exists())) {
						task.taskInfo.cached = true;
						executeCopyTask(task, cacheData.cachePath);
					} else {
						executeDownloadFile(task, mDrive, obj);
					}
				}
			}
		}
	}

}
