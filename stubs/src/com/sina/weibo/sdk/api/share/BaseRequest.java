package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo SDK share request base, written from the app's callers.
 */
public abstract class BaseRequest {

    public String transaction;
}
