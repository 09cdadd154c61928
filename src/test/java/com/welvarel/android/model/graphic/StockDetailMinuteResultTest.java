package com.welvarel.android.model.graphic;

import com.welvarel.android.TestServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The intraday chart's data: the server's mline.d1 + quote object answer, and an unknown symbol.
 */
@RunWith(RobolectricTestRunner.class)
public class StockDetailMinuteResultTest {

    private static final String QUERY = "{\"mline\":[\"mline.d1\",{\"symbol\":\"%1$s\"}],\"quote\":[\"quote\",{\"symbols\":[\"%1$s\"],\"fields\":\"\"}]}";

    @Test
    public void readsMinutesQuoteAndOrderBook() throws Exception {
        String body = TestServer.kql(String.format(QUERY, "sh600000"));
        JSONObject data = new JSONObject(body).getJSONObject("data");
        JSONObject quote = data.getJSONObject("quote").getJSONObject("data").getJSONObject("sh600000");
        JSONArray list = data.getJSONObject("mline").getJSONObject("data").getJSONArray("list");
        StockDetailMinuteResult result = StockDetailMinuteResult.parseJson(body, "sh600000");

        assertEquals(242, result.points.size());
        assertEquals(list.getJSONArray(100).getInt(0), result.points.get(100).date);
        assertEquals((float) list.getJSONArray(100).getDouble(1), result.points.get(100).price, 0);
        assertEquals(list.getJSONArray(100).getLong(2), result.points.get(100).volume, 0);
        assertEquals(data.getJSONObject("mline").getJSONObject("data").getString("date"), result.date);
        assertEquals((float) quote.getDouble("last"), result.price, 0);
        assertEquals((float) quote.getDouble("preclose"), result.preclose, 0);
        assertEquals((float) quote.getDouble("vol"), result.volume, 1);
        assertEquals((float) quote.getDouble("change"), result.change, 0);
        assertEquals("L STK_CN_A " + quote.getString("time"), result.status + " " + result.template + " " + result.time);
        assertEquals((float) quote.getDouble("s5p"), result.tenQuoteData.sellPrices.get(0), 0);
        assertEquals((float) quote.getDouble("b1p"), result.tenQuoteData.buyPrices.get(4), 0);
        assertEquals((float) quote.getDouble("b1v"), result.tenQuoteData.buyVolumes.get(4), 0);

        assertNull(StockDetailMinuteResult.parseJson(TestServer.kql(String.format(QUERY, "sh699999")), "sh699999"));
    }
}
