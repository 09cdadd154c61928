package com.welvarel.android.api.stock;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加自选列表分组的Request
 */
public class KRequestAddFocusGroup<S> extends KBaseRequest {

    private static final String PATH = "mylist/cat/add";
    private static final String PARAM_NAME = "name";
    /**
     * This map is static and is replaced on every getInstance call, so getParams of any instance
     * returns the latest map.
     */
    private static Map<String, String> mPostParams;

    public KRequestAddFocusGroup(Class clazz, int method, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, method, path, needAuth, response);
    }

    /**
     * POSTs the form field name=groupName with auth. groupName is also given to the response
     * wrapper.
     */
    public static KRequestAddFocusGroup getInstance(String groupName, StockGroupController.StockGroupActionListener listener) {
        mPostParams = new HashMap<>();
        mPostParams.put(PARAM_NAME, groupName);
        return new KRequestAddFocusGroup<FocusStockActionResult>(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseAddFocusGroup.getInstance(listener, groupName));

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

}
