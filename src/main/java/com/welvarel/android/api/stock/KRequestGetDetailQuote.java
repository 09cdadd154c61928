/*
 * Creates the request for one stock's detail quote. The symbol goes into a one-element list, which
 * is passed with the fields from StockDetailResult.mArgs and mtime to
 * KQLGenerator.generateQuoteKQL. The response is built from the caller's StockDetailQuoteListener.
 */
package com.welvarel.android.api.stock;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.KQLGenerator;
import com.welvarel.android.model.stock.StockDetailResult;

import java.util.ArrayList;

/**
 * 获取行情详情Request
 */
public class KRequestGetDetailQuote<S> extends KBaseRequest {

    public KRequestGetDetailQuote(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, path, needAuth, response);
    }

    public static KRequestGetDetailQuote getInstance(String symbol, long mtime, StockDetailQuoteListener listener) {

        // generateQuoteKQL takes a list, so the single symbol is placed in one, and the query
        // carries a symbols array of length one.
        ArrayList<String> symbols = new ArrayList<>();
        symbols.add(symbol);
        // The generator joins the fields without separators, and mtime is sent only when positive.
        KRequestGetDetailQuote instance = new KRequestGetDetailQuote<StockDetailResult>(
                StockDetailResult.class,
                KQLGenerator.generateQuoteKQL(symbols, StockDetailResult.mArgs, mtime),
                true,
                KResponseGetDetailQuote.getInstance(listener));
        return instance;
    }

    /**
     * Receives the parsed detail, or an error code with a message.
     */
    public interface StockDetailQuoteListener {
        void onSuccess(StockDetailResult response);
        void onFail(int errorCode, String errorMsg);
    }

}
