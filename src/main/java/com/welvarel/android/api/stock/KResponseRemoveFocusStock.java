/*
 * Handles the reply to removing stocks from focus groups, tagging every callback with
 * TAG_LFS_DELETE. On success it removes each listed stock from each listed group in the local
 * manager. A parsed failure or a transport error goes only to onFail, and local data is left
 * unchanged.
 */
package com.welvarel.android.api.stock;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;
import com.welvarel.android.model.stock.LocalFocusStock;

import java.util.ArrayList;

public class KResponseRemoveFocusStock extends KBaseResponse {

    public KResponseRemoveFocusStock(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * stocks and groups are captured by reference and read only when the success callback runs.
     * Changes the caller makes to these lists before the reply arrives are therefore what gets
     * applied. An empty list in either leaves the local update with nothing to do.
     */
    public static KResponseRemoveFocusStock getInstance(final StockGroupController.StockGroupActionListener listener,
                                                        final ArrayList<LocalFocusStock> stocks,
                                                        final ArrayList<String> groups) {

        return new KResponseRemoveFocusStock(new Listener() {
            @Override
            public void onResponse(Object response) {
                FocusStockActionResult returnVal = (FocusStockActionResult) response;
                // A negative code with a null message counts as success here, just as in the other
                // focus actions.
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFS_DELETE,
                                returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        // The listener is told before the local removals run, so the manager still
                        // holds the stocks during onSuccess.
                        listener.onSuccess(StockGroupController.TAG_LFS_DELETE, returnVal);
                    }
                    //更新本地自选股管理器
                    LocalFocusStockManager lfsmIns = LocalFocusStockManager.getInstance();
                    // Calls crudFocusStock once per group-stock pair, so 2 groups and 3 stocks
                    // give 6 calls.
                    for (String group : groups) {
                        for (LocalFocusStock stock : stocks) {
                            // Operation code 2 is passed as is, with null in the third position
                            // and the stock last.
                            lfsmIns.crudFocusStock(2,
                                    group, null, stock);
                        }
                    }
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onFail(StockGroupController.TAG_LFS_DELETE, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
