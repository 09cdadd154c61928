/*
 * Builds an authenticated POST that moves stocks from one group to another. getInstance turns the
 * stocks and the two group names into a one-entry form map whose "req" value is a JSON string. It
 * passes the map into the constructor, which keeps it for getParams. The response gets the same
 * stocks and group names.
 */
package com.welvarel.android.api.stock;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将自选股移动到其他分组的Request
 */
public class KRequestMoveFocusStock<S> extends KBaseRequest {

    private static final String PATH = "mylist/move";
    private static final String PARAM_REQUEST = "req";
    /**
     * Assigned only by the constructor and returned as is by getParams, so whatever map is passed
     * in becomes the POST body.
     */
    private Map<String, String> mPostParams;

    public KRequestMoveFocusStock(Class clazz, int method, String path, boolean needAuth, KBaseResponse response, Map<String, String> params) {
        super(clazz, method, path, needAuth, response);
        mPostParams = params;
    }

    /**
     * The params are built before the request exists, so no map is filled in the constructor.
     */
    public static KRequestMoveFocusStock getInstance(ArrayList<LocalFocusStock> stocks, String from, String to, StockGroupController.StockGroupActionListener listener) {
        return new KRequestMoveFocusStock<FocusStockActionResult>(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseMoveFocusStock.getInstance(listener, stocks, from, to), generateParams(stocks, from, to));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    /**
     * Example: stocks with codes "X1" and "X2", from "a" to "b", give the single entry req holding
     * from "a", to "b" and symbols ["X1","X2"].
     */
    private static Map<String, String> generateParams(ArrayList<LocalFocusStock> stocks, String from, String to) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_REQUEST, generateRequestString(stocks, from, to));
        return params;
    }

    // 生成形如 {"from":"...","to":"...","symbols":[...]} 的请求参数
    private static String generateRequestString(ArrayList<LocalFocusStock> stocks, String from, String to) {
        // stocks must be non-null; an empty list sends an empty symbols array. Only each stock's
        // code is sent.
        JSONObject req = new JSONObject();

        JSONArray sec = new JSONArray();
        for (LocalFocusStock stock : stocks) {
            sec.put(stock.code);
        }

        try {
            req.put("from", from);
            req.put("to", to);
            req.put("symbols", sec);
        } catch (JSONException e) {
            Loger.e("KRequestSortFocusStock", e);
        }

        return req.toString();
    }

}
