/*
 * Builds a request for one stock's quote together with the market status, placing a KQL query into
 * the path after kql?q=. getInstance pairs the StockMarketStateResult type with a response that
 * reports back through StockMarketStateListener.
 */
package com.welvarel.android.api.stock;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.stock.StockMarketStateResult;

import java.util.Locale;

public class KRequestStockMarketState<S> extends KBaseRequest{

    public static final String BASE_PATH = "kql?q=";
    public static String query = "{\"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"stnmtmdflacg\",\"mtime\":1}], \"market\":[\"market.status\"]}";

    public KRequestStockMarketState(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, path, needAuth, response);
    }

    public static KRequestStockMarketState getInstance(String code, StockMarketStateListener listener){
        return new KRequestStockMarketState(StockMarketStateResult.class, generatePath(code), true, KResponseStockMarketState.getInstance(listener));
    }

    public static String generatePath(String code) {
        // The template has a single %s slot, filled with the code as given, so for code X the path
        // is kql?q= followed by the template with X in the symbols list.
        return BASE_PATH + String.format(Locale.getDefault(), query, code);
    }

    public interface StockMarketStateListener{
        void onRequestSuccess(StockMarketStateResult result);
        void onRequestFail(int errorCode, String errorMsg);
    }

}
