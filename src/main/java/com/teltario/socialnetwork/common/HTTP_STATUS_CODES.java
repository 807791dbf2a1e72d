package com.teltario.socialnetwork.common;

/**
 * The HTTP status codes the engines check.
 */
public enum HTTP_STATUS_CODES {
    OK(200), UNAUTHORIZED(401), FORBIDDEN(403);

    private final int mCode;

    HTTP_STATUS_CODES(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
