package com.welvarel.android.model2.stock;

import com.welvarel.android.TestServer;
import static org.junit.Assert.assertEquals;

import com.welvarel.android.model.graphic.kline.KLineEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The K-line charts' data: the server's kline + quote answers as the app's stream parser reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class StockDetailKLineResultTest {

    @Test
    public void readsBarsAndQuoteOfRealAnswers() throws Exception {
        String body = TestServer.kql("{\"kline\":[\"kline.day\",{\"quote\":\"1\",\"type\":\"qfq\",\"symbol\":\"sz300750\","
                + "\"mtime\":0,\"offset\":20,\"limit\":200}],\"quote\":[\"quote\",{\"symbols\":[\"sz300750\"],"
                + "\"fields\":\"preclose,last,time,vol,diff,change,high,open,low\"}]}");
        JSONObject data = new JSONObject(body).getJSONObject("data");
        JSONArray rows = data.getJSONObject("kline").getJSONObject("data").getJSONArray("list");
        JSONArray quote = data.getJSONObject("quote").getJSONObject("data").getJSONArray("sz300750");
        StockDetailKLineResult result = StockDetailKLineResult.parseJsonToResult(body, "sz300750", "day");

        assertEquals(10, result.mEntities.size());
        KLineEntity first = result.mEntities.get(0), fifth = result.mEntities.get(4);
        assertEquals("20241104", first.date);
        assertEquals(first.open, first.last, 0);
        assertEquals(0, first.ma5, 0);
        JSONArray row = rows.getJSONArray(4);
        float[] read = {fifth.last, fifth.open, fifth.high, fifth.close, fifth.low, fifth.volume, fifth.amount, fifth.percent, fifth.ma5};
        for (int i = 0; i < read.length; i++) {
            assertEquals((float) row.getDouble(i + 1), read[i], 0);
        }
        float[] quoted = {result.mLastClose, result.price, 0, result.volume, result.diff, result.change, result.high, result.open, result.low};
        for (int i = 0; i < quoted.length; i++) {
            assertEquals(i == 2 ? 0 : (float) quote.getDouble(i), quoted[i], 0);
        }
        assertEquals(quote.getString(2), result.time);

        StockDetailKLineResult index = StockDetailKLineResult.parseJsonToResult(TestServer.kql(
                "{\"dline\":[\"kline.day\",{\"type\":\"qfq\",\"symbol\":\"sh000001\",\"mtime\":0,\"offset\":0,\"limit\":480}],"
                + " \"quote\":[\"quote\",{\"symbols\":[\"sh000001\"],\"fields\":\"la\",\"mtime\":0}]}"), "sh000001", "");
        assertEquals(30, index.mEntities.size());
        assertEquals(-1, index.mEntities.get(29).percent, 0);
        assertEquals(index.mEntities.get(29).close, index.mLastClose, 0);
    }
}
