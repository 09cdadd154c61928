package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * Stand-in for the Sina Weibo SDK single-content share request, written from the app's callers.
 */
public class SendMessageToWeiboRequest extends BaseRequest {

    public WeiboMessage message;
}
