/*
 * Passes the caller's Volley listeners through unchanged, without casting the result, checking
 * errors or updating local data, so the caller handles raw success and error itself.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.welvarel.android.api.KBaseResponse;

public class KResponseStockSearch extends KBaseResponse {
    public KResponseStockSearch(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * Equivalent to calling the constructor directly.
     */
    public static KResponseStockSearch getInstance(final Response.Listener successListener, final ErrorListener errorListener) {
        return new KResponseStockSearch(successListener, errorListener);
    }
}
