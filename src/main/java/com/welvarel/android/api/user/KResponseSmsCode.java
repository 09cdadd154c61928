/*
 * Turns the SMS-code reply into UserActionListener calls under API_TAG_USER_SEND_CODE. A parsed
 * reply becomes onSuccess or onFail according to its errorCode and errorMsg. A transport error
 * becomes onFail with a fixed code and message.
 */
package com.welvarel.android.api.user;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.SmsCodeModel;

public class KResponseSmsCode extends KBaseResponse {

    public KResponseSmsCode(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseSmsCode getInstance(final UserManager.UserActionListener listener) {
        return new KResponseSmsCode(new Response.Listener<SmsCodeModel>() {
            @Override
            public void onResponse(SmsCodeModel response) {
                // Failure needs both a negative errorCode and a non-null errorMsg; for example
                // errorCode -3 with errorMsg null falls through to onSuccess.
                if (response.errorCode < 0 && response.errorMsg != null) {
                    if (listener != null) {
                        listener.onFail(UserManager.API_TAG_USER_SEND_CODE, response.errorCode, response.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(UserManager.API_TAG_USER_SEND_CODE, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Transport failures use code -1 with a fixed message, so a caller can't tell
                    // them apart from a server reply that itself carried -1.
                    listener.onFail(UserManager.API_TAG_USER_SEND_CODE, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
