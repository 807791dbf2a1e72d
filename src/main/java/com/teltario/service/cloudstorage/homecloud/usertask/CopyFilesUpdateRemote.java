/*
 * Copies or moves the selected remote files and folders into a target folder on the home cloud
 * server, then sends one result to the caller's messenger. When the argument is "1" (cut), each
 * selected item goes in its own update request. Otherwise, all selected files go in one request,
 * and each selected folder is walked recursively and rebuilt on the server with folder-create
 * calls. Its files are then copied in batches grouped by destination folder. superExpandFolder,
 * beforeSuperCopy and startSuperCopy must run in that order, because they hand work to each other
 * through the shared copyFilesList. errCode and resultCode are shared across all steps and decide
 * the final reply.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsUpdateRemote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CopyFilesUpdateRemote extends UserConnectionTask {

	/**
	 * One entry of a folder walk. parentid is the id of the folder it was found in. desid is the
	 * server folder it must be copied into, and stays "" until a destination is known.
	 */
	private class CopyFiles
	{
		String id = "";
		String parentid = "";
		String desid ="";
		String name = "";
		boolean isdir = false;
		/**
		 * Set only for file entries, from the listing's size.
		 */
		long filesize = 0L;
	}
	
	/**
	 * Filled by superExpandFolder in parent-before-child order, reduced to files only by
	 * beforeSuperCopy, then drained by startSuperCopy.
	 */
	ArrayList<CopyFiles> copyFilesList = new ArrayList<CopyFiles>();
	private static final boolean DBG = HcConstants.DBG;
	ApiConfig apiCfg;
	/**
	 * Chosen once per run from the two paths and passed unchanged to every update request.
	 */
	String copyBetweenRootFolder = null;
	/**
	 * Starts at -1. Set to 1 on success, 3 when folders were among copied items, and 4 when a cut
	 * ends with no success. It is reported only if errCode is still 0 at the end.
	 */
	short resultCode = -1;
	/**
	 * 0 means no error. Any step that fails overwrites it, and a nonzero value at the end turns
	 * the reply into an error message.
	 */
	int errCode = 0;
	String accountName = null;
	
	public CopyFilesUpdateRemote(UserContext uc, MsgObj msgObj,
			Messenger callbackMessenger,
			HcConnection httpConnection) {
		super(uc, msgObj, callbackMessenger, httpConnection);
		
	}

	/**
	 * Runs the whole operation and always ends with exactly one message: an error code, or
	 * resultCode when errCode is 0. It returns errCode, so 0 means success. The two early exits
	 * send 6005 or 5 themselves, or 6004 instead when the task was cancelled.
	 */
	@Override
	protected Integer doInBackground(Object...arg0) {
		if (DBG)
			Log.d("CopyFilesUpdateRemote.java", "run CopyFilesUpdateRemote.java");

		try {
			// This config's relay, token and teamAdmin are used by every request below.
			// createFolder may replace it later.
			apiCfg = getHcConnection().getApiConfig(true);
			if (apiCfg == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				return 6005;
			}

			FileObj[] fileObj = getMsgObj().getFileObjFiles();
			FileObj pathObj = getMsgObj().getFileObjPath();
			if (fileObj == null || pathObj == null || fileObj.length == 0) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(5);
				}
				return 5;
			}
			if (pathObj != null && fileObj.length != 0 )
			{
				// The mode is picked by substring match on the full paths, checking only the first
				// selected item. For example, a target under FamilyFolder with a source under
				// MySyncFolder gives "synctofamily"; any other pairing gives "default".
				String contain1 = "FamilyFolder";
				String contain2 = "MySyncFolder";
				if (pathObj.getFullPath().contains(contain1) 
						&& fileObj[0].getFullPath().contains(contain2))
				{
					copyBetweenRootFolder = "synctofamily";
				}else if (pathObj.getFullPath().contains(contain2)
						&& fileObj[0].getFullPath().contains(contain1))
				{
					copyBetweenRootFolder = "familytosync";
				}else
				{
					copyBetweenRootFolder = "default";
				}
				Log.d("CopyFilesUpdateRemote.java", "copyBetweenRootFolder=" + copyBetweenRootFolder);
			}

			String targetFolder = pathObj.getFileId();
			accountName = getUserContext().getUserId();
			if (DBG)
				Log.d("CopyFilesUpdateRemote.java", "account name=" + accountName+",admin="+apiCfg.teamAdmin);
			
			if (accountName.equals(apiCfg.teamAdmin) && DBG)
			{
				Log.d("CopyFilesUpdateRemote.java", "this is admin account.");
			}
			if (DBG)
				Log.d("CopyFilesUpdateRemote.java", "target folder: " + targetFolder);

			
			//cut file
			if (getMsgObj().getArgument().equals("1")) {
				if (DBG)
				{
					Log.d("CopyFilesUpdateRemote.java", "is cut file now.");
				}
				// Cut: one request per item. A nonzero errCode from an earlier item is not cleared
				// by later successes, so the final reply is an error even if resultCode became 1.
				for (int i = 0; i < fileObj.length; i++) {
					String fileName = fileObj[i].getFileName();
					String fileId = fileObj[i].getFileId();
					Boolean isFolder = fileObj[i].getIsDirectory();
					if (DBG)
						Log.d("CopyFilesUpdateRemote.java", "copy file: " + fileName
								+ " -- " + fileId + " -- " + isFolder);
					try
					{
					getAwsUpdateRemote cr = new getAwsUpdateRemote(
							getUserContext(), apiCfg.infoRelay, apiCfg.token,
							isFolder, true, accountName, fileId,
							targetFolder,apiCfg.teamAdmin,copyBetweenRootFolder);
					HttpResponse response = cr.execute();
					// Success needs both HTTP 200 and exactly one status element in the XML body.
					// Any other response counts as the general error 999.
					if (response.getStatusLine().getStatusCode() == 200) {

						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder parser = factory.newDocumentBuilder();
						Document document = parser.parse(response.getEntity()
								.getContent());
						Element element = document.getDocumentElement();
						NodeList node = element.getElementsByTagName("status");
						if (node.getLength() == 1) {
							if (node.item(0).getTextContent().equals("0")) //"0" means has done successfully.
							{
								resultCode = 1;
							} else {
								// The server's numeric status is mapped through HcAwsErrorCoverter
								// before it is reported.
								errCode = Integer.valueOf(HcAwsErrorCoverter.converter(Integer.valueOf(node.item(0).getTextContent())));
							}
						} else {
							errCode = 999;
						}
					} else {
						errCode = 999;
					}
					}catch (Exception e) {
						errCode = 999;
						e.printStackTrace();
						// An exception stops the remaining items.
						break;
					} 
				}
				// 4 is reported only when no item set 1, and only if errCode stayed 0.
				if (resultCode != 1) {
					resultCode = 4;
				}
			}//copy file
			else {
				if (DBG)
				{
					Log.d("CopyFilesUpdateRemote.java", "is copy file now.");
				}
				String fileXml = new String();
				boolean isDir = false;
				// Folder ids are not added to this list. Folders are handled by the walk further
				// down.
				for (int i = 0; i < fileObj.length; i++) {
					String fileId = fileObj[i].getFileId();
					if (!fileObj[i].getIsDirectory())
						fileXml = fileXml + "<fileid>" + fileId + "</fileid>\n";
					else
					{
						isDir = true;
						// Set before the request so that folders in the selection are flagged even
						// before the batch is sent.
						resultCode = 3;
					}
				}
				try {
					// Sent even when fileXml is empty, that is, when only folders were selected.
					getAwsUpdateRemote cr = new getAwsUpdateRemote(
							getUserContext(), apiCfg.infoRelay, apiCfg.token,
							false, false, accountName, fileXml, targetFolder,
							apiCfg.teamAdmin,copyBetweenRootFolder);
					HttpResponse response = cr.execute();
					if (response.getStatusLine().getStatusCode() == 200) {
						if (DBG)
							Log.d("CopyFilesUpdateRemote.java", "in copy,status = 200.");
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder parser = factory.newDocumentBuilder();
						Document document = parser.parse(response.getEntity()
								.getContent());
						Element element = document.getDocumentElement();
						NodeList node = element.getElementsByTagName("status");
						if (node.getLength() == 1) {
							if (node.item(0).getTextContent().equals("0")) //"0" means has done successfully.
							{
								if (isDir)
								{
									resultCode = 3;
									if (DBG)
										Log.d("CopyFilesUpdateRemote.java", "WARNING_COPY_FOLDER");
								}else
								{
									resultCode = 1;
									if (DBG)
										Log.d("CopyFilesUpdateRemote.java", "SUCCESS");
								}
							} else {
								 errCode = Integer.valueOf(HcAwsErrorCoverter.converter(Integer.valueOf(node.item(0).getTextContent())));
								if (DBG)
									Log.d("CopyFilesUpdateRemote.java", "** " + errCode);
							}
						} else 
						{
							errCode = 999;
							if (DBG)
								Log.d("CopyFilesUpdateRemote.java", "GENERAL_ERR " + errCode);
						}
					} else {
						
						if (DBG)
							Log.d("CopyFilesUpdateRemote.java", "in copy,status !=200.");
						errCode = 999;
						// A non-200 status clears any earlier resultCode. errCode decides the
						// reply either way.
						resultCode = -1;
					}
				} catch (Exception e) {
					errCode = 999;
					e.printStackTrace();
				}

				//check whether has folder or not;
				boolean hasFolder = false;
				// Stops at the first directory. Only whether one exists matters here.
				for (int i = 0; i < fileObj.length; i++) {
					if (!fileObj[i].getIsDirectory())
					{
						continue;
					}else
					{
						hasFolder=true;
						break;
					}
				}
				//copy folder
				if (hasFolder)
				{
					// Each selected folder starts the list with desid set to the target, so
					// beforeSuperCopy creates it directly under the target folder.
					CopyFiles f = new CopyFiles();
					for (int i = 0; i < fileObj.length; i++) {
						if (!fileObj[i].getIsDirectory())
						{
							continue;
						}else
						{
							f.id = fileObj[i].getFileId();
							f.parentid = fileObj[i].getParentId();
							f.name = fileObj[i].getFileName();
							f.isdir = true;
							f.desid = targetFolder;
							copyFilesList.add(f);
							superExpandFolder(fileObj[i].getFileId(), fileObj[i].getFileName(),fileObj[i].getIsDirectory(),fileObj[i].getParentId());
							if (DBG)
								Log.d("CopyFilesUpdateRemote.java", "expand all folder:" + copyFilesList.size() + ",copyFileList[0]=" + copyFilesList.get(0).name);
							// Folders must be created before the copy, because their new ids
							// become the desid of their contents.
							beforeSuperCopy(copyFilesList);
							
							startSuperCopy(copyFilesList);
						}
					}
				}
			}//copy folder
		} catch (NullPointerException e) {
			// A null anywhere above, such as a missing path or argument, ends the run with 999.
			errCode = 999;
			e.printStackTrace();
		}
		 catch (HcOperationException error) {
			 // Server error 206 is reported as 6005, the same code used when no config can be
			 // obtained.
			 if(error.getErrCode()==206)
				 errCode = 6005;
			 else 
				 errCode = error.getErrCode();
			 
			 if (DBG)
			  Log.d("CopyFilesUpdateRemote.java", "errCode = " + errCode);
			
			 error.printStackTrace(); 
			 } 
		if(DBG)
		Log.d("CopyFilesUpdateRemote.java", "errCode=" + errCode + ",resultCode="+resultCode);
		// Cancellation always wins, replacing both the error and the result with 6004.
		if (errCode != 0) {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}
		} else {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		}

		return errCode;
	}

	@Override
	int getResponseType() {
		return 110;
	}
	
	/**
	 * Appends every entry under folder id, depth first. Each entry is added before its own
	 * subfolder is walked, so a parent always comes earlier in copyFilesList than its contents.
	 * Nothing is added when isFolder is false.
	 */
	private void superExpandFolder(String id,String name, boolean isFolder,String parentid)
	{
		List<FsInfo> folderlist = null;
		if (isFolder) 
		{
			CopyFiles f = new CopyFiles();
			Log.d("CopyFilesUpdateRemote.java", "now copy folder,id="+f.id+",name="+f.name+",isdir="+f.isdir);
			folderlist = new LinkedList<FsInfo>();
			folderlist = expandfolder(id);
			
			for (int j = 0; j < folderlist.size(); j++) {
				f.id = folderlist.get(j).entryId;
				f.parentid=id;
				f.name = folderlist.get(j).display;
				// An entryType of 1 marks a subfolder. Anything else is treated as a file.
				f.isdir = folderlist.get(j).entryType == 1;
				if (!f.isdir)
					f.filesize = folderlist.get(j).size;
				copyFilesList.add(f);
				if (f.isdir)
				{
					superExpandFolder(f.id, f.name, true, f.parentid);
				}
				Log.d("CopyFilesUpdateRemote.java", "id="+f.id+",name="+f.name+",isdir="+f.isdir);
				// A fresh object per entry keeps each list element distinct after it is added.
				f = new CopyFiles();
			}
		}
		
	}
	
	/**
	 * One forward pass creates each folder on the server and moves its children's desid to the new
	 * folder's id. This relies on parents coming first. Example: D (desid T), a and S in D, b in
	 * S. D is created under T with id 50, so a and S get desid "50". S is then created under 50
	 * with id 51, so b gets "51". The list ends as a→50, b→51.
	 */
	private void beforeSuperCopy(ArrayList<CopyFiles> filelist)
	{
		ArrayList<CopyFiles> newlist = new ArrayList<CopyFiles>();
		int size = filelist.size();
		Log.d("CopyFilesUpdateRemote.java", "in beforeSuperCopy,size="+size);
		for(int num = 0;num < size;num++)
		{
			Log.d("CopyFilesUpdateRemote.java", "in beforeSuperCopy,filelist["+num+"]="+filelist.get(num).name+",desid="+filelist.get(num).desid);
			if (filelist.get(num).isdir)
			{
				// A folder whose desid was never assigned is skipped, so nothing is created for
				// it.
				if(!filelist.get(num).desid.equals(""))
				{
					long ret = createFolder(filelist.get(num).desid, filelist.get(num).name);
					// -6002 from createFolder means no folder was made. The pass stops here
					// and the list is emptied, so nothing more is copied.
					if (ret == -6002L )
					{
						Log.d("CopyFilesUpdateRemote.java", "beforeSuperCopy,create file faild.");
						filelist.clear();
						return;
					}else
					{
						// Children are the entries recorded with this folder as parent. They are
						// retargeted to the newly created folder.
						for(int m = 0;m < size;m++)
						{
							if (filelist.get(m).parentid==filelist.get(num).id)
							{
								Log.d("CopyFilesUpdateRemote.java", "has child["+m+"]="+filelist.get(m).name+",will copy to "+ret);
								filelist.get(m).desid = String.valueOf(ret);
							}
						}
					}
						
				}
			}	
		}
		
		// Reads copyFilesList rather than filelist. The caller passes that same list, and size
		// still matches it.
		for(int i = 0;i < size ;i++)
		{
			if(!copyFilesList.get(i).isdir)
			{
				newlist.add(copyFilesList.get(i));
			}
		}
		// The list is rewritten in place, so the object later passed to startSuperCopy holds only
		// files.
		copyFilesList.clear();
		copyFilesList.addAll(newlist);
		return;
	}
	
	/**
	 * Each round takes the desid of the first entry, sends every entry with that desid in one
	 * request, and keeps the rest for the next round. For example, desids 50, 51, 50 need two
	 * requests: one with two ids into 50, then one into 51. An empty list counts as success.
	 */
	private void startSuperCopy(ArrayList<CopyFiles> filelist)
	{
		ArrayList<CopyFiles> newlist = new ArrayList<CopyFiles>();
		String xml = new String();
		if (filelist.isEmpty())
		{
			resultCode = 1;
			return;
		}
		do
		{
			if (DBG)
				Log.d("CopyFilesUpdateRemote.java", "in startSuperCopy do while,size="+filelist.size());
			// Entries whose destination differs are collected again each round.
			newlist.clear();
			for(int i = 0;i<filelist.size();i++)
			{
				if (filelist.get(0).desid.equals(filelist.get(i).desid))
				{
					xml = xml + "<fileid>" + filelist.get(i).id + "</fileid>\n";
				}
			}
			Log.d("CopyFilesUpdateRemote.java", "in startSuperCopy do while,idxml="+xml);
			try {
				// Every entry in this batch shares this destination, so the first entry's desid is
				// used for the whole request.
				getAwsUpdateRemote cr = new getAwsUpdateRemote(
						getUserContext(), apiCfg.infoRelay, apiCfg.token,
						false, false, accountName, xml, filelist.get(0).desid,
						apiCfg.teamAdmin,copyBetweenRootFolder);
				HttpResponse response = cr.execute();
				if (response.getStatusLine().getStatusCode() == 200) {
					if (DBG)
						Log.d("CopyFilesUpdateRemote.java", "in copy,status = 200.");
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder parser = factory.newDocumentBuilder();
					Document document = parser.parse(response.getEntity()
							.getContent());
					Element element = document.getDocumentElement();
					NodeList node = element.getElementsByTagName("status");
					if (node.getLength() == 1) {
						if (node.item(0).getTextContent().equals("0")) //"0" means has done successfully.
						{
								// Each round overwrites resultCode, and a failed round leaves
								// errCode set. So one failure is still reported even if later
								// rounds succeed.
								resultCode = 1;
								if (DBG)
									Log.d("CopyFilesUpdateRemote.java", "SUCCESS");
						} else {
							Log.d("CopyFilesUpdateRemote.java", "orginal error code:" + node.item(0).getTextContent());
							errCode =Integer.valueOf(HcAwsErrorCoverter.converter(Integer.valueOf(node.item(0).getTextContent())));
							if (DBG)
								Log.d("CopyFilesUpdateRemote.java", "** " + errCode);

						}
					} else 
					{
						errCode = 999;
						if (DBG)
							Log.d("CopyFilesUpdateRemote.java", "GENERAL_ERR " + errCode);
						
					}
				} else {

					if (DBG)
						Log.d("CopyFilesUpdateRemote.java", "in copy,status !=200.");
					errCode = 999;
					resultCode = -1;
				}
			} catch (Exception e) {
				errCode = 999;
				e.printStackTrace();
			}

			// Only entries with another destination survive into the next round, which guarantees
			// the loop ends.
			for(int i = 0;i<filelist.size();i++)
			{
				if (!filelist.get(0).desid.equals(filelist.get(i).desid))
				{
					newlist.add(filelist.get(i));
				}
			}

			if (xml.isEmpty() && xml == "")
			{
				resultCode = 1;
			}
			filelist.clear();
			filelist.addAll(newlist);
			Log.d("CopyFilesUpdateRemote.java", "finish a turn,filelist size=" + filelist.size());
			// Reset so the next round's ids do not include this round's.
			xml = new String();
		}while(filelist.size() != 0);
		return;
	}
	
	/**
	 * Lists one folder's contents page by page, 200 entries per page. Subfolders come before files
	 * within each page. On a status or API error it stops early and returns whatever was
	 * collected, leaving errCode set.
	 */
	private List<FsInfo> expandfolder(String targetFolder)
	{
		// collects the entries of all pages
		List<FsInfo> fsi_List = new LinkedList<FsInfo>();
		BrowseFolderHelper request;
		int pageNum = 1;

		while (true) {
			if (DBG)
			    Log.d("CopyFilesUpdateRemote.java",
			        "====================================pagenum=" + pageNum + "===============================");

			request = new BrowseFolderHelper(targetFolder,
			        1, 0, 200, pageNum);
			request.setSort(1);
			request.setSortByDesc(0);
			try {
			    BrowseFolderResponse fbRsp = (BrowseFolderResponse) request.process(apiCfg);
			
			    // A nonzero status is stored in errCode, and the thrown exception only serves to
			    // leave the loop.
			    if (fbRsp.getStatus() != 0) {
			        errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
			        if (DBG)
			            Log.d("CopyFilesUpdateRemote.java", "call getFolderList function and the response error code: " + errCode);
			        throw new ArgumentErrorException("error");
			    }
			
			    // Overwrites the shared config's parent folder fields with each page's response.
			    apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
			    apiCfg.parentName = fbRsp.getRawfoldername();
			
			    if (DBG) {
			        Log.d("CopyFilesUpdateRemote.java", "parentFolderId=" + apiCfg.parentFolderId
			                + ",parentName=" + apiCfg.parentName);
			    }
			
			    if (DBG) {
			        Log.d("CopyFilesUpdateRemote.java", "fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
			    }
			
			    if (fbRsp.getTotalcount() > 0) {
			        for (B_FolderInfo api_fsi : fbRsp.getFolderList()) {
			            fsi_List.add(new FsInfo(api_fsi));
			        }
			
			        for (B_FileInfo api_fsi : fbRsp.getFileList()) {
			            fsi_List.add(new FsInfo(api_fsi));
			        }
			
			        // Stops once the pages read cover the total. For a total of 450: page 1
			        // reaches 200, page 2 reaches 400, and page 3 reaches 600 ≥ 450, so page 3 is
			        // the last.
			        if (fbRsp.getTotalcount() <= pageNum * 200) {
			            if (DBG) {
			                Log.d("CopyFilesUpdateRemote.java", "pagenum= " + pageNum + " is the last page.");
			            }
			            break;
			        }
			    } else {
			        // A total of 0 means an empty folder, so nothing is added.
			        break;
			    }
			} catch (APIException e) {
			    errCode = 999;
			    if (DBG)
			        Log.d("CopyFilesUpdateRemote.java", "call getFolderList function and the response error code: " + errCode);
			    break;
			} catch (ArgumentErrorException e) {
			    break;
			}
			pageNum++;
		}
		return fsi_List;
	}

	/**
	 * Returns the new folder's id, or -6002 on any failure. errCode takes this call's error, if
	 * any, and an earlier error value is kept when the call succeeds.
	 */
	private long createFolder(String targetFolder,String display)
	{
		long ret = -6002L;
		try {
			// Replaces the shared apiCfg, so later copy requests use the config fetched here.
			apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				// kept so the emptied copy list is not reported as a success at the end
				errCode = 6005;
				return -6002L;
			}
				
			// The current time in whole seconds since the epoch, used for all three timestamps of
			// the new folder.
			long C_Time = Calendar.getInstance(
					TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000L;
			
			String metadata = "<creationtime>" + C_Time + "</creationtime>"
					+ "<lastaccesstime>" + C_Time + "</lastaccesstime>"
					+ "<lastwritetime>" + C_Time + "</lastwritetime>";
			
			FolderCreateHelper request = new FolderCreateHelper(
				targetFolder, display, metadata, "1");
		
			try {
				FolderCreateResponse fcRsp = (FolderCreateResponse) request.process(apiCfg);
				// The mapped code is what errCode receives. The raw status below only chooses a
				// debug log line.
				int createErr = HcAwsErrorCoverter.converter(fcRsp.getStatus());
				if (createErr != 0)
					errCode = createErr;
				switch (fcRsp.getStatus()) {
				case 3:
					if (DBG)
					Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Payload is not valid");
				case 200:
					if (DBG)
						Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Access Deny");
					break;
				case 2:
					if (DBG)
					Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Authenticatioin Fail");
					break;
				case 211:
					if (DBG)
					Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Name can not be empty");
					break;
				case 213:
					if (DBG)
					Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Name is too long");
					break;
				case 214:
					if (DBG)
					Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Folder Not Found");
					break;
				case 218:
					if (DBG)
					Log.d("CopyFilesUpdateRemote.java", "delete file but we get the msg: Parent is not existed");
					break;
				default:
					break;
				}
				
				// An id is returned only when the mapped status is 0. Otherwise ret stays -6002.
				if (createErr == 0)
					ret = fcRsp.getId();
				
			} catch (APIException e) {
						errCode = 999;
			}
		} catch (HcOperationException e2) {
			// As in doInBackground, 206 becomes 6005.
			if(e2.getErrCode()==206)
				errCode = 6005;
			else 
				errCode = e2.getErrCode();
			
			e2.printStackTrace();
		} catch (NullPointerException e){
			errCode = 999;
			e.printStackTrace();
		} 
			
		return ret;
	}

	/**
	 * Used only inside expandfolder, to leave the paging loop after a status error.
	 */
	private class ArgumentErrorException extends Exception {
        public ArgumentErrorException(String message) {
            super(message);
        }
    }
}
