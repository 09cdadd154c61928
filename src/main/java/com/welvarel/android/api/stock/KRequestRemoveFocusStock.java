/*
 * Builds an authenticated POST request that removes a set of stocks from a set of focus groups.
 * The constructor serializes both lists into one JSON string stored under the req form field, and
 * getParams returns that map. Both getInstance variants end in the list version, which also hands
 * the same lists to KResponseRemoveFocusStock so the reply handler can act on them.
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

public class KRequestRemoveFocusStock<S> extends KBaseRequest {
    private static final String PARAM_REQUEST = "req";

    private static final String PATH = "mylist/rm";

    private Map<String, String> mPostParams = new HashMap<String, String>();

    public KRequestRemoveFocusStock(Class clazz, int method, String path, boolean needAuth
            , KBaseResponse response, ArrayList<LocalFocusStock> stocks, ArrayList<String> groups) {
        super(clazz, method, path, needAuth, response);
        mPostParams.put(PARAM_REQUEST, generateRequestString(stocks, groups));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    public static KRequestRemoveFocusStock getInstance(ArrayList<LocalFocusStock> stocks, ArrayList<String> groups, StockGroupController.StockGroupActionListener listener){
        return new KRequestRemoveFocusStock(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseRemoveFocusStock.getInstance(listener, stocks, groups), stocks, groups);
    }

    /**
     * Wraps the one stock in a new single-element list so a lone removal uses the same request
     * shape as a batch.
     */
    public static KRequestRemoveFocusStock getInstance(LocalFocusStock stock, ArrayList<String> groups, StockGroupController.StockGroupActionListener listener){
        ArrayList<LocalFocusStock> stocks = new ArrayList<LocalFocusStock>();
        stocks.add(stock);
        return KRequestRemoveFocusStock.getInstance(stocks, groups, listener);
    }

    /**
     * Produces an object holding a cats array and a symbols array, each in list order; stocks with
     * codes A and B and group G give cats ["G"] and symbols ["A","B"], and empty lists give empty
     * arrays.
     */
    private static String generateRequestString(ArrayList<LocalFocusStock> stocks, ArrayList<String> groups) {
        JSONObject req = new JSONObject();
        JSONArray symbols = new JSONArray();
        for(LocalFocusStock stock : stocks){
            symbols.put(stock.code);
        }
        JSONArray cats = new JSONArray();
        for(String group : groups){
            cats.put(group);
        }
        try {
            req.put("cats", cats);
            req.put("symbols", symbols);
        } catch (JSONException e) {
            Loger.e("KRequestRemoveFocusStock", e);
        }
        return req.toString();
    }
}
