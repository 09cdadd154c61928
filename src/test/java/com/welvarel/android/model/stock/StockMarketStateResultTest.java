/*
 * Builds the request's query for usAAPL, gets the test server's answer and fixes its market
 * states. It then checks that StockMarketStateResult reads the quote fields and each market's
 * status and description, and reads a refusal's code and message.
 */
package com.welvarel.android.model.stock;

import com.welvarel.android.TestServer;
import static org.junit.Assert.assertEquals;

import com.welvarel.android.api.stock.KRequestStockMarketState;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stock detail subtitle's data: the server's quote + market.status answer as the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class StockMarketStateResultTest {

    @Test
    public void readsQuoteAndEachMarketsState() throws Exception {
        // The request's own query template is filled with the symbol, so the test asks exactly
        // what the app asks.
        JSONObject answer = new JSONObject(TestServer.kql(
                String.format(Locale.ROOT, KRequestStockMarketState.query, "usAAPL")));
        JSONObject market = answer.getJSONObject("data").getJSONObject("market");
        // Fixed states replace the server's, so the checks do not depend on when the query runs.
        market.put("cn", new JSONObject("{\"status\":\"closed\",\"desc\":\"已收盘\"}"));
        market.put("hk", new JSONObject("{\"status\":\"break\",\"desc\":\"午间休市\"}"));
        market.put("us", new JSONObject("{\"status\":\"trading\",\"desc\":\"交易中\"}"));
        StockMarketStateResult result = new StockMarketStateResult();
        result.parseJson(answer.toString(), null);

        // Quote index 2 is read as stock_time, 3 as diff, 4 as price and 5 as change.
        JSONArray quote = answer.getJSONObject("data").getJSONObject("quote").getJSONObject("data").getJSONArray("usAAPL");
        assertEquals(0, result.errorCode);
        assertEquals("usAAPL L 苹果", result.symbol + " " + result.state + " " + result.name);
        assertEquals(quote.getString(2), result.stock_time);
        assertEquals((float) quote.getDouble(3), result.diff, 0);
        assertEquals((float) quote.getDouble(4), result.price, 0);
        assertEquals((float) quote.getDouble(5), result.change, 0);
        assertEquals("已收盘 午间休市 交易中", result.desc_cn + " " + result.desc_hk + " " + result.desc_us);
        assertEquals("break trading", result.status_hk + " " + result.status_us);

        StockMarketStateResult failed = new StockMarketStateResult();
        // A refusal with null data still fills errorCode and errorMsg.
        failed.parseJson("{\"code\":-11,\"msg\":\"登录已失效，请重新登录\",\"data\":null}", null);
        assertEquals(-11, failed.errorCode);
        assertEquals("登录已失效，请重新登录", failed.errorMsg);
    }
}
