/*
 * Looks up one cloud entry's last-write time and hands it to a listener instead of a messenger.
 * doInBackground may first wait a back-off delay. It then fetches the API configuration from the
 * shared connection, sends a file-info request, parses the XML reply, and takes the time from a
 * lastwritetime element or from tag text inside an attribute element. Once the delay has passed,
 * each path calls a non-null listener once, and cancellation turns that call into a 6004 failure.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileLastModifiedTime extends UserConnectionTask {
	private static final String TAG = "GetFileLastModifiedTime";
	private static final boolean DBG = HcConstants.DBG;

	private String mEntryId;
	private String mIsFolder;
	private int  mTryCounter;
	private HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener mListener;

	@Override
	int getResponseType() {
		return 106;
	}

	public GetFileLastModifiedTime(UserContext userContxet, HcConnection hCon,
								   String entryId,boolean isFolder, int tryCounter, HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener listener) {
		// With no message object or messenger given to the base task, results reach the caller
		// only through mListener.
		super(userContxet, null, null, hCon);
		mEntryId = entryId;
		mIsFolder = isFolder?"1":"0";
		mTryCounter = tryCounter;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Object... arg0) {
		if (DBG) Log.d(TAG, "run " + TAG);
		String lastModified = "";
		if(DBG) Log.d("devtest",TAG+" mTryCounter:"+mTryCounter);
		// The delay grows linearly: a tryCounter of 3 sleeps 6000 ms, and 0 skips the wait. An
		// interrupted wait returns 999 with no callback.
		if(mTryCounter!=0){
			try {
				Thread.sleep(mTryCounter*2000);
			} catch (InterruptedException e) {
				Log.e(TAG, TAG+" error:" + e.toString());
				return 999;
			} catch (Exception e){
				Log.e(TAG, TAG+ " Exception error:" + e.toString());
				return 999;
			}

		}

		// Stays 999 unless a status-0 reply or an HcOperationException sets it, so a non-OK HTTP
		// status or a parse failure ends as 999.
		int errCode = 999;
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			if(apiCfg == null){
				if(isCancelled()){
					if(mListener!=null)
						mListener.onFailed(6004, "the connection has been canceled.");
				} else {
					if(mListener!=null)
						mListener.onFailed(6005, "apiCfg is null");
				}
				// Returns 6005 even when the listener was told 6004.
				return 6005;
			}

			getAwsFileInfo request = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, mIsFolder,  mEntryId);

			HttpResponse response = request.execute();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// the platform parser does not support this feature
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(response.getEntity().getContent());

				Element ele = doc.getDocumentElement();

				// Only a reply with exactly one status element is interpreted.
				NodeList child = ele.getElementsByTagName("status");
				if (child.getLength() == 1) {
					String value = child.item(0).getTextContent();
					if (value.equals("0")) {

						// A direct lastwritetime element wins over the attribute text. With
						// neither, lastModified stays empty, yet the call still succeeds.
						if(ele.getElementsByTagName("lastwritetime").item(0) != null) {
							lastModified = ele.getElementsByTagName("lastwritetime").item(0).getTextContent();
						} else					if(ele.getElementsByTagName("attribute").item(0) != null) {
							String attr = ele.getElementsByTagName("attribute").item(0).getTextContent();
							if(DBG) Log.d(TAG, "ATTRIBUTE: "+attr);

							int beginIdx = -1;
							int endIdx = -1;
							String beginTag = null;
							// Each tag may be raw or percent-encoded, and the two are searched
							// independently, so a raw opening tag can pair with an encoded closing
							// one.
							if(attr.contains("<lastwritetime>")) {
								beginIdx = attr.indexOf("<lastwritetime>");
								beginTag = "<lastwritetime>";
							}else if(attr.contains("%3Clastwritetime%3E")) {
								beginIdx = attr.indexOf("%3Clastwritetime%3E");
								beginTag = "%3Clastwritetime%3E";
							}
							if(attr.contains("</lastwritetime>")) {
								endIdx = attr.indexOf("</lastwritetime>");
							}
							else if(attr.contains("%3C%2Flastwritetime%3E")) {
								endIdx = attr.indexOf("%3C%2Flastwritetime%3E");
							}


							if(beginIdx != -1 && endIdx != -1) {
								// Example: attr "x<lastwritetime>T1</lastwritetime>" gives
								// beginIdx 1 plus a tag length of 15, so the substring spans 16 to
								// endIdx 18 and yields "T1". A closing tag before that start makes
								// substring throw, which leaves 999.
								lastModified = attr.substring(beginIdx + beginTag.length(), endIdx);
							}
						}
						if(DBG) Log.d(TAG, "lastModify: "+lastModified);

						errCode = 0;

					} else if (child.getLength() == 1) {
						errCode = HcAwsErrorCoverter.converter(Integer.valueOf(child.item(0).getTextContent()));
					}
				}

			}

		} catch (HcOperationException e) {
			// Code 206 is reported as 6005, the same code used when no API configuration is
			// available.
			if(e.getErrCode() == 206) errCode = 6005;
			else errCode = e.getErrCode();

			Log.e(TAG, e.toString());

		} catch (NullPointerException e) {
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		if(DBG) Log.d(TAG, "errCode=" + errCode + ", isCancelled="+isCancelled());
		// Cancellation is checked after the work, so a finished request still reports 6004 to the
		// listener, while the return value keeps the real code.
		if(errCode==0) {
			if(isCancelled()){
				if(mListener!=null) mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if(mListener!=null) mListener.onCompleted(lastModified);
			}
		} else {
			if(isCancelled()) {
				if(mListener!=null) mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if(mListener!=null) mListener.onFailed(errCode,"");
			}
		}
		return errCode;
	}
}
