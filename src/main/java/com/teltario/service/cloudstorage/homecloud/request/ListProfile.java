/*
 * Posts the customer id, user ticket, device id and area guid as XML to a device manager host and
 * parses the reply into a ListProfileResult. As in ListAttableArea, a non-2xx status becomes an
 * IOException that carries the response body.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Lists the device profiles of an area (areaGuid; a device id narrows it to that device) at the
 * device manager host.
 */
public class ListProfile extends HcAaeRequest<ListProfileResult> {

    public ListProfile(UserContext context, String host, String deviceId, String areaGuid) {
        super(context, "https://" + host + "/aae/listprofile",
                xml("<?xml version=\"1.0\" encoding=\"utf-8\" ?><listprofile><cusid>"
                        + context.getCusId() + "</cusid><userticket>" + context.getUserTicket()
                        + "</userticket><deviceid>" + deviceId + "</deviceid><areaguid>" + areaGuid
                        + "</areaguid></listprofile>"));
    }

    @Override
    protected ListProfileResult onReceiveResponse(HttpResponse response) throws IOException {
        String body = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException(body);
        }
        return ListProfileResult.parse(body);
    }
}
