/*
 * Sends a profile update for the current device to the /aae/updateprofile endpoint of the given
 * host and hands back the raw reply body. The constructor builds the XML body from the customer
 * id, device id and device ticket held in the UserContext, plus the caller's NAT type.
 * onReceiveResponse returns the body only for a 2xx status.
 */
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

public class UpdateProfile extends HcAaeRequest<String> {

    private static final boolean DBG = HcConstants.DBG;

    public UpdateProfile(UserContext context, String host, String natType) throws HcOperationException {
        super(context, "https://" + host + "/aae/updateprofile", createRequestbody(context, natType));
    }

    private static HttpEntity createRequestbody(UserContext context, String natType)
            throws HcOperationException {
        try {
            // String.format inserts the values as given, so a null becomes the text "null". The
            // NAT type sits inside a small JSON object within the devicenat element, and the
            // device status is always 2.
            String request = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                            + "<updateprofile>\n"
                            + "  <cusid>%s</cusid>\n"
                            + "  <deviceid>%s</deviceid>\n"
                            + "  <deviceticket>%s</deviceticket>\n"
                            + "    <profile> \n"
                            + "        <devicenat>{ \"nattype\" : \"%s\"}</devicenat> \n"
                            + "        <devicestatus>2</devicestatus> \n"
                            + "    </profile> \n"
                            + "</updateprofile>\n",
                            context.getCusId(),
                            context.getDeviceId(),
                            context.getDeviceTicket(),
                            natType);
            // The body holds the device ticket, so it is not logged
            if (DBG) Log.d("UpdateProfile", "requestBody created");
            return new StringEntity(request, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // A missing UTF-8 encoding is turned into the operation exception with code 6002.
            throw new HcOperationException(6002,
                    "function is unsupported on the device.");
        }
    }

    @Override
    protected String onReceiveResponse(HttpResponse response) throws IOException {
        // Read the receiver message from the response body
        HttpEntity respondEntity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        String responseBody = EntityUtils.toString(respondEntity);
        if (DBG) Log.d("UpdateProfile","responseBody=" + responseBody);
        // Integer division accepts 200 to 299: 204 / 100 is 2, while 302 / 100 is 3 and throws
        // with the reply body as the message.
        if (statusLine.getStatusCode() / 100 == 2) {
            return responseBody;
        } else {
            // Server Logical error
            if (DBG) Log.e("UpdateProfile", "getStatusCode() = " + statusLine.getStatusCode());
            throw new IOException(responseBody);
        }
    }

}
