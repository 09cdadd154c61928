/*
 * Builds a five-day intraday chart model from one JSON reply parsed with fastjson. Inside data,
 * mline holds the most recent day and fills day 5. quote is a flat array, looked up under the
 * requested symbol, that holds the current price, time, volume, diff and change. 4line is an array
 * of earlier days that fill days 1 to 4 in array order. Any exception stops parsing and keeps what
 * was filled so far, with unfilled lists left empty and unfilled dates left as empty strings.
 */
package com.welvarel.android.model2.stock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvarel.android.model.graphic.minute.MinuteEntity;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;

public class StockDetail5DayResult extends BaseModelTransport
{
    /**
     * Per-day point lists start out empty so callers can iterate them even when a section is
     * missing. Day 5 comes from mline and days 1 to 4 come from 4line.
     */
    public ArrayList<MinuteEntity> mDay1Entities = new ArrayList<MinuteEntity>();
    public ArrayList<MinuteEntity> mDay2Entities = new ArrayList<MinuteEntity>();
    public ArrayList<MinuteEntity> mDay3Entities = new ArrayList<MinuteEntity>();
    public ArrayList<MinuteEntity> mDay4Entities = new ArrayList<MinuteEntity>();
    public ArrayList<MinuteEntity> mDay5Entities = new ArrayList<MinuteEntity>();
    
    /**
     * Day labels that match the lists above; each defaults to an empty string and is reset to one
     * whenever the reply's date is null.
     */
    public String mDate5 = "";
    public String mDate4 = "";
    public String mDate3 = "";
    public String mDate2 = "";
    public String mDate1 = "";

    public float price;
    public float diff;
    public float change;
    public float volume;
    public String time;

    public static StockDetail5DayResult parseJsonToResult(String result, String symbol)
    {
        StockDetail5DayResult entity = new StockDetail5DayResult();

        try
        {
            JSONObject root = JSON.parseObject(result);
            // A reply with no data object makes the next call throw a NullPointerException, which
            // the catch turns into a result with every list empty.
            JSONObject data = root.getJSONObject("data");
            
            JSONObject data5 = data.getJSONObject("mline");
            if (data5 != null)
            {
            	JSONObject ddd = data5.getJSONObject("data");
            	if (ddd != null)
            	{
            		entity.mDate5 = ddd.getString("date");
            		if (entity.mDate5 == null)
            		{
            			entity.mDate5 = "";
            		}
            		JSONArray list = ddd.getJSONArray("list");
            		if (list != null && list.size() > 0)
            		{
            			for (int i = 0; i < list.size(); i++)
            			{
            				MinuteEntity e = new MinuteEntity();
            				// Row columns are fixed by position: 0 is the time as an integer, 1
            				// the price and 2 the volume.
            				e.date = list.getJSONArray(i).getInteger(0);
            				e.price = (float) list.getJSONArray(i).getDoubleValue(1);    
            				e.volume = list.getJSONArray(i).getLong(2);
            				entity.mDay5Entities.add(e);
            			}
            		}
            	}
            }
            
            JSONObject quote = data.getJSONObject("quote");
            if (quote != null)
            {
            	JSONObject ddd = quote.getJSONObject("data");
            	if (ddd != null)
            	{
            		// The quote array is looked up under the symbol argument. If that key is
            		// absent, qqq is null and the catch ends parsing, so the 4line days stay empty
            		// while day 5 is kept.
            		JSONArray qqq = ddd.getJSONArray(symbol);
            		entity.price = (float) qqq.getDoubleValue(0);
            		entity.time = qqq.getString(1);
            		entity.volume = (float) qqq.getDoubleValue(2);
            		entity.diff = (float) qqq.getDoubleValue(3);
            		entity.change = (float) qqq.getDoubleValue(4);
            	}
            }
            
            JSONObject Day4Data = data.getJSONObject("4line");
            if (Day4Data != null)
            {
            	JSONArray ddd = Day4Data.getJSONArray("data");
            	if (ddd != null && ddd.size() > 0)
            	{
            		for (int x=2; x<6; x++)
            		{
                		// x runs from 2 to 5 so that x-2 indexes the first four entries of data.
                		// With fewer than four entries the index goes out of range and the catch
                		// stops parsing, keeping only the days already filled.
                		JSONObject oneDay = ddd.getJSONObject(x-2);
                		if (oneDay != null)
                		{
                			JSONArray list = oneDay.getJSONArray("list");
                			if (list != null && list.size() > 0)
                			{
                				for (int i = 0; i < list.size(); i++)
                        {
                            MinuteEntity e = new MinuteEntity();
                            e.date = list.getJSONArray(i).getInteger(0);
                            e.price = (float) list.getJSONArray(i).getDoubleValue(1);
                            e.volume = list.getJSONArray(i).getLong(2);
                            
                            // x picks the target day: 2 fills day 1, 3 fills day 2, and so on up
                            // to 5, which fills day 4. The date is set on every row, so a day
                            // whose list is empty keeps an empty date.
                            if (x == 2)
                            {
                            	entity.mDay1Entities.add(e);
                            	entity.mDate1 = oneDay.getString("date");
                            	if (entity.mDate1 == null)
                            	{
                            		entity.mDate1 = "";
                            	}
                            }
                            else if (x == 3)
                            {
                            	entity.mDay2Entities.add(e);
                            	entity.mDate2 = oneDay.getString("date");
                            	if (entity.mDate2 == null)
                            	{
                            		entity.mDate2 = "";
                            	}
                            }
                            else if (x == 4)
                            {
                            	entity.mDay3Entities.add(e);
                            	entity.mDate3 = oneDay.getString("date");
                            	if (entity.mDate3 == null)
                            	{
                            		entity.mDate3 = "";
                            	}
                            }
                            else if (x == 5)
                            {
                            	entity.mDay4Entities.add(e);
                            	entity.mDate4 = oneDay.getString("date");
                            	if (entity.mDate4 == null)
                            	{
                            		entity.mDate4 = "";
                            	}
                            }
                        }
                			}
                		}
            		}
            	}
            }
        }
        catch (Exception e)
        {
            Loger.d(TAG, e.getLocalizedMessage());
        }

        return entity;
    }
}
