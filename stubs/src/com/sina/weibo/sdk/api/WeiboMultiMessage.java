package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK text-plus-media message, written from the app's callers.
 */
public class WeiboMultiMessage {

    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
