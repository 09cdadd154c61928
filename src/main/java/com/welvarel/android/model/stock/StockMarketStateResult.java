/*
 * Parses a market-state response. The market block gives the _ny and _bj times plus a status and
 * description for each of cn, us and hk. The quote block gives one symbol's state, name, time,
 * diff, price and change. A negative or missing code records only the error; success sets
 * errorCode 0 and reads mtime from the top level.
 */
package com.welvarel.android.model.stock;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockMarketStateResult extends BaseModel {

    // market
    public String time_ny;
    public String time_bj;
    public String status_cn;
    public String desc_cn;
    public String status_us;
    public String desc_us;
    public String status_hk;
    public String desc_hk;
    // quote
    public String symbol;
    public String state;
    public String name;
    public String stock_time;
    public float diff;
    public float price;
    public float change;

    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.optInt("code", -1) < 0) {
                this.errorCode = jsonObject.optInt("code");
                this.errorMsg = jsonObject.optString("msg");
            } else {
                JSONObject dataObject = jsonObject.getJSONObject("data");

                // getJSONObject throws when market is missing, which skips quote parsing and the
                // success marking.
                JSONObject marketDataObject = dataObject.getJSONObject("market");
                if (marketDataObject != null) {
                    time_ny = marketDataObject.optString("_ny", "");
                    time_bj = marketDataObject.optString("_bj", "");

                    // Each market's status and desc default to empty strings when those keys are
                    // absent.
                    status_cn = marketDataObject.optJSONObject("cn").optString("status", "");
                    desc_cn = marketDataObject.optJSONObject("cn").optString("desc", "");
                    status_us = marketDataObject.optJSONObject("us").optString("status", "");
                    desc_us = marketDataObject.optJSONObject("us").optString("desc", "");
                    status_hk = marketDataObject.optJSONObject("hk").optString("status", "");
                    desc_hk = marketDataObject.optJSONObject("hk").optString("desc", "");
                }

                JSONObject jsonObjectQuote = dataObject.getJSONObject("quote");
                if (jsonObjectQuote != null) {
                    JSONObject quoteData = jsonObjectQuote.getJSONObject("data");
                    if (quoteData != null) {
                        // Only the first key is taken as the symbol; any further symbols are
                        // ignored.
                        symbol = quoteData.keys().next();
                        JSONArray quoteArray = quoteData.getJSONArray(symbol);
                        // The array layout is [state, name, time, diff, price, change]; missing
                        // text defaults to empty strings and missing numbers become NaN.
                        state = quoteArray.optString(0, "");
                        name = quoteArray.optString(1, "");
                        stock_time = quoteArray.optString(2, "");
                        diff = (float) quoteArray.optDouble(3);
                        price = (float) quoteArray.optDouble(4);
                        change = (float) quoteArray.optDouble(5);
                    }
                }

                this.errorCode = 0;
                // mtime is read from the top-level object here, not from resultData as in the
                // detail and quote-list parsers.
                this.mTime = jsonObject.optLong("mtime", 0);
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
    }
}
