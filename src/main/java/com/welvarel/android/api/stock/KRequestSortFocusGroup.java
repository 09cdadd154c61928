/*
 * Builds an authenticated POST request carrying a new order for the focus groups. The constructor
 * turns the ordered name list into a JSON array string under the cats form field. getInstance
 * passes the same list to KResponseSortFocusGroup for the reply.
 */
package com.welvarel.android.api.stock;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.KBaseResponse;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class KRequestSortFocusGroup<S> extends KBaseRequest {
    private static final String PARAM_CATS = "cats";

    private static final String PATH = "mylist/cat/arng";

    /**
     * Holds the single cats entry.
     */
    private Map<String, String> mPostParams = new HashMap<String, String>();

    public KRequestSortFocusGroup(Class clazz, int method, String path, boolean needAuth, KBaseResponse response, ArrayList<String> groupNames) {
        super(clazz, method, path, needAuth, response);
        mPostParams.put(PARAM_CATS, generateRequestString(groupNames));
    }

    public static KRequestSortFocusGroup getInstance(ArrayList<String> groupNames, StockGroupController.StockGroupActionListener listener){
        return new KRequestSortFocusGroup<FocusStockActionResult>(FocusStockActionResult.class, NetworkCommon.API_METHOD_POST, PATH, true, KResponseSortFocusGroup.getInstance(listener, groupNames), groupNames);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    /**
     * Keeps the caller's order, which is the order being sent; names X, Y, Z give the field value
     * ["X","Y","Z"], and an empty list yields [].
     */
    private static String generateRequestString(ArrayList<String> groupNames){
        JSONArray cats = new JSONArray();
        for(String group : groupNames){
            cats.put(group);
        }
        return cats.toString();
    }
}
