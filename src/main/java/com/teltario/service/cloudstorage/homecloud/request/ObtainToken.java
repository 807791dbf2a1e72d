package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Sends an XML obtaintoken request to the given host and turns a 2xx reply into an
 * ObtainTokenResult. Any other status becomes an IOException.
 */
public class ObtainToken extends HcAwsRequest<ObtainTokenResult> {

    private static final boolean DBG = HcConstants.DBG;

    private String mUserId;
    private String mDeviceId;
    private String mAccessCode;

    /**
     * Obtains the AWS service token {@link ObtainTokenResult} from the given
     * aws domain name {@code host}, using the user id and the access code.
     *
     * @param context the user context
     * @param userid the user id
     * @param deviceid the device id
     * @param host the aws domain name
     * @param password the access code
     * @throws HcOperationException if the request body cannot be encoded
     */
    public ObtainToken(UserContext context, String userid, String deviceid,
            String host, String password) throws HcOperationException {
        // The URL and body come from static helpers because they must exist before the super
        // constructor runs. An encoding failure therefore escapes from this constructor.
        super(context, createUrl(host), createRequestbody(userid, password));

        mUserId = userid;
        mDeviceId = deviceid;
        mAccessCode = password;
    }

    @Override
    protected ObtainTokenResult onReceiveResponse(HttpResponse response) throws IOException {
        HttpEntity respondEntity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        // The body is read before the status check so that the error text can travel in the
        // IOException message.
        String responseBody = EntityUtils.toString(respondEntity);
        // Check if the request succeed
        if (statusLine.getStatusCode() / 100 == 2) {
            return ObtainTokenResult.parse(responseBody);
        } else {
            // Server Logical error
            if (DBG) {
                Log.e("ObtainToken", "getStatusCode() = " + statusLine.getStatusCode());
            }
            throw new IOException(responseBody);
        }
    }

    private static HttpEntity createRequestbody(String userid,
            String password) throws HcOperationException {
        try {
            // Values are escaped for XML, and a null userid or password is written as the
            // text "null". isverbos is always "1".
            String request = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                            + "<obtaintoken>\n"
                            + "  <userid>%s</userid>\n"
                            + "  <accesscode>%s</accesscode>\n"
                            + "  <isverbos>%s</isverbos>\n"
                            + "</obtaintoken>\n", escapeXml(userid),
                            escapeXml(password), "1");
            // The body holds the access code, so it is not logged
            Log.d("ObtainToken", "requestBody created");
            return new StringEntity(request, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Reached only if the runtime cannot encode UTF-8.
            throw new HcOperationException(6002,
                    "function is unsupported on the device.");
        }
    }

    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    protected static String createUrl(String host) {
        Log.d("ObtainToken", "createUrl host=" + host);
        return "https://" + host + "/sg/member/obtaintoken/";
    }
}
