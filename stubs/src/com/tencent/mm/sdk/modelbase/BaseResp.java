package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK response base, written from the app's callers.
 */
public abstract class BaseResp {

    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}
