package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Sina Weibo SDK share handle, written from the app's callers; made by
 * {@link WeiboShareSDK}.
 */
public interface IWeiboShareAPI {

    boolean isWeiboAppInstalled();

    void getWeiboAppSupportAPI();

    void registerApp();

    void sendRequest(Activity activity, BaseRequest request);

    void handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
