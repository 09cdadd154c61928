package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK single-content message, written from the app's callers.
 */
public class WeiboMessage {

    public BaseMediaObject mediaObject;
}
