/*
 * Parses the wake-up reply into a result. Status 0 means success and any other status means
 * failure, and the error description and time are read from any parsed document.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;

public class WakeupDeviceResult extends HcRequestResult {

    private String mErrorDesc;
    private String mTime;

    private WakeupDeviceResult(int status, boolean successful) {
        super(status, successful);
    }

    public static WakeupDeviceResult parse(String stringResponse) throws IOException {
        // A failed result with status 10 is returned when the reply yields no document; the error
        // and time fields then stay null.
        WakeupDeviceResult result = new WakeupDeviceResult(10, false);
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(stringResponse);
        if (doc != null) {
            int status;
            try {
                // A missing or non-numeric status raises an IOException instead of producing a
                // failed result.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, "status"));
            } catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }
            
            // status = 0 means success
            // other is false
            if (status == 0) {
                result = new WakeupDeviceResult(status, true);
            } else {
                result = new WakeupDeviceResult(status,false);
            }
        }

        // The error description and time are read for successful and failed statuses alike.
        if (doc != null) {
            // Retrieve the error description and time
            result.mErrorDesc = XmlResponseHandler.INSTANCE.getStringElement(doc, "errordesc");
            result.mTime = XmlResponseHandler.INSTANCE.getStringElement(doc, "time");
        }
        return result;
    }
}
