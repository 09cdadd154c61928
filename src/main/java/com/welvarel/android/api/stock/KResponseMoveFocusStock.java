/*
 * Creates the callbacks for moving stocks from one focus group to another. A reply that is not a
 * failure (a negative errorCode with an errorMsg) is passed to the listener. Each stock is then
 * moved locally from the from group to the to group through LocalFocusStockManager. A network
 * error reports -1 with a fixed message and moves nothing.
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
import java.util.List;

public class KResponseMoveFocusStock extends KBaseResponse {
    public KResponseMoveFocusStock(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public static KResponseMoveFocusStock getInstance(final StockGroupController.StockGroupActionListener listener, final ArrayList<LocalFocusStock> stocks
            , final String from, final String to) {
        // Copies the caller's list when the callbacks are made, so adding or removing entries in
        // that list afterwards does not change which stocks are moved locally; the stock objects
        // themselves are shared.
        final List<LocalFocusStock> moveStocks = new ArrayList<LocalFocusStock>();
        moveStocks.addAll(stocks);
        return new KResponseMoveFocusStock(new Response.Listener() {
            @Override
            public void onResponse(Object responseObject) {
                FocusStockActionResult result = (FocusStockActionResult)responseObject;
                // 19: move focus stock action
                if (result.errorCode < 0 && result.errorMsg != null) {
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFS_MOVE, result.errorCode, result.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(StockGroupController.TAG_LFS_MOVE, result);
                    }

                    LocalFocusStockManager lfsm = LocalFocusStockManager.getInstance();
                    // One store call per stock, each with the same from and to; moving A and B
                    // from G1 to G2 makes two calls.
                    for(LocalFocusStock stock : moveStocks){
                        // 3: move the stock between groups locally
                        lfsm.crudFocusStock(3, from, to, stock);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onFail(StockGroupController.TAG_LFS_MOVE, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
