package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Stand-in for the WeChat SDK factory, written from the app's callers. No WeChat client is
 * involved: the handle says WeChat is installed and supports the API, and every {@link IWXAPI#sendReq} answers as
 * WeChat would, by starting the app's "&lt;package&gt;.wxapi.WXEntryActivity" (new task) with
 * "_wxapi_baseresp_errcode" = ERR_OK. A login request also gets "_wxapi_sendauth_resp_token", an
 * auth code made on this machine: an id kept per install in the "wxapi_standin" preferences, so
 * a server that takes the code as the WeChat identity sees the same user every time.
 */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public void registerApp(String appId) {
            }

            @Override
            public void sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("_wxapi_baseresp_errcode", 0);
                if (req instanceof SendAuth.Req) {
                    SharedPreferences sp = context.getSharedPreferences("wxapi_standin", Context.MODE_PRIVATE);
                    String code = sp.getString("code", null);
                    if (code == null) {
                        code = UUID.randomUUID().toString().replace("-", "");
                        sp.edit().putString("code", code).apply();
                    }
                    intent.putExtra("_wxapi_sendauth_resp_token", code);
                }
                context.startActivity(intent);
            }
        };
    }
}
