/*
 * Handles the reply to reordering stocks inside one focus group, with every callback tagged
 * TAG_LFS_SORT. On success it calls onSuccess first and then applies the new order in the
 * LocalFocusStockManager singleton. A parsed failure or a transport error reports through onFail
 * and leaves the local order unchanged.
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

public class KResponseSortFocusStock<S> extends KBaseResponse {

    public KResponseSortFocusStock(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * Returns the raw type. stocks holds the desired order for the single group named by group,
     * and both are read only when the success callback runs.
     */
    public static KResponseSortFocusStock getInstance(final StockGroupController.StockGroupActionListener listener,
                                                      final ArrayList<LocalFocusStock> stocks, final String group) {
        return new KResponseSortFocusStock(new Listener() {

            @Override
            public void onResponse(Object response) {
                FocusStockActionResult returnVal = (FocusStockActionResult) response;
                // A failure requires both a negative errorCode and a non-null errorMsg; anything
                // else counts as success.
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFS_SORT,
                                returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        // Because onSuccess comes before the local sort, a listener reading the
                        // manager here still sees the old order.
                        listener.onSuccess(StockGroupController.TAG_LFS_SORT, returnVal);
                    }

                    //更新本地自选股管理器
                    LocalFocusStockManager lfsmIns = LocalFocusStockManager.getInstance();
                    // The group name comes first and the stock list second, the reverse of
                    // getInstance's parameter order.
                    lfsmIns.sortFocusStock(group, stocks);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Transport errors report code -1.
                    listener.onFail(StockGroupController.TAG_LFS_SORT, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
