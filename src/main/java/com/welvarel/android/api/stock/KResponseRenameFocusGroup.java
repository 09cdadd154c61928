/*
 * Converts the reply to a focus-group rename into callbacks tagged TAG_LFG_CHANGE_NAME. On success
 * it renames the group in the LocalFocusStockManager singleton. The local rename happens only on
 * the success branch and only after the listener's onSuccess returns. Failures of either kind
 * reach onFail and leave the local name as it was.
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

public class KResponseRenameFocusGroup extends KBaseResponse {

    public KResponseRenameFocusGroup(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * from is the current group name and to is the new one. Both are captured and used only when
     * the server reports success.
     */
    public static KResponseRenameFocusGroup getInstance(final StockGroupController.StockGroupActionListener listener,
                                                        final String from, final String to) {
        return new KResponseRenameFocusGroup(new Listener() {

            @Override
            public void onResponse(Object response) {
                FocusStockActionResult returnVal = (FocusStockActionResult) response;
                // A failure needs both a negative errorCode and a non-null errorMsg.
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFG_CHANGE_NAME,
                                returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        // onSuccess runs while the manager still holds the old name.
                        listener.onSuccess(StockGroupController.TAG_LFG_CHANGE_NAME, returnVal);
                    }
                    //更新本地自选股管理器
                    LocalFocusStockManager lfsm = LocalFocusStockManager.getInstance();
                    // 259 is passed as is; the argument order is old name, then new name.
                    lfsm.crudFocusGroup(259, from, to);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // A network or parse error reaches the listener as code -1 with a fixed retry
                    // message.
                    listener.onFail(StockGroupController.TAG_LFG_CHANGE_NAME, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
