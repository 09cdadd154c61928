/*
 * Creates the Volley callbacks for adding stocks to focus groups. On a reply that is not a failure
 * (a negative errorCode with a message), it notifies the listener and then mirrors the addition
 * into LocalFocusStockManager. A network error reports -1 with a fixed message. The stock and
 * group lists captured here are the caller's own objects and are read only when the reply arrives.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;
import com.welvarel.android.model.stock.LocalFocusStock;

import java.util.ArrayList;

public class KResponseAddFocusStock extends KBaseResponse {
    public KResponseAddFocusStock(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseAddFocusStock getInstance(final StockGroupController.StockGroupActionListener listener, final ArrayList<LocalFocusStock> stocks
            , final ArrayList<String> groups) {
        return new KResponseAddFocusStock(new Response.Listener() {
            @Override
            public void onResponse(Object responseObject) {
                FocusStockActionResult result = (FocusStockActionResult)responseObject;
                // 17: add focus stock action
                if (result.errorCode < 0 && result.errorMsg != null) {
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFS_ADD, result.errorCode, result.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(StockGroupController.TAG_LFS_ADD, result);
                    }

                    LocalFocusStockManager lfsm = LocalFocusStockManager.getInstance();
                    // Every stock goes into every group: with groups G1, G2 and stocks A, B the
                    // store receives four calls, G1-A, G1-B, G2-A, G2-B.
                    for(String group : groups){
                        for(LocalFocusStock stock : stocks){
                            // 1: add the stock to the group locally
                            lfsm.crudFocusStock(1, group, null, stock);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // No local change happens on this path, so the store stays as it was before the
                // request.
                if (listener != null) {
                    listener.onFail(StockGroupController.TAG_LFS_ADD, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
