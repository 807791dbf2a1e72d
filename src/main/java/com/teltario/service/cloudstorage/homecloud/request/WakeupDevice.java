/*
 * Asks the cloud server to wake a target device on behalf of the calling device. Either
 * constructor ends in the six-argument one. That constructor posts an XML body with the caller's
 * customer id, device id and ticket, plus the target device id, to /aae/wakeupdevice. The reply is
 * parsed into a WakeupDeviceResult only for a 2xx status.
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

public class WakeupDevice extends HcAaeRequest<WakeupDeviceResult> {

    private static final boolean DBG = HcConstants.DBG;

    private String mCusId;
    private String mDeviceTicket;
    private String mDeviceId;
    private String mToDeviceId;

    public WakeupDevice(UserContext context, String aaeDomain, String cusid, String deviceticket, String deviceid, String todeviceid) throws HcOperationException {
        super(context, aaeDomain + "/aae/wakeupdevice",
            createRequestbody(cusid, deviceticket, deviceid, todeviceid));
        mCusId = cusid;
        mDeviceTicket = deviceticket;
        mDeviceId = deviceid;
        mToDeviceId = todeviceid;
    }

    /**
     * @param context the user context
     * @param host The domain of cloud server
     * @param deviceId Target Device id
     */
    public WakeupDevice(UserContext context, String host, String deviceId) throws HcOperationException {
        // The sender identity is taken from the context, so only the target device id comes from
        // the caller.
        this(context, "https://" + host, context.getCusId(), context.getDeviceTicket(),context.getDeviceId(), deviceId);
    }

    private static HttpEntity createRequestbody(String cusid, String deviceticket, String deviceid, String todeviceid)
            throws HcOperationException {
        try {
            // The arguments are ordered cusid, deviceid, deviceticket, todeviceid to match the
            // element order, which differs from the parameter order. A null value is written as
            // "null".
            String request = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                            + "<wakeupdevice >\n"
                            + "  <cusid>%s</cusid>\n"
                            + "  <deviceid>%s</deviceid>\n"
                            + "  <deviceticket>%s</deviceticket>\n"
                            + "  <todeviceid>%s</todeviceid>\n"
                            + "</wakeupdevice >\n",
                            cusid, deviceid, deviceticket, todeviceid);
            // The body holds the device ticket, so it is not logged
            Log.d("WakeupDevice", "requestBody created");
            return new StringEntity(request, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new HcOperationException(6002,
                    "function is unsupported on the device.");
        }
    }

    @Override
    protected WakeupDeviceResult onReceiveResponse(HttpResponse response) throws IOException {
        // Read the receiver message from the response body
        HttpEntity respondEntity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        String responseBody = EntityUtils.toString(respondEntity);
        Log.d("WakeupDevice","responseBody="+responseBody);
        // Any status from 200 to 299 passes (for example, 202 / 100 is 2); any other status throws
        // with the body as the message.
        if (statusLine.getStatusCode() / 100 == 2) {
            return WakeupDeviceResult.parse(responseBody);
        } else {
            // Server Logical error
            if (DBG) Log.e("WakeupDevice", "getStatusCode() = " + statusLine.getStatusCode());
            throw new IOException(responseBody);
        }
    }

}
