/*
 * Builds an authenticated POST request that sends a new order of stocks within one focus group.
 * The constructor packs the group name and the ordered stock codes into one JSON object under the
 * req form field, and getParams returns that map. getInstance gives the same list and group to
 * KResponseSortFocusStock.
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

public class KRequestSortFocusStock<S> extends KBaseRequest {
    private static final String PARAM_REQUEST = "req";

    private static final String PATH = "mylist/arng";

    private Map<String, String> mPostParams = new HashMap<String, String>();

    public KRequestSortFocusStock(Class clazz, int method, String path, boolean needAuth
            , KBaseResponse response, ArrayList<LocalFocusStock> stocks, String group) {
        super(clazz, method, path, needAuth, response);
        mPostParams.put(PARAM_REQUEST, generateRequestString(stocks, group));
    }

    public static KRequestSortFocusStock getInstance(ArrayList<LocalFocusStock> stocks, String group
            , StockGroupController.StockGroupActionListener listener){
        return new KRequestSortFocusStock(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseSortFocusStock.getInstance(listener, stocks, group), stocks, group);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    /**
     * Writes the group as a single cat string rather than an array, plus a symbols array in list
     * order; stocks A then B in group G yield cat G and symbols ["A","B"].
     */
    private static String generateRequestString(ArrayList<LocalFocusStock> stocks, String group){
        JSONObject req = new JSONObject();
        JSONArray symbols = new JSONArray();
        for(LocalFocusStock stock : stocks){
            symbols.put(stock.code);
        }
        try {
            req.put("cat", group);
            req.put("symbols", symbols);
        } catch (JSONException e) {
            Loger.e("KRequestSortFocusStock", e);
        }
        return req.toString();
    }
}
