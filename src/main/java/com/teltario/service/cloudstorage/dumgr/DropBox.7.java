package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.session.TokenPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropbox transfer manager. It keeps a main queue and a Wi-Fi-only queue of task groups, and it
 * tracks a single current task in mCurTask.
 */
public class DropBox extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;

	final class DropboxTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public DropboxTaskInfoGroup(Context context, String currentAsusAccount, String token) {
			super(context, DropBox.this.getCloudType(), currentAsusAccount);
			this.token = token;
		}

		public String getToken() {
			return this.token;
		}
	}

	private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();

	private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();

	private DropBoxIOTask mCurTask;

	private Context mContext;
	/**
	 * This executor has one thread, so copy operations queued through it run strictly one after
	 * another.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	/**
	 * Moves a finished download from cachePath to the task's destination. It first tries a rename
	 * and falls back to a byte copy if the rename fails. The result reaches the task only through
	 * onPostExecute.
	 */
	private void executeCopyTask(final DropBoxIOTask task, final String cachePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private long curProcess = 0L;
			private long lastProcess = 0L;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean isCopySuccess = false;
				long curProcess = 0;
				BufferedInputStream bi = null;
				BufferedOutputStream bo = null;
				long fileSize = 0;

				// The do/while(false) block lets each failure break out with errorCode and
				// errorString set, so the method then returns isCopySuccess as false.
				do {
					// Check the storage space
					long required = task.taskInfo.size >> 10;
					long free = getAvailSpace(task.context, task.taskInfo.dstPath);
					if (required > free) {
						Log.e("DropBox.java", "executeCopyTask insufficient storage");
						errorCode = 3;
						errorString = "insufficient storage";
						break;
					}

					final File srcFile = new File(cachePath);
					File dstFile = new File(task.taskInfo.getDstPath());

					// If the destination exists, this keeps asking for the next candidate name
					// until one is free. The copyfile entry for this source gets the new name,
					// matched by file id when one is set and by full path otherwise.
					if (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
						while (dstFile.exists())
							dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));

						Log.d("DropBox.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

						MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
						if (copyfile != null) {
							for (MsgObj.FileObj fileobj : copyfile) {
								if (fileobj.getFileId() != null && fileobj.getFileId().length() != 0) {
									if (fileobj.getFileId().equals(task.taskInfo.getSrcPath())) {
										if (DBG)
											Log.d("DropBox.java", "executeCopyTask fileId equals");
										fileobj.setFileName(dstFile.getName());
									}
								} else if (fileobj.getFullPath().equals(task.taskInfo.getSrcPath())) {
									if (DBG)
										Log.d("DropBox.java", "executeCopyTask fullPath equals");
									fileobj.setFileName(dstFile.getName());
								}
							}
							task.taskInfo.setCopyfile(copyfile);
						}
					}

					// The destination path and file name are written back before the move, so
					// later progress and status reports carry the name actually used on disk.
					task.taskInfo.setDstPath(dstFile.getAbsolutePath());
					task.taskInfo.setFileName(dstFile.getName());

					// File.renameTo returns false instead of throwing, for example when source and
					// destination are on different filesystems. That case falls through to the
					// stream copy below.
					isCopySuccess = srcFile.renameTo(dstFile);
					if (DBG)
						Log.d("DropBox.java", "executeCopyTask renameSuccess:" + isCopySuccess);
					if (isCopySuccess) {
						return true;
					}

					try {
						bi = new BufferedInputStream(new FileInputStream(srcFile));
						bo = new BufferedOutputStream(new FileOutputStream(dstFile));
						byte [] bufCache = new byte[4096];
						int bufCount = 0;
						fileSize = srcFile.length();
						while ((bufCount = bi.read(bufCache)) != -1) {
							if (isCancelled()) {
								break;
							}
							bo.write(bufCache, 0, bufCount);
							curProcess += bufCount;
							publishProgress(curProcess, fileSize);
						}
						bo.flush();
						isCopySuccess = true;
					} catch (FileNotFoundException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 104;
						errorString = e.getMessage();
						break;
					} catch (IOException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 206;
						errorString = e.getMessage();
						break;
					} catch (Exception e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						break;
					} finally {
						if (bi != null) {
							try {
								bi.close();
							} catch (Exception dummy) {
							}

						}
						if (bo != null) {
							try {
								bo.close();
							} catch (Exception dummy) {
							}
						}
					}
				} while (false);

				return isCopySuccess;
			}

			@Override
			protected void onProgressUpdate(Long... progress) {
				// No progress is recorded or sent while the task is cancelled or paused.
				if (task.isCancel() || task.isPause())
					return;
				curProcess = progress[0];

				if (DBG)
					Log.d("DropBox.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + progress[1]);
				task.taskInfo.progress = curProcess;
				// Progress is sent only when it has advanced by more than 1% of the total or more
				// than 512 KiB since the last report, whichever comes first. For a 10 MiB file the
				// 1% step is about 102 KiB. For a 200 MiB file the 1% step is about 2 MiB, so 512
				// KiB applies.
				if ((curProcess - lastProcess) > (progress[1] * 0.01) || (curProcess - lastProcess) > (1024 * 512)) {
					sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute start ------");
					Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
					Log.d("DropBox.java", "  cachePath = " + cachePath);
					Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute end ------");
				}

				// The reference is cleared before the cancel/pause check, so even a cancelled or
				// paused task does not keep pointing at a finished operation.
				task.copyOperation = null;
				if (task.isCancel() || task.isPause())
					return;

				// On success this reports full size as progress, sets status 5 and moves on to the
				// next task. On failure it records the error and sets status 6.
				if (result.booleanValue()) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}

			// These are set in doInBackground and read in onPostExecute: 3 for insufficient
			// storage, 104 for file not found, 206 for other I/O errors and 999 for anything else.
			private int errorCode;
			private String errorString;
		}.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Returns {key, secret} from either a JSON string or a TokenPair. In the JSON case either
	 * element is null if its field is absent. It returns null for a null token or on any parse
	 * error. As a side effect it overwrites the static APP_KEY and APP_SECRET: from resources for
	 * JSON, and back to the placeholders for a TokenPair. Any other type throws ClassCastException
	 * outside the try block.
	 */
	private String[] createDropBoxTokenPair(Object token) {
		if (token == null) {
			return null;
		} else if (token instanceof String) {
			JSONObject jsonToken = null;
			String key = null;
			String secret = null;
			try {
				jsonToken = new JSONObject((String) token);
				if (jsonToken.has("ASUS_DROPBOX_TOKEN_KEY")) {
					key = (String) jsonToken.get("ASUS_DROPBOX_TOKEN_KEY");
				}

				if (jsonToken.has("ASUS_DROPBOX_TOKEN_SECRET")) {
					secret = (String) jsonToken.get("ASUS_DROPBOX_TOKEN_SECRET");
				}

				if (DBG)
					Log.d("DropBox.java", "key present: " + (key != null) + "; secret present: " + (secret != null));

				APP_KEY = mContext.getString(R.string.dropbox_app_key);
				APP_SECRET = mContext.getString(R.string.dropbox_app_secret);

				return new String[] { key, secret };

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("DropBox.java", "JSONException key null");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DropBox.java", "Exception key null");
				return null;
			}
		} else {
			TokenPair tokenPair = (TokenPair) token;
			APP_KEY = "YOUR_DROPBOX_APP_KEY";
			APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
			return new String[] { tokenPair.key, tokenPair.secret };
		}
	}

	/**
	 * This runs on the main thread, and it resumes the current task only if that task is idle. The
	 * retry counter is reset so the resumed task gets a full set of attempts.
	 */
	@Override
	void onNetworkConnection() {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				if (mCurTask == null || mCurTask.isCancel() || mCurTask.isPause() || mCurTask.isRunning()) {
					return;
				}

				mCurTask.taskInfo.setTryCounter(0);
				executeTask(mCurTask, false);
			}
		});
	}


	/**
	 * Drops every group whose account is no longer among the signed-in Dropbox accounts. If there
	 * are no such accounts at all, it drops every group. Cancelling a download (task type 0) also
	 * deletes its temporary file. Any exception is logged and swallowed.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		try {
			TokenUtils token = TokenUtils.getInstance(context);
			String[] accountNames = token.getAccountNamesByType("com.dropbox.android.account");

			int size_one = mTaskInfoGroupsList.size();
			int size_two = mOnlyWifiGroupsList.size();
			boolean isRemove = false;

			if (accountNames != null && accountNames.length != 0) {
				if (size_one > 0) {
					for (int i = 0; i < size_one; i++) {
						DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
						String curAccountName = curGroup.getAccountName();
						isRemove = isContainsAccountName(accountNames, curAccountName);
						if (isRemove) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + curAccountName);
							continue;
						} else {
							Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + curAccountName);
						}

						if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(curAccountName)) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
								if (DBG)
									Log.d("DropBox.java", "isSuccess:" + isSuccess);
							}
						}
						sendOnTaskStateChanged(curGroup.currentTask(), 2);
						removeGroup(curGroup);
					}
				}

				if (size_two > 0) {
					for (int i = 0; i < size_two; i++) {
						DropboxTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
						String curAccountName = curGroup.getAccountName();
						isRemove = isContainsAccountName(accountNames, curAccountName);
						if (isRemove) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + curAccountName);
							continue;
						} else {
							Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + curAccountName);
						}

						if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(curAccountName)) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
								if (DBG)
									Log.d("DropBox.java", "isSuccess:" + isSuccess);
							}
						}
						sendOnTaskStateChanged(curGroup.currentTask(), 2);
						removeGroup(curGroup);
					}
				}
			} else {
				if (size_one > 0 || size_two > 0) {

					if (mCurTask != null) {
						mCurTask.cancel();
						if (mCurTask.taskInfo.getTaskType() == 0) {
							boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
							if (DBG)
								Log.d("DropBox.java", "isSuccess:" + isSuccess);
						}
					}

					if (size_one > 0) {
						for (int i = 0; i < size_one; i++) {
							DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup(curGroup);
						}
					}

					if (size_two > 0) {
						for (int i = 0; i < size_two; i++) {
							DropboxTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup(curGroup);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("DropBox.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
		}

	}

	/**
	 * Uses an exact, case-sensitive match. accountNames must not be null.
	 */
	private boolean isContainsAccountName(String[] accountNames, String curAccountName) {
		for (int j = 0; j < accountNames.length; j++) {
			if (curAccountName.equals(accountNames[j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes groups whose files were on a removed SD card. Downloads (type 0) are checked by
	 * destination path and other tasks by source path. If the current task was among them, the
	 * first remaining group becomes current, and the main queue is preferred over the Wi-Fi-only
	 * queue.
	 */
	@Override
	void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList) {
		boolean isStartNewTask = false;
		if (DBG) {
			Log.d("DropBox.java", "----- [onSdcardRemoved] start ------");
			Log.d("DropBox.java", "mRemovedSdcardList.size:" + removedSdcardList.size());
			if (mCurTask != null) {
				Log.d("DropBox.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d("DropBox.java", "  mCurTask = null");
			}
		}

		if (mTaskInfoGroupsList.size() > 0) {
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0)
					destPath = curGroup.currentTask().dstPath;
				else
					destPath = curGroup.currentTask().srcPath;

				if (isRemoveGroup(removedSdcardList, destPath)) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
				} else {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
					continue;
				}

				if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
					mCurTask.cancel();
					if (mCurTask.taskInfo.getTaskType() == 0) {
						boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
						if (DBG)
							Log.d("DropBox.java", "isSuccess:" + isSuccess);
					}
					isStartNewTask = true;
				}
				sendOnTaskStateChanged(curGroup.currentTask(), 2);
				removeGroup(curGroup);
			}
		}

		if (mOnlyWifiGroupsList.size() > 0) {
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				DropboxTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0)
					destPath = curGroup.currentTask().dstPath;
				else
					destPath = curGroup.currentTask().srcPath;

				if (isRemoveGroup(removedSdcardList, destPath)) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
				} else {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
					continue;
				}

				if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
					mCurTask.cancel();
					if (mCurTask.taskInfo.getTaskType() == 0) {
						boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
						if (DBG)
							Log.d("DropBox.java", "isSuccess:" + isSuccess);
					}
					isStartNewTask = true;
				}
				sendOnTaskStateChanged(curGroup.currentTask(), 2);
				removeGroup(curGroup);
			}
		}

		if (DBG) {
			Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
		}
		if (mTaskInfoGroupsList.size() > 0) {
			if (isStartNewTask) {
				DropboxTaskInfoGroup topGroup = mTaskInfoGroupsList.get(0);

				mCurTask = new DropBoxIOTask(topGroup.getContext(), (DropBoxTaskInfo) topGroup.currentTask());
				if (DBG)
					Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG)
					Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
				// A new current task that is paused is set but not started.
				if (!mCurTask.isPause())
					executeTask(mCurTask, false);
			} else {
				if (DBG)
					Log.d("DropBox.java", "don't need to start new task!");
			}
		} else {
			if (mOnlyWifiGroupsList.size() > 0) {
				if (isStartNewTask) {
					DropboxTaskInfoGroup topGroup = mOnlyWifiGroupsList.get(0);

					mCurTask = new DropBoxIOTask(topGroup.getContext(), (DropBoxTaskInfo) topGroup.currentTask());
					if (DBG)
						Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
					if (DBG)
						Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
					if (!mCurTask.isPause())
						executeTask(mCurTask, false);
				} else {
					if (DBG)
						Log.d("DropBox.java", "don't need to start new task!");
				}
			} else {
				// mCurTask is cleared only when both queues are empty. Otherwise the existing
				// current task is left as it is.
				mCurTask = null;
			}
		}

		if (DBG)
			Log.d("DropBox.java", "----- [onSdcardRemoved] end ------");
	}

}
