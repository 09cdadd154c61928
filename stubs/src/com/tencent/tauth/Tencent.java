package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the Tencent QQ SDK entry point, written from the app's callers. No QQ client is
 * involved: {@link #login} answers the listener at once with an identity made on this machine
 * (openid kept per install in the "tencent_standin" preferences, a fresh access_token), and
 * {@link #shareToQQ} reports success. A result handed back through an Intent (extra
 * "key_response", a JSON string) is passed to the listener's onComplete.
 */
public class Tencent {

    private final Context mContext;

    private Tencent(Context context) {
        mContext = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        SharedPreferences sp = mContext.getSharedPreferences("tencent_standin", Context.MODE_PRIVATE);
        String openid = sp.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("openid", openid).apply();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", openid);
            json.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            json.put("expires_in", 7776000);
        } catch (JSONException e) {
            // keys and values are never null
        }
        listener.onComplete(json);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onComplete(new JSONObject());
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        handleResultData(data, listener);
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra("key_response");
        if (response == null || listener == null) {
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            UiError error = new UiError();
            error.errorMessage = e.getMessage();
            listener.onError(error);
        }
    }
}
