package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

public class AsusWebStorage extends CloudBase{
	private static final boolean DBG = MgrLog.DBG;
	private AsusWebStorageIOTask mCurTask;
	private DBProvider mDBProvider;
	
	/**
	 * A single thread runs the queued destination-path writes one at a time, in the order they
	 * were submitted, and keeps them off the caller's thread.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	
	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public AsusWebStorageTaskInfoGroup(Context context, String accountId, String token) {
			super(context,AsusWebStorage.this.getCloudType(),accountId);
			this.token = token;
		}
		
		public String getToken(){
			return token;
		}
	}
	
	/**
	 * Starts the next task of the same group with toasts enabled. When the group has no more
	 * tasks, it removes the group and lets the next group start.
	 */
	private void startNewTask(AsusWebStorageIOTask task) {
		if (task.getGroup().hasNext()) {
			TaskInfo nextTask = task.taskInfo.getGroup().nextTask();
			mCurTask = new AsusWebStorageIOTask(task.context, (AsusWebStorageTaskInfo)nextTask);
			executeTask(mCurTask, true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
	/**
	 * Only tasks after the current progress index are checked. This works because expansion lists
	 * each folder before its contents. A child whose parent path equals this task's source path
	 * gets the new fileId as its destination.
	 */
	private void updateDirectory(AsusWebStorageIOTask task, final String fileId) {
		 if (DBG) Log.d("AsusWebStorage.java","updateDirectory task.taskInfo.getSrcPath() ="+task.taskInfo.getSrcPath());
		 if (DBG) Log.d("AsusWebStorage.java", "updateDirectory fileId ="+fileId);
		 int index = task.taskInfo.getGroup().getProgressIndex();
		 for (int i=index+1; i < task.getGroup().getCount(); i++) {
			final AsusWebStorageTaskInfo item = (AsusWebStorageTaskInfo)task.getGroup().getChildAt(i);
			
			if(DBG) Log.d("AsusWebStorage.java","updateDirectory item.getParentPath() ="+item.getParentPath());
			
			if(item.getParentPath().equals(task.taskInfo.getSrcPath())){
				// The in-memory task is updated right away. The database write follows later on
				// the executor.
				item.setDstPath(fileId);
				mAddTaskExecutor.execute(new Runnable(){
					@Override
					public void run() {
						updateTaskDstPath(item,fileId);
					}
					
				});
			}
		}
	}
	
	/**
	 * Does nothing when there is no provider. If no row matches the task id, this only logs the
	 * failure and does not throw.
	 */
	private void updateTaskDstPath(AsusWebStorageTaskInfo taskItem,String dstPath){
		if(mDBProvider != null){
			String selection = "(task_id = ?)";
			String[] whereArgs = new String[]{taskItem.getTaskId()};
			
			ContentValues values = new ContentValues();
			values.put("task_file_dst_path", dstPath);
			
			int affectedRow = mDBProvider.update("asuswebstorage_task_table",
					values, 
					selection, 
					whereArgs);
			if(affectedRow == 0){
				Log.e("AsusWebStorage.java", "updateTaskDstPath failed, filename = " 
						+ taskItem.fileName + " dstPath = " + dstPath);
			}
		}
	}
	

	/**
	 * Any exception is swallowed. Task types other than 0 and 1 do nothing. A wifi-only task with
	 * no wifi is not started; it only shows a toast when hasToast is set.
	 */
	private void executeTask(AsusWebStorageIOTask task, boolean hasToast) {

		if(DBG) {
			Log.d("AsusWebStorage.java", "----- [executeTask] start ------");
			Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
			Log.d("AsusWebStorage.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
			Log.d("AsusWebStorage.java", "  translationId = " + task.taskInfo.getTranslationId());
			Log.d("AsusWebStorage.java", "  TaskType = " + task.taskInfo.getTaskType());
			Log.d("AsusWebStorage.java", "  netType = " + task.getGroup().getNetType());
			Log.d("AsusWebStorage.java", "----- [executeTask] end ------");
		}

		try{
			Log.d("AsusWebStorage.java","executeTask fileName = "+task.taskInfo.getFileName());
			// task type 1 = upload, 0 = download; net type 1 = wifi only
			if (task.taskInfo.getTaskType() == 1) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeUploadTask(task);
					}else{
						if(hasToast){
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {
					executeUploadTask(task);
				}
			} else if (task.taskInfo.getTaskType() == 0) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeDownLoadTask(task);
					}else{
						if(hasToast){
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {
					executeDownLoadTask(task);
				}
			}
			
		} catch(Exception e){}
	}


	/**
	 * Lists each distinct parent folder once, then keeps only the listed entries whose id and kind
	 * match a requested file. Returns null if the sync folder lookup fails or a listing reports a
	 * non-zero status. An exception during a listing is only logged, and the loop moves on to the
	 * next parent.
	 */
	public ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] files,
			AsusWebStorageTaskInfoGroup taskInfoGroup) throws IOException {
		ArrayList<AsusWebStorageTaskInfo> taskList = new ArrayList<AsusWebStorageTaskInfo>();
		List<FsInfo> fsInfoSet = new LinkedList<FsInfo>();

		if(DBG) Log.d("AsusWebStorage.java","tester expandFiles apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId +" apiCfg.currentFolderId:"+ apiCfg.currentFolderId);
		
		ArrayList<String> parentIdList = new ArrayList<String>();  
		for(MsgObj.FileObj item: files){
			if(item.getParentId()==null){
				// All entries with a null parent share one sentinel key, so the sync folder is
				// looked up at most once.
				if(!parentIdList.contains("parentIdIsNull")){
					parentIdList.add("parentIdIsNull");
				}
			}else{
				String parentId = item.getParentId();
				if(!parentIdList.contains(parentId)){
					parentIdList.add(parentId);
				}
			}
		}
		int idSize = parentIdList.size();
		Log.d("AsusWebStorage.java","expandFiles parentIdList.size: "+ parentIdList.size());
		int errorCode = 0;
		for(int idIndex = 0; idIndex<idSize; idIndex++ ){
			if(parentIdList.get(idIndex).equals("parentIdIsNull") && 
					( apiCfg.mySyncFolderId == null||apiCfg.mySyncFolderId.trim().length() == 0) ){
				GetMySyncFolderHelper gmsHelper = new GetMySyncFolderHelper();

				try {
					GetMySyncFolderResponse gmsRsp = (GetMySyncFolderResponse) gmsHelper.process(apiCfg);
					if(gmsRsp.getStatus()!=0){
						errorCode = awsErrorConvert(gmsRsp.getStatus());
						Log.e("AsusWebStorage.java","tester call getFolderList function and the response error code: "+ errorCode);
						return null;
					}else{
						// This mutates the caller's apiCfg. The later browse call reads
						// currentFolderId.
						apiCfg.currentFolderId = gmsRsp.getId();
						if(DBG) Log.d("AsusWebStorage.java","tester GetMySyncFolderHelper apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId +" apiCfg.currentFolderId:"+ apiCfg.currentFolderId);
					}
				} catch (APIException e) {
					Log.e("AsusWebStorage.java", "APIException error code: " + awsErrorConvert(e.status));
					return null;
				} catch (Exception e) {
					Log.e("AsusWebStorage.java", "Exception error code: " + errorCode);
					return null;
				}
			}else{
				apiCfg.currentFolderId = parentIdList.get(idIndex);
			}
			
			Log.d("AsusWebStorage.java","ExpandAsusWebStorageFilesInfo file id: "+apiCfg.currentFolderId);
			BrowseFolderHelper bFolderHelper = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, 0, 0);

			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) bFolderHelper.process(apiCfg);
				if(fbRsp.getStatus()!=0){
					errorCode = awsErrorConvert(fbRsp.getStatus());
					Log.e("AsusWebStorage.java"," expandFiles function and the response error code: "+ errorCode);
					return null;
				}else{
					if(DBG) Log.d("AsusWebStorage.java"," expandFiles  fbRsp.getTotalcount():"+ fbRsp.getTotalcount());

					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					
					if(DBG) Log.d("AsusWebStorage.java"," expandFiles  apiCfg.parentName:"+apiCfg.parentName +" apiCfg.parentFolderId:"+apiCfg.parentFolderId);

					if (fbRsp.getTotalcount() > 0) {

						for (B_FolderInfo fo : fbRsp.getFolderList()) {
							fsInfoSet.add(new FsInfo(fo));
							if(DBG) Log.d("AsusWebStorage.java"," foIter  fo.display:"+fo.getDisplay()+" tmpList.size():"+fsInfoSet.size() +" fileid:"+fo.getId());
						}
						for (B_FileInfo fi : fbRsp.getFileList()) {

							fsInfoSet.add(new FsInfo(fi));
							if(DBG) Log.d("AsusWebStorage.java"," fiIter  fi.display:"+fi.getDisplay()+" tmpList.size():"+fsInfoSet.size() +" fileid:"+fi.getId());
						}
					}
				}
			}  catch (APIException e) {
				errorCode = awsErrorConvert(e.status);
				e.printStackTrace();
				Log.e("AsusWebStorage.java","APIException call getFolderList function and the response error code: "+ errorCode);
			}  catch (Exception e) {
				e.printStackTrace();
				Log.e("AsusWebStorage.java","Exception call getFolderList function and the response error code: "+ errorCode);
			}
		}

		ArrayList<FsInfo> fsInfos = new ArrayList<FsInfo>();
		int listSize = 0;
		for(int i=0; i<fsInfoSet.size(); i++){
			for(MsgObj.FileObj item: files){
				boolean isAdd = true;
				// entryType 1 is a folder and 0 is a file, matching isDirectory in the recursive
				// expandFiles.
				if( (item.getIsDirectory() &&  fsInfoSet.get(i).entryType ==1 ) ||
					(!item.getIsDirectory() &&  fsInfoSet.get(i).entryType ==0) ){
					if(fsInfoSet.get(i).entryId.equals(item.getFileId())){
						// listSize always equals fsInfos.size(). The check keeps each file id only
						// once, even when several parents list it.
						for(int ichk=0; ichk<listSize; ichk++){
							if(fsInfos.get(ichk).entryId.equals(item.getFileId())){
								isAdd = false;
								break;
							}
						}
						if(isAdd){
							fsInfos.add(fsInfoSet.get(i));listSize++;
						}
						if(DBG) Log.d("AsusWebStorage.java","tester fsInfos add display:"+fsInfoSet.get(i).display +" isAdd:"+isAdd);
					}
				}
			}
		}

		// The root path comes from the first listed entry's parent, or "" when there is none. For
		// example, "" and "a.txt" give "/a.txt".
		return expandFiles(
				apiCfg,
				fsInfos, 
				taskList, 
				(fsInfoSet.size() > 0 && fsInfoSet.get(0).parent != null ? fsInfoSet.get(0).parent : ""), 
				taskInfoGroup);
	}

	/**
	 * Expands depth first. Each folder's task is added before its children's tasks, so children
	 * always follow their parent in taskList. Recursion depth equals folder nesting depth.
	 */
	private ArrayList<AsusWebStorageTaskInfo> expandFiles(
			ApiConfig apiCfg,
			ArrayList<FsInfo> fsInfos, 
			ArrayList<AsusWebStorageTaskInfo> taskList, 
			String parentPath,
			AsusWebStorageTaskInfoGroup taskInfoGroup) throws IOException {

		if (fsInfos != null && fsInfos.size() > 0) {
			for (FsInfo fsInfo:fsInfos) {
				// Keeps each name to one path component, so a name cannot move the built
				// destination outside parentPath.
				if (!isSingleNameComponent(fsInfo.display)) {
					Log.e("AsusWebStorage.java","expandFiles skip entry with invalid name, fileid: "+fsInfo.entryId);
					continue;
				}
				String path = parentPath + File.separator + fsInfo.display;
				boolean isDirectory = fsInfo.entryType == 1;
				if(DBG) Log.d("AsusWebStorage.java","expandFiles path: "+path);
				if(DBG) Log.d("AsusWebStorage.java","expandFiles isDirectory: "+isDirectory);
				AsusWebStorageTaskInfo taskInfo = new AsusWebStorageTaskInfo(0,taskInfoGroup);
				taskInfo.setLastModifidTime(fsInfo.attribute.getLastwritetime());
				taskInfo.setFileName(fsInfo.display);
				taskInfo.setFileId(fsInfo.entryId);
				taskInfo.setDstPath(path);
				taskInfo.setDirectory(isDirectory);
				// The source URL embeds apiCfg.token directly.
				taskInfo.setSrcPath("https://" + apiCfg.webRelay + "/webrelay/directdownload/" + apiCfg.token + "/?fi="+fsInfo.entryId);
				// Only files carry an attribute XML and a size.
				if(!isDirectory){
					taskInfo.setAttribute(fsInfo.attribute.toXml());
					taskInfo.setSize(fsInfo.size);
				}
				
				taskList.add(taskInfo);
				if (isDirectory) {
					ArrayList<FsInfo> childList = childList(apiCfg,fsInfo.entryId);
					taskList = expandFiles(
							apiCfg,
							childList, 
							taskList, 
							path, 
							taskInfoGroup);
				}
			}
		}

		return taskList;
	}
	
	/**
	 * A null name is accepted, and the built path then ends in "null".
	 */
	private static boolean isSingleNameComponent(String name) {
		if (name == null) {
			return true;
		}
		return !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Returns an empty list on any error, so a folder that fails to list just expands to nothing.
	 * Also overwrites apiCfg.parentFolderId and parentName.
	 */
	private ArrayList<FsInfo> childList(ApiConfig apiCfg, String folderId) throws IOException {
		ArrayList<FsInfo> fsInfos = new ArrayList<FsInfo>();
		BrowseFolderHelper bFolderHelper = new BrowseFolderHelper(folderId, 1, 0, 0, 0);
		
		int errorCode = 0;
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) bFolderHelper.process(apiCfg);
			if(fbRsp.getStatus()!=0){
				errorCode = awsErrorConvert(fbRsp.getStatus());
				Log.e("AsusWebStorage.java","childList call expandFiles function and the response error code: "+ errorCode);
			}else{
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				
				if (fbRsp.getTotalcount() > 0) {

					for (B_FolderInfo fo : fbRsp.getFolderList()) {
						fsInfos.add(new FsInfo(fo));
					}
					for (B_FileInfo fi : fbRsp.getFileList()) {
						fsInfos.add(new FsInfo(fi));
					}
				}
			}
		}  catch (APIException e) {
			errorCode = awsErrorConvert(e.status);
			Log.e("AsusWebStorage.java","childList APIException, the response error code: "+ errorCode);
		}  catch (Exception e) {
			Log.e("AsusWebStorage.java","childList Exception, the response error code: "+ errorCode);
		}
		
		return fsInfos;
	}

	/**
	 * Probes writability with a "tester" subfolder. A newly created probe is deleted if it is
	 * writable. A probe that already exists is only checked and is left in place. If mkdirs fails,
	 * canWrite is false and so is the result.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean ret = true;
		try {
			if(DBG) Log.d("AsusWebStorage.java","download fullPath:"+fullPath);
			String path = fullPath + File.separator + "tester";

			if(DBG) Log.d("AsusWebStorage.java","download path:"+path);
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
				if (!file.canWrite()) {
					Log.e("AsusWebStorage.java","download file.canWrite():"+file.canWrite());
					ret = false;
				}else{
					Log.d("AsusWebStorage.java","download file.canWrite()");
					file.delete();
				}
			}else{
				if (!file.canWrite()) {
					Log.e("AsusWebStorage.java","download !file.canWrite():");
					ret = false;
				}
			} 
		} catch (Exception e) {
			ret = false;
			Log.e("AsusWebStorage.java","download exception");
		}
		return ret;
	}
}
