/*
 * Creates the Volley success and error callbacks for an add-focus-group request. A server reply
 * counts as failed only when its errorCode is negative and errorMsg is present. Otherwise the
 * listener is told of success first, and then the group is added to the LocalFocusStockManager
 * store. A transport error reports code -1 with a fixed message and changes nothing locally.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;

public class KResponseAddFocusGroup extends KBaseResponse {
    public KResponseAddFocusGroup(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseAddFocusGroup getInstance(final StockGroupController.StockGroupActionListener listener, final String groupName) {
        return new KResponseAddFocusGroup(new Response.Listener() {
            @Override
            public void onResponse(Object responseObject) {
                FocusStockActionResult result = (FocusStockActionResult)responseObject;
                // 4113: add focus group action
                if (result.errorCode < 0 && result.errorMsg != null) {
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFG_ADD, result.errorCode, result.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(StockGroupController.TAG_LFG_ADD, result);
                    }

                    // The local store changes only after the listener has returned, and the change
                    // runs even when listener is null.
                    LocalFocusStockManager lfsm = LocalFocusStockManager.getInstance();
                    // 257: add the group locally
                    lfsm.crudFocusGroup(257, groupName, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onFail(StockGroupController.TAG_LFG_ADD, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
