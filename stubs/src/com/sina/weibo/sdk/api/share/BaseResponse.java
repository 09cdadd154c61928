package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK share result, written from the app's callers.
 */
public class BaseResponse {

    public int errCode;
    public String errMsg;
}
