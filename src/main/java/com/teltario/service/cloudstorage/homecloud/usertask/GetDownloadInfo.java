/*
 * Expands a set of selected files and folders into a flat list of entries for download, running as
 * a background connection task that reports through a listener. doInBackground gets the API config
 * and calls the public expandFiles. That method browses each distinct parent folder once and keeps
 * the listed entries that match a selected id and kind. It then hands them to the private
 * recursive expandFiles, which gives each entry a path built from its ancestors' display names,
 * appends it to the shared result field and descends into folders through childList. Every
 * successful browse writes that folder's parent id and name into the shared ApiConfig.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

public class GetDownloadInfo extends UserConnectionTask{
	private String TAG = "GetDownloadInfo.java";
	private static final boolean DBG = HcConstants.DBG;
	private HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener mListener;
	MsgObj msgObj;
	ApiConfig apiCfg;
	/**
	 * Shared accumulator filled by the private recursive expandFiles; the list it returns is this
	 * same object, so entries from every level of the recursion end up in one list.
	 */
	ArrayList<FsInfo> result = new ArrayList<FsInfo>();
	
	public GetDownloadInfo(UserContext userContext,
			HcConnection connection,MsgObj msg,
			HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener listener) {
		super(userContext, null, null, connection);
		mListener = listener;
		// the superclass gets no msgObj, so the request information is kept here
		msgObj = msg;
		result.clear();
	}
	
    /**
     * Returns null only when the sync folder lookup fails; a failed browse of one parent is logged
     * and skipped, so its selections are simply absent from the result. The apiCfg passed in is
     * changed in place, and currentFolderId, parentFolderId and parentName end up holding values
     * from the last browse.
     */
    public ArrayList<FsInfo> expandFiles(ApiConfig myApiCfg, MsgObj.FileObj[] files) throws IOException {
    	if(DBG)Log.d(TAG, "expandFiles ...");
		ArrayList<FsInfo> fsInfosList = new ArrayList<FsInfo>();
		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		ApiConfig apiCfg = myApiCfg;
		
		if(DBG)Log.d(TAG, "ganxin expandFiles apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId+" apiCfg.currentFolderId:"+apiCfg.currentFolderId);
		//part1: according to different parent id, get file items list
		// get list of different parent id
		ArrayList<String> parentIdList = new ArrayList<String>();
		// Collects each distinct parent id once, in first-seen order, so a folder holding several
		// selections is browsed once; files without a parent share the marker "parentIdIsNull".
		// Example: parents A, null, A, null give [A, parentIdIsNull].
		for(MsgObj.FileObj f : files) {
			if(f.getParentId() == null) {
				if(!parentIdList.contains("parentIdIsNull")){
					parentIdList.add("parentIdIsNull");
				} 
			}else {
				String parentId = f.getParentId();
				if(!parentIdList.contains(parentId)) parentIdList.add(parentId);
			}
			
		}
		Log.d(TAG, "expandFiles parentIdList.size: " + parentIdList.size());
		
		GetMySyncFolderHelper hlp = null;
		BrowseFolderHelper fbHlp = null;
		
		for (int i = 0; i < parentIdList.size(); i++) {
			//get current folder id
			if(parentIdList.get(i).equals("parentIdIsNull") && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)) {
				hlp = new GetMySyncFolderHelper();
				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) hlp.process(apiCfg);
					if (rsp.getStatus() != 0) {
						int code = rsp.getStatus();
						if(DBG)Log.d(TAG, "ganxin call getFolderList function and the response error code: " + code);
						// A failed sync folder lookup aborts the whole expansion with null and
						// discards entries already gathered from earlier parents.
						return null;
					} else {
						apiCfg.currentFolderId = rsp.getId();
						if(DBG)Log.d(TAG, "ganxin GetMySyncFolderHelper apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId+" apiCfg.currentFolderId:"+apiCfg.currentFolderId);
					}
				} catch (APIException e) {
					int code = e.status;
					Log.e(TAG, "expandFiles APIException, the response error code: " + code);
					return null;
				} catch (Exception e) {
					int code = 999;
					Log.e(TAG, "expandFiles Exception, the response error code: " + code);
					return null;
				}
			} else {
				apiCfg.currentFolderId = parentIdList.get(i).equals("parentIdIsNull") ? apiCfg.mySyncFolderId : parentIdList.get(i);
			}
			
			Log.d(TAG, "ExpandHomeCloudFilesInfo file id: " + apiCfg.currentFolderId);
			// get fbHlp list from webstorage
			fbHlp = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, 0, 0);
			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHlp.process(apiCfg);
				int code;
				if (fbRsp.getStatus() != 0) {
					code = fbRsp.getStatus();
					if(DBG)Log.d(TAG, " expandFiles function and the response error code: " + code);
				}else {
					if(DBG)Log.d(TAG, " expandFiles  fbRsp.getTotalcount():"+fbRsp.getTotalcount());
					// save info of parent folder
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					if(DBG)Log.d(TAG, " expandFiles  apiCfg.parentName:"+apiCfg.parentName+" apiCfg.parentFolderId:"+apiCfg.parentFolderId);
					// Folders are added before files for each parent, and the selection loop below
					// keeps that order in the output.
					if (fbRsp.getTotalcount() > 0) {
						for (B_FolderInfo fo : fbRsp.getFolderList()) {
							tmpList.add(new FsInfo(fo));
							if(DBG)Log.d(TAG, " foIter  fo.display:"+fo.getDisplay()+" tmpList.size():"+tmpList.size()+" fileid:"+fo.getId());
						}
						for (B_FileInfo fi : fbRsp.getFileList()) {
							tmpList.add(new FsInfo(fi));
							if(DBG)Log.d(TAG, " fiIter  fi.display:"+fi.getDisplay()+" tmpList.size():"+tmpList.size()+" fileid:"+fi.getId());
						}
					}
				}
			} catch (APIException e) {
				e.printStackTrace();
				int code = e.status;
				Log.e(TAG, " APIException, the response error code: " + code);
			} catch (Exception e) {
				e.printStackTrace();
				int code = 999;
				Log.e(TAG, "Exception, the response error code: " + code);
			}
			
		}
		
		//part2 : according to files list, get selected items list
		for (int j = 0; j < tmpList.size(); j++) {
			for (MsgObj.FileObj f : files) {
				if (((f.getIsDirectory() && tmpList.get(j).entryType == 1) || (!f.getIsDirectory() && tmpList.get(j).entryType == 0))
						&& tmpList.get(j).entryId.equals(f.getFileId())) {
					boolean isAdd = true;
					for (int k = 0; k < fsInfosList.size(); k++) {
						if (fsInfosList.get(k).entryId.equals(f.getFileId())) {
							isAdd = false;
							break;
						}
					}
					if (isAdd)
						fsInfosList.add(tmpList.get(j));
					if(DBG)Log.d(TAG, "ganxin fsInfos add display:"+tmpList.get(j).display+" isAdd:"+isAdd);
				}
			}
		}
		
		// All top-level paths share one prefix: the first browsed entry's parent field, or an
		// empty string when there is none or it is null.
		String path = tmpList.size() > 0 && tmpList.get(0).parent != null ? tmpList.get(0).parent : "";		
		return expandFiles(apiCfg, fsInfosList, path);
			
	}
    
    /**
     * Depth-first walk: each entry gets the prefix, a separator and its display name as its path,
     * is added to result, and when it is a folder (entryType 1) its children are listed and walked
     * with that path as their prefix. Example: prefix "" and folder "pics" holding "a.jpg" give
     * "/pics" then "/pics/a.jpg" where the separator is "/". The list returned is the result
     * field, also when fsInfos is null or empty.
     */
    private ArrayList<FsInfo> expandFiles(ApiConfig myApiCfg, ArrayList<FsInfo> fsInfos, String path) throws IOException {
		ApiConfig apiCfg = myApiCfg;
		
		if (fsInfos != null && fsInfos.size() > 0) {

			for (FsInfo fsInfo : fsInfos) {
				String parent = path + File.separator + fsInfo.display;

				boolean isDirectory = false;
				if (fsInfo.entryType == 1) {
					isDirectory = true;
				}
				
				if(DBG)Log.d(TAG, "expandFiles path: " + parent);
				if(DBG)Log.d(TAG, "expandFiles isDirectory: " + isDirectory);			
				// The entry's parent field is overwritten with the entry's own full path, not its
				// folder's path.
				fsInfo.parent = parent;
				result.add(fsInfo);
				if (isDirectory) {
					expandFiles(apiCfg, childList(apiCfg, fsInfo.entryId), parent);
				}
			}
		}
		return result;
	}
    
	/**
	 * Browses one folder and returns its children, folders first; any error gives an empty list,
	 * so an unreadable folder stays in the output with no descendants. The local result shadows
	 * the field, so these children reach the output only when the recursion visits them.
	 */
	private ArrayList<FsInfo> childList(ApiConfig myApiCfg, String fileId) throws IOException {
		ArrayList<FsInfo> result = new ArrayList<FsInfo>();
		ApiConfig apiCfg = myApiCfg;
		BrowseFolderHelper fbHlp = new BrowseFolderHelper(fileId, 1,0,0,0);
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHlp.process(apiCfg);
			int code;
			if (fbRsp.getStatus() != 0) {
				code = fbRsp.getStatus();
				Log.e(TAG , "childList call expandFiles function and the response error code: " + code);
			}else {
				// save info of parent folder
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				if (fbRsp.getTotalcount() > 0) {
					for (B_FolderInfo fo : fbRsp.getFolderList()) {
						result.add(new FsInfo(fo));
					}
					for (B_FileInfo fi : fbRsp.getFileList()) {
						result.add(new FsInfo(fi));
					}
				}
			}
		} catch (APIException e) {
			int code = e.status;			
			Log.e(TAG , "childList call getFolderList function and the response error code: " + code);
		} catch (Exception e) {				
			int code = 999;
			Log.e(TAG ,"childList call getFolderList function and the response error code: " + code);
		}		
		return result;		
	}


	/**
	 * Cancellation is checked only after expansion finishes, so a cancelled task reports 6004 even
	 * when expansion succeeded. The listener, when not null, is notified once, and errCode is
	 * returned, except in the missing-config case, which returns 6005 even when it reports 6004.
	 */
	@Override
	protected Integer doInBackground(Object... args) {
		if(DBG) Log.d(TAG, "run" +TAG);
		ArrayList<FsInfo> fsInfos = null;
		int errCode = 999;
		try {
			apiCfg = getHcConnection().getApiConfig(false);
			if(apiCfg == null){
				if (isCancelled()) {
					if(mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
				} else {
					if(mListener != null) mListener.onFailed(6005, "apiCfg is null");
				}
				return 6005;
			}
			// A null from expandFiles means the sync folder lookup failed and is reported as a failure.
			fsInfos = expandFiles(apiCfg, msgObj.getFileObjFiles());
			if (fsInfos != null) errCode = 0;
		} catch (HcOperationException e) {
			// Code 206 from the connection is reported as 6005, the code also used for a missing
			// config; other operation codes pass through unchanged.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			Log.e(TAG, e.toString());
		} catch (NullPointerException e) {
			Log.e(TAG, e.toString());
		} catch (Exception e) {  
			Log.e(TAG, e.toString());
		}
		if (DBG)
			Log.d(TAG, "errCode=" + errCode + ", isCancelled=" + isCancelled());
		if (errCode == 0) {
			if (isCancelled()) {
				if(mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if(mListener != null) mListener.onCompleted(fsInfos);
			}
		} else {
			if (isCancelled()) {
				if(mListener != null) mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if(mListener != null) mListener.onFailed(errCode, "");
			}
		}
		return errCode;
	}

	/**
	 * Results of this task go to the listener; the superclass was given no response messenger.
	 */
	@Override
	int getResponseType() {
		return -1;
	}

	
	
}
