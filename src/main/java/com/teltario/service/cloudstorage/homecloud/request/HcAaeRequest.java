package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpEntity;

/**
 * One request to the account server (AAE: device profiles, wake-up); sent as a home cloud
 * request.
 */
public abstract class HcAaeRequest<T> extends HcAwsRequest<T> {

    protected HcAaeRequest(UserContext context, String url, HttpEntity body) {
        super(context, url, body);
    }
}
