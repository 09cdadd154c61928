/*
 * Builds the request for news about a list of symbols. getInstance turns the symbols and offset
 * into a kql?q=<json> path in the same resultData, path and params shape that KQLGenerator
 * produces. It pairs that path with a KResponseSymbolsNewsList that reports to the given listener,
 * and it requests auth.
 */
package com.welvarel.android.api.news;

import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.news.StockNewsController;
import com.welvarel.android.model.news.NewsFocusListResult;
import com.welvarel.android.utils.Loger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取新闻列表的Request
 */
public class KRequestSymbolsNewsList<S> extends KBaseRequest {

    private static final String PATH = "kql?";
    private static final String PARAM_REQUEST = "q=";


    public KRequestSymbolsNewsList(Class clazz, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, path, needAuth, response);
    }

    /**
     * isLoadMore does not affect the path; it is only forwarded to the response, which passes it
     * to onSuccess.
     */
    public static KRequestSymbolsNewsList getInstance(List<String> symbols, int offset, boolean isLoadMore, StockNewsController.StockNewsListener listener) {

        KRequestSymbolsNewsList request = new KRequestSymbolsNewsList<NewsFocusListResult>(NewsFocusListResult.class, PATH + generateRequestString(symbols, offset), true, KResponseSymbolsNewsList.getInstance(isLoadMore, listener));
        return request;
    }

    private static String generateRequestString(List<String> symbols, int offset) {
        // Example: symbols ["A","B"] and offset 20 give
        // q={"resultData":["news.symbols",{"symbols":["A","B"],"offset":20}]}. Offset 0 is left
        // out. The order of the two kql.put calls puts the path at index 0 and the params at index
        // 1.
        JSONObject req = new JSONObject();

        JSONArray kql = new JSONArray();

        JSONObject par = new JSONObject();

        JSONArray sec = new JSONArray();
        for (String s : symbols) {
            sec.put(s);
        }

        try {
            par.put("symbols", sec);
            if (offset > 0)
                par.put("offset", offset);
            kql.put("news.symbols");
            kql.put(par);
            req.put("resultData", kql);

        } catch (JSONException e) {
            Loger.e("KRequestSortFocusStock", e);
        }

        return PARAM_REQUEST + req.toString();
    }

}
