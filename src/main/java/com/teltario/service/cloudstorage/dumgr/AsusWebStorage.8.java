package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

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

public class AsusWebStorage extends CloudBase {
	
	private static final boolean DBG = MgrLog.DBG;
	
	
	
	private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();

	private AsusWebStorageIOTask mCurTask;
	
	
	
	/**
	 * Single-thread executor, so queued database work runs in submission order.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	
	
	/**
	 * A task group that also carries the token it was created with.
	 */
	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		
		public AsusWebStorageTaskInfoGroup(Context context,	String uuid, String token) {
			super(context, AsusWebStorage.this.getCloudType(), uuid);
			this.token = token;
		}
		
		public String getToken() {
			return token;
		}
	}
	
	private void executeMoveTask(
			final AsusWebStorageIOTask task,
			final File oriFile,
			File dstFile) {
		new AsyncTask<File, Void, Boolean>() {
			// Written in doInBackground and read in onPostExecute. They are only meaningful when
			// the result is false.
			int errorCode;
			String errorString;
			File destFile;
			
			@Override
			protected Boolean doInBackground(File... params) {
				destFile = params[0];
				// If the target exists, keep asking for the next available name until one is free.
				// The matching copyfile entry is renamed too, so the listing agrees with the name
				// actually written.
				if (destFile.exists()) {
					destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					while (destFile.exists()) {
						destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					}
					Log.d("AsusWebStorage.java","executeMoveTask destFile.getName():"+destFile.getName());
					MsgObj.FileObj[] fileList = task.taskInfo.getCopyfile();
					if(fileList != null){
						for (MsgObj.FileObj file : fileList) {
							if (file.getFileId().equals(task.taskInfo.getFileId())) {
								if(DBG) Log.d("AsusWebStorage.java","executeMoveTask equals");
								file.setFileName(destFile.getName());
							}
						}
						task.taskInfo.setCopyfile(fileList);
					}
					
				}
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
				// try to rename it.
				boolean renameSuccess = oriFile.renameTo(destFile);
				if(DBG) Log.d("AsusWebStorage.java","executeMoveTask renameSuccess:"+renameSuccess);
				if (renameSuccess) {
					return true;
				} 
				if (copyFile(oriFile, destFile)) {
					return true;
				}
				errorCode = 206;
				errorString = "copy error!";
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) {
				    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute start ------");
				    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
				    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
				    Log.d("AsusWebStorage.java", "  oriFilePath = " + oriFile.getAbsolutePath());
				    if (destFile != null) Log.d("AsusWebStorage.java", "  dstFilePath = " + destFile.getAbsolutePath());
				    Log.d("AsusWebStorage.java", "  task.isCancel():" + task.isCancel()+" task.isPause():"+task.isPause());
				    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute end ------");
				}
				// A cancelled or paused task discards the result, with no status change and no
				// chaining to the next task.
				if(task.isCancel() || task.isPause()) return;
				if(DBG) Log.d("AsusWebStorage.java", " result:"+result);
				if (result) {
					// The cache entry is saved before setFileName below, so it receives the file
					// name held before any collision rename.
					DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
																  task.taskInfo.getTaskId(),
																  task.taskInfo.getFileId(),
																  task.taskInfo.getSize(),
																  task.taskInfo.getLastModifidTime(),
																  task.taskInfo.getStorageType(),
																  task.taskInfo.getFileName());
					task.taskInfo.setFileName(destFile.getName());
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		}.executeOnExecutor(mIOTaskExecutor, new File[] {dstFile});
	}
	
	private void executeCopyTask(
			final AsusWebStorageIOTask task,
			final String oriFilePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			long curProcess = 0;
			long lastProcess = 0; 
			int errorCode;
			String errorString;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Converts the byte size to 1024-byte units before comparing it with
				// getAvailSpace, and the remainder is dropped. For example, 3,000,000 >> 10 =
				// 2929. The check only holds if getAvailSpace reports in the same units.
				long lSize = task.taskInfo.size >> 10;
				long freeSpace = getAvailSpace(task.context, task.taskInfo.dstPath);
				if (lSize > freeSpace) {
					Log.e("AsusWebStorage.java", "executeCopyTask insufficient storage");
					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}

				File srcFile = new File(oriFilePath);
				File dstFile = new File(task.taskInfo.getDstPath());
				if (dstFile.exists()) {
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					while (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}
					Log.d("AsusWebStorage.java","executeMoveTask dstFile.getName():"+dstFile.getName());
					MsgObj.FileObj[] fileList = task.taskInfo.getCopyfile();
					if(fileList != null){
						for (MsgObj.FileObj file : fileList) {
							if (file.getFileId().equals(task.taskInfo.getFileId())) {
								if(DBG) Log.d("AsusWebStorage.java","executeMoveTask equals");
								file.setFileName(dstFile.getName());
							}
						}
						task.taskInfo.setCopyfile(fileList);
					}
				}
				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				// Unlike the move path, the copy path updates the file name in the background,
				// before the transfer runs.
				task.taskInfo.setFileName(dstFile.getName());
				boolean renameSuccess = srcFile.renameTo(dstFile);
				if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask renameSuccess:"+ renameSuccess);
				if (renameSuccess) {
					return true;
				}
				BufferedInputStream srcStream = null;
				BufferedOutputStream dstStream = null;
				try {
					srcStream = new BufferedInputStream(new FileInputStream(srcFile));
					dstStream = new BufferedOutputStream(new FileOutputStream(dstFile));
					byte[] buffer = new byte[4096];
					long totalToCopy = srcFile.length();
					long curProgress = 0;
					int len = 0; 
					while (true) {
						len = srcStream.read(buffer);
						if (len == -1 || this.isCancelled()) {
							break;
						}
						dstStream.write(buffer, 0, len);
						curProgress += len;
						publishProgress(curProgress, totalToCopy);
					}
					dstStream.flush();
					return true;
				} catch (FileNotFoundException exception) {
					Log.e("AsusWebStorage.java",exception.toString());
					errorCode = 104;
					errorString = exception.getMessage();
				} catch (IOException exception) {
					Log.e("AsusWebStorage.java",exception.toString());
					errorCode = 206;
					errorString = exception.getMessage();
				} catch (Exception exception) {
					Log.e("AsusWebStorage.java",exception.toString());
					errorCode = 999;
					errorString = exception.getMessage();
				} finally {
					if (srcStream != null) {
						try {
						srcStream.close();
						} catch (Exception e) {}
					}
					if (dstStream != null) {
						try {
						dstStream.close();
						} catch (Exception e) {}
					}
				}
				return false;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				if(task.isCancel() || task.isPause()) return;
				curProcess = values[0];
				if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask curProcess:"+curProcess+" values[1]:"+values[1]);
				// The raw progress is stored on every chunk, even when no report is sent.
				task.taskInfo.progress = curProcess;
				// Progress is reported only when it has advanced more than 1% of the total or more
				// than 512 KiB, whichever comes first. For a 10 MiB file, 1% is 104,857.6 bytes,
				// so a report goes out about every 26 chunks of 4096 bytes. For a 100 MiB file the
				// 512 KiB limit governs, so a report goes out every 129 chunks.
				if((curProcess - lastProcess > values[1] * 0.01) || (curProcess - lastProcess > 512 * 1024)) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) {
				    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute start ------");
				    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
				    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
				    Log.d("AsusWebStorage.java", "  cachePath = " + oriFilePath);
				    Log.d("AsusWebStorage.java", "  dstFilePath = " + task.taskInfo.getDstPath());
				    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute end ------");
				}
				// Cleared before the cancel/pause check, so the finished operation is dropped in
				// every case.
				task.copyOperation = null;
				if(task.isCancel() || task.isPause()) return;
				if (result) {
					// Forces a final full-size report, because the throttling in onProgressUpdate
					// can skip the last chunks.
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		}.executeOnExecutor(mIOTaskExecutor);
	}
	
	
	/**
	 * Removes the group from its in-memory list at once, while the database removal is queued
	 * behind earlier work on mAddTaskExecutor. Groups with net type 1 live in mOnlyWifiGroupsList.
	 */
	private void removeGroup(final AsusWebStorageTaskInfoGroup group) {
		if(DBG) {
		    Log.d("AsusWebStorage.java", "----- [removeGroup] start ------");
		    Log.d("AsusWebStorage.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
		    Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid()+", group.getNetType():"+group.getNetType());
		}
		if(group.getNetType() == 1){
			mOnlyWifiGroupsList.remove(group);
		}else{
			mTaskInfoGroupsList.remove(group);
		}
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if(DBG) {
		    Log.d("AsusWebStorage.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
		    Log.d("AsusWebStorage.java", "----- [removeGroup] end ------");
		}
	}
	
	//remove group from list
	//remove group and group.getTaskInfoList from DB
	//update current task
	//remove current task
	//start new current task
	private void removeGroupAndStartNewOne(final AsusWebStorageTaskInfoGroup group) {
		if(DBG) {
		    Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] start ------");
		    Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid());
		    Log.d("AsusWebStorage.java", "  group.getNetType() = " + group.getNetType());
		    Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
		}
		if(group.getNetType() == 1){
			mOnlyWifiGroupsList.remove(group);
		}else{
			mTaskInfoGroupsList.remove(group);
		}
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if(DBG) Log.d("AsusWebStorage.java","group.currentTask().isError():"+group.currentTask().isError());
		// The running task is cancelled only when it belongs to the removed group and that group's
		// current task is in error.
		if(mCurTask != null && 
		   mCurTask.getGroup().getUuid().equals(group.getUuid()) && 
		   group.currentTask().isError()){
			if(DBG) Log.d("AsusWebStorage.java","removeGroupAndStartNewOne cancel mCurtask");
			mCurTask.cancel();
		}
		if(DBG) Log.d("AsusWebStorage.java","mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
		if(group.getNetType() == 1){
			if(mOnlyWifiGroupsList.size() > 0){
				AsusWebStorageTaskInfoGroup newTestGroup = (AsusWebStorageTaskInfoGroup) mOnlyWifiGroupsList.get(0);
				// Wraps the head group's current task in a fresh IOTask.
				mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
				if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
				// A paused task still becomes mCurTask but is not started.
				if (!mCurTask.isPause()) executeTask(mCurTask, true);
			}else{
				if(mTaskInfoGroupsList.size() > 0){
					AsusWebStorageTaskInfoGroup newTestGroup = (AsusWebStorageTaskInfoGroup) mTaskInfoGroupsList.get(0);
					mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
					if(DBG) Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
					if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
					if (!mCurTask.isPause()) executeTask(mCurTask, true);
				}else{
					mCurTask = null;
				}
			}
		} else {
			if(mTaskInfoGroupsList.size() > 0){
				AsusWebStorageTaskInfoGroup newTestGroup = (AsusWebStorageTaskInfoGroup) mTaskInfoGroupsList.get(0);
				mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
				if(DBG) Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) executeTask(mCurTask, true);
			}else{
				if(mOnlyWifiGroupsList.size() > 0){
					AsusWebStorageTaskInfoGroup newTestGroup = (AsusWebStorageTaskInfoGroup) mOnlyWifiGroupsList.get(0);
					mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
					if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
					if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
					if (!mCurTask.isPause()) executeTask(mCurTask, true);
				}else{
					mCurTask = null;
				}
			}
		}
		if(DBG) Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
	}//removeGroupAndStartNewOne


}
