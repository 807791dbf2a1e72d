package com.teltario.socialnetwork.common;

/**
 * Why an engine call failed (see SNSException).
 */
public enum ERROR_CODE {
    UNAUTHORIZATION, PASSWORD_CHANGED, TOKEN_EXPIRED, UNKNOW_ERROR
}
