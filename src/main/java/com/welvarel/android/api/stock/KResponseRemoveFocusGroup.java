/*
 * Turns the server's reply to a focus-group delete into listener callbacks tagged TAG_LFG_DELETE.
 * On success it also applies the deletion to the LocalFocusStockManager singleton. The local copy
 * changes only after the parsed result passes the failure check. A failed result or a transport
 * error reports through onFail and leaves local data untouched.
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

public class KResponseRemoveFocusGroup extends KBaseResponse {

    public KResponseRemoveFocusGroup(Response.Listener successListener, ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    /**
     * groupName is captured by the success callback and is the name handed to the local manager.
     * It is not compared with anything in the response.
     */
    public static KResponseRemoveFocusGroup getInstance(final StockGroupController.StockGroupActionListener listener,
                                                        final String groupName) {
        return new KResponseRemoveFocusGroup(new Listener() {

            @Override
            public void onResponse(Object response) {
                FocusStockActionResult returnVal = (FocusStockActionResult) response;
                if (returnVal.errorCode < 0 && returnVal.errorMsg != null) {//失败
                    if (listener != null) {
                        listener.onFail(StockGroupController.TAG_LFG_DELETE,
                                returnVal.errorCode, returnVal.errorMsg);
                    }
                } else {
                    if (listener != null) {
                        // onSuccess runs before the local manager is updated, so a listener
                        // reading the manager here sees it as it was before this deletion.
                        listener.onSuccess(StockGroupController.TAG_LFG_DELETE, returnVal);
                    }
                    //更新本地自选股管理器
                    LocalFocusStockManager lfsm = LocalFocusStockManager.getInstance();
                    // 258 is passed as is to crudFocusGroup with a null third argument. The rename
                    // response passes 259 and a new name in that slot.
                    lfsm.crudFocusGroup(258, groupName, null);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Transport errors report code -1, which matches no value the server failure
                    // path is known to use.
                    listener.onFail(StockGroupController.TAG_LFG_DELETE, -1, "请求失败，请稍后重试");
                }
            }
        });
    }
}
