package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Sina Weibo SDK share factory, written from the app's callers. No Weibo client
 * is involved: the handle says Weibo is installed, and {@link IWeiboShareAPI#sendRequest} answers
 * as the Weibo client does, by bringing the sharing activity back with a new intent
 * (FLAG_ACTIVITY_SINGLE_TOP, so it arrives in the activity's onNewIntent) that carries the
 * extra "_weibo_resp_errcode" = 0 (ERR_OK); "_weibo_resp_errstr" may carry an error text.
 * {@link IWeiboShareAPI#handleWeiboResponse} hands such an intent to the response's onResponse
 * and ignores an intent without "_weibo_resp_errcode".
 */
public final class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public void getWeiboAppSupportAPI() {
            }

            @Override
            public void registerApp() {
            }

            @Override
            public void sendRequest(Activity activity, BaseRequest request) {
                Intent intent = new Intent(activity, activity.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("_weibo_resp_errcode", 0);
                activity.startActivity(intent);
            }

            @Override
            public void handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
                if (intent != null && intent.hasExtra("_weibo_resp_errcode")) {
                    BaseResponse resp = new BaseResponse();
                    resp.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
                    resp.errMsg = intent.getStringExtra("_weibo_resp_errstr");
                    response.onResponse(resp);
                }
            }
        };
    }
}
