/*
 * Creates the request for a stock's minute-line data. getInstance builds the path with
 * KQLGenerator.generateMinuteQuote and pairs it with a KResponseGetDetailMinute made from the
 * caller's StockDetailMinuteListener, an interface this class also declares.
 */
package com.welvarel.android.api.stock;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.KQLGenerator;
import com.welvarel.android.model.graphic.StockDetailMinuteResult;

/**
 * 获取分时图数据Request
 */
public class KRequestGetDetailMinute<S> extends KBaseRequest {

    public KRequestGetDetailMinute(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, path, needAuth, response);
    }

    /**
     * An mtime of zero or less leaves the time out of the query; auth is requested.
     */
    public static KRequestGetDetailMinute getInstance(String symbol, long mtime, StockDetailMinuteListener listener) {
        KRequestGetDetailMinute instance = new KRequestGetDetailMinute<StockDetailMinuteResult>(
                StockDetailMinuteResult.class,
                KQLGenerator.generateMinuteQuote(symbol, mtime),
                true,
                KResponseGetDetailMinute.getInstance(listener));
        return instance;
    }

    /**
     * Implemented by callers to receive the parsed minute data, or an error code with a message.
     */
    public interface StockDetailMinuteListener {
        void onRequestSuccess(StockDetailMinuteResult mResponse);

        void onRequestFail(int errorCode, String errorMsg);
    }
}
