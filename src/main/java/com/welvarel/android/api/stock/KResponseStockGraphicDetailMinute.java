/*
 * Adapts the parsed minute-chart reply for a single stock into the onRequestFail and
 * onRequestSuccess callbacks of a StockGraphicMinuteListener. No local state is touched; the
 * result object is passed to the listener unchanged.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.stock.StockGraphicMinuteResult;

public class KResponseStockGraphicDetailMinute<S> extends KBaseResponse {
    public KResponseStockGraphicDetailMinute(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * The listener may be null, in which case both outcomes are dropped silently.
     */
    public static KResponseStockGraphicDetailMinute getInstance(final KRequestStockGraphicDetailMinute.StockGraphicMinuteListener listener) {

        return new KResponseStockGraphicDetailMinute(new Listener() {

            @Override
            public void onResponse(Object response) {

                // The cast assumes the parser produced a StockGraphicMinuteResult.
                StockGraphicMinuteResult returnVal = (StockGraphicMinuteResult) response;
                // Failure needs both a negative code and a message, so errorCode -1 with a null
                // errorMsg still reaches onRequestSuccess.
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onRequestFail(returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onRequestSuccess(returnVal);
                    }
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Volley errors map to code -1 and a fixed retry message.
                    listener.onRequestFail(-1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
