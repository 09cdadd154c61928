/*
 * Builds the Volley callbacks for a list-quote refresh. A parsed StockListQuoteResult goes to the
 * listener's onFail or onSuccess depending on its error fields, and a transport error goes to
 * onFail with code -1 and a fixed retry message.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.stock.StockListQuoteResult;

public class KResponseRefreshListQuote extends KBaseResponse {
    public KResponseRefreshListQuote(Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * bLoadMore is captured and handed back unchanged in onSuccess. A null listener turns both
     * callbacks into no-ops.
     */
    public static KResponseRefreshListQuote getInstance(final boolean bLoadMore, final KRequestRefreshListQuote.RefreshListQuoteListener listener) {
        return new KResponseRefreshListQuote(new Listener() {

            @Override
            public void onResponse(Object response) {
                // The cast assumes the parsed response is a StockListQuoteResult; any other type
                // throws ClassCastException here.
                StockListQuoteResult returnVal = (StockListQuoteResult) response;
                // Failure needs both a negative code and a message, so a result with errorCode -2
                // and a null errorMsg takes the success branch.
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onFail(returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(bLoadMore, returnVal);
                    }
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onFail(-1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
