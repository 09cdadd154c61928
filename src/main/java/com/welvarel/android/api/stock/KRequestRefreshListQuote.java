/*
 * Creates the request that refreshes quotes for a list of symbols. getInstance asks KQLGenerator
 * for a quote query over those symbols with the fixed fields from getQuoteFields. It builds the
 * response from isLoadMore and the caller's RefreshListQuoteListener, an interface this class also
 * declares.
 */
package com.welvarel.android.api.stock;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.KQLGenerator;
import com.welvarel.android.model.stock.StockListQuoteResult;

import java.util.Arrays;
import java.util.List;

/**
 * 刷新列表行情Request
 */
public class KRequestRefreshListQuote<S> extends KBaseRequest {

    public KRequestRefreshListQuote(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, path, needAuth, response);
    }

    /**
     * Null or empty symbols leave the symbols array out of the query, and mtime is sent only when
     * positive.
     */
    public static KRequestRefreshListQuote getInstance(List<String> symbols, long mtime, boolean isLoadMore, KRequestRefreshListQuote.RefreshListQuoteListener listener) {
        return new KRequestRefreshListQuote<StockListQuoteResult>(
                StockListQuoteResult.class,
                KQLGenerator.generateQuoteKQL(symbols, getQuoteFields(), mtime),
                true,
                KResponseRefreshListQuote.getInstance(isLoadMore, listener));
    }

    /**
     * Each call returns the same nine field codes as a fixed-size list backed by a new array. The
     * generator joins them into the single string "nmtpctlacgdfpcpmst".
     */
    public static List<String> getQuoteFields() {
        String[] filed = {"nm", "tp", "ct", "la", "cg", "df", "pc", "pm", "st"};
        return Arrays.asList(filed);
    }

    public interface RefreshListQuoteListener {
        void onSuccess(boolean isLoadMore, StockListQuoteResult response);
        void onFail(int errorCode, String errorMsg);
    }
}
