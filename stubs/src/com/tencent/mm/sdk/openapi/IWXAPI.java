package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK API handle, written from the app's callers; made by
 * {@link WXAPIFactory}.
 */
public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    void registerApp(String appId);

    void sendReq(BaseReq req);
}
