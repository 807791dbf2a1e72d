package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * One request to a home cloud server (the device's WebStorage API): posts the body to the url
 * (or gets the url when there is no body) with the user context's client, and turns the answer
 * into T. A failed exchange becomes an HcOperationException (999).
 */
public abstract class HcAwsRequest<T> {
    private final UserContext mContext;
    private final String mUrl;
    private final HttpEntity mBody;
    private int mStatusCode;

    protected HcAwsRequest(UserContext context, String url, HttpEntity body) {
        mContext = context;
        mUrl = url;
        mBody = body;
    }

    /** An XML body in UTF-8 (text/xml). */
    protected static HttpEntity xml(String body) {
        try {
            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType("text/xml; charset=UTF-8");
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected UserContext getUserContext() {
        return mContext;
    }

    protected HttpClient getHttpClient() throws HcOperationException {
        return mContext.getHttpClient();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public T execute() throws HcOperationException {
        return execute(false);
    }

    /**
     * forceUpdate: the answer is asked of the server anew (no request here keeps answers).
     */
    public T execute(boolean forceUpdate) throws HcOperationException {
        String url = HttpOperation.resolve(mUrl);
        HttpUriRequest request;
        if (mBody != null) {
            HttpPost post = new HttpPost(url);
            post.setEntity(mBody);
            request = post;
        } else {
            request = new HttpGet(url);
        }
        addHeaders(request);
        try {
            HttpResponse response = getHttpClient().execute(request);
            mStatusCode = response.getStatusLine().getStatusCode();
            return onReceiveResponse(response);
        } catch (IOException e) {
            Log.e("HcAwsRequest", "request failed: " + e);
            throw new HcOperationException(999, "request failed: " + e.getMessage(), e);
        }
    }

    protected void addHeaders(HttpUriRequest request) {
    }

    protected abstract T onReceiveResponse(HttpResponse response) throws IOException;
}
