package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK callback holder, written from the app's callers.
 */
public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
