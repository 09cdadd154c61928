/*
 * Builds an authenticated POST that adds a group under the given name. getInstance puts the name
 * into a form map and creates the request with a KResponseAddFocusGroup that also receives the
 * name. It then attaches the map so that getParams returns it when Volley builds the form body.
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

/**
 * 添加自选列表分组的Request
 */
public class KRequestAddFocusGroup<S> extends KBaseRequest {

    private static final String PATH = "mylist/cat/add";
    private static final String PARAM_NAME = "name";
    /**
     * This map belongs to each instance and is set by getInstance, so getParams returns the
     * params of its own request.
     */
    private Map<String, String> mPostParams;

    public KRequestAddFocusGroup(Class clazz, int method, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, method, path, needAuth, response);
    }

    public static KRequestAddFocusGroup getInstance(String groupName, StockGroupController.StockGroupActionListener listener) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put(PARAM_NAME, groupName);
        KRequestAddFocusGroup<FocusStockActionResult> request = new KRequestAddFocusGroup<FocusStockActionResult>(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseAddFocusGroup.getInstance(listener, groupName));
        // Set after construction but before the request is returned, so the map is in place before
        // the request is queued; without it, getParams would return null. Example: "Tech" yields
        // the body parameter name=Tech.
        request.mPostParams = postParams;
        return request;

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

}
