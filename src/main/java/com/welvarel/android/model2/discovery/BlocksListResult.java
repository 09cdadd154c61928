/*
 * Parses the block list response into a shared base line and one BlocksListModel per entry. The
 * base line is read first, because its high and low seed each item's chart range. Each item then
 * gets a BlockMLineData that points at the same base line list. That chart data also gets up to
 * two top stock lines, which widen the range. Any JSON error drops the whole result and returns
 * null.
 */
package com.welvarel.android.model2.discovery;

import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlocksListResult extends BaseModelTransport {

    /**
     * Every item's mlineData.baseMLine refers to this same list, so changing it after parsing
     * changes the chart data of every block.
     */
    public List<Float> baseMLine = new ArrayList<Float>();
    public List<BlocksListModel> blocksList = new ArrayList<BlocksListModel>();

    /**
     * Highest and lowest base line values; both stay 0 when the base line is empty.
     */
    private float baseHigh = 0;
    private float baseLow = 0;

    /**
     * Returns null if the text is not JSON or any required key is missing, since getJSONObject,
     * getJSONArray and the typed getters throw on absent keys. For example, a response without
     * "value", "baseMline" or "list" returns null, not an empty result.
     */
    public static BlocksListResult parseJsonToResult(String json) {

        long start = System.currentTimeMillis();
        JSONObject objJson = null;
        BlocksListResult obj = null;
        JSONArray jary = null;
        JSONObject itemObj = null;
        try {
            objJson = new JSONObject(json);

            // Parse the common area
            obj = new BlocksListResult();
            objJson = objJson.getJSONObject("value");
            jary = objJson.getJSONArray("baseMline");
            if(null != jary && jary.length()>0) {
                for (int i = 0; i < jary.length(); i++) {
                    float temp = (float)jary.getDouble(i);
                    // The first point seeds both bounds.
                    if(i == 0 || obj.baseHigh<temp) {
                        // For points [3, 5, 1], baseHigh ends as 5 and baseLow as 1.
                        obj.baseHigh = temp;
                    }
                    if(i == 0 || obj.baseLow>temp) {
                        obj.baseLow = temp;
                    }
                    // add to list
                    obj.baseMLine.add(temp);
                }
            }
            // Parse the block list
            jary = objJson.getJSONArray("list");
            if(null != jary && jary.length()>0) {
                int len = jary.length();
                for (int i = 0; i < len; i++) {
                    itemObj = jary.getJSONObject(i);
                    BlocksListModel item = new BlocksListModel();
                    item.date = itemObj.getString("date");
                    item.type = itemObj.getInt("type");
                    item.blockSymbol = itemObj.getString("blockSymbol");
                    item.blockName =  itemObj.getString("blockName");
                    item.returnRate = (float)itemObj.getDouble("returnRate");
                    item.peakIndex = itemObj.getInt("peakIndex");
                    item.fundflows = itemObj.getInt("fundflows");
                    item.time = itemObj.getString("time");
                    item.title = itemObj.getString("title");
                    item.blockChange = (float)itemObj.getDouble("blockChange");

                    item.mlineData = new BlockMLineData();
                    // Each item's range starts from the base bounds and is only widened below by
                    // its own stock lines, so items never share a range object. With base bounds
                    // 1..5 and a lineOne of [7, 2], this item's range becomes 1..7.
                    item.mlineData.maxValue = obj.baseHigh;
                    item.mlineData.minValue = obj.baseLow;
                    item.mlineData.pointIndex = item.peakIndex;
                    // Assigned by reference, not copied.
                    item.mlineData.baseMLine = obj.baseMLine;

                    // There are top symbols
                    JSONArray topsAry = itemObj.optJSONArray("topSymbols");
                    // optJSONArray returns null for an absent "topSymbols", so such items keep
                    // only the base line and base range.
                    if(null != topsAry && topsAry.length()>0) {

                        // At most 2 items
                        int len1 = topsAry.length();
                        // The j < 2 limit caps both topSymbols and the chart lines at two entries,
                        // even when more stocks are sent.
                        for(int j=0; j<len1 && j<2; j++) {
                            BlocksStockModel model = new BlocksStockModel();
                            model.symbol = topsAry.getJSONObject(j).getString("symbol");
                            model.name = topsAry.getJSONObject(j).getString("name");
                            // Stocks with no "template" get "SIMPLE_STOCK".
                            model.template = topsAry.getJSONObject(j).optString("template", "SIMPLE_STOCK");
                            model.last = (float)topsAry.getJSONObject(j).getDouble("last");
                            model.change = (float)topsAry.getJSONObject(j).getDouble("change");
                            item.topSymbols.add(model);

                            // Get the M line value
                            JSONArray mLineArray = topsAry.getJSONObject(j).optJSONArray("mline");

                            // Multi Line
                            if(null != mLineArray && mLineArray.length()>0) {
                                // The first top stock fills lineOne and nameOne, and the second
                                // fills lineTwo and nameTwo. A stock without an "mline" array is
                                // still added to topSymbols but leaves its line empty and its name
                                // null.
                                if (j == 0) {
                                    for (int k = 0; k < mLineArray.length(); k++) {
                                        float temp = (float)mLineArray.getDouble(k);
                                        // Widening starts from the base bounds, so an empty base
                                        // line keeps 0 in the range: base empty and lineOne [2, 4]
                                        // gives min 0 and max 4.
                                        if(item.mlineData.maxValue < temp) {
                                            item.mlineData.maxValue = temp;
                                        }
                                        if(item.mlineData.minValue > temp) {
                                            item.mlineData.minValue = temp;
                                        }
                                        item.mlineData.lineOne.add(temp);
                                    }
                                    item.mlineData.nameOne = topsAry.getJSONObject(j).getString("name");
                                }else{
                                    for (int k = 0; k < mLineArray.length(); k++) {
                                        float temp = (float)mLineArray.getDouble(k);
                                        // Same widening as for the first line, so the range covers
                                        // the base line and both stock lines together.
                                        if(item.mlineData.maxValue < temp) {
                                            item.mlineData.maxValue = temp;
                                        }
                                        if(item.mlineData.minValue > temp) {
                                            item.mlineData.minValue = temp;
                                        }
                                        item.mlineData.lineTwo.add(temp);
                                    }
                                    item.mlineData.nameTwo = topsAry.getJSONObject(j).getString("name");
                                }
                            }
                        }
                    }
                    // Add to the list
                    obj.blocksList.add(item);
                }
            }

            // Logs the parse time in milliseconds at error level; this only runs when parsing
            // succeeds.
            Loger.e("parse time: " + (System.currentTimeMillis()-start));

        } catch (JSONException e) {
            e.printStackTrace();
            // Any partly built result is discarded so callers see either a full result or null.
            obj = null;
        }
        return obj;
    }
}
