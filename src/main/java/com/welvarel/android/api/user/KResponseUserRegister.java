/*
 * Reports the registration outcome two ways: through the given UserActionListener under
 * API_TAG_USER_REGISTER and, for parsed replies, through the same ACTION_USER_LOGIN local
 * broadcast the login response sends. Receivers of login broadcasts therefore also see
 * registration results. Transport errors go only to the listener.
 */
package com.welvarel.android.api.user;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.KApplication;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserLoginResult;

public class KResponseUserRegister extends KBaseResponse {

    public KResponseUserRegister(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseUserRegister getInstance(final UserManager.UserActionListener listener) {
        return new KResponseUserRegister(new Response.Listener<UserLoginResult>() {
            @Override
            public void onResponse(UserLoginResult response) {
                // Reuses the login action and extras, so a login receiver treats a successful
                // registration as a successful login.
                Intent intent = new Intent("ACTION_USER_LOGIN");
                if (response.errorCode < 0 && response.errorMsg != null) {
                    intent.putExtra("IK_LOGIN_SUCCESS", false);
                    intent.putExtra("IK_LOGIN_FAILED_MSG", response.errorMsg);
                    if (listener != null) {
                        // Reports under the same tag, 2, that KResponseUserBind uses.
                        listener.onFail(UserManager.API_TAG_USER_REGISTER, response.errorCode, response.errorMsg);
                    }
                } else {
                    intent.putExtra("IK_LOGIN_SUCCESS", true);
                    // The listener is called before the broadcast is sent, on success and on a
                    // server-side failure alike.
                    if (listener != null) {
                        listener.onSuccess(UserManager.API_TAG_USER_REGISTER, response);
                    }
                }
                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only the listener hears about transport failures here; no broadcast is sent,
                // unlike in KResponseUserLogin.
                if (listener != null) {
                    listener.onFail(UserManager.API_TAG_USER_REGISTER, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
