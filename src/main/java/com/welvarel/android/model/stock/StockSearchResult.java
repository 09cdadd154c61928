/*
 * Parses a stock search answer: when the server's code is zero or above, Gson turns each object in
 * data.resultData into a StockSearchModel and appends it to results. A negative or missing code
 * instead fills errorCode and errorMsg from the answer.
 */
package com.welvarel.android.model.stock;

import com.google.gson.Gson;
import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockSearchResult extends BaseModel {

    /**
     * Created by parseJson only when null and never cleared there, so a second parse on the same
     * object appends to the earlier entries.
     */
    public List<StockSearchModel> results;

    public StockSearchResult() {

    }

    @Override
    public void parseJson(String resultJson, Map<String, String> headers) {
        if (results == null) {
            results = new ArrayList<StockSearchModel>();
        }
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            if (jsonObject.optInt("code", -1) < 0) {
                errorCode = jsonObject.optInt("code");
                errorMsg = jsonObject.optString("msg");
            } else {
                errorCode = 0;
                mTime = 0;
                // getJSONObject throws if data or resultData is absent; the exception is only
                // logged, so results keeps whatever it held before.
                JSONArray stocks = jsonObject.getJSONObject("data").getJSONArray("resultData");
                if (stocks != null && stocks.length() > 0) {
                    for (int i = 0; i < stocks.length(); i++) {
                        Gson gson = new Gson();
                        StockSearchModel model = gson.fromJson(stocks.getJSONObject(i).toString(), StockSearchModel.class);
                        results.add(model);
                    }
                }
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
    }
}
