/*
 * Sends a watch-list quote request for three symbols through the app's queue to the test server
 * and checks the StockListQuoteResult it hands back. It also parses an error body directly.
 */
package com.welvarel.android.model.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.KApplication;
import com.welvarel.android.TestServer;
import com.welvarel.android.api.stock.KRequestRefreshListQuote;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch list's quote answer as the app reads it: one stock per known symbol, and the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class StockListQuoteResultTest {

    @Test
    public void readsQuotesAndErrors() throws Exception {
        TestServer.start();
        final StockListQuoteResult[] answer = {null};
        // xx0 is not a known symbol, so the answer holds two quotes, in request order.
        KApplication.getApplication().queue.add(KRequestRefreshListQuote.getInstance(Arrays.asList("sh600000", "usAAPL", "xx0"), 0, false,
                new KRequestRefreshListQuote.RefreshListQuoteListener() {
                    @Override
                    public void onSuccess(boolean isLoadMore, StockListQuoteResult response) {
                        answer[0] = response;
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        throw new AssertionError(errorMsg);
                    }
                }));
        TestServer.waitUntil(() -> answer[0] != null);
        StockListQuoteResult result = answer[0];
        assertEquals(2, result.quotes.size());
        assertTrue(result.mTime > 0);
        LocalFocusStock pf = result.quotes.get(0);
        // The fields print in the order code, name, type, template, price, percent, volume, pac
        // and pat. pat is empty here.
        assertEquals("sh600000 浦发银行 stock STK_CN_A 9.89 2.17 0.21 9.89 ", pf.code + " " + pf.name + " " + pf.type + " "
                + pf.template + " " + pf.price + " " + pf.percent + " " + pf.volume + " " + pf.pac + " " + pf.pat);
        // This answer leaves state unset.
        assertNull(pf.state);
        assertEquals("usAAPL STK_US_nq 225.63", result.quotes.get(1).code + " " + result.quotes.get(1).template + " " + result.quotes.get(1).price);

        // An error body fills errorCode and errorMsg and leaves quotes empty, not null.
        StockListQuoteResult error = new StockListQuoteResult();
        error.parseJson("{\"code\":-1,\"msg\":\"查询格式错误\",\"data\":null}", null);
        assertEquals(-1, error.errorCode);
        assertEquals("查询格式错误", error.errorMsg);
        assertEquals(0, error.quotes.size());
    }
}
