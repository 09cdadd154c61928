/*
 * Parses a multi-symbol quote response into LocalFocusStock records, one per key of
 * data.resultData.data in iteration order. A code below zero stores only errorCode and msg.
 * Otherwise each symbol's positional array fills name through pat, and parsing ends with errorCode
 * 0 and mtime.
 */
package com.welvarel.android.model.stock;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 股票点位
 */
public class StockListQuoteResult extends BaseModel {
    public ArrayList<LocalFocusStock> quotes;

    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {
        // The list is created lazily and never cleared, so a second parseJson on the same instance
        // appends to the earlier quotes.
        if (quotes == null) {
            quotes = new ArrayList<>();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing code is treated as -1 and enters the error branch, which then stores
            // errorCode 0.
            if (jsonObject.optInt("code", -1) < 0) {
                this.errorCode = jsonObject.optInt("code");
                this.errorMsg = jsonObject.optString("msg");
            } else {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONObject resultObject = dataObject.getJSONObject("resultData");

                // data
                JSONObject detailDataObject = resultObject.getJSONObject("data");

                if (detailDataObject != null && detailDataObject.length() > 0) {
                    Iterator<String> keyIterator = detailDataObject.keys();
                    while (keyIterator.hasNext()) {
                        LocalFocusStock focusStock = new LocalFocusStock();
                        focusStock.code = keyIterator.next();

                        // Positions 0 to 7 map to name, type, template, price, percent, volume,
                        // pac and pat; index 8 is not read here, so state stays null.
                        JSONArray quotesArray = detailDataObject.optJSONArray(focusStock.code);
                        if (quotesArray != null) {
                            focusStock.name = quotesArray.optString(0);
                            focusStock.type = quotesArray.optString(1);
                            focusStock.template = quotesArray.optString(2);
                            focusStock.price = (float) quotesArray.optDouble(3);
                            focusStock.percent = quotesArray.optDouble(4);
                            focusStock.volume = (float) quotesArray.optDouble(5);
                            focusStock.pac = (float) quotesArray.optDouble(6);
                            focusStock.pat = quotesArray.optString(7);
                        }
                        // Added even when its value is not an array, in which case it holds only
                        // the code.
                        quotes.add(focusStock);
                    }
                }

                this.errorCode = 0;
                this.mTime = resultObject.optLong("mtime", 0);
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
    }
}
