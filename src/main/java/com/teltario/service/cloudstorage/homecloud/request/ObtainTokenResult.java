/*
 * Turns the XML reply of the token request into a result object, and then into an ApiConfig for
 * later API calls. parse reads the status and the token. Only when the status is 0 and the token
 * is non-empty does it copy the relay hosts and account properties from the same document.
 * getApiConfig then copies those values into a new ApiConfig, adding a port to the relay addresses
 * when one is given. Every field is set only inside parse, so getApiConfig reflects whatever the
 * response held.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import net.obmevia.aws.api.ApiConfig;

import org.w3c.dom.Document;

public class ObtainTokenResult extends HcRequestResult {

    private String mToken;
    private String mInfoRelay;
    private String mFlieRelay;
    private String mRssRelay;
    private String mContentRelay;
    private String mWebRelay;
    private String mMediaRelay;
    private String mJobRelay;
    private String mSearchServer;
    private String mPackageDispaly;
    private String mCapacity;
    private String mExpireDate;
    private String mTeamFolderId;
    private String mDiskFreeSpace;
    private String mAdminAccount;

    /**
     * Shared failure result that parse returns when the response yields no document. Its token and
     * all properties stay null, and callers get this same instance each time.
     */
    public static final ObtainTokenResult FAILED = new ObtainTokenResult(999,null, false);

    private ObtainTokenResult(int status, String token, boolean successful) {
        super(status, successful);
        mToken = token;
    }

    public static ObtainTokenResult parse(String stringResponse) throws IOException{
        // The response holds the token, so it is not logged
        Log.d("ObtainTokenResult","ObtainTokenResult parse");
        ObtainTokenResult result = FAILED;
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(stringResponse);
        if (doc != null) {
            int status;
            try {
                // A missing or non-numeric status is reported as an IOException carrying the parse
                // error message, not as a failed result.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, "status"));
            } catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }
            // Retrieve the token
            String token = XmlResponseHandler.INSTANCE.getStringElement(doc, "token");
            // Both checks must pass, so status 0 with token "" still fails. A failed result gets a
            // null token and no properties are read.
            if (status != 0 || token == null || token.length() <= 0) {
                // status != 0 the ObtainToken should be failed.
                // or token is null the ObtainToken should be failed.
                result = new ObtainTokenResult(status,null, false);
            } else {
                result = new ObtainTokenResult(status,token, true);
                // Properties are read only after the token check, so failed results keep every
                // relay and account field null.
                result.parseProperties(doc);
            }
        }
        return result;
    }

    private void parseProperties(Document doc) {
        // Retrieve other properties
        mInfoRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "inforelay");
        mFlieRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "filerelay");
        mRssRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "rssrelay");
        mContentRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "contentrelay");
        mWebRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "webrelay");
        mMediaRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "mediarelay");
        mSearchServer = XmlResponseHandler.INSTANCE.getStringElement(doc, "searchserver");
        mJobRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, "jobrelay");
        mPackageDispaly = XmlResponseHandler.INSTANCE.getStringElement(doc, "display");
        mCapacity = XmlResponseHandler.INSTANCE.getStringElement(doc, "capacity");
        mExpireDate = XmlResponseHandler.INSTANCE.getStringElement(doc, "expire");
        mTeamFolderId = XmlResponseHandler.INSTANCE.getStringElement(doc, "teamfolderid");
        mDiskFreeSpace =  XmlResponseHandler.INSTANCE.getStringElement(doc, "diskfreespace");
        mAdminAccount = XmlResponseHandler.INSTANCE.getStringElement(doc, "teamadmin");
    }

    /**
     * Builds a fresh ApiConfig on each call. With a non-empty port, the web relay and search
     * server get ":port" appended, and each "/" in the info relay is replaced by ":port/", so
     * "relay/info" with port "8080" becomes "relay:8080/info". With a null or empty port, all
     * values are copied unchanged. The remaining fields are copied the same way in both branches.
     */
    public ApiConfig getApiConfig(String port) {
        ApiConfig apicfg = new ApiConfig();
        if(port != null && port.length() > 0) {
            apicfg.token = mToken;
            apicfg.webRelay = mWebRelay + ":" + port;
            apicfg.infoRelay = mInfoRelay.replace("/", ":" + port + "/");
            apicfg.searchServer = mSearchServer + ":" + port;
            apicfg.packageDisplay = mPackageDispaly;
            apicfg.capacity = mCapacity;
            apicfg.expireDate = mExpireDate;
            apicfg.teamFolderId = mTeamFolderId;
            apicfg.diskFreeSpace = mDiskFreeSpace;
            apicfg.teamAdmin = mAdminAccount;
        } else {
            apicfg.token = mToken;
            apicfg.webRelay = mWebRelay;
            apicfg.infoRelay = mInfoRelay;
            apicfg.searchServer = mSearchServer;
            apicfg.packageDisplay = mPackageDispaly;
            apicfg.capacity = mCapacity;
            apicfg.expireDate = mExpireDate;
            apicfg.teamFolderId = mTeamFolderId;
            apicfg.diskFreeSpace = mDiskFreeSpace;
            apicfg.teamAdmin = mAdminAccount;
        }
        // Only addresses and account values are logged; the token is left out.
        Log.d("ObtainTokenResult","apicfg.webRelay    =" + apicfg.webRelay);
        Log.d("ObtainTokenResult","apicfg.infoRelay   =" + apicfg.infoRelay);
        Log.d("ObtainTokenResult","apicfg.searchServer=" + apicfg.searchServer);
        Log.d("ObtainTokenResult","apicfg.teamFolderId=" + apicfg.teamFolderId);
        Log.d("ObtainTokenResult","apicfg.diskFreeSpace=" + apicfg.diskFreeSpace);
        Log.d("ObtainTokenResult","apicfg.teamAdmin = " + apicfg.teamAdmin);
        return apicfg;
    }
}
