package com.welvarel.android.model2.stock;

import com.welvarel.android.TestServer;
import static org.junit.Assert.assertEquals;

import com.welvarel.android.model.graphic.minute.MinuteEntity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The five-day chart's data: the server's mline.d1 + quote array + mline.d4 answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StockDetail5DayResultTest {

    @Test
    public void readsFiveSessionsAndQuote() throws Exception {
        String body = TestServer.kql("{\"mline\":[\"mline.d1\",{\"symbol\":\"sz000001\"}],"
                + "\"quote\":[\"quote\",{\"symbols\":[\"sz000001\"],\"fields\":\"last,time,vol,diff,change\"}],"
                + "\"4line\":[\"mline.d4\",{\"symbol\":\"sz000001\"}]}");
        JSONObject data = new JSONObject(body).getJSONObject("data");
        JSONArray four = data.getJSONObject("4line").getJSONArray("data");
        JSONArray quote = data.getJSONObject("quote").getJSONObject("data").getJSONArray("sz000001");
        StockDetail5DayResult result = StockDetail5DayResult.parseJsonToResult(body, "sz000001");

        List<String> dates = Arrays.asList(result.mDate1, result.mDate2, result.mDate3, result.mDate4, result.mDate5);
        List<List<MinuteEntity>> days = Arrays.<List<MinuteEntity>>asList(result.mDay1Entities, result.mDay2Entities,
                result.mDay3Entities, result.mDay4Entities, result.mDay5Entities);
        for (int i = 0; i < 4; i++) {
            assertEquals(four.getJSONObject(i).getString("date"), dates.get(i));
            assertEquals((float) four.getJSONObject(i).getJSONArray("list").getJSONArray(7).getDouble(1), days.get(i).get(7).price, 0);
        }
        assertEquals(data.getJSONObject("mline").getJSONObject("data").getString("date"), result.mDate5);
        for (List<MinuteEntity> day : days) {
            assertEquals(242, day.size());
        }
        assertEquals((float) quote.getDouble(0), result.price, 0);
        assertEquals(quote.getString(1), result.time);
        assertEquals((float) quote.getDouble(2), result.volume, 1);
        assertEquals((float) quote.getDouble(3), result.diff, 0);
        assertEquals((float) quote.getDouble(4), result.change, 0);
    }
}
