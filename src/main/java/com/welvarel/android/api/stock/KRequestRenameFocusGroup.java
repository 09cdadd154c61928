/*
 * Builds an authenticated POST request that renames a focus group, sending the old and new names
 * as the from and to form fields. The parameter map is not created in the constructor. getInstance
 * builds it and assigns it to the private field after construction, and that assignment has to
 * happen before the request is queued, because getParams returns the field as it is.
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

public class KRequestRenameFocusGroup<S> extends KBaseRequest{
    private static final String PATH = "mylist/cat/rename";

    private static final String PARAM_FROM = "from";
    private static final String PARAM_TO = "to";

    private Map<String, String> mPostParams;

    public KRequestRenameFocusGroup(Class clazz, int method, String path, boolean needAuth, KBaseResponse response) {
        super(clazz, method, path, needAuth, response);
    }

    public static KRequestRenameFocusGroup getInstance(String from, String to, StockGroupController.StockGroupActionListener listener){
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_FROM, from);
        params.put(PARAM_TO, to);
        // The response handler is given both names as well.
        KRequestRenameFocusGroup<FocusStockActionResult> request = new KRequestRenameFocusGroup<FocusStockActionResult>(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseRenameFocusGroup.getInstance(listener, from, to));
        request.mPostParams = params;
        return request;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }
}
