/*
 * Creates the callbacks for fetching the focus list from the server. On a reply that is not a
 * failure, the listener gets the result first, and then result.focusGroups is handed to
 * persistentData on the shared LocalFocusStockManager. A network error reports -1 with a fixed
 * message and leaves the local data alone.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;

public class KResponseGetFocusList extends KBaseResponse {
    public KResponseGetFocusList(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseGetFocusList getInstance(final StockGroupController.StockGroupActionListener listener) {
        return new KResponseGetFocusList(new Response.Listener() {
            @Override
            public void onResponse(Object responseObject) {
                FocusStockActionResult result = (FocusStockActionResult)responseObject;
                // 4112: get focus list action
                if (result.errorCode < 0 && result.errorMsg != null) {
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFG_GET, result.errorCode, result.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(StockGroupController.TAG_LFG_GET, result);
                    }

                    // onSuccess has already run before persistentData is called, so the listener
                    // is notified ahead of any local write from this reply.
                    LocalFocusStockManager manager = LocalFocusStockManager.getInstance();
                    manager.persistentData(result.focusGroups);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onFail(StockGroupController.TAG_LFG_GET, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
