package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Keeps Dropbox transfer groups in two queues, mTaskInfoGroupsList and mOnlyWifiGroupsList, with
 * at most one transfer held in mCurTask. cancel, pause and resume look up a taskId in the main
 * list first and search the Wi-Fi-only list only when the main list has no match.
 */
public class DropBox extends CloudBase{	
	private static final boolean DBG = MgrLog.DBG;
	
    private DBProvider mDBProvider;
    
    private DropBoxIOTask mCurTask;
	
	private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	
	@Override
	void cancel(String taskId) {
		if(DBG){
			Log.d("DropBox.java","----- [cancel] start ------");
		
			Log.d("DropBox.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("DropBox.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("DropBox.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}
			else
				Log.d("DropBox.java","  mCurTask = null");
		}
		boolean bFound = false;
		if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
			int childIndex = 0;
			for(int groupIndex =0; groupIndex<mTaskInfoGroupsList.size(); groupIndex++){
						TaskInfoGroup curGroup = mTaskInfoGroupsList.get(groupIndex);
						for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
							if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());
							if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
								if(DBG)Log.d("DropBox.java","cancel notify cancel action");
								// State 2 is sent while the task is still in its group, before
								// either removal call below takes the group away.
								sendOnTaskStateChanged(curGroup.getChildAt(childIndex), 2);
								bFound  =true;
								break;
							}
						}
						if (bFound == true) {
								if(DBG)Log.d("DropBox.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
			
								// means it is the download task which is running
								if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
			
									if(DBG)Log.d("DropBox.java","cancel removeGroupAndStartNewOne");
									if (mCurTask != null) {
										// The running transfer is cancelled before its temp file
										// is deleted. Only task type 0 has its temp path removed,
										// and a failed delete is only logged, so the file can stay
										// on disk.
										mCurTask.cancel();
										if (mCurTask.taskInfo.getTaskType() == 0) {
											boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
											if(DBG)Log.d("DropBox.java","isSuccess:"+isSuccess);
										}
									}
									removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);
								} else {
									// means cancel upload task or download task in waiting queue
									if(DBG)Log.d("DropBox.java","cancel removeGroup");
									removeGroup((DropboxTaskInfoGroup) curGroup);
								}
								// Only the first group holding the id is acted on; later groups
								// are not searched.
								break;
							}
							else {
								if(DBG)Log.d("DropBox.java","  bFound == false");
							}				
			}
		
		}
		// Runs only when the main list had no match. A null or empty taskId skips both searches
		// and does nothing.
		if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
			int childIndex = 0;
			for(int groupIndex =0; groupIndex<mOnlyWifiGroupsList.size(); groupIndex++){
						TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(groupIndex);
						for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
							if(DBG)Log.d("DropBox.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());
							if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
								if(DBG)Log.d("DropBox.java","cancel notify cancel action");
								sendOnTaskStateChanged(curGroup.getChildAt(childIndex), 2);
								bFound  =true;
								break;
							}
						}
						if (bFound == true) {
								if(DBG)Log.d("DropBox.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
			
								// means it is the download task which is running
								if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
			
									if(DBG)Log.d("DropBox.java","cancel removeGroupAndStartNewOne");
									if (mCurTask != null) {
										mCurTask.cancel();
										if (mCurTask.taskInfo.getTaskType() == 0) {
											boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
											if(DBG)Log.d("DropBox.java","isSuccess:"+isSuccess);
										}
									}
									removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);
								} else {
									// means cancel upload task or download task in waiting queue
									if(DBG)Log.d("DropBox.java","cancel removeGroup");
									removeGroup((DropboxTaskInfoGroup) curGroup);
								}
								break;
							}
							else {
								if(DBG)Log.d("DropBox.java","  bFound == false");
							}				
			}
		}
		
		if(DBG){
			Log.d("DropBox.java","----- [cancel] end ------");
		}
	}

	@Override
	void pause(String taskId) {
		if(DBG){
			Log.d("DropBox.java","----- [pause] start ------");
			Log.d("DropBox.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("DropBox.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("DropBox.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}
			else
				Log.d("DropBox.java","  mCurTask = null");
		}
		
		boolean bFound = false;
		// Acts on the running transfer only when the ids match and it is not already paused. A
		// repeat pause of the current task falls through to the queue search below.
		if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()){
			if(DBG)Log.d("DropBox.java"," @@ found @@ ");
			mCurTask.pause();
			
			if (mCurTask.isDownLoadTask()) {

				// For downloads, an uncached clone replaces the paused info at the group's
				// progress index, and mCurTask is rebuilt around the clone. A later resume then
				// runs a new DropBoxIOTask over the same group slot instead of reusing the paused
				// one.
				DropBoxTaskInfo cloneTask = (DropBoxTaskInfo)mCurTask.taskInfo.clone();
				cloneTask.cached = false;
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), cloneTask);

				mCurTask = new DropBoxIOTask(mCurTask.context, cloneTask);
			}

		} else {
			if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mTaskInfoGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mTaskInfoGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  =true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						// The status is set on the group's current task, which need not be the
						// child whose id matched. The DropBoxIOTask is built only to call
						// setStatus and is never executed.
						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(3, false);

						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
			
			if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mOnlyWifiGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  =true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(3, false);

						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
		}
		if(DBG)Log.d("DropBox.java","----- [pause] end ------");
	}

	@Override
	void resume(String taskId) {
		if(DBG){
			Log.d("DropBox.java","----- [resume] start ------");

			Log.d("DropBox.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("DropBox.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("DropBox.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d("DropBox.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
				Log.d("DropBox.java","  mCurTask offset = " + mCurTask.taskInfo.getOffset());
			}
			else
				Log.d("DropBox.java","  mCurTask = null");
		}

		boolean bFound = false;
		// Resuming the running transfer requires that it was neither cancelled nor still running;
		// it is then handed back to executeTask.
		if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
			if(DBG)Log.d("DropBox.java","resume 1111111");
			mCurTask.resume();
			executeTask(mCurTask, true);
		} else {

			if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mTaskInfoGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mTaskInfoGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  =true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						// Queued groups are only marked with status 4 here and are not started.
						ioTask.setStatus(4, false);
					
						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
			
			if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mOnlyWifiGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  = true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(4, false);

						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
		}

		if(DBG)Log.d("DropBox.java","----- [resume] end ------");
	}
	
	/**
	 * Writes task.taskInfo.status, not newStatus, so the caller must set the status on taskInfo
	 * first; newStatus appears only in the failure log.
	 */
	private void updateTaskStatus(DropBoxIOTask task, int newStatus){
		
		if(mDBProvider != null){
			String[] selectionArgs = { task.taskInfo.getTaskId() };
			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);
			
			if(DBG)Log.d("DropBox.java","updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
			// Progress, offset and uploadId are saved only for statuses 6 and 3, so those rows
			// keep the position to continue from. Other statuses leave those columns as they were.
			if(task.taskInfo.status == 6 || task.taskInfo.status == 3){

				if(DBG)Log.d("DropBox.java","updateTaskStatus progress:"+task.taskInfo.progress+" offset:"+task.taskInfo.offset);
				values.put("task_progress", task.taskInfo.progress);
				values.put("task_offset", task.taskInfo.offset);
				values.put("task_uploadid", task.taskInfo.uploadId);
			}

			
			// Zero rows updated means no row has this task_id; this is only logged and nothing is
			// inserted.
			if(mDBProvider.update("dropbox_resume_table", values, "(task_id = ?)", selectionArgs) == 0){
				Log.e("DropBox.java",  "updateTaskStatus failed, filename = "+task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
	}
	
	/**
	 * Insert-or-update keyed on group_uuid: it looks for an existing row first, then inserts when
	 * none is found and updates otherwise.
	 */
	private void writeGroupToDB(DropboxTaskInfoGroup group)
	{
		if(DBG)Log.d("DropBox.java","---- writeGroupToDB() start ---- group.getUuid():"+ group.getUuid()+" mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { group.getUuid() };
			Cursor cursor = mDBProvider.query("dropbox_task_group_table", 
					ConstantValue.COLS_DROPBOX_TASK_GROUP, 
					"(group_uuid = ?)", 
					selectionArgs, null, null, null);
			
			boolean hasExit = false;

			if(cursor != null)
			{
				// True if at least one row has this uuid; the cursor is closed right after the
				// check.
				hasExit = cursor.moveToNext();

				if(cursor != null)
					cursor.close();
			}
			
			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			// Stores the size from getTotalFileSize(false), the same call the log below prints.
			values.put("group_file_size", group.getTotalFileSize(false));
			values.put("group_app_name", group.getAppName());
			values.put("group_app_type", group.getAppType());
			values.put("group_net_type", group.getNetType());
			values.put("group_account_name", group.getAccountName());
			
			if(DBG)Log.d("DropBox.java","  group.getId()    ="+group.getUuid() + " hasExit:" +hasExit);
			if(DBG)Log.d("DropBox.java","  group.getTotalFileSize(false) ="+group.getTotalFileSize(false));
			if(DBG)Log.d("DropBox.java","  group.getAppName() ="+group.getAppName());
			if(DBG)Log.d("DropBox.java","  group.getAppType() ="+group.getAppType());
			if(DBG)Log.d("DropBox.java","  group.getNetType() ="+group.getNetType());
			if(!hasExit) {
				Log.d("DropBox.java","dddddd");
				if (mDBProvider.insert("dropbox_task_group_table", values) < 0) {
					Log.e("DropBox.java", "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				Log.d("DropBox.java","ffffff");
				if (mDBProvider.update("dropbox_task_group_table", values, "(group_uuid = ?)", selectionArgs) == 0) {
					Log.e("DropBox.java", "writeGroupToDB, update db fail");
					return;
				}
			}
			
		}
		
		if(DBG)Log.d("DropBox.java","---- writeGroupToDB() end ----");
	}

	/**
	 * Inserts one dropbox_resume_table row per child without checking for an existing row, so
	 * calling this twice for one group duplicates its rows. The first failed insert returns and
	 * leaves earlier rows in place and later ones unwritten.
	 */
	private void writeTaskToDB(DropboxTaskInfoGroup group)
	{
		DropBoxTaskInfo task = null;
		if(mDBProvider != null){
			
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			// Without a writable database nothing is written and no error is logged.
			if (db == null) {
				return;
			}
			
			for (int i = 0; i < group.getCount(); i++) {
				
				task = (DropBoxTaskInfo)group.getChildAt(i);
				
				ContentValues values = new ContentValues();
				values.put("task_id", task.taskId);
				values.put("task_state", task.status);
				values.put("task_type", task.taskType);
				values.put("directory", task.isDirectory ? 1 : 0);
				values.put("file_scr_path", task.srcPath);
				values.put("file_tmp_path", task.tmpPath);
				values.put("file_parent_path", task.parentPath);
				values.put("file_size", task.size);
				values.put("file_name", task.fileName);
				values.put("file_id", task.fileId);
				values.put("task_group_uuid", task.getGroup().getUuid());
				values.put("task_msg_id", task.msgId);
				values.put("task_progress", task.progress);
				values.put("task_uploadid", task.uploadId);
				values.put("task_offset", task.offset);
				values.put("file_dst_path", task.dstPath);
				
				if (mDBProvider.insert(db, "dropbox_resume_table", values) < 0) {
					Log.e("DropBox.java", "insert db fail");
					return;
				}
			}
		}
	}
	
	/**
	 * Deletes by the table's _id row number, whereas removeGroupFomeDbByUUID matches group_uuid.
	 */
	private void removeGroupFomeDbByID(int id)
	{
		if(DBG)Log.d("DropBox.java","removeGroupFomeDbByID for " + id + " mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { Integer.toString(id) };
			
			int lines = mDBProvider.delete("dropbox_task_group_table",
					"(_id = ?)",
					selectionArgs);
			
			if(DBG)Log.d("DropBox.java","removeGroupFomeDbByID lines = " + lines);
		}
	}
	
	private void removeGroupFomeDbByUUID(String uuid)
	{
    	if(DBG)Log.d("DropBox.java","removeGroupFomeDbByUUID for " + uuid + " mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { uuid };
			
			int lines = mDBProvider.delete("dropbox_task_group_table",
					"(group_uuid = ?)",
					selectionArgs);
        	
			if(DBG)Log.d("DropBox.java","removeGroupFomeDbByUUID lines = " + lines);
		}
	}
	
	/**
	 * Clears every task row of a group from dropbox_resume_table. Group rows live in
	 * dropbox_task_group_table and are removed separately.
	 */
	private void removeTaskByGroupUUId(String uuid)
	{
		if(DBG)Log.d("DropBox.java","removeTaskByGroupId for " + uuid + " mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { uuid };
			
			int lines = mDBProvider.delete("dropbox_resume_table",
					"(task_group_uuid = ?)",
					selectionArgs);
			if(DBG)Log.d("DropBox.java","removeTaskByGroupId lines = " + lines);
		}
	}
	
	/**
	 * Adds the token saved in group_token. Being an inner class, it takes its cloud type from the
	 * enclosing DropBox, so it can only be built through a DropBox instance.
	 */
	final class DropboxTaskInfoGroup extends TaskInfoGroup{
		private String token = null;

		public DropboxTaskInfoGroup(Context context, String op, String token) {
			super(context, DropBox.this.getCloudType(), op);
			this.token = token;
		}
		
		public String getToken() {
			return token;
		}

	}
}
