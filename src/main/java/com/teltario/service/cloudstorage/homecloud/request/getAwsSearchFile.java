package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * A full-text query of the device's search server: the entries of folder whose names match the
 * query, from the index start on; the answer is handed back as it came.
 */
public class getAwsSearchFile extends HcAwsRequest<HttpResponse> {

    public getAwsSearchFile(UserContext context, String searchServer, String token, String userId, String query,
            String start, String folder) {
        super(context, "https://" + searchServer + "/fulltext/sqlquery/" + token + "/",
                xml("<sqlquery><userid>" + TextUtils.htmlEncode(userId) + "</userid>" + query + "<startindex>" + start
                        + "</startindex><ancestorid>" + folder + "</ancestorid></sqlquery>"));
    }

    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) throws IOException {
        return response;
    }
}
