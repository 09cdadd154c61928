/*
 * Parses a message list response into MessageEntity objects. Each message has fixed fields plus a
 * "meta" object whose "tpl" picks the body format. A "stocks" template reads the body as an array
 * of StockMessage quotes; any other template reads it as plain text. The two body fields are
 * exclusive, and the other one is left null. Any JSON error discards the whole list.
 */
package com.welvarel.android.model2.discovery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageEntity implements Serializable {

    public String id;
    public String icon;
    public String tpl;
    public String textMessage;
    /**
     * Set only when tpl is "stocks" and the body array is not empty; it stays null otherwise.
     */
    public List<StockMessage> stockMessage;
    /**
     * Publish time, read as a long from "meta".
     */
    public long ptime;
    public String source;
    public String publisher;


    /**
     * Returns an empty list when "mc_list" is empty and null on any JSONException, such as a
     * missing "id", "meta" or "tpl".
     */
    public static List<MessageEntity> parseJsonToResult(String json) {
        List<MessageEntity> list = null;
        JSONObject objJson = null;
        JSONArray jsonAry = null;
        JSONObject objTemp = null;
        JSONArray jAry = null;
        JSONObject jObjTemp = null;
        try {
            objJson = new JSONObject(json);
            list = new ArrayList<MessageEntity>();
            // Parse the common area
            jsonAry = objJson.getJSONArray("mc_list");
            if (null != jsonAry && jsonAry.length() > 0) {
                int len = jsonAry.length();
                for (int i = 0; i < len; i++) {
                    objTemp = jsonAry.getJSONObject(i);
                    MessageEntity item = new MessageEntity();
                    item.id = objTemp.getString("id");
                    item.source = objTemp.getString("source");
                    item.publisher = objTemp.getString("publisher");

                    jObjTemp = objTemp.getJSONObject("meta");
                    item.tpl = jObjTemp.getString("tpl");
                    item.icon = jObjTemp.getString("icon");
                    item.ptime = jObjTemp.getLong("ptime");

                    // The check ignores case, so "Stocks" or "STOCKS" also take the quote path.
                    if (item.tpl.equalsIgnoreCase("stocks")) {
                        jAry = jObjTemp.getJSONArray("body");
                        if (null != jAry && jAry.length() > 0) {
                            item.stockMessage = new ArrayList<StockMessage>();
                            int len1 = jAry.length();
                            for (int k = 0; k < len1; k++) {
                                JSONObject itemChild = jAry.getJSONObject(k);
                                StockMessage obj = new StockMessage();
                                obj.symbol = itemChild.getString("symbol");
                                // Both "prequote" and "quotes" are read with getJSONObject, which
                                // throws when the key is absent, so each body entry needs both.
                                // Otherwise the whole list becomes null.
                                JSONObject jChildTemp = itemChild.getJSONObject("prequote");
                                JSONObject jChildToQuote = itemChild.getJSONObject("quotes");
                                if (null != jChildTemp) {
                                    // Prior last price and change go into the p_ fields, kept
                                    // apart from the current quote below.
                                    obj.p_last = (float) jChildTemp.getDouble("last");
                                    obj.p_change = (float) jChildTemp.getDouble("change");
                                }
                                if (null != jChildToQuote) {
                                    // Current values come from "quotes": net inflow, name, last
                                    // price, change and template.
                                    obj.netin = (float) jChildToQuote.getDouble("netin");
                                    obj.name = jChildToQuote.getString("name");
                                    obj.last = (float) jChildToQuote.getDouble("last");
                                    obj.change = (float) jChildToQuote.getDouble("change");
                                    obj.tpl = jChildToQuote.getString("tpl");
                                }
                                item.stockMessage.add(obj);
                            }
                        }
                    } else {
                        // Every template other than "stocks" must carry a string body;
                        // stockMessage stays null here.
                        item.textMessage = jObjTemp.getString("body");
                    }
                    // Add to the list
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A single bad message drops every message parsed so far.
            list = null;
        }
        return list;
    }
}
