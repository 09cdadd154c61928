/*
 * Builds an authenticated POST request that asks the server to remove one named focus group,
 * posting the name as the request's single form field. getInstance pairs it with a
 * KResponseRemoveFocusGroup built from the same listener and name, so the reply handler knows
 * which group the call concerned.
 */
package com.welvarel.android.api.stock;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;

import java.util.HashMap;
import java.util.Map;

public class KRequestRemoveFocusGroup<S> extends KBaseRequest {
    private static final String PATH = "mylist/cat/rm";

    private static final String PARAM_NAME = "name";

    /**
     * Filled once in the constructor and returned unchanged by getParams.
     */
    private Map<String, String> mPostParams = new HashMap<String, String>();

    public KRequestRemoveFocusGroup(Class clazz, int method, String path, boolean needAuth, KBaseResponse response, String groupName) {
        super(clazz, method, path, needAuth, response);
        mPostParams.put(PARAM_NAME, groupName);
    }

    public static KRequestRemoveFocusGroup getInstance(String groupName, StockGroupController.StockGroupActionListener listener){
        return new KRequestRemoveFocusGroup(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseRemoveFocusGroup.getInstance(listener, groupName), groupName);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }
}
