package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

/**
 * Stand-in for the Sina Weibo SDK single sign-on, written from the app's callers. No Weibo client
 * is involved: it says Weibo is installed, and {@link #authorize} answers the listener at once
 * with an identity made on this machine: "uid" (kept per install in the "weibo_standin"
 * preferences), a fresh "access_token" and "expires_in". Nothing comes back through
 * {@link #authorizeCallBack}.
 */
public class SsoHandler {

    private final Activity mActivity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
    }

    public boolean isWeiboAppInstalled() {
        return true;
    }

    public void authorize(WeiboAuthListener listener) {
        SharedPreferences sp = mActivity.getSharedPreferences("weibo_standin", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("uid", uid).apply();
        }
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "157679999");
        listener.onComplete(values);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
