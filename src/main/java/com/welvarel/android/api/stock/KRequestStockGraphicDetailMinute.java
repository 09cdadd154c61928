/*
 * Builds a request whose whole query sits in the URL path: a KQL template is filled with one stock
 * code and appended to kql?q=. getInstance ties the StockGraphicMinuteResult type to a response
 * built from the caller's StockGraphicMinuteListener, whose two callbacks report either the result
 * or an error code and message.
 */
package com.welvarel.android.api.stock;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.model.stock.StockGraphicMinuteResult;

import java.util.Locale;

public class KRequestStockGraphicDetailMinute<S> extends KBaseRequest {

    public static final String BASE_PATH = "kql?q=";
    public static String query = "{\"mline\":[\"mline.d1\",{\"symbol\":\"%s\"}],\"quote\":[\"quote\",{\"symbols\":[\"%s\"],\"fields\":\"opla\",\"mtime\":0}]}";

    public KRequestStockGraphicDetailMinute(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, path, needAuth, response);
    }


    public static KRequestStockGraphicDetailMinute getInstance(String code, StockGraphicMinuteListener listener){
        return new KRequestStockGraphicDetailMinute(StockGraphicMinuteResult.class, generatePath(code), true, KResponseStockGraphicDetailMinute.getInstance(listener));
    }

    public static String generatePath(String code) {
        // The template has two %s slots, both filled with the same code: once for the mline query
        // and once in the quote symbols list.
        return BASE_PATH + String.format(Locale.getDefault(), query, code, code);
    }

    public interface StockGraphicMinuteListener{
        void onRequestSuccess(StockGraphicMinuteResult result);
        void onRequestFail(int errorCode, String errorMsg);
    }
}
