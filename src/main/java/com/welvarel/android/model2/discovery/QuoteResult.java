/*
 * Parses the suggestion response under "quote" into a QuoteResult. The result holds an unread
 * marker, an add-keyword flag and a list of QuoteItem. Only "quote" and its "list" array are
 * required, and each other field falls back to a default when missing.
 */
package com.welvarel.android.model2.discovery;

import com.welvarel.android.model2.BaseModelTransport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 猜你喜欢返回结果
 */
public class QuoteResult extends BaseModelTransport {

    public String unread;
    public boolean addkw;
    public List<QuoteItem> quotes = new ArrayList<QuoteItem>();

    /**
     * Returns null if the text is not JSON or "quote" or "list" is missing. A present but empty
     * list gives an empty quotes list.
     */
    public static QuoteResult parseJsonToResult(String json) {

        JSONObject objJson = null;
        QuoteResult result = null;
        JSONObject value = null;
        JSONArray jAry = null;
        JSONObject jObjItem = null;
        try {
            objJson = new JSONObject(json);
            result = new QuoteResult();
            value = objJson.getJSONObject("quote");
            jAry = value.getJSONArray("list");

            // Both flags are optional: unread defaults to "" and addkw to false.
            result.unread = value.optString("unread", "");
            result.addkw = value.optBoolean("addkw", false);

            // Parse value list
            result.quotes = new ArrayList<QuoteItem>();

            // Uses the length of the array read above; reading "list" before the flags means a
            // missing list fails before any field is set.
            int len = jAry.length();
            for (int i = 0; i < len; i++) {
                // optJSONObject returns null for non-object entries, so those are skipped rather
                // than failing the parse.
                jObjItem = jAry.optJSONObject(i);
                if (null != jObjItem) {
                    QuoteItem item = new QuoteItem();
                    // Every item field is optional, with 0 for the id and "" for the strings, so a
                    // partial entry still yields an item.
                    item.id = jObjItem.optLong("id", 0);
                    item.symbol = jObjItem.optString("symbol", "");
                    item.name = jObjItem.optString("name", "");
                    item.tpl = jObjItem.optString("tpl", "");
                    item.q = jObjItem.optString("q", "");
                    item.qtime = jObjItem.optString("qtime", "");
                    item.a = jObjItem.optString("a", "");
                    item.atime = jObjItem.optString("atime", "");
                    // Add to the array
                    result.quotes.add(item);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
