package com.teltario.socialnetwork.exception;

import com.teltario.socialnetwork.common.ERROR_CODE;

/**
 * Thrown by the engines when a network call fails; the code tells the service how to report it.
 */
public class SNSException extends Exception {

    private ERROR_CODE mCode = ERROR_CODE.UNKNOW_ERROR;
    private String mMessage;

    public SNSException() {
        super();
    }

    public SNSException(ERROR_CODE code, String message) {
        super(message);
        mCode = code;
        mMessage = message;
    }

    public ERROR_CODE getCode() {
        return mCode;
    }

    public void setCode(ERROR_CODE code) {
        mCode = code;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage != null ? mMessage : super.getMessage();
    }
}
