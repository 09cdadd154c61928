/*
 * Parses a minute-chart response into the inherited date and points, plus this class's open and
 * last values. The mline branch is optional and builds one MinuteEntity per list row. The quote
 * branch is required and reads open and last from the first symbol's array.
 */
package com.welvarel.android.model.stock;

import com.welvarel.android.model.graphic.StockDetailMinuteResult;
import com.welvarel.android.model.graphic.minute.MinuteEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分时图结果
 */

public class StockGraphicMinuteResult extends StockDetailMinuteResult{
    public float open;
    public float last;

    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Code and msg are stored first and never gate parsing, so a response with an error
            // code is still parsed if it carries data.
            errorCode = jsonObject.optInt("code");
            errorMsg = jsonObject.optString("msg");

            JSONObject resultDataObject = jsonObject.optJSONObject("data");
            if (resultDataObject != null) {
                JSONObject jsonObjectMinute = resultDataObject.optJSONObject("mline");
                if (jsonObjectMinute != null) {
                    JSONObject jsonObjectMinuteData = jsonObjectMinute.optJSONObject("data");
                    if (jsonObjectMinuteData != null) {
                        date = jsonObjectMinuteData.optString("date");

                        JSONArray listArray = jsonObjectMinuteData.optJSONArray("list");
                        if (listArray != null && listArray.length() > 0) {
                            // points is replaced only when the list has rows; an empty or missing
                            // list keeps whatever points held before.
                            points = new ArrayList<>();
                            for (int i = 0; i < listArray.length(); i++) {
                                MinuteEntity dataEntity = new MinuteEntity();
                                // Each row is [date, price, volume]; for example, [930, 12.5, 300]
                                // gives date 930, price 12.5 and volume 300.0.
                                dataEntity.date = listArray.optJSONArray(i).optInt(0);
                                dataEntity.price = (float) (listArray.optJSONArray(i).optDouble(1));
                                dataEntity.volume = listArray.optJSONArray(i).optLong(2);
                                points.add(dataEntity);
                            }
                        }
                    }
                }

                // Unlike mline, a missing quote object throws; the catch only prints the trace,
                // and points already parsed stay in place.
                JSONObject jsonObjectQuote = resultDataObject.getJSONObject("quote");
                if (jsonObjectQuote != null) {
                    JSONObject quoteData = jsonObjectQuote.getJSONObject("data");
                    if (quoteData != null && quoteData.keys().hasNext()) {
                        // Only the first symbol is read; an empty data object is skipped.
                        String key = quoteData.keys().next();
                        JSONArray quoteArray = quoteData.getJSONArray(key);
                        // With defaults of 0, a short array gives open or last 0 rather than NaN.
                        open = (float) quoteArray.optDouble(0, 0);
                        last = (float) quoteArray.optDouble(1, 0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
