/*
 * Adapts Volley callbacks to KRequestGetDetailQuote.StockDetailQuoteListener, through its
 * onSuccess and onFail methods. The reply is cast to StockDetailResult. A negative errorCode with
 * a non-null errorMsg is reported as a failure, every other reply as success, and a network error
 * as code -1 with a fixed message. No local state is touched.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.stock.StockDetailResult;

public class KResponseGetDetailQuote extends KBaseResponse {
    public KResponseGetDetailQuote(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseGetDetailQuote getInstance(final KRequestGetDetailQuote.StockDetailQuoteListener listener){
        return new KResponseGetDetailQuote(new Response.Listener() {
            @Override
            public void onResponse(Object responseObject) {
                // The cast relies on the request having parsed into StockDetailResult.
                StockDetailResult result = (StockDetailResult)responseObject;
                if (result.errorCode < 0 && result.errorMsg != null) {
                    if (listener != null) {
                        listener.onFail(result.errorCode, result.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onFail(-1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
