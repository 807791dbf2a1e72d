package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Gets a thumbnail url of the device; the answer is handed back as it came.
 */
public class getAwsThumnail extends HcAwsRequest<HttpResponse> {

    public getAwsThumnail(UserContext context, String url) {
        super(context, url, null);
    }

    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) throws IOException {
        return response;
    }
}
