/*
 * Resolves a download URI for each file in the task's message object and reports one outcome
 * through the base task's messages. For every entry it sends a file-info request. When the XML
 * reply's status is 0, it asks the shared connection for a download URL, sets it on the file
 * object and passes that object to setFileObjPath. A failing file does not stop the loop, but an
 * exception does. Cancellation, checked afterwards, turns the final report into 6004.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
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

public class GetFileSourceURI extends UserConnectionTask {
    private static final String TAG = "GetFileSourceURI.java";
    private static final boolean DBG = HcConstants.DBG;

    /**
     * Taken from the message object; entries that resolve get their source URI set.
     */
    private MsgObj.FileObj[] files;
    /**
     * Not assigned anywhere in this class, so a successful run sends 1 as its callback result.
     */
    short resultCode = 1;

    @Override
    int getResponseType() {
        return 126;
    }

    public GetFileSourceURI(UserContext userContxet, MsgObj msgObj, Messenger msger,
                            HcConnection hCon) {
        super(userContxet, msgObj, msger, hCon);
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        if (DBG)
            Log.d(TAG, "run " + TAG);

        int errCode = 999;

        try {
            ApiConfig apiCfg = getHcConnection().getApiConfig(false);
            if (apiCfg == null) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }

                // Returns 6005 even when 6004 was sent because of cancellation.
                return 6005;
            }

            // A null array makes files.length throw inside the inner try, whose catch leaves
            // errCode at 999.
            files = getMsgObj().getFileObjFiles();

            try {
                int index = 0;
                // keeps the last failure code; a later success does not clear it
                int result = 0;
                if (DBG)
                    Log.d(TAG, "in first try");
                // An empty array skips the loop, so result stays 0 and success is reported with
                // nothing resolved.
                for (index = 0; index < files.length; index++) {

                    String entryId = files[index].getFileId();
                    String isFolder = files[index].getIsDirectory()?"1":"0";
                    getAwsFileInfo request = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, isFolder,  entryId);

                    HttpResponse response = request.execute();
                    if (DBG)
                        Log.d(TAG, "in second try");
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory
                                .newInstance();
                        try {
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException e) {
                            // the platform parser does not support this feature
                        }
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(response.getEntity().getContent());
                        if (DBG)
                            Log.d(TAG, "doc: " + doc.getDocumentElement().getTextContent());

                        Element ele = doc.getDocumentElement();

                        NodeList child = ele.getElementsByTagName("status");
                        // Any status-element count other than one, like a non-OK HTTP status,
                        // marks the run 999, but later files are still processed.
                        if (child.getLength() == 1) {
                            String value = child.item(0).getTextContent();
                            if (value.equals("0")) {

                                // The URL comes from the connection by entry id; the reply only
                                // decides whether it is fetched.
                                String sourceUrl = getHcConnection().getDownloadUrl(entryId);

                                if (DBG) {
                                    Log.d(TAG, "GET FILE INFO: entryId=" + entryId
                                            + ",sourceUrl: " + sourceUrl);
                                }

                                MsgObj.FileObj obj = this.files[index];
                                obj.setSourceUri(sourceUrl);
                                // Files resolved before a later failure keep their URI, though the
                                // run then reports the failure code.
                                getMsgObj().setFileObjPath(obj);
                            } else if (child.getLength() == 1) {

                                // A non-numeric status makes valueOf throw, which abandons the
                                // remaining files and leaves 999.
                                result = HcAwsErrorCoverter.converter(Integer
                                        .valueOf(child.item(0).getTextContent()));
                            }
                        } else {
                            result = 999;
                        }

                    } else {
                        result = 999;
                    }

                }
                // Example: three files where the first gets a non-OK HTTP reply and the other two
                // succeed end with errCode 999.
                errCode = result;
            } catch (Exception e1) {
                // Reaching here skips the assignment to errCode, so it stays 999 whatever result
                // held.
                e1.printStackTrace();
                if (DBG)
                    Log.d(TAG, "HttpOperation error.");
            }

        } catch (HcOperationException e) {
            // Code 206 is reported as 6005, matching the missing-configuration case.
            if (e.getErrCode() == 206)
                errCode = 6005;
            else
                errCode = e.getErrCode();

            e.printStackTrace();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (DBG)
            Log.d(TAG, "errCode=" + errCode + ",resultCode=" + resultCode);
        // Cancellation wins over both success and failure codes, but the returned value keeps the
        // real code.
        if (errCode == 0) {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }
        } else {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendErrorMessage(errCode);
            }
        }

        return errCode;
    }
}
