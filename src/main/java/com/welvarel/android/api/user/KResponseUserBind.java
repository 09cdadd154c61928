/*
 * Turns the bind reply into UserActionListener calls. A parsed reply goes to onFail only when
 * errorCode is negative and errorMsg is set, and otherwise to onSuccess. A transport error goes to
 * onFail with code -1.
 */
package com.welvarel.android.api.user;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBindResult;

public class KResponseUserBind extends KBaseResponse {

    public KResponseUserBind(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseUserBind getInstance(final UserManager.UserActionListener listener) {
        return new KResponseUserBind(new Response.Listener<UserBindResult>() {
            @Override
            public void onResponse(UserBindResult response) {
                // A negative code without a message is treated as success and passed on whole.
                if (response.errorCode < 0 && response.errorMsg != null) {
                    if (listener != null) {
                        // The tag is the literal 2, not a named UserManager constant, so changing
                        // the tag constants does not affect this callback.
                        listener.onFail(2, response.errorCode, response.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(2, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Code -1 and the fixed message mark a transport failure, not a server reply.
                    listener.onFail(2, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
