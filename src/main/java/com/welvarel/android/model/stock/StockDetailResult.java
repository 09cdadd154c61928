/*
 * Parses a stock detail response into the quotes map, keyed by the ten short names in mArgs. A
 * negative or missing code records only the error. Otherwise parsing descends through data,
 * resultData and data, copies each symbol's positional array into the map, then marks success and
 * reads mtime.
 */
package com.welvarel.android.model.stock;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 股票详情页请求结果
 *
 */
public class StockDetailResult extends BaseModel {
    /**
     * Lists the keys in the same order the parser reads array positions, so index i of a symbol's
     * array is stored under mArgs.get(i).
     */
    public static List<String> mArgs = new ArrayList<>();

    static {
        mArgs.add("la");
        mArgs.add("cg");
        mArgs.add("df");
        mArgs.add("op");
        mArgs.add("hi");
        mArgs.add("lo");
        mArgs.add("vl");
        mArgs.add("tr");
        mArgs.add("pe");
        mArgs.add("mc");
    }

    /**
     * Every value is a Float except vl, which is a Long from optLong.
     */
    public Map<String, Object> quotes=new HashMap<String,Object>();

    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing code counts as -1 and takes this branch, where optInt with no default then
            // stores 0 and msg is empty; for example, {"code":-2,"msg":"x"} stores -2 and x.
            if (jsonObject.optInt("code", -1) < 0) {
                this.errorCode = jsonObject.optInt("code");
                this.errorMsg = jsonObject.optString("msg");
            } else {
                // getJSONObject throws at any missing level, so errorCode is then never set to 0
                // below.
                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONObject resultObject = dataObject.getJSONObject("resultData");

                // data
                JSONObject detailDataObject = resultObject.getJSONObject("data");

                if (detailDataObject != null && detailDataObject.length() > 0) {
                    Iterator<String> keyIterator = detailDataObject.keys();
                    String key = "";
                    // Every key writes the same ten entries, so with several symbols the map ends
                    // up holding the last one iterated.
                    while (keyIterator.hasNext()) {
                        key = keyIterator.next();
                        JSONArray array = detailDataObject.optJSONArray(key);
                        if (array != null) {
                            // Missing positions give NaN for the float entries and 0 for vl.
                            quotes.put("la", (float) array.optDouble(0));// 最新价
                            quotes.put("cg", (float) array.optDouble(1));// 涨跌额
                            quotes.put("df", (float) array.optDouble(2));// 涨跌幅
                            quotes.put("op", (float) array.optDouble(3));// 开盘价
                            quotes.put("hi", (float) array.optDouble(4));// 最高
                            quotes.put("lo", (float) array.optDouble(5));// 最低
                            quotes.put("vl", array.optLong(6));// 成交量
                            quotes.put("tr", (float) array.optDouble(7));// 换手率
                            quotes.put("pe", (float) array.optDouble(8));// 市盈
                            quotes.put("mc", (float) array.optDouble(9));// 市值
                        }
                    }
                }

                // Success is marked only after all the nested lookups have succeeded.
                this.errorCode = 0;
                this.mTime = resultObject.optLong("mtime", 0);
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
    }
}
