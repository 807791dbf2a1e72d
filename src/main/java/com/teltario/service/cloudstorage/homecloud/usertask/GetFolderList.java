/*
 * Lists the contents of one home-cloud folder as a background task and hands the entries back to
 * the caller through the MsgObj. The path "/" is answered with two built folder entries, taken
 * from the sync and team folder ids held in the ApiConfig from the connection. Any other path is
 * browsed 200 entries per page, and each page is sent as its own message, with the end-page flag
 * set on the last one. The same ApiConfig is changed along the way: its sync folder id is filled
 * in when blank, and its current and parent folder fields follow the folder being listed. A
 * failure is stored in the MsgObj by sendFolderListMsg, then ArgumentErrorException jumps to the
 * closing dispatch, which sends the error code.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFolderList extends UserConnectionTask {

	private static final boolean DBG = HcConstants.DBG;
	private String tag = GetFolderList.class.getSimpleName() + ".java";
	/**
	 * Applied to the browse helper only when greater than zero, so the starting value of -1 leaves
	 * both unset.
	 */
	private int sortBy = -1;
	private int sortByDesc = -1;
	/**
	 * Kept as a field so that sendFolderListMsg can pass it on to getSyncFolderTime.
	 */
	ApiConfig apiCfg;
	/**
	 * Code sent with the success callback, both after each page and at the final dispatch.
	 */
	short resultCode = 1;
	
	public GetFolderList(UserContext context, MsgObj msgObj,
			Messenger relayTo, HcConnection hcConnection) {
		super(context, msgObj, relayTo, hcConnection);
	}

	@Override
	int getResponseType() {
		// Each task in this package returns its own response type; RenameFile returns 113.
		return 104;
	}

	@Override
	protected Integer doInBackground(Object... param) {
		if (DBG)
			Log.d(tag, "run " + tag);
		// Set before any request so that a message sent from an early error path is marked as the
		// last one.
		getMsgObj().setEndPage(true);
		// Stays 999 unless a branch below assigns a code or returns first.
		int errCode = 999;	//unknow error
    	LinkedList<FsInfo> files = new LinkedList<FsInfo>();
    	String path = getMsgObj().getFileObjPath().getFullPath();
    	String display = getMsgObj().getFileObjPath().getFileName();
    	String entryId = getMsgObj().getFileObjPath().getFileId();
    	// Holds the same value as path and is given as the path of every listed entry.
    	String parentPath = getMsgObj().getFileObjPath().getFullPath();
    	if (DBG)
    	{
	    	Log.d(tag, "path="+path);
	    	Log.d(tag, "display="+display);
	    	Log.d(tag, "entryId="+entryId);
	    	Log.d(tag, "parentPath="+parentPath);
    	}
    	try {
    		apiCfg = getHcConnection().getApiConfig(false);
    		if (apiCfg != null)
    		{
    			// Only "/" and "root" trigger the sync folder lookup. After that, only "/" takes
    			// the special two-folder branch, while "root" is browsed normally.
    			if ( (path.equals("/") || path.equals("root") ) &&
						(apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length()==0) )
				{
    					if(DBG) Log.d(tag, "in apiCfg.mySyncFolderId == null." );
    					
						GetMySyncFolderHelper  helper = new GetMySyncFolderHelper();
	    				GetMySyncFolderResponse rsp;
						try {
							rsp = (GetMySyncFolderResponse)helper.process(apiCfg);
							// A non-zero status is converted and stored with an empty list, then
							// the exception skips to the final dispatch, which sends that code as
							// an error.
							if (rsp.getStatus() != 0){
								errCode = HcAwsErrorCoverter.converter(rsp.getStatus());
								if (DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
								sendFolderListMsg(files, errCode, parentPath, apiCfg.currentFolderId, true);
								throw new ArgumentErrorException("error"); 
							}
						} catch (APIException e) {
							errCode = 6005;
							if (DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
							sendFolderListMsg(files, errCode, parentPath, apiCfg.currentFolderId, true);
							throw new ArgumentErrorException("error");
						}
						// Stored in the config so later lookups and getSyncFolderTime can use it.
						apiCfg.mySyncFolderId = rsp.getId();
						
						if(DBG) Log.d(tag, "apiCfg.mySyncFolderId="+apiCfg.mySyncFolderId );
				}
    			if(DBG) Log.d(tag, "apicfg1="+apiCfg.toString());
				// entryType 1 marks both entries as directories. The method returns here, so the
				// closing dispatch is skipped, and the callback has already been sent from
				// sendFolderListMsg.
				if (path.equals("/")){	//add special folder
					List<FsInfo> files1 = new LinkedList<FsInfo>();
					FsInfo tmp = new FsInfo();
					tmp.display = "MySyncFolder";
					tmp.entryId = apiCfg.mySyncFolderId;
					tmp.entryType = 1;
					files1.add(tmp);
					FsInfo tmp2 = new FsInfo();
					tmp2.display = "FamilyFolder";
					tmp2.entryId = apiCfg.teamFolderId;
					tmp2.entryType = 1;
					files1.add(tmp2);
					sendFolderListMsg(files1, 0, parentPath, entryId, true);
					return 0;
				}else{
					// The folder being left becomes the parent by default; once a page arrives,
					// the parent is replaced with the one reported by the server.
					apiCfg.parentFolderId = apiCfg.currentFolderId;		//default
					apiCfg.parentName = apiCfg.folderName;
					// A "root" entry id is sent to the helper as a null current folder id.
					if(entryId.equals("root")) entryId = null;
					apiCfg.currentFolderId = entryId;
					apiCfg.folderName = display;
					Log.d(tag, "syncfolder="+apiCfg.mySyncFolderId + ",current=" + apiCfg.currentFolderId + ",family=" + apiCfg.teamFolderId);
					if(DBG) Log.d(tag, "apicfg2="+apiCfg.toString());
					int pagenum = 1;
					boolean isFinalPage = false;
					do
					{
						if(DBG) Log.d(tag, "====================================pagenum=" + pagenum + "===============================");
						// The list is recreated for each page, so every message carries only that
						// page's entries.
						files = new LinkedList<FsInfo>();
						// The 200 here is the page size, and the last-page check below assumes the
						// same size.
						BrowseFolderHelper helper = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, 200, pagenum);
    	    			if ( sortBy > 0 )
    	    				helper.setSort(sortBy);
    	    			if ( sortByDesc > 0 )
    	    				helper.setSortByDesc(sortByDesc);
    	    			
    	    			BrowseFolderResponse fbRsp;
						try {
							fbRsp = (BrowseFolderResponse)helper.process(apiCfg);
							if (fbRsp.getStatus() != 0){
								errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
								if (DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
								sendFolderListMsg(files, errCode, parentPath, apiCfg.currentFolderId, true);
								throw new ArgumentErrorException("error"); 
							}
						
						apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
						apiCfg.parentName = fbRsp.getRawfoldername();
						if(DBG) Log.d(tag, "parentFolderId="+apiCfg.parentFolderId+",parentName="+apiCfg.parentName);
						
						if (DBG) Log.d(tag, "fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
						if ( fbRsp.getTotalcount() > 0){
							for (B_FolderInfo f : fbRsp.getFolderList() )	//dir
								files.add(new FsInfo(f));
							for (B_FileInfo f : fbRsp.getFileList() )	//file
								files.add(new FsInfo(f));
							
							// Example: with a total count of 450, page 1 covers 200 and page 2
							// covers 400, both below 450. Page 3 covers 600, which reaches 450, so
							// three messages are sent and only the third is final.
							if (fbRsp.getTotalcount() <= pagenum * 200){
								if (DBG) Log.d(tag, "pagenum= "+ pagenum +" is the last page.");
								isFinalPage = true;
							}
						} else {
							// An empty folder is sent as a single empty final page.
							isFinalPage = true;
						}
						
						sendFolderListMsg(files, 0, parentPath, apiCfg.currentFolderId, isFinalPage);
						if (isFinalPage) {
							return 0;//callback message
						}
					} catch (APIException e) {
						int errCodeApi = 999;
						if (DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCodeApi);
						sendFolderListMsg(files, errCodeApi, parentPath, apiCfg.currentFolderId, true);
						throw new ArgumentErrorException("error");
					}
						pagenum++;
				} while (!isFinalPage);
					errCode = 0;
					
				}
				
			}
			else{
				// Without a config the task cannot connect, so it reports 6005.
				errCode = 6005;
				throw new ArgumentErrorException("error");
			}
		
		} catch (HcOperationException e) {
			// Code 206 from the connection is reported as 6005; every other code is passed
			// through.
			if (e.getErrCode()!= 206)
				errCode = e.getErrCode();
			else
				errCode = 6005;
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (ArgumentErrorException e) {
			// errCode was set before the exception was thrown
		} catch (ArithmeticException e) {
			errCode = 999;
			e.printStackTrace();
		}

		if (DBG) Log.d(tag, "errCode="+errCode+",resultCode="+resultCode);
		// Cancellation replaces either outcome with error 6004.
		if ( errCode == 0 ){
			if (isCancelled()){
				getMsgObj().setEndPage(true);
				sendErrorMessage(6004);
			}else{
				getMsgObj().setEndPage(true);
				sendCallbackMessage(resultCode);
			}
		}else{
			if (isCancelled()){
				getMsgObj().setEndPage(true); 
				sendErrorMessage(6004);
			}else{
				getMsgObj().setEndPage(true);
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}

	/**
	 * Turns FsInfo entries into FileObj entries. On success, it stores them in the MsgObj,
	 * together with the end-page flag and parentId as the path's file id, and sends a callback. On
	 * error, it only stores the code, which doInBackground later sends.
	 */
	private void sendFolderListMsg(List<FsInfo> files, Integer errCode, String path, String parentId, boolean isEndPage) {
		MsgObj.FileObj[] fileObj = null;
		Log.d(tag, "sendFolderList errcode=" + errCode);
		fileObj = new MsgObj.FileObj[files.size()];
		if (errCode == 0) {			//sendFolderListSucess
			for (int i = 0; i < fileObj.length; i++) {
				boolean isDirectory = false;
				if (files.get(i).entryType==1)
    				isDirectory = true;
				Log.d(tag, "sendFolderList MsgisDirectory=" + isDirectory);
				// Directories are always reported with size 0.
				double size = isDirectory? 0:files.get(i).size;
				long creationTime = 0;
				// Timestamps are tried in this order: last write, then creation, then last access,
				// and the first non-blank one is used. Each is read as decimal seconds, so
				// "1400.5" becomes 1400500 ms.
				if( files.get(i).attribute!= null && 
						files.get(i).attribute.getLastwritetime() != null && 
						files.get(i).attribute.getLastwritetime().trim().length()>0){
					creationTime = (long)(Double.valueOf(files.get(i).attribute.getLastwritetime())*1000f);
				}else if (files.get(i).attribute != null && files.get(i).attribute.getCreationtime() != null
     				   && files.get(i).attribute.getCreationtime().trim().length()>0){
					 creationTime = (long) (Double.valueOf(files.get(i).attribute.getCreationtime())*1000f);
				}else if (files.get(i).attribute != null && files.get(i).attribute.getLastaccesstime() != null
      				   && files.get(i).attribute.getLastaccesstime().trim().length()>0){
					 creationTime = (long) (Double.valueOf(files.get(i).attribute.getLastaccesstime())*1000f);
    			}
				// An entry with no usable time gets the sync folder's creation time, which costs
				// one network request for each such entry.
				if (creationTime == 0){
					//get entry_info value.
					creationTime = getSyncFolderTime(apiCfg);
					Log.d(tag, "have no time,new modifyTime=" + creationTime);
				}else{
					Log.d(tag, "have time,modifyTime=" + creationTime);
				}
				fileObj[i] = new MsgObj.FileObj(files.get(i).display, path, isDirectory, size,
						creationTime, isDirectory ? "DWR" : "-WR", false);
				if (DBG) Log.d(tag, "GetFolderList: files.display "+ files.get(i).display+",entryid=" + files.get(i).entryId+",createTime=" +creationTime);
				fileObj[i].setFileId(files.get(i).entryId);
				//parent path is the current entry id.
				fileObj[i].setParentId(parentId);
            }
			resultCode = 1;
			getMsgObj().setFileObjFiles(fileObj);
			getMsgObj().getFileObjPath().setFileId(parentId);
			getMsgObj().setEndPage(isEndPage);
			if (isCancelled()){
				sendErrorMessage(6004);
			}else{
				sendCallbackMessage(resultCode);
			}
		}else{
			getMsgObj().setErrMsg(errCode);
		}
	}
	
	// leaves the listing once the error has been reported
	private class ArgumentErrorException extends Exception{
        public ArgumentErrorException(String message){
            super(message);
       }
	 }
	 /**
	  * Asks the server for the sync folder's info and reads its creation time from the XML reply.
	  * If the reply has no creationtime element, the time is cut out of the text of the attribute
	  * element. When the status is not 200, a value is not found, or an exception is caught, the
	  * method returns 0.
	  */
	 private long getSyncFolderTime(ApiConfig apiCfg) {
		 String u = null;
			try {

				String entryId = apiCfg.mySyncFolderId;
				if (DBG) Log.d(tag, "in first try" );
				HttpResponse response = (new getAwsFileInfo(getUserContext(),
						apiCfg.infoRelay,
						apiCfg.token, "1",
						entryId))
						.execute();
                if (DBG) Log.d(tag, "in second try" );
				if (response.getStatusLine().getStatusCode() == 200){
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						// refuse DOCTYPE declarations so no external entities are resolved
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// Used only when the parser rejects the DOCTYPE feature.
						dbf.setExpandEntityReferences(false);
					}
                    DocumentBuilder documentBuilder = null;
                    documentBuilder = dbf.newDocumentBuilder();
                    Document doc = documentBuilder.parse(response.getEntity().getContent());
                    Element el = doc.getDocumentElement();
                    if (DBG) Log.d(tag, "doc: " + el.getTextContent()+"");
					// A direct creationtime element is preferred over searching inside the
					// attribute text.
					if (el.getElementsByTagName("creationtime").item(0) != null) {
						u = el.getElementsByTagName("creationtime").item(0).getTextContent();
					} else {
						// Parse encode rule form the <ATTRIBUTE> tag
						Element encrd = (Element) el.getElementsByTagName("attribute").item(0);
						String encrde = encrd.getTextContent();
						if (DBG) Log.d(tag, "ATTRIBUTE: " + encrde);
						
						String string = null;
						String string2 = null;
						int i1 = -1;
						int i2 = -1;
						
						// The start and end tags are each accepted in plain or percent-encoded
						// form. For example, "%3Ccreationtime%3E1400%3C%2Fcreationtime%3E" yields
						// "1400".
						if (encrde.contains("<creationtime>"))
						{
							string = "<creationtime>";
							i1 = encrde.indexOf(string);
						}
						else if (encrde.contains("%3Ccreationtime%3E"))
						{
							string = "%3Ccreationtime%3E";
							i1 = encrde.indexOf(string);
						}
						if (encrde.contains("</creationtime>"))
						{
							string2 = "</creationtime>";
							i2 = encrde.indexOf(string2);
						}
						else if (encrde.contains("%3C%2Fcreationtime%3E"))
						{
							string2 = "%3C%2Fcreationtime%3E";
							i2 = encrde.indexOf(string2);
						}
						// Both markers must be found; otherwise u stays null and the method
						// returns 0.
						if ((i1 != -1) && (i2 != -1))
						{
							u = encrde.substring(i1 + string.length(), i2);
						}
					}
	            	if (DBG) Log.d(tag, "createTime: " + u);	
				}
			} catch (HcOperationException e) {
             e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			 catch (Exception e) {
             e.printStackTrace();
             if (DBG) Log.d(tag, "HttpOperation error." );
			}
			            	if (u == null)
			            		u = "0";
			        // The value is read as decimal seconds: "1400" returns 1400000.
			        return (long) (Double.valueOf(u).doubleValue() * 1000L);
	 }

}
