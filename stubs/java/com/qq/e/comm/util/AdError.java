/*
 * Stand-in for the Tencent GDT ad SDK, which no registry here serves: only the members this project
 * calls. It never has an ad: every fetch reports onNoAD.
 */
package com.qq.e.comm.util;

/**
 * Stand-in error reported with onNoAD: a code and a message.
 */
public class AdError {
    private final int mErrorCode;
    private final String mErrorMsg;

    public AdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
