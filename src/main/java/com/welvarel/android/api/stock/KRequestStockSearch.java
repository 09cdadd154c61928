/*
 * Builds a symbol search request whose path comes from KQLGenerator.generateSingleKQL, applied to
 * the symbol.s path and the caller's parameter map. The public PARAM constants name the keys
 * callers put in that map. Unlike the focus-list requests, it takes Volley's success and error
 * listeners directly and passes them to KResponseStockSearch.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.KQLGenerator;
import com.welvarel.android.model.stock.StockSearchResult;

import java.util.Map;

public class KRequestStockSearch<S> extends KBaseRequest {
    public static final String PARAM_Q_CONTENT = "q";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_TYPES = "types";
    public static final String PARAM_MKTS = "mkts";

    private static final String PATH = "symbol.s";

    public KRequestStockSearch(String path, KBaseResponse response, Map<String, String> params) {
        super(StockSearchResult.class, KQLGenerator.generateSingleKQL(path, params), response);
    }

    public static KRequestStockSearch getInstance(Map<String, String> params, Response.Listener successListener, Response.ErrorListener errorListener){
        return new KRequestStockSearch(PATH, KResponseStockSearch.getInstance(successListener, errorListener), params);
    }
}
