/*
 * Processes the reply to reordering focus groups and reports it with TAG_LFG_SORT. When the result
 * is not a failure, it first applies the new group order to the local manager and then calls
 * onSuccess. A failed result or a transport error only calls onFail, so the local order is kept.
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

import java.util.ArrayList;

public class KResponseSortFocusGroup extends KBaseResponse {

    public KResponseSortFocusGroup(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * groupNames is captured by reference and handed to the local manager only on success. Its
     * order at that moment is the order applied.
     */
    public static KResponseSortFocusGroup getInstance(final StockGroupController.StockGroupActionListener listener,
                                                      final ArrayList<String> groupNames) {
        return new KResponseSortFocusGroup(new Listener() {
            @Override
            public void onResponse(Object response) {
                FocusStockActionResult returnVal = (FocusStockActionResult) response;
                // A negative code with a null message is treated as success and still reorders the
                // local groups.
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFG_SORT,
                                returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    //更新本地自选股管理器
                    LocalFocusStockManager lfsm = LocalFocusStockManager.getInstance();
                    // Unlike the other focus actions here, the local update happens before
                    // onSuccess, so a listener that reads the manager sees the new order.
                    lfsm.sortFocusGroup(groupNames);

                    if (listener != null) {
                        listener.onSuccess(StockGroupController.TAG_LFG_SORT, returnVal);
                    }
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Transport errors use code -1 and a fixed retry message.
                    listener.onFail(StockGroupController.TAG_LFG_SORT, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
