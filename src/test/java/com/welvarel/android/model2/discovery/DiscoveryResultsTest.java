/*
 * Sends discovery queries to the test server through NetClient and hands the data part to each
 * parser. The parsers cover Q&A items, hot and own keywords, messages with index quotes, and block
 * events. Hand-written bodies check parts that are skipped, given defaults, or make a parser
 * return null.
 */
package com.welvarel.android.model2.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.api3.NetClient;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parsers of the discovery answers (Q&A, keywords, messages with index quotes, block events):
 * the server's own answers, and answers with parts missing.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryResultsTest {

    @Test
    public void quoteResultReadsQAndAItems() throws Exception {
        // The search for one word returns two items, with the word wrapped in em tags in the
        // question text.
        QuoteResult r = QuoteResult.parseJsonToResult(answer("{\"quote\":[\"irm.s\",{\"last\":\"\",\"q\":\"分红\"}]}"));
        assertEquals(2, r.quotes.size());
        assertEquals("", r.unread);
        QuoteItem first = r.quotes.get(0);
        assertEquals("sh600519 贵州茅台 STK_CN_A 2024-12-13 10:05:00", first.symbol + " " + first.name + " " + first.tpl + " " + first.atime);
        assertTrue(first.q.contains("<em>分红</em>"));

        // A list entry that is not an object is skipped, and a missing q reads as an empty string.
        r = QuoteResult.parseJsonToResult("{\"quote\":{\"addkw\":true,\"list\":[1,{\"id\":7}]}}");
        assertTrue(r.addkw);
        assertEquals(1, r.quotes.size());
        assertEquals(7, r.quotes.get(0).id);
        assertEquals("", r.quotes.get(0).q);
        // An answer with no list gives null.
        assertNull(QuoteResult.parseJsonToResult("{\"quote\":{}}"));
    }

    @Test
    public void keywordResultNeedsBothListsAndSkipsEmptyWords() throws Exception {
        // The server's own list is empty here; hot words carry the add icon.
        KeywordManageResult r = KeywordManageResult.parseJsonToResult(answer("{\"hotKeyword\":[\"irmkws.hot\"], \"myKeyword\":[\"irmkws.my\"]}"));
        assertEquals(0, r.mySubTags.size());
        assertEquals("分红", r.hotTags.get(0).getTitle());
        assertEquals(R.drawable.tag_add, r.hotTags.get(0).getLeftDrawableResId());

        // An empty keyword is skipped, and own keywords carry the delete icon.
        r = KeywordManageResult.parseJsonToResult("{\"myKeyword\":{\"keywords\":[\"\",\"出口\"]},\"hotKeyword\":{\"keywords\":[]}}");
        assertEquals(1, r.mySubTags.size());
        assertEquals(R.drawable.tag_delete, r.mySubTags.get(0).getLeftDrawableResId());
        // With the hot list missing the parser gives null, even though the own list is present.
        assertNull(KeywordManageResult.parseJsonToResult("{\"myKeyword\":{\"keywords\":[]}}"));
    }

    @Test
    public void messagesAndIndexQuotesComeFromOneAnswer() throws Exception {
        // One request asks for both the message list and three index quotes, so both parsers read
        // the same body.
        String body = answer("{\"mc_list\":[\"mc\",{\"last\":\"m3005\",\"pub\":\"\"}], \"quotes\": [\"quote\", "
                + "{\"mtime\": 0, \"symbols\":[\"sh000001\", \"sz399001\", \"sz399006\"], \"fields\": \"nmcgdflatl\"}]}");
        List<MessageEntity> messages = MessageEntity.parseJsonToResult(body);
        assertEquals(4, messages.size());
        MessageEntity text = messages.get(0);
        // A text message has textMessage set and no stock list.
        assertEquals("m3004 text notice.png", text.id + " " + text.tpl + " " + text.icon);
        assertTrue(text.textMessage.startsWith("宁德时代") && text.stockMessage == null);
        StockMessage stock = messages.get(1).stockMessage.get(1);
        // A stocks message carries per-stock quotes: last price, change and net inflow.
        assertEquals("sz002594 比亚迪 STK_CN_A 293.0 -0.87 -9800000.0", stock.symbol + " " + stock.name + " " + stock.tpl
                + " " + stock.p_last + " " + stock.p_change + " " + stock.netin);
        List<QuoteEntity> quotes = QuoteEntity.parseJsonToResult(body);
        assertEquals("sh000001 上证指数 IDX_CN_SH_000001", quotes.get(0).symbol + " " + quotes.get(0).name + " " + quotes.get(0).tpl);
        assertTrue(quotes.get(2).last > 0);

        // A stock without its former quote spoils the whole page; a quote of other length keeps only its symbol.
        assertNull(MessageEntity.parseJsonToResult("{\"mc_list\":[{\"id\":\"1\",\"source\":\"s\",\"publisher\":\"p\",\"meta\":"
                + "{\"tpl\":\"stocks\",\"icon\":\"i\",\"ptime\":1,\"body\":[{\"symbol\":\"sh600000\",\"quotes\":{}}]}}]}"));
        assertNull(QuoteEntity.parseJsonToResult("{\"quotes\":{\"data\":{\"sh000001\":[\"上证指数\",1,2]}}}").get(0).name);
    }

    @Test
    public void blockEventsKeepTwoTopStocksAndWidenTheChartRange() throws Exception {
        // The base line has 242 points, one per minute of an A-share day.
        BlocksListResult r = BlocksListResult.parseJsonToResult(answer("{\"value\":[\"flash.list\",{\"limit\":20,\"offset\":0,\"mtime\":0}]}"));
        assertEquals(242, r.baseMLine.size());
        BlocksListModel first = r.blocksList.get(0);
        assertEquals("bk880472 白酒 1 182", first.blockSymbol + " " + first.blockName + " " + first.type + " " + first.peakIndex);
        // Only two top stocks are kept, and the chart's first line is named after the first of
        // them.
        assertEquals(2, first.topSymbols.size());
        assertEquals(first.topSymbols.get(0).name, first.mlineData.nameOne);
        // The chart range is wide enough for the top stock's line and the base line alike.
        for (Float p : first.mlineData.lineOne) {
            assertTrue(p <= first.mlineData.maxValue && p >= first.mlineData.minValue);
        }
        for (Float p : r.baseMLine) {
            assertTrue(p <= first.mlineData.maxValue && p >= first.mlineData.minValue);
        }
        // A block event without its chart parts makes the whole answer null.
        assertNull(BlocksListResult.parseJsonToResult("{\"value\":{\"baseMline\":[],\"list\":[{\"date\":\"2024-12-13\"}]}}"));
    }

    /** The data of the server's answer to kql, as the app's NetClient hands it on. */
    static String answer(String kql) throws Exception {
        TestServer.start();
        final String[] body = new String[1];
        // The listener writes a failure into the body too, so the wait ends either way and the
        // caller's checks fail on its text.
        NetClient.getInstance().sendRequest("DiscoveryResultsTest", kql, false, kql, null, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String cacheKey, String token, String uri, Map<String, String> params, String response) {
                body[0] = response;
            }

            @Override
            public void onFailed(String cacheKey, String token, String uri, Map<String, String> params, int code, String msg) {
                body[0] = "failed " + code + " " + msg;
            }

            // The map-based callbacks are not used by this request.
            @Override
            public void onSuccess(Map<String, String> c, String t, Map<String, String> k, Map<String, String> p, Map<String, String> r) {
            }

            @Override
            public void onFailed(Map<String, String> c, String t, Map<String, String> k, Map<String, String> p, int code, String msg) {
            }
        });
        // The answer comes back on another thread, so the test waits until the body is set.
        TestServer.waitUntil(() -> body[0] != null);
        return body[0];
    }
}
