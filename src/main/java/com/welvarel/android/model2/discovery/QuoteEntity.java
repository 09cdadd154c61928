/*
 * Reads a quote map from "quotes" → "data", where each key is a symbol and each value is an array
 * of quote fields, into a list of QuoteEntity. One entity is made for every key. Only arrays of
 * exactly five elements fill the fields. Any JSON error returns null.
 */
package com.welvarel.android.model2.discovery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大家都在查entity
 */
public class QuoteEntity implements Serializable {
    public String symbol;
    public String name;
    public float change;
    public float diff;
    public float last;
    public String tpl;

    public static List<QuoteEntity> parseJsonToResult(String json) {
        List<QuoteEntity> entityList = null;
        JSONObject objJson = null;
        JSONObject jsonChild = null;
        JSONArray jsonAry = null;

        try {
            objJson = new JSONObject(json);
            entityList = new ArrayList<QuoteEntity>();

            jsonChild = objJson.getJSONObject("quotes");
            jsonChild = jsonChild.getJSONObject("data");

            // List order follows the key order that JSONObject.keys() yields, not any order set by
            // the code.
            Iterator<String> iterator = jsonChild.keys();
            while (iterator.hasNext()) {
                QuoteEntity entity = new QuoteEntity();
                String key = iterator.next();
                entity.symbol = key;
                jsonAry = jsonChild.getJSONArray(key);
                // An array of any other length, or a non-array value that makes getJSONArray
                // throw, changes the result. A wrong length still adds an entity with only its
                // symbol set; a non-array ends the parse with null.
                if (null != jsonAry && jsonAry.length() == 5) {
                    // Fixed order: name, change, diff, last price, template. For ["A", 1.5, 0.2,
                    // 10, "x"], change is 1.5 and last is 10.
                    entity.name = jsonAry.getString(0);
                    entity.change = (float) jsonAry.getDouble(1);
                    entity.diff = (float) jsonAry.getDouble(2);
                    entity.last = (float) jsonAry.getDouble(3);
                    entity.tpl = jsonAry.getString(4);
                }
                entityList.add(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // One malformed value discards every entity parsed so far.
            entityList = null;
        }
        return entityList;
    }
}
