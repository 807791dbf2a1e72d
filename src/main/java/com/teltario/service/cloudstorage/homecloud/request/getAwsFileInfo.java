package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * The entry info of a file or folder (isFolder "1" or "0") on the device; the answer is handed
 * back as it came.
 */
public class getAwsFileInfo extends HcAwsRequest<HttpResponse> {

    public getAwsFileInfo(UserContext context, String infoRelay, String token, String isFolder, String entryId) {
        super(context, "https://" + infoRelay + "/fsentry/getentryinfo/",
                xml("<getentryinfo><token>" + token + "</token><isfolder>" + isFolder
                        + "</isfolder><entryid>" + entryId + "</entryid></getentryinfo>"));
    }

    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) throws IOException {
        return response;
    }
}
