/*
 * Builds an authenticated POST that adds stocks to groups. The constructor serialises stock codes
 * and group names into one JSON string and stores it under the form key "req", which getParams
 * hands to Volley. The single-stock getInstance wraps its stock in a list and delegates. Both
 * overloads give the response the same stocks and groups lists.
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
 * 添加自选列表Request
 */
public class KRequestAddFocusStock<S> extends KBaseRequest {

    private static final String PATH = "mylist/add";
    private static final String PARAM_REQUEST = "req";
    /**
     * Initialised at declaration, so it already exists when the constructor body puts into it;
     * field initialisers run after super returns and before the rest of the constructor.
     */
    private Map<String, String> mPostParams = new HashMap<>();

    public KRequestAddFocusStock(Class clazz, int method, String path, boolean needAuth, KBaseResponse response, ArrayList<LocalFocusStock> stocks, ArrayList<String> groups) {
        super(clazz, method, path, needAuth, response);
        // The map holds exactly one entry, so the POST body carries only req=<json>.
        mPostParams.put(PARAM_REQUEST, generateRequestString(stocks, groups));
    }

    public static KRequestAddFocusStock getInstance(ArrayList<LocalFocusStock> stocks, ArrayList<String> groups, StockGroupController.StockGroupActionListener listener) {
        return new KRequestAddFocusStock<FocusStockActionResult>(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseAddFocusStock.getInstance(listener, stocks, groups), stocks, groups);
    }

    /**
     * Shortcut for one stock; the request is the same as passing a one-element list.
     */
    public static KRequestAddFocusStock getInstance(LocalFocusStock stock, ArrayList<String> groups, StockGroupController.StockGroupActionListener listener) {
        ArrayList<LocalFocusStock> stocks = new ArrayList<>();
        stocks.add(stock);
        return getInstance(stocks, groups, listener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    // 生成形如 {"cats":[...],"symbols":[...]} 的请求参数
    private static String generateRequestString(ArrayList<LocalFocusStock> stocks, ArrayList<String> groups) {
        // Example: stocks with codes "X1" and "X2" and groups ["g"] give cats ["g"] and symbols
        // ["X1","X2"]; only each stock's code is sent. Both lists must be non-null because they
        // are iterated before any check, and empty lists give empty arrays.
        JSONObject req = new JSONObject();

        JSONArray sec = new JSONArray();
        for (LocalFocusStock stock : stocks) {
            sec.put(stock.code);
        }

        JSONArray cats = new JSONArray();
        for (String group : groups) {
            cats.put(group);
        }

        try {

            req.put("cats", cats);
            req.put("symbols", sec);
        } catch (JSONException e) {
            Loger.e("KRequestAddFocusStock", e);
        }

        return req.toString();
    }

}
