/*
 * Checked exception that carries an integer error code besides the message and optional cause;
 * callers read it with getErrCode to tell failures apart.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcOperationException extends Exception {
    private int mErrCode;

    public HcOperationException(int errCode, String msg) {
        super(msg);
        mErrCode = errCode;
    }

    public HcOperationException(int errCode, String msg, Throwable cause) {
        super(msg, cause);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
