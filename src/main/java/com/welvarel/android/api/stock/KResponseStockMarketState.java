/*
 * Maps the parsed market-state reply onto a StockMarketStateListener: a flagged failure or a
 * Volley error calls onRequestFail, and anything else calls onRequestSuccess with the result. The
 * response is not stored or changed.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.stock.StockMarketStateResult;

public class KResponseStockMarketState extends KBaseResponse {
    public KResponseStockMarketState(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * A null listener makes both callbacks do nothing.
     */
    public static KResponseStockMarketState getInstance(final KRequestStockMarketState.StockMarketStateListener listener) {

        return new KResponseStockMarketState(new Listener() {
            @Override
            public void onResponse(Object response) {
                // The cast assumes the parser produced a StockMarketStateResult.
                StockMarketStateResult returnVal = (StockMarketStateResult) response;
                // Failure requires a negative errorCode together with a non-null errorMsg.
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
                    // Transport errors report code -1 with a fixed retry message.
                    listener.onRequestFail(-1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
