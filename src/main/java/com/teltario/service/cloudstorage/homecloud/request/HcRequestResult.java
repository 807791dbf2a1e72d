package com.teltario.service.cloudstorage.homecloud.request;

/**
 * What a home cloud request came to: the server's status code and whether it counts as success.
 */
public class HcRequestResult {
    private final int mResultCode;
    private final boolean mSuccessful;

    protected HcRequestResult(int resultCode, boolean successful) {
        mResultCode = resultCode;
        mSuccessful = successful;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public boolean isResultSuccess() {
        return mSuccessful;
    }
}
