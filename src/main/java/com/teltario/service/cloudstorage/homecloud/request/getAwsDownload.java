package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Gets a file of the device from the byte offset on (a Range request when offset > 0), with the
 * download's own client; the answer (200 or 206) is handed back with its stream open.
 */
public class getAwsDownload extends HcAwsRequest<HttpResponse> {
    private final HttpClient mClient;
    private final long mOffset;

    public getAwsDownload(UserContext context, HttpClient client, String url, long offset) {
        super(context, url, null);
        mClient = client;
        mOffset = offset;
    }

    @Override
    protected HttpClient getHttpClient() throws HcOperationException {
        return mClient != null ? mClient : super.getHttpClient();
    }

    @Override
    protected void addHeaders(HttpUriRequest request) {
        if (mOffset > 0) {
            request.addHeader("Range", "bytes=" + mOffset + "-");
        }
    }

    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) throws IOException {
        return response;
    }
}
