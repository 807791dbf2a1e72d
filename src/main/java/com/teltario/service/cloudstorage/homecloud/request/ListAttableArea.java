/*
 * Posts an XML body with the context's customer id and user ticket to the account server and
 * parses the reply into a ListAttableAreaResult. A non-2xx reply is thrown as an IOException whose
 * message is the response body, and HcAwsRequest.execute turns that into error 999.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.content.Context;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Lists the areas the signed-in user may attach, at the account server of the user's service
 * area (the one the vendor sign-in keeps in "pref.asus.account.authenticator").
 */
public class ListAttableArea extends HcAaeRequest<ListAttableAreaResult> {

    public ListAttableArea(UserContext context) {
        super(context, serviceArea(context.getAppContext()) + "/aae/listattachablearea",
                xml("<?xml version=\"1.0\" encoding=\"utf-8\" ?><listattachablearea><cusid>"
                        + context.getCusId() + "</cusid><userticket>" + context.getUserTicket()
                        + "</userticket></listattachablearea>"));
    }

    static String serviceArea(Context context) {
        String area = context.getSharedPreferences("pref.asus.account.authenticator", 0).getString("ServerArea", null);
        return area == null ? "https://aae-spweb.asuscloud.com" : area.startsWith("http") ? area : "https://" + area;
    }

    @Override
    protected ListAttableAreaResult onReceiveResponse(HttpResponse response) throws IOException {
        String body = EntityUtils.toString(response.getEntity());
        // Integer division keeps only the hundreds digit, so 200 and 206 pass while 302 or 404
        // fail.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException(body);
        }
        return ListAttableAreaResult.parse(body);
    }
}
