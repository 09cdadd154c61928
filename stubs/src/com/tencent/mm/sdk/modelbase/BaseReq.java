package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK request base, written from the app's callers.
 */
public abstract class BaseReq {

    public String transaction;
}
