/*
 * Adapts Volley callbacks to KRequestGetDetailMinute.StockDetailMinuteListener for minute detail
 * data. The reply is cast to StockDetailMinuteResult. A negative errorCode with a non-null
 * errorMsg goes to onRequestFail, any other reply goes to onRequestSuccess, and a network error
 * goes to onRequestFail with -1 and a fixed message. Nothing is stored locally, and a null
 * listener drops every outcome.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.graphic.StockDetailMinuteResult;

public class KResponseGetDetailMinute extends KBaseResponse {
    public KResponseGetDetailMinute(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseGetDetailMinute getInstance(final KRequestGetDetailMinute.StockDetailMinuteListener listener){
        return new KResponseGetDetailMinute(new Response.Listener() {
            @Override
            public void onResponse(Object responseObject) {
                // The cast assumes the request was built with StockDetailMinuteResult as its
                // class; any other type throws a ClassCastException here.
                StockDetailMinuteResult result = (StockDetailMinuteResult)responseObject;
                if (result.errorCode < 0 && result.errorMsg != null) {
                    if (listener != null) {
                        listener.onRequestFail(result.errorCode, result.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onRequestSuccess(result);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onRequestFail(-1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
