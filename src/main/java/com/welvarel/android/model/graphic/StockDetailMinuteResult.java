/*
 * Parses a minute-chart response into these fields. The static parser uses fastjson to read the
 * day's per-minute points from "mline" and builds x-axis labels from them. It then reads quote
 * fields and the five buy and sell levels for the given symbol from "quote". The overriding
 * instance parser uses org.json on a different nesting and fills only the error code, message,
 * date and points. Points keep the server's order, and each MinuteEntity.date holds its time as
 * hour*100+minute.
 */
package com.welvarel.android.model.graphic;

import com.alibaba.fastjson.JSON;
import com.welvarel.android.model.BaseModel;
import com.welvarel.android.model.graphic.minute.MinuteDate;
import com.welvarel.android.model.graphic.minute.MinuteEntity;
import com.welvarel.android.model.graphic.minute.TenQuoteData;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDetailMinuteResult extends BaseModel {

    public float price;
    public float change;
    public float diff;
    public String time;
    public float volume;
    public float open;
    public float preclose;
    public String date;
    public String status;
    public String template;
    public TenQuoteData tenQuoteData;

    /**
     * Null, not an empty list, when the list is missing or empty.
     */
    public List<MinuteEntity> points;
    public List<MinuteDate> dates;

    public static StockDetailMinuteResult parseJson(String json, String symbol) {

        StockDetailMinuteResult result;
        try {
            long t = System.currentTimeMillis();
            // A missing "data" object makes respJson null, so the next access throws and the catch
            // turns it into a null result.
            com.alibaba.fastjson.JSONObject respJson = JSON.parseObject(json).getJSONObject("data");
            Loger.e("JSON.parseObject() time: " + (System.currentTimeMillis() - t));
            // Created after the outer parse succeeds; if mline and quote are both absent, it is
            // returned with default fields and null lists.
            result = new StockDetailMinuteResult();

            com.alibaba.fastjson.JSONObject mlineObj = respJson.getJSONObject("mline");
            if (mlineObj != null) {
                com.alibaba.fastjson.JSONObject ddd = mlineObj.getJSONObject("data");
                if (ddd != null) {
                    result.date = ddd.getString("date");
                    com.alibaba.fastjson.JSONArray list = ddd.getJSONArray("list");
                    if (list != null && list.size() > 0) {
                        result.points = new ArrayList<MinuteEntity>();
                        result.dates = new ArrayList<MinuteDate>();
                        for (int i = 0; i < list.size(); i++) {
                            MinuteEntity entity = new MinuteEntity();
                            // Each list item is an array of [time as hour*100+minute, price,
                            // volume].
                            entity.date = list.getJSONArray(i).getInteger(0);
                            entity.price = (float) list.getJSONArray(i).getDoubleValue(1);
                            entity.volume = list.getJSONArray(i).getLong(2);
                            result.points.add(entity);

                            // 9:30 is labelled at position 0; if the first point is 9:31, a label
                            // reading 09:30 still goes at 0. The 931 branch fires only while no
                            // label exists yet, so a 9:31 after a 9:30 adds nothing.
                            if (entity.date == 930) {
                                MinuteDate md = new MinuteDate();
                                md.position = 0;
                                md.date = "09:30";
                                result.dates.add(md);
                            } else if (entity.date == 931 && result.dates.size() == 0) {
                                MinuteDate md = new MinuteDate();
                                md.position = 0;
                                md.date = "09:30";
                                result.dates.add(md);
                            } else if (entity.date == 1030) {
                                MinuteDate md = new MinuteDate();
                                // The point has already been added, so position is its index plus
                                // one; if 10:30 is the 61st point, position is 61.
                                md.position = result.points.size();
                                md.date = "10:30";
                                result.dates.add(md);
                            } else if (entity.date == 1130) {
                                MinuteDate md = new MinuteDate();
                                md.position = result.points.size();
                                // One label covers both the morning close and the afternoon open.
                                md.date = "11:30/13:00";
                                result.dates.add(md);
                            } else if (entity.date == 1400) {
                                MinuteDate md = new MinuteDate();
                                md.position = result.points.size();
                                md.date = "14:00";
                                result.dates.add(md);
                            } else if (entity.date == 1500) {
                                MinuteDate md = new MinuteDate();
                                md.position = result.points.size();
                                md.date = "15:00";
                                result.dates.add(md);
                            }
                        }
                    }
                }
            }

            com.alibaba.fastjson.JSONObject quoteObj = respJson.getJSONObject("quote");
            if (quoteObj != null) {
                com.alibaba.fastjson.JSONObject ddd = quoteObj.getJSONObject("data");
                if (ddd != null) {
                    // An absent symbol leaves qqq null; the next line then throws into the catch,
                    // which discards the whole result, including the parsed points.
                    com.alibaba.fastjson.JSONObject qqq = ddd.getJSONObject(symbol);
                    result.open = (float) qqq.getDoubleValue("open");
                    result.preclose = (float) qqq.getDoubleValue("preclose");
                    result.time = qqq.getString("time");
                    // Absent text fields get defaults: empty time, status "L" and template
                    // "IDX_CN", which does not start with STK_CN, so StockMinuteView hides the
                    // quote panel.
                    if (result.time == null) {
                        result.time = "";
                    }
                    result.price = (float) qqq.getDoubleValue("last");
                    result.volume = (float) qqq.getDoubleValue("vol");
                    result.status = qqq.getString("status");
                    if (result.status == null) {
                        result.status = "L";
                    }
                    result.template = qqq.getString("tpl");
                    if (result.template == null) {
                        result.template = "IDX_CN";
                    }
                    result.diff = (float) qqq.getDoubleValue("diff");
                    result.change = (float) qqq.getDoubleValue("change");

                    result.tenQuoteData = new TenQuoteData();
                    result.tenQuoteData.preClose = result.preclose;
                    // Counts down so each list holds level 5 first and level 1 last, for sell and
                    // buy alike; Locale.US keeps the key digits ASCII whatever the device locale.
                    for (int i = 5; i >= 1; i--) {
                        String keySp = String.format(Locale.US, "s%dp", i);
                        result.tenQuoteData.sellPrices.add((float) qqq.getDoubleValue(keySp));

                        String keySv = String.format(Locale.US, "s%dv", i);
                        result.tenQuoteData.sellVolumes.add((float) qqq.getDoubleValue(keySv));

                        String keyBp = String.format(Locale.US, "b%dp", i);
                        result.tenQuoteData.buyPrices.add((float) qqq.getDoubleValue(keyBp));

                        String keyBv = String.format(Locale.US, "b%dv", i);
                        result.tenQuoteData.buyVolumes.add((float) qqq.getDoubleValue(keyBv));
                    }
                }
            }
            // Logs the milliseconds since the start, which includes the fastjson parse logged
            // above.
            Loger.e("JSON.parseObject() all time: " + (System.currentTimeMillis() - t));
        } catch (Exception e) {
            // Any exception prints its trace and returns null, never a partly filled result.
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Reads a different shape: top-level code and msg, then data.resultData.data for the date and
     * list; labels, quote fields and panel data are not filled.
     */
    @Override
    public void parseJson(String json, Map<String, String> responseHeaders) {
        try {
            JSONObject respJson = new JSONObject(json);
            // The opt getters give 0 and "" for a missing code or msg instead of throwing.
            errorCode = respJson.optInt("code");
            errorMsg = respJson.optString("msg");

            JSONObject data = respJson.optJSONObject("data");
            // Each missing level stops the descent and leaves points as it was.
            if (data != null) {
                JSONObject resultData = data.optJSONObject("resultData");
                if (resultData != null) {
                    JSONObject ddd = resultData.optJSONObject("data");
                    if (ddd != null) {
                        date = ddd.optString("date");
                        JSONArray list = ddd.optJSONArray("list");
                        if (list != null && list.length() > 0) {
                            points = new ArrayList<MinuteEntity>();
                            for (int i = 0; i < list.length(); i++) {
                                MinuteEntity entity = new MinuteEntity();
                                entity.date = list.optJSONArray(i).optInt(0);
                                entity.price = (float) list.optJSONArray(i).optDouble(1);
                                entity.volume = list.optJSONArray(i).optLong(2);
                                points.add(entity);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and whatever fields were set before it keep their
            // values.
            e.printStackTrace();
        }
    }
}
