/*
 * Reports the login outcome only as an in-process LocalBroadcastManager broadcast with action
 * ACTION_USER_LOGIN; no listener is called. The IK_LOGIN_SUCCESS extra carries the result and
 * IK_LOGIN_FAILED_MSG the reason on failure. Server-side and transport failures both produce the
 * same broadcast shape, so receivers handle one format.
 */
package com.welvarel.android.api.user;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.KApplication;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.user.UserLoginResult;

public class KResponseUserLogin extends KBaseResponse {

    public KResponseUserLogin(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseUserLogin getInstance() {
        return new KResponseUserLogin(new Response.Listener<UserLoginResult>() {
            @Override
            public void onResponse(UserLoginResult response) {
                // A new Intent per reply; receivers must register for this exact action string.
                Intent intent = new Intent("ACTION_USER_LOGIN");
                // The same failure test as the other responses: a negative errorCode with a null
                // errorMsg counts as success.
                if (response.errorCode < 0 && response.errorMsg != null) {
                    intent.putExtra("IK_LOGIN_SUCCESS", false);
                    intent.putExtra("IK_LOGIN_FAILED_MSG", response.errorMsg);
                } else {
                    intent.putExtra("IK_LOGIN_SUCCESS", true);
                }
                // Local broadcasts stay inside the app process and use the application context, so
                // no Activity needs to be alive.
                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport errors still broadcast so that a waiting screen hears back even when
                // no reply was parsed.
                Intent intent = new Intent("ACTION_USER_LOGIN");
                intent.putExtra("IK_LOGIN_SUCCESS", false);
                intent.putExtra("IK_LOGIN_FAILED_MSG", "请求失败，请稍后重试");
                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(intent);
            }
        });
    }
}
