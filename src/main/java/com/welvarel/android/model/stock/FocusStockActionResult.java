/*
 * Parses a watchlist operation response into groups of stocks and persists them. Group names and
 * code lists come from data.resultData.mylist, and quote arrays keyed by code come from
 * resultData.quotes. The two are joined so each group holds one LocalFocusStock per listed code,
 * in list order. The joined groups then go to LocalFocusStockManager for persistence, which runs
 * whenever resultData is present, even if mylist is empty.
 */
package com.welvarel.android.model.stock;

import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自选股操作
 */
public class FocusStockActionResult extends BaseModel {
    /**
     * parseJson appends to this list and never clears it, so parsing twice on one instance adds
     * the groups again.
     */
    public ArrayList<LocalFocusGroup> focusGroups = new ArrayList<LocalFocusGroup>();

    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Code and msg are read before the payload, so they are set even when data or
            // resultData is missing.
            this.errorCode = jsonObject.optInt("code");
            this.errorMsg = jsonObject.optString("msg");

            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject != null) {
                JSONObject resultDataObject = dataObject.optJSONObject("resultData");
                if (resultDataObject != null) {
                    JSONArray myListArray = resultDataObject.optJSONArray("mylist");
                    if (myListArray != null && myListArray.length() > 0) {

                        for (int i = 0; i < myListArray.length(); i++) {
                            JSONObject groupObject = (JSONObject) myListArray.get(i);
                            LocalFocusGroup focusGroup = new LocalFocusGroup();
                            // A missing name falls back to the element's index: for example, a
                            // third group without a name becomes my_list_2.
                            focusGroup.name = groupObject.optString("name", "my_list_" + i);
                            // A group without a list array is kept with no stock codes.
                            JSONArray listArray = groupObject.optJSONArray("list");
                            for (int i1 = 0; listArray != null && i1 < listArray.length(); i1++) {
                                // Codes keep their JSON order, and duplicate codes are kept as
                                // separate entries.
                                focusGroup.stockCodes.add((String) listArray.opt(i1));
                            }

                            focusGroups.add(focusGroup);
                        }
                    }


                    // 保存股票信息
                    Map<String, LocalFocusStock> stockMap = new HashMap<>();
                    // Each quote value is a positional array with name, type, template, price,
                    // percent, volume, pac, pat and state at indexes 0 to 8.
                    JSONObject quotesObject = resultDataObject.optJSONObject("quotes");
                    if (quotesObject != null) {
                        Iterator<String> keyIterator = quotesObject.keys();
                        while (keyIterator.hasNext()) {
                            LocalFocusStock focusStock = new LocalFocusStock();
                            focusStock.code = keyIterator.next();

                            JSONArray quotesArray = quotesObject.optJSONArray(focusStock.code);
                            // A code whose value is not an array still gets an entry holding only
                            // its code; a short array gives NaN for missing numeric positions and
                            // empty strings for missing text positions.
                            if (quotesArray != null) {
                                focusStock.name = quotesArray.optString(0);
                                focusStock.type = quotesArray.optString(1);
                                focusStock.template = quotesArray.optString(2);
                                focusStock.price = (float) quotesArray.optDouble(3);
                                focusStock.percent = quotesArray.optDouble(4);
                                focusStock.volume = (float) quotesArray.optDouble(5);
                                focusStock.pac = (float) quotesArray.optDouble(6);
                                focusStock.pat = quotesArray.optString(7);
                                focusStock.state = quotesArray.optString(8);
                            }

                            stockMap.put(focusStock.code, focusStock);
                        }
                    }
                    // 将股票信息放入组
                    for (LocalFocusGroup group :
                            focusGroups) {
                        for (String code :
                                group.stockCodes) {
                            // Codes without a quote still get a stock holding only the code, so
                            // group.stocks always matches stockCodes in length and order. A code
                            // listed in two groups shares one LocalFocusStock instance, so a
                            // change made through one group shows in the other.
                            if (stockMap.containsKey(code)) {
                                group.stocks.add(stockMap.get(code));
                            } else {
                                LocalFocusStock stock = new LocalFocusStock();
                                stock.code = code;
                                group.stocks.add(stock);
                            }
                        }
                    }

                    // 持久化
                    LocalFocusStockManager.getInstance().persistentData(focusGroups);
                }
            }
        } catch (JSONException e) {
            // A malformed response stops parsing partway; groups built so far stay in focusGroups
            // but are not persisted, because persistence is the last step.
            Loger.e("FocusStockActionResult", e);
        }
    }
}
