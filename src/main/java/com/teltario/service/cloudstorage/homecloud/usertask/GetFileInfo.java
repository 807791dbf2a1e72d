/*
 * Looks up one file or folder on the server and fills the caller's FileObj with its name, parent,
 * size, times, download and thumbnail addresses and parent folder name, then reports through the
 * superclass messaging. doInBackground posts an entry-info request and parses the XML reply. When
 * the time elements are absent it scrapes the times out of the attribute text, and it then calls
 * getThumbnailUrl and getFileName, the latter making a second request for the parent folder's
 * display name. Success sends resultCode; every failure or cancellation sends an error code
 * instead.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetFileInfo extends UserConnectionTask {
	private static final boolean DBG = HcConstants.DBG;
	private static final String TAG = "GetFileInfo.java";
	private MsgObj.FileObj fileObj;
	/**
	 * Value sent on success; this class never changes it.
	 */
	short resultCode = 1;

	public GetFileInfo(UserContext userContext, MsgObj.FileObj fileObj,
			Messenger responseMessenger, HcConnection connection) {
		super(userContext, getMsgObj(userContext), responseMessenger, connection);
		this.fileObj = fileObj;
	}
	
	/**
	 * Static because it runs inside the super call, before the instance exists; the message object
	 * is built from the user id and token with a fixed first argument of 6.
	 */
	private static MsgObj getMsgObj(UserContext userContext) {
		MsgObj.StorageObj storageObj = new MsgObj.StorageObj(6,
				userContext.getUserId(), userContext.getToken());
		return new MsgObj(storageObj);
	}

	/**
	 * A non-200 HTTP status skips parsing and keeps errCode at 999. A successful reply that lacks
	 * a required element, or holds a non-numeric size or time, throws and ends as 999.
	 * Cancellation is checked only at the end, so a cancelled task still makes its requests and
	 * then reports 6004.
	 */
	@Override
	protected Integer doInBackground(Object... params) { 
		if (DBG) Log.d(TAG, "run " + TAG);
		String lastModify = null, mimeType = null, parentId = null, displayName = null, thumbnailUrl = null, 
				isFolderValue, sourceUrl, createTime = null;
		long fileSize = 0;
		int errCode = 999;
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			if(apiCfg == null){
				if(isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				return 6005;
			}
			String fileId = fileObj.getFileId();
			boolean isFolder = fileObj.getIsDirectory();
			if(DBG) Log.d(TAG, "in first try");
			getAwsFileInfo request = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, isFolder ? "1" : "0", fileId);
			HttpResponse response = request.execute();
			if(DBG) Log.d(TAG, "in second try");
			if (response.getStatusLine().getStatusCode() == 200) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder build = dbf.newDocumentBuilder();
				Document doc = build.parse(response.getEntity().getContent());
				Element root = doc.getDocumentElement();
				if(DBG)Log.d(TAG, "doc: " + root.getTextContent());
				NodeList nodes = root.getElementsByTagName("status");
				// The reply must hold exactly one status element equal to "0"; zero or several
				// give 999, and any other single value goes through the converter, with a
				// non-numeric one throwing and ending as 999.
				if(nodes == null || nodes.getLength() != 1 || !nodes.item(0).getTextContent().equals("0")){
					if((nodes == null || nodes.getLength() != 1)) {
						errCode = 999;
					} else {
						errCode = HcAwsErrorCoverter.converter(Integer.valueOf(nodes.item(0).getTextContent()));
					}
				} else {
					isFolderValue = root.getElementsByTagName("isfolder").item(0).getTextContent();
					String display = root.getElementsByTagName("display").item(0).getTextContent();
					// The display name arrives Base64-encoded and is decoded as UTF-8.
					displayName = new String(Base64.decodeFast(display), "UTF8");
					parentId = root.getElementsByTagName("parent").item(0).getTextContent();
					
					// Without a lastwritetime element, the value is cut from the attribute text,
					// whose opening and closing tags are each looked for plain or URL-encoded,
					// separately. Example: "<lastwritetime>1600.5</lastwritetime>" gives start 0,
					// and the substring from 15 (the tag length) to the closing tag is "1600.5".
					// If either tag is missing, lastModify stays null.
					if(root.getElementsByTagName("lastwritetime").item(0) != null) {
						lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
					} else {
						String decodeString = root.getElementsByTagName("attribute").item(0).getTextContent();
						if(DBG) Log.d(TAG, "ATTRIBUTE: " + decodeString);
						int start = -1, end = -1;
						String matchString = null;
						if(decodeString.contains("<lastwritetime>")){
							start = decodeString.indexOf("<lastwritetime>");
							matchString = "<lastwritetime>";
						} else if(decodeString.contains("%3Clastwritetime%3E")) {
							start = decodeString.indexOf("%3Clastwritetime%3E");
							matchString = "%3Clastwritetime%3E";
						}
						
						if(decodeString.contains("</lastwritetime>")){
							end = decodeString.indexOf("</lastwritetime>");
						} else if(decodeString.contains("%3C%2Flastwritetime%3E")) {
							end = decodeString.indexOf("%3C%2Flastwritetime%3E");
						}
						
						if(start != -1 && end != -1) lastModify = decodeString.substring(start + matchString.length(), end);
					}  
					
					if(DBG) Log.d(TAG, "lastModify: " + lastModify);
					
					
					//creation time
					if(root.getElementsByTagName("creationtime").item(0) != null) {
						createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
					} else {
						String decodeString = root.getElementsByTagName("attribute").item(0).getTextContent();
						if(DBG) Log.d(TAG, "ATTRIBUTE: " + decodeString);
						int start = -1, end = -1;
						String matchString = null;
						if(decodeString.contains("<creationtime>")){
							start = decodeString.indexOf("<creationtime>");
							matchString = "<creationtime>";
						} else if(decodeString.contains("%3Ccreationtime%3E")) {
							start = decodeString.indexOf("%3Ccreationtime%3E");
							matchString = "%3Ccreationtime%3E";
						}
						
						if(decodeString.contains("</creationtime>")){
							end = decodeString.indexOf("</creationtime>");
						} else if(decodeString.contains("%3C%2Fcreationtime%3E")) {
							end = decodeString.indexOf("%3C%2Fcreationtime%3E");
						}
						
						if(start != -1 && end != -1) createTime = decodeString.substring(start + matchString.length(), end);
					}  
					
					if(DBG) Log.d(TAG, "createTime: " + createTime);
					
					// Only entries whose isfolder text is "0" read a MIME type and size; folders
					// keep size 0 and a null MIME type, which also skips the thumbnail.
					if (isFolderValue.equals("0")) {
						mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
						fileSize = Long.valueOf(root.getElementsByTagName("filesize").item(0).getTextContent());
					}				
					// The download address comes from the connection, not from the reply.
					sourceUrl = getHcConnection().getDownloadUrl(fileId);
					Log.d(TAG, "getUrl = " + sourceUrl);
					if (mimeType != null) {
						thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, fileId);
					}
					if (DBG) Log.d(TAG, 
							"GET FILE INFO: name = " + displayName + " isfolder = " + isFolderValue + " size= " + fileSize + " mimeType = " + mimeType + 
							" parent= " + parentId + " lastModify= " + lastModify + " sourceUrl: " + sourceUrl + " thumbnailUrl: " + thumbnailUrl);
					fileObj.setFileName(displayName);
					fileObj.setParentId(parentId);
					fileObj.setFileSize(fileSize);
					// Server times are in decimal seconds, so 123 becomes 123000 ms. A null time makes
					// Double.valueOf throw, and the request then fails with 999.
					fileObj.setLastModified((long) (Double.valueOf(lastModify) * 1000));
					fileObj.setCreateTime((long) (Double.valueOf(createTime) * 1000));
					fileObj.setSourceUri(sourceUrl);
					fileObj.setThumbnailUri(thumbnailUrl);
					// A failed parent lookup sets a null parent name without failing the request.
					fileObj.setParentName(getFileName(apiCfg, parentId));
					// The filled fileObj is attached to the task's message object before the
					// success message is sent.
					msgObj.setFileObjPath(fileObj);
					errCode = 0;
				}
			}
		} catch (HcOperationException e) {
			if(e.getErrCode() == 206) {
				errCode =  6005;
			} else {
				errCode =  e.getErrCode();
			}
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
			errCode = 999;
		}  catch (Exception e) {  
			e.printStackTrace();
			if(DBG) Log.d(TAG, "HttpOperation error.");
			errCode = 999;
		}
		if(DBG) Log.d(TAG, "errCode=" + errCode + ",resultCode=" + resultCode);
		if(errCode == 0) {
			if(isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		} else {
			if(isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}

	@Override
	int getResponseType() {
		return 106;
	}
	
	/**
	 * Only MIME types starting with "image" or "video" get an address; other types, and a null
	 * config, give null. The file parameters are Base64-encoded into the path, which ends in
	 * ".jpg" and carries the session id from ApiCookies. Example: an image with id 42 encodes
	 * "pfd=42,st=2,pv=true".
	 */
	public String getThumbnailUrl(ApiConfig apiCfg, String mimeType, String fileId) {
		if(apiCfg == null) return null;
        String type;
        String css;
                
        if (mimeType.indexOf("image") == 0){
            type = "/webrelay/getresizedphoto/";
            css = "pfd=" + fileId + ",st=2,pv=true";
        }else if (mimeType.indexOf("video") == 0){
            type = "/webrelay/getvideosnapshot/";
            css = "fi=" + fileId + ",pv=false";
        }else{
            return null;
        }
        
        css = Base64.encodeToBase64String(css);
        
        String thumbnailUrl = "https://" + apiCfg.webRelay + type + apiCfg.token +"/"+ css + ".jpg"
                        + "?dis=" + ApiCookies.sid + "&ecd=1";
        
        return thumbnailUrl;
    }
	
	/**
	 * Posts an entry-info request for the parent as a folder and returns its decoded display name.
	 * It returns null on a non-200 reply, on anything other than a single status of "0", or on any
	 * exception. The finally block shuts the HTTP operation down on every path, the early returns
	 * included.
	 */
	private String getFileName(ApiConfig apiCfg, String parentId) {
	    String data = "<getentryinfo><token>"+apiCfg.token+"</token><isfolder>1</isfolder><entryid>"+parentId+"</entryid></getentryinfo>";
	    String url = "https://"+apiCfg.infoRelay + "/fsentry/getentryinfo/";
	    HttpOperation httpOperation = new HttpOperation();
	    try {
	    	HttpResponse response = httpOperation.doPost(url, data);
	    	if(response.getStatusLine().getStatusCode()==200){
	    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    		DocumentBuilder build = dbf.newDocumentBuilder();
	    		Document doc = build.parse(response.getEntity().getContent());
	    		Element root = doc.getDocumentElement();
	    		if(DBG) Log.d(TAG, "doc: "+root.getTextContent());
	    		NodeList nodes = root.getElementsByTagName("status");
	    		Node node;
	    		if(nodes==null || nodes.getLength()!=1){
	    			return null;
	    		}
	    		node =  nodes.item(0);
	    		if(!node.getTextContent().equals("0")) return null;
	    		String display = root.getElementsByTagName("display").item(0).getTextContent();
	    		return new String(Base64.decodeFast(display),"UTF8");
	    	}
	    } catch (Exception e){
	    	return null;
	    } finally {
	    	httpOperation.shutDown();
	    }
		return null;
	}
}
