/*
 * Runs a file search against the home cloud search server for a user and streams the results back
 * to the caller page by page. The task first builds a folder list: the user's sync root (or the
 * default "-5" when that lookup fails) and then the team folder. It queries each folder in turn,
 * paging through results 200 at a time, and turns each XML entry into a FileObj. When the keyword
 * is exactly "%" (media mode), it also fills in timestamps, download and thumbnail URLs and
 * parent-folder details, and caches parent lookups in parentInfoMap. Each page is sent as a
 * callback message, and any error code left at the end is sent once as an error.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;
import com.teltario.service.cloudstorage.homecloud.request.getAwsSearchFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchFile extends UserConnectionTask {

	private static final boolean DBG = HcConstants.DBG;

	/**
	 * Passed to sendCallbackMessage for every successful page.
	 */
	short resultCode = 1;
	/**
	 * Caches getParentFileInfo results by parent folder id for the life of this task, so entries
	 * that share a parent cost one info request. Failed (non-200) lookups are not cached and are
	 * retried.
	 */
	private HashMap<String, String[]> parentInfoMap = new HashMap<String, String[]>();
	/**
	 * 1 means media mode (keyword "%"), 0 means a plain search; it selects the response type and
	 * the extra per-entry work.
	 */
	private int searchMode = 0;
	/**
	 * Holds the hit count from the most recent first-page response; it sets how many pages the
	 * current folder is split into.
	 */
	private int total = 0;
	/**
	 * Fallback root folder id, used when the sync-folder lookup returns a non-zero status or
	 * throws.
	 */
	private String rootFolderId = "-5";
	/**
	 * Folders to search in order; index 1 is the last one, and only its final page is flagged as
	 * the end page.
	 */
	private List<String> folderIdList = null;

	/**
	 * Decides media mode here, so getResponseType already gives 119 before doInBackground runs.
	 */
	public SearchFile(UserContext userContext, MsgObj msgObj,
			Messenger callback, HcConnection mHcConnection) {
		super(userContext, msgObj, callback, mHcConnection);
		String input = getMsgObj().getArgument();
		
		folderIdList = new ArrayList<String>();

		if (isSearchAllMediaFiles(input)) {
			searchMode = 1;
		}
	}

	/**
	 * Returns true only when the JSON argument has a "keyword" equal to "%". Malformed JSON prints
	 * a stack trace and returns false.
	 */
	private boolean isSearchAllMediaFiles(String input){
		JSONObject json;
		String keyword = null;
		try {
			json = new JSONObject(input);
			if(json.has("keyword")){
				keyword = (String) json.get("keyword");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("SearchFile.java","isSearchAllMediaFiles keyword:" +keyword );
		if(keyword != null && keyword.length() > 0 && keyword.equals("%")){
	    	return true;
		}
		return false;
	}
	/**
	 * 119 tags media-mode results and 115 tags plain search results.
	 */
	int  getResponseType()
	{
		if (searchMode == 1){
			if(DBG) Log.d("SearchFile.java","in media search.");
			return 119;
		}
		return 115;
	}
	
	/**
	 * Builds the folder list, then runs a paged search per folder and sends each page as it is
	 * parsed. Page and parse failures set errCode without stopping the loop, and nothing resets
	 * it, so one failure anywhere is reported after the loop even if later pages succeed. It
	 * returns the final error code, which is 0 on success.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Integer doInBackground(Object... params) {

		int errCode = 0;
		int i;
		int j;
		String value;


		if(DBG) Log.d("SearchFile.java","run SearchFile.java");
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);

			// A missing config is reported as 6004 if the task was cancelled and 6005 otherwise,
			// but the return value is 6005 in both cases.
			if (apiCfg == null) {
				if (isCancelled())
					errCode = 6004;
				else
					errCode = 6005;
				sendErrorMessage(errCode);
				return 6005;
			}
			//get root folder id
			GetMySyncFolderHelper helper = new GetMySyncFolderHelper();
			// A failed root lookup does not abort the search; the status is converted and logged,
			// then replaced by the default id.
			try {
				GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) helper.process(apiCfg);
				if (rsp.getStatus() != 0){
					errCode = HcAwsErrorCoverter.converter(rsp.getStatus());
					if(DBG) Log.d("SearchFile.java", "get root folder id fail and the response error code: "+ errCode + "use default " + rootFolderId + ".");
				}
				
				// Clearing first keeps the root folder at index 0, so the team folder added below
				// lands at index 1.
				folderIdList.clear();
				folderIdList.add(rsp.getStatus() != 0 ? rootFolderId : rsp.getId());
				if(DBG) Log.d("SearchFile.java", "rootFolderId=" +rootFolderId + " rsp.getId()="+ rsp.getId());
			} catch (APIException e) {
				if(DBG) Log.d("SearchFile.java", "get root folder id fail and the response error code: "+ 6005 + "use default " + rootFolderId + ".");
				errCode = 6005;
				// The default id is added without clearing the list, unlike the success path.
				folderIdList.add(rootFolderId);
			}
			
			// the root folder lookup falls back to the default id, so its failure does not fail the search
			errCode = 0;
			Log.d("SearchFile.java", "apiCfg.teamFolderId="+apiCfg.teamFolderId);
			// The team folder is always searched second, after the root.
			folderIdList.add(apiCfg.teamFolderId);
			
			String input = getMsgObj().getArgument();
			if (isSearchAllMediaFiles(input)){
				searchMode =1;
			}
			String sAccountEmail = getUserContext().getUserId();

			// This query string is only written to the debug log; the requests below send the raw
			// argument instead.
			String sSearchString = "<sqlquery><userid>" + sAccountEmail + "</userid>"
					+ input + "</sqlquery>";

			if(DBG) Log.d("SearchFile.java","xml=" + sSearchString + ",accountName="+ sAccountEmail);

			try {
				// from adds up the totals of all folders, but only for logging.
				String searchFidler="-5";
				int from =0;
				for (int folderIdx = 0; folderIdx < folderIdList.size(); folderIdx++){
					
					if(DBG) Log.d("SearchFile.java","j="+folderIdx);
					searchFidler = folderIdList.get(folderIdx);
					// Requests the first page (offset "0") for this folder; its parsed response is
					// reused as page 0 below.
					getAwsSearchFile comPath = new getAwsSearchFile(getUserContext(), apiCfg.searchServer, apiCfg.token, sAccountEmail, input,"0", searchFidler);
					HttpResponse rsp = comPath.execute();
	
					int statusCode = rsp.getStatusLine().getStatusCode();
					// Any HTTP status other than 200 skips this folder and records 999.
					if (statusCode == 200) {
						DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder docBuilder = docBuilderFactory
								.newDocumentBuilder();
	
						InputStream is;
						// The body is read as UTF-8 into a string so it can be logged before
						// parsing.
						String responseContent = EntityUtils.toString(rsp.getEntity(),"UTF-8");
						Log.d("SearchFile.java","search responseContent =" + responseContent );
						is = new ByteArrayInputStream(responseContent.getBytes());
						Document doc = docBuilder.parse(is);
	
						Element docElement = doc.getDocumentElement();
						NodeList status = docElement.getElementsByTagName("status");

						// A response without a total element makes item(0) null, and the resulting
						// exception is caught below as 999.
						total = Integer.parseInt(docElement.getElementsByTagName("total").item(0).getTextContent());
						from += total;

						if(DBG) Log.d("SearchFile.java","Search result total size = " + total +"sum="+ from);

						// With no hits, an empty page numbered 0 is still sent so the caller hears
						// about this folder; the end flag is set only for folder index 1.
						if(total == 0){
							Log.d("SearchFile.java","total == 0");
							getMsgObj().setFileObjFiles(new FileObj[0]);
	
							if (folderIdx == 1) {
								getMsgObj().setEndPage(true);
							} else {
								getMsgObj().setEndPage(false);
							}
							getMsgObj().setPageNum(0);
							sendMessageToRemote(0, 1);							
							continue;
						}
	
						// the server returns at most 200 entries per page
						int resultpageCount = (total + 200 - 1) / 200;
	
						// Example: total 450 gives (450 + 199) / 200 = 3 pages, fetched at offsets
						// 0, 200 and 400.
						for (i = 0; i < resultpageCount; i++) {
							if(DBG)Log.d("SearchFile.java","=================================resultpagenum="+ i +"=================================");
							// Page 0 already holds the first response, so only pages 1 and up send
							// a new request with offset i * 200.
							if (i != 0) {						
			
								comPath = new getAwsSearchFile(getUserContext(),apiCfg.searchServer, apiCfg.token, sAccountEmail, input,Integer.toString(i * 200), searchFidler);
								rsp = comPath.execute();
	
								docBuilderFactory = DocumentBuilderFactory.newInstance();
								docBuilder = docBuilderFactory.newDocumentBuilder();
	
								responseContent = EntityUtils.toString(rsp.getEntity(),"UTF-8");
								Log.d("SearchFile.java","search responseContent =" + responseContent );
								is = new ByteArrayInputStream(responseContent
										.getBytes());
								doc = docBuilder.parse(is);
			
								docElement = doc.getDocumentElement();
								status = docElement.getElementsByTagName("status");
			
							}
	
							// A page counts as good only when it has exactly one status element
							// whose text is "0".
							if (status.getLength() == 1
									&& status.item(0).getTextContent()
											.equals("0")) {
								NodeList entry = docElement
										.getElementsByTagName("entry");
								// Each entry fills the slot with the same index, so the array
								// matches the entry order of the response.
								FileObj[] fs = new FileObj[entry.getLength()];
								
								Log.d("SearchFile.java","entries.getLength = " +entry.getLength());
								// go through each entry
								for (j = 0; j < entry.getLength(); j++) {
									Element itemElm = (Element) entry.item(j);
									String id = itemElm.getElementsByTagName(
											"id").item(0).getTextContent();	
									String parentId = itemElm.getElementsByTagName("parent").item(0).getTextContent();		
									String name = itemElm.getElementsByTagName("rawentryname").item(0).getTextContent();
									Long size = Long.valueOf(itemElm.getElementsByTagName("size").item(0).getTextContent());									
									long lastModified= 0;
									long createTime= 0;

									// The text of kind decides the FileObj flag and attribute
									// string below.
									String isDir = itemElm.getElementsByTagName("kind").item(0).getTextContent();

									// lastchangetime is preferred over lastwritetime; a missing or
									// unparsable value leaves 0.
									try{
									if(itemElm.getElementsByTagName("lastchangetime").item(0) != null){
										lastModified = Long.valueOf(itemElm.getElementsByTagName("lastchangetime").item(0).getTextContent());
									}else if (itemElm.getElementsByTagName("lastwritetime").item(0) != null){
										lastModified = Long.valueOf(itemElm.getElementsByTagName("lastwritetime").item(0).getTextContent());
									}else{		
										lastModified = 0;	
									}
									}catch(Exception ie)
									{
										Log.e("SearchFile.java",ie.toString());
										lastModified = 0;
									}

									try{
									if(itemElm.getElementsByTagName("creationtime").item(0) != null){
										createTime = Long.valueOf(itemElm.getElementsByTagName("creationtime").item(0).getTextContent());
									}
									}catch(Exception ie)
									{
										Log.e("SearchFile.java",ie.toString());
										createTime = 0;
									}	
								
									if (DBG)
										Log.d("SearchFile.java",
												"SEARCH FILES: " + "name = " + name
														+ " id = " + id + " size= "
														+ size + " lastModify = "
														+ lastModified + " parent= " + parentId	+" kind= "+ isDir);	
									// Kind "2" gets flag false and "-WR"; every other kind gets
									// flag true and "DWR".
									if(isDir.equals("2") ){
										value = "-WR";
										fs[j] = new FileObj(
											name,
											"", false, size, lastModified,
											value, false);
									}else{
										value = "DWR";
										fs[j] = new FileObj(
											name,
											"", true, size, lastModified,
											value, false);									
									}
									fs[j].setFileId(id);
									fs[j].setParentId(parentId);
									
									fs[j].setFileName(name);
									fs[j].setFileSize(size);
									
									// The MIME type is derived from the file name extension, not
									// from server data.
									fs[j].setMimeType(FileUtility.getMimeType(name));
									if (DBG)
										Log.d("SearchFile.java","name: " + name + "; mimetype: " + FileUtility.getMimeType(name));

									// The steps below run only in media mode; plain searches keep
									// the times passed to the constructor.
									if (searchMode == 1) {
										String attribute = null;
										String sTime = null;
										// If either time is missing, both are re-read from the
										// attribute text, which overwrites a value that was
										// already found when its tag is present.
										if ((lastModified == 0) || createTime ==0){
										    if (itemElm.getElementsByTagName("attribute").item(0) != null){
											    attribute = itemElm.getElementsByTagName("attribute").item(0).getTextContent();
												if(DBG) Log.d("SearchFile.java","ATTRIBUTE: " + attribute );
												
												int start = -1;
												int end = -1;
												String sToken="";
												// The tag may be literal or URL-encoded (%3C is '<',
												// %2F is '/'); sToken records which one matched so
												// the value starts right after it.
												if (attribute.contains("<lastwritetime>")){
													sToken="<lastwritetime>";
													start = attribute.indexOf("<lastwritetime>");
												}else if (attribute.contains("%3Clastwritetime%3E")){
													sToken="%3Clastwritetime%3E";
													start = attribute.indexOf("%3Clastwritetime%3E");
												}
												if (attribute.contains("</lastwritetime>")){
													end = attribute.indexOf("</lastwritetime>");
												}else if (attribute.contains("%3C%2Flastwritetime%3E")){
													end = attribute.indexOf("%3C%2Flastwritetime%3E");
												}
												// Both the start and end tags must be found;
												// otherwise the earlier value stays.
												if(start != -1 && end != -1){
													sTime = attribute.substring(start+sToken.length(), end);
													if (sTime != null){
														// The value is parsed as a double and truncated, so
														// a fractional value such as "1234.9" becomes 1234.
														lastModified = (long) Double.valueOf(sTime).doubleValue();
													}
												}

												start = -1;
												end = -1;
												sToken="";
												sTime=null;
												if (attribute.contains("<creationtime>")){
													sToken="<creationtime>";
													start = attribute.indexOf("<creationtime>");
												}else if (attribute.contains("%3Ccreationtime%3E")){
													sToken="%3Ccreationtime%3E";
													start = attribute.indexOf("%3Ccreationtime%3E");
												}
												if (attribute.contains("</creationtime>")){
													end = attribute.indexOf("</creationtime>");
												}else if (attribute.contains("%3C%2Fcreationtime%3E")){
													end = attribute.indexOf("%3C%2Fcreationtime%3E");
												}
												if(start != -1 && end != -1){
													sTime = attribute.substring(start+sToken.length(), end);
													if (sTime != null){
														createTime = (long) Double.valueOf(sTime).doubleValue();
													}
												}
										}        
									    }
										
										// A value longer than 10 digits is taken as milliseconds
										// and reduced to seconds; for example 1234567890123
										// becomes 1234567890.
										if(String.valueOf(lastModified).length() > 10){
											lastModified = lastModified / 1000;
										}
										if(String.valueOf(createTime).length() > 10){
											createTime = createTime / 1000;
										}
										
										// Seconds are scaled back to milliseconds for FileObj, and
										// zero means unknown so it is not set.
										try {
											if (lastModified != 0){											
											    fs[j].setLastModified(Long.valueOf(lastModified) * 1000);
											}											
										} catch(Exception ie)
										{
											Log.e("SearchFile.java",ie.toString());
										}	
										
										try {
											if (createTime != 0){											
												fs[j].setCreateTime(Long.valueOf(createTime) * 1000);
												}	
										} catch(Exception ie)
										{
											Log.e("SearchFile.java",ie.toString());
										}	
																										
										
										// The download URL comes from the connection for the entry
										// id.
										String sourceUri = getHcConnection().getDownloadUrl(id);								
										fs[j].setSourceUri(sourceUri);
										
										String ss = null;

										String mType = null;
										// Takes the argument text from two characters after its
										// first ':' up to two characters before its first ',';
										// getThumbnailUrl only checks whether that text starts
										// with "image" or "video".
										mType = input.substring(input.indexOf(':')+2, input.indexOf(',')-2);	
									
										if (mType != null)
										     ss = getThumbnailUrl(apiCfg,mType,id);
										fs[j].setThumbnailUri(ss);
	
										//get parent name
										String[] strs = getParentFileInfo(apiCfg,parentId);
										// Parent details apply only when the lookup returned all
										// three slots; each time string is parsed as whole
										// seconds, and a failed parse is only logged.
										if(strs != null && strs.length == 3){
											fs[j].setParentName(strs[0]);
											try {
												if (strs[1] != null){
												    fs[j].setParentLastModified(Long.valueOf(strs[1]) * 1000);
												}
											}catch(Exception ie)
											{
												Log.e("SearchFile.java",ie.toString());
											}
											try {
												if (strs[2] != null){
													fs[j].setParentCreateTime(Long.valueOf(strs[2]) * 1000);
												}	
											}catch(Exception ie)
											{
												Log.e("SearchFile.java",ie.toString());
											}	
										}
									}
								} // end go through each entry
	
								// Every good page is sent as it is built. Only the last page of
								// folder index 1 carries the end flag, and page numbers start at 1
								// within each folder.
								if (i == resultpageCount - 1) {
									getMsgObj().setFileObjFiles(fs);
	
									if (folderIdx == 1) {
										getMsgObj().setEndPage(true);
									} else {
										getMsgObj().setEndPage(false);
									}
									getMsgObj().setPageNum(i + 1);
									sendMessageToRemote(0, resultCode);
								} else {
									// get next, onepage
									getMsgObj().setFileObjFiles(fs);
	
	
									getMsgObj().setEndPage(false);
	
	
									getMsgObj().setPageNum(i + 1);
									sendMessageToRemote(0, resultCode);
								}
	
							} else { 
								// With a single non-zero status the server code is converted; any
								// other status count gives 999.
								if (status.getLength() == 1) {
									if(DBG) Log.d("SearchFile.java","search fail!");
	
									errCode = HcAwsErrorCoverter.converter(
											Integer.valueOf(status.item(0)
													.getTextContent()));
								} else {
									if(DBG) Log.d("SearchFile.java","search fail!");
									errCode = 999;
								}
							}
							
						} // end pages
	
					} else {
						// Non-200 status for the first request of a folder.
						if(DBG) Log.d("SearchFile.java","error");
						errCode = 999;
					}
				}	
				
			} catch (Exception e) {
				// Parse, I/O or indexing failures anywhere in the folder loop end the whole search
				// with 999.
				e.printStackTrace();
				errCode = 999;
			}

		} catch (HcOperationException e) {
			
			// Error 206 from the connection is reported as 6005; other codes pass through.
			if(e.getErrCode() == 206)
				errCode = 6005;
			else
				errCode = e.getErrCode();
			e.printStackTrace();

		} catch(NullPointerException e) {
			
			errCode = 999;
			e.printStackTrace();
		}
		
		// Successful pages were already sent inside the loop, so only a non-zero code is sent
		// here.
		if (errCode != 0) {
			sendMessageToRemote(errCode, resultCode);
		}

		return errCode;
	}

	/**
	 * Cancellation wins over the given outcome: a cancelled task always reports 6004.
	 */
	private void sendMessageToRemote(int errCode, int resultCode) {
		if(DBG) Log.d("SearchFile.java","errCode="+errCode + ",resultCode="+resultCode);
		if (isCancelled())
			sendErrorMessage(6004);
		else {
			if (errCode == 0) {
				sendCallbackMessage(resultCode);
			} else {
				sendErrorMessage(errCode);
			}
		}
	}
	
	/**
	 * Builds a thumbnail URL for an image or video entry, or returns null for other types or a
	 * missing config.
	 */
	public String getThumbnailUrl(ApiConfig apiCfg, String mType, String fd)
    {
		String contentUrl = null;		
		
		if (apiCfg == null)
    	return null;	


		String contentSource = null;		
		
		// Only a prefix at index 0 counts, so "image/jpeg" matches and "x-image" does not.
		if (mType.indexOf("image") == 0){
			contentUrl = "/webrelay/getresizedphoto/";
			contentSource = "pfd="+fd+",st=2,pv=true";	
		}else if (mType.indexOf("video") == 0){
			contentUrl = "/webrelay/getvideosnapshot/";			
			contentSource = "fi="+ fd +",pv=false";
		}else {						
			return null;
		}
		
    	
    	// The content descriptor is Base64 encoded and placed in the path as the name of a .jpg
    	// file.
    	String enfd = Base64.encodeToBase64String(contentSource);		
		// The URL goes to the web relay host, carries the token in the path, and adds the current
		// cookie sid as the dis parameter.
		contentUrl = "https://"+apiCfg.webRelay+contentUrl+ apiCfg.token+"/"+enfd+".jpg?dis="+ ApiCookies.sid+"&ecd=1";

		return contentUrl;	
    }
	/**
	 * Looks up a folder's display name, last write time and creation time, returned as a 3-slot
	 * array in that order. It returns null on non-200 or any exception. A 200 reply with a
	 * non-zero status still returns and caches an array of three nulls.
	 */
	private String[] getParentFileInfo(ApiConfig apiCfg, String fd) {
		String ParentName = null;
		String parentlastmodifytime = null;
		String parentCreateTime = null;
		String []tmpStr = new String[3];
		
		// A cached array is returned as is, including an all-null one from an earlier failed
		// status.
		if (parentInfoMap.containsKey(fd)){
			return parentInfoMap.get(fd);
		}
		try {
			getAwsFileInfo comPath = new getAwsFileInfo(getUserContext(),
					apiCfg.infoRelay,  apiCfg.token, "1",fd);
			HttpResponse rsp = comPath.execute();

			int statusCode = rsp.getStatusLine().getStatusCode();
			if (statusCode == 200) {			
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory
						.newDocumentBuilder();
				InputStream is;
				Document doc;
				String responseContent;
				
				// With debugging on, the body is read into a string so it can be logged; otherwise
				// the stream is parsed directly.
				if(DBG) {
					responseContent = EntityUtils.toString(
							rsp.getEntity());
					if(DBG) Log.d("SearchFile.java","getParentFileInfo responseContent =" + responseContent );
					is = new ByteArrayInputStream(
							responseContent.getBytes());
					doc = docBuilder.parse(is);
				} else {
					doc = docBuilder.parse(rsp.getEntity()
							.getContent());
				}
				
				Element docElement = doc.getDocumentElement();
				NodeList status = docElement
						.getElementsByTagName("status");
				if (status.getLength() == 1
						&& status.item(0).getTextContent()
								.equals("0")) {
					
					ParentName = docElement.getElementsByTagName("display").item(0).getTextContent();
					
					// The display name arrives Base64 encoded and is decoded as UTF-8.
					ParentName = new String(Base64.decodeFast(ParentName),"UTF8");
					// "CircleFolder" is shown as "FamilyFolder"; other names pass through
					// unchanged.
					if (ParentName.equals("MySyncFolder")){
						ParentName = "MySyncFolder";
					}else if(ParentName.equals("CircleFolder")){
						ParentName = "FamilyFolder";
					}
					// A direct lastwritetime element is preferred; otherwise the value is cut from
					// the literal or URL-encoded tag inside the attribute text.
					if(docElement.getElementsByTagName("lastwritetime").item(0) != null){
						parentlastmodifytime = docElement.getElementsByTagName("lastwritetime").item(0).getTextContent();
					}else if(docElement.getElementsByTagName("attribute").item(0) != null){
						String attribute = docElement.getElementsByTagName("attribute").item(0).getTextContent();
						if(DBG) Log.d("SearchFile.java","ATTRIBUTE: " + attribute );
						
						int start = -1;
						int end = -1;
						String sToken="";
						if (attribute.contains("<lastwritetime>")){
							sToken="<lastwritetime>";
							start = attribute.indexOf("<lastwritetime>");
						}else if (attribute.contains("%3Clastwritetime%3E")){
							sToken="%3Clastwritetime%3E";
							start = attribute.indexOf("%3Clastwritetime%3E");
						}
						if (attribute.contains("</lastwritetime>")){
							end = attribute.indexOf("</lastwritetime>");
						}else if (attribute.contains("%3C%2Flastwritetime%3E")){
							end = attribute.indexOf("%3C%2Flastwritetime%3E");
						}
						if(start != -1 && end != -1){
							parentlastmodifytime = attribute.substring(start+sToken.length(), end);
						}
					}
					
					// Creation time follows the same order: the element first, then the attribute
					// text.
					if(docElement.getElementsByTagName("creationtime").item(0) != null){
						parentCreateTime = docElement.getElementsByTagName("creationtime").item(0).getTextContent();
					}else if(docElement.getElementsByTagName("attribute").item(0) != null){
						String attribute = docElement.getElementsByTagName("attribute").item(0).getTextContent();
						if(DBG) Log.d("SearchFile.java","ATTRIBUTE: " + attribute );
												
						int start = -1;
						int end = -1;
						String sToken="";
						if (attribute.contains("<creationtime>")){
							sToken="<creationtime>";
							start = attribute.indexOf("<creationtime>");
						}else if (attribute.contains("%3Ccreationtime%3E")){
							sToken="%3Ccreationtime%3E";
							start = attribute.indexOf("%3Ccreationtime%3E");
						}
						if (attribute.contains("</creationtime>")){
							end = attribute.indexOf("</creationtime>");
						}else if (attribute.contains("%3C%2Fcreationtime%3E")){
							end = attribute.indexOf("%3C%2Fcreationtime%3E");
						}
						if(start != -1 && end != -1){
							parentCreateTime = attribute.substring(start+sToken.length(), end);
						}
					}
					
				}
				if(DBG) Log.d("SearchFile.java","parentName="+ParentName+",parentCreateTime="+parentCreateTime+",parentlastmodifytime="+parentlastmodifytime);
				tmpStr[0] = ParentName;
				tmpStr[1] = parentlastmodifytime;
				tmpStr[2] = parentCreateTime;	
				// The result is cached under the requested id, so later entries with the same
				// parent skip the request.
				parentInfoMap.put(fd,tmpStr);
				
				return tmpStr;			
			
			}
			else
			{
				// Non-200 responses are not cached, so the next entry with this parent asks again.
				return null;
			}
		} catch (Exception e) {	
			e.printStackTrace();
			return null;
		}
	}

}
