/*
 * Turns network results for the symbol news list into calls on a StockNewsController listener.
 * getInstance builds one success and one error Volley listener that capture isLoadMore and the
 * controller listener. It passes both to KBaseResponse, which keeps the non-null error listener as
 * given.
 */
package com.welvarel.android.api.news;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.news.StockNewsController;
import com.welvarel.android.model.news.NewsFocusListResult;

/**
 * 获取新闻列表中心的Response
 */
public class KResponseSymbolsNewsList extends KBaseResponse {

    public KResponseSymbolsNewsList(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseSymbolsNewsList getInstance(final boolean isLoadMore, final StockNewsController.StockNewsListener listener) {
        KResponseSymbolsNewsList instance = new KResponseSymbolsNewsList(
                new Response.Listener<NewsFocusListResult>() {
                    @Override
                    public void onResponse(NewsFocusListResult newsFocusListResult) {
                        // A result counts as a failure only when errorCode is negative and
                        // errorMsg is set; a negative code with a null message goes to onSuccess.
                        // Both paths pass the constant 4355 as the first argument, and both do
                        // nothing when listener is null.
                        if (newsFocusListResult.errorCode < 0 && newsFocusListResult.errorMsg != null) {
                            if (listener != null) {
                                listener.onFail(4355, newsFocusListResult.errorCode, newsFocusListResult.errorMsg);
                            }
                        } else {
                            if (listener != null) {
                                listener.onSuccess(4355, isLoadMore, newsFocusListResult);
                            }
                        }


                    }
                },
                new Response.ErrorListener() {
                    // Transport errors never reach the result check; they report code -1 with a
                    // fixed user-facing message.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (listener != null) {
                            listener.onFail(4355, -1, "请求失败，请稍后重试");
                        }
                    }
                }
        );
        return instance;
    }
}
